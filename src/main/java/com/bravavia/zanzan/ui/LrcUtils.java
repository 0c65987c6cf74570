/*
 * Cleans subtitle text and builds ParsedText from lyrics. It first looks for a bundled correction
 * asset named by the SHA-256 hex digest of the normalized lyrics, and otherwise uses the given
 * text. For LRC input, parseLrc moves a closing quote that opens a timed line back onto the end of
 * the previous timed line, using running counts of unmatched opening quotes. It then hands the
 * joined lines to ParsedText.parse.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small LRC parser with bundled subtitle corrections. */
public final class LrcUtils {

    /**
     * Null gives an empty string; each line is trimmed and kept only if it holds more than
     * whitespace, no-break, ideographic or zero-width spaces and quote marks.
     */
    public static String cleanSubtitleText(String text) {
        final String zeroWidthSpace = new String(Character.toChars(0x200B));
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (String line : text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            String cleaned = line.trim();
            if (!cleaned.matches("[\\s\\u00A0\\u3000" + zeroWidthSpace + "\\\"'“”‘’「」『』]*")) {
                if (result.length() > 0) result.append('\n');
                result.append(cleaned);
            }
        }
        return result.toString();
    }

    public static ParsedText loadCorrectedLyrics(Context context, String originalLyricsText) {
        if (originalLyricsText == null) {
            return ParsedText.EMPTY;
        }
        // The digest covers this BOM-free, LF-only, trimmed form, so correction files are keyed by
        // it rather than by the raw input.
        String normalizedOriginal = originalLyricsText.replace("\uFEFF", "")
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .trim();

        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(normalizedOriginal.getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder();
            for (byte value : digest) {
                hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("audio_subtitle_corrections/" + hash + ".lrc"),
                    StandardCharsets.UTF_8))) {
                StringBuilder lrc = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    lrc.append(line).append('\n');
                }
                ParsedText corrections = parseLrc(lrc.toString());
                // A correction file that parses to nothing falls through to the original text, as
                // a missing one does.
                if (!corrections.isEmpty()) {
                    return corrections;
                }
            }
        } catch (IOException | NoSuchAlgorithmException ignored) {
            // A missing correction file means the original text is used.
        }

        // Otherwise parse the original text.
        return parseLrc(normalizedOriginal);
    }

    public static ParsedText parseLrc(String source) {
        if (source == null || source.contains("-->")) {
            return ParsedText.parse(source);
        }
        source = source.replace("\r\n", "\n").replace('\r', '\n');
        // The -1 limit keeps trailing empty lines, so indices match the lines being edited and the
        // final join keeps the line count.
        String[] lines = source.split("\n", -1);
        Pattern timestampPattern = Pattern.compile("^\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?\\](.*)$");
        long previousTimeMs = -1L;
        int previousIndex = -1;
        final String closeQuotes = "”’」』";
        final String openQuotes = "“‘「『";
        int[] openQuoteCounts = new int[openQuotes.length()];

        for (int index = 0; index < lines.length; index++) {
            Matcher matcher = timestampPattern.matcher(lines[index]);
            if (matcher.matches()) {
                String fraction = matcher.group(3);
                long fractionMs = 0L;
                if (fraction != null) {
                    fractionMs = Long.parseLong(fraction);
                    // Fractions are decimal places: 5 becomes 500 ms, 25 becomes 250 ms, 250
                    // stays; so [01:02.5] is 60000 + 2000 + 500 = 62500 ms.
                    if (fraction.length() == 1) fractionMs *= 100L;
                    else if (fraction.length() == 2) fractionMs *= 10L;
                }
                long currentTimeMs = Long.parseLong(matcher.group(1)) * 60_000L
                        + Long.parseLong(matcher.group(2)) * 1_000L
                        + fractionMs;
                String subtitleText = matcher.group(4).trim();

                // Quotes move only when the previous line was timed, directly before this one, and
                // this line starts strictly later.
                if (!subtitleText.startsWith("[") && previousIndex >= 0 && currentTimeMs > previousTimeMs) {
                    // Move leading closing quotes back to the previous line that opened them.
                    while (!subtitleText.isEmpty()) {
                        char character = subtitleText.charAt(0);
                        int quoteIndex = closeQuotes.indexOf(character);
                        if (quoteIndex >= 0 && openQuoteCounts[quoteIndex] > 0) {
                            // The quote is appended to the raw previous line, after its text.
                            lines[previousIndex] = lines[previousIndex] + character;
                            openQuoteCounts[quoteIndex]--;
                            subtitleText = subtitleText.substring(1).trim();
                        } else {
                            break;
                        }
                    }
                    lines[index] = lines[index].substring(0, matcher.start(4)) + subtitleText;
                }

                // Counts carry across all lines and are not reset by untimed ones; an unmatched
                // closing quote cannot take a count below zero.
                for (char character : subtitleText.toCharArray()) {
                    int openIndex = openQuotes.indexOf(character);
                    int closeIndex = closeQuotes.indexOf(character);
                    if (openIndex >= 0) openQuoteCounts[openIndex]++;
                    if (closeIndex >= 0) openQuoteCounts[closeIndex] = Math.max(0, openQuoteCounts[closeIndex] - 1);
                }

                previousTimeMs = currentTimeMs;
                // Untimed lines and text starting with a bracket break the chain, so no quote is
                // moved into them.
                previousIndex = subtitleText.startsWith("[") ? -1 : index;
            } else {
                previousIndex = -1;
            }
        }

        return ParsedText.parse(String.join("\n", lines));
    }
}
