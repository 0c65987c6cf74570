/*
 * Fills a lesson-entry row and picks the prompt text shown for a lesson. bindLessonEntry wires
 * only the row's action button to start the lesson, and lessonPrompt falls back through three JSON
 * fields.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small lesson-entry rendering helpers. */
public final class ForestLessonViews {

    public static void bindLessonEntry(View row, String element, int index,
            String title, String goal, Runnable start) {
        Context context = row.getContext();
        TextView badge = row.findViewById(R.id.forest_activity_kind);
        // The badge joins the lobby name at the element's index with the age key at index, so both
        // indexes must lie within their arrays.
        badge.setText(context.getString(R.string.zz_forest_lesson_entry_badge,
                context.getResources().getStringArray(R.array.zz_lobby_names)[
                        ZzForestLobbyArt.indexOfElement(element)],
                AgeGroups.ageKeys[index]));
        badge.setVisibility(View.VISIBLE);
        ((TextView) row.findViewById(R.id.forest_activity_title)).setText(title);
        ((TextView) row.findViewById(R.id.forest_activity_goal)).setText(goal);
        TextView action = row.findViewById(R.id.forest_activity_action);
        action.setText(R.string.zz_forest_lesson_entry_action);
        action.setTag("mi-start-confirm");
        ActionButtonStyler.applyPrimaryStyle(action);
        LetteredActionArt.setArtSize(action, R.dimen.zz_forest_lesson_entry_button);
        ZzForestLobbyArt.attachPressFeedback(action);
        action.setOnClickListener(v -> start.run());
        // The row itself is made inert so that the action button is the only way to start the
        // lesson.
        row.setOnClickListener(null);
        row.setClickable(false);
        row.setFocusable(false);
    }

    public static String lessonPrompt(JSONObject activity, JSONObject practice) {
        String prompt = "";
        // A round prompt is used only outside bodylab_game mode and only from the first round.
        // When it is absent or blank, readiness is tried, then goal: a blank prompt and a blank
        // readiness return goal as stored, untrimmed.
        if (!"bodylab_game".equals(activity.optString("mode")) && practice != null) {
            JSONArray rounds = practice.optJSONArray("rounds");
            JSONObject first = rounds == null ? null : rounds.optJSONObject(0);
            if (first != null) prompt = first.optString("prompt").trim();
        }
        if (prompt.isEmpty()) prompt = activity.optString("readiness").trim();
        return prompt.isEmpty() ? activity.optString("goal") : prompt;
    }
}
