/*
 * Turns Markdown text into a Spanned. parse reads the reader line by line and builds an HTML
 * string: block syntax is handled per line, and inline syntax is replaced with tags. The only
 * state kept between lines is the open list kind and the code-fence flag. The HTML goes through
 * Html.fromHtml in legacy mode, with the handler used for image tags.
 */
package app.markdown;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import render.ImageTagHandler;

/**
 * Markdown parser for MarkdownHtml: headings, paragraphs, quotes, lists, rules, fenced code,
 * emphasis, inline code, links and images, rendered through Html with the handler's images.
 */
public class UserQueryResult {
    private final BufferedReader reader;
    private final ImageTagHandler handler;

    public UserQueryResult(BufferedReader reader, ImageTagHandler handler) {
        this.reader = reader;
        this.handler = handler;
    }

    public UserQueryResult(InputStream stream, ImageTagHandler handler) {
        this(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)), handler);
    }

    public UserQueryResult(String content, ImageTagHandler handler) {
        // Null content is read as empty text, which gives an empty result.
        this(new BufferedReader(new StringReader(content == null ? "" : content)), handler);
    }

    /**
     * Reads the reader to its end, so a second call finds no lines.
     */
    public Spanned parse() throws IOException {
        StringBuilder html = new StringBuilder();
        String list = null;
        boolean code = false;
        String line;
        while ((line = reader.readLine()) != null) {
            String t = line.trim();
            // A fence line only switches code mode; any text after the backticks, such as a
            // language tag, is dropped.
            if (t.startsWith("```")) {
                html.append(code ? "</tt><br>" : "<tt>");
                code = !code;
                continue;
            }
            if (code) {
                html.append(TextUtils.htmlEncode(line)).append("<br>");
                continue;
            }
            // "- a" marks a ul item and "12. a" an ol item; "---" is not an item because a space
            // must follow the marker.
            String item = t.matches("[-*+] .*") ? "ul" : t.matches("\\d+\\. .*") ? "ol" : null;
            // A blank line, plain text or a switch from ul to ol closes the open list.
            if (list != null && !list.equals(item)) {
                html.append("</").append(list).append('>');
                list = null;
            }
            if (item != null) {
                if (list == null) html.append('<').append(list = item).append('>');
                html.append("<li>").append(inline(t.substring(t.indexOf(' ') + 1))).append("</li>");
            } else if (t.isEmpty()) {
                html.append("<br>");
            } else if (t.matches("(-{3,}|\\*{3,})")) {
                html.append("<hr>");
            } else if (t.matches("#{1,6} .*")) {
                // The index of the first space equals the number of #, so "### T" becomes h3.
                int level = t.indexOf(' ');
                html.append("<h").append(level).append('>').append(inline(t.substring(level + 1)))
                        .append("</h").append(level).append('>');
            } else if (t.startsWith(">")) {
                html.append("<blockquote>").append(inline(t.substring(1).trim())).append("</blockquote>");
            } else {
                html.append("<p>").append(inline(t)).append("</p>");
            }
        }
        // Closes a list or code block still open when the input ends.
        if (list != null) html.append("</").append(list).append('>');
        if (code) html.append("</tt>");
        return Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY, handler, null);
    }

    /**
     * Encodes the text first, so markup in the input shows as text and quotes in URLs cannot end
     * the attribute. Images are matched before links and bold before italic, so "**a** *b*"
     * becomes "<b>a</b> <i>b</i>".
     */
    private static String inline(String text) {
        return TextUtils.htmlEncode(text)
                .replaceAll("!\\[([^\\]]*)\\]\\(([^)\\s]+)\\)", "<img src=\"$2\" alt=\"$1\">")
                .replaceAll("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)", "<a href=\"$2\">$1</a>")
                .replaceAll("`([^`]+)`", "<tt>$1</tt>")
                .replaceAll("\\*\\*([^*]+)\\*\\*", "<b>$1</b>")
                .replaceAll("\\*([^*]+)\\*", "<i>$1</i>");
    }
}
