/*
 * Builds an interactive scene stage: a header row with a label and three icon buttons, a drawn
 * scene board, a prompt text, and a row of larger action tiles used in compact steps. refreshState
 * reads up to two entries from the current node's "actions" array and builds a view for each,
 * either laid over the board (placed by actionBounds in ScenePanel.onLayout) or added to actionRow
 * when isCompactLayout holds. Tapping an action calls performAction, which applies it at once or
 * first runs an 800 ms animation through the scheduler, whose ticks set progress and redraw the
 * board. The generation counter ties scheduled callbacks to the animation that started them, and
 * reset bumps it to drop stale ones. ScenePanel and ActionButtonView draw sprites chosen by
 * sceneKind, step and progress.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SocialStageView
extends ActionPanelLayout {
    /**
     * Scene state that supplies config, session values, the current node and its actions; actions
     * and the spoken prompt are delegated to it.
     */
    public final SceneLayout scene;
    public final ScenePanel board;
    /**
     * One slot per drawable action, at most two; refilled on every refreshState, and null slots
     * are skipped by ScenePanel.onLayout.
     */
    public final View[] actionViews = new View[2];
    public final ImageButton hearButton;
    public final ImageButton readButton;
    public final ImageButton stopButton;
    public final LinearLayout actionRow;
    public final TextView primaryLabel;
    public final TextView infoText;
    /**
     * Read once from config; "turn", "belief" and "partial" get their own branches in labels,
     * bounds and drawing, and every other value falls through to the last branch. optString gives
     * an empty string, not null, when the key is absent.
     */
    public final String sceneKind;
    /**
     * Animation fraction from 0 to 1, written by applyProgress; drawing reads it only while
     * animating is true, so a leftover value is ignored.
     */
    public float progress;
    // Incremented whenever a running animation must be discarded.
    public int generation;
    /**
     * True between the start of an animated action and its finish callback or a reset; while set,
     * the action views, hear and read buttons are disabled and the stop button is shown.
     */
    public boolean animating;
    /**
     * When true, refreshState shows infoText and hides the board and action row; it is cleared
     * whenever the step or state key changes.
     */
    public boolean fullView;
    /**
     * Runs the timed animation; reset calls stop on it so no further ticks are delivered for the
     * cancelled run.
     */
    public GameExperienceView.Scheduler scheduler = new HideSeekWorkshopView.HandlerTicker();
    /**
     * Index of the action being animated, or -1 when none; set in performAction and cleared by
     * reset and by the finish callback.
     */
    public int pendingAction = -1;
    /**
     * Step index cached by refreshState; starting at -1 guarantees the first refresh is treated as
     * a state change.
     */
    public int step = -1;
    /**
     * String form of the session values at the last refresh; together with step it detects state
     * changes.
     */
    public String stateKey = "";

    public SocialStageView(Context context, SceneLayout sceneState) {
        super(context);
        this.scene = sceneState;
        // Must be set before refreshState runs at the end of the constructor, because
        // isCompactLayout, actionLabel and the board's drawing all branch on it.
        this.sceneKind = sceneState.config.optString("sceneKind373");
        this.setTag("social373-stage");
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        this.primaryLabel = this.createLabel("点图来试试", 12);
        linearLayout.addView(this.primaryLabel, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
        // Hear plays the scene's prompt, read flips fullView, and stop cancels the running
        // animation through reset.
        this.hearButton = this.createActionButton(ForestActionIcon.ForestAction.HEAR, "\u542c\u5f53\u524d\u60c5\u5883", "s373-hear", sceneState::speakPrompt);
        this.readButton = this.createActionButton(ForestActionIcon.ForestAction.READ, "\u67e5\u770b\u5b8c\u6574\u60c5\u5883", "s373-read", () -> {
            this.fullView = !this.fullView;
        });
        this.stopButton = this.createActionButton(ForestActionIcon.ForestAction.STOP, "\u505c\u6b62\u5f53\u524d\u52a8\u4f5c", "s373-stop", this::reset);
        // Each icon button gets a fixed 48 dp square in the header row, while the label takes the
        // remaining width through its weight of 1.
        linearLayout.addView(this.hearButton, new LinearLayout.LayoutParams(this.dpToPx(48.0f), this.dpToPx(48.0f)));
        linearLayout.addView(this.readButton, new LinearLayout.LayoutParams(this.dpToPx(48.0f), this.dpToPx(48.0f)));
        linearLayout.addView(this.stopButton, new LinearLayout.LayoutParams(this.dpToPx(48.0f), this.dpToPx(48.0f)));
        this.addView(linearLayout, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        this.board = new ScenePanel(context);
        this.board.setTag("s373-scene");
        // The 240 dp height is only initial; refreshState overwrites the board height on every
        // call.
        this.addView(this.board, new LinearLayout.LayoutParams(MATCH_PARENT, this.dpToPx(240.0f)));
        this.infoText = this.createLabel("", 15);
        this.addView(this.infoText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        this.actionRow = new LinearLayout(context);
        this.addView(this.actionRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Called last because it touches every view created above; with step still -1 it takes the
        // state-change path, resetting and clearing fullView.
        this.refreshState();
    }

    // Applies animation progress only while the animation and the scene state are still current.
    public static void applyProgress(SocialStageView socialStageView, int n, Object object, String string, Float f) {
        if (n != socialStageView.generation) {
            return;
        }
        // The values object is compared by identity and its string form by equality, so a replaced
        // object and an in-place change with a different string both drop the tick.
        if (!socialStageView.canInteract() || object != socialStageView.scene.session.values() || !string.equals(socialStageView.scene.session.values().toString())) {
            return;
        }
        socialStageView.progress = f;
        socialStageView.board.invalidate();
    }

    @Override
    public boolean isActionable() {
        // Requires a scene, an interactive session and window focus; losing any one makes the
        // stage non-actionable.
        return this.scene != null && this.scene.session.isInteractive() && this.scene.windowFocused;
    }

    @Override
    public View getResizableView() {
        return this.board;
    }

    @Override
    public Object currentState() {
        return this.scene.session.values();
    }

    @Override
    public void onDetachedFromWindow() {
        // Bumping the generation and stopping the scheduler before detaching keeps pending
        // animation callbacks from touching this view afterwards.
        this.reset();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean bl) {
        super.onWindowFocusChanged(bl);
        // Losing focus cancels any running animation; the refresh below then updates button states
        // for the new focus.
        if (!bl) {
            this.reset();
        }
        this.refreshState();
    }

    @Override
    public void refreshState() {
        int n = this.currentStateIndex();
        String string = this.scene.session.values().toString();
        // A change of step or state string cancels any animation and leaves full view.
        // performAction's own refresh keeps both unchanged, so it does not cancel the animation it
        // just started.
        if (this.step != n || !this.stateKey.equals(string)) {
            this.reset();
            this.step = n;
            this.stateKey = string;
            this.fullView = false;
        }
        JSONArray jSONArray = this.scene.currentNode().optJSONArray("actions");
        // A missing actions array counts as zero actions, which also selects the no-actions label
        // text below.
        int n2 = jSONArray == null ? 0 : jSONArray.length();
        // Shared enabled state for every action view; it matches the guard at the top of
        // performAction.
        boolean bl = this.canInteract() && !this.animating && !this.scene.isPlaying() && !this.scene.currentNode().optBoolean("terminal");
        this.primaryLabel.setText(this.animating ? "\u770b\u4e00\u770b\u53d8\u5316" : (n2 == 0 ? "\u505a\u5230\u4e86\uff0c\u70b9\u505a\u597d\u4e86" : "\u70b9\u56fe\u6765\u8bd5\u8bd5"));
        this.hearButton.setEnabled(this.canInteract() && !this.animating);
        this.readButton.setEnabled(this.canInteract() && !this.animating);
        this.stopButton.setVisibility(this.animating ? View.VISIBLE : View.INVISIBLE);
        this.stopButton.setEnabled(this.canInteract() && this.animating);
        this.infoText.setText(this.scene.getShortPrompt());
        this.infoText.setVisibility(this.fullView ? View.VISIBLE : View.GONE);
        this.board.setVisibility(this.fullView ? View.GONE : View.VISIBLE);
        this.actionRow.setVisibility(this.fullView || !this.isCompactLayout() ? View.GONE : View.VISIBLE);
        // Compact steps use a 160 dp board, or 145 dp when fontScale exceeds 1.2; other steps use
        // 244 or 218 dp. The params are changed in place, and requestLayout below applies them.
        this.board.getLayoutParams().height = this.dpToPx(this.isCompactLayout() ? (this.getResources().getConfiguration().fontScale > 1.2f ? 145 : 160) : (this.getResources().getConfiguration().fontScale > 1.2f ? 218 : 244));
        // Old action views are removed from both containers before the loop rebuilds them, so
        // views never pile up across refreshes.
        this.board.removeAllViews();
        this.actionRow.removeAllViews();
        // Only the first two actions get views; slots at or past the action count stay null.
        for (int i = 0; i < 2; ++i) {
            this.actionViews[i] = null;
            if (i >= n2) continue;
            final JSONObject jSONObject = jSONArray.optJSONObject(i);
            // The visible label comes from actionLabel, chosen by sceneKind, step and index, while
            // the JSON label still becomes the content description below.
            String string2 = this.actionLabel(i, jSONObject.optString("label"));
            // Final copy of the index for the click listener.
            final int n3 = i;
            View view;
            // Compact mode builds a tile with a drawn preview above a text label and adds it to
            // actionRow with equal weight, so two tiles split the row in half.
            if (this.isCompactLayout()) {
                LinearLayout linearLayout = new LinearLayout(this.getContext());
                view = linearLayout;
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setGravity(Gravity.CENTER);
                view.setBackground(this.buildStateBackground());
                linearLayout.addView(new ActionButtonView(this.getContext(), i), new LinearLayout.LayoutParams(MATCH_PARENT, this.dpToPx(52.0f)));
                TextView textView = this.createLabel(string2, 13);
                textView.setMinHeight(this.dpToPx(42.0f));
                linearLayout.addView(textView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
                layoutParams.setMargins(this.dpToPx(3.0f), this.dpToPx(3.0f), this.dpToPx(3.0f), this.dpToPx(3.0f));
                this.actionRow.addView(view, layoutParams);
            } else {
                TextView textView = this.createLabel(string2, 13);
                view = textView;
                textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                textView.setPadding(this.dpToPx(2.0f), this.dpToPx(2.0f), this.dpToPx(2.0f), this.dpToPx(5.0f));
                StateListDrawable stateListDrawable = new StateListDrawable();
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(1148559977);
                gradientDrawable.setCornerRadius(this.dpToPx(14.0f));
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable);
                stateListDrawable.addState(new int[0], new ColorDrawable(0));
                textView.setBackground(stateListDrawable);
                this.board.addView(textView, new FrameLayout.LayoutParams(this.dpToPx(48.0f), this.dpToPx(48.0f)));
            }
            view.setTag("s373-action:" + i);
            view.setContentDescription(jSONObject.optString("label"));
            view.setEnabled(bl);
            view.setFocusable(true);
            view.setOnClickListener(view2 -> {
                // Enabled state and interactivity are checked again at click time, because either
                // may have changed since the view was built.
                if (view2.isEnabled() && this.canInteract()) {
                    this.performAction(n3);
                }
            });
            this.actionViews[i] = view;
        }
        this.board.setContentDescription(this.scene.getShortPrompt());
        this.board.requestLayout();
        this.board.invalidate();
    }

    public void reset() {
        // Incrementing the generation makes every callback already scheduled for the previous
        // animation return without effect.
        this.generation++;
        this.animating = false;
        this.pendingAction = -1;
        this.progress = 0.0f;
        this.scheduler.stop();
        this.clearPress();
    }

    /**
     * Compact steps: "turn" at step 0, "partial" at steps 0 and 2, and "door" at step 2. Any other
     * kind or step uses the overlay layout.
     */
    public boolean isCompactLayout() {
        if (this.sceneKind.equals("turn") && this.step == 0) {
            return true;
        }
        if (this.sceneKind.equals("partial") && (this.step == 0 || this.step == 2)) {
            return true;
        }
        return this.sceneKind.equals("door") && this.step == 2;
    }

    public void performAction(final int n) {
        // Same conditions that enable the action views, so an action cannot start during an
        // animation, while the scene is playing, or on a terminal node.
        if (this.canInteract() && !this.animating && !this.scene.isPlaying() && !this.scene.currentNode().optBoolean("terminal")) {
            JSONObject jSONObject = this.scene.currentNode().optJSONArray("actions").optJSONObject(n);
            if (jSONObject == null) {
                return;
            }
            // An action with no "to" index, or a negative one, is applied at once without
            // animation.
            if (jSONObject.optInt("to", -1) < 0) {
                this.scene.performAction(n);
                this.refreshState();
                return;
            }
            this.animating = true;
            this.pendingAction = n;
            this.progress = 0.0f;
            // Pre-increment so the captured value is this run's own generation; any reset or newer
            // run makes it stale.
            final int n2 = ++this.generation;
            // Both the values object and its string are captured so the finish callback can detect
            // any change to the session while animating.
            final String string2 = this.scene.session.values().toString();
            final Object state = this.scene.session.values();
            // Refreshing now disables the controls and shows the stop button; step and state are
            // unchanged, so this refresh does not reset.
            this.refreshState();
            // Progress ticks go through applyProgress with this run's generation and snapshot. The
            // finish callback bumps the generation so late ticks are ignored, applies the action
            // only if the session is unchanged, then refreshes; that refresh sees the new step and
            // resets the remaining fields.
            this.scheduler.schedule(800, value -> applyProgress(this, n2, state, string2, value), () -> {
                if (n2 != this.generation) {
                    return;
                }
                ++this.generation;
                this.animating = false;
                if (this.canInteract() && state == this.scene.session.values() && string2.equals(this.scene.session.values().toString())) {
                    this.scene.performAction(n);
                }
                this.pendingAction = -1;
                this.progress = 0.0f;
                this.refreshState();
            });
        }
    }

    public int currentStateIndex() {
        // The step comes from the scene config and current session values through
        // SceneLayout.endNodeIndex.
        return SceneLayout.endNodeIndex(this.scene.config, this.scene.session.values());
    }

    public String actionLabel(int n, String string) {
        // Labels are fixed per kind, step and index; for example, "turn" at step 0 gives different
        // text for index 0 and index 1, while step 2 gives the same text for both.
        if (this.sceneKind.equals("turn")) {
            if (this.step == 0) {
                return n == 0 ? "\u7ffb\u5361\u6362\u4eba" : "\u653e\u597d\u4e00\u5757\u6362\u4eba";
            }
            if (this.step == 6) {
                return n == 0 ? "\u5c0f\u718a\u6765" : "\u5c0f\u5154\u7ee7\u7eed";
            }
            return this.step == 2 ? "\u7ffb\u5361" : "\u653e\u4e00\u5757";
        }
        if (this.sceneKind.equals("belief")) {
            if (this.step == 0) {
                return "\u8f6c\u8fc7\u8eab";
            }
            if (this.step == 1) {
                return "\u6362\u5230\u53f3\u76d2";
            }
            if (this.step == 2) {
                return n == 0 ? "\u5de6\u76d2" : "\u53f3\u76d2";
            }
            return "\u6253\u5f00\u53f3\u76d2";
        }
        if (this.sceneKind.equals("partial")) {
            if (this.step == 0) {
                return n == 0 ? "\u50cf\u5c4b\u9876" : "\u8fd8\u4e0d\u786e\u5b9a";
            }
            if (this.step == 1) {
                return "\u5408\u8d77\u6765\u770b\u770b";
            }
            return n == 0 ? "\u53ea\u770b\u5230\u4e00\u90e8\u5206" : "\u90fd\u770b\u5230\u5168\u90e8";
        }
        if (this.step == 0) {
            return "\u6536\u8fdb\u76d2\u5b50";
        }
        if (this.step == 1) {
            return "\u8d70\u8fc7\u53bb";
        }
        return n == 0 ? "\u8ba9\u4f19\u4f34\u901a\u8fc7" : "\u8ba9\u79ef\u6728\u597d\u770b";
    }

    /**
     * Returns bounds as fractions of the board's width and height, which onLayout scales to
     * pixels. For example, "partial" on a 300 by 200 board gives left 30, top 8, width 240 and
     * height 190.
     */
    public RectF actionBounds(int n) {
        if (this.sceneKind.equals("turn")) {
            if (this.step == 2) {
                return new RectF(0.3f, 0.01f, 0.7f, 0.56f);
            }
            // Since && binds tighter than ||, this covers steps 1 and 5 for both indices and step
            // 6 only for index 1.
            if (this.step == 1 || this.step == 5 || this.step == 6 && n == 1) {
                return new RectF(0.02f, 0.05f, 0.4f, 0.98f);
            }
            return new RectF(0.62f, 0.05f, 1.0f, 0.98f);
        }
        if (this.sceneKind.equals("belief")) {
            if (this.step == 0) {
                return new RectF(0.64f, 0.0f, 1.0f, 0.55f);
            }
            if (this.step == 1 || this.step == 2 && n == 0) {
                return new RectF(0.02f, 0.4f, 0.46f, 0.99f);
            }
            return new RectF(0.54f, 0.4f, 0.98f, 0.99f);
        }
        if (this.sceneKind.equals("partial")) {
            return new RectF(0.1f, 0.04f, 0.9f, 0.99f);
        }
        if (this.step == 0) {
            return new RectF(0.65f, 0.42f, 1.0f, 0.99f);
        }
        return new RectF(0.0f, 0.22f, 0.36f, 0.99f);
    }

    /**
     * The scene board; it draws the scene itself and hosts the overlay action views in non-compact
     * steps.
     */
    public final class ScenePanel
    extends FrameLayout {
        /**
         * Shared paint; each drawing step sets its own color before use, so the order of those
         * calls matters.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Sprites are picked by index, so callers must pass 0 to 5 for cards and 0 to 8 for
         * pieces.
         */
        public final Drawable[] cardDrawables = new Drawable[6];
        public final Drawable[] pieceDrawables = new Drawable[9];

        public ScenePanel(Context context) {
            super(context);
            // FrameLayout skips onDraw by default; without this the scene would never be drawn.
            this.setWillNotDraw(false);
            for (int i = 0; i < 6; ++i) {
                this.cardDrawables[i] = new ResourceDrawable(context, "v373:c:" + i);
            }
            for (int i = 0; i < 9; ++i) {
                this.pieceDrawables[i] = new ResourceDrawable(context, "v373:p:" + i);
            }
        }

        public void drawSprite(Canvas canvas, boolean bl, int n, float f, float f2, float f3, float f4) {
            Drawable drawable = bl ? this.cardDrawables[n] : this.pieceDrawables[n];
            // Centre and size are fractions of the panel. For example, width 400 with centre 0.5
            // and size 0.2 gives left 160 and right 240.
            drawable.setBounds(Math.round((f - f3 / 2.0f) * this.getWidth()), Math.round((f2 - f4 / 2.0f) * this.getHeight()), Math.round((f + f3 / 2.0f) * this.getWidth()), Math.round((f2 + f4 / 2.0f) * this.getHeight()));
            drawable.draw(canvas);
        }

        public void drawBubble(Canvas canvas, boolean bl, float f, float f2, float f3) {
            this.paint.setColor(-663125);
            // The bubble is f3 of the width wide and 1.4 times f3 of the height tall, with a card
            // sprite inset inside it.
            canvas.drawRoundRect(new RectF((f - f3 / 2.0f) * this.getWidth(), (f2 - f3 * 0.7f) * this.getHeight(), (f + f3 / 2.0f) * this.getWidth(), (f2 + f3 * 0.7f) * this.getHeight()), SocialStageView.this.dpToPx(10.0f), SocialStageView.this.dpToPx(10.0f), this.paint);
            this.drawSprite(canvas, true, bl ? 1 : 0, f, f2, f3 * 0.85f, f3 * 1.25f);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Drawing uses progress only while animating; otherwise every moving part is drawn at
            // its rest position.
            float f = SocialStageView.this.animating ? SocialStageView.this.progress : 0.0f;
            this.paint.setColor(-1708846);
            canvas.drawOval(0.02f * this.getWidth(), 0.73f * this.getHeight(), 0.98f * this.getWidth(), 0.93f * this.getHeight(), this.paint);
            if (SocialStageView.this.sceneKind.equals("turn")) {
                boolean bl = SocialStageView.this.step == 1 || SocialStageView.this.step == 5;
                boolean bl2 = SocialStageView.this.step == 3;
                this.drawSprite(canvas, true, bl ? 3 : 0, 0.2f, 0.49f, 0.34f, 0.77f);
                this.drawSprite(canvas, true, bl2 ? 4 : 1, 0.8f, 0.49f, 0.34f, 0.77f);
                // Piece count: two at steps 4 and 7, one at steps 2, 3 and 6, none otherwise; the
                // count picks the sprite below.
                int n = SocialStageView.this.step == 4 || SocialStageView.this.step == 7 ? 2 : (SocialStageView.this.step == 2 || SocialStageView.this.step == 3 || SocialStageView.this.step == 6 ? 1 : 0);
                if (n > 0) {
                    this.drawSprite(canvas, false, n == 2 ? 8 : 4, 0.5f, 0.73f, 0.23f, 0.37f);
                }
                if (SocialStageView.this.step >= 1 && SocialStageView.this.step <= 4) {
                    if (SocialStageView.this.step == 2 && SocialStageView.this.animating) {
                        canvas.save();
                        // Flip effect: the horizontal scale goes from 1 at f 0 down to 0.08 at f
                        // 0.5 and back to 1, and the bubble face switches once f passes 0.5, so
                        // the change happens while the bubble is thinnest.
                        float f2 = Math.max(0.08f, Math.abs(1.0f - f * 2.0f));
                        canvas.scale(f2, 1.0f, this.getWidth() * 0.5f, this.getHeight() * 0.23f);
                        this.drawBubble(canvas, f > 0.5f, 0.5f, 0.23f, 0.18f);
                        canvas.restore();
                    } else {
                        this.drawBubble(canvas, SocialStageView.this.step >= 3, 0.5f, 0.23f, 0.18f);
                    }
                }
                if (SocialStageView.this.animating && (bl || bl2)) {
                    float f3 = bl ? 0.26f : 0.74f;
                    // At steps 1 and 5 the moving piece slides from x 0.26 to 0.5; at step 3 it
                    // slides from 0.74 to 0.5. In both cases y goes from 0.49 to 0.73.
                    float f4 = f3 + (bl ? 0.24f : -0.24f) * f;
                    float f5 = 0.49f + 0.24f * f;
                    this.drawSprite(canvas, false, bl ? 4 : 5, f4, f5, 0.17f, 0.24f);
                    return;
                }
            } else if (SocialStageView.this.sceneKind.equals("belief")) {
                boolean bl = SocialStageView.this.step == 1;
                // At step 0 while animating, the top card is skipped here because a flipping copy
                // is drawn at the end of this branch.
                if (SocialStageView.this.step != 0 || !SocialStageView.this.animating) {
                    this.drawSprite(canvas, true, bl ? 2 : 1, SocialStageView.this.step == 3 ? 0.24f : 0.81f, 0.23f, 0.23f, 0.42f);
                }
                boolean bl3 = SocialStageView.this.step == 4;
                this.drawSprite(canvas, false, SocialStageView.this.step > 1 && SocialStageView.this.step != 3 ? 1 : 0, 0.24f, 0.67f, 0.4f, 0.43f);
                this.drawSprite(canvas, false, bl3 ? 0 : 1, 0.76f, 0.67f, 0.4f, 0.43f);
                // During step 1 the piece follows an arc: x moves from 0.24 to 0.76, the right
                // box's position, and y rises by up to 0.16 at mid-animation.
                float f6 = SocialStageView.this.step == 1 && SocialStageView.this.animating ? 0.16f * (float)Math.sin(f * Math.PI) : 0.0f;
                float f7 = SocialStageView.this.step == 1 && SocialStageView.this.animating ? 0.52f * f : 0.0f;
                if (SocialStageView.this.step <= 1) {
                    this.drawSprite(canvas, false, 2, 0.24f + f7, 0.58f - f6, 0.115f, 0.18f);
                }
                if (SocialStageView.this.step == 4) {
                    this.drawSprite(canvas, false, 2, 0.76f, 0.58f, 0.115f, 0.18f);
                }
                if (SocialStageView.this.step == 0 && SocialStageView.this.animating) {
                    canvas.save();
                    float f8 = Math.max(0.07f, Math.abs(1.0f - f * 2.0f));
                    canvas.scale(f8, 1.0f, this.getWidth() * 0.81f, this.getHeight() * 0.23f);
                    this.drawSprite(canvas, true, f < 0.5f ? 1 : 2, 0.81f, 0.23f, 0.23f, 0.42f);
                    canvas.restore();
                }
                return;
            } else if (SocialStageView.this.sceneKind.equals("partial")) {
                // The save count lets restoreToCount undo the clip before the cover and text are
                // drawn.
                int n = canvas.save();
                if (SocialStageView.this.step == 0) {
                    canvas.clipRect(0.0f, 0.0f, this.getWidth(), 0.43f * this.getHeight());
                } else if (SocialStageView.this.step == 1) {
                    // At step 1 the clip's top moves from 0.4 of the height up to 0 as progress
                    // goes from 0 to 1, revealing the whole sprite.
                    float f9 = SocialStageView.this.animating ? 0.4f * (1.0f - f) : 0.4f;
                    canvas.clipRect(0.0f, f9 * this.getHeight(), this.getWidth(), this.getHeight());
                }
                this.drawSprite(canvas, false, 6, 0.5f, 0.5f, 0.67f, 0.93f);
                canvas.restoreToCount(n);
                if (SocialStageView.this.step <= 1) {
                    this.paint.setColor(-2637157);
                    float f10 = SocialStageView.this.step == 0 ? 0.43f : 0.0f;
                    // The cover fills the part the clip hides: the lower part at step 0, and a top
                    // band shrinking with progress at step 1. The question mark is drawn only at
                    // rest.
                    float f11 = SocialStageView.this.step == 0 ? 1.0f : (SocialStageView.this.animating ? 0.4f * (1.0f - f) : 0.4f);
                    canvas.drawRoundRect(0.13f * this.getWidth(), f10 * this.getHeight(), 0.87f * this.getWidth(), f11 * this.getHeight(), SocialStageView.this.dpToPx(10.0f), SocialStageView.this.dpToPx(10.0f), this.paint);
                    this.paint.setColor(-7243699);
                    this.paint.setTextSize(SocialStageView.this.dpToPx(14.0f));
                    this.paint.setTextAlign(Paint.Align.CENTER);
                    if (!SocialStageView.this.animating) {
                        canvas.drawText("?", 0.5f * this.getWidth(), this.getHeight() * (SocialStageView.this.step == 0 ? 0.68f : 0.25f), this.paint);
                    }
                }
            } else {
                this.drawSprite(canvas, false, 7, 0.51f, 0.61f, 0.48f, 0.88f);
                boolean bl = SocialStageView.this.step == 0;
                this.drawSprite(canvas, false, 0, 0.84f, 0.74f, 0.28f, 0.32f);
                if (bl) {
                    // At step 0 the piece travels from x 0.5 to 0.84 on an arc up to 0.12 high and
                    // narrows to 65 percent of its width, ending over the sprite drawn at x 0.84.
                    float f12 = 0.5f + (SocialStageView.this.animating ? 0.34f * f : 0.0f);
                    float f13 = 0.76f - (SocialStageView.this.animating ? 0.12f * (float)Math.sin(f * Math.PI) : 0.0f);
                    this.drawSprite(canvas, false, 3, f12, f13, 0.35f * (1.0f - (SocialStageView.this.animating ? f * 0.35f : 0.0f)), 0.35f);
                } else {
                    this.drawSprite(canvas, false, 3, 0.84f, 0.66f, 0.15f, 0.18f);
                }
                // The card sits at x 0.15 at step 0, moves toward 0.53 while step 1 animates, and
                // sits at 0.51 from step 2 on.
                float f14 = SocialStageView.this.step == 0 ? 0.15f : (SocialStageView.this.step == 1 ? 0.15f + (SocialStageView.this.animating ? 0.38f * f : 0.0f) : 0.51f);
                float f15 = SocialStageView.this.step <= 1 ? 0.57f - (SocialStageView.this.step == 1 && SocialStageView.this.animating ? 0.01f * f : 0.0f) : 0.56f;
                this.drawSprite(canvas, true, SocialStageView.this.step >= 1 ? 5 : 0, f14, f15, SocialStageView.this.step >= 1 ? 0.22f : 0.28f, 0.58f);
            }
        }

        @Override
        public void onLayout(boolean bl, int n, int n2, int n3, int n4) {
            // Only action views parented to this panel are placed, which excludes the compact
            // tiles in actionRow. Each gets its fractional bounds, raised to at least 48 dp per
            // side.
            for (int i = 0; i < 2; ++i) {
                View view = actionViews[i];
                if (view == null || view.getParent() != this) continue;
                RectF rectF = actionBounds(i);
                int n5 = Math.round(rectF.left * this.getWidth());
                int n6 = Math.round(rectF.top * this.getHeight());
                int n7 = Math.max(dpToPx(48.0f), Math.round(rectF.width() * this.getWidth()));
                int n8 = Math.max(dpToPx(48.0f), Math.round(rectF.height() * this.getHeight()));
                view.measure(View.MeasureSpec.makeMeasureSpec(n7, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(n8, View.MeasureSpec.EXACTLY));
                view.layout(n5, n6, n5 + n7, n6 + n8);
            }
        }
    }

    /**
     * Preview drawn inside a compact action tile, reusing the board's sprites and fractional
     * coordinates.
     */
    public final class ActionButtonView
    extends View {
        public final int index;

        public ActionButtonView(Context context, int n) {
            super(context);
            this.index = n;
            // Hidden from accessibility because the enclosing tile already carries the action's
            // content description.
            this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        public void onDraw(Canvas canvas) {
            int n = canvas.save();
            // Scaling by the tile to board size ratio maps the board's pixel-based fractions into
            // the tile. For example, a 100 by 52 tile with a 400 by 240 board scales by 0.25 and
            // about 0.217.
            canvas.scale((float)this.getWidth() / board.getWidth(), (float)this.getHeight() / board.getHeight());
            if (sceneKind.equals("turn")) {
                if (this.index == 0) {
                    board.drawBubble(canvas, false, 0.5f, 0.5f, 0.48f);
                } else {
                    board.drawSprite(canvas, false, 4, 0.5f, 0.5f, 0.65f, 0.92f);
                }
            } else if (sceneKind.equals("partial")) {
                // In "partial" at step 0, the second tile shows a large question mark, while the
                // first tile clips the sprite to its top 45 percent.
                if (step == 0 && this.index == 1) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    paint.setColor(-10849724);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(board.getHeight() * 0.8f);
                    canvas.drawText("?", board.getWidth() * 0.5f, board.getHeight() * 0.8f, paint);
                } else {
                    if (this.index == 0) {
                        canvas.clipRect(0.0f, 0.0f, board.getWidth(), 0.45f * board.getHeight());
                    }
                    board.drawSprite(canvas, false, 6, 0.5f, 0.5f, 0.8f, 0.95f);
                }
            } else {
                // Every other kind shows a different sprite per index, and the first tile adds a
                // card sprite on top.
                board.drawSprite(canvas, false, this.index == 0 ? 7 : 3, 0.5f, 0.5f, 0.8f, 0.95f);
                if (this.index == 0) {
                    board.drawSprite(canvas, true, 5, 0.5f, 0.55f, 0.33f, 0.8f);
                }
            }
            canvas.restoreToCount(n);
        }
    }
}
