/*
 * Stores observation results on JSON activity records and tracks which curriculum item they belong
 * to through a SHA-256 fingerprint of the item's context fields. saveObservation records a
 * completed or partial observation and clears any draft, while archiveDraft moves out-of-date
 * observation data into the previousObservations array before the fields are reset.
 * buildPreviousSummary turns that array into display text. Each stored snapshot is copied by a
 * string round trip, so later edits to the live objects do not reach it.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;

import com.bravavia.zanzan.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObservationHelper {
    /**
     * Fields of an item that define its content; both the stored context and the hash use this
     * order.
     */
    public static final String[] contextKeys = new String[]{
        "id", "goal", "example", "steps", "teaching", "evidence", "observation", "readiness", "support", "safety"};
    /**
     * Every activity field tied to one observation; archiveDraft copies these and then clears
     * them.
     */
    public static final String[] draftKeys = new String[]{
        "observation", "observationDraft", "observedAt", "observationNote", "supportMask", "observationContentHash", "observationContext", "observationDraftContentHash",
        "observationCompleted"};
    public static void saveObservation(JSONObject target, JSONObject item, long now, boolean completed) {
        JSONObject context = new JSONObject();
        for (String key : contextKeys) if (item.has(key)) PlayLabWorkshopView.putJson(context, key, item.opt(key));
        final JSONObject immutable;
        // Serialising and reparsing makes a separate copy, so nested values still shared with item
        // are not changed through the saved context.
        try { immutable = new JSONObject(context.toString()); }
        catch (JSONException exception) { throw new IllegalStateException(exception); }
        PlayLabWorkshopView.putJson(target, "observationContentHash", contentHash(item));
        PlayLabWorkshopView.putJson(target, "observationContext", immutable);
        PlayLabWorkshopView.putJson(target, "observedAt", now);
        PlayLabWorkshopView.putJson(target, "observationCompleted", completed);
        // A saved observation replaces any draft, so the draft fields and their hash are removed.
        target.remove("observationDraft");
        target.remove("observationDraftContentHash");
    }
    public static boolean hashMatches(JSONObject activity, JSONObject item) {
        // A missing stored hash reads as an empty string, which never equals a 64-character
        // digest, so the result is false.
        return contentHash(item).equals(activity.optString("observationContentHash"));
    }
    public static String contentHash(JSONObject item) {
        JSONArray slice = new JSONArray();
        // Values are taken in the fixed contextKeys order, so the same content always gives the
        // same digest.
        for (String key : contextKeys) slice.put(item.opt(key));
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
                slice.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // The 0xff mask formats each byte as two unsigned hex digits, e.g. byte -1 becomes
            // "ff"; 32 bytes give 64 characters.
            for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
    }
    public static String buildPreviousSummary(Context context, JSONObject activity, String[] labels) {
        JSONArray previous = activity.optJSONArray("previousObservations");
        StringBuilder builder = new StringBuilder();
        if (previous == null) return "";
        // Walks backwards so the newest archived entry comes first, while index+1 keeps its
        // original number, e.g. three entries show as 3, 2, 1.
        for (int index = previous.length() - 1; index >= 0; index--) {
            JSONObject item = previous.optJSONObject(index);
            if (item == null) continue;
            JSONObject slice = item.optJSONObject("observationContext");
            String goal = slice == null
                ? context.getString(R.string.zz_curriculum_observation_previous_unknown)
                : slice.optString("goal");
            StringBuilder summary = new StringBuilder(goal);
            int choice = item.optInt("observation", -1);
            // A choice outside the label array, including the default -1, adds no label line.
            if (choice >= 0 && choice < labels.length)
                summary.append("\n").append(labels[choice]);
            if (!item.optString("observationNote").isEmpty())
                summary.append("\n").append(item.optString("observationNote"));
            // A missing or zero observedAt shows no time instead of the epoch date.
            String time = item.optLong("observedAt") > 0L
                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(item.optLong("observedAt"))) : "";
            if (builder.length() > 0) builder.append("\n\n");
            builder.append(context.getString(
                R.string.zz_curriculum_observation_previous_entry,
                index + 1, time, summary.toString()));
        }
        return builder.toString();
    }
    public static boolean archiveDraft(JSONObject activity, JSONObject item) {
        String hash = contentHash(item);
        // Nothing is archived or reset when the item is the one the current draft or the saved
        // observation was made for.
        if (hash.equals(activity.optString("observationDraftContentHash")) || hashMatches(activity, item)) return false;
        JSONObject draft = new JSONObject();
        for (String key : draftKeys) if (activity.has(key)) PlayLabWorkshopView.putJson(draft, key, activity.opt(key));
        // Only activities holding some input (a choice, a draft, a note or a non-zero support
        // mask) are archived; otherwise the fields are just cleared.
        boolean changed = activity.has("observation") || activity.has("observationDraft")
            || !activity.optString("observationNote").isEmpty() || activity.optInt("supportMask") != 0;
        if (changed) {
            JSONArray previous = activity.optJSONArray("previousObservations");
            if (previous == null) previous = new JSONArray();
            try { previous.put(new JSONObject(draft.toString())); }
            catch (JSONException exception) { throw new IllegalStateException(exception); }
            PlayLabWorkshopView.putJson(activity, "previousObservations", previous);
        }
        // Clears the fields and records the new item's hash, so a second call with the same item
        // returns false and changes nothing.
        for (String key : draftKeys) activity.remove(key);
        PlayLabWorkshopView.putJson(activity, "observationDraftContentHash", hash);
        return changed;
    }
}
