/*
 * Gives three static entry points that turn markdown from a reader, a stream or a string into a
 * Spanned. Each one builds a UserQueryResult around its source and an ImageTagHandler made from
 * the given TextView and image getter, then calls parse. If parse throws IOException, the stack
 * trace is printed and the caller receives null instead of an exception.
 */
package app.markdown;

import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

import render.ImageTagHandler;

public class MarkdownHtml {
    /**
     * The handler is created fresh on each call, so image tags are resolved against the TextView
     * passed here.
     */
    public static Spanned fromReader(BufferedReader reader, Html.ImageGetter imageGetter, TextView textView) {
        UserQueryResult userQueryResult = new UserQueryResult(reader, new ImageTagHandler(textView, imageGetter));
        try {
            return userQueryResult.parse();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, so callers must be ready for a null result.
        return null;
    }

    /**
     * Works like fromReader except that UserQueryResult receives the raw stream.
     */
    public static Spanned fromStream(InputStream inputStream, Html.ImageGetter imageGetter, TextView textView) {
        UserQueryResult userQueryResult = new UserQueryResult(inputStream, new ImageTagHandler(textView, imageGetter));
        try {
            return userQueryResult.parse();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like fromReader except that UserQueryResult receives the whole markdown text at once.
     */
    public static Spanned fromString(String content, Html.ImageGetter imageGetter, TextView textView) {
        UserQueryResult userQueryResult = new UserQueryResult(content, new ImageTagHandler(textView, imageGetter));
        try {
            return userQueryResult.parse();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
