/*
 * Shows a route whose points are read from routeJson's "path", given as percentages of an inset
 * area, and lets a single finger drag along it. Progress itself is held by the TraceProgress
 * owner. During a drag, trackFinger only moves currentIndex. On lift, a forward move is proposed
 * through tryAdvanceTo, while a drag that strayed or a touch that started too far away is reported
 * through onTapCancelled. Losing window focus, detaching, resizing, multi-touch, or a change of
 * the owner's progress during a drag all end the drag through reset. onDraw rebuilds the road, the
 * travelled part, the goal and the pet each frame, and the HintTarget methods expose route points
 * for coach hints.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FlowController extends View implements ViewCoachHint.HintTarget {

    /**
     * The owner of route progress. The view reads value and isInteractive, and reports drag
     * results only through tryAdvanceTo and onTapCancelled.
     */
    public interface TraceProgress {
        int value();

        boolean isFinished();

        boolean isInteractive();

        boolean tryAdvanceTo(int value);

        void onTapCancelled(boolean longPress);
    }
    // Source rectangles inside the 1254x1254 sprite sheet.
    public static final int[][] spriteRects = {{162,44,533,613},{726,43,1133,614},{44,632,608,1197},{645,632,1209,1197}};
    /**
     * Static and shared by all instances. It is decoded by the first constructor call, and
     * drawSprite draws nothing while it is null.
     */
    public static Bitmap sprites;
    /**
     * pointX, pointY and lastIndex read "path" from this without checks, so the route is expected
     * to pass isValidTrace.
     */
    public final JSONObject routeJson;
    public final TraceProgress progress;
    public final float density;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path routePath = new Path();
    public final Path traveledPath = new Path();
    public final RectF bounds = new RectF();
    public final int grassColor;
    public final int grassLightColor;
    public final int edgeColor;
    public final int roadColor;
    public final int accentColor;
    public final int glowColor;
    public final int warningColor;
    /**
     * currentIndex is the furthest path index reached in the current drag. startProgress is the
     * owner's value when the drag began.
     */
    public int currentIndex;
    public int startProgress;
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public float lastX, lastY;
    public boolean dragging;
    public boolean offRoute;
    /**
     * windowFocused and detached both feed isInteractive, so touches are refused while unfocused
     * or detached.
     */
    public boolean windowFocused = true;
    public boolean detached;

    public FlowController(Context context, JSONObject routeJson, TraceProgress progress) {
        super(context);
        this.routeJson = routeJson;
        this.progress = progress;
        density = getResources().getDisplayMetrics().density;
        grassColor = context.getColor(R.color.zz_trace_grass);
        grassLightColor = context.getColor(R.color.zz_trace_grass_light);
        edgeColor = context.getColor(R.color.zz_trace_edge);
        roadColor = context.getColor(R.color.zz_trace_road);
        accentColor = context.getColor(R.color.zz_feeling_accent);
        glowColor = context.getColor(R.color.zz_trace_glow);
        warningColor = context.getColor(R.color.zz_trace_warning);
        // Decoded only while the shared bitmap is still null, so later views reuse it.
        if (sprites == null) sprites = BitmapFactory.decodeResource(getResources(), R.drawable.zz_trace_objects_v36);
        setTag("trace-scene");
        setFocusable(true);
        setClickable(true);
        ViewCoachHint.setGesture(this, "route");
        updateAccessibility();
    }

    public static boolean isValidTrace(JSONObject route) {
        // Rejects a null route, a route whose kind is not "trace", and a route with either
        // visualHands flag set.
        if (route == null || !"trace".equals(route.optString("kind")) || route.optBoolean("visualHands230") || route.optBoolean("visualHands316")) return false;
        JSONArray path = route.optJSONArray("path");
        // Requires at least two points and a tolerance of at least 1.
        if (path == null || path.length() < 2 || route.optInt("tolerance") < 1) return false;
        for (int i = 0; i < path.length(); i++) {
            JSONArray point = path.optJSONArray(i);
            // The two fallbacks catch missing or non-numeric coordinates. For a point [50, "x"],
            // optDouble(1, -1) gives -1, which fails the "< 0" test. A valid coordinate must lie
            // in 0..100 inclusive.
            if (point == null || point.length() != 2 || point.optDouble(0, -1) < 0
                    || point.optDouble(0, 101) > 100 || point.optDouble(1, -1) < 0
                    || point.optDouble(1, 101) > 100) return false;
        }
        return true;
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is 0.9 times the width, clamped to 250..500 dp. At density 2, a width of 400
        // px gives 360 px, which is raised to 500 px; a width of 1000 px gives 900 px, which is
        // kept.
        setMeasuredDimension(width, Math.round(Math.max(dp(250), Math.min(dp(500), width * 0.90f))));
    }

    @Override public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A drag in progress holds pixel positions that no longer match the rescaled route, so it
        // is dropped.
        if (width != oldWidth || height != oldHeight) reset();
        float padding = dp(12);
        // The percentages map into this 12 dp inset, so points at 0 or 100 stay off the rounded
        // edge.
        bounds.set(padding, padding, width - padding, height - padding);
    }

    private float dp(float value) { return value * density; }

    @Override public boolean performClick() { super.performClick(); return true; }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Ends any drag if touches are not allowed now, or if the owner's progress moved away from
        // the value the drag started from.
        if (!isInteractive() || (dragging && progress.value() != startProgress)) {
            reset();
            return true;
        }
        // Only single-finger gestures are traced; a cancel or a second finger aborts.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) {
            reset();
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            reset();
            currentIndex = startProgress = progress.value();
            // The touch must land within max(24 dp, tolerance) of the current point. At density 3
            // with a 30 px tolerance, the radius is 72 px. A touch outside it reports a cancelled
            // tap and starts no drag.
            if (Math.hypot(x - pointX(startProgress), y - pointY(startProgress))
                    > Math.max(dp(24), tolerancePx())) {
                progress.onTapCancelled(true);
                return true;
            }
            activePointerId = event.getPointerId(0);
            dragging = true;
            // The motion vector starts from the route point, not from the finger, so the first
            // move is measured from the point.
            lastX = pointX(startProgress);
            lastY = pointY(startProgress);
            setPressed(true);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
            return true;
        }
        // Ignores events from a pointer other than the one that started the drag, and all events
        // when no drag is active.
        if (activePointerId < 0 || event.getPointerId(0) != activePointerId) return true;
        if (action == MotionEvent.ACTION_MOVE) { trackFinger(x, y); return true; }
        if (action == MotionEvent.ACTION_UP) {
            trackFinger(x, y);
            // Captured before reset, which clears both currentIndex's drag context and offRoute.
            int requested = currentIndex;
            boolean cancelled = offRoute;
            reset();
            // Only forward movement is proposed, and the owner decides whether to accept it. A
            // drag that reached nothing new but strayed off the route is reported as cancelled
            // instead.
            if (requested > startProgress) {
                progress.tryAdvanceTo(requested); updateAccessibility();
            } else if (cancelled) {
                progress.onTapCancelled(true);
            }
            performClick();
        }
        return true;
    }

    private boolean isInteractive() { return windowFocused && !detached && progress.isInteractive(); }

    public void reset() {
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        dragging = false;
        offRoute = false;
        setPressed(false);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    @Override
    public PointF getOffset() {
        return TouchUtils.getStartPoint(this);
    }

    @Override
    public View getView() {
        // Returning null hides the hint target while touches are blocked or once the last point is
        // reached.
        return isInteractive() && progress.value() < lastIndex() ? this : null;
    }

    // Interpolates along the route from the current progress up to three points ahead.
    @Override
    public PointF getPointAt(float progress) {
        int start = this.progress.value();
        // Spans from the current progress to at most three points ahead. With value 2, lastIndex
        // 10 and progress 0.5, position = 2 + 3 × 0.5 = 3.5, so the result is the midpoint of
        // points 3 and 4. Near the end, the span shrinks to the points that are left.
        float position = start + (Math.min(lastIndex(), start + 3) - start) * progress;
        int before = Math.min(lastIndex(), (int) position);
        int after = Math.min(lastIndex(), before + 1);
        float fraction = position - before;
        return new PointF(pointX(before) + (pointX(after) - pointX(before)) * fraction,
                pointY(before) + (pointY(after) - pointY(before)) * fraction);
    }

    @Override
    public PointF getLeadPoint() {
        // Returns the point three ahead of the current progress, clamped to the last point.
        return pointAt(Math.min(lastIndex(), progress.value() + 3));
    }

    @Override
    public PointF getTrailPoint(float progress) {
        return TouchUtils.getPoint(this, progress);
    }

    @Override
    public boolean isActive() {
        return TouchUtils.isPressed(this);
    }

    @Override
    public boolean isAnimated() {
        return TouchUtils.isLongPress(this);
    }

    @Override
    public void perform() {
        TouchUtils.clearGesture(this);
    }

    /**
     * detached is set before reset so that isInteractive refuses any later touches.
     */
    @Override public void onDetachedFromWindow() { detached = true; reset(); super.onDetachedFromWindow(); }

    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; updateAccessibility(); }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        if (!hasFocus) reset();
        updateAccessibility();
    }

    /**
     * Rereads the path on each call, which happens many times per frame in onDraw.
     */
    public final int lastIndex() { return routeJson.optJSONArray("path").length() - 1; }
    private float pointX(int index) {
        JSONArray point = routeJson.optJSONArray("path").optJSONArray(index);
        // The percentage maps into bounds: with left 24 and width 552, x = 50 gives 24 + 276 = 300
        // px.
        return bounds.left + (float)point.optDouble(0) * bounds.width() / 100f;
    }

    private float pointY(int index) {
        JSONArray point = routeJson.optJSONArray("path").optJSONArray(index);
        return bounds.top + (float)point.optDouble(1) * bounds.height() / 100f;
    }

    // Advances along the route while the finger's movement projects close enough onto the next points;
    // flags the drag as off route once the finger strays too far from the reached point.
    public final void trackFinger(float x, float y) {
        // Once off the route, the drag stops advancing until reset.
        if (offRoute) return;
        float vx = x - lastX, vy = y - lastY;
        // This is the squared length, so dividing a dot product by it gives the fraction along the
        // move vector, with 1 at the finger.
        float length = vx * vx + vy * vy;
        int maximum = currentIndex;
        float previous = -0.01f;
        // A zero-length move skips the loop and leaves currentIndex unchanged.
        while (maximum < lastIndex() && length > 0) {
            int next = maximum + 1;
            // Example: with the last position at (100, 100), the finger at (200, 100) and the next
            // point at (150, 105), the vector is (100, 0) and length is 10000. The projection is
            // 5000 / 10000 = 0.5, its foot is (150, 100), and the distance is 5 px.
            float projection = ((pointX(next) - lastX) * vx + (pointY(next) - lastY) * vy) / length;
            float px = lastX + projection * vx, py = lastY + projection * vy;
            // A point is taken only when its projection does not decrease, lies in 0..1.02, and is
            // within 0.6 tolerance of the move line. With a 36 px tolerance the limit is 21.6 px,
            // so the 5 px example advances.
            if (projection < previous || projection < 0 || projection > 1.02f
                    || Math.hypot(px - pointX(next), py - pointY(next)) > tolerancePx() * 0.60f) break;
            maximum = next;
            previous = projection;
        }
        currentIndex = maximum;
        // The drag is marked off route when the finger is more than 1.6 tolerances from the
        // furthest point reached.
        if (Math.hypot(x - pointX(currentIndex), y - pointY(currentIndex)) > tolerancePx() * 1.60f) {
            offRoute = true;
        }
        lastX = x;
        lastY = y;
        invalidate();
    }

    private float tolerancePx() {
        // The tolerance is a percentage of the shorter side of bounds: 600x500 bounds with
        // tolerance 6 gives 30 px.
        return Math.min(bounds.width(), bounds.height()) * routeJson.optInt("tolerance") / 100f;
    }

    @Override public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // A vertical gradient from the light grass color at the top to the grass color at the
        // bottom. The shader is cleared right after so it does not tint the later shapes.
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), grassLightColor, grassColor, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(22), dp(22), paint);
        paint.setShader(null);
        paint.setColor(grassColor);
        // Eight tufts alternate between 7% and 94% of the height.
        for (int i = 0; i < 8; i++) {
            float x = getWidth() * (i + 0.5f) / 8f, y = getHeight() * (i % 2 == 0 ? 0.07f : 0.94f);
            canvas.drawOval(x - dp(8), y - dp(3), x + dp(8), y + dp(3), paint);
        }
        // The path is rebuilt each frame because bounds, and with them the pixel positions, may
        // change.
        routePath.rewind();
        for (int i = 0; i <= lastIndex(); i++) {
            Path target = routePath;
            float x = pointX(i), y = pointY(i);
            if (i == 0) target.moveTo(x, y); else target.lineTo(x, y);
        }
        float tolerance = tolerancePx();
        // The edge stroke is 0.22 tolerance wider than the road, so it shows as a border of 0.11
        // tolerance on each side.
        strokePath(canvas, routePath, edgeColor, tolerance * 2.12f);
        strokePath(canvas, routePath, roadColor, tolerance * 1.9f);
        // During a drag, the unconfirmed currentIndex is shown. Otherwise the owner's stored
        // progress is shown.
        int drawn = dragging ? currentIndex : progress.value();
        traveledPath.rewind();
        for (int i = 0; i <= drawn; i++) {
            Path target = traveledPath;
            float x = pointX(i), y = pointY(i);
            if (i == 0) target.moveTo(x, y); else target.lineTo(x, y);
        }
        strokePath(canvas, traveledPath, accentColor, Math.max(dp(3), tolerance * 0.18f));
        paint.setColor(glowColor);
        // A dot goes on every fourth point ahead of the drawn one, starting at index 1 or later;
        // the last point gets the goal sprite instead.
        for (int i = Math.max(drawn + 1, 1); i < lastIndex(); i += 4) {
            canvas.drawCircle(pointX(i), pointY(i), Math.max(dp(2), tolerance * 0.10f), paint);
        }
        boolean complete = drawn == lastIndex();
        float markerSize = Math.min(dp(88), Math.min(getWidth(), getHeight()) * 0.24f);
        float markerRadius = markerSize * 0.5f;
        // Goal sprite 3 when complete, else 2. The center is clamped so that the whole marker
        // stays inside the view.
        drawSprite(canvas, complete ? 3 : 2, Math.max(markerRadius,
                Math.min(getWidth() - markerRadius, pointX(lastIndex()))),
                Math.max(markerRadius, Math.min(getHeight() - markerRadius,
                        pointY(lastIndex()))), markerSize, markerSize, false);
        float petSize = Math.min(dp(78), Math.min(getWidth(), getHeight()) * 0.23f);
        float petX = pointX(drawn), petY = pointY(drawn);
        paint.setColor(offRoute ? warningColor : glowColor);
        // The halo uses the warning color while off route. It is stronger during a drag.
        paint.setAlpha(dragging ? 145 : 90);
        canvas.drawCircle(petX, petY, Math.max(dp(24), tolerance * 0.90f), paint);
        // drawSprite draws with this paint, so a leftover alpha would fade the bitmap.
        paint.setAlpha(255);
        // Mirrors the pet when the point two ahead lies to the left, so it faces its direction of
        // travel.
        boolean mirrored = drawn < lastIndex() && pointX(Math.min(lastIndex(), drawn + 2)) < pointX(drawn);
        float drawCenterX = petX;
        // Raised by 13% of its size and clamped so that the sprite stays inside the view
        // vertically.
        float drawCenterY = Math.max(petSize * 0.5f, Math.min(getHeight() - petSize * 0.5f,
                petY - petSize * 0.13f));
        drawSprite(canvas, complete ? 1 : 0, drawCenterX, drawCenterY,
                petSize * 0.80f, petSize, mirrored);
        if (complete) {
            paint.setColor(glowColor);
            paint.setStrokeWidth(dp(2));
            // Five sparkles at 72 degree steps (0.4π) on an ellipse around the pet.
            for (int i = 0; i < 5; i++) {
                double rotation = i * Math.PI * 0.4;
                float x = petX + (float)Math.cos(rotation) * petSize * 0.65f;
                float y = drawCenterY + (float)Math.sin(rotation) * petSize * 0.60f;
                canvas.drawLine(x - dp(3), y, x + dp(3), y, paint);
                canvas.drawLine(x, y - dp(3), x, y + dp(3), paint);
            }
        }
    }

    public final void strokePath(Canvas canvas, Path path, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawPath(path, paint);
        // Restores FILL because the callers draw fills with the same paint next.
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawSprite(Canvas canvas, int index, float x, float y, float width, float height, boolean mirrored) {
        if (sprites == null) return;
        int[] source = spriteRects[index];
        // Scales the reference rectangle to the decoded bitmap's real size. If the bitmap decodes
        // 627 px wide, left 162 becomes 81.
        Rect src = new Rect(Math.round(source[0] * sprites.getWidth() / 1254f),
                Math.round(source[1] * sprites.getHeight() / 1254f),
                Math.round(source[2] * sprites.getWidth() / 1254f),
                Math.round(source[3] * sprites.getHeight() / 1254f));
        // Fits the sprite inside the width by height box while keeping its aspect ratio, centered
        // on (x, y).
        float scale = Math.min(width / src.width(), height / src.height());
        float drawWidth = src.width() * scale, drawHeight = src.height() * scale;
        canvas.save();
        // Flips horizontally around the sprite's center, so the position stays the same.
        if (mirrored) canvas.scale(-1f, 1f, x, y);
        canvas.drawBitmap(sprites, src, new RectF(x - drawWidth / 2f, y - drawHeight / 2f,
                x + drawWidth / 2f, y + drawHeight / 2f), paint);
        canvas.restore();
    }

    public void updateAccessibility() {
        // Also ends a stale drag, so a focus or progress change coming through here cannot leave a
        // drag running.
        if (dragging && (!isInteractive() || progress.value() != startProgress)) reset();
        setContentDescription(getContext().getString(R.string.zz_trace_access, progress.value(), lastIndex()));
        invalidate();
    }

    public PointF pointAt(int index) {
        return new PointF(pointX(index), pointY(index));
    }
}
