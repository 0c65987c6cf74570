/*
 * Lays out a square scene preview centred across the panel and places the action buttons over it,
 * then styles them and paints every picture on a 100 by 100 grid. onMeasure fixes the square size
 * and each button size, and onLayout places the children using those measured sizes. Per-action
 * percent rectangles replace the default two-column placement, and refreshActions uses the same
 * rectangles to pick each button's look. createIconDrawable and the preview code share one lazily
 * built IconPainter. IconPainter.draw chooses a scene branch by the action's "spatial306" string,
 * then animates it with stage index, transition progress and gesture progress.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActionPanelView extends BasePanelView {
    /**
     * Null until the first createIconDrawable call; after that, every icon drawable from this
     * panel draws through this same instance.
     */
    public IconPainter painter;

    public ActionPanelView(Context context, SceneLayout scene, View stage) {
        super(context, scene, stage);
        setTag("motor313-panel");
    }

    // Custom button rectangle of the action at index, in percent of the preview size, if the state defines one.
    public JSONArray getActionRect(int index) {
        // Returns null when the state has no actions array, the index is out of range, or the
        // action has no "rect313" entry. The measure and layout code read the array as left, top,
        // right and bottom percentages.
        JSONArray actions = controller.currentNode().optJSONArray("actions");
        JSONObject action = actions != null ? actions.optJSONObject(index) : null;
        return action != null ? action.optJSONArray("rect313") : null;
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The scene was measured as a size-by-size square, so x centres it. For example, a panel
        // 400 px wide with a 350 px scene gives x = 25.
        int size = scene.getMeasuredWidth(), x = (getWidth() - size) / 2;
        scene.layout(x, 0, x + size, size);
        for (int i = 0; i < buttons.length; i++) {
            JSONArray rect = getActionRect(i);
            // Without a rectangle, even indexes start at 4% of the square and odd ones at 52%.
            // With the default 44% width, that leaves two columns at 4–48% and 52–96%. For size
            // 300, even buttons start at x + 12 and odd ones at x + 156.
            int bx = x + Math.round((rect == null ? (i % 2 == 0 ? 0.04f : 0.52f) : (float) rect.optDouble(0) / 100f) * size);
            // The default top edge is 58% down the square. A rectangle's second value is its top
            // edge in percent.
            int by = Math.round(size * (rect == null ? 0.58f : (float) rect.optDouble(1) / 100f));
            // The top is pulled up so a button never extends below the scene's bottom edge, even
            // when onMeasure made it taller than planned.
            buttons[i].layout(bx, Math.min(by, size - buttons[i].getMeasuredHeight()), bx + buttons[i].getMeasuredWidth(), Math.min(by, size - buttons[i].getMeasuredHeight()) + buttons[i].getMeasuredHeight());
        }
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The square is the panel width less 20 dp, capped at 350 dp. A 400 dp wide panel gets 350
        // dp, and a 300 dp one gets 280 dp.
        int width = MeasureSpec.getSize(widthMeasureSpec), size = Math.min(width - dp(20), dp(350));
        if (width != Integer.MAX_VALUE) size = Math.min(size, Math.max(dp(176), width - dp(10)));
        // The scene is forced to an exact square, which onLayout reads back through
        // getMeasuredWidth.
        scene.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        for (int i = 0; i < buttons.length; i++) {
            TextView btn = buttons[i];
            JSONArray rect = getActionRect(i);
            // A rectangle's size is its right minus left and bottom minus top, in percent of the
            // square. For rect [10, 20, 60, 50] and size 300, that gives 150 by 90 px. The default
            // is 44% by 40%.
            int buttonWidth = rect == null ? Math.round(size * 0.44f) : Math.round(size * (float) (rect.optDouble(2) - rect.optDouble(0)) / 100f);
            int buttonHeight = rect == null ? Math.round(size * 0.4f) : Math.round(size * (float) (rect.optDouble(3) - rect.optDouble(1)) / 100f);
            if (rect == null) {
                // Index 1 of the compound drawables is the top icon. It is resized only for
                // default buttons and starts at a quarter of the square.
                Drawable icon = btn.getCompoundDrawables()[1];
                if (icon != null) {
                    int iconSize = Math.round(size * 0.25f);
                    icon.setBounds(0, 0, iconSize, iconSize);
                    btn.setCompoundDrawables(null, icon, null, null);
                }
            }
            // Measuring at the exact size first builds the text layout, which the fitting loop
            // below needs.
            btn.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            // Shrink the top icon until the text fits the button height.
            for (int j = 0; rect == null && j < 2; j++) {
                Drawable icon = btn.getCompoundDrawables()[1];
                if (icon == null || btn.getLayout() == null) break;
                int extra = btn.getLayout().getHeight() + btn.getCompoundPaddingTop() + btn.getCompoundPaddingBottom() - buttonHeight;
                if (extra <= 0) break;
                int iconSize = Math.max(dp(20), icon.getBounds().height() - extra - dp(2));
                icon.setBounds(0, 0, iconSize, iconSize);
                btn.setCompoundDrawables(null, icon, null, null);
                btn.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
            }
            // Hidden buttons, or buttons with no text layout yet, keep the size from the fitting
            // step.
            if (btn.getVisibility() != VISIBLE || btn.getLayout() == null) continue;
            int textHeight = btn.getLayout().getHeight() + btn.getCompoundPaddingTop() + btn.getCompoundPaddingBottom();
            // If the text still overflows, the button is remeasured taller, to the text height
            // plus 2 dp, but never taller than the square. onLayout then shifts its top up to keep
            // it inside.
            if (textHeight > buttonHeight) btn.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.min(size, textHeight + dp(2)), MeasureSpec.EXACTLY));
        }
        // The panel keeps its full given width and adds 10 dp below the square.
        setMeasuredDimension(width, size + dp(10));
    }

    @Override public Drawable createIconDrawable(String name) {
        // Created on first use so every icon drawable from this panel shares one set of loaded
        // resources.
        if (painter == null) painter = new IconPainter(getContext());
        return new Drawable() {
            @Override public void draw(Canvas canvas) {
                Rect frame = getBounds();
                canvas.save();
                canvas.translate(frame.left, frame.top);
                // Maps the drawable's bounds onto the painter's 100 by 100 grid. A 50 px square
                // bound scales by 0.5, so a glyph coordinate of 50 lands 25 px inside the bounds.
                canvas.scale(frame.width() / 100f, frame.height() / 100f);
                painter.drawGlyph(canvas, name);
                canvas.restore();
            }
            // Alpha and colour filters are ignored, so tinting or fading a host view does not
            // reach these glyphs.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    @Override public void refreshActions() {
        // The base refresh runs first, so the backgrounds, gravity, padding and icon removal below
        // are applied last.
        super.refreshActions();
        for (int i = 0; i < buttons.length; i++) {
            TextView button = buttons[i];
            // An action with its own rectangle sits on the picture itself, so it gets the special,
            // mostly transparent look.
            boolean special = getActionRect(i) != null;
            GradientDrawable background = new GradientDrawable();
            // Default buttons get a cream rounded card with a thin tan border. Special buttons
            // have no fill or border.
            background.setColor(special ? Color.TRANSPARENT : 0xFFFFF9E9);
            background.setCornerRadius(dp(16));
            if (!special) background.setStroke(dp(1), 0xFFD8C8A4);
            Drawable backgroundDrawable = background;
            // Buttons placed on the picture only get a label plate under their text.
            if (special) backgroundDrawable = new Drawable() {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                @Override public void draw(Canvas canvas) {
                    Rect frame = getBounds();
                    // The plate is the text width plus 22 dp, clipped to the button width. Its
                    // height is 1.5 times the text size plus 13 dp. It is anchored 2 dp above the
                    // bottom, where the bottom gravity and 9 dp bottom padding put the text.
                    float width = Math.min(frame.width(), button.getPaint().measureText(button.getText().toString()) + dp(22));
                    float height = button.getTextSize() * 1.5f + dp(13);
                    paint.setColor(0xFFFFF5DC);
                    canvas.drawRoundRect(frame.exactCenterX() - width / 2f, frame.bottom - height, frame.exactCenterX() + width / 2f, frame.bottom - dp(2), dp(10), dp(10), paint);
                }
                @Override public void setAlpha(int alpha) {}
                @Override public void setColorFilter(ColorFilter colorFilter) {}
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            };
            // A translucent green ripple is layered over whichever background was chosen, with no
            // separate mask.
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44377D65), backgroundDrawable, null));
            button.setGravity(special ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
            // Special buttons get more bottom padding and less right padding, which lifts the text
            // onto the plate.
            button.setPadding(dp(6), dp(5), dp(special ? 3 : 6), dp(special ? 9 : 5));
            // Removes the top icon, since the picture behind a special button already shows the
            // content.
            if (special) button.setCompoundDrawables(null, null, null, null);
        }
    }

    // Draws scene previews and action icons on a 100x100 grid.
    public static final class IconPainter {
        public final BasePanelView.ToyPainter shapes;
        public final FeelingsMotorPanelView.PanelRenderer labels;
        /**
         * Six resources are loaded by index. Index 0 is drawn by drawTool, index 1 by drawTilted,
         * and indexes 2 to 5 directly by the scene and glyph code.
         */
        public final Drawable[] iconDrawables = new Drawable[6];

        public IconPainter(Context context) {
            shapes = new BasePanelView.ToyPainter(context);
            labels = new FeelingsMotorPanelView.PanelRenderer(context);
            for (int i = 0; i < iconDrawables.length; i++) iconDrawables[i] = new ResourceDrawable(context, "v313:toys:" + i);
        }

        /**
         * Scales the canvas to the 100 grid, clips to a rounded card and paints the workbench
         * backdrop. The action's scene then picks a branch. Each branch reads stageIndex,
         * transition progress (0 when idle) and gesture progress. The two saves made here are
         * matched by the two restores at the end.
         */
        public void draw(Canvas canvas, int width, int height, JSONObject action, JSONObject state, int stageIndex, PathGestureTracker tracker, ScenePanelView animation) {
            canvas.save();
            canvas.scale(width / 100f, height / 100f);
            Path card = new Path();
            card.addRoundRect(0, 0, 100, 100, 6, 6, Path.Direction.CW);
            canvas.clipPath(card);
            shapes.drawDrawable(canvas, shapes.workbenchDrawable, 50, 50, 100, 100);
            JSONArray actions = state.optJSONArray("actions");
            // A state with more than one action shrinks the picture to 56% and shifts it 22 units
            // right. It then covers x 22 to 78 and y 0 to 56, which leaves room for the buttons
            // below.
            boolean multiAction = actions != null && actions.length() > 1;
            boolean completed = state.optBoolean("terminal");
            boolean transitioning = animation != null && animation.isTransitioning();
            float progress = transitioning ? animation.getProgress() : 0f;
            // Gesture progress for the drawing scenes comes from the tracker. It moves the tool
            // along the stage's path.
            float gesture = shapes.computeProgress(tracker, 0);
            String scene = action.optString("spatial306");
            canvas.save();
            if (multiAction) { canvas.translate(22, 0); canvas.scale(0.56f, 0.56f); }
            if (scene.equals("toolchoice")) {
                // Stages 0 and 1 show the base picture with two marker dots. Stage 2 shows pages,
                // and any later stage the opened result.
                if (stageIndex < 2) {
                    drawIconDrawable(canvas, 5, 50, 46, 86, 87);
                    shapes.setSolidColor(0xFF397D67); canvas.drawCircle(25, 50, 1.5f, shapes.paint); canvas.drawCircle(75, 50, 1.5f, shapes.paint);
                    if (stageIndex == 1 || transitioning) {
                        // While leaving stage 0, the tool rises from y 87 to 58 and grows from 0
                        // to 64 units. At progress 0.5, it sits at y 72.5 with size 32.
                        drawTool(canvas, 50, stageIndex == 1 ? 58 : 87 - 29 * progress, stageIndex == 1 ? 64 : 64 * progress, false, 1f);
                        drawTilted(canvas, 25 + (stageIndex == 1 ? 50 * progress : 0), 49, -20, stageIndex == 1 ? 26 : 26 * progress);
                        if (stageIndex == 1) { shapes.setStroke(0xFF397D67, 1f); canvas.drawLine(25, 50, 25 + 50 * progress, 50, shapes.paint); }
                    }
                } else if (stageIndex == 2) {
                    drawPages(canvas, 13, 40, 47, 39);
                    if (transitioning) drawIconDrawable(canvas, 2, 52, 69 - 10 * progress, 73 * progress, 50 * progress);
                } else {
                    drawIconDrawable(canvas, 2, 50, 49, 89, 67);
                    // A completed state pins the spread at 1, so the final layout shows without
                    // any transition.
                    float spread = completed ? 1f : progress;
                    drawPages(canvas, 12 * (1 - spread), 30 + 32 * spread, 38 + 6 * spread, 24);
                    if (completed) { drawTool(canvas, 23, 82, 28, false, 1f); drawTilted(canvas, 46, 81, 0, 22); labels.drawCheck(canvas, 79, 82, 8, 1f); }
                }
            } else if (scene.equals("clipsteps")) {
                if (stageIndex == 0) {
                    drawPages(canvas, 13, 32, 51, 35);
                    drawIconDrawable(canvas, 4, 73, 46, 45, 49);
                    if (transitioning) { shapes.setStroke(0xFF397D67, 1.2f); canvas.drawCircle(77, 53, 8 + 8 * progress, shapes.paint); }
                } else if (stageIndex == 1) {
                    labels.drawCushion(canvas, 24, 64, 34); labels.drawPauseBars(canvas, 24, 81, 7);
                    drawIconDrawable(canvas, 4, 28 - 4 * progress, 39 + 21 * progress, 40 - 16 * progress, 43 - 14 * progress);
                    drawIconDrawable(canvas, 3, 75 - 25 * progress, 48 + 3 * progress, 24 + 2 * progress, 39);
                } else {
                    // In stage 2, the back-page offset closes from 14 to 0 as progress rises. In
                    // stage 4, the sine bend peaks at 4 units at progress 0.5 and returns to 0.
                    float forward = stageIndex == 2 ? 14 * (1 - progress) : 0;
                    float bend = stageIndex == 4 ? 4 * (float) Math.sin(Math.PI * progress) : 0;
                    drawPages(canvas, forward, 50, 54 - bend, 42);
                    float tip = stageIndex == 2 ? 83 : stageIndex == 3 ? 83 - 33 * progress : 50;
                    drawIconDrawable(canvas, 3, tip, stageIndex == 2 ? 38 : stageIndex == 3 ? 38 - 10 * progress : 28 - bend, 18, 27);
                    if (stageIndex == 4) {
                        shapes.setStroke(0xFF527858, 0.8f); for (int i = 0; i < 3; i++) canvas.drawLine(73, 65 + i * 4, 76 + 6 * progress, 65 + i * 4, shapes.paint);
                        if (transitioning) labels.drawCheck(canvas, 82, 74, 8, progress);
                    }
                    if (completed) {
                        labels.drawCheck(canvas, 78, 72, 10, 1f);
                        // The completed view adds a summary row of four cushions at y 13, each
                        // holding a small version of one step.
                        for (int l = 0; l < 4; l++) {
                            labels.drawCushion(canvas, 20 + l * 20, 13, 16);
                            if (l == 0) drawIconDrawable(canvas, 3, 20, 13, 8, 12);
                            else if (l == 1) drawPages(canvas, 0, 40, 13, 9);
                            else if (l == 2) drawIconDrawable(canvas, 3, 60, 13, 8, 12);
                            else labels.drawCheck(canvas, 80, 13, 8, 1f);
                        }
                    }
                }
            } else if (scene.equals("toolplan")) {
                // Stages 0 to 3 share one card with the tool. Later stages show the card split
                // into a main part and a sliding strip.
                if (stageIndex <= 3) {
                    drawCard(canvas, 55, 45, 70, 40, 0);
                    if (stageIndex == 0) {
                        if (transitioning) drawTool(canvas, 50, 78 - 7 * progress, 74 * progress, true, 1f);
                    } else {
                        // The tool's labels are a faint 0.08 at idle stage 1 and fade in with
                        // progress during its transition. From stage 2 on, they are fully shown.
                        drawTool(canvas, 50, 71, 74, true, stageIndex == 1 ? transitioning ? progress : 0.08f : 1f);
                        if (stageIndex == 1 && !transitioning) { shapes.setSolidColor(0x88E7BE73); canvas.drawRoundRect(19, 66, 81, 78, 1, 1, shapes.paint); }
                        if (stageIndex >= 2) {
                            float amount = stageIndex == 2 ? progress : 1f;
                            // The dash effect is cleared right after use because shapes.paint is
                            // shared by every later draw.
                            shapes.setStroke(0xFF397D67, 1f); shapes.paint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0)); canvas.drawLine(80, 26, 80, 26 + 38 * amount, shapes.paint); shapes.paint.setPathEffect(null);
                            float toolX = 80, toolY = 26 + 38 * amount;
                            if (stageIndex == 2 && transitioning) drawTilted(canvas, toolX, toolY, -150, 25);
                            if (stageIndex == 3 && transitioning) {
                                canvas.save();
                                // Repaints the backdrop inside this clip to erase the marked edge
                                // of the card before the cut-off strip is drawn sliding right.
                                canvas.clipRect(80, 24, 94, 67);
                                shapes.drawDrawable(canvas, shapes.workbenchDrawable, 50, 50, 100, 100);
                                canvas.restore();
                                drawCard(canvas, 85 + 7 * progress, 45, 10, 40, 0);
                                shapes.setStroke(0xFF397D67, 1f); canvas.drawLine(80, 26, 80, 26 + 38 * progress, shapes.paint);
                            }
                        }
                    }
                } else {
                    float white = completed ? 1f : progress;
                    drawCard(canvas, 37, 48, 60, 40, 0); drawCard(canvas, 84 - 12 * white, 48, 10, 40, 0);
                    shapes.setSolidColor(0xFFE5B24E); canvas.drawRoundRect(62, 43, 62 + 10 * white, 53, 1, 1, shapes.paint);
                    if (completed) labels.drawCheck(canvas, 67, 80, 10, 1f);
                }
                for (int t = 0; t < 3; t++) {
                    labels.drawCushion(canvas, 23 + t * 27, 13, 17);
                    if (t == 0) drawTool(canvas, 23, 13, 13, false, 1f);
                    else if (t == 1) { shapes.setStroke(0xFF98744A, 0.8f); canvas.drawLine(50, 7, 50, 19, shapes.paint); }
                    else { shapes.setSolidColor(0xFFE5B24E); canvas.drawRoundRect(70, 11, 84, 15, 1, 1, shapes.paint); }
                    // Each summary item gets a check once the stage reaches its threshold: stage 3
                    // for the first item, 4 for the second and 5 for the third.
                    if (stageIndex >= (t == 0 ? 3 : t == 1 ? 4 : 5)) labels.drawCheck(canvas, 23 + t * 27 + 8, 19, 5, 1f);
                }
            } else if (scene.equals("spacing")) {
                drawIconDrawable(canvas, 5, 50, 49, 94, 91);
                if (!completed) {
                    // Each stage reads its own path from the action's node at that stage index.
                    // The paths must exist, or getPath throws.
                    JSONArray path = getPath(action, stageIndex);
                    drawStroke(canvas, path, gesture, 1.4f);
                    // Path x values are multiplied by 100, so they are fractions of the grid
                    // width. The dots are all drawn on the line y = 50.
                    for (int i = 0; i < path.length(); i++) { JSONArray point = path.optJSONArray(i); shapes.setSolidColor(0xFFAABB96); canvas.drawCircle((float) point.optDouble(0) * 100, 50, 2, shapes.paint); }
                    float[] point = shapes.interpolatePoint(path, gesture);
                    drawTilted(canvas, point[0], point[1], -25, 21);
                    // Stage 1 also shows the finished stage-0 path, 19 units higher, as a
                    // reference.
                    if (stageIndex == 1) { canvas.save(); canvas.translate(0, -19); drawStroke(canvas, getPath(action, 0), 1, 1.2f); canvas.restore(); }
                } else {
                    // Once completed, both stage paths are drawn fully, 13 units above and below
                    // the centre line.
                    for (int p = 0; p < 2; p++) {
                        canvas.save(); canvas.translate(0, p == 0 ? -13 : 13);
                        JSONArray path = getPath(action, p);
                        drawStroke(canvas, path, 1, 1.4f);
                        for (int i = 0; i < path.length(); i++) { JSONArray point = path.optJSONArray(i); shapes.setSolidColor(0xFF397D67); canvas.drawCircle((float) point.optDouble(0) * 100, 50, 2, shapes.paint); }
                        canvas.restore();
                    }
                }
            } else if (scene.equals("linewidth")) {
                drawIconDrawable(canvas, 5, 50, 49, 94, 91);
                // The thin path comes from node 1 and the thick one from node 3. The strokes are
                // drawn 1 and 3.5 units wide.
                JSONArray thin = getPath(action, 1), thick = getPath(action, 3);
                if (stageIndex == 0) {
                    shapes.drawPathStroke(canvas, thin, 1, 0xFFB6C3AB, 0.6f);
                    if (transitioning) {
                        drawStroke(canvas, thin, progress, 1);
                        float[] p = shapes.interpolatePoint(thin, progress);
                        drawTilted(canvas, p[0], p[1], -25, 21);
                    }
                } else {
                    // The thin line follows the gesture only during stage 1 and is complete
                    // afterwards.
                    float amount = stageIndex == 1 ? gesture : 1;
                    drawStroke(canvas, thin, amount, 1);
                    if (stageIndex == 3 || completed) {
                        drawStroke(canvas, thick, completed ? 1 : gesture, 3.5f);
                    }
                    if (stageIndex == 1 || stageIndex == 3) {
                        JSONArray path = stageIndex == 1 ? thin : thick;
                        float[] p = shapes.interpolatePoint(path, gesture);
                        drawTilted(canvas, p[0], p[1], -25, 21);
                    }
                    if (stageIndex == 2 && transitioning) {
                        float[] p = shapes.interpolatePoint(thick, 0);
                        drawTilted(canvas, p[0], p[1], -25, 21);
                        // While leaving stage 2, a sample line thickens from 1 to 3.5 units to
                        // preview the thick stroke.
                        shapes.setStroke(0xFF397D67, 1 + 2.5f * progress);
                        canvas.drawLine(35, 79, 65, 79, shapes.paint);
                    }
                }
            } else if (scene.equals("writingrest")) {
                labels.drawToy(canvas, 1, 19, 45, 31, 49); labels.drawToy(canvas, 3, 55, 73, 86, 47);
                // The pen pose is 0 before stage 1, follows progress during stage 1 and stays at 1
                // afterwards.
                float pose = stageIndex <= 0 ? 0 : stageIndex == 1 ? progress : 1;
                // As the pose goes from 0 to 1, the pen moves from x 80 to 49 and its tilt eases
                // from -18 degrees to upright.
                float penX = 80 - 31 * pose; canvas.save(); canvas.rotate(-18 * (1 - pose), penX, 49); drawIconDrawable(canvas, 5, penX, 49, 27, 32);
                shapes.setStroke(0xFF777457, 0.5f); for (int h = 0; h < 3; h++) canvas.drawLine(penX - 6, 46 + h * 4, penX + 6, 46 + h * 4, shapes.paint);
                canvas.restore();
                if (stageIndex == 0 && transitioning) labels.drawPauseBars(canvas, 57, 20, 14 * progress);
                if (stageIndex == 2 || completed) {
                    float hold = completed ? 1 : progress;
                    // The middle cushion of the three shows the pause bars growing with hold. The
                    // outer two show plain dashes.
                    for (int c = 0; c < 3; c++) { labels.drawCushion(canvas, 29 + c * 24, 85, 16); if (c == 1) labels.drawPauseBars(canvas, 29 + c * 24, 85, 8 * hold); else { shapes.setStroke(0xFF52785B, 1); canvas.drawLine(25 + c * 24, 85, 33 + c * 24, 85, shapes.paint); } }
                }
            } else if (scene.equals("lineplan")) {
                drawIconDrawable(canvas, 5, 50, 49, 94, 91);
                if (stageIndex == 0) {
                    shapes.drawPathStroke(canvas, getPath(action, 1), transitioning ? progress : 1, 0xFF779B7B, 1.5f);
                    if (transitioning) { float[] p = shapes.interpolatePoint(getPath(action, 1), progress); drawTilted(canvas, p[0], p[1], -25, 21); }
                } else if (!completed) {
                    JSONArray path = getPath(action, stageIndex);
                    drawStroke(canvas, path, gesture, 1.7f);
                    float[] p = shapes.interpolatePoint(path, gesture);
                    drawTilted(canvas, p[0], p[1], -25, 21);
                } else {
                    canvas.save(); canvas.translate(0, -15); drawStroke(canvas, getPath(action, 1), 1, 1.5f); canvas.restore();
                    // The second plan path is shifted 30 units down and squashed to 70% height so
                    // both completed paths fit.
                    canvas.save(); canvas.translate(0, 30); canvas.scale(1, 0.7f); drawStroke(canvas, getPath(action, 2), 1, 1.5f); canvas.restore();
                }
            }
            canvas.restore();
            canvas.restore();
            // Drawn after both restores, so the gesture trail uses the canvas's original pixel
            // units rather than the 100 grid.
            tracker.drawGesture(canvas, state, false);
        }

        /**
         * Each known name draws its own composition on the 100 grid. Any unrecognised name falls
         * back to icon 5 centred.
         */
        public void drawGlyph(Canvas canvas, String name) {
            if (name.equals("box")) shapes.drawDrawable(canvas, shapes.clearingDrawable, 50, 52, 83, 75);
            else if (name.equals("ruler") || name.equals("measure")) { drawTool(canvas, 50, 65, 86, true, 1); if (name.equals("measure")) drawTilted(canvas, 43, 42, -25, 45); }
            else if (name.equals("folder")) drawIconDrawable(canvas, 2, 50, 50, 90, 83);
            else if (name.equals("torn") || name.equals("randomcut")) { drawCard(canvas, 30, 50, 33, 55, -12); drawCard(canvas, 74, 50, 33, 55, 12); shapes.setStroke(0xFF9B855C, 1); canvas.drawLine(53, 20, 48, 36, shapes.paint); canvas.drawLine(48, 36, 56, 48, shapes.paint); }
            else if (name.equals("clip") || name.equals("blindclip")) drawIconDrawable(canvas, 3, 50, 50, 58, 82);
            else if (name.equals("inspect")) { drawIconDrawable(canvas, 4, 48, 48, 83, 73); shapes.setStroke(0xFF377C61, 2); canvas.drawCircle(73, 63, 18, shapes.paint); canvas.drawLine(86, 77, 96, 91, shapes.paint); }
            else if (name.equals("align") || name.equals("crooked") || name.equals("checkpages")) { drawPages(canvas, name.equals("crooked") ? 14 : 3, 44, 48, 46); if (name.equals("checkpages")) labels.drawCheck(canvas, 78, 73, 22, 1); }
            else if (name.equals("guess")) { drawTool(canvas, 50, 55, 85, true, 0.08f); drawLabel(canvas, "?", 50, 54, 30); }
            else if (name.equals("third") || name.equals("randommark")) { drawTool(canvas, 50, 64, 83, true, 1); float x = name.equals("third") ? 84 : 51; shapes.setStroke(0xFF397D67, 2); canvas.drawLine(x, 17, x, 51, shapes.paint); }
            else if (name.equals("thin") || name.equals("thick") || name.equals("calmline") || name.equals("randomline")) drawSquiggle(canvas, name.equals("calmline"), name.equals("randomline"), name.equals("thick") ? 9 : 2);
            else if (name.equals("erase")) { drawSquiggle(canvas, false, false, 2); shapes.setStroke(0xFFB97A48, 5); canvas.drawLine(15, 85, 85, 15, shapes.paint); }
            else if (name.equals("pause") || name.equals("chunks")) { labels.drawToy(canvas, 1, 30, 45, 42, 70); labels.drawPauseBars(canvas, 76, 43, 24); if (name.equals("chunks")) { shapes.setStroke(0xFF8F784A, 2); for (int i = 0; i < 3; i++) canvas.drawLine(20 + i * 25, 90, 35 + i * 25, 90, shapes.paint); } }
            else if (name.equals("rush")) { drawTilted(canvas, 25, 45, -20, 50); shapes.setStroke(0xFFB89250, 3); canvas.drawLine(13, 65, 74, 65, shapes.paint); canvas.drawLine(13, 77, 86, 77, shapes.paint); }
            else drawIconDrawable(canvas, 5, 50, 50, 66, 86);
        }

        /**
         * Sets the typeface, alignment and text size on the shared paint and leaves them set after
         * the call.
         */
        public void drawLabel(Canvas canvas, String text, float cx, float cy, float size) { shapes.setSolidColor(0xFF594228); shapes.paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); shapes.paint.setTextAlign(Paint.Align.CENTER); shapes.paint.setTextSize(size); canvas.drawText(text, cx, cy, shapes.paint); }
        /**
         * Pages are 1.17 times as tall as they are wide. The back page is offset diagonally and
         * rotated by 8 degrees times offset/14, so an offset of 14 gives 8 degrees and 0 stacks
         * the pages exactly.
         */
        public void drawPages(Canvas canvas, float drawerOffset, float cx, float cy, float width) { float height = width * 1.17f; drawCard(canvas, cx + drawerOffset, cy + drawerOffset, width, height, 8 * drawerOffset / 14); drawCard(canvas, cx, cy, width, height, 0); shapes.setStroke(0xFFC8C1A3, 0.8f); canvas.drawLine(cx - width * 0.28f, cy - 4, cx + width * 0.28f, cy - 4, shapes.paint); canvas.drawLine(cx - width * 0.28f, cy + 3, cx + width * 0.16f, cy + 3, shapes.paint); }
        /**
         * Each opt call returns null for a missing level. The next call in the chain then throws a
         * NullPointerException, so every stage used must define a gesture path.
         */
        public JSONArray getPath(JSONObject action, int stage) { return action.optJSONArray("nodes").optJSONObject(stage).optJSONObject("gesture182").optJSONArray("path"); }
        /**
         * Rotates around the given point and draws the icon shifted 0.49 of its length to the
         * right, so one end stays near the pivot.
         */
        public void drawTilted(Canvas canvas, float cx, float cy, float angle, float size) { canvas.save(); canvas.rotate(angle, cx, cy); drawIconDrawable(canvas, 1, cx + size * 0.49f, cy, size, size * 0.3f); canvas.restore(); }
        public void drawStroke(Canvas canvas, JSONArray p, float ratio, float width) { shapes.drawPathStroke(canvas, p, ratio, 0xFF397D67, width); }
        public void drawTool(Canvas canvas, float cx, float cy, float knob, boolean labelsEnabled, float labelOpacity) {
            // The knob argument is the tool's length, and its height is 26% of that.
            drawIconDrawable(canvas, 0, cx, cy, knob, knob * 0.26f);
            if (labelsEnabled) {
                float labelWidth = knob / 2, labelHeight = 0.14f * knob;
                // The tick labels go on their own layer so the opacity fades them as a group
                // without affecting the tool icon.
                int save = canvas.saveLayerAlpha(cx - labelWidth, cy - labelHeight, cx + labelWidth, cy + labelHeight, Math.round(255 * labelOpacity));
                // Four ticks numbered 0 to 3 sit at offsets of -0.405, -0.135, 0.135 and 0.405
                // times the length from the centre.
                for (int t = 0; t <= 3; t++) { float x = cx - 0.405f * knob + t * knob * 0.27f; shapes.setStroke(0xFF674D2D, 0.6f); canvas.drawLine(x, cy - 0.09f * knob, x, cy, shapes.paint); drawLabel(canvas, Integer.toString(t), x, cy + 0.08f * knob, knob * 0.07f); }
                canvas.restoreToCount(save);
            }
        }
        /**
         * A faint shadow offset by 0.7 and 1 unit is drawn first, then the cream card and its tan
         * outline.
         */
        public void drawCard(Canvas canvas, float cx, float cy, float width, float height, float angle) { canvas.save(); canvas.rotate(angle, cx, cy); shapes.setSolidColor(0x25463319); canvas.drawRoundRect(cx - width / 2 + 0.7f, cy - height / 2 + 1, cx + width / 2 + 0.7f, cy + height / 2 + 1, 1, 1, shapes.paint); shapes.setSolidColor(0xFFFFFAE7); canvas.drawRoundRect(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2, 1, 1, shapes.paint); shapes.setStroke(0xFFCDB780, 0.5f); canvas.drawRoundRect(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2, 1, 1, shapes.paint); canvas.restore(); }
        /**
         * Five points run at x 15, 32, 49, 66 and 83. The default zigzag alternates y 75 and 25,
         * calm alternates 53 and 46, and random goes 75, 49, 20, 49, 75.
         */
        public void drawSquiggle(Canvas canvas, boolean calm, boolean random, float strokeWidth) { JSONArray points = new JSONArray(); for (int i = 0; i < 5; i++) { JSONArray point = new JSONArray().put(15 + i * 17); points.put(point.put(random ? (i == 2 ? 20 : i % 2 == 0 ? 75 : 49) : calm ? (i % 2 == 0 ? 53 : 46) : (i % 2 == 0 ? 75 : 25))); } Path path = new Path(); for (int i = 0; i < points.length(); i++) { JSONArray point = points.optJSONArray(i); float x = point.optInt(0), y = point.optInt(1); if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); } shapes.setStroke(0xFF397D67, strokeWidth); canvas.drawPath(path, shapes.paint); }
        /**
         * The index must be 0 to 5, the size of iconDrawables.
         */
        public void drawIconDrawable(Canvas canvas, int index, float cx, float cy, float width, float height) { shapes.drawDrawable(canvas, iconDrawables[index], cx, cy, width, height); }
    }
}
