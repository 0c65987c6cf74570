/*
 * Shows a board of two objects and two targets, and turns taps and drags on the object buttons
 * into calls on the PracticeTool model. All displayed state is read back from
 * model.session.values(): slot 0 holds the selected object, slot 1 holds a bit mask with one bit
 * per object, and slots 2 and 3 hold the target each object sits on, negative when it sits on
 * none. Every handler that changes the model then calls refreshState, which updates enabling,
 * hints and selection and requests layout, so onLayout moves each object onto its target or back
 * to the bottom tray. The view also answers coach-hint queries about which child may be hinted,
 * which message to show and how wide it may be.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

public final class DragMatchView extends FrameLayout
        implements IndexCheck, ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    /**
     * Drawn by onDraw under the tray, clipped to the view's rounded corners.
     */
    public final Drawable background;
    public final PracticeTool model;
    /**
     * Shared by the button outlines, the tray and both inner drawables; each user that switches to
     * STROKE switches back to FILL afterwards.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Both arrays are indexed by object or target number 0 and 1; targets are added as children
     * first, so objects stack above them.
     */
    public final ImageButton[] objectButtons = new ImageButton[2];
    public final ImageButton[] targetButtons = new ImageButton[2];
    /**
     * Object whose touch stream is being tracked, or -1 when no gesture is in progress; events for
     * the other object are ignored while it is set.
     */
    public int pressedIndex = -1;
    /**
     * Limit set through accepts(int); Integer.MAX_VALUE means no limit.
     */
    public int maxWidth = Integer.MAX_VALUE;
    /**
     * Snapshot taken at ACTION_DOWN and compared by reference, so any replacement of the session
     * array during a gesture cancels the drag.
     */
    public JSONArray savedValues;
    /**
     * Raw screen coordinates are used because translating the button during the drag would shift
     * view-local coordinates.
     */
    public float downRawX;
    public float downRawY;
    /**
     * Becomes true once the pointer passes touch slop and stays true for the rest of the gesture;
     * on release it decides between a click and a drop.
     */
    public boolean moved;
    public boolean detached;
    public boolean windowFocused = true;

    public DragMatchView(Context context, PracticeTool model) {
        super(context);
        this.model = model;
        setWillNotDraw(false);
        background = new ResourceDrawable(context, model.config.optString("visualBackground183"));
        for (int i = 0; i < 2; i++) {
            // A target click places the object currently selected in slot 0 onto this target.
            targetButtons[i] = createButton(new TargetDrawable(i),
                    model.config.optJSONArray("targetLabels").optString(i));
            targetButtons[i].setTag("ob-target:" + i);
            final int target = i;
            targetButtons[i].setOnClickListener(v -> {
                if (!isInteractive()) {
                    return;
                }
                model.onPlaced(model.session.values().optInt(0), target);
                refreshState();
            });
            // The 1x1 params are placeholders; onLayout sets every child's real bounds directly.
            addView(targetButtons[i], new LayoutParams(1, 1));
        }
        for (int i = 0; i < 2; i++) {
            objectButtons[i] = createButton(new ObjectDrawable(i),
                    model.config.optJSONArray("objectLabels").optString(i));
            objectButtons[i].setTag("ob-item:" + i);
            final int object = i;
            objectButtons[i].setOnClickListener(v -> {
                if (!isInteractive()) {
                    return;
                }
                // In material mode a tap reports a button press instead of selecting the object.
                if (model.getMode().equals("material")) {
                    model.onPressButton(object);
                } else {
                    model.onObjectClicked(object);
                }
                refreshState();
            });
            // The listener consumes every event, so the click listener above only runs through
            // performClick when onDragTouch sees a release without movement.
            objectButtons[i].setOnTouchListener((v, event) -> onDragTouch(object, event));
            addView(objectButtons[i], new LayoutParams(1, 1));
        }
        refreshState();
    }

    /**
     * True when the model's static check judges the current values solved; accepts(View) then
     * refuses hints and getMessage switches to its first message.
     */
    @Override
    public boolean isConfirmStep() {
        return PracticeTool.isSolved(model.config, model.session.values());
    }

    public boolean isInteractive() {
        return model.session.isInteractive() && windowFocused && !detached;
    }

    /**
     * The overridden onDraw adds a gold rounded outline, inset 3dp, only while the button is
     * selected, focused or pressed, 4dp thick when pressed and 2dp otherwise; the ripple
     * background uses corner radii of 18 raw pixels, not scaled by density.
     */
    public ImageButton createButton(Drawable drawable, String contentDescription) {
        AppCompatImageButton button = new AppCompatImageButton(getContext()) {
            @Override
            public void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                if (!isSelected() && !hasFocus() && !isPressed()) {
                    return;
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(getContext().getColor(R.color.zz_fg_gold));
                paint.setStrokeWidth(dp(isPressed() ? 4f : 2f));
                canvas.drawRoundRect(dp(3f), dp(3f),
                        getWidth() - dp(3f), getHeight() - dp(3f), dp(16f), dp(16f), paint);
                // Restores FILL because the paint is shared with the view's other drawing code.
                paint.setStyle(Paint.Style.FILL);
            }
        };
        button.setImageDrawable(drawable);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(5f), dp(5f), dp(5f), dp(5f));
        button.setFocusable(true);
        button.setContentDescription(contentDescription);
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(
                new float[]{18, 18, 18, 18, 18, 18, 18, 18}, null, null));
        shape.getPaint().setColor(Color.WHITE);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(getContext().getColor(R.color.zz_sl_highlight)), null, shape));
        return button;
    }

    /**
     * Undoes any drag translation and pressed state and lets the parent intercept touches again;
     * null slots are skipped.
     */
    public void resetDrag() {
        for (View button : objectButtons) {
            if (button == null) {
                continue;
            }
            button.setTranslationX(0);
            button.setTranslationY(0);
            button.setPressed(false);
        }
        pressedIndex = -1;
        moved = false;
        savedValues = null;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Rounds to whole pixels, e.g. 72dp at density 2.0 gives 144px.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Always returns true, so the button's own touch handling never runs. A gesture starts on
     * ACTION_DOWN; cancel, a second pointer or a changed session array abandons it; moves past
     * slop drag the button; on release a short press becomes a click, and a drag becomes a drop on
     * a target or on the tray.
     */
    public boolean onDragTouch(int index, MotionEvent event) {
        if (!isInteractive()) {
            resetDrag();
            return true;
        }
        int action = event.getActionMasked();
        View button = objectButtons[index];
        if (action == MotionEvent.ACTION_DOWN) {
            pressedIndex = index;
            moved = false;
            savedValues = model.session.values();
            button.setPressed(true);
            button.drawableHotspotChanged(event.getX(), event.getY());
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            if (getParent() != null) {
                // Stops scrolling parents from taking over the move events.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        if (pressedIndex != index) {
            return true;
        }
        if (savedValues != model.session.values()) {
            resetDrag();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1) {
            resetDrag();
            return true;
        }
        float dx = event.getRawX() - downRawX;
        float dy = event.getRawY() - downRawY;
        if (action == MotionEvent.ACTION_MOVE) {
            // The |= keeps moved true even if the finger later returns inside the slop radius.
            moved |= Math.hypot(dx, dy)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (moved) {
                button.setTranslationX(dx);
                button.setTranslationY(dy);
                // Draws the dragged object above the targets and the other object.
                button.bringToFront();
            }
            return true;
        }
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }
        // Read before resetDrag, which clears moved.
        boolean dragged = moved;
        // Release point of the button's centre in this view's coordinates, e.g. left 100, width
        // 144 and dx 250 give 100 + 72 + 250 = 422. It is computed from the layout position plus
        // the finger offset, so it stays valid after resetDrag clears the translation.
        float centerX = button.getLeft() + button.getWidth() / 2f + dx;
        float centerY = button.getTop() + button.getHeight() / 2f + dy;
        resetDrag();
        if (!dragged) {
            button.performClick();
            return true;
        }
        for (int i = 0; i < 2; i++) {
            // Bounds are inclusive; the first target containing the centre wins.
            if (centerX >= targetButtons[i].getLeft() && centerX <= targetButtons[i].getRight()
                    && centerY >= targetButtons[i].getTop()
                    && centerY <= targetButtons[i].getBottom()) {
                model.onPlaced(index, i);
                refreshState();
                return true;
            }
        }
        // Dropped back onto the bottom tray: take the object off its target.
        if (centerX >= 0 && centerX <= getWidth() && centerY >= getHeight() * 0.69f) {
            model.onPlaced(index, -1);
            refreshState();
        }
        return true;
    }

    @Override
    public boolean accepts(int maxWidth) {
        // Non-positive widths mean no limit; false is returned when the limit is unchanged so
        // callers can skip relayout.
        if (maxWidth <= 0) {
            maxWidth = Integer.MAX_VALUE;
        }
        if (maxWidth == this.maxWidth) {
            return false;
        }
        this.maxWidth = maxWidth;
        // The new limit only takes effect in onMeasure, so layout is forced up the tree.
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public boolean accepts(View source) {
        if (!isInteractive() || isConfirmStep()) {
            return false;
        }
        for (int index = 0; index < 2; index++) {
            if (source == objectButtons[index]) {
                if (model.getMode().equals("material")
                        && model.session.values().optInt(1) != 3) {
                    return (model.session.values().optInt(1) & (1 << index)) == 0;
                }
                return !isMatched(index);
            }
        }
        return false;
    }

    @Override
    public String getMessage() {
        if (isConfirmStep()) {
            return "\u90fd\u653e\u597d\u5566\uff0c\u70b9\u4e0b\u65b9\u7ee7\u7eed";
        }
        if (model.getMode().equals("material") && model.session.values().optInt(1) != 3) {
            return "\u5148\u70b9\u7269\u54c1\uff0c\u770b\u770b\u5b83\u600e\u4e48\u53d8";
        }
        if (model.config.optBoolean("retrieval")) {
            return "\u62d6\u52a8\u7269\u54c1\uff0c\u627e\u5b83\u539f\u6765\u7684\u4f4d\u7f6e";
        }
        return "\u62d6\u52a8\u7269\u54c1\uff0c\u653e\u5230\u5bf9\u5e94\u7684\u4f4d\u7f6e";
    }

    @Override
    public TextView getLabel() {
        return BoardUtils.createLabel(this);
    }

    @Override
    public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    /**
     * In retrieval the object's bit in slot 1 decides. Otherwise the object's id in "objects" is
     * compared with its target's id in "targets", e.g. object 1 with slot 3 = 0, objects[1] = 5
     * and targets[0] = 5 is matched; a negative slot is never matched.
     */
    public boolean isMatched(int index) {
        JSONArray values = model.session.values();
        if (model.config.optBoolean("retrieval")) {
            return (values.optInt(1) & (1 << index)) != 0;
        }
        int target = values.optInt(index + 2);
        return target >= 0 && model.config.optJSONArray("objects").optInt(index)
                == model.config.optJSONArray("targets").optInt(target);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // The detached flag feeds isInteractive, so buttons are re-enabled here.
        refreshState();
    }

    @Override
    public void onDetachedFromWindow() {
        // Set before resetDrag so any touch arriving during teardown is ignored.
        detached = true;
        resetDrag();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), dp(18f), dp(18f), Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        background.setBounds(0, 0, getWidth(), getHeight());
        background.draw(canvas);
        paint.setColor(getContext().getColor(R.color.zz_game_paper));
        paint.setAlpha(185);
        canvas.drawRoundRect(getWidth() * 0.04f, getHeight() * 0.69f,
                getWidth() * 0.96f, getHeight() * 0.97f, dp(18f), dp(18f), paint);
        // Alpha goes back to opaque because the paint is shared.
        paint.setAlpha(255);
        canvas.restore();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();
        int buttonSize = Math.max(dp(72f), Math.round(Math.min(width * 0.24f, height * 0.3f)));
        for (int i = 0; i < 2; i++) {
            int centerX = Math.round((i == 0 ? 0.26f : 0.74f) * width);
            targetButtons[i].layout(centerX - Math.round(width * 0.22f), Math.round(height * 0.2f),
                    centerX + Math.round(width * 0.22f), Math.round(height * 0.65f));
        }
        for (int i = 0; i < 2; i++) {
            int target = model.session.values().optInt(i + 2);
            float centerX = (i == 0 ? 0.28f : 0.72f) * width;
            float centerY = height * 0.83f;
            // A placed object moves onto its target unless both visualObservation269 and retrieval
            // are set; in that case it stays in the tray.
            if (target >= 0 && (!model.config.optBoolean("visualObservation269")
                    || !model.config.optBoolean("retrieval"))) {
                centerX = (target == 0 ? 0.26f : 0.74f) * width;
                centerY = height * (model.getMode().equals("leaf")
                        || model.getMode().equals("material") ? 0.425f : 0.47f);
                // Both objects on the same target: spread them apart.
                if (model.session.values().optInt(3 - i) == target) {
                    centerX += (i == 0 ? -1 : 1) * buttonSize * 0.52f;
                }
            }
            // Clamps keep the whole button inside the view, with a 4dp margin at the bottom.
            centerX = Math.max(buttonSize / 2f, Math.min(width - buttonSize / 2f, centerX));
            centerY = Math.max(buttonSize / 2f, Math.min(height - buttonSize / 2f - dp(4f), centerY));
            objectButtons[i].layout(Math.round(centerX - buttonSize / 2f),
                    Math.round(centerY - buttonSize / 2f),
                    Math.round(centerX + buttonSize / 2f),
                    Math.round(centerY + buttonSize / 2f));
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int parent = MeasureSpec.getSize(widthSpec);
        int maxHeight = Math.min(dp(420f), Math.max(dp(240f), Math.round(parent * 0.78f)));
        int width = Math.max(dp(180f), maxWidth);
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                Math.min(maxHeight, width), MeasureSpec.EXACTLY));
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        windowFocused = hasWindowFocus;
        // Losing focus ends any drag so it cannot resume when focus returns.
        if (!hasWindowFocus) {
            resetDrag();
        }
        refreshState();
    }

    public void refreshState() {
        // Runs after every model change: clears a drag that is no longer allowed, syncs enabling,
        // hint gesture and selection, and requests layout, since object positions depend on the
        // session values.
        if (!isInteractive()) {
            resetDrag();
        }
        for (int i = 0; i < 2; i++) {
            objectButtons[i].setEnabled(isInteractive());
            targetButtons[i].setEnabled(isInteractive());
            // Material-mode objects whose bit in slot 1 is still clear are hinted as taps; all
            // others as drags.
            ViewCoachHint.setGesture(objectButtons[i], model.getMode().equals("material")
                    && (model.session.values().optInt(1) & (1 << i)) == 0 ? "tap" : "drag");
            objectButtons[i].setSelected(model.session.values().optInt(0) == i);
            objectButtons[i].invalidate();
            targetButtons[i].invalidate();
        }
        requestLayout();
        invalidate();
    }

    /**
     * Draws one object's picture from objectPictures190. In material mode an object with id 0
     * whose bit in slot 1 is set is squashed to half height about its centre. With
     * visualObservation269 and retrieval both set, objects without their bit are faded to alpha
     * 170, and objects with it get a green circle with a tick in the top-right corner.
     */
    public final class ObjectDrawable extends Drawable {
        public final int index;
        public final Drawable picture;

        public ObjectDrawable(int index) {
            this.index = index;
            picture = new ResourceDrawable(getContext(),
                    model.config.optJSONArray("objectPictures190").optString(index));
        }

        @Override
        public void setAlpha(int alpha) {
            picture.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            picture.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            if (model.getMode().equals("material")
                    && model.config.optJSONArray("objects").optInt(index) == 0
                    && (model.session.values().optInt(1) & (1 << index)) != 0) {
                canvas.scale(1f, 0.5f, bounds.exactCenterX(), bounds.exactCenterY());
            }
            boolean retrieval = model.config.optBoolean("visualObservation269")
                    && model.config.optBoolean("retrieval");
            boolean selected = (model.session.values().optInt(1) & (1 << index)) != 0;
            picture.setAlpha(retrieval && !selected ? 170 : 255);
            picture.setBounds(bounds);
            picture.draw(canvas);
            canvas.restore();
            if (!retrieval || !selected) {
                return;
            }
            float markRadius = dp(9f);
            float markX = bounds.right - markRadius;
            float markY = bounds.top + markRadius;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            canvas.drawCircle(markX, markY, markRadius, paint);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2f));
            canvas.drawLine(markX - markRadius * 0.5f, markY,
                    markX - markRadius * 0.1f, markY + markRadius * 0.35f, paint);
            canvas.drawLine(markX - markRadius * 0.1f, markY + markRadius * 0.35f,
                    markX + markRadius * 0.55f, markY - markRadius * 0.4f, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Draws one target's picture from targetPictures190 and, in storage mode only, a marker from
     * markerPictures190 on a paper plate at the top centre. In leaf and material modes the picture
     * is shrunk to onLayout's button size minus 10dp, computed from the outer view's size, and
     * faded to alpha 100.
     */
    public final class TargetDrawable extends Drawable {
        public final int index;
        public final Drawable picture;
        public final Drawable marker;

        public TargetDrawable(int index) {
            this.index = index;
            picture = new ResourceDrawable(getContext(),
                    model.config.optJSONArray("targetPictures190").optString(index));
            marker = model.getMode().equals("storage")
                    ? new ResourceDrawable(getContext(), model.config.optJSONArray("markerPictures190")
                    .optString(index)) : null;
        }

        @Override
        public void setAlpha(int alpha) {
            picture.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            picture.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (model.getMode().equals("leaf") || model.getMode().equals("material")) {
                int size = Math.max(dp(72f), Math.round(Math.min(
                        getWidth() * 0.24f, getHeight() * 0.3f))) - dp(10f);
                picture.setBounds(
                        Math.round(bounds.exactCenterX() - size / 2f),
                        Math.round(bounds.exactCenterY() - size / 2f),
                        Math.round(bounds.exactCenterX() + size / 2f),
                        Math.round(bounds.exactCenterY() + size / 2f));
                picture.setAlpha(100);
            } else {
                picture.setBounds(bounds);
            }
            picture.draw(canvas);
            if (marker == null) {
                return;
            }
            // Plate and marker scale with 32% of the target's shorter side; the plate extends 0.62
            // sizes each side of centre, slightly wider than the marker.
            int markerSize = Math.round(Math.min(bounds.width(), bounds.height()) * 0.32f);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(bounds.exactCenterX() - markerSize * 0.62f,
                    bounds.top + markerSize * 0.05f,
                    bounds.exactCenterX() + markerSize * 0.62f,
                    bounds.top + markerSize * 1.25f,
                    markerSize * 0.15f, markerSize * 0.15f, paint);
            marker.setBounds(Math.round(bounds.exactCenterX() - markerSize / 2f),
                    Math.round(bounds.top + markerSize * 0.15f),
                    Math.round(bounds.exactCenterX() + markerSize / 2f),
                    Math.round(bounds.top + markerSize * 1.15f));
            marker.draw(canvas);
        }
    }
}
