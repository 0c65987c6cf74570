/*
 * Draws this panel's pictures on a 100 by 100 unit grid. There are two kinds: icon drawables for
 * named symbols, and one scene picture per node, chosen by the node's spatial306 string and moved
 * by the gesture tracker's ratios and the panel's transition progress. MotorRendererC builds a
 * single ToyRenderer the first time an icon is requested, and every icon drawable it returns
 * shares that renderer. startTransition records the target step so that the workflow scene can
 * read it back through drawToy's gestureState argument. ToyRenderer loads eight resource
 * drawables, and its colour, stroke and text helpers all restyle one shared paint object, so each
 * drawing step sets its own style before drawing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MotorRendererC extends BasePanelView {
    /**
     * Stays null until createIconDrawable first runs, so getToyRenderer returns null before any
     * icon has been requested.
     */
    public MotorRendererC.ToyRenderer toyRenderer;
    /**
     * Holds the last target passed to startTransition. The workflow scene in drawToy casts
     * gestureState to this class and reads this value to decide which toy is lifted.
     */
    public int step;
    @Override
    public Drawable createIconDrawable(String symbol) {
        // Building the renderer lazily means that all drawables returned by this panel share one
        // renderer and its eight loaded icons.
        if (this.toyRenderer == null) {
            this.toyRenderer = new MotorRendererC.ToyRenderer(this.getContext());
        }

        return new Drawable() {
            public void draw(Canvas canvas) {
                Rect bounds = this.getBounds();
                canvas.save();
                // The save and restore pair keeps this translate and scale out of the caller's
                // canvas state. For example, 48 by 48 bounds give a scale of 0.48, so the grid
                // centre 50,50 lands 24,24 inside the bounds.
                canvas.translate(bounds.left, bounds.top);
                // symbols are drawn on a 100x100 grid
                canvas.scale((float) bounds.width() / 100.0F, (float) bounds.height() / 100.0F);
                // The renderer is read at draw time through the static accessor; it was assigned
                // before this drawable was returned, so it is not null here.
                MotorRendererC.getToyRenderer(MotorRendererC.this).drawSymbol(canvas, symbol);
                canvas.restore();
            }

            // Alpha and colour filters are ignored, so setting them on this drawable does not
            // change the drawn symbol.
            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter colorFilter) {
            }

            public int getOpacity() {
                return -3;
            }
        };
    }
    @Override
    public boolean startTransition(int target, JSONObject payload) {
        this.step = target;
        return super.startTransition(target, payload);
    }
    public MotorRendererC(Context context, SceneLayout scene, View host) {
        super(context, scene, host);
        this.setTag("motor312-panel");
    }
    public static MotorRendererC.ToyRenderer getToyRenderer(MotorRendererC r) {
        return r.toyRenderer;
    }
    /**
     * Paints the toy icons, cards, pages, arrows and dots that make up both the symbol icons and
     * the scene pictures, working in 100-unit grid coordinates.
     */
    public static final class ToyRenderer {
        public final BasePanelView.ToyPainter paints;
        public final FeelingsMotorPanelView.PanelRenderer shapes;
        /**
         * Icons are indexed 0 to 7. drawShape indexes this array directly, so any other index
         * throws ArrayIndexOutOfBoundsException.
         */
        public final Drawable[] toyIcons = new Drawable[8];
        public ToyRenderer(Context context) {
            this.paints = new BasePanelView.ToyPainter(context);
            this.shapes = new FeelingsMotorPanelView.PanelRenderer(context);

            for(int i = 0; i < this.toyIcons.length; ++i) {
                // Loads the resource names v312:toys:0 through v312:toys:7, in order.
                this.toyIcons[i] = new ResourceDrawable(context, "v312:toys:" + i);
            }

        }
        /**
         * Any symbol not matched by the first three branches falls into the card branch. There,
         * align is drawn specially and fast adds a second arrow, so an unknown name draws a tilted
         * card with a single arrow. A null symbol throws NullPointerException at the first equals.
         */
        public void drawSymbol(Canvas canvas, String symbol) {
            if (symbol.equals("left") || symbol.equals("right")) {
                byte p1 = 25;
                byte p2 = 75;
                boolean isLeft = symbol.equals("left");
                this.drawShape(canvas, 4, (float) p1, 56.0F, 30.0F, 30.0F);
                this.drawShape(canvas, 5, (float) p2, 56.0F, 30.0F, 30.0F);
                // The dot marks the opposite toy and the arrow points up over the named side. For
                // left, the dot is at x 75 and the arrow runs from 25,35 up to 25,15.
                this.drawDot(canvas, isLeft ? (float) p2 : (float) p1, 56.0F, 19.0F, true);
                this.drawArrow(canvas, isLeft ? (float) p1 : (float) p2, 35.0F, 0.0F, -20.0F);
            } else if (symbol.equals("ordered") || symbol.equals("mixed")) {
                // ordered puts page 1 on the left and page 2 on the right; mixed swaps the two
                // numbers.
                this.drawPage(canvas, 29.0F, 50.0F, symbol.equals("ordered") ? 1 : 2, 0.0F);
                this.drawPage(canvas, 71.0F, 50.0F, symbol.equals("ordered") ? 2 : 1, 0.0F);
            } else if (symbol.equals("pause")) {
                this.shapes.drawToy(canvas, 1, 29.0F, 48.0F, 45.0F, 75.0F);
                this.shapes.drawPauseBars(canvas, 77.0F, 52.0F, 22.0F);
            } else {
                // align draws an upright card at x 37 with one long arrow below it. Other names
                // draw the card at x 44, rotated by -22 degrees.
                float cardX = symbol.equals("align") ? 37.0F : 44.0F;
                float cardRotation = symbol.equals("align") ? 0.0F : -22.0F;
                this.drawCard(canvas, cardX, 50.0F, cardRotation, 70.0F, 50.0F, 1.2F);
                if (symbol.equals("align")) {
                    this.drawArrow(canvas, 22.0F, 85.0F, 43.0F, 0.0F);
                } else {
                    this.drawArrow(canvas, 8.0F, 50.0F, 20.0F, 0.0F);
                    if (symbol.equals("fast")) {
                        this.drawArrow(canvas, 8.0F, 72.0F, 20.0F, 0.0F);
                    }
                }
            }

        }

        /**
         * Draws one scene into a width by height area by scaling the 100-unit grid, clipped to a
         * rounded square with corner radius 6 over the workbench drawable. payload selects the
         * stage within the scene, and ratio0 and ratio1 are the tracker's progress for its first
         * and second gesture. An unknown or missing spatial306 draws only the background. The
         * gesture overlay is drawn after restore, so the scale and clip do not apply to it.
         */
        public void drawToy(Canvas canvas, int width, int height, JSONObject node, JSONObject step, int payload, PathGestureTracker gestureTracker, JSONArray values, ScenePanelView gestureState) {
            canvas.save();
            canvas.scale((float) width / 100.0F, (float) height / 100.0F);
            Path clip = new Path();
            clip.addRoundRect(0.0F, 0.0F, 100.0F, 100.0F, 6.0F, 6.0F, Path.Direction.CW);
            canvas.clipPath(clip);
            this.paints.drawDrawable(canvas, this.paints.workbenchDrawable, 50.0F, 50.0F, 100.0F, 100.0F);
            String spatial306 = node.optString("spatial306");
            boolean terminal = step.optBoolean("terminal");
            // gestureState may be null; in that case transitioning is false and gestureProgress
            // stays 0.
            boolean transitioning = gestureState != null && gestureState.isTransitioning();
            float gestureProgress = transitioning ? gestureState.getProgress() : 0.0F;
            float ratio0 = this.paints.computeProgress(gestureTracker, 0);
            float ratio1 = this.paints.computeProgress(gestureTracker, 1);

            switch (spatial306) {
                case "seal":
                    this.drawShape(canvas, 0, 50.0F, 65.0F, 94.0F, 62.0F);
                    this.paints.setSolidColor(-665960);
                    canvas.drawRoundRect(16.0F, 56.0F, 88.0F, 64.0F, 2.0F, 2.0F, this.paints.paint);
                    // The seal line starts at x 20. In stage 0 its end runs from 35 to 60 as
                    // ratio1 goes from 0 to 1, and in later stages from 62 to 84. For example,
                    // payload 0 with ratio1 0.4 ends at 45. Terminal pins the end at 84.
                    float offsetX = payload == 0 ? 35.0F + 25.0F * ratio1 : 62.0F + 22.0F * ratio1;
                    if (terminal) offsetX = 84.0F;
                    this.paints.setStroke(-11500183, 5.0F);
                    canvas.drawLine(20.0F, 60.0F, offsetX, 60.0F, this.paints.paint);
                    if (terminal) {
                        this.shapes.drawCheck(canvas, 50.0F, 83.0F, 13.0F, 1.0F);
                    } else {
                        // The dot sits at the start of this stage's path, while toy 4 follows the
                        // second path by ratio1.
                        float[] p1 = this.computePoint(node, payload, "path", 0.0F);
                        float[] p2 = this.computePoint(node, payload, "second", ratio1);
                        // The dot is highlighted only while the tracker is engaged and its first
                        // pointer slot holds an id of 0 or more.
                        this.drawDot(canvas, p1[0], p1[1], 8.0F, gestureTracker.engaged && gestureTracker.pointerIds[0] >= 0);
                        this.drawShape(canvas, 4, p2[0], p2[1], 13.0F, 13.0F);
                    }
                    break;
                case "sync":
                    this.paints.setSolidColor(-285215272);
                    canvas.drawRoundRect(12.0F, 27.0F, 88.0F, 82.0F, 5.0F, 5.0F, this.paints.paint);
                    this.paints.setStroke(-3627927, 5.0F);
                    canvas.drawLine(25.0F, 70.0F, 25.0F, 40.0F, this.paints.paint);
                    canvas.drawLine(75.0F, 70.0F, 75.0F, 40.0F, this.paints.paint);

                    // A lift fraction raises a toy by up to 30 units, from y 70 to 40. Stages 0
                    // and 1 lift the left toy by ratio0. The right toy follows ratio1 in stage 0,
                    // stays down in stage 1, follows ratio0 in stage 2 and is fully raised after
                    // that. For example, in payload 2 the left toy sits at 40 and the right toy at
                    // 70 - 30 * ratio0.
                    float leftLift = (payload == 0 || payload == 1) ? ratio0 : 1.0F;
                    float rightLift = (payload == 0) ? ratio1 : (payload == 1) ? 0.0F : (payload == 2 ? ratio0 : 1.0F);

                    this.drawShape(canvas, 4, 25.0F, 70.0F - 30.0F * leftLift, 20.0F, 20.0F);
                    this.drawShape(canvas, 5, 75.0F, 70.0F - 30.0F * rightLift, 20.0F, 20.0F);

                    // Stage 0 shows two arrows and a joining line. Later stages number the toys
                    // instead: the left toy is ticked from stage 2, the right toy only when
                    // terminal.
                    if (payload == 0) {
                        this.drawArrow(canvas, 25.0F, 31.0F, 0.0F, -10.0F);
                        this.drawArrow(canvas, 75.0F, 31.0F, 0.0F, -10.0F);
                        this.paints.setStroke(-11107739, 1.0F);
                        canvas.drawLine(32.0F, 20.0F, 68.0F, 20.0F, this.paints.paint);
                    } else {
                        this.drawLabel(canvas, "1", 25.0F, 22.0F, 9.0F);
                        this.drawLabel(canvas, "2", 75.0F, 22.0F, 9.0F);
                        if (payload >= 2) this.shapes.drawCheck(canvas, 25.0F, 86.0F, 8.0F, 1.0F);
                        if (terminal) this.shapes.drawCheck(canvas, 75.0F, 86.0F, 8.0F, 1.0F);
                    }
                    break;
                case "workflow":
                    this.paints.setSolidColor(-184551976);
                    canvas.drawRoundRect(12.0F, 17.0F, 88.0F, 81.0F, 5.0F, 5.0F, this.paints.paint);

                    // Stages 1 and 2 move both toys along their paths. The dot stays at the start
                    // of the stage path, because progress 0 is passed.
                    if (payload == 1 || payload == 2) {
                        this.drawPair(canvas, node, payload, ratio0, ratio1);
                        float[] pos = this.computePoint(node, payload, "path", 0.0F);
                        this.drawDot(canvas, pos[0], pos[1], 11.0F, gestureTracker.engaged && gestureTracker.pointerIds[0] >= 0);
                    } else {
                        // true when the left toy is the one lifted
                        boolean flag = terminal ? values.optInt(3) == 0
                                : payload == 0 ? (transitioning && ((MotorRendererC) gestureState).step == 1)
                                : (!transitioning || ((MotorRendererC) gestureState).step == 0);
                        // The flag is true when the left toy is lifted. When terminal, it is true
                        // if values index 3 equals 0. In stage 0 it needs a transition toward step
                        // 1. In other stages the left toy counts as lifted unless a transition
                        // targets a step other than 0. The casts run only while transitioning, so
                        // gestureState must then be a MotorRendererC or a ClassCastException
                        // follows. The lift is 18 times gestureProgress; for example, at progress
                        // 0.5 in stage 0 toward step 1, the left toy sits at 41.
                        float leftLift2 = flag ? (transitioning ? gestureProgress * 18.0F : (terminal ? 18.0F : 0.0F)) : 0.0F;
                        float rightLift2 = flag ? 0.0F : (transitioning ? gestureProgress * 18.0F : (terminal ? 18.0F : 0.0F));
                        this.drawShape(canvas, 4, 25.0F, 50.0F - leftLift2, 20.0F, 20.0F);
                        this.drawShape(canvas, 5, 75.0F, 50.0F - rightLift2, 20.0F, 20.0F);
                        // The dot marks the toy that stays down, and the arrow rises over the
                        // lifted one.
                        if (transitioning || terminal) {
                            this.drawDot(canvas, flag ? 75.0F : 25.0F, 50.0F, 12.0F, true);
                            this.drawArrow(canvas, flag ? 25.0F : 75.0F, 29.0F, 0.0F, -9.0F);
                        }
                    }

                    // Two cushions sit at x 34 and 66. The first shows toy 5 raised by 4 and the
                    // second shows toy 4 raised. The first cushion is ticked from stage 2, the
                    // second from stage 3.
                    for (int i = 0; i < 2; i++) {
                        this.shapes.drawCushion(canvas, 34.0F + 32.0F * i, 89.0F, 20.0F);
                        this.drawShape(canvas, 4, 29.0F + 32.0F * i, (float)(90 - (i == 1 ? 4 : 0)), 9.0F, 9.0F);
                        this.drawShape(canvas, 5, 39.0F + 32.0F * i, (float)(90 - (i == 0 ? 4 : 0)), 9.0F, 9.0F);
                        if (payload > i + 1) {
                            this.shapes.drawCheck(canvas, 43.0F + 32.0F * i, 80.0F, 5.0F, 1.0F);
                        }
                    }
                    break;
                case "unlatch":
                    this.drawShape(canvas, 1, 50.0F, 61.0F, 88.0F, 51.0F);
                    // The lid rises up to 29 units: fully when terminal, by ratio1 in stage 1, and
                    // not at all otherwise, including non-terminal stages after 1.
                    float unlatchLift = terminal ? 1.0F : (payload == 1 ? ratio1 : 0.0F);
                    float liftOffset = 29.0F * unlatchLift;
                    this.drawShape(canvas, 2, 50.0F, 48.0F - liftOffset, 86.0F, 35.0F);
                    // In stage 0 the bolt ratio slides the bolt, and toy 5 with it, up to 20 units
                    // to the right; from stage 1 on it stays fully open. For example, ratio1 0.5
                    // puts toy 5 at x 65. The claw follows the lid's height.
                    float boltRatio = payload == 0 ? ratio1 : 1.0F;
                    float clawY = 60.0F - liftOffset;
                    this.paints.setSolidColor(-5607380);
                    canvas.drawRoundRect(46.0F, clawY - 4.0F, 80.0F, clawY + 4.0F, 2.0F, 2.0F, this.paints.paint);
                    this.paints.setSolidColor(-9608);
                    canvas.drawRoundRect(49.0F + 10.0F * boltRatio, clawY - 1.5F, 73.0F + 5.0F * boltRatio, clawY + 1.5F, 1.0F, 1.0F, this.paints.paint);
                    this.paints.setSolidColor(-8234199);
                    canvas.drawRoundRect(47.0F, clawY - 4.0F, 51.0F, clawY + 4.0F, 1.0F, 1.0F, this.paints.paint);
                    this.drawShape(canvas, 5, 55.0F + boltRatio * 20.0F, clawY, 8.0F, 8.0F);
                    if (terminal) {
                        this.shapes.drawCheck(canvas, 50.0F, 86.0F, 12.0F, 1.0F);
                    } else {
                        this.drawDot(canvas, 25.0F, 65.0F, 8.0F, gestureTracker.engaged && gestureTracker.pointerIds[0] >= 0);
                    }
                    // Two cushions at x 25 and 75 hold icons 3 and 2, and each is ticked once
                    // payload passes its index.
                    for (int j = 0; j < 2; j++) {
                        this.shapes.drawCushion(canvas, 25.0F + 50.0F * j, 13.0F, 19.0F);
                        if (j == 0) {
                            this.drawShape(canvas, 3, 25.0F, 13.0F, 16.0F, 8.0F);
                        } else {
                            this.drawShape(canvas, 2, 75.0F, 13.0F, 16.0F, 8.0F);
                        }
                        if (payload > j) {
                            this.shapes.drawCheck(canvas, 34.0F + 50.0F * j, 20.0F, 5.0F, 1.0F);
                        }
                    }
                    break;
                case "pages":
                    this.paints.setSolidColor(-4665);
                    canvas.drawRoundRect(32.0F, 23.0F, 75.0F, 78.0F, 2.0F, 2.0F, this.paints.paint);
                    this.paints.setStroke(-8937333, 1.0F);
                    canvas.drawLine(41.0F, 23.0F, 41.0F, 76.0F, this.paints.paint);
                    canvas.drawLine(41.0F, 30.0F, 73.0F, 30.0F, this.paints.paint);
                    // In stage 0, page 1 follows its path and straightens from -15 degrees to 0 as
                    // ratio0 goes from 0 to 1. In stage 1, page 2 does the same from +15 degrees
                    // while page 1 rests at x 55.
                    if (payload == 0) {
                        float[] pos = this.computePoint(node, 0, "path", ratio0);
                        this.drawPage(canvas, pos[0], pos[1], 1, -15.0F * (1.0F - ratio0));
                    } else if (payload == 1) {
                        float[] pos = this.computePoint(node, 1, "path", ratio0);
                        this.drawPage(canvas, pos[0], pos[1], 2, 15.0F * (1.0F - ratio0));
                        this.drawPage(canvas, 55.0F, 50.0F, 1, 0.0F);
                    } else {
                        // In later stages the pages swap by sliding 26 units each. At full
                        // progress page 2 is at 63 and page 1 at 37, which matches the ordered
                        // icon.
                        float shift = terminal ? 26.0F : 26.0F * gestureProgress;
                        this.drawPage(canvas, 37.0F + shift, 50.0F, 2, 0.0F);
                        this.drawPage(canvas, 63.0F - shift, 50.0F, 1, 0.0F);
                        if (terminal) {
                            this.shapes.drawCheck(canvas, 50.0F, 83.0F, 10.0F, 1.0F);
                        } else {
                            this.drawLabel(canvas, "1", 37.0F, 83.0F, 7.0F);
                            this.drawLabel(canvas, "2", 63.0F, 83.0F, 7.0F);
                        }
                    }
                    break;
                case "model":
                    if (payload == 0) {
                        float[] pos = this.computePoint(node, 0, "path", ratio0);
                        // The path x is remapped so that 22 maps to 18 and 78 maps to 66, using
                        // 48/56; for example, 18 + 56 * 48 / 56 = 66. The tilt grows to -13
                        // degrees as ratio0 goes to 1.
                        this.drawCard(canvas, 18.0F + (pos[0] - 22.0F) * 48.0F / 56.0F, pos[1], ratio0 * -13.0F, 78.0F, 50.0F, 0.8F);
                    } else if (payload == 1) {
                        // The card moves from 66,50 to 40,70 and straightens as gestureProgress
                        // goes from 0 to 1. Without a transition it holds the final stage-0 pose.
                        this.drawCard(canvas, 66.0F - 26.0F * gestureProgress, 50.0F + 20.0F * gestureProgress, (1.0F - gestureProgress) * -13.0F, 78.0F, 50.0F, 0.8F);
                        if (transitioning) {
                            this.drawArrow(canvas, 53.0F, 81.0F, -14.0F * gestureProgress, 0.0F);
                        }
                    } else {
                        // Stages from 2 on use the stage 2 path, and terminal pins the card at its
                        // end.
                        float[] pos = this.computePoint(node, 2, "path", terminal ? 1.0F : ratio0);
                        this.drawCard(canvas, pos[0], pos[1], 0.0F, 78.0F, 50.0F, 0.8F);
                        if (terminal) {
                            this.shapes.drawCheck(canvas, 50.0F, 81.0F, 11.0F, 1.0F);
                        }
                    }
                    break;
                case "accurate":
                    // The path from node 0 is drawn twice: a wide underlay first, then a thin line
                    // over it.
                    JSONArray path = this.getNodePath(node, 0, "path");
                    this.paints.drawPathStroke(canvas, path, 1.0F, -5703, 7.0F);
                    this.paints.drawPathStroke(canvas, path, 1.0F, -4548518, 0.7F);

                    // Nine markers sit at t = 0, 1/8, and so on up to 1, each drawn only if t is
                    // at most the limit. For example, ratio0 0.3 in stage 0 draws the markers at
                    // 0, 0.125 and 0.25.
                    float limit = payload == 0 ? ratio0 : 1.0F;
                    for (int i = 0; i < 9; i++) {
                        float t = i / 8.0F;
                        float[] pos = this.paints.interpolatePoint(path, t);
                        if (t <= limit) {
                            this.drawShape(canvas, 6, pos[0], pos[1], 8.0F, 8.0F);
                        }
                    }

                    // Second-half points at t = 4/8 through 8/8 are filled when terminal, or in
                    // stage 2 once i/4 reaches ratio0; otherwise they are drawn as outlined dots.
                    if (payload > 0) {
                        // second half of the path: filled once reached, otherwise an outline
                        for (int i = 0; i < 5; i++) {
                            float[] pos = this.paints.interpolatePoint(path, (4 + i) / 8.0F);
                            if (terminal || (payload == 2 && i / 4.0F <= ratio0)) {
                                this.drawShape(canvas, 5, pos[0], pos[1], 5.0F, 5.0F);
                            } else {
                                this.drawDot(canvas, pos[0], pos[1], 3.0F, false);
                            }
                        }
                    }
                    // The moving marker follows this stage's path: icon 6 in stage 0 and icon 5 in
                    // stage 2. No moving marker is drawn in stage 1 or after stage 2.
                    if (payload == 0 || payload == 2) {
                        float[] pos = this.computePoint(node, payload, "path", ratio0);
                        this.drawShape(canvas, (payload == 0 ? 6 : 5), pos[0], pos[1], 14.0F, 14.0F);
                    }
                    // Stage 1 shows toy 1 with pause bars that grow with the transition, and stage
                    // 2 onward shows toy 0.
                    if (payload == 1) {
                        this.shapes.drawToy(canvas, 1, 26.0F, 29.0F, 26.0F, 38.0F);
                        if (transitioning) this.shapes.drawPauseBars(canvas, 52.0F, 25.0F, 16.0F * gestureProgress);
                    }
                    if (payload >= 2) {
                        this.shapes.drawToy(canvas, 0, 25.0F, 28.0F, 23.0F, 35.0F);
                    }
                    if (terminal) {
                        this.shapes.drawCheck(canvas, 76.0F, 80.0F, 12.0F, 1.0F);
                    }
                    break;
                case "novice":
                    float cardX;
                    float cardRot;
                    // In stage 0 the card straightens from -25 degrees as the transition advances,
                    // and the arrow lengthens to 25 units.
                    if (payload == 0) {
                        cardX = 43.0F;
                        cardRot = (1.0F - gestureProgress) * -25.0F;
                        this.drawCard(canvas, cardX, 55.0F, cardRot, 82.0F, 50.0F, 0.9F);
                        if (transitioning) {
                            this.drawArrow(canvas, 50.0F, 80.0F, 25.0F * gestureProgress, 0.0F);
                        }
                    } else {
                        // Stages after 0 squeeze the path x by 0.75 and shift it by 5, so path x
                        // 60 is drawn at 50. Only stage 1 keeps an easing tilt.
                        float[] pos = this.computePoint(node, payload == 1 ? 1 : 2, "path", terminal ? 1.0F : ratio0);
                        this.drawCard(canvas, 5.0F + pos[0] * 0.75F, pos[1], payload == 1 ? (1.0F - ratio0) * -25.0F : 0.0F, 85.0F, 50.0F, 0.9F);
                    }
                    // Each of the two cushions, at x 27 and 73, holds a copy of the card drawn at
                    // 0.24 scale inside its own save and restore, along with its number. Cushion i
                    // is ticked once payload exceeds i.
                    for (int i = 0; i < 2; i++) {
                        this.shapes.drawCushion(canvas, 27.0F + 46.0F * i, 16.0F, 24.0F);
                        canvas.save();
                        canvas.translate(15.0F + 46.0F * i, 4.0F);
                        canvas.scale(0.24F, 0.24F);
                        this.drawCard(canvas, i == 0 ? 38.0F : 56.0F, 50.0F, 0.0F, 79.0F, 50.0F, 1.0F);
                        canvas.restore();
                        this.drawLabel(canvas, Integer.toString(i + 1), 27.0F + 46.0F * i, 36.0F, 6.0F);
                        if (payload > i) {
                            this.shapes.drawCheck(canvas, 39.0F + 46.0F * i, 26.0F, 5.0F, 1.0F);
                        }
                    }
                    if (terminal) {
                        this.shapes.drawCheck(canvas, 50.0F, 84.0F, 12.0F, 1.0F);
                    }
                    break;
            }
            canvas.restore();
            gestureTracker.drawGesture(canvas, step, false);
        }

        /**
         * Each toy's icon is chosen by which half of the grid it sits in: x below 50 uses icon 4,
         * and x of 50 or more uses icon 5.
         */
        public void drawPair(Canvas canvas, JSONObject node, int payload, float ratio0, float ratio1) {
            float[] p1 = this.computePoint(node, payload, "path", ratio0);
            float[] p2 = this.computePoint(node, payload, "second", ratio1);
            int tex1 = (p1[0] < 50.0F) ? 4 : 5;
            this.drawShape(canvas, tex1, p1[0], p1[1], 19.0F, 19.0F);
            int tex2 = (p2[0] < 50.0F) ? 4 : 5;
            this.drawShape(canvas, tex2, p2[0], p2[1], 19.0F, 19.0F);
        }

        /**
         * Draws a shaft to the point (x+dx, y+dy) and two 4-unit head strokes at 0.65 radians on
         * either side of the reversed direction. When dx and dy are both zero, the head is still
         * drawn at x,y, oriented by atan2 of the zero components.
         */
        public void drawArrow(Canvas canvas, float x, float y, float dx, float dy) {
            this.paints.setStroke(-12880038, 1.5F);
            canvas.drawLine(x, y, x + dx, y + dy, this.paints.paint);
            double angle = Math.atan2(dy, dx);
            for (int i = 0; i < 2; i++) {
                int sign = (i == 0) ? -1 : 1;
                double headAngle = angle + sign * 0.65;
                canvas.drawLine(x + dx, y + dy, x + dx - (float)Math.cos(headAngle) * 4.0F,
                        y + dy - (float)Math.sin(headAngle) * 4.0F, this.paints.paint);
            }
        }

        /**
         * Icon 7 is the fixed base at baseX,baseY, 25.5 * scale wide. Icon 6 is the card, 33 *
         * scale wide and rotated about its own centre. Both are 31 * scale high; for example,
         * scale 0.8 gives a height of 24.8.
         */
        public void drawCard(Canvas canvas, float x, float y, float rotation, float baseX, float baseY, float scale) {
            float height = 31.0F * scale;
            this.drawShape(canvas, 7, baseX, baseY, 25.5F * scale, height);
            canvas.save();
            canvas.rotate(rotation, x, y);
            this.drawShape(canvas, 6, x, y, 33.0F * scale, height);
            canvas.restore();
        }

        /**
         * Draws only an outline, because the style comes from setStroke; the active state uses a
         * different colour and a thicker line.
         */
        public void drawDot(Canvas canvas, float x, float y, float radius, boolean active) {
            this.paints.setStroke(active ? -13207972 : -3560599, active ? 1.5F : 0.7F);
            canvas.drawCircle(x, y, radius, this.paints.paint);
        }

        /**
         * The text size, typeface and alignment set here stay on the shared paint after this call.
         * The y value is the text baseline and the text is centred on x.
         */
        public void drawLabel(Canvas canvas, String text, float x, float y, float textSize) {
            this.paints.setSolidColor(-10403040);
            this.paints.paint.setTextSize(textSize);
            this.paints.paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            this.paints.paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, x, y, this.paints.paint);
        }

        /**
         * The shadow rectangle is offset by 1 unit right and 3 units down from the page. All parts
         * rotate together about x,y, and restore undoes that rotation.
         */
        public void drawPage(Canvas canvas, float x, float y, int number, float rotation) {
            canvas.save();
            canvas.rotate(rotation, x, y);
            this.paints.setSolidColor(575287832);
            canvas.drawRoundRect(x - 13.0F, y - 17.0F, x + 15.0F, y + 21.0F, 2.0F, 2.0F, this.paints.paint);
            this.paints.setSolidColor(-1303);
            canvas.drawRoundRect(x - 14.0F, y - 20.0F, x + 14.0F, y + 18.0F, 2.0F, 2.0F, this.paints.paint);
            this.paints.setStroke(-2967691, 0.5F);
            canvas.drawRoundRect(x - 14.0F, y - 20.0F, x + 14.0F, y + 18.0F, 2.0F, 2.0F, this.paints.paint);
            this.drawLabel(canvas, Integer.toString(number), x, y, 12.0F);
            this.paints.setStroke(-2634322, 0.8F);
            canvas.drawLine(x - 8.0F, y + 8.0F, x + 8.0F, y + 8.0F, this.paints.paint);
            canvas.drawLine(x - 8.0F, y + 12.0F, x + 4.0F, y + 12.0F, this.paints.paint);
            canvas.restore();
        }

        /**
         * Reads nodes[index].gesture182[key]. If nodes or the indexed entry is missing, the opt
         * call returns null and the next call throws NullPointerException.
         */
        public JSONArray getNodePath(JSONObject node, int index, String key) {
            return node.optJSONArray("nodes").optJSONObject(index).optJSONObject("gesture182").optJSONArray(key);
        }

        /**
         * Turns a 0 to 1 progress value into a point on the named path of the given node.
         */
        public float[] computePoint(JSONObject node, int index, String key, float progress) {
            return this.paints.interpolatePoint(this.getNodePath(node, index, key), progress);
        }

        /**
         * Draws icon index, sized width by height, at x,y through the painter's drawDrawable.
         */
        public void drawShape(Canvas canvas, int index, float x, float y, float width, float height) {
            this.paints.drawDrawable(canvas, this.toyIcons[index], x, y, width, height);
        }
    }
}
