/*
 * Runs a three-stage reading question. In stage 0 the learner opens source documents, in stage 1
 * they pick a claim, and in stage 2 they toggle supporting evidence. All progress lives in the
 * shared ReadingView: its listener's values() array holds the current document at 0, a
 * read-document bitmask at 1, the chosen choice at 2 and an evidence bitmask at 3, and
 * saveStage/getSavedStage persist the stage. The constructor builds the drawables, the stage tabs
 * and an empty content area, then calls refresh(). refresh() clamps the stage to what progress
 * allows, rebuilds content only when the stage changed, then syncs selection and enabled state on
 * views it finds by tag.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

/**
 * A vertical LinearLayout with a row of three stage tabs on top and contentLayout below, whose
 * children are rebuilt for each stage.
 */
public final class QuestionView extends LinearLayout {
    /**
     * Source of the question JSON (data), the answer store (listener), the interactivity check and
     * the focusCount that the gesture guards compare.
     */
    public final ReadingView state;
    /**
     * Spacing unit used for padding, margins and card corner radius. Fractions such as gap / 6 use
     * integer division, so a gap of 16 gives 2.
     */
    public final int gap;
    /**
     * One drawable per entry of "documents", indexed by document number and shared by every
     * DocumentCardView that shows that document, so each card repositions it before drawing.
     */
    public final Drawable[] sourceDrawables;
    /**
     * Current stage, 0 to 2. refresh() may overwrite it from the saved stage or lower it when
     * progress does not support it.
     */
    public int stage;
    public final TextView[] stageViews = new TextView[3];
    public final LinearLayout contentLayout;
    /**
     * Stage for which contentLayout was last built. The initial -1 makes the first refresh()
     * always build content.
     */
    public int renderedStage = -1;

    public QuestionView(Context context, ReadingView state) {
        super(context);
        this.state = state;
        // Tags here and below are also the keys refresh() uses with findViewWithTag to locate
        // views again.
        setTag("reading248-board");
        setOrientation(VERTICAL);
        gap = state.getGap();
        // Sized from the "documents" array so that document index i and drawable index i always
        // match.
        sourceDrawables = new Drawable[state.data.optJSONArray("documents").length()];
        for (int i = 0; i < sourceDrawables.length; i++) {
            // The first true visualReading flag in this fixed order decides the drawable type for
            // every document. For example, data with both visualReading329 and visualReading320
            // set gets BirdsSceneDrawable. With no flag set, each document uses the asset name at
            // the same index of visualAssets248.
            sourceDrawables[i] = state.data.optBoolean("visualReading331") ? new VisualCardDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading329") ? new BirdsSceneDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading328") ? new SceneDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading327") ? new InvestigationSceneDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading326") ? new TopicIllustrationDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading325") ? new ReadingSceneDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading324") ? new StoryIllustrationDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading323") ? new EvidenceRecordDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading322") ? new SurveyChartDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading321") ? new TopicHintDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading320") ? new TopicVisualDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading319") ? new HintCardDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading318") ? new VisualTopicDrawable(context, state.data, i)
                    : state.data.optBoolean("visualReading317") ? new TopicOverlayDrawable(context, state.data, i)
                    : new ResourceDrawable(context, state.data.optJSONArray("visualAssets248").optString(i));
        }
        // A negative saved stage means nothing was saved. The fallback is stage 2 when a choice
        // already exists (values[2] >= 0) and 0 otherwise; refresh() then lowers it if the
        // required documents are not all read.
        stage = state.listener.getSavedStage();
        if (stage < 0) {
            stage = state.listener.values().optInt(2) >= 0 ? 2 : 0;
        }

        LinearLayout stages = new LinearLayout(context);
        addView(stages, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Three tabs labelled from visualStages248. Each takes an equal third of the row through
        // weight 1 and zero width.
        for (int i = 0; i < 3; i++) {
            stageViews[i] = createText(state.data.optJSONArray("visualStages248").optString(i));
            stageViews[i].setGravity(Gravity.CENTER);
            stageViews[i].setPadding(0, gap / 2, 0, gap / 2);
            // 44dp keeps each tab at least a usual touch-target height.
            stageViews[i].setMinHeight(dp(44));
            stages.addView(stageViews[i], new LayoutParams(0, WRAP_CONTENT, 1));
            stageViews[i].setTag("reading248-stage:" + i);
            final int step = i;
            // A tab click acts only for an earlier stage (step < stage), so tabs can only go back;
            // moving forward happens through advanceStage().
            stageViews[i].setOnClickListener(v -> { if (step < stage && state.isInteractive()) selectStage(step); });
            TapGestureTracker tracker = new TapGestureTracker(stageViews[i]);
            // Single-element arrays let the touch lambda update values captured at ACTION_DOWN.
            final int[] downStage = {-1};
            final int[] downFocus = {-1};
            // The listener consumes every event by returning true, so the click listener runs only
            // through the explicit performClick below.
            stageViews[i].setOnTouchListener((v, e) -> {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Snapshot of stage and focus count at the start of the gesture, compared on
                    // every later event.
                    downStage[0] = stage;
                    downFocus[0] = state.focusCount;
                }
                // A gesture that began before the stage or focus changed is swallowed.
                if (downStage[0] != stage || downFocus[0] != state.focusCount || !state.isInteractive()) {
                    tracker.cancelTap();
                    return true;
                }
                // performClick goes through the click listener above, which repeats the stage and
                // interactivity checks.
                if (tracker.handleTouch(e)) v.performClick();
                return true;
            });
        }
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(VERTICAL);
        addView(contentLayout, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // renderedStage is still -1 here, so this call builds the first content.
        refresh();
    }

    /**
     * Clears contentLayout and builds the views for the current stage. Only refresh() calls it,
     * and only when the stage differs from renderedStage. Views built here capture the stage in
     * bindTap, so they stop responding once the stage moves.
     */
    public final void rebuildContent() {
        contentLayout.removeAllViews();
        Context context = getContext();
        JSONArray values = state.listener.values();
        // The stage hint appears only at stage 0, at font scales below 1.3, and when neither
        // visualReading317 nor compactSource408 is set.
        if (stage == 0 && fontScale() < 1.3f && !state.data.optBoolean("visualReading317") && !state.data.optBoolean("compactSource408")) {
            TextView hint = createText(state.data.optJSONArray("visualHint248").optString(stage));
            hint.setGravity(Gravity.CENTER);
            contentLayout.addView(hint, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        if (stage == 0) {
            LinearLayout selector = new LinearLayout(context);
            contentLayout.addView(selector, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // One selector card per document. Tapping a card opens that document through
            // state.selectDocument.
            for (int i = 0; i < sourceDrawables.length; i++) {
                DocumentCardView card = new DocumentCardView(context, i, false, false);
                card.setTag("reading-source:" + i);
                card.setContentDescription(state.data.optJSONArray("documents").optJSONObject(i).optString("text"));
                final int index = i;
                bindTap(card, () -> state.selectDocument(index));
                // Card height is 62dp at normal font without visualReading317, and 52dp otherwise.
                LayoutParams params = new LayoutParams(0, dp(!state.data.optBoolean("visualReading317") && fontScale() < 1.3f ? 62 : 52), 1);
                params.setMargins(gap / 2, 0, gap / 2, 0);
                selector.addView(card, params);
            }
            // Index -1 makes the card draw whichever document values[0] names, clamped to 0, and
            // adds the speaker button in onDraw.
            DocumentCardView scene = new DocumentCardView(context, -1, true, false);
            scene.setTag("reading248-scene");
            bindTap(scene, () -> state.selectDocument(Math.max(0, state.listener.values().optInt(0))));
            // Base height is 224 or 140dp with visualReading317 and 128 or 110dp without it,
            // depending on font scale, then divided by fontScale. For example, at density 2 and
            // font scale 1.5 without the flag: dp(110) = 220, and 220 / 1.5 rounds to 147 px.
            LayoutParams sceneParams = new LayoutParams(MATCH_PARENT, Math.round(dp(state.data.optBoolean("visualReading317") ? fontScale() < 1.3f ? 224 : 140 : fontScale() < 1.3f ? 128 : 110) / fontScale()));
            // Visual readings at large font replace the computed height with a flat 140dp.
            if (hasVisualReading() && fontScale() >= 1.3f) sceneParams.height = dp(140);
            sceneParams.topMargin = gap;
            contentLayout.addView(scene, sceneParams);
            // The caption is always built but only added without a visual reading. refresh() keeps
            // its text in sync through its tag.
            TextView caption = createText(captionFor(Math.max(0, values.optInt(0))));
            caption.setGravity(Gravity.CENTER);
            caption.setTag("reading248-caption");
            // Two fixed lines keep the layout height steady as captions of different lengths are
            // swapped in.
            caption.setLines(2);
            if (!hasVisualReading()) contentLayout.addView(caption, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else if (stage == 1) {
            // When reviewLabel391 exists, a 48dp row of document thumbnails lets the learner
            // reopen any document while choosing.
            if (state.data.has("reviewLabel391")) {
                LinearLayout replay = new LinearLayout(context);
                LayoutParams replayParams = new LayoutParams(MATCH_PARENT, dp(48));
                replayParams.bottomMargin = gap / 4;
                contentLayout.addView(replay, replayParams);
                for (int i = 0; i < sourceDrawables.length; i++) {
                    DocumentCardView thumb = new DocumentCardView(context, i, false, false);
                    thumb.setTag("reading-replay:" + i);
                    // The content description joins the review label and the document text with a
                    // full-width colon.
                    thumb.setContentDescription(state.data.optString("reviewLabel391") + "：" + state.data.optJSONArray("documents").optJSONObject(i).optString("text"));
                    final int index = i;
                    bindTap(thumb, () -> state.selectDocument(index));
                    LayoutParams thumbParams = new LayoutParams(0, MATCH_PARENT, 1);
                    thumbParams.setMargins(gap / 2, 0, gap / 2, 0);
                    replay.addView(thumb, thumbParams);
                }
            }
            // Without the review row and at normal font, a reminder pairs a large card for
            // document 0 with the second hint string.
            if (!state.data.has("reviewLabel391") && fontScale() < 1.3f) {
                LinearLayout reminder = new LinearLayout(context);
                reminder.setGravity(Gravity.CENTER_VERTICAL);
                contentLayout.addView(reminder, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                reminder.addView(new DocumentCardView(context, 0, true, false), new LayoutParams(dp(48), dp(48)));
                reminder.addView(createText(state.data.optJSONArray("visualHint248").optString(1)), new LayoutParams(0, WRAP_CONTENT, 1f));
            }
            // One row per entry of "choices". The visible label comes from visualChoices248, while
            // the accessibility text and spoken message use the "choices" text.
            for (int i = 0; i < state.data.optJSONArray("choices").length(); i++) {
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                LayoutParams choiceRow = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                choiceRow.setMargins(0, gap / 6, 0, gap / 6);
                contentLayout.addView(row, choiceRow);
                final int index = i;
                TextView choice = createChoice(state.data.optJSONArray("visualChoices248").optString(i), "reading-choice:" + i, () -> state.selectChoice(index));
                choice.setGravity(Gravity.CENTER_VERTICAL);
                // Vertical padding shrinks to gap / 6 only when compactClaim415 is set and the
                // font scale is large.
                int pad = state.data.optBoolean("compactClaim415") && fontScale() >= 1.3f ? gap / 6 : gap / 2;
                choice.setPadding(gap, pad, dp(26), pad);
                choice.setContentDescription(state.data.optJSONArray("choices").optString(i));
                row.addView(choice, new LayoutParams(0, WRAP_CONTENT, 1));
                // The listen button has empty text and a speaker background. Tapping it shows the
                // full choice text through the listener.
                TextView listen = createChoice("", "reading-listen:" + i, () -> state.listener.showMessage(state.data.optJSONArray("choices").optString(index)));
                listen.setContentDescription(state.data.optString("visualListen248") + "：" + state.data.optJSONArray("choices").optString(i));
                listen.setBackground(new SpeakerIconDrawable());
                LayoutParams listenParams = new LayoutParams(dp(44), dp(48));
                listenParams.leftMargin = gap / 2;
                row.addView(listen, listenParams);
            }
        } else {
            // Stage 2 heads the evidence list with the visual label of the claim chosen in
            // values[2].
            TextView claim = createText(state.data.optJSONArray("visualChoices248").optString(values.optInt(2)));
            claim.setGravity(Gravity.CENTER);
            claim.setTypeface(null, Typeface.BOLD);
            contentLayout.addView(claim, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // At large font the band stacks items and each item puts a 64dp card beside its
            // caption. Otherwise items sit side by side, each with a 140dp card above its caption.
            boolean vertical = fontScale() >= 1.3f;
            LinearLayout band = new LinearLayout(context);
            band.setOrientation(vertical ? VERTICAL : HORIZONTAL);
            contentLayout.addView(band, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            for (int i = 0; i < sourceDrawables.length; i++) {
                LinearLayout item = new LinearLayout(context);
                item.setOrientation(vertical ? HORIZONTAL : VERTICAL);
                item.setGravity(Gravity.CENTER_VERTICAL);
                LayoutParams evidence = vertical ? new LayoutParams(MATCH_PARENT, WRAP_CONTENT) : new LayoutParams(0, WRAP_CONTENT, 1);
                // visualReading329 in vertical layout tightens the vertical margins from gap / 3
                // to gap / 6.
                evidence.setMargins(gap / 2, vertical && state.data.optBoolean("visualReading329") ? gap / 6 : gap / 3, gap / 2, vertical && state.data.optBoolean("visualReading329") ? gap / 6 : gap / 3);
                band.addView(item, evidence);
                DocumentCardView card = new DocumentCardView(context, i, true, true);
                card.setTag("reading-evidence:" + i);
                card.setContentDescription(state.data.optJSONArray("documents").optJSONObject(i).optString("text"));
                final int index = i;
                // Comparing the answers before and after the toggle means the document text is
                // shown only when toggleEvidence actually changed something.
                bindTap(card, () -> {
                    String before = state.listener.values().toString();
                    state.toggleEvidence(index);
                    if (!before.equals(state.listener.values().toString())) state.listener.showMessage(state.data.optJSONArray("documents").optJSONObject(index).optString("text"));
                });
                item.addView(card, vertical ? new LayoutParams(dp(64), dp(64)) : new LayoutParams(MATCH_PARENT, dp(140)));
                TextView caption = createText(captionFor(i));
                if (vertical && (state.data.optBoolean("visualReading327") || state.data.optBoolean("visualReading329"))) {
                    caption.setPadding(gap, gap / 4, gap, gap / 4);
                }
                caption.setGravity(vertical ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
                item.addView(caption, vertical ? new LayoutParams(0, WRAP_CONTENT, 1) : new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
        }
    }

    /**
     * A centred, tappable TextView with a button background, at least 44dp high, whose taps are
     * guarded by bindTap.
     */
    public final TextView createChoice(String text, String tag, Runnable action) {
        TextView view = createText(text);
        view.setTag(tag);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(44));
        view.setBackground(new ButtonBackground(view, false));
        bindTap(view, action);
        return view;
    }

    /**
     * The click runs the action only if the stage still equals the stage at bind time, the view is
     * still inside contentLayout, the board is interactive and the view is enabled. Views left
     * over from an earlier build therefore do nothing.
     */
    public final void bindTap(View view, Runnable action) {
        int viewStage = stage;
        view.setFocusable(true);
        view.setOnClickListener(v -> {
            if (viewStage == stage && isInsideContent(v) && state.isInteractive() && v.isEnabled()) {
                action.run();
            }
        });
        TapGestureTracker tracker = new TapGestureTracker(view);
        // The answers string at ACTION_DOWN; any change to the answers during the gesture cancels
        // the tap.
        final String[] downToken = {null};
        final int[] downStage = {-1};
        final int[] downFocus = {-1};
        view.setOnTouchListener((v, e) -> {
            int action2 = e.getActionMasked();
            if (action2 == MotionEvent.ACTION_DOWN) {
                downToken[0] = state.listener.values().toString();
                downStage[0] = stage;
                downFocus[0] = state.focusCount;
            }
            // Only taps whose whole gesture saw the same stage, focus and answers count.
            boolean current = state.isInteractive() && downFocus[0] == state.focusCount && downStage[0] == stage
                    && state.listener.values().toString().equals(downToken[0]);
            // A stale gesture is still consumed, so the pressed look is cleared and no click
            // fires.
            if (!current) {
                tracker.cancelTap();
                v.setPressed(false);
                return true;
            }
            boolean tap = tracker.handleTouch(e);
            // The pressed look lasts only while the latest event is ACTION_DOWN; any move or up
            // event clears it.
            v.setPressed(action2 == MotionEvent.ACTION_DOWN);
            if (tap) v.performClick();
            return true;
        });
    }

    /**
     * Walks up the parent chain. Views dropped by removeAllViews lose that chain and return false.
     */
    public final boolean isInsideContent(View child) {
        for (ViewParent parent = child.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == contentLayout) return true;
        }
        return false;
    }

    /**
     * Stage 0 needs every bit of requiredRead in values[1]. For example, requiredRead 5 with
     * values[1] = 7 gives 7 & 5 = 5, so it is ready, while values[1] = 3 gives 1, so it is not.
     * Stage 1 needs a choice, and stage 2 also needs a nonzero evidence mask.
     */
    public boolean isReadyToAdvance() {
        JSONArray values = state.listener.values();
        if (stage == 0) return (values.optInt(1) & state.data.optInt("requiredRead")) == state.data.optInt("requiredRead");
        return values.optInt(2) >= 0 && (stage == 1 || values.optInt(3) != 0);
    }

    public void advanceStage() {
        if (!state.isInteractive()) return;
        JSONArray values = state.listener.values();
        // The target moves one step at most and stays at stage when the current step is not
        // complete. Stage 2 never advances.
        int target = stage == 0 && (values.optInt(1) & state.data.optInt("requiredRead")) == state.data.optInt("requiredRead")
                ? 1 : stage == 1 && values.optInt(2) >= 0 ? 2 : stage;
        // The listener must accept the save before the stage changes. A rejected save leaves the
        // view untouched.
        if (target != stage && state.listener.saveStage(target)) {
            stage = target;
            refresh();
            state.updateActionButton(state.getRootView().findViewById(R.id.workshop_check));
        }
    }

    /**
     * Jumps to any stage the listener accepts. refresh() then pulls it back if progress does not
     * allow it.
     */
    public final void selectStage(int wanted) {
        if (!state.isInteractive() || !state.listener.saveStage(wanted)) return;
        stage = wanted;
        refresh();
        state.updateActionButton(state.getRootView().findViewById(R.id.workshop_check));
    }

    /**
     * Text of the current document, with a negative index treated as document 0.
     */
    public final String currentText() {
        return state.data.optJSONArray("documents").optJSONObject(Math.max(0, state.listener.values().optInt(0))).optString("text");
    }

    public final String captionFor(int index) {
        return state.data.optJSONArray("visualCaptions248").optString(index);
    }

    /**
     * A saved stage takes priority over the field, so the listener's record wins whenever one
     * exists.
     */
    public void refresh() {
        int rememberedStage = state.listener.getSavedStage();
        if (rememberedStage >= 0) stage = rememberedStage;
        JSONArray values = state.listener.values();
        // Unread required documents force stage 0, whatever was saved.
        if ((values.optInt(1) & state.data.optInt("requiredRead")) != state.data.optInt("requiredRead")) {
            stage = 0;
        } else if (stage == 2 && values.optInt(2) < 0) {
            stage = 1;
        }
        for (int i = 0; i < 3; i++) {
            // Only tabs before the current stage are clickable, and they are underlined to look
            // like links. The current tab is green and bold.
            stageViews[i].setEnabled(i < stage && state.isInteractive());
            stageViews[i].setPaintFlags(i < stage ? stageViews[i].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : stageViews[i].getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            stageViews[i].setTextColor(getContext().getColor(i == stage ? R.color.zz_fg_green : R.color.zz_guided_ink));
            stageViews[i].setTypeface(null, i == stage ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Content is rebuilt only on a stage change. Otherwise the existing views are just updated
        // below.
        if (renderedStage != stage) {
            renderedStage = stage;
            rebuildContent();
        }
        // Values are read again after the rebuild, since everything below styles views against the
        // latest answers.
        values = state.listener.values();
        boolean interactive = state.isInteractive();
        // This resets every clickable view. Evidence cards are overridden with their own rule in
        // the loop that follows.
        setEnabledRecursive(contentLayout, interactive);
        for (int i = 0; i < sourceDrawables.length; i++) {
            View source = contentLayout.findViewWithTag("reading-source:" + i);
            if (source != null) {
                source.setSelected(values.optInt(0) == i);
                source.invalidate();
            }
            View replay = contentLayout.findViewWithTag("reading-replay:" + i);
            if (replay != null) {
                replay.setSelected(values.optInt(0) == i);
                replay.invalidate();
            }
            View selected = contentLayout.findViewWithTag("reading-evidence:" + i);
            if (selected != null) {
                // A card is selected when bit i of values[3] is set, and enabled only with a
                // chosen claim and document i read. For example, values[1] = 0b101 enables cards 0
                // and 2 and disables card 1.
                selected.setSelected((values.optInt(3) & 1 << i) != 0);
                selected.setEnabled(interactive && values.optInt(2) >= 0 && (values.optInt(1) & 1 << i) != 0);
                selected.invalidate();
            }
        }
        for (int i = 0; i < state.data.optJSONArray("choices").length(); i++) {
            View choice = contentLayout.findViewWithTag("reading-choice:" + i);
            if (choice != null) {
                choice.setSelected(values.optInt(2) == i);
                choice.invalidate();
            }
        }
        View scene = contentLayout.findViewWithTag("reading248-scene");
        if (scene != null) {
            scene.invalidate();
            // The scene description follows the current document, since that card's content
            // changes without a rebuild.
            scene.setContentDescription(state.data.optString("visualListen248") + "：" + currentText());
        }
        TextView caption = (TextView) contentLayout.findViewWithTag("reading248-caption");
        if (caption != null) caption.setText(captionFor(Math.max(0, values.optInt(0))));
    }

    /**
     * Only clickable views change their enabled state, but the recursion still goes into every
     * group so that nested buttons are reached.
     */
    public final void setEnabledRecursive(View view, boolean enabled) {
        if (view.isClickable()) view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) setEnabledRecursive(((ViewGroup) view).getChildAt(i), enabled);
        }
    }

    /**
     * Because && binds tighter than ||, visualReading319 counts only when visualTopic319 is at
     * least 8. Flags 317 and 318 are not in this list.
     */
    public final boolean hasVisualReading() {
        return state.data.optBoolean("visualReading331") || state.data.optBoolean("visualReading329")
                || state.data.optBoolean("visualReading328") || state.data.optBoolean("visualReading327")
                || state.data.optBoolean("visualReading326") || state.data.optBoolean("visualReading325")
                || state.data.optBoolean("visualReading324") || state.data.optBoolean("visualReading323")
                || state.data.optBoolean("visualReading322") || state.data.optBoolean("visualReading321")
                || state.data.optBoolean("visualReading320") || state.data.optBoolean("visualReading319") && state.data.optInt("visualTopic319") >= 8;
    }

    public final TextView createText(String text) {
        TextView view = new CaptionTextView(getContext());
        view.setText(text);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setPadding(gap, gap / 2, gap, gap / 2);
        // getDimension already returns pixels, so the size is applied in PX units to avoid scaling
        // it a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text));
        view.setIncludeFontPadding(false);
        return view;
    }

    public static final class CaptionTextView extends AppCompatTextView {
        public CaptionTextView(Context context) {
            super(context);
        }
    }

    /**
     * Converts dp to whole pixels with rounding. For example, 44dp at density 2.75 gives 121.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Never returns below 1, so a system scale of 0.85 counts as 1 and dividing by it never makes
     * a scene taller.
     */
    public final float fontScale() {
        return Math.max(1f, getResources().getConfiguration().fontScale);
    }

    /**
     * Draws one document card. A negative index follows the current document. large drops the read
     * tick, and compact switches the tick to show the card's own selected state.
     */
    public final class DocumentCardView extends View {
        public final int index;
        public final boolean large;
        public final boolean compact;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public DocumentCardView(Context context, int index, boolean large, boolean compact) {
            super(context);
            this.index = index;
            this.large = large;
            this.compact = compact;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // A negative index resolves to values[0], clamped to 0.
            int resolved = index >= 0 ? index : Math.max(0, state.listener.values().optInt(0));
            int width = getWidth();
            int height = getHeight();
            // The 2dp inset keeps the border stroke inside the view.
            RectF bounds = new RectF(dp(2), dp(2), width - dp(2), height - dp(2));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(bounds, gap, gap, paint);
            // The save and rounded clip confine the drawable and labels to the card shape.
            // restoreToCount removes the clip before the border is drawn.
            int saved = canvas.save();
            Path clip = new Path();
            clip.addRoundRect(bounds, gap, gap, Path.Direction.CW);
            canvas.clipPath(clip);
            JSONArray crops = state.data.optJSONArray("visualScales248");
            JSONArray records = state.data.optJSONArray("visualRecords249");
            // The per-document scale from visualScales248 is clamped to between 0.30 and 1 and
            // defaults to 1.
            float scale = crops == null ? 1f : Math.max(0.30f, Math.min(1f, (float) crops.optDouble(resolved, 1.0)));
            boolean isRecord = records != null && records.optBoolean(resolved);
            // Record cards give the drawable the top 59% and leave the rest for drawLabels. Other
            // cards use nearly the full height.
            float split = isRecord ? height * 0.59f : height - dp(3);
            float centerX = width / 2f;
            float centerY = (dp(3) + split) / 2f;
            float dx = (width - dp(6)) * scale / 2f;
            float dy = (split - dp(3)) * scale / 2f;
            // At density 1, width 200, height 100, scale 1 and not a record: split = 97, centerY =
            // 50, dx = 97, dy = 47, so the bounds are (3, 3, 197, 97). Bounds are set on every
            // draw because the drawable is shared between cards.
            sourceDrawables[resolved].setBounds(Math.round(centerX - dx), Math.round(centerY - dy), Math.round(centerX + dx), Math.round(centerY + dy));
            Drawable drawable = sourceDrawables[resolved];
            // These flags are set before each draw because one drawable serves cards with both
            // positive and negative indexes.
            if (drawable instanceof VisualCardDrawable) ((VisualCardDrawable) drawable).showLabels = index < 0;
            if (drawable instanceof BirdsSceneDrawable) ((BirdsSceneDrawable) drawable).compact = index < 0;
            if (drawable instanceof SceneDrawable) ((SceneDrawable) drawable).captioned = index < 0;
            drawable.draw(canvas);
            if (isRecord) drawLabels(canvas, bounds);
            canvas.restoreToCount(saved);
            boolean selected = isSelected();
            paint.setStyle(Paint.Style.STROKE);
            // The border is 3dp when the card is selected or pressed, and 1dp otherwise.
            paint.setStrokeWidth(dp(selected || isPressed() ? 3 : 1));
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            canvas.drawRoundRect(bounds, gap, gap, paint);
            paint.setStyle(Paint.Style.FILL);
            // Except on evidence cards, the tick marks a document that has been read.
            if (!compact) selected = !large && (1 << resolved & state.listener.values().optInt(1)) != 0;
            if (selected) {
                float cx = width - dp(14), cy = dp(14);
                float radius = dp(9);
                canvas.drawCircle(cx, cy, radius, paint);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(dp(2));
                paint.setStyle(Paint.Style.STROKE);
                Path tick = new Path();
                // Tick points scale with the radius and sit inside the 9dp green circle.
                tick.moveTo(cx - 0.5f * radius, cy); tick.lineTo(cx - 0.1f * radius, cy + 0.4f * radius); tick.lineTo(cx + radius * 0.6f, cy - 0.4f * radius);
                canvas.drawPath(tick, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // Review thumbnails, known by their tag prefix, get a speaker badge in the
            // bottom-right corner.
            if (state.data.has("reviewLabel391") && String.valueOf(getTag()).startsWith("reading-replay:")) {
                int badge = dp(28);
                int bx = width - badge - dp(4);
                int by = height - badge - dp(4);
                paint.setColor(getContext().getColor(R.color.zz_game_paper));
                canvas.drawCircle(bx + badge / 2f, by + badge / 2f, badge / 2f, paint);
                Drawable icon = new SpeakerIconDrawable();
                icon.setBounds(bx, by, bx + badge, by + badge);
                icon.draw(canvas);
            }
            if (index < 0) {
                int button = dp(22);
                // The scene card's speaker button sits top-right on record cards, clear of the
                // labels, and bottom-right otherwise.
                float cy = isRecord ? button : height - button;
                paint.setColor(getContext().getColor(R.color.zz_game_paper));
                canvas.drawCircle(width - dp(22), cy, dp(20), paint);
                Drawable icon = new SpeakerIconDrawable();
                icon.setBounds(width - dp(42), Math.round(cy - dp(20)), width - dp(2), Math.round(cy + dp(20)));
                icon.draw(canvas);
            }
        }

        /**
         * Draws two labels from visualRecordLabels249 at 26% and 74% of the width below the
         * drawable, each above an outlined box. Only the first box gets a centred "0".
         */
        public final void drawLabels(Canvas canvas, RectF bounds) {
            float width = bounds.width();
            float height = bounds.height();
            float top = bounds.top + height * 0.60f;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            // The text size is the smaller of the two fractions. For example, 196 by 96 bounds
            // give min(22.54, 10.08) = 10.08.
            paint.setTextSize(Math.min(width * 0.115f, height * 0.105f));
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            JSONArray records = state.data.optJSONArray("visualRecordLabels249");
            for (int i = 0; i < 2; i++) {
                float dx = bounds.left + (i == 0 ? 0.26f : 0.74f) * width;
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(records.optString(i), dx, top + height * 0.10f, paint);
                RectF map = new RectF(dx - width * 0.19f, top + height * 0.14f, dx + width * 0.19f, bounds.bottom - height * 0.05f);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, width * 0.008f));
                canvas.drawRoundRect(map, width * 0.035f, width * 0.035f, paint);
                if (i == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(Math.min(width * 0.15f, height * 0.16f));
                    // Subtracting half of ascent plus descent centres the glyph vertically on the
                    // box.
                    canvas.drawText("0", dx, map.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
                    paint.setTextSize(Math.min(width * 0.115f, height * 0.105f));
                }
            }
            // The paint is shared with onDraw, so alignment and typeface go back to their defaults
            // here.
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * A speaker icon drawn in a 48 by 48 unit box that is scaled to its bounds.
     */
    public final class SpeakerIconDrawable extends Drawable {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int saved = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Scaling is separate per axis, so non-square bounds stretch the icon. The 44 by 48 dp
            // listen button is one such case.
            canvas.scale(bounds.width() / 48f, bounds.height() / 48f);
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            paint.setStyle(Paint.Style.FILL);
            Path cone = new Path();
            cone.moveTo(11, 20); cone.lineTo(17, 20); cone.lineTo(24, 14); cone.lineTo(24, 34); cone.lineTo(17, 28); cone.lineTo(11, 28);
            cone.close();
            canvas.drawPath(cone, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // Two arcs of growing radius to the right of the cone form the sound waves.
            canvas.drawArc(19, 15, 34, 33, -60, 120, false, paint);
            canvas.drawArc(19, 10, 41, 38, -55, 110, false, paint);
            canvas.restoreToCount(saved);
        }

        @Override
        public void setAlpha(int alpha) { paint.setAlpha(alpha); }

        @Override
        public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

        @Override
        public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
