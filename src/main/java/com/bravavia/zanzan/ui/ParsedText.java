/*
 * Parses subtitle text into cues sorted by start time, then answers which text is showing at a
 * given playback position. It reads two formats: timed blocks with "-->" arrows, or lines with
 * bracketed timestamps. parse picks the format and builds SubtitleCue objects with millisecond
 * start and end times. It hands them to the constructor, which sorts them, and textAt relies on
 * that order to stop scanning early.
 */
package com.bravavia.zanzan.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParsedText {

    /**
     * Captures hours, minutes, seconds and a one- to three-digit fraction as four groups, so
     * SRT_CUE_PATTERN holds eight groups: the start in groups 1 to 4 and the end in groups 5 to 8.
     */
    public static final String TIME_REGEX =
            "(\\d{1,2}):(\\d{2}):(\\d{2})[,.](\\d{1,3})";
    public static final Pattern SRT_CUE_PATTERN = Pattern.compile(
            TIME_REGEX + "\\s*-->\\s*" + TIME_REGEX);
    /**
     * Matches a tag such as [01:23.45]: minutes, then seconds, then an optional fraction after a
     * dot or colon.
     */
    public static final Pattern LRC_TIME_PATTERN = Pattern.compile(
            "\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?\\]");

    /**
     * Returned by parse for null or blank input.
     */
    public static final ParsedText EMPTY = new ParsedText(new ArrayList<>());

    public static final class SubtitleCue {
        public final long startMs;
        /**
         * endMs and text stay mutable because the lyric path sets end times and appends
         * continuation lines after each cue is created.
         */
        public long endMs;
        public String text;

        public SubtitleCue(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    public final List<SubtitleCue> cues;

    /**
     * Sorts the given list in place and keeps it, so the caller's list is reordered. The sort is
     * stable, so cues with equal starts keep their input order.
     */
    public ParsedText(List<SubtitleCue> cues) {
        this.cues = cues;
        cues.sort(Comparator.comparingLong(c -> c.startMs));
    }

    public static long parseFractionMillis(String fraction) {
        if (fraction == null) return 0L;
        long value = Long.parseLong(fraction);
        // Treats the digits as a decimal fraction of a second: "5" gives 500, "45" gives 450 and
        // "450" gives 450. A null fraction group gives 0.
        int scale = fraction.length() == 1 ? 100 : (fraction.length() == 2 ? 10 : 1);
        return value * scale;
    }

    public static ParsedText parse(String text) {
        if (text == null || text.trim().isEmpty()) return EMPTY;

        // Drops byte order marks and turns CRLF and lone CR into LF, so the splits below only need
        // to handle \n.
        String normalized = text.replace("\uFEFF", "")
                .replace("\r\n", "\n")
                .replace('\r', '\n');
        List<SubtitleCue> parsed = new ArrayList<>();

        // An arrow anywhere in the text selects the block format; otherwise every line is read as
        // a lyric line.
        if (normalized.contains("-->")) {
            // A blank or whitespace-only line separates blocks.
            String[] blocks = normalized.split("\n\\s*\n");
            for (String block : blocks) {
                Matcher timeMatcher = SRT_CUE_PATTERN.matcher(block);
                if (!timeMatcher.find()) continue;

                long start = parseMatchedTime(timeMatcher, 1);
                long end = parseMatchedTime(timeMatcher, 5);
                // Text starts on the line after the timing line, so an index number above it is
                // dropped. A block whose timing line is its last line, or whose end is not after
                // its start, is skipped.
                int textStart = block.indexOf('\n', timeMatcher.end());
                if (textStart < 0 || end <= start) continue;

                String body = block.substring(textStart + 1).trim();
                if (body.isEmpty()) continue;
                parsed.add(new SubtitleCue(start, end, body));
            }
        } else {
            List<SubtitleCue> lastParsed = new ArrayList<>();
            for (String line : normalized.split("\n")) {
                Matcher timeMatcher = LRC_TIME_PATTERN.matcher(line);
                List<Long> times = new ArrayList<>();
                int contentStart = 0;

                // A line may carry several tags, and each one adds a start time. The text is
                // whatever follows the last tag, so "[00:12.5][01:00]Hi" gives cues at 12500 and
                // 60000 that both read "Hi".
                while (timeMatcher.find()) {
                    long minutes = Long.parseLong(timeMatcher.group(1));
                    long seconds = Long.parseLong(timeMatcher.group(2));
                    long millis = parseFractionMillis(timeMatcher.group(3));
                    times.add(minutes * 60_000L + seconds * 1_000L + millis);
                    contentStart = timeMatcher.end();
                }

                if (times.isEmpty()) {
                    String trimmed = line.trim();
                    // An untimed line starting with a bracket, such as a metadata tag, stops later
                    // lines from being appended to the previous cues.
                    if (trimmed.startsWith("[")) {
                        lastParsed.clear();
                        continue;
                    }
                    if (trimmed.isEmpty()) continue;
                    // Any other untimed line continues every cue from the last timed line. It is
                    // joined with a newline unless that cue's text is still empty.
                    for (SubtitleCue cue : lastParsed) {
                        cue.text = cue.text + (cue.text.isEmpty() ? "" : "\n") + trimmed;
                    }
                    continue;
                }

                lastParsed.clear();
                for (long start : times) {
                    // The end time is a placeholder until the grouping pass below sets it.
                    SubtitleCue cue = new SubtitleCue(start, Long.MAX_VALUE,
                            line.substring(contentStart).trim());
                    parsed.add(cue);
                    lastParsed.add(cue);
                }
            }

            // This sort is needed before grouping because lines may be out of time order. For
            // example, starts 1000, 1000 and 3000 give ends 3000, 3000 and Long.MAX_VALUE.
            parsed.sort(Comparator.comparingLong(c -> c.startMs));
            // Each group of cues sharing a start time ends where the next group starts
            for (int i = 0; i < parsed.size(); ) {
                int j = i + 1;
                while (j < parsed.size() && parsed.get(j).startMs == parsed.get(i).startMs) j++;
                long end = j < parsed.size() ? parsed.get(j).startMs : Long.MAX_VALUE;
                for (int k = i; k < j; k++) parsed.get(k).endMs = end;
                i = j;
            }
        }

        return new ParsedText(parsed);
    }

    public static long parseMatchedTime(Matcher matcher, int group) {
        long hours = Long.parseLong(matcher.group(group));
        long minutes = Long.parseLong(matcher.group(group + 1));
        long seconds = Long.parseLong(matcher.group(group + 2));
        long millis = parseFractionMillis(matcher.group(group + 3));
        // For example, 01:02:03,4 gives 3,600,000 + 120,000 + 3,000 + 400 = 3,723,400 ms.
        return hours * 3_600_000L + minutes * 60_000L + seconds * 1_000L + millis;
    }

    /**
     * The start is inclusive and the end exclusive; returns an empty string when no cue is active.
     */
    public String textAt(long positionMs) {
        // The set drops duplicate texts from overlapping cues and keeps them in start order.
        LinkedHashSet<String> active = new LinkedHashSet<>();
        for (SubtitleCue cue : cues) {
            // Cues are sorted by start, so the first cue starting after the position ends the
            // scan.
            if (cue.startMs > positionMs) break;
            if (positionMs < cue.endMs && !cue.text.isEmpty()) {
                active.add(cue.text);
            }
        }

        StringBuilder out = new StringBuilder();
        for (String line : active) {
            if (out.length() > 0) out.append('\n');
            out.append(line);
        }
        return out.toString();
    }

    public boolean isEmpty() {
        return cues.isEmpty();
    }
}
