/*
 * Draws a fixed diagram of four node images and up to three arrows, scaled from a 300x180 design
 * space and centred in the view. Bits 0, 1 and 2 of flags each turn on one arrow and add one
 * accessibility description. While a listener is set, each position whose bit is clear shows a
 * plus marker. onTouchEvent turns a tap on a marker into a callback, using hitTestNode, which
 * undoes the same scale and centring that onDraw applies.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.json.JSONObject;

/**
 * Diagram of four nodes joined by up to three arrows; while a listener is set,
 * each missing link shows a tappable marker.
 */
public final class ModelDiagramView extends View {
    private static final float BASE_WIDTH = 300f;
    private static final float BASE_HEIGHT = 180f;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int flags;
    /**
     * Marker centres in design units, one per flag bit; both hitTestNode and the marker drawing
     * index them by bit number.
     */
    public final float[][] nodePositions = {{95, 50}, {205, 50}, {100, 118}};
    public final Drawable[] nodeDrawables = new Drawable[4];
    /**
     * When null, no markers are drawn and touches go to the default View handling.
     */
    public OnNodeClickListener listener;
    public int pressedNode = -1;
    public float touchDownX;
    public float touchDownY;

    public interface OnNodeClickListener {
        void onNodeSelected(int index);
    }

    public ModelDiagramView(Context context, JSONObject activity, int flags) {
        super(context);
        this.flags = flags;
        setTag("md-diagram");
        StringBuilder description = new StringBuilder(
                activity.optString("modelCaption"));
        // Each set bit appends its entry from modelDescriptions, which must be present whenever
        // any bit is set; flags 5, for example, adds entries 0 and 2.
        for (int i = 0; i < 3; i++) {
            if ((flags & (1 << i)) != 0) {
                description.append("。 ")
                        .append(activity.optJSONArray("modelDescriptions").optString(i));
            }
        }
        setContentDescription(description);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        for (int i = 0; i < nodeDrawables.length; i++) {
            nodeDrawables[i] = new ResourceDrawable(context, "v335:node:" + i);
        }
    }

    public void drawArrow(Canvas canvas, float x1, float y1, float x2, float y2) {
        paint.setColor(0xFF315F4B);
        paint.setStrokeWidth(3);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // The head is two 9-unit strokes drawn back from the tip at 0.5 radians either side of the
        // line's direction.
        canvas.drawLine(x2, y2, x2 - (float) Math.cos(angle - 0.5) * 9,
                y2 - (float) Math.sin(angle - 0.5) * 9, paint);
        canvas.drawLine(x2, y2, x2 - (float) Math.cos(angle + 0.5) * 9,
                y2 - (float) Math.sin(angle + 0.5) * 9, paint);
    }

    public int hitTestNode(float x, float y) {
        float scale = Math.min((float) getWidth() / BASE_WIDTH, (float) getHeight() / BASE_HEIGHT);
        // A view with zero width or height gives scale 0, which would divide by zero below.
        if (scale <= 0) {
            return -1;
        }
        // Inverts onDraw's centring and scale: in a 600x180 view the scale is 1 and x is offset by
        // 150, so a touch at x 245 maps to 95, the first marker.
        float localX = (x - (getWidth() - BASE_WIDTH * scale) / 2f) / scale;
        float localY = (y - (getHeight() - BASE_HEIGHT * scale) / 2f) / scale;
        for (int i = 0; i < 3; i++) {
            float[] position = nodePositions[i];
            // A hit is anything within 27 design units of a marker centre, and the lowest index
            // wins.
            if (Math.hypot(localX - position[0], localY - position[1]) < 27) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Taking the smaller ratio keeps the aspect ratio, and the leftover space is split evenly
        // on both sides.
        float scale = Math.min((float) getWidth() / BASE_WIDTH, (float) getHeight() / BASE_HEIGHT);
        canvas.translate((getWidth() - BASE_WIDTH * scale) / 2f,
                (getHeight() - BASE_HEIGHT * scale) / 2f);
        canvas.scale(scale, scale);
        drawNode(canvas, 0, 5, 5, 70, 96);
        drawNode(canvas, 1, 120, 12, 183, 90);
        drawNode(canvas, 2, 225, 5, 294, 96);
        drawNode(canvas, 3, 5, 108, 72, 178);
        if ((flags & 1) != 0) {
            drawArrow(canvas, 76, 50, 112, 50);
        }
        if ((flags & 2) != 0) {
            drawArrow(canvas, 190, 50, 220, 50);
        }
        if ((flags & 4) != 0) {
            drawArrow(canvas, 78, 139, 126, 97);
        }
        if (listener != null) {
            for (int i = 0; i < 3; i++) {
                if ((flags & (1 << i)) != 0) {
                    continue;
                }
                float[] position = nodePositions[i];
                float x = position[0];
                float y = position[1];
                paint.setColor(0xFFE1EDD6);
                canvas.drawCircle(x, y, 13, paint);
                paint.setColor(0xFF386748);
                paint.setStrokeWidth(2);
                canvas.drawLine(x - 5, y, x + 5, y, paint);
                canvas.drawLine(x, y - 5, x, y + 5, paint);
            }
        }
        canvas.restore();
    }

    public void drawNode(Canvas canvas, int index, int l, int t, int r, int b) {
        nodeDrawables[index].setBounds(l, t, r, b);
        nodeDrawables[index].draw(canvas);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedNode = hitTestNode(event.getX(), event.getY());
                touchDownX = event.getX();
                touchDownY = event.getY();
                // Returning false for a touch off every marker declines the gesture, so none of
                // its later events arrive here.
                return pressedNode >= 0;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                pressedNode = -1;
                return true;
            case MotionEvent.ACTION_MOVE:
                // A second pointer, or movement past the touch slop, cancels the tap while the
                // gesture stays consumed.
                if (event.getPointerCount() > 1
                        || Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    pressedNode = -1;
                }
                return true;
            case MotionEvent.ACTION_UP:
                int released = pressedNode;
                pressedNode = -1;
                // The tap fires only if the release lands on the same marker as the press, with a
                // single pointer; performClick runs first so that click listeners and
                // accessibility events see it.
                if (released >= 0 && event.getPointerCount() <= 1
                        && hitTestNode(event.getX(), event.getY()) == released) {
                    performClick();
                    listener.onNodeSelected(released);
                }
                return true;
            default:
                // A second pointer cancels the pending tap.
                if (event.getPointerCount() > 1) {
                    pressedNode = -1;
                }
                return true;
        }
    }
}
