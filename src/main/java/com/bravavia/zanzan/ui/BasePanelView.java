/*
 * Draws a gesture-driven scene panel: a square board view centred above a two-column grid of
 * action buttons, with ToyPainter rendering toys, figures and paths in a 0..100 coordinate space.
 * createIconDrawable builds the shared ToyPainter the first time it runs and uses it to draw
 * button icons; drawSceneFrame uses it to draw the board. drawSceneFrame picks a branch from the
 * scene's "spatial306" value and reads progress from the board's PathGestureTracker. Every drawing
 * step first restyles the single shared Paint through setSolidColor or setStroke. refreshActions
 * resets the tracker when the session snapshot changes, and dispatchDraw overlays a status bubble
 * whose text getStatusText derives from the same tracker.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasePanelView extends ScenePanelView {
    /**
     * Holds the drawables and one mutable Paint for all scene drawing; callers must already have
     * scaled the canvas so the scene spans 0..100 on both axes.
     */
    public static final class ToyPainter {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Indexed toys looked up by position in drawSceneFrame: 0 is the umbrella handle, 1 a side
         * prop, 2 the clay block and 3 the path's end marker.
         */
        public final Drawable[] toyDrawables = new Drawable[4];
        public final Drawable clearingDrawable;
        public final Drawable workbenchDrawable;
        public final Drawable toy0Drawable;
        public final Drawable toy2Drawable;
        public final Drawable toy1Drawable;
        public final Drawable toy4Drawable;
        public final FigureRenderer figureRenderer;

        public ToyPainter(Context context) {
            clearingDrawable = new ResourceDrawable(context, "v188:clearing");
            workbenchDrawable = new ResourceDrawable(context, "v306:workbench");
            toy0Drawable = new ResourceDrawable(context, "v306:toys:0");
            toy2Drawable = new ResourceDrawable(context, "v306:toys:2");
            toy1Drawable = new ResourceDrawable(context, "v307:toys:1");
            toy4Drawable = new ResourceDrawable(context, "v307:toys:4");
            for (int toyIndex = 0; toyIndex < toyDrawables.length; toyIndex++) {
                toyDrawables[toyIndex] = new ResourceDrawable(context, "v310:toys:" + toyIndex);
            }
            figureRenderer = new FigureRenderer(context, true);
        }

        /**
         * Icon rendering: picks one of three 5-value poses by scene name, then adds the overlay
         * for "feet" (an oval under the figure) or "rest" (two upright bars).
         */
        public void drawScene(Canvas canvas, String scene) {
            float[] pose = {-0.33f, 0.65f, 0.33f, 0.65f, 0};
            if (scene.equals("arms")) {
                pose = new float[]{-0.7f, -0.1f, 0.7f, -0.1f, 0};
            }
            if (scene.equals("bigger")) {
                pose = new float[]{-0.8f, -0.25f, 0.8f, -0.25f, 0};
            }
            figureRenderer.drawBody(canvas, 50, 34, 32, pose);
            if (scene.equals("feet")) {
                setStroke(0xFFBF8136, 3);
                canvas.drawOval(30, 69, 70, 80, paint);
            }
            if (scene.equals("rest")) {
                setSolidColor(0xFF397759);
                canvas.drawRoundRect(78, 32, 82, 55, 1, 1, paint);
                canvas.drawRoundRect(87, 32, 91, 55, 1, 1, paint);
            }
        }

        /**
         * Grows a trapezoid from the toy's top edge as progress rises. At progress 0 the bottom
         * sits at y 43 and spans 17..83; at progress 1 it sits at y 9 and spans 21..80, above the
         * top edge at y 29, so the shape flips upward.
         */
        public void drawBucket(Canvas canvas, float progress) {
            drawDrawable(canvas, toy0Drawable, 50, 58, 76, 67);
            Path bucketPath = new Path();
            bucketPath.moveTo(25, 29);
            bucketPath.lineTo(76, 29);
            float bottomY = 43 - 34 * progress;
            bucketPath.lineTo(83 - 3 * progress, bottomY);
            bucketPath.lineTo(17 + 4 * progress, bottomY);
            bucketPath.close();
            setSolidColor(0xFFDBA967);
            // The gradient replaces the solid colour set just before for the fill; setStroke below
            // clears it again so the outline draws in a flat colour.
            paint.setShader(new LinearGradient(20, 13, 72, 43, 0xFFF0CA8B, 0xFFB77E3E, Shader.TileMode.CLAMP));
            canvas.drawPath(bucketPath, paint);
            setStroke(0xFF9B642E, 0.6f);
            canvas.drawPath(bucketPath, paint);
        }

        /**
         * Draws one board frame. The canvas is scaled to 100x100 units and clipped to a rounded
         * square; a backdrop and a branch for the spatial kind follow. The tracker's gesture
         * overlay is drawn last, in unscaled pixels.
         */
        public void drawSceneFrame(Canvas canvas, int width, int height, JSONObject scene, JSONObject node, int stepIndex, PathGestureTracker tracker) {
            String spatial = scene.optString("spatial306");
            boolean workbench = spatial.equals("holdfold") || spatial.equals("holdbox") || spatial.equals("claygroove");
            canvas.save();
            canvas.scale((float) width / 100, (float) height / 100);
            Path clip = new Path();
            clip.addRoundRect(0, 0, 100, 100, 6, 6, Path.Direction.CW);
            canvas.clipPath(clip);
            drawDrawable(canvas, workbench ? workbenchDrawable : clearingDrawable, 50, 50, 100, 100);
            JSONObject gesture = node.optJSONObject("gesture182");
            // A gesture with a "second" entry reads progress from tracker slot 1, otherwise slot
            // 0.
            float progress = computeProgress(tracker, gesture != null && gesture.has("second") ? 1 : 0);
            boolean terminal = node.optBoolean("terminal");
            if (spatial.startsWith("body")) {
                float[] pose = {-0.33f, 0.65f, 0.33f, 0.65f, 0};
                JSONArray posePath = gesture == null ? null : gesture.optJSONArray("pose");
                float poseProgress = progress;
                if (posePath == null) {
                    // Fall back to the most recent earlier pose, shown fully reached
                    for (int search = stepIndex - 1; search >= 0; search--) {
                        JSONObject other = scene.optJSONArray("nodes").optJSONObject(search).optJSONObject("gesture182");
                        if (other != null && other.has("pose")) {
                            posePath = other.optJSONArray("pose");
                            poseProgress = 1;
                            break;
                        }
                    }
                }
                // Each of the 5 pose values moves linearly from the default toward the target; for
                // example, pose[0] = -0.33 with target -0.7 and poseProgress 0.5 gives -0.515. A
                // terminal "bodysize" node keeps the default pose.
                if (posePath != null && !(spatial.equals("bodysize") && terminal)) {
                    for (int valueIndex = 0; valueIndex < 5; valueIndex++) {
                        pose[valueIndex] = (float) (pose[valueIndex] + (posePath.optDouble(valueIndex) - pose[valueIndex]) * poseProgress);
                    }
                }
                figureRenderer.drawBody(canvas, 50, 35, 32, pose);
                if (spatial.equals("bodysize") && stepIndex == 2) {
                    setStroke(0xFFC77B40, 1);
                    canvas.drawCircle(42, 36, 4, paint);
                }
            } else if (spatial.equals("holdfold")) {
                drawFoldHolder(canvas, terminal ? 1 : progress);
            } else if (spatial.equals("holdbox")) {
                drawBucket(canvas, terminal ? 1 : progress);
            } else if (spatial.equals("claygroove")) {
                drawDrawable(canvas, toyDrawables[2], 50, 51, 99, 87);
                JSONArray groove = getGesturePath(scene, 0);
                // The groove comes from node 0's path. It grows with progress only on step 0 and
                // is drawn complete afterwards; from step 1 on, the ball drawable rides along it.
                float grooveAmount = stepIndex == 0 ? progress : 1;
                drawPathStroke(canvas, groove, grooveAmount, 0xFFB66124, 5);
                drawPathStroke(canvas, groove, grooveAmount, 0xFFDF8B40, 2.5f);
                if (stepIndex > 0) {
                    float[] ballPoint = interpolatePoint(groove, terminal ? 1 : progress);
                    drawDrawable(canvas, toy4Drawable, ballPoint[0], ballPoint[1] - 2, 14, 14);
                }
            } else if (spatial.equals("umbrella")) {
                drawDrawable(canvas, toyDrawables[1], 84, 53, 27, 40);
                float umbrellaX;
                float umbrellaY;
                float handleX;
                float handleY;
                // On steps 0 and 1 the handle follows the gesture while the umbrella stays fixed
                // at (45, 60). From step 2 on, the umbrella follows node 2's path 15 units below
                // the touch point, with the handle 1 unit left of it and back on the path's y.
                if (stepIndex < 2) {
                    float[] point = interpolatePoint(getGesturePath(scene, stepIndex), progress);
                    umbrellaX = 45;
                    umbrellaY = 60;
                    handleX = point[0];
                    handleY = point[1];
                } else {
                    float[] point = interpolatePoint(getGesturePath(scene, 2), terminal ? 1 : progress);
                    umbrellaX = point[0];
                    umbrellaY = point[1] + 15;
                    handleX = umbrellaX - 1;
                    handleY = umbrellaY - 15;
                }
                drawDrawable(canvas, toy2Drawable, umbrellaX, umbrellaY, 22, 32);
                drawDrawable(canvas, toyDrawables[0], handleX, handleY, 31, 31);
            } else {
                // A terminal node has no path of its own here, so it shows the previous node's
                // path fully reached; this requires stepIndex >= 1 when terminal.
                JSONArray path = getGesturePath(scene, terminal ? stepIndex - 1 : stepIndex);
                float[] point = interpolatePoint(path, terminal ? 1 : progress);
                drawPathStroke(canvas, path, 1, 0xE6FFF1C4, 8);
                drawPathStroke(canvas, path, 1, 0xFFB99A57, 0.7f);
                JSONArray lastPoint = path.optJSONArray(path.length() - 1);
                float lastX = (float) lastPoint.optDouble(0) * 100;
                float lastY = (float) lastPoint.optDouble(1) * 100;
                // The end marker sits 7 units right of the path's last point, capped at x 89 so it
                // stays inside the 100-unit frame.
                drawDrawable(canvas, toyDrawables[3], Math.min(89, 7 + lastX), lastY - 6, 12, 21);
                boolean rabbit = spatial.equals("rabbitwalk") && stepIndex >= 1;
                canvas.save();
                // From step 1 of "rabbitwalk" the moving toy is tilted 6 degrees about its anchor
                // and drawn shorter (27 instead of 30); save/restore keeps the rotation off later
                // drawing.
                if (rabbit) {
                    canvas.rotate(6, point[0], point[1]);
                }
                drawDrawable(canvas, spatial.equals("rabbitwalk") ? toy1Drawable : toy2Drawable, point[0], point[1] - 9, 20, rabbit ? 27 : 30);
                canvas.restore();
                if (spatial.equals("walkstop")) {
                    setStroke(0xFF397759, 1.5f);
                    canvas.drawCircle(lastX, lastY, 5, paint);
                }
            }
            canvas.restore();
            // Called after restore, so the gesture is drawn without the 100-unit scale or the
            // rounded clip.
            tracker.drawGesture(canvas, node, false);
        }

        /**
         * Clears any gradient left by an earlier draw; both setStroke and this method rely on that
         * reset.
         */
        public void setSolidColor(int color) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
        }

        /**
         * Centres the drawable on (x, y) and rounds the bounds to whole units of the current
         * canvas scale.
         */
        public void drawDrawable(Canvas canvas, Drawable drawable, float x, float y, float width, float height) {
            drawable.setBounds(Math.round(x - width / 2), Math.round(y - height / 2), Math.round(x + width / 2), Math.round(y + height / 2));
            drawable.draw(canvas);
        }

        /**
         * A fold that closes leftward across the holder. opening = 85 - 70 * progress, so progress
         * 0 gives 85, 0.5 gives 50 (the centre crease) and 1 gives 15.
         */
        public void drawFoldHolder(Canvas canvas, float progress) {
            setSolidColor(0x184C381E);
            canvas.drawRoundRect(15, 28, 85, 74, 2, 2, paint);
            setSolidColor(0xFFFFE6AA);
            canvas.drawRect(15, 27, 85, 73, paint);
            float opening = 85 - 70 * progress;
            if (opening >= 50) {
                setSolidColor(0xFFB89B58);
                canvas.drawRect(opening, 27, 85, 73, paint);
            } else {
                setSolidColor(0xFFB89B58);
                canvas.drawRect(50, 27, 85, 73, paint);
            }
            // Shades the strip between the crease and the fold edge. When opening equals 50 the
            // second endpoint is nudged to 50.01 to keep the gradient's two endpoints distinct;
            // the far colour brightens once progress passes 0.5.
            paint.setShader(new LinearGradient(50, 0, opening == 50 ? 50.01f : opening, 0,
                    new int[]{0xFFFFE7A8, progress > 0.5f ? 0xFFFFF4D0 : 0xFFFFD77F}, null, Shader.TileMode.CLAMP));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(Math.min(50, opening), 27, Math.max(50, opening), 73, paint);
            paint.setShader(null);
            // Once the fold has moved, the area right of the fold edge or crease is covered by the
            // workbench backdrop again, painted through a clip.
            if (opening < 85) {
                canvas.save();
                canvas.clipRect(Math.max(50, opening), 25, 87, 78);
                drawDrawable(canvas, workbenchDrawable, 50, 50, 100, 100);
                canvas.restore();
            }
            setStroke(0xFFC59845, 0.65f);
            canvas.drawLine(50, 27, 50, 73, paint);
        }

        /**
         * Path points are 0..1 fractions, and the result is scaled into 0..100 units. Example:
         * with 3 points and progress 0.75, positionIndex is 1.5, so the result is the midpoint of
         * points 1 and 2 times 100. Progress 1 gives lower = upper = the last point, and a
         * single-point path always returns that point.
         */
        public float[] interpolatePoint(JSONArray path, float progress) {
            float clamped = Math.max(0, Math.min(1, progress));
            float positionIndex = clamped * (path.length() - 1);
            int lower = (int) positionIndex;
            int upper = Math.min(lower + 1, path.length() - 1);
            float fraction = positionIndex - lower;
            return new float[]{
                (float) (path.optJSONArray(lower).optDouble(0) * (1 - fraction) + path.optJSONArray(upper).optDouble(0) * fraction) * 100,
                (float) (path.optJSONArray(lower).optDouble(1) * (1 - fraction) + path.optJSONArray(upper).optDouble(1) * fraction) * 100
            };
        }

        /**
         * Assumes the node at stepIndex exists and has a "gesture182" object.
         */
        public JSONArray getGesturePath(JSONObject scene, int stepIndex) {
            return scene.optJSONArray("nodes").optJSONObject(stepIndex).optJSONObject("gesture182").optJSONArray("path");
        }

        public void setStroke(int color, float width) {
            setSolidColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Draws the path partially: it goes through every whole vertex up to floor(positionIndex),
         * then to the interpolated end, so the stroke tip moves smoothly between vertices. The
         * paint is left in FILL style afterwards.
         */
        public void drawPathStroke(Canvas canvas, JSONArray path, float progress, int color, float width) {
            Path drawPath = new Path();
            float clamped = Math.max(0, Math.min(1, progress));
            float positionIndex = clamped * (path.length() - 1);
            JSONArray start = path.optJSONArray(0);
            drawPath.moveTo((float) start.optDouble(0) * 100, (float) start.optDouble(1) * 100);
            for (int pointIndex = 1; pointIndex <= Math.floor(positionIndex); pointIndex++) {
                JSONArray point = path.optJSONArray(pointIndex);
                drawPath.lineTo((float) point.optDouble(0) * 100, (float) point.optDouble(1) * 100);
            }
            float[] end = interpolatePoint(path, progress);
            drawPath.lineTo(end[0], end[1]);
            setStroke(color, width);
            canvas.drawPath(drawPath, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        // Projects the touch point onto the current track segment to get overall progress in 0..1
        public float computeProgress(PathGestureTracker tracker, int stepIndex) {
            if (!tracker.engaged || tracker.gesture == null || tracker.pointerIds[stepIndex] < 0) {
                return 0;
            }
            JSONArray track = tracker.getTrack(stepIndex);
            int pathLength = track.length();
            if (pathLength <= 1) {
                return 0;
            }
            if (tracker.frameIndices[stepIndex] >= pathLength) {
                return 1;
            }
            // Uses the segment ending at the current frame point. Example: a 5-point track with
            // frame index 2 uses points 1 to 2, and a touch halfway along gives (1 + 0.5) / 4 =
            // 0.375.
            int prevIndex = Math.max(0, tracker.frameIndices[stepIndex] - 1);
            JSONArray prevPoint = track.optJSONArray(prevIndex);
            JSONArray nextPoint = track.optJSONArray(prevIndex + 1);
            float deltaX = (float) (nextPoint.optDouble(0) - prevPoint.optDouble(0));
            float deltaY = (float) (nextPoint.optDouble(1) - prevPoint.optDouble(1));
            float segmentProgress = Math.max(0, Math.min(1,
                    ((tracker.touchX[stepIndex] - (float) prevPoint.optDouble(0)) * deltaX
                            + (tracker.touchY[stepIndex] - (float) prevPoint.optDouble(1)) * deltaY) / Math.max(0.00001f, deltaX * deltaX + deltaY * deltaY)));
            return (prevIndex + segmentProgress) / (pathLength - 1);
        }
    }

    /**
     * True if any action in any node lacks "hidden180"; nodes without an actions array add
     * nothing. It decides whether space is reserved for the buttons.
     */
    public final boolean hasVisibleActions;
    public ToyPainter drawer;
    /**
     * Snapshot from the previous refreshActions call, used to detect session or focus changes.
     */
    public String lastState;
    public boolean lastActive;

    public BasePanelView(Context context, SceneLayout controller, View sceneView) {
        super(context, controller, sceneView);
        setTag("motor310-panel");
        boolean foundVisible = false;
        JSONArray nodes = controller.config.optJSONArray("nodes");
        for (int nodeIndex = 0; nodeIndex < nodes.length(); nodeIndex++) {
            JSONArray actions = nodes.optJSONObject(nodeIndex).optJSONArray("actions");
            if (actions != null) {
                for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
                    foundVisible |= !actions.optJSONObject(actionIndex).optBoolean("hidden180");
                }
            }
        }
        hasVisibleActions = foundVisible;
    }

    public static ToyPainter getDrawer(BasePanelView panel) {
        return panel.drawer;
    }

    /**
     * Only for configs with "visualMotor419". It uses the node's "speech" text, or the prompt when
     * that is missing, fills in names, and appends the status after a full-width stop.
     * invalidate() then redraws the status bubble.
     */
    public void updateContentDescription() {
        if (!controller.config.optBoolean("visualMotor419")) {
            return;
        }
        String statusText = getStatusText();
        scene.setContentDescription(controller.fillNames(controller.currentNode().optString("speech", controller.getPrompt()))
                + (statusText.isEmpty() ? "" : "。" + statusText));
        invalidate();
    }

    /**
     * Empty unless the config enables it and a gesture is engaged. A cancelled gesture takes
     * priority over a completed one; this assumes scene is a SceneLayout.BoardView.
     */
    public String getStatusText() {
        if (!controller.config.optBoolean("visualMotor419")) {
            return "";
        }
        PathGestureTracker tracker = ((SceneLayout.BoardView) scene).gestureTracker;
        if (!tracker.engaged) {
            return "";
        }
        if (tracker.cancelled) {
            return "松开，再试一次";
        }
        return tracker.isGestureComplete() ? "松手完成" : "";
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the bubble sits on top of the board.
        super.dispatchDraw(canvas);
        String statusText = getStatusText();
        if (statusText.isEmpty()) {
            return;
        }
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // 14dp text, enlarged by the system font scale but never shrunk below it.
        textPaint.setTextSize(dp(14) * Math.max(1, getResources().getConfiguration().fontScale));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        float bubbleWidth = textPaint.measureText(statusText) + dp(24);
        float bubbleLeft = scene.getLeft() + (scene.getWidth() - bubbleWidth) / 2;
        float bubbleTop = scene.getTop() + dp(6);
        // The bubble is the text's ascent-to-descent height plus 12dp, centred horizontally over
        // the board and 6dp below its top. ascent() is negative, so subtracting it places the
        // baseline 6dp under the bubble's top edge.
        float bubbleHeight = textPaint.descent() - textPaint.ascent() + dp(12);
        textPaint.setColor(0xF5FFF8DF);
        canvas.drawRoundRect(bubbleLeft, bubbleTop, bubbleLeft + bubbleWidth, bubbleTop + bubbleHeight, dp(12), dp(12), textPaint);
        textPaint.setColor(0xFF38684C);
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(statusText, bubbleLeft + bubbleWidth / 2, bubbleTop + dp(6) - textPaint.ascent(), textPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The board is laid out square (its height equals its width) and centred horizontally at
        // the top.
        int boardWidth = scene.getMeasuredWidth();
        int boardLeft = (getWidth() - boardWidth) / 2;
        scene.layout(boardLeft, 0, boardLeft + boardWidth, boardWidth);
        int padding = dp(8);
        // All buttons share the first button's measured size, so at least one button must exist.
        // Even indices go in the left column and odd ones in the right, all starting just under
        // the board.
        int buttonWidth = buttons[0].getMeasuredWidth();
        int buttonHeight = buttons[0].getMeasuredHeight();
        for (int buttonIndex = 0; buttonIndex < buttons.length; buttonIndex++) {
            int buttonLeft = padding + (buttonIndex % 2) * (buttonWidth + padding);
            int buttonTop = boardWidth + (hasVisibleActions ? padding : 0);
            buttons[buttonIndex].layout(buttonLeft, buttonTop, buttonLeft + buttonWidth, buttonTop + buttonHeight);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int padding = dp(8);
        float fontScale = getResources().getConfiguration().fontScale;
        // compact and the later bound use the width value; Integer.MAX_VALUE is treated as unset.
        boolean compact = width < dp(450);
        int actionsHeight = hasVisibleActions ? dp((compact ? 42 : 94) + 42 * fontScale) : 0;
        int buttonWidth = (parentWidth - padding * 3) / 2;
        int boardSide = Math.min(parentWidth - padding * 2,
                dp(hasVisibleActions ? (fontScale > 1.2f ? 240 : 315) : 350));
        if (width != Integer.MAX_VALUE) {
            // When width is set, the board also shrinks to leave room for the actions row and
            // padding, but it never drops below 96dp (with actions) or 128dp (without).
            boardSide = Math.min(boardSide,
                    Math.max(dp(hasVisibleActions ? 96 : 128),
                            width - (hasVisibleActions ? actionsHeight + padding * 2 : padding)));
        }
        scene.measure(
                View.MeasureSpec.makeMeasureSpec(boardSide, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(boardSide, View.MeasureSpec.EXACTLY));
        int iconSize = dp(compact ? 32 : 82);
        for (TextView button : buttons) {
            // The top compound drawable is resized and set again so the new bounds take effect at
            // the chosen icon size.
            Drawable iconDrawable = button.getCompoundDrawables()[1];
            if (iconDrawable != null) {
                iconDrawable.setBounds(0, 0, iconSize, iconSize);
                button.setCompoundDrawables(null, iconDrawable, null, null);
            }
            button.measure(
                    View.MeasureSpec.makeMeasureSpec(buttonWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(actionsHeight, View.MeasureSpec.EXACTLY));
        }
        // Total height is the board plus either the actions row with padding above and below it,
        // or a single padding.
        setMeasuredDimension(parentWidth, boardSide + (hasVisibleActions ? actionsHeight + padding * 2 : padding));
    }

    @Override
    public Drawable createIconDrawable(final String motorId) {
        // The shared ToyPainter is created on first use, so drawer stays null until an icon has
        // been requested.
        if (drawer == null) {
            drawer = new ToyPainter(getContext());
        }
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                canvas.save();
                canvas.translate(bounds.left, bounds.top);
                // Maps the drawable's bounds onto the 0..100 space that drawScene expects.
                canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
                BasePanelView.getDrawer(BasePanelView.this).drawScene(canvas, motorId);
                canvas.restore();
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    @Override
    public void refreshActions() {
        // The session snapshot is compared as a string together with whether it is interactive and
        // the window is focused. Any change after the first call resets the in-progress gesture
        // before the actions rebuild; the first call only records the snapshot.
        String currentState = controller.session.values().toString();
        boolean complete = controller.session.isInteractive() && controller.windowFocused;
        if (lastState != null && (!lastState.equals(currentState) || lastActive != complete)) {
            ((SceneLayout.BoardView) scene).gestureTracker.reset();
        }
        lastState = currentState;
        lastActive = complete;
        super.refreshActions();
    }
}
