/*
 * Shows a two-sample leaf inquiry as a series of steps, driven by a nine-integer state array that
 * the controller holds. Each tap handler copies the array, changes one or more slots, resets later
 * answers that the change makes stale, and passes the copy to controller.tryCommit. refreshViews
 * rebuilds the whole child list from the current array, and skips the rebuild when nothing it
 * depends on has changed. The static checks isWellFormed, isConsistent and isSolved test any array
 * against the inquiry JSON, whose "inquirySamples" must hold exactly two samples. When
 * "visualInquiry300" is set, drawing is handed to an InquiryPanel instead.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

//探究题界面：按九项状态数组依次显示提问、预测、观察记录和比较步骤。

public final class ChoiceModule extends LinearLayout {

    /**
     * Created only in the "visualInquiry300" mode and left null otherwise, which is why
     * refreshBoard checks it before use.
     */
    public InquiryPanel boardView;
    /**
     * Signature of the last array and interactivity that were rendered; it starts empty, so the
     * first non-visual refresh always builds the views.
     */
    public String stateKey = "";
    public final JSONObject inquiry;
    public final EarlySortView.EarlySortHost controller;

    //创建器承担查询题的模块组装。
    public ChoiceModule(Context context, JSONObject inquiry, EarlySortView.EarlySortHost controller) {
        super(context);
        this.inquiry = inquiry;
        this.controller = controller;
        setOrientation(LinearLayout.VERTICAL);
        // Builds the first views at once, so controller.values() must already return a state array
        // when this module is constructed.
        refreshViews();
    }

    /**
     * Rebuilds the children from the state array, showing the preview report, the pre-observation
     * steps, or the observation and comparison steps.
     */
    public void refreshViews() {
        if (inquiry.optBoolean("visualInquiry300")) {
            if (boardView == null) {
                // Clears the views only when the panel is first created; later calls just refresh
                // the existing panel.
                removeAllViews();
                boardView = new InquiryPanel(getContext(), this);
                addView(boardView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            boardView.refresh();
            return;
        }
        // For example "[0,1,1,-1,-1,-1,-1,0,0]:true". A change in either the answers or the
        // interactivity gives a new key and forces a rebuild.
        String nextKey = getState() + ":" + controller.isInteractive();
        if (nextKey.equals(stateKey)) return;
        stateKey = nextKey;
        removeAllViews();
        JSONArray value = getState();
        addView(createTextView(inquiry.optString("scenario")));
        // Slot 7 set means the answers were submitted, so a read-only report is shown with confirm
        // and edit buttons instead of the answer steps.
        if (value.optInt(7) == 1) {
            LinearLayout report = new LinearLayout(getContext());
            report.setOrientation(LinearLayout.VERTICAL);
            report.setTag("iq-report");
            report.setBackgroundColor(getContext().getColor(R.color.zz_reading_paper));
            report.addView(createTextView(getText(R.string.zz_iq109_question, getQuestionText())));
            report.addView(createTextView(getText(R.string.zz_iq109_prediction, getPredictionText(value.optInt(1)))));
            // Slots 3 and 4 hold the records for samples one and two, so sample + 3 selects that
            // sample's record.
            for (int sample = 0; sample < 2; sample++) {
                JSONObject item = inquiry.optJSONArray("inquirySamples").optJSONObject(sample);
                report.addView(createTextView(getText(R.string.zz_iq109_record, sample + 1, getPredictionText(value.optInt(sample + 3)))));
                report.addView(createTextView(item.optString("caption")));
                if (value.optInt(0) == 1) report.addView(createTextView(getText(R.string.zz_iq109_edge_picture)));
                report.addView(new SampleView(sample), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getBoardSize()));
            }
            report.addView(createTextView(getText(value.optInt(6) == 0 ? R.string.zz_iq109_same_conditions : R.string.zz_iq109_changed_conditions)));
            addView(report, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addOption(getText(R.string.zz_iq109_confirm), "iq-confirm", this::confirm, false);
            // Edit clears only the preview and confirm flags, so the user goes back to the answer
            // steps with every earlier answer kept.
            addOption(getText(R.string.zz_iq109_edit), "iq-edit", () -> {
                JSONArray patched = copyState();
                clearPending(patched);
                controller.tryCommit(patched);
            }, false);
            return;
        }
        // An observed-sample mask of 0 means nothing has been observed yet, so the question, the
        // prediction and the first observe button are shown.
        if (value.optInt(2) == 0) {
            addView(createTextView(getText(R.string.zz_iq109_pick_question)));
            for (int question = 0; question < 2; question++) {
                final int choice = question;
                addOption(getText(question == 0 ? R.string.zz_iq109_outline : R.string.zz_iq109_edge), "iq-question:" + question,
                        () -> chooseQuestion(choice), value.optInt(0) == question);
            }
            // The prediction options appear only after a question is chosen, because slot 0 stays
            // -1 until then.
            if (value.optInt(0) >= 0) {
                addView(createTextView(getText(R.string.zz_iq109_predict)));
                for (int prediction = 0; prediction < 3; prediction++) {
                    final int choice = prediction;
                    addOption(getPredictionText(prediction), "iq-predict:" + prediction, () -> predict(choice), value.optInt(1) == prediction);
                }
            }
            if (value.optInt(1) >= 0) addOption(getText(R.string.zz_iq109_observe, 1), "iq-observe:0", () -> observe(0), false);
            return;
        }
        addView(createTextView(getText(R.string.zz_iq109_question, getQuestionText())));
        addView(createTextView(getText(R.string.zz_iq109_prediction, getPredictionText(value.optInt(1)))));
        // Shows each observed sample in turn and stops at the first one not yet observed. The
        // second observe button appears only once sample one has a record in slot 3.
        for (int sample = 0; sample < 2; sample++) {
            if ((value.optInt(2) & (1 << sample)) == 0) {
                if (value.optInt(3) >= 0) addOption(getText(R.string.zz_iq109_observe, 2), "iq-observe:1", () -> observe(1), false);
                break;
            }
            JSONObject item = inquiry.optJSONArray("inquirySamples").optJSONObject(sample);
            addView(createTextView(item.optString("caption")));
            if (value.optInt(0) == 1) addView(createTextView(getText(R.string.zz_iq109_edge_picture)));
            View board = new SampleView(sample);
            board.setTag("iq-board:" + sample);
            addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getBoardSize()));
            addView(createTextView(getText(R.string.zz_iq109_record_question, sample + 1)));
            // Only answers 0 (same) and 1 (different) can be recorded; the "unknown" text at index
            // 2 is never offered here.
            for (int answer = 0; answer < 2; answer++) {
                final int predictionIndex = sample;
                final int choice = answer;
                addOption(getPredictionText(answer), "iq-record:" + sample + ":" + answer, () -> recordGuess(predictionIndex, choice), value.optInt(sample + 3) == answer);
            }
        }
        // Comparison is offered only when both samples are observed (mask 3) and both have
        // records.
        if (value.optInt(2) == 3 && value.optInt(3) >= 0 && value.optInt(4) >= 0) {
            addView(createTextView(getText(R.string.zz_iq109_compare_prediction)));
            // The order of these strings matches the codes from predictionResult: 0 matches, 1
            // differs, 2 unknown.
            int[] guesses = {R.string.zz_iq109_guess_matches, R.string.zz_iq109_guess_differs, R.string.zz_iq109_guessed_unknown};
            for (int choice = 0; choice < guesses.length; choice++) {
                final int guessed = choice;
                addOption(getText(guesses[choice]), "iq-compare:5:" + choice, () -> chooseCompare(5, guessed), value.optInt(5) == choice);
            }
            addView(createTextView(getText(R.string.zz_iq109_compare_conditions)));
            for (int answer = 0; answer < 2; answer++) {
                final int choice = answer;
                addOption(getText(answer == 0 ? R.string.zz_iq109_same_conditions : R.string.zz_iq109_changed_conditions),
                        "iq-compare:6:" + answer, () -> chooseCompare(6, choice), value.optInt(6) == answer);
            }
            addOption(getText(R.string.zz_iq109_preview), "iq-preview", this::submitPreview, false);
        }
    }

    /**
     * Slots: 0 question (-1 none, 0 outline, 1 edge), 1 prediction (-1, 0 same, 1 different, 2
     * unknown), 2 observed-sample bitmask, 3 and 4 sample records, 5 prediction comparison, 6
     * conditions comparison, 7 preview flag, 8 confirmed flag.
     */
    public JSONArray getState() {
        return controller.values();
    }

    /**
     * Edge mode draws two parts per leaf, so it uses the larger detail board dimension.
     */
    public int getBoardSize() {
        return getDimensionPx(getState().optInt(0) == 1 ? R.dimen.zz_iq109_detail_board : R.dimen.zz_iq109_board);
    }

    public void refreshBoard() {
        if (boardView != null) boardView.clearPressed();
    }

    public String getQuestionText() {
        return getText(getState().optInt(0) == 0 ? R.string.zz_iq109_outline : R.string.zz_iq109_edge);
    }

    public String getPredictionText(int value) {
        return getText(value == 0 ? R.string.zz_iq109_same : value == 1 ? R.string.zz_iq109_different : R.string.zz_iq109_unknown);
    }

    public String getDisplayPrompt() {
        return inquiry.optString("displayPrompt");
    }

    /**
     * Allowed only before any observation. It resets the prediction to -1 because that prediction
     * was made for the previous question.
     */
    public boolean chooseQuestion(int choice) {
        if (!controller.isInteractive() || choice < 0 || choice > 1 || getState().optInt(2) != 0) return false;
        JSONArray next = copyState();
        setValue(next, 0, choice);
        setValue(next, 1, -1);
        return controller.tryCommit(next);
    }

    public boolean predict(int choice) {
        if (!controller.isInteractive() || getState().optInt(0) < 0 || getState().optInt(2) != 0 || choice < 0 || choice > 2) return false;
        JSONArray next = copyState();
        setValue(next, 1, choice);
        return controller.tryCommit(next);
    }

    /**
     * Sets the sample's bit in the mask, so observing sample one sets bit 1 and sample two sets
     * bit 2. Sample two needs a record for sample one first.
     */
    public boolean observe(int index) {
        if (!controller.isInteractive() || getState().optInt(1) < 0 || index < 0 || index > 1
                || index == 1 && getState().optInt(3) < 0) return false;
        JSONArray next = copyState();
        setValue(next, 2, next.optInt(2) | (1 << index));
        // Observing a sample that was already observed leaves the array unchanged, so it counts as
        // accepted without a commit and its caption is spoken again.
        boolean accepted = next.toString().equals(getState().toString()) || controller.tryCommit(next);
        if (accepted) controller.speak(inquiry.optJSONArray("inquirySamples").optJSONObject(index).optString("caption"));
        return accepted;
    }

    /**
     * A new record resets slot 5, since predictionResult depends on slot 3. It also clears the
     * preview and confirm flags.
     */
    public boolean recordGuess(int index, int choice) {
        if (!controller.isInteractive() || index < 0 || index > 1 || choice < 0 || choice > 1
                || (getState().optInt(2) & (1 << index)) == 0) return false;
        JSONArray next = copyState();
        setValue(next, index + 3, choice);
        setValue(next, 5, -1);
        clearPending(next);
        return controller.tryCommit(next);
    }

    /**
     * Slot 5 takes 0 to 2 and needs a record in slot 3. Slot 6 takes 0 or 1 and needs both samples
     * observed.
     */
    public boolean chooseCompare(int index, int choice) {
        if (!controller.isInteractive() || (index != 5 && index != 6) || choice < 0 || choice > (index == 5 ? 2 : 1)
                || index == 5 && getState().optInt(3) < 0 || index == 6 && getState().optInt(2) != 3) return false;
        JSONArray next = copyState();
        setValue(next, index, choice);
        clearPending(next);
        return controller.tryCommit(next);
    }

    /**
     * Confirming is possible only from the preview, and it sets slot 8.
     */
    public boolean confirm() {
        if (!controller.isInteractive() || getState().optInt(7) != 1) return false;
        JSONArray next = copyState();
        setValue(next, 8, 1);
        return controller.tryCommit(next);
    }

    /**
     * Enters the preview only when every answer matches the values the inquiry data defines;
     * otherwise it speaks the repair text and commits nothing.
     */
    public boolean submitPreview() {
        if (!controller.isInteractive()) return false;
        if (!isConsistent(inquiry, getState())) {
            repair();
            return false;
        }
        JSONArray next = copyState();
        setValue(next, 7, 1);
        return controller.tryCommit(next);
    }

    public void repair() {
        controller.speakFlush(inquiry.optString("repair"), true);
        controller.speak(inquiry.optString("repair"));
    }

    /**
     * Checks the shape and step order of an array, without checking whether its answers are
     * correct, except once preview or confirm is set.
     */
    public static boolean isWellFormed(JSONObject inquiry, JSONArray value) {
        if (value == null || value.length() != 9 || inquiry.optJSONArray("inquirySamples") == null || inquiry.optJSONArray("inquirySamples").length() != 2) return false;
        int[] minimum = {-1, -1, 0, -1, -1, -1, -1, 0, 0}, maximum = {1, 2, 3, 1, 1, 2, 1, 1, 1};
        for (int index = 0; index < 9; index++) {
            Object item = value.opt(index);
            // Each entry must be an integral Number. A string "1" fails the instanceof check, and
            // 1.5 fails because optInt gives 1, which is not equal to 1.5.
            if (!(item instanceof Number) || ((Number) item).doubleValue() != value.optInt(index)
                    || value.optInt(index) < minimum[index] || value.optInt(index) > maximum[index]) return false;
        }
        if (value.optInt(0) < 0 && (value.optInt(1) >= 0 || value.optInt(2) != 0)) return false;
        if (value.optInt(1) < 0 && value.optInt(2) != 0) return false;
        // Mask 2 would mean sample two was observed without sample one, and observe never allows
        // that order.
        if (value.optInt(2) == 2) return false;
        for (int index = 0; index < 2; index++)
            if (value.optInt(3 + index) >= 0 && (value.optInt(2) & (1 << index)) == 0) return false;
        if ((value.optInt(5) >= 0 && value.optInt(3) < 0) || (value.optInt(6) >= 0 && value.optInt(2) != 3)) return false;
        if (value.optInt(7) == 1 && !isConsistent(inquiry, value)) return false;
        // Slot 8 may be 1 only when slot 7 is 1 and the answers are consistent.
        return value.optInt(8) == 0 || value.optInt(7) == 1 && isConsistent(inquiry, value);
    }

    public static boolean isSolved(JSONObject inquiry, JSONArray value) {
        return isWellFormed(inquiry, value) && isConsistent(inquiry, value)
                && value.optInt(7) == 1 && value.optInt(8) == 1;
    }

    /**
     * Compares each answer with the truth from the inquiry data. For example, with question 0,
     * leaves of sample one that have equal "outline" strings need slot 3 = 0, and prediction 1
     * with record 1 needs slot 5 = 0.
     */
    public static boolean isConsistent(JSONObject inquiry, JSONArray value) {
        if (value.optInt(0) < 0 || value.optInt(1) < 0 || value.optInt(2) != 3) return false;
        return value.optInt(3) == leafDiffers(inquiry, value.optInt(0), 0) && value.optInt(4) == leafDiffers(inquiry, value.optInt(0), 1)
                && value.optInt(5) == predictionResult(value) && value.optInt(6) == conditionsDiffer(inquiry);
    }

    /**
     * Prediction 2 (unknown) always gives 2. Otherwise it compares against the first sample only:
     * prediction 0 with record 1 gives 1 (differs).
     */
    public static int predictionResult(JSONArray value) {
        if (value.optInt(1) == 2) return 2;
        return value.optInt(1) == value.optInt(3) ? 0 : 1;
    }

    /**
     * Mode 0 compares the "outline" strings of the sample's first two leaves and any other mode
     * compares "edge"; equal strings give 0 and unequal ones give 1.
     */
    public static int leafDiffers(JSONObject inquiry, int mode, int sample) {
        JSONArray leaves = inquiry.optJSONArray("inquirySamples").optJSONObject(sample).optJSONArray("leaves");
        String key = mode == 0 ? "outline" : "edge";
        return leaves.optJSONObject(0).optString(key).equals(leaves.optJSONObject(1).optString(key)) ? 0 : 1;
    }

    /**
     * Returns 0 when both samples have equal "conditionId" strings and 1 otherwise, matching the
     * same and changed options for slot 6.
     */
    public static int conditionsDiffer(JSONObject inquiry) {
        return inquiry.optJSONArray("inquirySamples").optJSONObject(0).optString("conditionId")
                .equals(inquiry.optJSONArray("inquirySamples").optJSONObject(1).optString("conditionId")) ? 0 : 1;
    }

    /**
     * Any change to an answer resets slots 7 and 8, so a preview or confirmation never outlasts
     * the answers it was made for.
     */
    public void clearPending(JSONArray value) {
        setValue(value, 7, 0);
        setValue(value, 8, 0);
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(getState());
    }

    public void setValue(JSONArray value, int index, int item) {
        EarlySortView.putValue(value, index, item);
    }

    /**
     * Adds a tappable row whose tag encodes its action, for example "iq-record:1:0" for sample
     * two, answer same. It is enabled only while the controller is interactive.
     */
    public TextView addOption(String text, String tag, Runnable action, boolean selected) {
        TextView option = createTextView(text);
        option.setTag(tag);
        option.setFocusable(true);
        option.setMinHeight(getDimensionPx(R.dimen.zz_iq109_touch));
        option.setBackground(new ButtonBackground(option, false));
        option.setSelected(selected);
        option.setEnabled(controller.isInteractive());
        option.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Half the game gap on each side gives a full gap between neighbouring options.
        int margin = getDimensionPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(margin, margin, margin, margin);
        addView(option, params);
        return option;
    }

    public TextView createTextView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(getContext().getColor(R.color.zz_game_ink));
        // The dimension is already in pixels, so the size is applied in PX units to avoid scaling
        // it twice.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_iq109_text));
        int padding = getDimensionPx(R.dimen.zz_game_gap);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Formats the string resource with the given arguments, as used for the numbered sample
     * records.
     */
    public String getText(int resId, Object... arguments) {
        return getContext().getString(resId, arguments);
    }

    public int getDimensionPx(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    /**
     * Draws the two leaves of one sample side by side. Its content is read from the inquiry and
     * the current question mode each time it draws.
     */
    public final class SampleView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final int index;

        public SampleView(int index) {
            super(ChoiceModule.this.getContext());
            this.index = index;
            // In edge mode the description adds the edge-picture note, matching the text shown
            // above the board.
            setContentDescription(inquiry.optJSONArray("inquirySamples").optJSONObject(index).optString("caption")
                    + (getState().optInt(0) == 1 ? getText(R.string.zz_iq109_edge_picture) : ""));
        }
        /**
         * Leaves are centred at 25% and 75% of the width. In edge mode each leaf is drawn twice,
         * part 0 at 26% of the height and part 2 at 76%; otherwise part 1 is drawn once at
         * mid-height.
         */
        @Override public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_reading_paper));
            canvas.drawRoundRect(0, 0, width, height, getDimensionPx(R.dimen.zz_game_gap), getDimensionPx(R.dimen.zz_game_gap), paint);
            JSONArray leaves = inquiry.optJSONArray("inquirySamples").optJSONObject(index).optJSONArray("leaves");
            boolean edge = getState().optInt(0) == 1;
            for (int side = 0; side < 2; side++) {
                float centerX = width * (side == 0 ? 0.25f : 0.75f);
                if (edge) {
                    // Square size is min(0.45 × width, 0.46 × height). On a 400 by 300 board that
                    // is min(180, 138) = 138, which keeps both rows inside half the height each.
                    float top = Math.min(width * 0.45f, height * 0.46f);
                    drawSample(canvas, leaves.optJSONObject(side), centerX, height * 0.26f, top, 0);
                    drawSample(canvas, leaves.optJSONObject(side), centerX, height * 0.76f, top, 2);
                } else {
                    drawSample(canvas, leaves.optJSONObject(side), centerX, height * 0.5f, Math.min(width * 0.45f, height * 0.9f), 1);
                }
            }
        }
        /**
         * Maps a 100 by 100 unit shape space onto a square of the given size centred on the point;
         * for example, size 200 scales by 2. The saved count restores the canvas for the next
         * leaf.
         */
        public void drawSample(Canvas canvas, JSONObject leaf, float centerX, float centerY, float size, int part) {
            int step = canvas.save();
            canvas.translate(centerX - size / 2f, centerY - size / 2f);
            canvas.scale(size / 100f, size / 100f);
            InquiryRenderer.drawShape(canvas, paint, leaf, part);
            canvas.restoreToCount(step);
        }
    }
}
