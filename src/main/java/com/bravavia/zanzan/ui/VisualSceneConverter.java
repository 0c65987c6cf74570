/*
 * Rewrites a validated activity scene into a visual form and draws small board previews.
 * convertToVisualScene first runs isValidScene, which in turn uses matchTitleIndex to tie every
 * before/after choice to a row of the three parallel tables. That row index then selects label
 * arrays, picture keys, titles and voice strings for the choice. The flags written onto the result
 * make isValidScene reject it later, so converting an already converted scene returns it
 * unchanged.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VisualSceneConverter {
    /**
     * Question titles; a position here is the row index shared with optionLabels, pictureKeys and
     * the resource tables in convertToVisualScene.
     */
    public static final String[] titles = { "两种材料摆在这里，你现在更想怎样试？", "体验之后，你现在更偏向哪一种？", "需要别人怎样参与，可以重新选择。", "愿意的话，留一个当前的理由。也可以不解释。", "之后再遇到类似体验，想保留哪种可能？", "这次想怎样获得支持？", "回看自己实际做过的动作，有什么发现？", "这次想先用什么方式试？", "看完本次两张操作记录，下一步怎么想？" };
    /**
     * Expected option texts for each title, in the exact order matchTitleIndex compares them.
     */
    public static final String[][] optionLabels = { {"更想试第一种","更想试第二种","两种都想试","现在都不想试","还不确定"},{"更想试第一种","更想试第二种","两种都想试","现在都不想试","还不确定"},{"想自己尝试","希望有人示范","希望有人陪着看","希望只帮其中一步","现在想暂停","还不确定"},{"想试试新材料","喜欢刚才的操作方式","想练一小步","想有人陪着做","只是现在的选择，以后可以变","现在不想解释"},{"先听自己的当前想法","再试一次后决定","找可信成人一起商量","先暂停，之后再决定","暂时不作计划"},{"想自己尝试","希望有人示范","希望有人陪着看","希望只帮其中一步","现在想暂停","还不确定"},{"发现自己能试其中一步","发现有一步需要支持","发现可以换个办法","暂时还没有发现","现在不想说"},{"想自己尝试","希望有人示范","希望有人陪着看","希望只帮其中一步","现在想暂停","还不确定"},{"想再试同一种办法","想换一种办法","想先获得支持","现在想暂停","还不确定"} };
    /**
     * Picture keys paired by position with each option; a key can repeat within a row, as change
     * does in row 3.
     */
    public static final String[][] pictureKeys = { {"board-0","board-1","both-boards","rest","unsure"},{"board-0","board-1","both-boards","rest","unsure"},{"self","demo","help","steps","rest","unsure"},{"change","keep","steps","help","change","private"},{"self","change","help","rest","private"},{"self","demo","help","steps","rest","unsure"},{"keep","steps","change","unsure","private"},{"self","demo","help","steps","rest","unsure"},{"keep","change","help","rest","unsure"} };

    public static JSONObject convertToVisualScene(Context context, JSONObject scene) {
        // Scenes that fail validation, including already converted ones, come back as the same
        // object with no flags added.
        if (!isValidScene(scene)) {
            return scene;
        }
        JSONObject result = PlayLabWorkshopView.copyObject(scene);
        // The two visualSelf flags set here are what isValidScene checks, so a second conversion
        // is skipped.
        PlayLabWorkshopView.putJson(result, "sceneInterestV36", true);
        PlayLabWorkshopView.putJson(result, "visualSelf193", true);
        PlayLabWorkshopView.putJson(result, "visualSelf338", true);
        for (int i = 0; i < result.optJSONArray("rounds").length(); i++) {
            JSONObject round = result.optJSONArray("rounds").optJSONObject(i);
            PlayLabWorkshopView.putJson(round, "visualSelf338", true);
            PlayLabWorkshopView.putJson(round, "sceneInterestV36", true);
            for (String key : new String[]{"before", "after"}) {
                JSONArray choices = round.optJSONArray(key);
                for (int j = 0; j < choices.length(); j++) {
                    JSONObject choice = choices.optJSONObject(j);
                    // Validation has already matched every choice, so index is in 0 to 8 here and
                    // safely indexes the arrays below.
                    int index = matchTitleIndex(choice);
                    JSONArray indices = new JSONArray();
                    JSONArray pictures = new JSONArray();
                    // The resource array picked by index decides how many labels and pictures the
                    // choice gets, and pictureKeys is read at the same position k. For example,
                    // index 2 selects the support labels and the six support picture keys.
                    String[] fallbackLabels = context.getResources().getStringArray(
                        new int[]{R.array.zz_interest_labels_preference, R.array.zz_interest_labels_preference, R.array.zz_interest_labels_support, R.array.zz_interest_labels_reason, R.array.zz_interest_labels_future, R.array.zz_interest_labels_support, R.array.zz_discovery_labels_strength, R.array.zz_interest_labels_support, R.array.zz_discovery_labels_reflect}[index]
                    );
                    for (int k = 0; k < fallbackLabels.length; k++) {
                        // The two preference questions label their first options with the board titles
                        indices.put(index < 2 && k < 2 && k < round.optJSONArray("boards").length() ? round.optJSONArray("boards").optJSONObject(k).optString("title") : fallbackLabels[k]);
                        // Each key gets the v193: prefix, for example board-0 becomes
                        // v193:board-0.
                        pictures.put("v193:" + pictureKeys[index][k]);
                    }
                    PlayLabWorkshopView.putJson(choice, "labels338", indices);
                    PlayLabWorkshopView.putJson(choice, "pictures193", pictures);
                    PlayLabWorkshopView.putJson(choice, "displayTitle338", context.getString(
                        new int[]{R.string.zz_interest_before, R.string.zz_interest_after, R.string.zz_interest_support, R.string.zz_interest_reason, R.string.zz_interest_future, R.string.zz_interest_support, R.string.zz_discovery_strength, R.string.zz_interest_support, R.string.zz_discovery_reflect}[index]
                    ));
                    PlayLabWorkshopView.putJson(choice, "sceneVoiceV36", context.getString(
                        new int[]{R.string.zz_interest_voice_before, R.string.zz_interest_voice_after, R.string.zz_interest_voice_support, R.string.zz_interest_voice_reason, R.string.zz_interest_voice_future, R.string.zz_interest_voice_support, R.string.zz_discovery_voice_strength, R.string.zz_interest_voice_support, R.string.zz_discovery_voice_reflect}[index]
                    ));
                }
            }
            for (int j = 0; j < round.optJSONArray("boards").length(); j++) {
                JSONObject board = round.optJSONArray("boards").optJSONObject(j);
                // Each board's own title is copied into prompt193, so a missing title gives an
                // empty string.
                PlayLabWorkshopView.putJson(board, "prompt193", board.optString("title"));
            }
        }
        return result;
    }

    /**
     * Draws one board into rect, making up sample cells and a path when data is null.
     */
    public static void drawPreview(Context context, Canvas canvas, RectF rect, JSONObject spec, JSONObject data) {
        if (data == null) {
            // Build a default board state when none is supplied
            data = new JSONObject();
            JSONArray cells = new JSONArray();
            JSONArray path = new JSONArray();
            // Builds size times size cells. For build kind the value is i % 4 * 3 + i % 2, giving
            // 0, 4, 6, 10 and then repeating; other kinds cycle 0 to 3.
            for (int i = 0; i < spec.optInt("size") * spec.optInt("size"); i++) {
                cells.put(spec.optString("kind").equals("build") ? i % 4 * 3 + i % 2 : i % 4);
            }
            if (spec.optString("kind").equals("trace")) {
                // A trace board marks the first size + 1 cells as its path, capped at the cell
                // count; size 3 gives path 0, 1, 2, 3.
                for (int i = 0; i < Math.min(spec.optInt("size") + 1, spec.optInt("size") * spec.optInt("size")); i++) {
                    path.put(i);
                }
            }
            PlayLabWorkshopView.putJson(data, "cells", cells);
            PlayLabWorkshopView.putJson(data, "path", path);
        }
        // Saving and restoring around the translate keeps the shift to rect's corner from leaking
        // into later drawing on the same canvas.
        int count = canvas.save();
        canvas.translate(rect.left, rect.top);
        new FeelingBoardRenderer(context).drawBoard(canvas, rect.width(), rect.height(), spec, data, 0, -1f);
        canvas.restoreToCount(count);
    }

    /**
     * Returns the title's row only when both the title and the full option list match one table
     * row exactly; otherwise it returns -1.
     */
    public static int matchTitleIndex(JSONObject choice) {
        // Choices flagged multiple never match, so a scene holding one fails validation.
        if (choice == null || choice.optBoolean("multiple")) {
            return -1;
        }
        int matchIndex = -1;
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equals(choice.optString("title"))) {
                matchIndex = i;
            }
        }
        if (matchIndex < 0) {
            return -1;
        }
        JSONArray options = choice.optJSONArray("options");
        // Length is checked first, so a shorter or longer options list fails before any text
        // comparison.
        if (options == null || options.length() != optionLabels[matchIndex].length) {
            return -1;
        }
        for (int i = 0; i < options.length(); i++) {
            // options.optString returns an empty string for a missing entry, which never equals a
            // label, so gaps fail.
            if (!optionLabels[matchIndex][i].equals(options.optString(i))) {
                return -1;
            }
        }
        return matchIndex;
    }

    /**
     * Accepts only unconverted scenes with at least one round, and every round must pass all the
     * checks below.
     */
    public static boolean isValidScene(JSONObject scene) {
        if (scene == null || scene.optBoolean("visualSelf193") || scene.optBoolean("visualSelf338")) {
            return false;
        }
        JSONArray rounds = scene.optJSONArray("rounds");
        if (rounds == null || rounds.length() == 0) {
            return false;
        }
        for (int i = 0; i < rounds.length(); i++) {
            JSONObject round = rounds.optJSONObject(i);
            if (round == null) {
                return false;
            }
            String kind = round.optString("kind");
            if (!kind.equals("interest") && !kind.equals("strength") && !kind.equals("reflect")) {
                return false;
            }
            JSONArray boards = round.optJSONArray("boards");
            // Rounds of kind strength need exactly one board; interest and reflect rounds need
            // exactly two.
            if (boards == null || boards.length() != (kind.equals("strength") ? 1 : 2)) {
                return false;
            }
            for (int j = 0; j < boards.length(); j++) {
                JSONObject board = boards.optJSONObject(j);
                if (board == null) {
                    return false;
                }
                String boardKind = board.optString("kind");
                // A board passes only with theme 0 to 23, size 2 to 4 and kind mosaic, build or
                // trace; a missing size reads as 0 and fails.
                if (board.optInt("theme") < 0 || board.optInt("theme") > 23 || board.optInt("size") < 2 || board.optInt("size") > 4 || !boardKind.equals("mosaic") && !boardKind.equals("build") && !boardKind.equals("trace")) {
                    return false;
                }
            }
            for (String key : new String[]{"before", "after"}) {
                JSONArray choices = round.optJSONArray(key);
                // Both before and after arrays must exist, but an empty array passes because its
                // loop never runs.
                if (choices == null) {
                    return false;
                }
                for (int j = 0; j < choices.length(); j++) {
                    if (matchTitleIndex(choices.optJSONObject(j)) < 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
