/*
 * A tall, fixed-height map of 24 level nodes, laid out as four rows of six, drawn over stacked
 * tile bitmaps with a banner per row and a mascot beside the current node. nodeX and nodeY, via
 * rowY, turn a node index into pixel coordinates, and drawing, hit-testing and scrollYForLevel all
 * share that mapping. setProgress supplies the time and current index that decide which nodes look
 * unlocked or current. Touch handling records a pressed node on down and reports a click only when
 * the finger lifts on that same node. One Paint and one RectF are reused by every draw helper, so
 * each helper sets the colour it needs and puts the style back to FILL after stroking.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.bravavia.zanzan.R;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

public final class ZzWorldAtlasView extends View {
    public interface OnNodeClickListener {
        void onNodeClick(int index);
    }

    /**
     * NODE_COUNT equals four rows of six columns, matching the shapes of columnRatios and
     * rowOffsets; MAP_HEIGHT is four ROW_HEIGHTs (4 × 820). The height values are in dp and are
     * multiplied by density wherever they are used.
     */
    public static final int NODE_COUNT = 24;
    public static final float ROW_HEIGHT = 820f;
    public static final float MAP_HEIGHT = 3280f;
    public static final float ROW_PADDING = 70f;

    /**
     * Shared by all draw helpers; shaders and shadow layers are cleared right after use so they do
     * not leak into later shapes.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path path = new Path();
    public final RectF rect = new RectF();
    /**
     * Each of the six tiles is stretched into an equal horizontal band of the view's full height.
     */
    public final Bitmap[] tiles = new Bitmap[6];
    /**
     * Icons are picked by index modulo 14, so nodes 14 to 23 reuse icons 0 to 9.
     */
    public final Drawable[] topicIcons = new Drawable[14];
    public final Bitmap mascot;
    /**
     * One colour per node index, used only while that node is unlocked.
     */
    public final int[] nodeColors = {
            0xFF4C9B59, 0xFF269DC2, 0xFF7356D9, 0xFFDC8A3C, 0xFFDB6D75, 0xFF66A8D8,
            0xFF69A34D, 0xFF78A7CC, 0xFF9D68C2, 0xFFDC7E9A, 0xFFD69B4F, 0xFF378EAC,
            0xFF75818D, 0xFF4C83C4, 0xFFA7654C, 0xFFD1944D, 0xFFD26E71, 0xFFE28C4E,
            0xFFB3523F, 0xFF398F9C, 0xFF8072B7, 0xFFD75B68, 0xFF4C9B72, 0xFFD3789B
    };

    /**
     * Vertical dp offset of each column inside its row; it shrinks from 704 to 104, so column 0
     * sits lowest and the path climbs upward through a row.
     */
    public static final float[] rowOffsets = {704f, 584f, 464f, 344f, 224f, 104f};
    /**
     * Horizontal position of each node as a fraction of view width, indexed [row][column].
     */
    public static final float[][] columnRatios = {
            {0.52f, 0.36f, 0.62f, 0.45f, 0.62f, 0.55f},
            {0.38f, 0.63f, 0.40f, 0.62f, 0.42f, 0.61f},
            {0.40f, 0.62f, 0.42f, 0.61f, 0.43f, 0.60f},
            {0.50f, 0.61f, 0.41f, 0.60f, 0.42f, 0.54f}
    };

    public final float density;
    /**
     * Pixels reserved above the topmost row; it starts at 170dp and setTopClearance keeps it at
     * least 140dp.
     */
    public int topClearance;
    public long progressTime;
    public int currentIndex;
    /**
     * -1 means no node is currently held down.
     */
    public int pressedIndex = -1;
    public OnNodeClickListener listener;

    public ZzWorldAtlasView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        topClearance = Math.round(170f * density);
        // Lets onDraw run for this View.
        setWillNotDraw(false);
        setFocusable(false);
        setContentDescription(context.getString(R.string.zz_world_atlas_description));

        int[] tileRes = new int[]{
                R.drawable.zz_world_atlas_tile_0,
                R.drawable.zz_world_atlas_tile_1,
                R.drawable.zz_world_atlas_tile_2,
                R.drawable.zz_world_atlas_tile_3,
                R.drawable.zz_world_atlas_tile_4,
                R.drawable.zz_world_atlas_tile_5
        };
        for (int i = 0; i < tiles.length; i++) tiles[i] = BitmapFactory.decodeResource(getResources(), tileRes[i]);
        mascot = BitmapFactory.decodeResource(getResources(), R.drawable.zz_world_mascot);
        int[] topicRes = new int[]{
                R.drawable.zz_world_topic_0,
                R.drawable.zz_world_topic_1,
                R.drawable.zz_world_topic_2,
                R.drawable.zz_world_topic_3,
                R.drawable.zz_world_topic_4,
                R.drawable.zz_world_topic_5,
                R.drawable.zz_world_topic_6,
                R.drawable.zz_world_topic_7,
                R.drawable.zz_world_topic_8,
                R.drawable.zz_world_topic_9,
                R.drawable.zz_world_topic_10,
                R.drawable.zz_world_topic_11,
                R.drawable.zz_world_topic_12,
                R.drawable.zz_world_topic_13
        };
        for (int i = 0; i < topicIcons.length; i++) {
            topicIcons[i] = ContextCompat.getDrawable(context, topicRes[i]);
        }
    }

    /**
     * Negative times are clamped to 0 and the index is clamped through WorldThemes before the
     * redraw.
     */
    public void setProgress(long testedMillis, int currentThemeIndex) {
        progressTime = Math.max(0L, testedMillis);
        currentIndex = WorldThemes.clampThemeIndex(currentThemeIndex);
        invalidate();
    }

    /**
     * Returns the node's centre Y in view pixels, topClearance included. For example, at density 2
     * with 340px clearance, node 0 gives 340 + 2×3×820 + 2×704 = 6668.
     */
    public int scrollYForLevel(int nodeIndex) {
        return Math.round(nodeY(WorldThemes.clampThemeIndex(nodeIndex)));
    }

    public void setListener(OnNodeClickListener listener) {
        this.listener = listener;
    }

    public void setTopClearance(int px) {
        // Height depends on this value, so a real change needs requestLayout as well as a redraw;
        // equal values do nothing.
        int next = Math.max(Math.round(140f * density), px);
        if (topClearance != next) {
            topClearance = next;
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Width is taken straight from the spec whatever its mode; height is fixed by clearance
        // plus map and padding, so the parent is expected to scroll.
        setMeasuredDimension(width, Math.round(topClearance + (MAP_HEIGHT + ROW_PADDING) * density));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < tiles.length; i++) {
            // Band edges come from i/6 of the height and are rounded, so neighbouring bands share
            // an exact edge with no gap.
            float top = Math.round(getHeight() * i / (float) tiles.length);
            float bottom = Math.round(getHeight() * (i + 1) / (float) tiles.length);
            canvas.drawBitmap(tiles[i], null, new RectF(0, top, getWidth(), bottom), paint);
        }
        // The gradient sits over the tiles and darkens only the outer 9% on each side.
        drawBackgroundGradient(canvas);
        // Each banner shows the chapter name of its row's first node (row × 6).
        for (int row = 0; row < 4; row++) drawTopicBanner(canvas, row);
        // Nodes are drawn in index order, so later nodes overlap earlier ones, and the mascot is
        // drawn over all of them.
        for (int i = 0; i < NODE_COUNT; i++) drawNode(canvas, i, nodeX(i), nodeY(i));
        drawMascot(canvas);
    }

    public final void drawBackgroundGradient(Canvas canvas) {
        Shader shader = new LinearGradient(0, 0, getWidth(), 0,
                new int[]{0x420B4325, 0x00000000, 0x00000000, 0x420B4325},
                new float[]{0f, 0.09f, 0.91f, 1f}, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
    }

    public final void drawTopicBanner(Canvas canvas, int row) {
        // The banner centre sits 18dp below the row top, above the highest node offset of 104dp.
        float cy = rowY(row) + 18f * density;
        String name = WorldThemes.getChapterName(getContext(), row * 6);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(17f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        float textWidth = paint.measureText(name);
        // The pill is at least 126dp wide, otherwise the text plus 21dp of margin on each side.
        float bw = Math.max(126f * density, textWidth + 42f * density);
        rect.set(getWidth() / 2 - bw / 2, cy - 20f * density, getWidth() / 2 + bw / 2, cy + 20f * density);
        // The shadow applies only to the filled pill and is cleared before the outline is stroked.
        paint.setShadowLayer(7f * density, 0, 4f * density, 0x65000000);
        paint.setColor(0xF5F7DCA7);
        canvas.drawRoundRect(rect, 20f * density, 20f * density, paint);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * density);
        paint.setColor(0xFFA66C32);
        canvas.drawRoundRect(rect, 20f * density, 20f * density, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF5B351E);
        // The baseline is 6dp below the centre so that 17dp text looks vertically centred in the
        // pill.
        canvas.drawText(name, getWidth() / 2, cy + 6f * density, paint);
        paint.setColor(0xFF4D8E47);
        canvas.drawCircle(rect.left + 15f * density, cy, 4f * density, paint);
        canvas.drawCircle(rect.right - 15f * density, cy, 4f * density, paint);
    }

    public final void drawNode(Canvas canvas, int index, float cx, float cy) {
        boolean open = WorldThemes.isThemeUnlocked(getContext(), index, progressTime);
        boolean current = index == currentIndex;
        // A pressed node shrinks to 32dp even when it is current; a current node grows to 39dp;
        // others stay at 34dp.
        float r = (pressedIndex == index ? 32f : current ? 39f : 34f) * density;
        if (current) {
            paint.setColor(0x88FFF0A0);
            // Three translucent rings at r+21, r+14 and r+7 dp are drawn largest first, so the
            // overlaps build a brighter glow near the node.
            for (int i = 3; i > 0; i--) canvas.drawCircle(cx, cy, r + i * 7f * density, paint);
            paint.setColor(0x55FFFFFF);
            canvas.drawCircle(cx, cy, r + 3f * density, paint);
        }
        paint.setShadowLayer(9f * density, 0, 5f * density, 0x77000000);
        paint.setColor(open ? nodeColors[index] : 0xFF827664);
        canvas.drawCircle(cx, cy, r, paint);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(current ? 5f * density : 3f * density);
        paint.setColor(current ? 0xFFFFE26B : open ? 0xFFFFE2A7 : 0xFFD9C8A6);
        // The outline is inset 2dp so the stroke stays within the filled disc.
        canvas.drawCircle(cx, cy, r - 2f * density, paint);
        paint.setStyle(Paint.Style.FILL);

        // The icon is raised 4dp to leave room for the number drawn at cy+28dp.
        drawNodeIcon(canvas, index, cx, cy - 4f * density, open);
        // Locked nodes get a lock-shaped badge at their lower right.
        if (!open) drawFace(canvas, cx + 22f * density, cy + 19f * density);

        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(10f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xCCFFFFFF);
        canvas.drawText(String.valueOf(index + 1), cx, cy + 28f * density, paint);

        String name = WorldThemes.getThemeName(getContext(), index);
        paint.setTextSize(14f * density);
        float nameWidth = paint.measureText(name);
        // The name pill spans cy+42 to cy+72 dp and is 13dp wider than the text on each side; the
        // CENTER alignment set above still applies.
        rect.set(cx - nameWidth / 2f - 13f * density, cy + 42f * density, cx + nameWidth / 2f + 13f * density, cy + 72f * density);
        paint.setShadowLayer(5f * density, 0, 3f * density, 0x55000000);
        paint.setColor(0xF9FFF3D8);
        canvas.drawRoundRect(rect, 15f * density, 15f * density, paint);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setColor(current ? 0xFF5F9B48 : 0xFFC69250);
        canvas.drawRoundRect(rect, 15f * density, 15f * density, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF5B351E);
        canvas.drawText(name, cx, cy + 62f * density, paint);

        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(10f * density);
        // Current wins over locked; locked nodes show their unlock threshold, and the rest show
        // the unlocked label.
        String status = current ? getContext().getString(R.string.zz_world_current)
                : !open ? getContext().getString(R.string.zz_world_need_growth, WorldThemes.getThemeThreshold(index))
                : getContext().getString(R.string.zz_world_unlocked);
        float statusWidth = paint.measureText(status);
        rect.set(cx - statusWidth / 2f - 9f * density, cy + 77f * density, cx + statusWidth / 2f + 9f * density, cy + 98f * density);
        paint.setColor(current ? 0xEE397C43 : open ? 0xEEF8E5B9 : 0xE95E5144);
        canvas.drawRoundRect(rect, 10f * density, 10f * density, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawText(status, cx, cy + 92f * density, paint);
    }

    public final void drawNodeIcon(Canvas canvas, int index, float cx, float cy, boolean open) {
        // mutate() is called before tinting so the tint applies to this drawable rather than to
        // any shared state.
        Drawable icon = topicIcons[index % topicIcons.length];
        if (icon == null) return;
        int size = Math.round(20f * density);
        Drawable tinted = icon.mutate();
        tinted.setTint(open ? 0xFFFFFFFF : 0xFFE7DDCC);
        // The icon fills a 40dp square centred on the given point.
        tinted.setBounds(Math.round(cx) - size, Math.round(cy) - size, Math.round(cx) + size, Math.round(cy) + size);
        tinted.draw(canvas);
    }

    public final void drawMascot(Canvas canvas) {
        if (mascot == null) return;
        float x = nodeX(currentIndex);
        float y = nodeY(currentIndex);
        float size = 67f * density;
        // The mascot goes on the side toward the centre; at 1080px width and density 3, a node at
        // 0.62 (669.6px) puts its left edge at 669.6 − 123 − 201 = 345.6.
        float left = x > getWidth() / 2 ? x - 41f * density - size : x + 41f * density;
        // 72% of the mascot sits above the node centre and 28% below.
        RectF dst = new RectF(left, y - size * 0.72f, left + size, y + size * 0.28f);
        paint.setShadowLayer(8f * density, 0, 5f * density, 0x55000000);
        canvas.drawBitmap(mascot, null, dst, paint);
        paint.clearShadowLayer();
    }

    public final void drawFace(Canvas canvas, float cx, float cy) {
        paint.setShadowLayer(4f * density, 0, 2f * density, 0x66000000);
        paint.setColor(0xFFFFCF58);
        canvas.drawCircle(cx, cy, 15f * density, paint);
        paint.clearShadowLayer();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * density);
        paint.setColor(0xFF684515);
        rect.set(cx - 6f * density, cy - 8f * density, cx + 6f * density, cy + 5f * density);
        // Shackle arc from 190° sweeping 160°, above the rounded body drawn next, with a small
        // light keyhole dot.
        canvas.drawArc(rect, 190f, 160f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        rect.set(cx - 9f * density, cy - density, cx + 9f * density, cy + 10f * density);
        canvas.drawRoundRect(rect, 3f * density, 3f * density, paint);
        paint.setColor(0xFFFFE585);
        canvas.drawCircle(cx, cy + 4f * density, 2f * density, paint);
    }

    public final float nodeX(int index) {
        // Valid only for indices 0 to 23; index 7 gives row 1, column 1, that is 0.63 of the
        // width.
        int row = index / 6;
        int column = index % 6;
        return getWidth() * columnRatios[row][column];
    }

    public final float nodeY(int index) {
        int row = index / 6;
        int column = index % 6;
        return rowY(row) + rowOffsets[column] * density;
    }

    // Rows are stacked from the bottom of the map upward.
    public final float rowY(int row) {
        // Row 3 starts at topClearance and row 0 starts 2460dp lower.
        int topIndex = 3 - row;
        return topClearance + density * (topIndex * ROW_HEIGHT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down event is claimed only when it lands on a node; otherwise it falls through to
            // the default handling.
            pressedIndex = hitTestNode(event.getX(), event.getY());
            if (pressedIndex >= 0) {
                invalidate();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int hit = hitTestNode(event.getX(), event.getY());
            // Whether or not it becomes a click, the up is consumed only if the gesture began on a
            // node.
            boolean consumed = pressedIndex >= 0;
            // Releasing over a different node than the one pressed, or over no node, produces no
            // click.
            boolean clicked = hit >= 0 && hit == pressedIndex;
            pressedIndex = -1;
            invalidate();
            if (clicked) {
                // Order is haptic tick, then the listener with the node index, then performClick
                // for accessibility.
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                if (listener != null) listener.onNodeClick(hit);
                performClick();
            }
            return consumed;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressedIndex = -1;
            invalidate();
        }
        // While a node is held, move events are consumed so the press stays active.
        return pressedIndex >= 0 || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Always reports the click as handled after the default processing.
        super.performClick();
        return true;
    }

    public final int hitTestNode(float x, float y) {
        for (int i = 0; i < NODE_COUNT; i++) {
            float dx = x - nodeX(i);
            float dy = y - nodeY(i);
            // The 58dp touch radius is well beyond the 34dp disc and takes in part of the label;
            // where areas overlap, the lowest index wins because the loop returns the first hit.
            float r = 58f * density;
            if (dx * dx + dy * dy < r * r) return i;
        }
        return -1;
    }
}
