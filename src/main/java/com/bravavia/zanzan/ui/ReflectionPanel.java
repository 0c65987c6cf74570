/*
 * Builds a vertical panel that walks one scene through three steps: pick a coping strategy, carry
 * it out (tap an action or draw on paper), then pick and confirm a reflection. The panel also has
 * side screens for reading the task and choosing a feeling. invalidateUi rebuilds all children
 * from the controller's state array plus local mode flags, and skips the rebuild while a signature
 * of those inputs is unchanged. Each click handler captures the revision current when it was
 * built, and runs only while isCurrentRevision still holds; it then calls controller.rebuild.
 * accepts and getMessage walk the same ladder of checks, so the coach hint points at the view that
 * the current screen expects to be tapped.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

/**
 * Serves the coach hint in two roles: as a guide panel it supplies label, readiness, message and
 * confirm step; as a child filter it lets through only the view whose tag matches the expected
 * next step.
 */
public final class ReflectionPanel extends LinearLayout implements ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Receives the index, 0 to 3, of a tapped cell in a 2x2 option grid; both the feeling grid and
     * the reflection grid use it.
     */
    public interface ReflectionSelectListener {
        void onReflectionSelected(int index);
    }

    /**
     * Holds the scene JSON and the state array that every screen reads; the panel changes progress
     * only through controller methods.
     */
    public final ValueUpdater controller;
    public SceneView sceneView;
    public PaperView paperView;
    /**
     * These flags live only in the panel, not in the controller state, and are part of the
     * invalidateUi signature so toggling one forces a rebuild; windowFocused starts true so
     * accepts works before the first focus callback.
     */
    public boolean feelingMode, infoMode, changeRequested, reflectionAdded, touchBlocked, detached, windowFocused = true;
    /**
     * Incremented on every rebuild and reset; click handlers and PaperView compare against it to
     * ignore input from views built for an older layout.
     */
    public int revision;
    /**
     * renderedState is the signature of the layout last built, blanked by reset to force a
     * rebuild; touchSignature is the state text captured at ACTION_DOWN, or null when no gesture
     * is being tracked.
     */
    public String renderedState = "", touchSignature;

    public ReflectionPanel(Context context, ValueUpdater controller) {
        super(context);
        this.controller = controller;
        setOrientation(VERTICAL);
    }

    @Override
    public TextView getLabel() {
        return BoardUtils.createLabel(this);
    }

    @Override
    public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A gesture runs from ACTION_DOWN to ACTION_UP; once cancelled, touchBlocked swallows its
        // remaining events until the next ACTION_DOWN clears it.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchSignature = state().toString();
            touchBlocked = false;
        }
        // A gesture is cancelled once a second pointer appears or the state changed since it started.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 || touchSignature != null && !touchSignature.equals(state().toString())) {
            // Children get a synthetic ACTION_CANCEL copy so pressed buttons drop their pressed
            // state; the copy is recycled because it came from the MotionEvent pool.
            MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle();
            touchSignature = null; touchBlocked = true; return true;
        }
        // reset also sets touchBlocked, so a gesture in progress during a reset never reaches the
        // new children.
        if (touchBlocked) return true; boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP) touchSignature = null;
        return handled;
    }
    
    @Override
    public boolean isConfirmStep() {
        // Delegates to the controller's check of the state against the scene; when it holds,
        // accepts rejects every target.
        return ValueUpdater.isCompleteState(controller.scene, state());
    }
    
    @Override
    public boolean accepts(View target) {
        // Untagged views yield the text "null" from String.valueOf and so never match a tag below.
        if (detached || !windowFocused || !controller.canInteract() || isConfirmStep()) return false;
        String tag = String.valueOf(target.getTag());
        if (infoMode) return tag.equals("rg276-back");
        if (feelingMode) return tag.startsWith("rg276-feeling:") || tag.equals("rg276-feelings-back");
        // A negative strategy at index 1 means none is chosen yet, so only the strategy tiles and
        // the skip button (choice 3) qualify.
        if (state().optInt(1) < 0 || changeRequested) return tag.startsWith("rg276-choice:");
        // Reflection phase: before a reflection index is stored at position 3 only reflection
        // options are accepted, afterwards only confirm.
        if (reflectionAdded || state().optInt(3) >= 0) {
            if (state().optInt(3) < 0) return tag.startsWith("rg276-reflect:");
            return tag.equals("rg276-confirm");
        }
        if (state().optInt(2) == 1) return tag.equals("rg276-review");
        // Example: strategy 2 with index 2 still 0 expects the drawing paper; strategies 0, 1 and
        // 3 expect the action button.
        return tag.equals(state().optInt(1) == 2 ? "rg276-paper" : "rg276-act");
    }
    
    @Override
    public String getMessage() {
        if (infoMode) return "听完了，点回到这里";
        if (feelingMode) return "可以选一个，也可以直接返回";
        // A pending controller operation is checked before the confirm step so the waiting message
        // wins while work is in progress.
        if (controller.getPending()) return "等一等，马上就好";
        if (isConfirmStep()) return "选择记好了，点下方继续";
        if (state().optInt(1) < 0 || changeRequested) return "选一张图，也可以点这次先不试";
        if (reflectionAdded || state().optInt(3) >= 0) return state().optInt(3) < 0 ? "选一句想记下的话" : "点记下选择";
        if (state().optInt(2) == 1) return "点记一下这次的选择";
        // The action label is taken from the scene's actionLabels at the position of the chosen
        // strategy.
        return state().optInt(1) == 2 ? "用手指在画纸上画一画" : "点“" + controller.scene.optJSONArray("actionLabels").optString(state().optInt(1)) + "”";
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // Reads the current focus directly because onWindowFocusChanged may not fire after
        // attaching.
        windowFocused = hasWindowFocus();
    }
    
    @Override
    public void onDetachedFromWindow() {
        // detached is set before reset so isCurrentRevision already fails for any click arriving
        // during teardown.
        detached = true;
        reset();
        super.onDetachedFromWindow();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        // Losing focus abandons the current gesture and drawing, cancels a pending controller
        // operation, and rebuilds; gaining focus only updates the flag.
        if (!hasFocus) {
            reset();
            if (controller.getPending()) controller.reset();
            controller.rebuild();
        }
    }
    
    public void reset() {
        // Bumping revision makes every captured click handler and the current PaperView stale;
        // blanking renderedState guarantees the next invalidateUi rebuilds rather than only
        // redrawing.
        revision++; renderedState = ""; touchBlocked = true; touchSignature = null;
        if (paperView != null) paperView.clearStroke();
        invalidateScene();
    }
    
    public void invalidateScene() {
        if (sceneView != null) sceneView.invalidate();
    }
    
    public boolean isCurrentRevision(int rev) {
        // Every click listener and PaperView touch handling pass through this check, so input is
        // dropped when detached, unfocused, rebuilt since, or when the controller refuses
        // interaction.
        return !detached && windowFocused && revision == rev && controller.canInteract();
    }
    
    public void invalidateUi() {
        // The signature covers every input that picks the screen or a button's enabled state;
        // animation-only changes just redraw the scene view.
        String signature = state() + ":" + controller.canInteract() + ":" + controller.getPending() + ":" + changeRequested + ":" + reflectionAdded + ":" + feelingMode + ":" + infoMode;
        // Rebuilding is skipped while nothing that shapes the layout has changed.
        if (signature.equals(renderedState)) { invalidateScene(); return; }
        // revision is bumped before any view is created, so new buttons and a new PaperView
        // capture the new value.
        renderedState = signature; revision++;
        // The old paper's stroke is cleared first so it releases the parent's intercept lock
        // before the view is dropped.
        if (paperView != null) paperView.clearStroke(); paperView = null; sceneView = null; removeAllViews();
        // Info screen: the full task prompt in a scrollable card plus a button that leaves info
        // mode.
        if (infoMode) {
            ScrollView scroll = new ScrollView(getContext());
            PromptTextView text = newPromptView(controller.scene.optString("prompt"), 14f); text.setGravity(Gravity.START); text.setPadding(dp(12), dp(12), dp(12), dp(12)); text.setBackground(cardBackground(false));
            scroll.addView(text); addCard(scroll, 180); addCard(makeButton("回到这里", "rg276-back", true, () -> infoMode = false), 44);
            return;
        }
        if (feelingMode) {
            addCard(newPromptView(controller.scene.optString("feelingPrompt"), 13f), 36);
            // Picking a feeling stores it and closes feeling mode; the grid handler then speaks
            // the label and makeButton's wrapper rebuilds.
            addOptionGrid("rg276-feeling:", controller.scene.optJSONArray("feelings"), state().optInt(0), i -> { controller.chooseFeeling(i); feelingMode = false; }, 44);
            addCard(makeButton("暂时不说，返回", "rg276-feelings-back", controller.canInteract(), () -> feelingMode = false), 40); return;
        }
        int strategy = state().optInt(1);
        // Strategy screen, shown while none is chosen or the child asked to change.
        if (strategy < 0 || changeRequested) {
            // With visual regulation on, the top buttons take their height from touchTargetPx;
            // otherwise 30 dp, which addWeighted raises to 48 dp because these buttons are
            // clickable.
            LinearLayout top = newRow(); addWeighted(top, makeButton("听任务", "rg276-info", controller.canInteract(), () -> { infoMode = true; controller.state.speak(controller.scene.optString("prompt")); }), isVisualRegulationEnabled() ? touchTargetPx() : 30);
            addWeighted(top, makeButton("感受 · 可跳过", "rg276-feelings", controller.canInteract(), () -> feelingMode = true), isVisualRegulationEnabled() ? touchTargetPx() : 30); addCard(top, LayoutParams.WRAP_CONTENT);
            // Kind -1 matches none of SceneView's numbered branches and draws the context scene;
            // the scene card is shorter while a change was requested.
            sceneView = new SceneView(-1); addCard(sceneView, isVisualRegulationEnabled() ? (changeRequested ? 64 : 84) : (changeRequested ? 76 : 112));
            LinearLayout choices = newRow();
            for (int i = 0; i < 3; i++) {
                // The tiles are built by hand rather than through makeButton, so each captures
                // revision itself; the highlighted background marks the current strategy even when
                // setSelected stays false.
                LinearLayout button = new LinearLayout(getContext()); button.setOrientation(VERTICAL); button.setBackground(rippleBackground(strategy == i)); button.setTag("rg276-choice:" + i); button.setFocusable(true); button.setSelected(isVisualRegulationEnabled() && strategy == i); button.setEnabled(controller.canInteract()); button.setContentDescription(strategyLabel(i)); int rev = revision;
                button.addView(new ChoiceIconView(i), new LayoutParams(MATCH_PARENT, 0, 1)); button.addView(newPromptView(new String[]{"歇一会儿", "赞赞陪伴", "画一画"}[i], 11f), new LayoutParams(MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                final int choice = i; button.setOnClickListener(v -> { if (isCurrentRevision(rev)) { choose(choice); controller.rebuild(); } }); addWeighted(choices, button, 92);
            }
            // Choice 3 is the skip option, offered as a text button beside the three picture
            // tiles.
            addCard(choices, LayoutParams.WRAP_CONTENT); addCard(makeButton("这次先不试", "rg276-choice:3", controller.canInteract(), () -> choose(3)), 36);
            // The way back to the earlier strategy is offered only while a change is requested.
            if (changeRequested) addCard(makeButton("回到刚才的办法", "rg276-choice-back", controller.canInteract(), () -> changeRequested = false), 32); return;
        }
        // Index 4 set to 1 shows the saved screen with its summary and a way to change.
        if (state().optInt(4) == 1) {
            addCard(sceneView = new SceneView(strategy), 152); addCard(newPromptView(strategy == 3 ? "记下了：这次先不试" : "你的选择已记下", 13f), 36); addCard(makeButton("换一种也可以", "rg276-change", controller.canInteract(), () -> changeRequested = true), 40); return;
        }
        if (!reflectionAdded && state().optInt(3) < 0) {
            // Strategy 2 shows the drawing paper; every other strategy shows an animated scene.
            if (strategy == 2) { paperView = new PaperView(); paperView.setTag("rg276-paper"); paperView.setContentDescription(controller.scene.optJSONArray("actionPrompts").optString(2)); addCard(paperView, 166); }
            else { sceneView = new SceneView(strategy); sceneView.setTag("rg276-scene"); addCard(sceneView, 180); }
            if (state().optInt(2) == 0) {
                // Before the action is done there is either a hint for drawing, which submits
                // itself on finger lift, or a button that submits the action.
                if (strategy == 2) addCard(newPromptView("在画纸上随手画一画", 12f), 34); else addCard(makeButton(controller.scene.optJSONArray("actionLabels").optString(strategy), "rg276-act", controller.canInteract(), controller::submitAction), 44);
            }
            else addCard(makeButton("记一下这次的选择", "rg276-review", controller.canInteract(), () -> {
                reflectionAdded = true;
                controller.state.speak(controller.scene.optString("reflectionPrompt"));
            }), 40);
            addCard(makeButton("换个办法", "rg276-change", controller.canInteract(), () -> changeRequested = true), 32); return;
        }
        // Reflection screen; the question's wording depends on visual regulation and on whether
        // the child skipped (strategy 3).
        sceneView = new SceneView(strategy); addCard(sceneView, 64); PromptTextView question = newPromptView(isVisualRegulationEnabled() && strategy != 3 ? controller.scene.optString("reviewQuestion402") : "这次想怎样记下来？", 12f);
        question.setContentDescription(strategy != 3 ? controller.scene.optString("reflectionPrompt") : "这次想怎样记下来？"); question.setBackground(cardBackground(false)); addCard(question, 42);
        // A skipped strategy offers the declineReflections list instead of reflections; the stored
        // index at position 3 marks the selected cell.
        addOptionGrid("rg276-reflect:", controller.scene.optJSONArray(strategy == 3 ? "declineReflections" : "reflections"), state().optInt(3), controller::chooseReflection, 42);
        // Confirm stays disabled until a reflection index is stored; changing strategy also leaves
        // the reflection phase.
        addCard(makeButton("记下选择", "rg276-confirm", controller.canInteract() && state().optInt(3) >= 0, controller::confirmSave), 40); addCard(makeButton("换个办法", "rg276-change", controller.canInteract(), () -> { changeRequested = true; reflectionAdded = false; }), 32);
    }
    
    /**
     * Lays out cells 0 to 3 in row-major order, two rows of two; example: offset 1, column 0 gives
     * index 2. Missing labels become empty strings via optString, and every cell still appears.
     */
    public void addOptionGrid(String prefix, JSONArray labels, int selectedIdx, ReflectionSelectListener selector, int height) {
        for (int offset = 0; offset < 2; offset++) {
            LinearLayout row = newRow();
            for (int column = 0; column < 2; column++) {
                int idx = offset * 2 + column;
                String label = labels.optString(idx);
                // The visible text drops a fixed prefix while content description and speech use
                // the full label; the selected cell always gets the highlighted background, but
                // setSelected is set only under visual regulation.
                PromptTextView button = makeButton(label.replace("记下：", ""), prefix + idx, controller.canInteract(), () -> { selector.onReflectionSelected(idx); controller.state.speak(labels.optString(idx)); }); button.setContentDescription(label); button.setSelected(isVisualRegulationEnabled() && selectedIdx == idx); boolean selected = selectedIdx == idx; button.setBackground(rippleBackground(selected)); addWeighted(row, button, height);
            }
            addCard(row, LayoutParams.WRAP_CONTENT);
        }
    }
    
    public PromptTextView makeButton(String label, String tag, boolean enabled, Runnable action) {
        // The revision captured here ties the button to this layout; disabled buttons are also
        // dimmed to 48% opacity.
        PromptTextView button = newPromptView(label, 12f); button.setTag(tag); button.setBackground(rippleBackground(false)); button.setFocusable(true); button.setEnabled(enabled); button.setAlpha(enabled ? 1f : .48f); int rev = revision;
        // The action runs first, then rebuild, so the new layout reflects flags the action just
        // set.
        button.setOnClickListener(v -> { if (isCurrentRevision(rev)) { action.run(); controller.rebuild(); } });
        return button;
    }
    
    public PromptTextView newPromptView(String text, float textSize) {
        return new PromptTextView(text, textSize);
    }
    
    public LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(HORIZONTAL); return row;
    }
    
    public void addCard(View child, int heightDp) {
        int height = heightDp;
        // For text views a non-negative height becomes a minimum height and the view wraps its
        // content, so long text can grow; example: a clickable button asked for 32 dp gets at
        // least 48 dp and may grow taller.
        if (child instanceof PromptTextView && heightDp >= 0) {
            if (child.isClickable()) {
                height = Math.max(48, heightDp);
            }
            child.setMinimumHeight(dp(height));
            height = LayoutParams.WRAP_CONTENT;
        }
        // Negative values such as WRAP_CONTENT pass through unchanged; other views get a fixed
        // height, e.g. 152 becomes dp(152).
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height >= 0 ? dp(height) : height);
        params.setMargins(dp(2), dp(2), dp(2), dp(2)); addView(child, params);
    }
    
    public void addWeighted(LinearLayout row, View child, int heightDp) {
        boolean wrapsPrompt = child instanceof PromptTextView;
        // Text views in a row get a minimum height (at least 48 dp when clickable) and wrap; other
        // views, such as the strategy tiles, get a fixed height of heightDp.
        if (wrapsPrompt) child.setMinimumHeight(dp((float) (child.isClickable() ? Math.max(48, heightDp) : heightDp)));
        // Zero width with weight 1 makes every child of the row equally wide.
        LayoutParams params = new LayoutParams(0, wrapsPrompt ? LayoutParams.WRAP_CONTENT : dp(heightDp), 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2)); row.addView(child, params);
    }
    
    public void choose(int idx) {
        // The local flags are cleared only when the controller accepts the strategy, so a refused
        // choice leaves the current screen as it was.
        if (controller.chooseStrategy(idx)) { changeRequested = false; reflectionAdded = false; feelingMode = false; }
    }
    
    public JSONArray state() {
        // Positions read in this class: 0 feeling, 1 strategy, 2 review flag, 3 reflection, 4
        // saved flag, 5 drawn points.
        return controller.state.values();
    }
    
    public boolean isVisualRegulationEnabled() {
        return controller.scene.optBoolean("visualRegulation402");
    }
    
    public int touchTargetPx() {
        float density = getResources().getDisplayMetrics().density;
        // Divides the pixel dimension by density to give a dp count, because addWeighted converts
        // its height argument to pixels again.
        return Math.round(getResources().getDimension(R.dimen.player_challenge_back_touch) / density);
    }
    
    public String strategyLabel(int idx) {
        return controller.scene.optJSONArray("strategies").optString(idx);
    }
    
    public int dp(float value) {
        // Example: at density 2.75, 48 dp rounds to 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    
    public Drawable cardBackground(boolean selected) {
        // The selected variant uses a green fill and a border 2 dp wide instead of 1 dp.
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(selected ? 0xffe0eed7 : 0xfffffaef); drawable.setCornerRadius(dp(14)); drawable.setStroke(dp(selected ? 2f : 1f), selected ? 0xff417352 : 0xffddd0ab); return drawable;
    }
    
    public Drawable rippleBackground(boolean selected) {
        // The card drawable is the ripple's content and no mask is given.
        return new RippleDrawable(ColorStateList.valueOf(0x30457751), cardBackground(selected), null);
    }
    
    public void drawIcon(Canvas canvas, int id, float cx, float cy, float width, float height) {
        drawDrawable(canvas, "v276:cast:" + id, cx, cy, width, height);
    }
    
    public void drawDrawable(Canvas canvas, String tag, float cx, float cy, float width, float height) {
        // A new drawable is created on every draw call from a tag string; the bounds center it on
        // cx, cy with the given size.
        Drawable drawable = new ResourceDrawable(getContext(), tag);
        float halfWidth = width / 2f, halfHeight = height / 2f;
        drawable.setBounds((int) (cx - halfWidth), (int) (cy - halfHeight), (int) (cx + halfWidth), (int) (cy + halfHeight));
        drawable.draw(canvas);
    }
    
    // Stroke points are stored on a 0..1000 grid relative to the bounds.
    public void drawStrokes(Canvas canvas, RectF bounds, JSONArray strokes) {
        // Example: bounds left 10 and width 300 map x = 500 to 10 + 150 = 160 px; an empty or null
        // list draws nothing.
        if (strokes == null || strokes.length() == 0) return; Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setColor(0xff37785d); paint.setStrokeWidth(dp(3)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); Path path = new Path();
        for (int i = 0; i < strokes.length(); i++) {
            JSONArray point = strokes.optJSONArray(i);
            float x = bounds.left + point.optInt(0) * bounds.width() / 1000f;
            float y = bounds.top + point.optInt(1) * bounds.height() / 1000f;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        // A single point would make a zero-length path, so it is drawn as a dot of radius 2 dp
        // instead.
        if (strokes.length() == 1) {
            JSONArray point = strokes.optJSONArray(0);
            canvas.drawCircle(bounds.left + point.optInt(0) * bounds.width() / 1000f, bounds.top + point.optInt(1) * bounds.height() / 1000f, dp(2), paint);
            return;
        }
        // The paint starts in fill style for the dot case and switches to stroke only for the
        // path.
        paint.setStyle(Paint.Style.STROKE); canvas.drawPath(path, paint);
    }
    
    public final class PromptTextView extends AppCompatTextView {
        public PromptTextView(String text, float textSize) {
            // Centered, padded text used for all labels and buttons built by this panel.
            super(ReflectionPanel.this.getContext()); setText(text); setTextSize(textSize); setTextColor(0xff365642); setGravity(Gravity.CENTER); setIncludeFontPadding(true); setPadding(ReflectionPanel.this.dp(6), ReflectionPanel.this.dp(5), ReflectionPanel.this.dp(6), ReflectionPanel.this.dp(5));
        }
        
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Grow to fit the full wrapped text.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec); int available = Math.max(1, getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight()); int desired = TextMeasurer.buildLayout(this, getText(), available).getHeight() + getCompoundPaddingTop() + getCompoundPaddingBottom();
            // The result is the largest of the normal measure, the minimum height set by addCard
            // or addWeighted, and the full height of the wrapped text.
            setMeasuredDimension(getMeasuredWidth(), Math.max(getMeasuredHeight(), Math.max(getMinimumHeight(), desired)));
        }
    }
    
    /**
     * Picture for one strategy tile, kept out of accessibility because its parent tile carries the
     * description.
     */
    public final class ChoiceIconView extends View {
        public final int kind;
        
        public ChoiceIconView(int kind) {
            super(ReflectionPanel.this.getContext()); this.kind = kind; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        
        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // Positions and sizes are fractions of the view; kind 0 and 1 combine the scene's
            // cast276 icon with a second icon, and other kinds draw one full-size icon.
            if (kind == 0) { drawIcon(canvas, 4, width * .5f, height * .62f, width * .92f, height * .8f); drawIcon(canvas, ReflectionPanel.this.controller.scene.optInt("cast276"), width * .48f, height * .4f, width * .6f, height * .87f); }
            else if (kind == 1) { drawIcon(canvas, controller.scene.optInt("cast276"), width * .3f, height * .51f, width * .61f, height); drawIcon(canvas, 3, width * .72f, height * .49f, width * .62f, height); }
            else drawIcon(canvas, 5, width * .5f, height * .5f, width, height);
        }
    }
    
    /**
     * Scene picture for a strategy; kinds 0, 1 and 2 have their own drawings, and any other kind,
     * including -1 and 3, draws the cast beside an object chosen by the scene's context276.
     */
    public final class SceneView extends View {
        public final int kind;
        public final Paint scenePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Animation time is measured from when the view is created, so each rebuild restarts the
         * bounce.
         */
        public final long startTime = SystemClock.uptimeMillis();
        
        public SceneView(int kind) {
            super(ReflectionPanel.this.getContext()); this.kind = kind; setBackground(cardBackground(false)); setContentDescription(controller.scene.optString("scenario"));
        }
        
        @Override
        public void onDraw(Canvas canvas) {
            // reviewed stops kind 0's bounce and shows kind 1's second icon fully; kind 1 slides
            // that icon from 1.12 to 0.69 of the width as hide goes from 0 to 1, e.g. progress 0.5
            // puts it at 0.905 of the width.
            float width = getWidth(), height = getHeight(); int cast = controller.scene.optInt("cast276"); boolean reviewed = state().optInt(2) == 1;
            // The object rises by |sin(t/400)| times 0.2 of the height, one bounce about every
            // 1257 ms; e.g. at t = 628 ms it sits at 0.56 of the height. Frames are requested only
            // while unreviewed, not pending and attached.
            if (kind == 0) { drawIcon(canvas, 4, width * .48f, height * .68f, height * 1.35f, height * .8f); drawIcon(canvas, cast, width * .47f, height * .39f, height * .9f, height * .95f); float object = height * .76f - (reviewed || controller.getPending() ? 0f : Math.abs((float) Math.sin((SystemClock.uptimeMillis() - startTime) / 400f)) * height * .2f); drawDrawable(canvas, "v225:objects:3", width * .83f, object, height * .23f, height * .23f); if (!reviewed && !controller.getPending() && isAttachedToWindow()) postInvalidateOnAnimation(); }
            else if (kind == 1) { drawIcon(canvas, cast, width * .33f, height * .51f, height * .94f, height); float hide = reviewed ? 1f : controller.getPending() ? controller.getProgress() : 0f; if (hide > 0f) drawIcon(canvas, 3, width * (1.12f - hide * .43f), height * .51f, height * .91f, height); }
            else if (kind == 2) {
                // Kind 2 draws the cast on the left and a paper card on the right holding the
                // saved drawing.
                drawIcon(canvas, cast, width * .2f, height * .51f, height * .84f, height);
                // scenePaint is shared between frames, so its style is set back to fill after the
                // border; saved points at position 5 are mapped into the paper rectangle.
                RectF paper = new RectF(width * .4f, height * .1f, width * .94f, height * .9f); scenePaint.setColor(0xfffffcf2); canvas.drawRoundRect(paper, dp(6), dp(6), scenePaint); scenePaint.setStyle(Paint.Style.STROKE); scenePaint.setStrokeWidth(dp(2)); scenePaint.setColor(0xffc7a96c); canvas.drawRoundRect(paper, dp(6), dp(6), scenePaint); scenePaint.setStyle(Paint.Style.FILL); drawStrokes(canvas, paper, state().optJSONArray(5));
            } else { drawIcon(canvas, cast, width * .38f, height * .51f, height * .94f, height); String context = controller.scene.optString("context276"); if (context.equals("quiet")) drawDrawable(canvas, "v225:objects:2", width * .7f, height * .64f, height * .6f, height * .6f); else if (context.equals("boundary")) drawDrawable(canvas, "v225:objects:3", width * .72f, height * .7f, height * .32f, height * .32f); else drawIcon(canvas, 4, width * .74f, height * .66f, height * .9f, height * .63f); }
        }
    }
    
    /**
     * Drawing surface for strategy 2 that also serves as the coach hint's gesture target; a stroke
     * is submitted to the controller when the finger lifts.
     */
    public final class PaperView extends View implements ViewCoachHint.HintTarget {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Captured at creation, right after invalidateUi bumped revision, so it matches until the
         * next rebuild or reset.
         */
        public final int startRevision = revision;
        public int pointerId = -1;
        /**
         * strokes holds the points of the stroke in progress, or null when none; strokeOwner is
         * the state array seen at ACTION_DOWN.
         */
        public JSONArray strokes, strokeOwner;
        
        public PaperView() {
            super(ReflectionPanel.this.getContext()); ViewCoachHint.setGesture(this, "self"); setFocusable(true); setBackground(cardBackground(false));
        }
        
        @Override
        public void onDetachedFromWindow() {
            // Clearing on detach releases the parent's intercept lock that a stroke in progress
            // holds.
            clearStroke(); super.onDetachedFromWindow();
        }
        
        @Override
        public void onDraw(Canvas canvas) {
            // Saved points are drawn first, then the stroke in progress on top.
            drawPaperStrokes(canvas, state().optJSONArray(5)); drawPaperStrokes(canvas, strokes);
            // The placeholder text appears only when nothing is saved and no stroke is in
            // progress.
            if (state().optJSONArray(5).length() == 0 && strokes == null) { paint.setColor(0xff9aa88b); paint.setTextSize(dp(12)); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("画什么都可以", getWidth() / 2f, getHeight() / 2f, paint); }
        }
        
        public void drawPaperStrokes(Canvas canvas, JSONArray array) {
            drawStrokes(canvas, new RectF(0, 0, getWidth(), getHeight()), array);
        }
        
        @Override
        public PointF getOffset() {
            return new PointF(getWidth() * .25f, getHeight() * .45f);
        }
        
        @Override
        public View getView() {
            // The hint targets this view only while the panel would accept it, i.e. on the drawing
            // step.
            return ReflectionPanel.this.accepts(this) ? this : null;
        }
        
        @Override
        public boolean isActive() {
            return true;
        }
        
        @Override
        public PointF getPointAt(float progress) {
            return TouchUtils.getPoint(this, progress);
        }
        
        @Override
        public PointF getTrailPoint(float progress) {
            return TouchUtils.getOffset(this, progress);
        }
        
        @Override
        public PointF getLeadPoint() {
            return new PointF(getWidth() * .72f, getHeight() * .6f);
        }
        
        @Override
        public boolean isAnimated() {
            return TouchUtils.isLongPress(this);
        }
        
        @Override
        public boolean performClick() {
            // Always reports the click as handled; onTouchEvent calls it after submitting a
            // stroke.
            super.performClick(); return true;
        }
        
        @Override
        public void perform() {
            TouchUtils.clearGesture(this);
        }
        
        public void clearStroke() {
            // Also releases the lock that stopped parents from intercepting touches during the
            // stroke.
            strokes = null; strokeOwner = null; pointerId = -1; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false); invalidate();
        }
        
        // Points are kept on a 0..1000 grid; near-duplicates are skipped and long strokes are thinned out.
        public void addPoint(float x, float y) {
            // Example: width 400 and x = 200 give 500; x = 0 is clamped to 20. A point less than 3
            // units from the last one is dropped, and nothing is added without an active stroke.
            if (strokes == null) return; int width = Math.max(1, getWidth()), height = Math.max(1, getHeight()); int nx = Math.round(Math.max(20, Math.min(980, x / width * 1000))), ny = Math.round(Math.max(20, Math.min(980, y / height * 1000))); JSONArray last = strokes.optJSONArray(strokes.length() - 1); if (last != null && Math.hypot(nx - last.optInt(0), ny - last.optInt(1)) < 3) return;
            // At 160 points every other one is kept (indices 0, 2, ..., 158), leaving 80 before
            // the new point is appended, which keeps the stroke's length bounded.
            if (strokes.length() >= 160) { JSONArray next = new JSONArray(); for (int i = 0; i < strokes.length(); i += 2) next.put(strokes.opt(i)); strokes = next; }
            strokes.put(new JSONArray().put(nx).put(ny));
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Stale views, or a strategy other than 2, drop any stroke and do not consume the
            // event.
            if (!isCurrentRevision(startRevision) || state().optInt(1) != 2) { clearStroke(); return false; }
            int action = event.getActionMasked();
            // A new stroke starts empty with the first point; the parent is told not to intercept,
            // so scrolling cannot steal the drawing gesture.
            if (action == MotionEvent.ACTION_DOWN) { strokeOwner = state(); pointerId = event.getPointerId(0); strokes = new JSONArray(); getParent().requestDisallowInterceptTouchEvent(true); addPoint(event.getX(), event.getY()); invalidate(); return true; }
            // A second pointer or a cancel drops the stroke; the state check compares the array
            // reference, so a different state array than at ACTION_DOWN also ends it.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 || state() != strokeOwner) { clearStroke(); return true; }
            // The stroke follows only the pointer that started it; if that pointer's index is
            // gone, the stroke is discarded.
            if (strokes == null) return false; int index = event.findPointerIndex(pointerId); if (index < 0) { clearStroke(); return true; }
            if (action == MotionEvent.ACTION_MOVE) { addPoint(event.getX(index), event.getY(index)); invalidate(); return true; }
            if (action == MotionEvent.ACTION_UP) {
                // The points are kept in a local before clearStroke nulls the field; the
                // controller receives the path, the panel rebuilds, and performClick reports the
                // gesture for accessibility.
                addPoint(event.getX(index), event.getY(index)); JSONArray captured = strokes; clearStroke(); controller.submitPath(captured); controller.rebuild(); performClick();
            }
            return true;
        }
    }
}
