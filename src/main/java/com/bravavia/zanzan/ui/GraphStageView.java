/*
 * Builds and runs a puzzle stage in which the player listens to a notice, connects actors with
 * arrows, tries an ordering of them and picks one of two judgements, all drawn from the model's
 * graph JSON and state array. The stage measures itself against a 320-unit design width, and
 * onLayout places every child from that grid. Every clickable child is registered through
 * bindClick. The stage intercepts touches over those children and handles them itself in
 * onTouchEvent: a tap becomes a performClick, and a drag from one actor to another toggles an
 * edge. Slots of model.state() drive the display: slot 0 marks the notice as heard, slot 1 is the
 * edge bitmask, slots from 2 are rail entries, slot 6 is a bitmask of tried plans and slot 7 the
 * judgement. refresh() must run after model changes so that enabled, selected and visibility flags
 * follow that state.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphStageView extends ViewGroup {
    /**
     * Source of the graph JSON and of all state; every user action is forwarded to it.
     */
    public final GraphPuzzleView model;
    public final JSONObject graph;
    public final int actorCount;
    public final float density;
    public final Drawable[] actorIcons;
    public final Drawable[] faceIcons;
    public final ImageButton listenButton;
    public final NoticeView noticeView;
    public final TextView connectButton;
    public final TextView orderButton;
    public final TextView testButton;
    public final EdgeView edgeView;
    public final RailView railView;
    public final ImageButton clearButton;
    public final ActorView[] actorViews;
    public final TextView hintView;
    public final JudgeView[] judgeViews;
    /**
     * Registration order matters: findTouched returns the first enabled hit in this order, and
     * layoutChild grows these views to at least 48dp.
     */
    public final ArrayList<View> touchTargets = new ArrayList<>();
    /**
     * Ratio of design units to dp, clamped to 0.80–1.45 in onMeasure; it stays 1 until the first
     * measure.
     */
    public float scale = 1F;
    /**
     * Horizontal pixel shift that centres the 320-unit design inside the measured width.
     */
    public float offsetX;
    public boolean unfocused;
    public boolean detached;
    public boolean ordering;
    public View pressedView;
    /**
     * Pointer id of the gesture in progress; -1 means none, and move and up events are then
     * ignored.
     */
    public int activePointer = -1;
    public float downX;
    public float downY;
    public float lastX;
    public float lastY;
    public boolean dragging;
    public int labelHeight;
    public float headerHeight;
    /**
     * Snapshot of stateSignature() taken on ACTION_DOWN, so a gesture can be dropped if the model
     * changes under it.
     */
    public String stateKey = "";

    public GraphStageView(Context context, GraphPuzzleView model) {
        super(context);
        this.model = model;
        graph = model.data;
        actorCount = GraphPuzzleView.nodeCount(graph);
        density = getResources().getDisplayMetrics().density;
        judgeViews = new JudgeView[2];
        setTag("graph363-stage");
        setClipChildren(false);
        setWillNotDraw(false);
        ResourceDrawable.preload(context, graph);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xfffff9e9);
        // Runs while scale is still 1F, so the corner radius depends only on density and does not
        // follow later measures.
        panel.setCornerRadius(scale(18));
        setBackground(panel);
        actorIcons = new Drawable[actorCount];
        faceIcons = new Drawable[actorCount];
        for (int index = 0; index < actorCount; index++) {
            actorIcons[index] = new ResourceDrawable(context, "v363:cast:" + index);
            faceIcons[index] = new ResourceDrawable(context, "v363:face:" + index);
        }

        // Bound first, so it heads touchTargets; refresh keeps it enabled even before the notice
        // is heard.
        listenButton = createIconButton(context, ForestActionIcon.ForestAction.HEAR, "听通知");
        listenButton.setTag("gr363-source");
        addView(listenButton);
        bindClick(listenButton, () -> model.chooseSource());
        noticeView = new NoticeView(context);
        addView(noticeView);
        noticeView.setContentDescription(graph.optString("scenario"));

        connectButton = createButton(context, "连箭头");
        orderButton = createButton(context, "排顺序");
        testButton = createButton(context, "试一试");
        connectButton.setTag("gr363-connect");
        orderButton.setTag("gr363-order");
        testButton.setTag("gr363-test");
        for (TextView button : new TextView[]{connectButton, orderButton, testButton}) addView(button);
        bindClick(connectButton, () -> setOrdering(false));
        bindClick(orderButton, () -> setOrdering(true));
        bindClick(testButton, () -> model.testOrder());

        edgeView = new EdgeView(context);
        addView(edgeView);
        railView = new RailView(context);
        addView(railView);
        clearButton = createIconButton(context, ForestActionIcon.ForestAction.RESET, "清空试排顺序");
        clearButton.setTag("gr363-clear");
        addView(clearButton);
        bindClick(clearButton, () -> model.clearOrder());

        actorViews = new ActorView[actorCount];
        for (int index = 0; index < actorCount; index++) {
            actorViews[index] = new ActorView(context, index);
            addView(actorViews[index]);
            final int actor = index;
            // One click means two things: in ordering mode it places or removes the actor in the
            // queue, otherwise it picks the start or end of an arrow.
            bindClick(actorViews[index], () -> {
                if (ordering) {
                    model.placeNode(actor);
                } else {
                    model.toggleSelectedEdge(actor);
                }
            });
        }
        hintView = createHint(context, 12);
        addView(hintView);
        // Choice 0 claims the conditions can all be met, choice 1 that they form a loop; refresh
        // reads the stored choice back from state slot 7.
        for (int index = 0; index < 2; index++) {
            judgeViews[index] = new JudgeView(context, index);
            addView(judgeViews[index]);
            final int choice = index;
            bindClick(judgeViews[index], () -> model.setJudgement(choice));
        }
        // All child views exist by now, which refresh depends on because it touches every one of
        // them.
        refresh();
    }

    // Rubber-band arrow while an actor is dragged towards another one.
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the rubber band appears above the actors; it runs from the
        // press point to the last finger position.
        super.dispatchDraw(canvas);
        if (dragging && !ordering && pressedView instanceof ActorView) {
            drawEdgeArrow(canvas, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG),
                    downX, downY, lastX, lastY, 0xffbf8e36);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // Re-syncs enabled state, because isInteractive depends on detached.
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before clearTouch so that any refresh triggered from here already sees the view as
        // non-interactive.
        detached = true;
        clearTouch();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        unfocused = !hasWindowFocus;
        // Losing focus ends any drag, so no gesture survives while a dialog or another window is
        // in front.
        if (!hasWindowFocus) clearTouch();
        refresh();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claims the gesture only at ACTION_DOWN and only over an enabled target; after that the
        // children receive no events for it, and this view's onTouchEvent gets the DOWN and
        // everything after it.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && isInteractive() && findTouched(event.getX(), event.getY()) != null;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a width of 1080 px at density 3 gives 1080/960 = 1.125, so scale(320) = 1080
        // and offsetX = 0; narrower screens clamp at 0.80 and give a negative offset.
        scale = Math.max(0.80F, Math.min(1.45F, width / (320F * density)));
        offsetX = (width - scale(320)) / 2F;
        // The label row is at least 28 units tall, or tall enough for the hint font's line spacing
        // plus 7 units.
        labelHeight = Math.max(Math.round(scale(28)),
                Math.round(hintView.getPaint().getFontSpacing() + scale(7)));
        // The header fits the notice faces and an 11sp caption. Example at density 2, scale 1:
        // max(132, 100 + 2·11·1.35 ≈ 129.7) = 132 px.
        headerHeight = Math.max(scale(66),
                scale(34 + 16) + getResources().getDisplayMetrics().scaledDensity * 11F * scale * 1.35F);
        // The 244 units cover the mode row (54) and the play area, hint and judge rows (190), with
        // the header and label row added on top.
        int height = Math.round(scale(190 + 54) + headerHeight + labelHeight);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // x and width are design units, while y and height are passed already in pixels through
        // scale().
        layoutChild(listenButton, 8, scale(8), 48, scale(48));
        layoutChild(noticeView, 62, scale(3), 250, headerHeight - scale(4));
        // The play area begins below the header and the 54-unit row of mode buttons.
        float edgeTop = headerHeight + scale(54);
        layoutChild(connectButton, 8, headerHeight + scale(2), 98, scale(48));
        layoutChild(orderButton, 111, headerHeight + scale(2), 98, scale(48));
        layoutChild(testButton, 216, headerHeight + scale(2), 96, scale(48));

        layoutChild(edgeView, 8, edgeTop, 304, scale(126));
        // The rail and the edge area share the same top; refresh makes only one of them visible at
        // a time.
        layoutChild(railView, 8, edgeTop, 248, scale(54));
        layoutChild(clearButton, 261, edgeTop, 48, scale(48));
        for (int index = 0; index < actorCount; index++) {
            float x;
            float y;
            float width;
            float height;
            // Ordering mode places actors in a single row of equal cells. Example with 4 actors:
            // cell = 76, x = 8, 84, 160, 236, width = 72.
            if (ordering) {
                float cell = 304F / actorCount;
                x = index * cell + 8;
                y = edgeTop + scale(58);
                width = cell - 4;
                height = scale(68);
            } else {
                // With 3 actors, 0 and 1 sit on the top row and 2 is centred below. Otherwise even
                // indexes go left and odd go right, and indexes 0–1 take the top row while the
                // rest sit 61 units lower.
                x = actorCount == 3 ? (index == 0 ? 45 : index == 1 ? 205 : 125)
                        : index % 2 == 0 ? 48 : 203;
                y = edgeTop + scale(index < 2 ? 0 : 61);
                width = 66;
                height = scale(64);
            }
            layoutChild(actorViews[index], x, y, width, height);
        }
        layoutChild(hintView, 8, headerHeight + scale(181), 304, labelHeight);
        for (int index = 0; index < 2; index++) {
            layoutChild(judgeViews[index], index * 156 + 8, headerHeight + scale(183) + labelHeight, 148, scale(52));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A cancel, a second finger or lost interactivity ends the gesture; the event is still
        // consumed so nothing else acts on it.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || !isInteractive()) {
            clearTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearTouch();
            pressedView = findTouched(event.getX(), event.getY());
            // Returning false when nothing is hit means this view gets no further events of this
            // gesture.
            if (pressedView == null) return false;
            activePointer = event.getPointerId(0);
            downX = lastX = event.getX();
            downY = lastY = event.getY();
            stateKey = stateSignature();
            pressedView.setPressed(true);
            // Stops a scrolling parent from taking over the gesture while an actor is being
            // dragged.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        // Only the pointer that started the gesture is followed; events arriving after clearTouch
        // are not consumed.
        if (activePointer < 0 || event.getPointerId(0) != activePointer) return false;
        // If the model state, selection or mode changed mid-gesture, the gesture is abandoned
        // rather than acting on stale targets.
        if (!stateKey.equals(stateSignature())) {
            clearTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            lastX = event.getX();
            lastY = event.getY();
            // Once the finger moves past the system touch slop, the gesture becomes a drag and
            // stays one until clearTouch; invalidate redraws the rubber band.
            if (Math.hypot(lastX - downX, lastY - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                dragging = true;
            }
            invalidate();
            return true;
        }
        if (action != MotionEvent.ACTION_UP) return true;
        // These are captured first because clearTouch resets pressedView and dragging.
        View target = pressedView;
        boolean wasDragging = dragging;
        float x = event.getX();
        float y = event.getY();
        clearTouch();
        // A drag from an actor that ends on a different actor toggles the edge from the dragged
        // actor to that one; a drop anywhere else does nothing. Drags in ordering mode or from
        // other targets produce no click either.
        if (wasDragging && !ordering && target instanceof ActorView) {
            for (ActorView candidate : actorViews) {
                if (hitTest(candidate, x, y) && candidate != target) {
                    model.clearSelection();
                    model.toggleEdge(((ActorView) target).index, candidate.index);
                    return true;
                }
            }
            return true;
        }
        // A tap counts only if the finger lifts inside the view it went down on; performClick runs
        // the listener from bindClick, which checks again.
        if (!wasDragging && target != null && hitTest(target, x, y)) target.performClick();
        return true;
    }

    public void setOrdering(boolean value) {
        // Mode switches are ignored until the notice has been heard.
        if (!isInteractive() || !isNoticeHeard()) return;
        clearTouch();
        ordering = value;
        model.clearSelection();
        refresh();
        // A new layout is needed because actor positions depend on ordering.
        requestLayout();
    }

    public void refresh() {
        // A running gesture ends if interaction stopped or the model moved on since it began.
        if (activePointer >= 0 && (!isInteractive() || !stateKey.equals(stateSignature()))) {
            clearTouch();
        }
        for (View target : touchTargets) {
            // Every target except the listen button also needs the notice to have been heard.
            target.setEnabled(isInteractive() && (target == listenButton || isNoticeHeard()));
        }
        connectButton.setSelected(!ordering);
        orderButton.setSelected(ordering);
        testButton.setVisibility(ordering ? View.VISIBLE : View.INVISIBLE);
        clearButton.setVisibility(ordering ? View.VISIBLE : View.INVISIBLE);
        railView.setVisibility(ordering ? View.VISIBLE : View.GONE);
        edgeView.setVisibility(ordering ? View.GONE : View.VISIBLE);
        boolean heard = isInteractive() && isNoticeHeard();
        listenButton.setAlpha(isInteractive() ? 1F : .4F);
        // Alpha follows the enabled flags set just above, so this loop must come after that one.
        for (View button : new View[]{connectButton, orderButton, testButton, clearButton}) {
            button.setAlpha(button.isEnabled() ? 1F : .4F);
        }
        for (ActorView actor : actorViews) {
            // Highlighting a selected actor applies only in connect mode.
            actor.setSelected(!ordering && model.selectedNode() == actor.index);
            actor.setContentDescription(model.nodeName(actor.index) + "，"
                    + nodeLabel(actor.index)
                    + (ordering ? "，点按加入或移出队列"
                    : "，点按作为箭头起点或终点，也可拖到另一位伙伴"));
            actor.invalidate();
            actor.setAlpha(heard ? 1F : .55F);
        }
        for (JudgeView judge : judgeViews) {
            // optInt returns 0 for a missing slot, so an absent slot 7 marks judge 0 as selected.
            judge.setSelected(model.state().optInt(7) == judge.index);
            judge.setAlpha(heard ? 1F : .55F);
            judge.invalidate();
        }
        // In ordering mode with a non-zero planCount, the hint counts the set bits of slot 6.
        // Example: slot 6 = 5 (binary 101) gives "已试对 2 种". planCount defaults to 1 when it is
        // absent.
        hintView.setText(!isNoticeHeard() ? "先听通知"
                : ordering ? (graph.optInt("planCount", 1) == 0 ? "试排后，想想能否排好"
                : "已试对 " + Integer.bitCount(model.state().optInt(6)) + " 种 · 需要 "
                        + graph.optInt("planCount", 1) + " 种")
                : model.selectedNode() < 0 ? "点起点，再点终点" : "选另一位伙伴，连出箭头");
        noticeView.invalidate();
        edgeView.invalidate();
        railView.invalidate();
        requestLayout();
    }

    public void clearTouch() {
        // Calling this with no gesture in progress only resets fields and redraws.
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        activePointer = -1;
        dragging = false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    public final void bindClick(View view, Runnable action) {
        // Registering here makes the view hit-testable, subject to refresh's enabling and to the
        // 48dp minimum size in layoutChild.
        touchTargets.add(view);
        view.setFocusable(true);
        // The guard runs again for clicks that do not come through onTouchEvent, such as a key
        // press on the focusable view.
        view.setOnClickListener(ignored -> {
            if (isInteractive() && view.isEnabled()) action.run();
        });
    }

    public final boolean isInteractive() {
        return !unfocused && !detached && model.isInteractive();
    }

    public final boolean isNoticeHeard() {
        // The notice counts as heard only when state slot 0 is exactly 1.
        return model.state().optInt(0) == 1;
    }

    public final View findTouched(float x, float y) {
        // Coordinates are in this view's space, since hitTest compares them with child left, top,
        // right and bottom.
        for (View target : touchTargets) {
            if (target.isEnabled() && hitTest(target, x, y)) return target;
        }
        return null;
    }

    public final boolean hitTest(View view, float x, float y) {
        // Bounds are half-open, and views that are not VISIBLE (the hidden test and clear buttons,
        // a GONE rail or edge area) never match.
        return view.getVisibility() == View.VISIBLE && x >= view.getLeft()
                && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    // A gesture is dropped when this signature changes while it is in progress.
    public final String stateSignature() {
        // Joins the state array's JSON text, the selected node and the mode, so a change to any of
        // them changes the signature.
        return model.state() + ":" + model.selectedNode() + ":" + ordering;
    }

    public final ImageButton createIconButton(Context context, ForestActionIcon.ForestAction action, String description) {
        ImageButton button = new ImageButton(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(new ForestActionIcon(context, action));
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(description);
        return button;
    }

    /**
     * State-list entries match in order: pressed beats selected, and the empty state set last acts
     * as the default.
     */
    public final TextView createButton(Context context, String label) {
        TextView button = createHint(context, 13);
        button.setText(label);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                createRoundBackground(0xffdceacc, 0xff397450, 2));
        background.addState(new int[]{android.R.attr.state_selected},
                createRoundBackground(0xffe9f2d2, 0xff397450, 2));
        background.addState(new int[]{}, createRoundBackground(0xfffff5dd, 0xffba9044, 1));
        button.setBackground(background);
        return button;
    }

    public final TextView createHint(Context context, int size) {
        TextView view = new TextView(context);
        view.setTextSize(size);
        view.setTextColor(0xff543d23);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    /**
     * Size values use the scale in effect at call time; from the constructor that is 1F, so these
     * backgrounds do not rescale after measuring.
     */
    public final Drawable createRoundBackground(int fill, int line, int lineWidthDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(scale(14));
        drawable.setStroke(Math.round(scale(lineWidthDp)), line);
        return drawable;
    }

    // x and width are in layout units and get scaled; y and height are already pixels.
    public final void layoutChild(View view, float x, float y, float width, float height) {
        // Example with density 2, scale 1.125 and offsetX 0: x = 8 and width = 304 give left 18
        // and width 684 px.
        int pixelWidth = Math.round(scale(width));
        int pixelHeight = Math.round(height);
        if (touchTargets.contains(view)) {
            // Touch targets grow to 48dp from their left and top edges, so the enlarged area
            // extends right and down.
            pixelWidth = Math.max(pixelWidth, Math.round(density * 48F));
            pixelHeight = Math.max(pixelHeight, Math.round(density * 48F));
        }
        int left = Math.round(offsetX + scale(x));
        int top = Math.round(y);
        view.measure(MeasureSpec.makeMeasureSpec(pixelWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pixelHeight, MeasureSpec.EXACTLY));
        view.layout(left, top, left + pixelWidth, top + pixelHeight);
    }

    public final float scale(float value) {
        // Converts design units to pixels through both the display density and the stage factor.
        return value * density * scale;
    }

    public final String nodeLabel(int index) {
        JSONArray labels = graph.optJSONArray("visualNodeLabels363");
        // Uses the graph's per-node display label when one exists, and falls back to the model's
        // name if the array or the entry is missing.
        return labels == null ? model.nodeName(index) : labels.optString(index, model.nodeName(index));
    }

    public final void drawInBounds(Canvas canvas, Drawable drawable, RectF bounds) {
        // Drawable bounds are integers, so the float rectangle is rounded on each edge.
        drawable.setBounds(Math.round(bounds.left), Math.round(bounds.top),
                Math.round(bounds.right), Math.round(bounds.bottom));
        drawable.draw(canvas);
    }

    public final void drawEdgeArrow(Canvas canvas, Paint paint, float left, float top,
            float right, float bottom, int color) {
        float dx = right - left;
        float dy = bottom - top;
        float length = (float) Math.hypot(dx, dy);
        // Lines shorter than 5 units are skipped, which also avoids dividing by a zero length
        // below.
        if (length < scale(5)) return;
        float ux = dx / length;
        float uy = dy / length;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale(2.2F));
        canvas.drawLine(left, top, right, bottom, paint);
        Path head = new Path();
        // The two barbs sit 7 units back along the line and 4 units to either side along the
        // perpendicular (-uy, ux). For a rightward line (ux = 1, uy = 0) they land at (right−7,
        // bottom±4) scaled.
        head.moveTo(right - scale(7) * ux - scale(4) * uy,
                bottom - scale(7) * uy + scale(4) * ux);
        head.lineTo(right, bottom);
        head.lineTo(right - scale(7) * ux + scale(4) * uy,
                bottom - uy * scale(7) - ux * scale(4));
        canvas.drawPath(head, paint);
        // The paint is left in FILL so callers that fill next with the same paint are not drawn as
        // outlines.
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawCenteredText(Canvas canvas, Paint paint, String text,
            float x, float y, float size) {
        paint.setColor(0xff543d23);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // size is in sp and also follows the stage factor; y is the text baseline, not its centre.
        paint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity * scale);
        canvas.drawText(text, x, y, paint);
    }

    public final void drawSwitchFrame(Canvas canvas, Paint paint, float width, float height,
            boolean selected, boolean pressed) {
        // Fills first and strokes the border second, both inset 2 units so the stroke is not
        // clipped at the view edge.
        paint.setColor(pressed ? 0xffdbe8ce : selected ? 0xffeff4d8 : 0xfffffcf0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(scale(2), scale(2), width - scale(2), height - scale(2),
                scale(10), scale(10), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale(selected ? 2 : 1));
        paint.setColor(selected ? 0xff397450 : 0xffd0b36f);
        canvas.drawRoundRect(scale(2), scale(2), width - scale(2), height - scale(2),
                scale(10), scale(10), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The icon is the largest centred square that fits the width minus 6 units and the height
     * minus 16, aligned to the top. The label sits below it, one size smaller when it is longer
     * than three characters.
     */
    public final class ActorView extends View {
        public final int index;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public ActorView(Context context, int index) {
            super(context);
            this.index = index;
            setTag("gr363-actor:" + index);
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (isSelected() || isPressed()) {
                // The soft oval marks both a selected actor and one held under the finger.
                paint.setColor(0xfffff0b5);
                canvas.drawOval(scale(3), scale(1), getWidth() - scale(3),
                        getHeight() - scale(14), paint);
            }
            float size = Math.min(getWidth() - scale(6), getHeight() - scale(16));
            drawInBounds(canvas, actorIcons[index], new RectF((getWidth() - size) / 2F, 0,
                    (getWidth() + size) / 2F, size));
            String label = nodeLabel(index);
            drawCenteredText(canvas, paint, label, getWidth() / 2F, getHeight() - scale(4),
                    nodeLabel(index).length() > 3 ? 9F : 10F);
        }
    }

    /**
     * Before the notice is heard, it shows the first face and a prompt. Afterwards it gives one
     * slot per pair in graphEdges, showing the source face, an arrow and the target face, with the
     * pair's two ints used as indexes into faceIcons.
     */
    public final class NoticeView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public NoticeView(Context context) {
            super(context);
            setTag("gr363-notice");
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (!isNoticeHeard()) {
                drawInBounds(canvas, faceIcons[0], new RectF(scale(4), scale(4),
                        scale(49), scale(44)));
                drawCenteredText(canvas, paint, "听听新安排", getWidth() * .63F,
                        scale(32), 13F);
                return;
            }
            JSONArray edges = graph.optJSONArray("graphEdges");
            // Slots share the width equally. Example: 500 px wide with 4 edges gives cells of 125
            // px.
            float cell = (float) getWidth() / edges.length();
            float slotWidth = cell - scale(10);
            // Each face is capped at 34 units or a third of its slot, so both faces and the arrow
            // between them fit.
            float faceSize = Math.min(scale(34), slotWidth * .33F);
            for (int index = 0; index < edges.length(); index++) {
                JSONArray pair = edges.optJSONArray(index);
                float left = index * cell + scale(5);
                paint.setColor(0xfff7eacd);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(left - scale(3), 0, left + slotWidth + scale(3),
                        scale(8) + faceSize, scale(6), scale(6), paint);
                drawInBounds(canvas, faceIcons[pair.optInt(0)], new RectF(left, scale(3),
                        left + faceSize, scale(3) + faceSize));
                drawInBounds(canvas, faceIcons[pair.optInt(1)], new RectF(
                        left + slotWidth - faceSize, scale(3),
                        left + slotWidth, scale(3) + faceSize));
                drawEdgeArrow(canvas, paint, left + faceSize + scale(1), scale(3) + faceSize / 2F,
                        left + slotWidth - faceSize - scale(1), scale(3) + faceSize / 2F, 0xffa27030);
            }
            drawCenteredText(canvas, paint, "箭头表示“先于”", getWidth() / 2F,
                    getHeight() - scale(8), 11F);
        }
    }

    /**
     * Option 0 draws a straight arrow. Option 1 draws a 300° arc starting at 35° with an arrowhead
     * near its open end, to suggest a loop.
     */
    public final class JudgeView extends View {
        public final int index;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public JudgeView(Context context, int index) {
            super(context);
            this.index = index;
            setTag("gr363-judge:" + index);
            setContentDescription(index == 0 ? "这些条件能同时满足"
                    : "这些条件绕成圈，不能同时满足");
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawSwitchFrame(canvas, paint, getWidth(), getHeight(), isSelected(), isPressed());
            float cx = scale(24);
            float cy = getHeight() / 2F;
            if (index == 0) {
                drawEdgeArrow(canvas, paint, cx - scale(11), cy, cx + scale(11), cy, 0xff397450);
            } else {
                paint.setColor(0xffa27030);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(scale(2));
                canvas.drawArc(new RectF(cx - scale(11), cy - scale(11), scale(11) + cx, scale(11) + cy),
                        35F, 300F, false, paint);
                drawEdgeArrow(canvas, paint, cx + scale(9), cy - scale(8),
                        cx + scale(11), cy + scale(2), 0xffa27030);
            }
            drawCenteredText(canvas, paint, index == 0 ? "能排好" : "绕成圈",
                    getWidth() * .64F, cy + scale(5), 12F);
        }
    }

    public final class EdgeView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public EdgeView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Each set bit of state slot 1 is one directed edge, tested through
            // GraphPuzzleView.edgeBit for every ordered pair.
            int mask = model.state().optInt(1);
            for (int from = 0; from < actorCount; from++) {
                for (int to = 0; to < actorCount; to++) {
                    if ((GraphPuzzleView.edgeBit(from, to) & mask) == 0) continue;
                    View fromView = actorViews[from];
                    View toView = actorViews[to];
                    // Actor positions are stage coordinates; subtracting this view's own left and
                    // top turns them into local ones. The 38% height aims at the icon rather than
                    // the label.
                    float startX = fromView.getLeft() + fromView.getWidth() / 2F - getLeft();
                    float startY = fromView.getTop() + fromView.getHeight() * .38F - getTop();
                    float endX = toView.getLeft() + toView.getWidth() / 2F - getLeft();
                    float endY = toView.getTop() + toView.getHeight() * .38F - getTop();
                    float dx = endX - startX;
                    float dy = endY - startY;
                    float length = (float) Math.hypot(dx, dy);
                    float ux = dx / length;
                    float uy = dy / length;
                    // Opposite edges are shifted sideways so both stay visible.
                    float offset = (GraphPuzzleView.edgeBit(to, from) & mask) != 0 ? scale(6) : 0;
                    // Both ends are pulled 26 units in from the actor centres so the arrow does
                    // not cover the icons.
                    drawEdgeArrow(canvas, paint, startX + scale(26) * ux - uy * offset,
                            startY + scale(26) * uy + offset * ux, endX - ux * scale(26) - uy * offset,
                            endY - uy * scale(26) + offset * ux, 0xff397450);
                }
            }
        }
    }

    /**
     * Draws one numbered slot per actor. Slot n shows the face whose index is in state slot n+2,
     * and a missing or negative value leaves it empty.
     */
    public final class RailView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public RailView(Context context) {
            super(context);
            setTag("gr363-rail");
        }

        @Override
        public void onDraw(Canvas canvas) {
            float cell = getWidth() / (float) actorCount;
            JSONArray state = model.state();
            for (int index = 0; index < actorCount; index++) {
                float left = index * cell;
                // drawSwitchFrame draws at the origin, so the canvas is shifted into each cell and
                // restored afterwards; the 4-unit shortfall leaves a gap between frames.
                int saved = canvas.save();
                canvas.translate(left, 0);
                drawSwitchFrame(canvas, paint, cell - scale(4), getHeight(), false, false);
                canvas.restoreToCount(saved);
                int actor = state.optInt(index + 2, -1);
                if (actor >= 0) {
                    drawInBounds(canvas, faceIcons[actor], new RectF(scale(5) + left,
                            scale(4), left + cell - scale(9), getHeight() - scale(14)));
                }
                drawCenteredText(canvas, paint, Integer.toString(index + 1),
                        left + cell / 2F - scale(2), getHeight() - scale(3), 9F);
            }
        }
    }
}
