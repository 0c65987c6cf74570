/*
 * Drives a multi-step proposal-writing task whose progress lives in a nine-slot integer array held
 * by the state store. The player opens every document, picks a proposal and a reason, marks
 * evidence, previews the draft, asks for the peer question, picks a response and finishes. Each
 * select or toggle method edits a copy of the current array and hands it to tryCommit.
 * rebuildViews redraws from the stored array, or delegates to ProposalBoardView when the data asks
 * for the visual variant. Preview and question steps go through animateThen, which blocks input
 * for 800 ms behind a progress bar, and the static checks define which arrays are legal and which
 * count as finished.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProposalDraftView extends LinearLayout {
    /**
     * Task content is read from here: documents, proposals, reasons, responses, acceptedDrafts and
     * the spoken prompt, question and repair texts.
     */
    public final JSONObject data;
    public final EarlySortView.EarlySortHost stateStore;
    public ProposalBoardView visualView;
    public boolean animating;
    public boolean editing;
    public float progress;
    /**
     * Store array captured when the current animation began; it is compared by reference, so any
     * commit that replaces the array marks the animation stale.
     */
    public JSONArray animationState;
    /**
     * Incremented on every animation start, completion and cancel; scheduled callbacks carry the
     * value they saw and do nothing once it has moved on.
     */
    public int draftVersion;
    public GameExperienceView.Scheduler delayedRunner = new HideSeekWorkshopView.HandlerTicker();
    /**
     * View invalidated on progress updates: the progress bar in list mode, the board in visual
     * mode.
     */
    public View activeView;
    /**
     * Last rendered combination of state, interactivity, animating and editing; clearing it forces
     * the next rebuildViews to redraw.
     */
    public String lastSignature = "";

    public ProposalDraftView(Context context, JSONObject data, EarlySortView.EarlySortHost stateStore) {
        super(context);
        this.data = data;
        this.stateStore = stateStore;
        setOrientation(VERTICAL);
        // Builds the first layout at once, so data and stateStore must already be assigned.
        rebuildViews();
    }

    public String getPromptText() {
        return data.optBoolean("visualProposal332")
                ? data.optJSONObject("visualData332").optString("header")
                : data.optString("displayPrompt");
    }

    /**
     * Assembles the preview from the chosen proposal (slot 2), the reason (slot 3), a bullet for
     * each document whose bit is set in slot 4, and a response section only once a response is
     * chosen. Example: slot 4 = 5 (binary 101) lists documents 0 and 2.
     */
    public String buildDraftText() {
        JSONArray values = stateStore.values();
        StringBuilder builder = new StringBuilder();
        builder.append(getContext().getString(R.string.zz_pr60_proposal))
                .append("\n").append(data.optJSONArray("proposals").optString(values.optInt(2)))
                .append("\n\n").append(getContext().getString(R.string.zz_pr60_reason))
                .append("\n").append(data.optJSONArray("reasons").optString(values.optInt(3)))
                .append("\n\n").append(getContext().getString(R.string.zz_pr60_evidence));
        for (int i = 0; i < data.optJSONArray("documents").length(); i++) {
            if ((values.optInt(4) & (1 << i)) != 0) {
                builder.append("\n• ").append(data.optJSONArray("documents").optJSONObject(i).optString("title"));
            }
        }
        if (values.optInt(5) >= 0) {
            builder.append("\n\n").append(getContext().getString(R.string.zz_pr60_response))
                    .append("\n").append(data.optJSONArray("responses").optString(values.optInt(5)));
        }
        return builder.toString();
    }

    /**
     * Opening a document sets its bit in the opened mask and focuses it. Reopening the already
     * focused and opened document yields an identical array, which counts as success without a
     * commit, so its text is spoken again.
     */
    public boolean selectDocument(int index) {
        if (!isInteractive() || index < 0 || index >= data.optJSONArray("documents").length()) {
            return false;
        }
        JSONArray next = copyState();
        setValue(next, 0,
                next.optInt(0) | (1 << index));
        setValue(next, 1, index);
        boolean changed = next.toString().equals(stateStore.values().toString())
                || stateStore.tryCommit(next);
        if (changed) {
            stateStore.speak(data.optJSONArray("documents").optJSONObject(index).optString("text"));
        }
        return changed;
    }

    /**
     * Evidence can be toggled only after a reason is chosen and only for documents already opened.
     * XOR flips the bit, and any change clears response, draft, question and finish so the later
     * steps must be redone.
     */
    public boolean toggleDocument(int index) {
        if (!isInteractive() || stateStore.values().optInt(3) < 0 || index < 0
                || index >= data.optJSONArray("documents").length()) {
            return false;
        }
        int read = stateStore.values().optInt(0);
        if ((read & (1 << index)) == 0) {
            return false;
        }
        JSONArray next = copyState();
        setValue(next, 4,
                next.optInt(4) ^ (1 << index));
        resetResponseFields(next);
        return stateStore.tryCommit(next);
    }

    /**
     * Proposals unlock only after every document has been opened, and re-picking the current
     * proposal is rejected. A new proposal also clears the reason and the evidence mask, not just
     * the later steps.
     */
    public boolean selectProposal(int index) {
        if (!isInteractive()
                || stateStore.values().optInt(0) != allDocumentsMask(data)
                || index < 0 || index >= data.optJSONArray("proposals").length()) {
            return false;
        }
        JSONArray next = copyState();
        if (next.optInt(2) == index) {
            return false;
        }
        setValue(next, 2, index);
        setValue(next, 3, -1);
        setValue(next, 4, 0);
        resetResponseFields(next);
        boolean changed = stateStore.tryCommit(next);
        if (changed) {
            stateStore.speak(data.optJSONArray("proposals").optString(index));
        }
        return changed;
    }

    /**
     * Needs a chosen proposal; choosing a reason clears the response and the draft, question and
     * finish flags.
     */
    public boolean selectReason(int index) {
        if (!isInteractive() || stateStore.values().optInt(2) < 0 || index < 0
                || index >= data.optJSONArray("reasons").length()) {
            return false;
        }
        JSONArray next = copyState();
        setValue(next, 3, index);
        resetResponseFields(next);
        boolean changed = stateStore.tryCommit(next);
        if (changed) {
            stateStore.speak(data.optJSONArray("reasons").optString(index));
        }
        return changed;
    }

    /**
     * An incomplete selection gets the spoken repair hint instead of the animation. After the
     * delay the drafted flag is committed and editing mode ends; the scroll also happens when the
     * commit is refused but the flag is already 1, as when previewing again after Edit.
     */
    public boolean beginDraft() {
        if (!isInteractive()) {
            return false;
        }
        if (!isSelectionComplete(data, stateStore.values())) {
            showRepair();
            return false;
        }
        ProposalDraftView view = this;
        return animateThen(() -> {
            JSONArray next = view.copyState();
            view.setValue(next, 6, 1);
            view.editing = false;
            if (view.stateStore.tryCommit(next)
                    || view.stateStore.values().optInt(6) == 1) {
                view.scrollToTag("pr-draft");
            }
        });
    }

    /**
     * Available only once the draft exists; after the delay the question flag is set (or was
     * already set), the peer question is spoken and the list scrolls to it.
     */
    public boolean askQuestion() {
        if (!isInteractive() || stateStore.values().optInt(6) != 1) {
            return false;
        }
        ProposalDraftView view = this;
        return animateThen(() -> {
            JSONArray next = view.copyState();
            view.setValue(next, 7, 1);
            if (next.toString().equals(view.stateStore.values().toString())
                    || view.stateStore.tryCommit(next)) {
                view.stateStore.speak(view.data.optString("peerQuestion"));
                view.scrollToTag("pr-question-text");
            }
        });
    }

    /**
     * Picking a response clears the finished flag, so a changed answer has to be submitted again.
     */
    public boolean selectResponse(int index) {
        if (!isInteractive() || stateStore.values().optInt(7) != 1
                || index < 0 || index >= data.optJSONArray("responses").length()) {
            return false;
        }
        JSONArray next = copyState();
        setValue(next, 5, index);
        setValue(next, 8, 0);
        boolean changed = stateStore.tryCommit(next);
        if (changed) {
            stateStore.speak(data.optJSONArray("responses").optString(index));
        }
        return changed;
    }

    /**
     * Finishing needs the full selection plus an acceptedDrafts entry that matches; otherwise the
     * repair hint is spoken and nothing is committed.
     */
    public boolean submitResponses() {
        if (!isInteractive()) {
            return false;
        }
        if (!isAcceptedDraft(data, stateStore.values())) {
            showRepair();
            return false;
        }
        JSONArray next = copyState();
        setValue(next, 8, 1);
        return stateStore.tryCommit(next);
    }

    /**
     * Reveals each stage only when the previous one is done: the documents and the focused
     * document first, proposals after every document is opened, reasons after a proposal, evidence
     * and Preview after a reason. Once drafted and not editing, it shows the draft text with Edit
     * and Question instead, plus the responses after the question.
     */
    public void rebuildViews() {
        // An animation whose captured array is no longer the store's current one is stale, so its
        // pending callback is cancelled before redrawing.
        if (animating && animationState != stateStore.values()) {
            cancelPending();
        }
        // Visual mode creates the board once and afterwards only refreshes it; the signature check
        // below does not apply to it.
        if (data.optBoolean("visualProposal332")) {
            if (visualView == null) {
                removeAllViews();
                visualView = new ProposalBoardView(getContext(), this);
                activeView = visualView;
                addView(visualView, new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            visualView.refresh();
            return;
        }
        // Combines the array's text with interactivity, animating and editing; a match with the
        // last render keeps the existing views.
        String signature = stateStore.values() + ":" + stateStore.isInteractive()
                + ":" + animating + ":" + editing;
        if (signature.equals(lastSignature)) {
            return;
        }
        lastSignature = signature;
        removeAllViews();
        JSONArray values = stateStore.values();
        addView(createLabel(data.optString("scenario")));
        // During an animation a progress bar heads the list and becomes the view that
        // applyProgress invalidates.
        if (animating) {
            activeView = new ProgressBarView();
            addView(activeView, new LayoutParams(LayoutParams.MATCH_PARENT,
                    dimenToPx(R.dimen.zz_pr60_touch)));
        }
        // A drafted state outside editing shows only the draft screen, not the selection stages.
        if (values.optInt(6) != 0 && !editing) {
            TextView draft = createLabel(buildDraftText());
            draft.setTag("pr-draft");
            addView(draft);
            ProposalDraftView view = this;
            // Edit flips only the local editing flag; the stored drafted flag stays 1 until a
            // later selection resets it.
            addOption(getContext().getString(R.string.zz_pr60_edit), "pr-edit", () -> {
                view.editing = true;
                view.lastSignature = "";
                view.rebuildViews();
            });
            addOption(getContext().getString(R.string.zz_pr60_question), "pr-question", this::askQuestion);
            if (values.optInt(7) == 1) {
                TextView question = createLabel(data.optString("peerQuestion"));
                question.setTag("pr-question-text");
                addView(question);
                for (int i = 0; i < data.optJSONArray("responses").length(); i++) {
                    ProposalDraftView clickView = this;
                    int option = i;
                    addOption(data.optJSONArray("responses").optString(i),
                            "pr-response:" + i, () -> clickView.selectResponse(option))
                            .setSelected(values.optInt(5) == i);
                }
                addOption(getContext().getString(R.string.zz_pr60_finish), "pr-finish", this::submitResponses);
            }
            return;
        }
        JSONArray documents = data.optJSONArray("documents");
        for (int i = 0; i < documents.length(); i++) {
            ProposalDraftView clickView = this;
            int option = i;
            addOption(documents.optJSONObject(i).optString("title"),
                    "pr-source:" + i, () -> clickView.selectDocument(option))
                    .setSelected(values.optInt(1) == i);
        }
        // Slot 1 is -1 until a document is focused. When that document has valid materialResults,
        // a legend replaces its text and the records view is added below.
        if (values.optInt(1) >= 0) {
            TextView focusedText = createLabel(MaterialRecordsView.isValidRecords(
                    documents.optJSONObject(values.optInt(1))
                            .optJSONArray("materialResults"))
                    ? getContext().getString(R.string.zz_mt76_legend)
                    : documents.optJSONObject(values.optInt(1)).optString("text"));
            focusedText.setTag("pr-document");
            addView(focusedText);
            JSONObject layout = documents.optJSONObject(values.optInt(1)).optJSONObject("layout");
            if (layout != null && RoomPlanView.isValidPlan(layout)) {
                addView(new RoomPlanView(getContext(), layout), new LayoutParams(
                        LayoutParams.MATCH_PARENT, dimenToPx(R.dimen.zz_layout72_height)));
            }
        }
        if (values.optInt(1) >= 0) {
            JSONArray materialResults = documents.optJSONObject(values.optInt(1)).optJSONArray("materialResults");
            if (materialResults != null && MaterialRecordsView.isValidRecords(materialResults)) {
                addView(new MaterialRecordsView(getContext(), materialResults,
                        documents.optJSONObject(values.optInt(1)).optBoolean("materialCostsRelevant", true)), new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }
        // The proposal stage waits until every document's bit is set in slot 0.
        if (values.optInt(0) != allDocumentsMask(data)) {
            return;
        }
        addView(createLabel(getContext().getString(R.string.zz_pr60_proposal)));
        for (int i = 0; i < data.optJSONArray("proposals").length(); i++) {
            ProposalDraftView clickView = this;
            int option = i;
            addOption(data.optJSONArray("proposals").optString(i),
                    "pr-proposal:" + i, () -> clickView.selectProposal(option))
                    .setSelected(values.optInt(2) == i);
        }
        // Reasons appear only after a proposal is chosen.
        if (values.optInt(2) < 0) {
            return;
        }
        addView(createLabel(getContext().getString(R.string.zz_pr60_reason)));
        for (int i = 0; i < data.optJSONArray("reasons").length(); i++) {
            ProposalDraftView clickView = this;
            int option = i;
            addOption(data.optJSONArray("reasons").optString(i),
                    "pr-reason:" + i, () -> clickView.selectReason(option))
                    .setSelected(values.optInt(3) == i);
        }
        // Evidence options and Preview appear only after a reason is chosen.
        if (values.optInt(3) < 0) {
            return;
        }
        addView(createLabel(getContext().getString(R.string.zz_pr60_evidence)));
        for (int i = 0; i < documents.length(); i++) {
            ProposalDraftView clickView = this;
            int option = i;
            addOption(documents.optJSONObject(i).optString("title"),
                    "pr-evidence:" + i, () -> clickView.toggleDocument(option))
                    .setSelected((values.optInt(4) & (1 << i)) != 0);
        }
        addOption(getContext().getString(R.string.zz_pr60_preview), "pr-preview", this::beginDraft);
    }

    /**
     * Input is accepted only while the store allows it and no animation runs; options built
     * meanwhile are disabled.
     */
    public boolean isInteractive() {
        return stateStore.isInteractive() && !animating;
    }

    /**
     * Runs action after 800 ms, and only if the store is still interactive and still holds the
     * same array by reference. Completions whose version was superseded or cancelled return early,
     * and the bump on completion makes applyProgress ignore anything still carrying the old
     * version.
     */
    public boolean animateThen(Runnable action) {
        if (!isInteractive()) {
            return false;
        }
        animating = true;
        progress = 0f;
        JSONArray activeState = stateStore.values();
        animationState = activeState;
        int version = ++draftVersion;
        // Redraws now so the progress bar appears and every option turns disabled.
        rebuildViews();
        BoundFloatConsumer frame = new BoundFloatConsumer(
                this, version, activeState);
        ProposalDraftView view = this;
        delayedRunner.schedule(800,
                frame, () -> {
                    if (version != view.draftVersion) {
                        return;
                    }
                    view.draftVersion++;
                    view.animating = false;
                    if (view.stateStore.isInteractive()
                            && view.stateStore.values() == activeState) {
                        action.run();
                    }
                    view.rebuildViews();
                });
        return true;
    }

    public void setValue(JSONArray values, int index, int value) {
        EarlySortView.putValue(values, index, value);
    }

    public JSONArray copyState() {
        return PlayLabWorkshopView.copyArray(stateStore.values());
    }

    public TextView createLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(getContext().getColor(R.color.zz_game_ink));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_pr60_text));
        int padding = dimenToPx(R.dimen.zz_game_gap);
        label.setPadding(padding, padding, padding, padding);
        return label;
    }

    public TextView addOption(String text, String tag, Runnable action) {
        TextView option = createLabel(text);
        option.setTag(tag);
        option.setMinHeight(dimenToPx(R.dimen.zz_pr60_touch));
        option.setFocusable(true);
        option.setEnabled(isInteractive());
        option.setBackground(new ButtonBackground(option, false));
        option.setOnClickListener(view -> action.run());
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int gap = dimenToPx(R.dimen.zz_game_gap) / 2;
        params.setMargins(gap, gap, gap, gap);
        addView(option, params);
        return option;
    }

    public int dimenToPx(int dimen) {
        return getResources().getDimensionPixelSize(dimen);
    }

    /**
     * Scrolling waits for the next layout pass, since views just added by rebuildViews have no
     * size yet; requestLayout makes sure such a pass happens.
     */
    public void scrollToTag(String tag) {
        if (!isAttachedToWindow()) {
            return;
        }
        ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ScrollToTagListener(this, observer, tag));
        requestLayout();
    }

    /**
     * Finished means a legal array, an accepted draft and the finish flag set.
     */
    public static boolean isCompleted(JSONObject data, JSONArray values) {
        return isValidState(data, values) && isAcceptedDraft(data, values)
                && values.optInt(8) == 1;
    }

    // State slots: 0 opened-documents mask, 1 focused document, 2 proposal, 3 reason,
    // 4 evidence mask, 5 response, 6 drafted flag, 7 question-asked flag, 8 finished flag.
    public static boolean isValidState(JSONObject data, JSONArray values) {
        if (values == null || values.length() != 9) {
            return false;
        }
        // With three documents, for example, both masks range over 0 to 7 and the focus over -1 to
        // 2; -1 marks an unset choice.
        int[] min = {0, -1, -1, -1, 0, -1, 0, 0, 0};
        int[] max = {allDocumentsMask(data), data.optJSONArray("documents").length() - 1,
                data.optJSONArray("proposals").length() - 1, data.optJSONArray("reasons").length() - 1,
                allDocumentsMask(data), data.optJSONArray("responses").length() - 1, 1, 1, 1};
        for (int i = 0; i < 9; i++) {
            Object value = values.opt(i);
            // Each slot must be a JSON number with an integral value, so a string or 1.5 fails
            // instead of being coerced by optInt.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != values.optInt(i)
                    || values.optInt(i) < min[i] || values.optInt(i) > max[i]) {
                return false;
            }
        }
        // Cross-slot rules: evidence only from opened documents, a draft only with a complete
        // selection, the question only after the draft, a response only after the question, and
        // finishing only with an accepted draft.
        return (values.optInt(4)
                & ~values.optInt(0)) == 0
                && (values.optInt(6) != 1 || isSelectionComplete(data, values))
                && (values.optInt(7) != 1
                || values.optInt(6) == 1)
                && (values.optInt(5) < 0
                || values.optInt(7) == 1)
                && (values.optInt(8) == 0
                || isAcceptedDraft(data, values));
    }

    /**
     * Each acceptedDrafts entry is [proposal, reason, evidence mask, response] and must match
     * exactly; for example [1, 0, 5, 2] accepts proposal 1, reason 0, evidence from documents 0
     * and 2 only, and response 2.
     */
    public static boolean isAcceptedDraft(JSONObject data, JSONArray values) {
        if (!isSelectionComplete(data, values) || values.optInt(6) != 1
                || values.optInt(7) != 1) {
            return false;
        }
        JSONArray accepted = data.optJSONArray("acceptedDrafts");
        for (int i = 0; i < accepted.length(); i++) {
            JSONArray draft = accepted.optJSONArray(i);
            if (values.optInt(2) == draft.optInt(0)
                    && values.optInt(3) == draft.optInt(1)
                    && values.optInt(4) == draft.optInt(2)
                    && values.optInt(5) == draft.optInt(3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs every document opened, a proposal, a reason and at least one evidence document; the
     * response is not part of it.
     */
    public static boolean isSelectionComplete(JSONObject data, JSONArray values) {
        return values.optInt(0) == allDocumentsMask(data)
                && values.optInt(2) >= 0
                && values.optInt(3) >= 0
                && values.optInt(4) > 0;
    }

    /**
     * For n documents this is n one bits: three documents give 7, and zero documents give 0, so
     * the opened check passes at once.
     */
    public static int allDocumentsMask(JSONObject data) {
        return (1 << data.optJSONArray("documents").length()) - 1;
    }

    /**
     * Clears every step after evidence, since a change to an earlier choice invalidates the draft,
     * question, response and finish.
     */
    public void resetResponseFields(JSONArray values) {
        setValue(values, 5, -1);
        setValue(values, 6, 0);
        setValue(values, 7, 0);
        setValue(values, 8, 0);
    }

    public void showRepair() {
        stateStore.speakFlush(data.optString("repair"), true);
    }

    /**
     * Bumping draftVersion turns any pending completion or progress callback into a no-op. If an
     * animation was running, lastSignature is cleared so the next rebuildViews redraws without the
     * progress bar.
     */
    public void cancelPending() {
        if (visualView != null) {
            visualView.bumpGeneration();
        }
        draftVersion++;
        boolean renderPending = animating;
        animating = false;
        delayedRunner.stop();
        if (renderPending) {
            lastSignature = "";
        }
        if (activeView != null) {
            activeView.invalidate();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the pending timer so no callback acts on a detached view.
        cancelPending();
        super.onDetachedFromWindow();
    }

    /**
     * Updates count only for the current animation, while the store is still interactive and holds
     * the same array by reference.
     */
    public static void applyProgress(ProposalDraftView view, int version,
            JSONArray state, Float value) {
        if (version != view.draftVersion || !view.stateStore.isInteractive()
                || view.stateStore.values() != state) {
            return;
        }
        view.progress = value;
        view.activeView.invalidate();
    }

    public static float getProgress(ProposalDraftView view) {
        return view.progress;
    }

    public final class ProgressBarView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ProgressBarView() {
            super(ProposalDraftView.this.getContext());
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 12f, 12f, paint);
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            // The bar spans 6% to 94% of the width and 35% to 65% of the height; progress 0.5 puts
            // its right edge at (0.06 + 0.44) = 50% of the width.
            canvas.drawRoundRect(getWidth() * 0.06f, getHeight() * 0.35f,
                    getWidth() * (0.06f + getProgress(ProposalDraftView.this) * 0.88f),
                    getHeight() * 0.65f, 10f, 10f, paint);
        }
    }
}
