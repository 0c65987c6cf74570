/*
 * Turns RecommendCard videos into display cards carrying a topic, tags, series and season, then
 * filters, picks and groups those cards for a theatre view. toCard merges three sources in rising
 * priority: the VideoIndex entry for the video id, the video's data object read through Gson, and
 * a fallback for titles that start with the treehouse prefix. toCards builds the list that
 * filterCards, pickRecommendations, takeFirst, collapseSeries and groupSeries then consume.
 * normalizeTopic folds labels and synonyms into the topic keys or "", and topicLabel maps keys
 * back to labels for search text.
 */
package com.bravavia.zanzan.ui;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravavia.zanzan.data.RecommendCard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TheatreCatalog {
    public static final String TREEHOUSE_SERIES_ID = "zanzan-treehouse";
    public static final String[] TOPIC_KEYS = {"life", "friends", "nature", "thinking", "english"};

    public final VideoIndex index;
    public final Gson gson = new Gson();

    public TheatreCatalog(VideoIndex index) {
        // A null index becomes an empty one so toCard can read index.metas; metas itself may still
        // be null, which toCard checks separately.
        this.index = index != null ? index : new VideoIndex();
    }

    public static final class VideoIndex {
        public Map<String, VideoMeta> metas = new LinkedHashMap<>();
        public List<String> order = new ArrayList<>();
    }

    public static final class VideoMeta {
        public String topic = "";
        public String seriesId = "";
        public String seriesName = "";
        public String partName = "";
        public int sequence;
        public List<String> tags = new ArrayList<>();
    }

    public static final class VideoCard {
        public RecommendCard video;
        public String key;
        public String topic = "";
        public String seriesId = "";
        public String seriesName = "";
        public String partName = "";
        /**
         * Zero means no known season; groupSeries sorts such cards after numbered ones.
         */
        public int season;
        public String shortTitle = "";
        public Set<String> tags = new LinkedHashSet<>();

        /**
         * The argument is compared as given, not normalized, so callers must pass a key such as
         * "english"; null or blank matches every card.
         */
        public boolean matches(String topic) {
            return trimOrEmpty(topic).isEmpty() || topic.equals(this.topic) || tags.contains(topic);
        }
    }

    public static final class SeriesGroup {
        public String seriesId;
        public String seriesName;
        public final List<VideoCard> cards = new ArrayList<>();
    }

    /**
     * Cards are keyed by "video:"+id, so a repeated id keeps its first position in the
     * LinkedHashMap but the later card's value; videos toCard rejects are dropped.
     */
    public List<VideoCard> toCards(Collection<RecommendCard> videos) {
        Map<String, VideoCard> cards = new LinkedHashMap<>();
        for (RecommendCard video : videos) {
            VideoCard card = toCard(video);
            if (card != null) cards.put(card.key, card);
        }
        return new ArrayList<>(cards.values());
    }

    public VideoCard toCard(RecommendCard video) {
        // Null, non-video or blank-id entries yield null, which toCards skips.
        if (video == null || !video.isVideo() || trimOrEmpty(video.id).isEmpty()) return null;
        VideoCard card = new VideoCard();
        card.video = video;
        card.key = "video:" + video.id;
        card.shortTitle = stripSubtitle(video.title);
        // The lookup uses the untrimmed id, while the blank check above trims it.
        VideoMeta meta = index.metas == null ? null : index.metas.get(video.id);
        if (meta != null) {
            card.topic = normalizeTopic(meta.topic);
            card.seriesId = trimOrEmpty(meta.seriesId);
            card.seriesName = trimOrEmpty(meta.seriesName);
            card.partName = trimOrEmpty(meta.partName);
            card.season = Math.max(0, meta.sequence);
            if (meta.tags != null) {
                // Only tags that normalize to a known key are kept, and the set collapses
                // duplicates.
                for (String tag : meta.tags) if (!normalizeTopic(tag).isEmpty()) card.tags.add(normalizeTopic(tag));
            }
        }
        JsonObject data = new JsonObject();
        try {
            // A null data value serializes to JsonNull, and any non-object result or thrown
            // exception leaves data as an empty object.
            JsonElement element = gson.toJsonTree(video.data);
            if (element.isJsonObject()) data = element.getAsJsonObject();
        } catch (RuntimeException ignored) {}
        // A topic in the data overrides the one from the index entry.
        String dataTopic = normalizeTopic(getPrimitiveString(data, "theatreTopic"));
        if (!dataTopic.isEmpty()) card.topic = dataTopic;
        // "pending" normalizes to "", so without this flag the theme and cat fallbacks below would
        // fill the topic.
        boolean pending = meta != null && "pending".equals(meta.topic);
        if (card.topic.isEmpty() && !pending) card.topic = normalizeTopic(getPrimitiveString(data, "theme"));
        // 标记为 pending 的条目不从 theme/cat 推断专区。
        if (card.topic.isEmpty() && !pending) card.topic = normalizeTopic(video.cat);
        // Data tags are added after index tags in the same set.
        JsonElement tags = data.get("theatreTags");
        if (tags != null && tags.isJsonArray()) {
            for (JsonElement tag : tags.getAsJsonArray()) {
                if (tag.isJsonPrimitive()) {
                    String key = normalizeTopic(tag.getAsString());
                    if (!key.isEmpty()) card.tags.add(key);
                }
            }
        }
        String seriesId = getPrimitiveString(data, "seriesId");
        String seriesName = getPrimitiveString(data, "seriesName");
        // Data series fields replace index ones only when both id and name are present; partName
        // and season are then overwritten even if absent, with a missing or unparsable season
        // giving 0.
        if (!seriesId.isEmpty() && !seriesName.isEmpty()) {
            card.seriesId = seriesId;
            card.seriesName = seriesName;
            card.partName = getPrimitiveString(data, "partName");
            card.season = parseNumber(getPrimitiveString(data, "season"));
        }
        // 树屋系列缺少结构化字段时，根据标题补齐系列信息。
        if (card.seriesId.isEmpty() && trimOrEmpty(video.title).startsWith("小猪赞赞英语树屋")) {
            card.seriesId = TREEHOUSE_SERIES_ID;
            card.seriesName = "小猪赞赞英语树屋";
            // Drops the prefix and any leading spaces or separator marks, leaving for example the
            // season marker and episode text.
            card.partName = trimOrEmpty(video.title).substring("小猪赞赞英语树屋".length()).replaceFirst("^[\\s·•:：—-]+", "");
            // The season marker must open the part name and be followed by its end or a separator;
            // its numeral group is passed to parseNumber.
            Matcher matcher = Pattern.compile("^第([0-9一二三四五六七八九十百零两]+)季(?:$|[\\s·：:].*)").matcher(card.partName);
            if (matcher.matches()) card.season = parseNumber(matcher.group(1));
            if (card.topic.isEmpty()) card.topic = "english";
        }
        // Every card leaves with a non-empty partName unless the short title is also empty.
        if (card.partName.isEmpty()) card.partName = card.shortTitle;
        return card;
    }

    /**
     * The result mixes VideoCard and SeriesGroup, so callers must check types; each group sits
     * where its first member appeared and gathers later members, and with the flag off every card
     * is passed through in order.
     */
    public List<Object> collapseSeries(List<VideoCard> cards, boolean collapseSeries) {
        List<Object> result = new ArrayList<>();
        Map<String, SeriesGroup> groups = new LinkedHashMap<>();
        for (VideoCard card : cards) {
            if (!collapseSeries || card.seriesId.isEmpty()) {
                result.add(card);
                continue;
            }
            SeriesGroup group = groups.get(card.seriesId);
            if (group == null) {
                group = new SeriesGroup();
                group.seriesId = card.seriesId;
                group.seriesName = card.seriesName;
                groups.put(card.seriesId, group);
                result.add(group);
            }
            group.cards.add(card);
        }
        return result;
    }

    public List<VideoCard> filterCards(List<VideoCard> cards, String topic, String query, boolean seriesOnly) {
        // Search text holds the title, series name and the display labels of the topic and tags,
        // so a query matches labels rather than keys; matching is case-insensitive under
        // Locale.ROOT.
        String needle = trimOrEmpty(query).toLowerCase(Locale.ROOT);
        List<VideoCard> result = new ArrayList<>();
        for (VideoCard card : cards) {
            if (!card.matches(topic)) continue;
            if (seriesOnly && card.seriesId.isEmpty()) continue;
            StringBuilder text = new StringBuilder(trimOrEmpty(card.video.title))
                    .append(' ').append(card.seriesName).append(' ').append(topicLabel(card.topic));
            for (String tag : card.tags) text.append(' ').append(topicLabel(tag));
            if (needle.isEmpty() || text.toString().toLowerCase(Locale.ROOT).contains(needle)) result.add(card);
        }
        return result;
    }

    public List<VideoCard> takeFirst(List<VideoCard> cards, int count) {
        // The sublist is copied so the result is independent of the input list; a negative count
        // makes subList throw.
        return new ArrayList<>(cards.subList(0, Math.min(count, cards.size())));
    }

    /**
     * excludedKeys must be non-null. The size check runs after adding, so a count of zero or less
     * still returns the first matching card.
     */
    public List<VideoCard> pickRecommendations(List<VideoCard> allCards, String topic, Set<String> excludedKeys, int count) {
        List<VideoCard> result = new ArrayList<>();
        for (VideoCard card : allCards) {
            if (!card.matches(topic) || excludedKeys.contains(card.key)) continue;
            result.add(card);
            if (result.size() >= count) break;
        }
        return result;
    }

    public List<SeriesGroup> groupSeries(List<VideoCard> cards) {
        Map<String, SeriesGroup> groups = new LinkedHashMap<>();
        for (VideoCard card : cards) {
            if (card.seriesId.isEmpty()) continue;
            SeriesGroup group = groups.get(card.seriesId);
            if (group == null) {
                group = new SeriesGroup();
                group.seriesId = card.seriesId;
                group.seriesName = card.seriesName;
                groups.put(card.seriesId, group);
            }
            group.cards.add(card);
        }
        // The sort is stable and unknown seasons map to Integer.MAX_VALUE, so seasons 2, 0, 1 come
        // out as 1, 2, 0.
        for (SeriesGroup group : groups.values()) group.cards.sort(Comparator.comparingInt(v -> v.season > 0 ? v.season : Integer.MAX_VALUE));
        return new ArrayList<>(groups.values());
    }

    public static String topicLabel(String topic) {
        switch (trimOrEmpty(topic)) {
            case "english": return "英语小剧场";
            case "nature": return "自然小发现";
            case "friends": return "情绪与朋友";
            case "life": return "生活好习惯";
            case "thinking": return "动脑小挑战";
            default: return "";
        }
    }

    /**
     * Input is trimmed first; unknown values, including "pending", give "".
     */
    public static String normalizeTopic(String value) {
        switch (trimOrEmpty(value)) {
            case "english":
            case "英语小剧场":
            case "日常英语":
            case "英语启蒙":
            case "自然拼读":
            case "认单词": return "english";
            case "nature":
            case "自然小发现":
            case "自然探索": return "nature";
            case "friends":
            case "情绪与朋友":
            case "情商成长": return "friends";
            case "life":
            case "生活好习惯":
            case "生活习惯":
            case "日常生活": return "life";
            case "thinking":
            case "动脑小挑战":
            case "科学思维":
            case "数学启蒙": return "thinking";
            default: return "";
        }
    }

    public static String stripSubtitle(String title) {
        // Keeps the text before the first dot or bullet surrounded by whitespace, so "A · B · C"
        // gives "A"; a title without one is only trimmed.
        return trimOrEmpty(title).split("\\s+[·•]\\s+", 2)[0];
    }

    public static String getPrimitiveString(JsonObject object, String key) {
        try {
            JsonElement element = object.get(key);
            // getAsString can throw for some primitives, which is caught so the method yields "".
            if (element != null && element.isJsonPrimitive()) return trimOrEmpty(element.getAsString());
        } catch (RuntimeException ignored) {}
        return "";
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static int parseNumber(String value) {
        try {
            // A null or non-ASCII value makes parseInt throw, sending it to the Chinese-numeral
            // parser; negative numbers clamp to 0.
            return Math.max(0, Integer.parseInt(value));
        } catch (RuntimeException ignored) {
            String labels = "零一二三四五六七八九";
            int result = 0, current = 0;
            for (char c : trimOrEmpty(value).toCharArray()) {
                int digit = labels.indexOf(c);
                if (digit >= 0) { current = digit; continue; }
                if (c == '两') { current = 2; continue; }
                // A multiplier before the mark defaults to 1, so the ten numeral alone is 10; ten
                // then two traces result 10, current 2, total 12, and one-hundred-zero-five gives
                // 100 + 5 = 105.
                if (c == '十') { if (current == 0) current = 1; result += current * 10; current = 0; continue; }
                if (c == '百') { if (current == 0) current = 1; result += current * 100; current = 0; continue; }
                // Any character that is not a numeral, including an ASCII digit, makes the whole
                // value 0; an empty value also gives 0.
                return 0;
            }
            return result + current;
        }
    }
}
