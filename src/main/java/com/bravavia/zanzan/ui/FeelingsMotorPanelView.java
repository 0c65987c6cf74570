/*
 * Draws an action-token panel whose "feelings" mode uses a centred square scene with two button
 * columns, and paints each panel type's state picture plus the action icons. Measurement, layout
 * and action refresh override the base view only when the inherited type field equals "feelings";
 * for any other type they defer to BasePanelView. startTransition records the chosen index in
 * feelingIndex, which drawPanel later reads through motorSceneView to place the highlight outline.
 * Icon drawables and drawPanel share one lazily created PanelRenderer. That renderer draws
 * everything in a 100-by-100 unit space, reading path points as 0–1 fractions from the JSON node.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动作 token 面板：在 "feelings" 类型下使用方形布局与双列动作按钮，并绘制各类型的状态画面。
 */
public final class FeelingsMotorPanelView extends BasePanelView {
    public PanelRenderer renderer;
    /**
     * Last type passed to startTransition; drawPanel treats zero as the left slot (x 27) and any
     * other value as the right slot (x 73).
     */
    public int feelingIndex;

    public FeelingsMotorPanelView(Context context, SceneLayout parent, View spatial306) {
        super(context, parent, spatial306);
        setTag("motor311-panel");
    }

    @Override
    public boolean startTransition(int type, JSONObject node) {
        // Stored before delegating so the value is already set while the base transition runs.
        feelingIndex = type;
        return super.startTransition(type, node);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!type.equals("feelings")) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The square is capped at 350dp and keeps a 10dp margin on each side of the available
        // width. Taking dp as 1px, a 400px width gives min(380, 350) = 350.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int squareSize = Math.min(availableWidth - dp(20), dp(350));
        // 父级限定了可用宽度时在其范围内收缩，但不小于 176dp。
        if (this.width != Integer.MAX_VALUE) {
            int minimumSquare = dp(176);
            squareSize = Math.min(squareSize,
                    Math.max(minimumSquare, this.width - dp(10)));
        }
        scene.measure(MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(squareSize, MeasureSpec.EXACTLY));
        for (TextView button : buttons) {
            // Each button is 44% of the square wide and 76% tall, so a 290 square gives
            // round(127.6) = 128 by round(220.4) = 220.
            button.measure(MeasureSpec.makeMeasureSpec(Math.round(squareSize * 0.44f), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(squareSize * 0.76f), MeasureSpec.EXACTLY));
        }
        // The view takes the full available width and adds 10dp below the square.
        setMeasuredDimension(availableWidth, squareSize + dp(10));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!type.equals("feelings")) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // Reads back the size chosen in onMeasure, which measured the scene as an exact square.
        int squareSize = scene.getMeasuredWidth();
        // Centres the square horizontally; with a width of 400 and a square of 290 the left edge
        // is 55.
        int headerLeft = (getWidth() - squareSize) / 2;
        scene.layout(headerLeft, 0, headerLeft + squareSize, squareSize);
        // 按钮按两列交替排布，顶部统一对齐。
        for (int index = 0; index < buttons.length; index++) {
            int column = index % 2;
            // Even indices go in the left column at 5% of the square and odd indices in the right
            // column at 51%. With a 290 square and left edge 55, that gives 55 + 15 = 70 and 55 +
            // 148 = 203. Index 2 lands on the same spot as index 0.
            int tileLeft = headerLeft + Math.round(squareSize * (column == 0 ? 0.05f : 0.51f));
            // Every button starts at 19% of the square, round(55.1) = 55 for a 290 square, and so
            // ends at 76% + 19% = 95% of its height.
            int tileTop = Math.round(squareSize * 0.19f);
            buttons[index].layout(tileLeft, tileTop,
                    tileLeft + buttons[index].getMeasuredWidth(),
                    tileTop + buttons[index].getMeasuredHeight());
        }
    }

    @Override
    public Drawable createIconDrawable(final String name) {
        // Creates the renderer on first use so that all icons from this view share one set of
        // drawables.
        if (renderer == null) renderer = new PanelRenderer(getContext());
        return new Drawable() {
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                canvas.save();
                canvas.translate(bounds.left, bounds.top);
                // Maps the icon's 100-unit drawing space onto whatever bounds the drawable is
                // given.
                canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
                // The renderer is looked up at draw time, so an existing icon draws with whatever
                // the renderer field holds when it paints.
                getRenderer(FeelingsMotorPanelView.this).drawIcon(canvas, name);
                canvas.restore();
            }
            // Alpha and colour filter are ignored, and the icon always reports translucent
            // opacity.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    public static PanelRenderer getRenderer(FeelingsMotorPanelView view) {
        return view.renderer;
    }

    @Override
    public void refreshActions() {
        // The base refresh runs first; the feelings styling below then overrides what it set on
        // each button.
        super.refreshActions();
        if (!type.equals("feelings")) return;
        for (TextView button : buttons) {
            // Removes compound drawables, so the label alone sits at the bottom of the tall tile.
            // The square scene behind the tile shows through.
            button.setCompoundDrawables(null, null, null, null);
            button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            button.setPadding(dp(6), 0, dp(6), dp(7));
            GradientDrawable background = new GradientDrawable();
            // A fully transparent fill with 16dp corners serves as the ripple's content, so
            // pressing shows only the 0x44-alpha green ripple.
            background.setColor(0x00000000);
            background.setCornerRadius(dp(16));
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44397d65),
                    background, null));
        }
    }

    /** 持有面板各状态画面共用的画笔与素材。 */
    public static final class PanelRenderer {
        public final ToyPainter panelPainter;
        /**
         * Six toy images looked up by index; drawToy and drawIcon address them as 0 to 5.
         */
        public final Drawable[] toyDrawables = new Drawable[6];
        public final Drawable mascot;

        public PanelRenderer(Context context) {
            panelPainter = new ToyPainter(context);
            for (int index = 0; index < toyDrawables.length; index++) {
                // Each image is resolved from a key built as "v311:toys:" plus its index.
                toyDrawables[index] = new ResourceDrawable(context, "v311:toys:" + index);
            }
            mascot = new BitmapDrawable(context.getResources(),
                    TileDrawable.loadBitmap(context, R.drawable.zz_world_mascot));
        }

        public void drawPanel(Canvas canvas, int width, int height, JSONObject node,
                JSONObject spatial182, int spatial304, PathGestureTracker overlayDrawer,
                JSONArray activePath, ScenePanelView motorSceneView) {
            // All coordinates below are in a 100-by-100 unit space stretched to the given width
            // and height; the clip rounds the corners with a radius of 6 units.
            canvas.save(); canvas.scale(width / 100f, height / 100f);
            Path clip = new Path(); clip.addRoundRect(0, 0, 100, 100, 6, 6, Path.Direction.CW);
            canvas.clipPath(clip);
            panelPainter.drawDrawable(canvas, panelPainter.clearingDrawable, 50, 50, 100, 100);
            String type = node.optString("spatial306");
            // progress animates the current gesture and handoff animates the scene transition;
            // both are 0 when motorSceneView is null.
            float progress = panelPainter.computeProgress(overlayDrawer, 0);
            float handoff = motorSceneView != null ? motorSceneView.getProgress() : 0f;
            boolean transitioning = motorSceneView != null && motorSceneView.isTransitioning();
            // payoff is true when spatial182 carries "terminal" set to true, and it selects each
            // type's finished picture.
            boolean payoff = spatial182.optBoolean("terminal");
            // Every type ending in "route" gets a workbench backdrop and a cream card. The card
            // has a shadow copy drawn 2 units lower underneath it.
            if (type.endsWith("route")) {
                panelPainter.drawDrawable(canvas, panelPainter.workbenchDrawable, 50, 50, 100, 100);
                panelPainter.setSolidColor(0x284c381e);
                canvas.drawRoundRect(8, 12 + 2, 92, 88 + 2, 3, 3, panelPainter.paint);
                panelPainter.setSolidColor(0xfffff2d6);
                canvas.drawRoundRect(8, 12, 92, 88, 3, 3, panelPainter.paint);
                panelPainter.setStroke(0xffd4b77b, 0.6f);
                canvas.drawRoundRect(8, 12, 92, 88, 3, 3, panelPainter.paint);
            }
            if (type.equals("feelings")) {
                if (spatial304 == 1) {
                    // As progress goes from 0 to 1, the pose values move from (-0.33, 0.65) to
                    // (-0.70, -0.10).
                    panelPainter.figureRenderer.drawBody(canvas, 50, 34, 30, poseValues(-0.33f - progress * 0.37f, 0.65f - progress * 0.75f));
                    // A first activePath value of 0 shows toy 1, and any other value shows toy 0.
                    int palette = activePath.optInt(0) == 0 ? 1 : 0;
                    drawCushion(canvas, 85, 15, 22);
                    drawToy(canvas, palette, 85, 15, 16, 21);
                } else if (payoff) {
                    // The left toy follows activePath item 0 and the right toy follows item 2,
                    // each mapped to toy 1 or toy 0.
                    int leftShape = activePath.optInt(0) == 0 ? 1 : 0;
                    int rightShape = activePath.optInt(2) == 0 ? 0 : 1;
                    drawCushion(canvas, 27, 51, 42); drawCushion(canvas, 73, 51, 42);
                    drawToy(canvas, leftShape, 27, 51, 32, 40); drawToy(canvas, rightShape, 73, 51, 32, 40);
                    panelPainter.setStroke(0xff678d65, 1f); canvas.drawLine(49, 51, 51, 51, panelPainter.paint);
                } else {
                    // Only spatial304 == 0 puts toy 1 on the left; every other state swaps the
                    // pair.
                    int leftShape = spatial304 == 0 ? 1 : 0; int rightShape = spatial304 == 0 ? 0 : 1;
                    drawToy(canvas, leftShape, 27, 49, 39, 61); drawToy(canvas, rightShape, 73, 49, 39, 61);
                    panelPainter.setSolidColor(0xeefff4d8); canvas.drawRoundRect(6, 81, 48, 96, 4, 4, panelPainter.paint); canvas.drawRoundRect(52, 81, 94, 96, 4, 4, panelPainter.paint);
                    if (transitioning) {
                        // Outlines the label plate under the chosen side, taken from the
                        // transitioning view's feelingIndex; the stroke thickens from 0.6 as
                        // handoff grows.
                        float x = ((FeelingsMotorPanelView) motorSceneView).feelingIndex != 0 ? 73 : 27;
                        panelPainter.setStroke(0xff397759, handoff + 0.6f); canvas.drawRoundRect(x - 21, 81, x + 21, 96, 4, 4, panelPainter.paint);
                    }
                }
            } else if (type.equals("waveparts")) {
                float amp = progress; float wx = -0.33f; float wy = 0.65f;
                // The three states chain poses. State 0 ends at (-0.5, -0.1), where state 2
                // starts. State 1's sine leaves and returns to -0.5, reaching -0.8 at amp 0.5.
                // State 2 ends back at the start pose (-0.33, 0.65).
                if (spatial304 == 0) { wx += -0.17f * amp; wy += -0.75f * amp; }
                else if (spatial304 == 1) { wx = -0.5f - (float) Math.sin(amp * Math.PI) * 0.3f; wy = -0.10f; }
                else if (spatial304 == 2) { wx = -0.5f + 0.17f * amp; wy = -0.10f + 0.75f * amp; }
                panelPainter.figureRenderer.drawBody(canvas, 50, 31, 27, poseValues(wx, wy));
                // Shelf thumbnails at x 22, 50 and 78 show the three key poses in order.
                float[] shelfFirsts = {-0.5f, -0.8f, -0.33f};
                float[] shelfSeconds = {-0.1f, -0.1f, 0.65f};
                for (int shelf = 0; shelf < 3; shelf++) {
                    int shelfX = 50 + (shelf - 1) * 28;
                    drawCushion(canvas, shelfX, 87, 23);
                    panelPainter.figureRenderer.drawBody(canvas, shelfX, 83, 8, poseValues(shelfFirsts[shelf], shelfSeconds[shelf]));
                    // Shelves with an index below spatial304 get a check; state 2 checks the first
                    // two.
                    if (shelf < spatial304) drawCheck(canvas, shelfX + 9, 77, 5, 1f);
                }
            } else if (type.equals("restplan")) {
                drawToy(canvas, payoff ? 0 : 1, 50, 41, 44, 61); drawCushion(canvas, 22, 83, 21); drawToy(canvas, 4, 22, 83, 16, 17); drawCushion(canvas, 50, 83, 21); drawCushion(canvas, 78, 83, 21);
                // Pause bars grow with handoff during the transition out of state 0 and stay
                // full-size in later states.
                if (spatial304 > 0 || transitioning) drawPauseBars(canvas, 50, 83, 13 * (spatial304 == 0 ? handoff : 1));
                // The right toy fades from opaque toward 25% as handoff rises during a state-1
                // transition, reaching 0.625 alpha at handoff 0.5. From state 2 it stays at 25%.
                int cap = canvas.saveLayerAlpha(65, 69, 92, 98, Math.round(255 * (spatial304 >= 2 ? 0.25f : (spatial304 == 1 && transitioning ? 1 - handoff * 0.75f : 1))));
                drawToy(canvas, 4, 78, 83, 16, 17); canvas.restoreToCount(cap);
                if (spatial304 >= 2) { panelPainter.setStroke(0xff8b805f, 1f); canvas.drawArc(72, 76, 84, 88, 20, 290, false, panelPainter.paint); }
                // The check draws in with handoff while leaving state 2 and is complete on payoff.
                if (payoff || (spatial304 == 2 && transitioning)) drawCheck(canvas, 83, 17, 13, payoff ? 1 : handoff);
            } else if (type.equals("taskdesk")) {
                if (spatial304 < 2) {
                    // In state 0, toy 4 slides from x 82 toward 43 as handoff goes from 0 to 1. In
                    // state 1 it rests at 43.
                    drawToy(canvas, 1, 21, 43, 34, 52); drawToy(canvas, 3, 55, 72, 86, 55); drawToy(canvas, 4, spatial304 == 0 ? 82 - 39 * (transitioning ? handoff : 0) : 43, 49, 25, 24);
                    if (spatial304 == 1 && transitioning) drawPauseBars(canvas, 79, 27, 18 * handoff);
                } else { drawToy(canvas, 2, 50, 47, 48, 69); drawToy(canvas, 5, 79, 77, 20, 24); if (transitioning || payoff) drawCheck(canvas, 80, 20, 13, payoff ? 1 : handoff); }
            } else if (type.equals("stablebook")) {
                // In state 0 toy 5 sits at x 78. In state 1 it tracks the x of node path 1 at the
                // current progress. In later states it sits at x 22.
                drawToy(canvas, spatial304 == 0 ? 1 : 0, 20, 41, 32, 48); drawToy(canvas, 3, 51, 72, 87, 54); drawToy(canvas, 5, spatial304 == 0 ? 78 : spatial304 == 1 ? panelPainter.interpolatePoint(getPath(node, 1), progress)[0] : 22, 50, 19, 21);
                // The ring around the left figure grows from radius 8 to 10 over the transition.
                if (spatial304 == 0 && transitioning) { panelPainter.setStroke(0xff397759, 1.5f); canvas.drawCircle(20, 60, 8 + handoff * 2, panelPainter.paint); }
                if (spatial304 >= 2) { drawCushion(canvas, 77, 22, 23); drawToy(canvas, 0, 77, 22, 16, 21); if (transitioning || payoff) drawCheck(canvas, 90, 35, 9, payoff ? 1 : handoff); }
            } else if (type.equals("widthroute")) {
                // State 0 uses path 0 with a wide band of 14; later states use path 1 with a band
                // of 7.
                JSONArray active = getPath(node, spatial304 == 0 ? 0 : 1);
                drawPath(canvas, active, spatial304 == 0 ? 14 : 7); drawMarker(canvas, active, false); drawDot(canvas, active, payoff ? 1 : progress);
                // On payoff, a miniature of path 0 is drawn in the lower-left corner at 30% by 25%
                // scale.
                if (payoff) { canvas.save(); canvas.translate(5, 74); canvas.scale(0.3f, 0.25f); drawPath(canvas, getPath(node, 0), 14); canvas.restore(); }
            } else if (type.equals("lowroute")) {
                // State 0 chains paths 1 and 2 into one route; later states show just path 1 or
                // path 2.
                JSONArray active = spatial304 == 0 ? joinPaths(getPath(node, 1), getPath(node, 2)) : getPath(node, spatial304 == 1 ? 1 : 2);
                drawPath(canvas, active, 11); drawMarker(canvas, active, spatial304 == 1); drawDot(canvas, active, payoff ? 1 : progress);
                if (spatial304 == 0) { panelPainter.setStroke(0xff397759, transitioning ? handoff + 1 : 1); canvas.drawCircle(50, 70, 5 + (transitioning ? handoff : 0), panelPainter.paint); }
            } else if (type.equals("feedbackroute")) {
                // Path selection: state 0 uses the built-in default path, states 1 and 2 use node
                // path 1, and later states use node path 3.
                JSONArray active = spatial304 == 0 ? defaultPath() : (spatial304 <= 2 ? getPath(node, 1) : getPath(node, 3));
                // Transitions out of states 0 and 2 blend the old path into the next one instead
                // of drawing a fixed path.
                if (transitioning && spatial304 == 0) drawMorph(canvas, defaultPath(), getPath(node, 1), handoff);
                else if (transitioning && spatial304 == 2) drawMorph(canvas, getPath(node, 1), getPath(node, 3), handoff);
                else drawPath(canvas, active, 8);
                if (spatial304 >= 3) drawMarker(canvas, active, true); else if (spatial304 == 2 && transitioning) { panelPainter.setStroke(0xff397759, 1.5f); canvas.drawCircle(45, 40, 5 * handoff, panelPainter.paint); }
                // In state 2 without payoff, a toy stands at the route instead of the moving
                // mascot.
                if (spatial304 == 0 || spatial304 == 1 || spatial304 == 3 || payoff) drawDot(canvas, active, payoff ? 1 : progress);
                else panelPainter.drawDrawable(canvas, panelPainter.toy2Drawable, 76, 40, 20, 30);
                if (payoff) { canvas.save(); canvas.translate(64, 69); canvas.scale(0.32f, 0.26f); drawPath(canvas, defaultPath(), 8); canvas.restore(); }
            }
            // The gesture overlay is drawn after the restore, so it uses the canvas's own pixel
            // space and lies outside the rounded clip.
            canvas.restore(); overlayDrawer.drawGesture(canvas, spatial182, false);
        }

        public void drawCheck(Canvas canvas, float x, float y, float size, float draw) {
            // The stroke width is 12% of size.
            panelPainter.setStroke(0xff397759, size * 0.12f);
            // The first 40% of draw renders the short down stroke and the remaining 60% renders
            // the long up stroke. At draw 0.2 the short stroke is half drawn; at 0.7 it is
            // complete and the long one is half drawn.
            if (draw < 0.4f) {
                float part = draw / 0.4f;
                canvas.drawLine(x - size * 0.4f, y, x - size * 0.4f + size * 0.3f * part, y + size * 0.3f * part, panelPainter.paint);
            } else {
                float part = (draw - 0.4f) / 0.6f;
                float elbowX = x - size * 0.1f;
                float elbowY = y + size * 0.3f;
                canvas.drawLine(x - size * 0.4f, y, elbowX, elbowY, panelPainter.paint);
                canvas.drawLine(elbowX, elbowY, elbowX + size * 0.55f * part, elbowY - size * 0.7f * part, panelPainter.paint);
            }
        }

        public void drawDot(Canvas canvas, JSONArray pts, float type) {
            // The mascot is centred 9 units above the path point, with a size of 25 units.
            float[] point = panelPainter.interpolatePoint(pts, type); panelPainter.drawDrawable(canvas, mascot, point[0], point[1] - 9, 25, 25);
        }

        public void drawPath(Canvas canvas, JSONArray pts, float type) {
            // Draws pts twice: first a pale stroke using the given value, then a darker pass using
            // 0.6 over it.
            panelPainter.drawPathStroke(canvas, pts, 1f, 0xffffedbf, type); panelPainter.drawPathStroke(canvas, pts, 1f, 0xffc3a25e, 0.6f);
        }

        public void drawMarker(Canvas canvas, JSONArray pts, boolean node) {
            // The marker goes at the path's end, sitting 10 units to its right but never past x
            // 91.
            float[] point = panelPainter.interpolatePoint(pts, 1f);
            panelPainter.drawDrawable(canvas, panelPainter.toyDrawables[3], Math.min(91, point[0] + 10), point[1] - 8, 12, 22);
            if (node) { panelPainter.setStroke(0xff397759, 1.5f); canvas.drawCircle(point[0], point[1], 5, panelPainter.paint); }
        }

        public void drawMorph(Canvas canvas, JSONArray from, JSONArray to, float type) {
            // Samples both paths at 41 evenly spaced positions and blends each pair of points by
            // type; 0 reproduces from and 1 reproduces to.
            JSONArray between = new JSONArray(); for (int step = 0; step <= 40; step++) {
                float t = step / 40f; float[] first = panelPainter.interpolatePoint(from, t); float[] second = panelPainter.interpolatePoint(to, t);
                // Each blended point is divided by 100 to return to the 0–1 fraction form used by
                // path points such as those in defaultPath.
                between.put(point((first[0] + (second[0] - first[0]) * type) / 100, (first[1] + (second[1] - first[1]) * type) / 100));
            }
            drawPath(canvas, between, 8);
        }

        public void drawCushion(Canvas canvas, float cx, float cy, float size) {
            // A cream rounded square of side size centred on (cx, cy), with a tan outline.
            panelPainter.setSolidColor(0xeefff4d8); canvas.drawRoundRect(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, 3, 3, panelPainter.paint); panelPainter.setStroke(0xffd4b77b, 0.6f); canvas.drawRoundRect(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, 3, 3, panelPainter.paint);
        }

        public void drawPauseBars(Canvas canvas, float cx, float cy, float size) {
            // Two green bars, each 23% of size wide and size tall, placed symmetrically about cx.
            panelPainter.setSolidColor(0xff397759); canvas.drawRoundRect(cx - size * 0.35f, cy - size / 2, cx - size * 0.12f, cy + size / 2, 1, 1, panelPainter.paint); canvas.drawRoundRect(cx + size * 0.12f, cy - size / 2, cx + size * 0.35f, cy + size / 2, 1, 1, panelPainter.paint);
        }

        public void drawToy(Canvas canvas, int type, float cx, float cy, float size, float weight) { panelPainter.drawDrawable(canvas, toyDrawables[type], cx, cy, size, weight); }
        /**
         * Expects node to hold nodes[type].gesture182.path.
         */
        public JSONArray getPath(JSONObject node, int type) { return node.optJSONArray("nodes").optJSONObject(type).optJSONObject("gesture182").optJSONArray("path"); }
        public JSONArray defaultPath() { return new JSONArray().put(point(0.2, 0.7)).put(point(0.2, 0.25)).put(point(0.8, 0.25)); }
        public JSONArray point(double type, double cy) { return new JSONArray().put(Double.valueOf(type)).put(Double.valueOf(cy)); }
        /**
         * The first point of to is skipped because it repeats the joint where from ends, so two
         * 3-point paths give 5 points.
         */
        public JSONArray joinPaths(JSONArray from, JSONArray to) { JSONArray merged = new JSONArray(); for (int index = 0; index < from.length(); index++) merged.put(from.optJSONArray(index)); for (int index = 1; index < to.length(); index++) merged.put(to.optJSONArray(index)); return merged; }
        /**
         * Only the first two pose values vary; the last three are always 0.33, 0.65 and 0.
         */
        public float[] poseValues(float headRatioY, float upperRatioY) { return new float[]{headRatioY, upperRatioY, 0.33f, 0.65f, 0f}; }

        public void drawIcon(Canvas canvas, String node) {
            if (node.equals("reach") || node.equals("near")) {
                // "near" places toy 4 at x 45 and "reach" places it at x 80, adding a reaching
                // line.
                drawToy(canvas, 3, 55, 64, 88, 55); drawToy(canvas, 0, 22, 39, 28, 44); drawToy(canvas, 4, node.equals("near") ? 45 : 80, 42, 29, 25);
                if (node.equals("reach")) { panelPainter.setStroke(0xffc09247, 2); canvas.drawLine(31, 39, 65, 39, panelPainter.paint); }
            } else if (node.equals("pause")) {
                drawToy(canvas, 1, 35, 50, 56, 90); drawPauseBars(canvas, 79, 51, 24);
            } else if (node.equals("calm") || node.equals("tired") || node.equals("headphones")) {
                // "tired" uses toy 1, "headphones" uses toy 2 and "calm" uses toy 0.
                drawToy(canvas, node.equals("tired") ? 1 : node.equals("headphones") ? 2 : 0, 50, 50, 72, 93);
            } else if (node.equals("save")) {
                drawToy(canvas, 5, 50, 50, 75, 75); drawCheck(canvas, 51, 53, 35, 1);
            } else if (node.equals("work")) {
                drawToy(canvas, 4, 25, 49, 37, 42); drawToy(canvas, 4, 50, 49, 37, 42); drawToy(canvas, 4, 75, 49, 37, 42);
            } else if (node.equals("high")) {
                panelPainter.setSolidColor(0xffc29b62); canvas.drawRoundRect(12, 61, 39, 85, 2, 2, panelPainter.paint); canvas.drawRoundRect(46, 22, 79, 85, 2, 2, panelPainter.paint); panelPainter.drawDrawable(canvas, mascot, 62, 15, 25, 25);
            } else if (node.equals("same")) {
                drawToy(canvas, 0, 25, 50, 42, 73); drawToy(canvas, 0, 75, 50, 42, 73);
            } else {
                // Any name not matched above draws a route icon. "low" uses a flat start, and
                // other names use a rising three-point start.
                JSONArray pts = node.equals("low") ? new JSONArray().put(point(0.15, 0.65)).put(point(0.5, 0.65)) : new JSONArray().put(point(0.15, 0.78)).put(point(0.26, 0.48)).put(point(0.5, 0.28));
                // The shared endpoint differs by name: (0.78, 0.4) for "low" and (0.80, 0.22)
                // otherwise.
                pts.put(point(node.equals("low") ? 0.78 : 0.80, node.equals("low") ? 0.4 : 0.22));
                drawPath(canvas, pts, 14); panelPainter.drawDrawable(canvas, mascot, 26, 46, 30, 30);
                if (node.equals("stop") || node.equals("low")) { panelPainter.setStroke(0xff397759, 3); canvas.drawCircle(50, 65, 10, panelPainter.paint); }
                if (node.equals("fast")) { panelPainter.setStroke(0xffc09247, 3); canvas.drawLine(12, 20, 42, 20, panelPainter.paint); canvas.drawLine(5, 30, 31, 30, panelPainter.paint); }
            }
        }
    }
}
