/*
 * Shows one reading exercise described by a JSONObject, in one of three modes. "visualNature369"
 * selects a MediaView, a true "visualReading248" selects a QuestionView, and anything else gets a
 * built-in list of documents, answer choices and evidence links. In the built-in mode the
 * ReadingCallbacks owner holds the state. Each action edits a copy of values() and hands it to
 * submitState, and render rebuilds the children only when the state or interactivity changes.
 * Interaction depends on attachment, on listener readiness, and on window focus when
 * "visualReading317" is true or "visualNature369" is present.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class ReadingView extends LinearLayout {
    /**
     * values supplies the four-slot state that render reads and every action copies before
     * editing. A true result from submitState lets the view show a follow-up message. applyRepair
     * sends its text through saveFeedback and showMessage, and isReady gates all interaction.
     */
    public interface ReadingCallbacks {
        JSONArray values();

        int getSavedStage();

        boolean saveStage(int stage);

        boolean submitState(JSONArray next);

        void saveFeedback(String feedback, boolean success);

        void showMessage(String message);

        boolean isReady();
    }
    public final JSONObject data;
    public final ReadingCallbacks listener;
    /**
     * Holds the state string and interactive flag last drawn; render returns early when they
     * repeat, so the built-in layout is not rebuilt needlessly.
     */
    public String renderKey = "";
    public QuestionView questionView;
    public MediaView mediaView;
    /**
     * Updated only in the visual modes. It starts true, so interaction is allowed before any focus
     * event arrives.
     */
    public boolean windowFocused = true;
    /**
     * Counts the focus changes received in the visual modes.
     */
    public int focusCount;
    /**
     * While set, isInteractive returns false.
     */
    public boolean detached;

    public ReadingView(Context context, JSONObject data, ReadingCallbacks listener) {
        super(context);
        this.data = data;
        this.listener = listener;
        setOrientation(VERTICAL);
        // The padding uses the gap size, and the corner radius is twice the gap; the media mode
        // later removes both.
        setPadding(getGap(), getGap(), getGap(), getGap());
        final GradientDrawable background = new GradientDrawable();
        background.setColor(context.getColor(R.color.zz_guided_paper));
        background.setCornerRadius(getGap() * 2);
        setBackground(background);
        // Runs last, because render reads the data, the listener and the resources set up above.
        render();
    }

    /**
     * Requires a valid state whose opened mask covers every requiredRead bit and whose answer and
     * evidence mask equal one accepted pair. Example: with requiredRead 3 and accepted [[2,1]],
     * state [1,3,2,1] passes. State [1,1,2,1] fails because document 1 was never opened.
     */
    public static boolean isAnswerAccepted(JSONObject data, JSONArray state) {
        if (!isValidState(data, state) || (state.optInt(1) & data.optInt("requiredRead")) != data.optInt(
                "requiredRead")) return false;
        JSONArray accepted = data.optJSONArray("accepted");
        for (int index = 0; index < accepted.length(); index++) {
            JSONArray expected = accepted.optJSONArray(index);
            if (state.optInt(2) == expected.optInt(0) && state.optInt(3) == expected.optInt(1))
                return true;
        }
        return false;
    }

    /**
     * Wraps the checked JSONException in an unchecked exception so that callers can write state
     * slots inline.
     */
    public static void putInt(JSONArray target, int index, int value) {
        try {
            target.put(index, value);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // State: [open document or -1, opened-documents bitmask, chosen answer or -1, evidence bitmask].
    public static boolean isValidState(JSONObject data, JSONArray state) {
        int documentCount = data.optJSONArray("documents").length();
        int choiceCount = data.optJSONArray("choices").length();
        if (documentCount < 1 || documentCount > 4 || choiceCount < 2 || choiceCount > 4
                || state == null || state.length() != 4) return false;
        for (int index = 0; index < 4; index++) {
            final Object value = state.opt(index);
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) return false;
        }
        return state.optInt(0) >= -1 && state.optInt(0) < documentCount
                && state.optInt(1) >= 0 && state.optInt(1) < (1 << documentCount)
                && state.optInt(2) >= -1 && state.optInt(2) < choiceCount
                && state.optInt(3) >= 0 && state.optInt(3) < (1 << documentCount)
                && (state.optInt(3) & ~state.optInt(1)) == 0;
    }

    /**
     * The media and question modes build their child once and refresh it on every call. The
     * built-in mode rebuilds everything, but only after a change.
     */
    public void render() {
        if (data.has("visualNature369")) {
            // Drops this view's padding and background so that the MediaView takes the whole area.
            if (mediaView == null) { setPadding(0, 0, 0, 0); setBackground(null); removeAllViews(); addView(mediaView = new MediaView(getContext(), this), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); }
            mediaView.refresh();
            return;
        }
        if (data.optBoolean("visualReading248")) {
            if (questionView == null) {
                removeAllViews(); addView(questionView = new QuestionView(getContext(), this), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            questionView.refresh();
            // Keeps the check button's label and enabled state in step with the question stage.
            // The button is found from the root view by its id.
            updateActionButton((TextView) getRootView().findViewById(R.id.workshop_check));
            return;
        }
        // The key includes the interactive flag, so a change in readiness rebuilds the views even
        // when the state is unchanged.
        final String nextKey = listener.values() + ":" + isInteractive();
        if (nextKey.equals(renderKey)) return;
        renderKey = nextKey;
        removeAllViews();
        final JSONArray state = listener.values();
        final JSONArray documents = data.optJSONArray("documents");
        final JSONArray choices = data.optJSONArray("choices");
        addTextBlock(resolveString(R.string.zz_reading_sources));
        for (int index = 0; index < documents.length(); index++) {
            final int documentIndex = index;
            TextView option = addOption(documents.optJSONObject(index).optString("title"),
                    "reading-source:" + index, () -> selectDocument(documentIndex));
            // The open document is shown selected. The description gets the opened marker for each
            // document whose bit is set in the opened mask.
            option.setSelected(state.optInt(0) == index);
            option.setContentDescription(documents.optJSONObject(index).optString("title")
                    + (((state.optInt(1) & (1 << index)) != 0) ? resolveString(R.string.zz_reading_opened) : ""));
        }
        // When a document is open, its text is shown along with each scene, picture, poster or
        // diagram that its validator accepts. Otherwise the zz_reading_open text appears.
        if (state.optInt(0) >= 0) {
            final TextView document = createTextView(documents.optJSONObject(state.optInt(0)).optString("text"));
            document.setTag("reading-document");
            addView(document, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Scene and picture views get a fixed height of three touch sizes, while posters and
            // diagrams wrap their content.
            if (ReadingSceneView.isValidScene(documents.optJSONObject(state.optInt(0)).optString("scene")))
                addView(new ReadingSceneView(getContext(), documents.optJSONObject(state.optInt(0)).optString("scene")),
                        new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.zz_reading_touch) * 3));
            if (ReadingPictureView.isKnownPicture(documents.optJSONObject(state.optInt(0)).optString("picture118")))
                addView(new ReadingPictureView(getContext(), documents.optJSONObject(state.optInt(0)).optString("picture118"), documents.optJSONObject(state.optInt(0)).optString("text")),
                        new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.zz_reading_touch) * 3));
            if (LiteracyPosterView.isValid(documents.optJSONObject(state.optInt(0)).optJSONObject("poster107")))
                addView(new LiteracyPosterView(getContext(), documents.optJSONObject(state.optInt(0)).optJSONObject("poster107")),
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            if (DiagramView.isValidDiagram(documents.optJSONObject(state.optInt(0)).optJSONObject("diagram")))
                addView(new DiagramView(getContext(), documents.optJSONObject(state.optInt(0)).optJSONObject("diagram")),
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else addTextBlock(resolveString(R.string.zz_reading_open));
        addTextBlock(data.optString("question"));
        for (int index = 0; index < choices.length(); index++) {
            final int choiceIndex = index;
            final TextView choice = addOption(choices.optString(index), "reading-choice:" + index,
                    () -> selectChoice(choiceIndex));
            // The highlighted choice follows slot 2.
            choice.setSelected(state.optInt(2) == index);
        }
        addTextBlock(resolveString(R.string.zz_reading_link));
        for (int index = 0; index < documents.length(); index++) {
            final int evidenceIndex = index;
            final TextView evidence = addOption(documents.optJSONObject(index).optString("title"),
                    "reading-evidence:" + index, () -> toggleEvidence(evidenceIndex));
            evidence.setSelected((state.optInt(3) & (1 << index)) != 0);
            // Evidence rows are enabled only for opened documents and only after an answer is
            // chosen, which are the same conditions toggleEvidence checks.
            evidence.setEnabled(isInteractive() && state.optInt(2) >= 0 && (state.optInt(1) & (1 << index)) != 0);
        }
    }

    /**
     * Opens a document and sets its opened bit. Example: [-1,0,-1,0] with index 1 gives
     * [1,2,-1,0]. The document text is shown when submitState accepts the new state, or when the
     * state is already identical, as when reopening the open document.
     */
    public void selectDocument(int index) {
        if (!isInteractive() || index < 0 || index >= data.optJSONArray("documents").length())
            return;
        final JSONArray next = copyState();
        putInt(next, 0, index);
        putInt(next, 1, next.optInt(1) | (1 << index));
        if (next.toString().equals(listener.values().toString()) || listener.submitState(next))
            listener.showMessage(data.optJSONArray("documents").optJSONObject(index).optString("text"));
    }

    /**
     * An answer can be chosen only after every requiredRead document is opened; otherwise the
     * repair text is shown. Choosing the current answer again does nothing.
     */
    public void selectChoice(int index) {
        if (!isInteractive() || index < 0 || index >= data.optJSONArray("choices").length())
            return;
        final JSONArray next = copyState();
        if ((next.optInt(1) & data.optInt("requiredRead")) != data.optInt("requiredRead")) {
            applyRepair();
            return;
        }
        if (next.optInt(2) == index) return;
        // A new answer clears the evidence mask so that links picked for the previous answer do
        // not carry over.
        putInt(next, 2, index); putInt(next, 3, 0);
        if (listener.submitState(next))
            listener.showMessage(data.optJSONArray("choices").optString(index));
    }

    /**
     * Flips one evidence bit with XOR; for example, mask 5 with index 0 gives 4. With no answer
     * chosen, or with the document unopened, the repair text is shown instead.
     */
    public void toggleEvidence(int index) {
        if (!isInteractive() || index < 0 || index >= data.optJSONArray("documents").length())
            return;
        final JSONArray next = copyState();
        if (next.optInt(2) < 0 || (next.optInt(1) & (1 << index)) == 0) {
            applyRepair();
            return;
        }
        putInt(next, 3, next.optInt(3) ^ (1 << index));
        listener.submitState(next);
    }

    public void applyRepair() {
        final String repair = data.optString("repair");
        // Records the repair text as feedback with success set to false.
        listener.saveFeedback(repair, false);
        listener.showMessage(repair);
    }

    /**
     * The base spacing in pixels, used for padding, margins and the corner radius.
     */
    public int getGap() {
        return getResources().getDimensionPixelSize(R.dimen.zz_game_gap);
    }

    /**
     * The description goes into the view tag as an id such as "reading-choice:1". Rows are at
     * least one touch size tall and start enabled only while the view is interactive.
     */
    public TextView addOption(String text, String description, Runnable action) {
        TextView option = createTextView(text);
        option.setTag(description);
        option.setGravity(Gravity.CENTER_VERTICAL);
        option.setPadding(getGap(), getGap(), getResources().getDimensionPixelSize(R.dimen.zz_reading_end), getGap());
        option.setFocusable(true);
        option.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_reading_touch));
        option.setEnabled(isInteractive());
        option.setBackground(new ButtonBackground(option, false));
        option.setOnClickListener(view -> action.run());
        final LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, getGap() / 2, 0, getGap() / 2);
        addView(option, params);
        return option;
    }

    public TextView createTextView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        // getDimension already returns pixels, so the pixel unit keeps the size from being scaled
        // twice.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_reading_text));
        view.setPadding(getGap(), getGap(), getGap(), getGap());
        return view;
    }

    public void addTextBlock(String text) {
        addView(createTextView(text), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String resolveString(int resourceId) {
        return getContext().getString(resourceId);
    }

    /**
     * True when there is no question view, or once its stage reaches 2.
     */
    public boolean isQuestionDone() { return questionView == null || questionView.stage == 2; }
    /**
     * Advances the question view's stage, and does nothing when there is no question view.
     */
    public void resetQuestion() { if (questionView != null) questionView.advanceStage(); }
    /**
     * When "visualReading317" is true the prompt comes from "visualQuestion317". Otherwise it
     * comes from "displayPrompt", falling back to "prompt".
     */
    public String getPrompt() { return data.optBoolean("visualReading317") ? data.optString("visualQuestion317") : data.optString("displayPrompt", data.optString("prompt")); }
    public String getQuestionKey() { return data.optBoolean("visualReading317") ? data.optString("question") : data.optString("prompt"); }
    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(listener.values());
    }
    /**
     * This reads as "(no visualReading317 and no visualNature369) or windowFocused", so focus
     * matters only in those modes. A detached view or an unready listener blocks interaction in
     * every mode.
     */
    public boolean isInteractive() { return !detached && (!data.optBoolean("visualReading317") && !data.has("visualNature369") || windowFocused) && listener.isReady(); }
    /**
     * The label comes from "visualActions248" at the current stage index. The button is enabled
     * only when the question view can advance, and nothing changes when the button or question
     * view is missing or when interaction is blocked.
     */
    public void updateActionButton(TextView button) { if (button != null && questionView != null && isInteractive()) { final String text = data.optJSONArray("visualActions248").optString(questionView.stage); button.setText(text); button.setContentDescription(text); button.setEnabled(questionView.isReadyToAdvance()); ActionButtonStyler.applyPrimaryStyle(button); } }
    /**
     * Clears detached before rendering so that the rebuilt views see the current interactive
     * state.
     */
    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; render(); }
    @Override public void onDetachedFromWindow() { detached = true; super.onDetachedFromWindow(); }
    /**
     * Focus is tracked only where isInteractive uses it. Each change increments focusCount and
     * re-renders, so enabled states follow focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (data.optBoolean("visualReading317") || data.has("visualNature369")) { windowFocused = hasFocus; ++focusCount; render(); } }
}
