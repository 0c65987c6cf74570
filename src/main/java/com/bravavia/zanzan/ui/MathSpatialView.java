/*
 * Draws one of several small math scenes picked by the config's "math345" string and turns taps
 * into controller actions, either from hit regions in the scene or from a row of action buttons.
 * Drawing and hit-testing share a 0..100 coordinate space, and every mode branches on the end node
 * index from getPathEnd, blending toward it with getProgress while a transition runs. A scene
 * press records pressedIndex, touchValid, the down point and a string snapshot of session values;
 * reset clears them, and a change in the values before release cancels the press. refreshActions
 * rebinds the buttons with LoginUser icons and bumps version, which button touch listeners check
 * so a press begun before a refresh cannot click. onMeasure sizes the buttons and a capped scene
 * height, and onLayout stacks the scene above the button row.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MathSpatialView extends ScenePanelView {
    /**
     * Shared by every draw helper and by LoginUser; each helper sets the style and color it needs,
     * so no caller should rely on paint state left by an earlier call.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * pressedIndex is -1 when no hit region was pressed, otherwise the action index sent on
     * release; version is bumped by refreshActions and cancelTransition.
     */
    public int pressedIndex = -1, version;
    public float downX, downY;
    /**
     * String form of the session values taken at ACTION_DOWN; any difference before release
     * cancels the scene press.
     */
    public String stateSnapshot = "";
    public boolean touchValid;

    public MathSpatialView(Context context, SceneLayout state, View scene) {
        super(context, state, scene);
        setTag("math345-panel");
        refreshActions();
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // Touch position mapped into the scene's centered 0..100 square.
        float side = Math.min(scene.getWidth(), scene.getHeight());
        // Example: a 300x200 scene gives side 200 and an x offset of 50, so a touch at x=150 maps
        // to (150-50)*100/200 = 50.
        float x = (event.getX() - (scene.getWidth() - side) / 2) * 100 / side;
        float y = (event.getY() - (scene.getHeight() - side) / 2) * 100 / side;
        boolean interactable = controller.session.isInteractive() && controller.windowFocused && !isTransitioning();
        // Cancels, extra pointers and non-interactive states drop any press but still fall through
        // to return true, consuming the event.
        if (!interactable || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) {
            reset();
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Resetting first keeps a press from an earlier gesture from carrying over.
            reset(); stateSnapshot = controller.session.values().toString(); downX = event.getX(); downY = event.getY();
            int end = getPathEnd(); String math = getMathMode();
            // In "hide" mode the box around the cover is live only for end 0 (y 3..34, matching
            // the cover at 18±12) or end 2 (y 35..74, around 55); in "half" mode with end 0, y
            // 27..45 selects 0 and y 55..77 selects 1, matching the two card rows drawn at 30..45
            // and 62..77.
            if (math.equals("hide") && (end == 0 || end == 2) && x > 53 && x < 99 && y > (end == 0 ? 3 : 35) && y < (end == 0 ? 34 : 74)) pressedIndex = 0;
            else if (math.equals("half") && end == 0 && x > 10 && x < 90) { if (y > 27 && y < 45) pressedIndex = 0; if (y > 55 && y < 77) pressedIndex = 1; }
            // Returning false when nothing was hit leaves the gesture unconsumed by this handler.
            touchValid = pressedIndex >= 0; scene.setPressed(touchValid);
            return touchValid;
        } else if (!stateSnapshot.equals(controller.session.values().toString())) reset();
        else {
            // Slop is measured in raw pixels from the down point; moving past it voids the click
            // but keeps pressedIndex until release.
            if (action == MotionEvent.ACTION_MOVE && Math.hypot((double) event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) touchValid = false;
            if (action == MotionEvent.ACTION_UP) {
                // The release must also land inside the 0..100 square; selected is read before
                // reset sets pressedIndex back to -1.
                boolean click = touchValid && x >= 0 && x <= 100 && y >= 0 && y <= 100; int selected = pressedIndex; reset();
                if (click) { scene.performClick(); controller.performAction(selected); }
            }
        }
        return true;
    }

    public void fillRect(Canvas canvas, int color, float left, float top, float right, float bottom) {
        fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(color); canvas.drawRect(left, top, right, bottom, fillPaint);
    }

    public void drawLabel(Canvas canvas, String text, float x, float y, float size) {
        fillPaint.setStyle(Paint.Style.FILL); fillPaint.setColor(0xFF375543); fillPaint.setTextSize(size);
        fillPaint.setTypeface(Typeface.DEFAULT_BOLD); fillPaint.setTextAlign(Paint.Align.CENTER); canvas.drawText(text, x, y, fillPaint);
    }

    public void drawLine(Canvas canvas, float left, float top, float right, float bottom, int color, float width) {
        fillPaint.setColor(color); fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setStrokeWidth(width);
        // FILL is restored because drawScene's background round rect sets only the color and
        // relies on the style left behind.
        canvas.drawLine(left, top, right, bottom, fillPaint); fillPaint.setStyle(Paint.Style.FILL);
    }

    public void drawIcon(Canvas canvas, int number, float centerX, float centerY, float width, float height) {
        Drawable icon = new ResourceDrawable(getContext(), "v345:math:" + number);
        // Bounds are centered on the given point and rounded to whole pixels.
        icon.setBounds(Math.round(centerX - width / 2), Math.round(centerY - height / 2),
                Math.round(centerX + width / 2), Math.round(centerY + height / 2));
        icon.draw(canvas);
    }

    /**
     * Also lets the parent intercept touches again.
     */
    public void reset() { touchValid = false; pressedIndex = -1; scene.setPressed(false); if (scene.getParent() != null) scene.getParent().requestDisallowInterceptTouchEvent(false); }

    public int getPathEnd() { return SceneLayout.endNodeIndex(controller.config, controller.session.values()); }

    public void drawCardFrame(Canvas canvas, float left, float top, float right, float bottom, boolean selected) {
        // The card is filled, then icon 9 is drawn at twice its width and three times its height
        // clipped to the card, so only its middle shows; restoreToCount drops the clip before the
        // border.
        fillRect(canvas, 0xFFD9B781, left, top, right, bottom); int save = canvas.save(); canvas.clipRect(left, top, right, bottom);
        float side = right - left; drawIcon(canvas, 9, (left + right) / 2, (top + bottom) / 2, side * 2, side * 3); canvas.restoreToCount(save);
        // Selected cards get a translucent overlay above the image, then a 0.6-wide border on all
        // four sides.
        if (selected) fillRect(canvas, 0xBB439D82, left, top, right, bottom); int line = 0xFF665539;
        drawLine(canvas, left, top, right, top, line, .6f); drawLine(canvas, left, bottom, right, bottom, line, .6f);
        drawLine(canvas, left, top, left, bottom, line, .6f); drawLine(canvas, right, top, right, bottom, line, .6f);
    }

    /**
     * optString yields an empty string when the key is missing, so no mode branch runs: only the
     * background is drawn and no scene region is touchable.
     */
    public String getMathMode() { return controller.config.optString("math345"); }

    @Override
    public void cancelTransition() { version++; reset(); super.cancelTransition(); }

    @Override
    public void drawScene(Canvas canvas, JSONObject scene) {
        // Java field initializers run after the super constructor, so fillPaint is still null if
        // drawing is reached during it.
        if (fillPaint == null) return; fillPaint.setColor(0xFFFFF6DF); canvas.drawRoundRect(0, 0, 100, 100, 6, 6, fillPaint);
        int end = getPathEnd(); float p = isTransitioning() ? getProgress() : 0; String math = getMathMode();
        if (math.equals("hide")) {
            for (int i = 0; i < 5; i++) drawIcon(canvas, 0, 12 + i * 18, 55, 14, 22);
            // The cover rests at y 55 for ends 1 and 2 and at 18 otherwise; while transitioning,
            // end 0 gives 18+p*37 and end 2 gives 55-p*37, e.g. p=0.5 puts it at 36.5.
            float top = end == 1 || end == 2 ? 55 : 18; if (isTransitioning() && end == 0) top = 18 + p * 37; if (isTransitioning() && end == 2) top = 55 - p * 37;
            fillRect(canvas, 0xFFBB874C, 56, top - 12, 96, top + 12); drawIcon(canvas, 1, 76, top, 44, 30);
            if (end == 3) { drawLabel(canvas, "3 + 2 = 5", 50, 89, 8); drawLine(canvas, 57, 42, 57, 69, 0xFF397E61, .6f); }
            return;
        }
        if (math.equals("half")) {
            // Full-width cards come first, then selected left halves over them: 15..30 of 15..45
            // and 25..55 of 25..85, with light lines at the split.
            drawCardFrame(canvas, 15, 30, 45, 45, false); drawCardFrame(canvas, 25, 62, 85, 77, false);
            drawCardFrame(canvas, 15, 30, 30, 45, true); drawCardFrame(canvas, 25, 62, 55, 77, true);
            drawLabel(canvas, "1/2", 22.5f, 26, 7); drawLabel(canvas, "1/2", 40, 58, 7); drawLine(canvas, 30, 30, 30, 45, 0xFFE7F4CE, 1);
            drawLine(canvas, 55, 62, 55, 77, 0xFFE7F4CE, 1); return;
        }
        if (math.equals("whole")) {
            // End 0 shows 1 card, end 1 shows 3 and any other end shows 4, each 18 wide from x 13,
            // first one selected.
            int n = end == 0 ? 1 : end == 1 ? 3 : 4; for (int i = 0; i < n; i++) drawCardFrame(canvas, 13 + i * 18, 47, 31 + i * 18, 64, i == 0);
            // During a transition to end 0 or 1 the cards still to come are drawn shifted up by
            // (1-p)*20, e.g. 15 units at p=0.25.
            if (isTransitioning() && (end == 0 || end == 1)) for (int i = n; i < (end == 0 ? 3 : 4); i++) {
                canvas.save(); canvas.translate(0, (1 - p) * -20); drawCardFrame(canvas, 13 + i * 18, 47, 31 + i * 18, 64, false); canvas.restore();
            }
            drawLabel(canvas, end == 0 ? "1/3" : "1/4", 22, 40, 8);
            if (end == 2) { drawLine(canvas, 13, 75, 85, 75, 0xFF397E61, 1); drawLabel(canvas, "1", 49, 86, 8); }
            return;
        }
        if (math.equals("vote")) {
            // Ends 0..2 show icon end+3 beside icon 8 for end 1 or icon 7 otherwise.
            if (end < 3) { drawIcon(canvas, end + 3, 32, 24, 25, 37); drawIcon(canvas, end == 1 ? 8 : 7, 65, 25, 23, 23); }
            drawIcon(canvas, 7, 27, 52, 19, 15); drawIcon(canvas, 8, 73, 52, 18, 17);
            drawLine(canvas, 10, 92, 90, 92, 0xFF779982, .6f); drawLine(canvas, 50, 44, 50, 92, 0xFFAABF9E, .6f);
            // Tokens per column: end 0 gives 0 and 0, end 1 gives 1 and 0, end 2 gives 1 and 1,
            // end 3 or more gives 2 and 1; each stacks 15 units above y 83.
            int boyCount = end == 0 ? 0 : end < 3 ? 1 : 2, girlCount = end < 2 ? 0 : 1;
            for (int i = 0; i < boyCount; i++) drawIcon(canvas, 2, 27, 83 - i * 15, 12, 12);
            for (int i = 0; i < girlCount; i++) drawIcon(canvas, 2, 73, 83 - i * 15, 12, 12);
            // The moving token goes from (50,39) toward its target; for end 2 at p=0.5 it sits at
            // (38.5,53.5) on its way to (27,68).
            if (isTransitioning() && end < 3) { float targetX = end == 1 ? 73 : 27; float targetY = end == 2 ? 68 : 83;
                drawIcon(canvas, 2, 50 + (targetX - 50) * p, 39 + (targetY - 39) * p, 12, 12); }
            if (end >= 3) { drawLabel(canvas, "2", 27, 40, 8); drawLabel(canvas, "1", 73, 40, 8); }
            return;
        }
        if (math.equals("chart")) {
            // Grid rows for 0..5 run from y 78 upward at 10 units per count, labelled at x 8.
            int[] values = {3, 5, 2}, icons = {6, 7, 8}; for (int i = 0; i <= 5; i++) { float y = 78 - i * 10;
                drawLine(canvas, 14, y, 89, y, 0xFFCCD6BC, .4f); drawLabel(canvas, Integer.toString(i), 8, y + 2, 5); }
            for (int i = 0; i < 3; i++) { float x = 28 + i * 25; drawIcon(canvas, icons[i], x, 90, 14, 13);
                // A column shows its bar once end has passed it, or always when end is 3 or more;
                // each unit is a 10-high block with a light separator.
                if (i < end || end >= 3) { for (int j = 0; j < values[i]; j++) { int color = new int[]{0xFF579F89, 0xFFE0A84B, 0xFF749DCC}[i];
                    fillRect(canvas, color, x - 6, 78 - (j + 1) * 10, x + 6, 78 - j * 10); drawLine(canvas, x - 6, 78 - j * 10, x + 6, 78 - j * 10, 0xFFFAF6DF, .4f); }
                    // The value label sits 4 units above the bar; the middle column, value 5, tops
                    // out at 28 with its label at 24.
                    drawLabel(canvas, Integer.toString(values[i]), x, 74 - values[i] * 10, 6); } }
            // Below end 3 the header shows the icon and value of the column at index end.
            if (end < 3) { drawIcon(canvas, icons[end], 39, 12, 17, 17); drawLabel(canvas, "× " + values[end], 62, 15, 8); }
            // The bracket spans y 28 to 58, the tops of the value-5 and value-2 bars (78-50 and
            // 78-20).
            if (end == 3) { drawLine(canvas, 65, 28, 65, 58, 0xFFA3673A, 1.3f); drawLine(canvas, 62, 28, 68, 28, 0xFFA3673A, 1.3f);
                drawLine(canvas, 62, 58, 68, 58, 0xFFA3673A, 1.3f); }
        }
    }

    @Override
    public void refreshActions() {
        // Bumping version voids button presses already in progress; a scene press is dropped only
        // if the values changed since it began.
        super.refreshActions(); version++; if (touchValid && !stateSnapshot.equals(controller.session.values().toString())) reset();
        // Each refresh captures its own snapshot, which the listeners below close over; they act
        // only while the session values still match it.
        String snapshot = controller.session.values().toString(); JSONArray actions = controller.currentNode().optJSONArray("actions");
        for (int i = 0; i < buttons.length; i++) {
            // Buttons past the end of the action list keep their earlier drawable and listeners.
            TextView button = buttons[i]; if (actions == null || i >= actions.length()) continue;
            Drawable icon = createIconDrawable(actions.optJSONObject(i).optString("icon306"));
            // Icons start at 48dp; onMeasure may shrink them to 32dp on narrow widths.
            icon.setBounds(0, 0, dp(48), dp(48)); button.setCompoundDrawables(null, icon, null, null); button.setTextSize(14); button.setMaxLines(2);
            final int index = i;
            // Checked again at click time because performClick can be reached other than through
            // the touch listener below.
            button.setOnClickListener(v -> { if (snapshot.equals(controller.session.values().toString()) && controller.windowFocused && !isTransitioning()) controller.performAction(index); });
            button.setOnTouchListener(new View.OnTouchListener() {
                private int downVersion; private float startX, startY; private boolean pressed;
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getActionMasked(); boolean interactable = controller.session.isInteractive() && controller.windowFocused && !isTransitioning() && snapshot.equals(controller.session.values().toString());
                    // Returning true here as well keeps the TextView's own touch handling from
                    // running.
                    if (!interactable || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) { pressed = false; view.setPressed(false); return true; }
                    if (action == MotionEvent.ACTION_DOWN) { pressed = true; downVersion = version; startX = event.getX(); startY = event.getY(); view.setPressed(true); }
                    else if (action == MotionEvent.ACTION_MOVE && Math.hypot((double) event.getX() - startX, event.getY() - startY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { pressed = false; view.setPressed(false); }
                    else if (action == MotionEvent.ACTION_UP) {
                        // Only click if the panel was not refreshed since the press began.
                        boolean click = pressed && version == downVersion && event.getX() >= 0 && event.getY() >= 0 && event.getX() < view.getWidth() && event.getY() < view.getHeight();
                        // performClick goes through the click listener above, which repeats the
                        // snapshot, focus and transition checks.
                        pressed = false; view.setPressed(false); if (click) view.performClick();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public Drawable createIconDrawable(String icon) { return new LoginUser(icon); }

    /**
     * Draws an action icon by name in a 100x100 space scaled to its bounds, reusing the outer draw
     * helpers and fillPaint; names ending in digits, such as "acorn3", are parsed with
     * Integer.parseInt, which throws on a non-numeric suffix.
     */
    public final class LoginUser extends Drawable {
        public final String name;

        public LoginUser(String name) { this.name = name; }

        @Override public void draw(Canvas canvas) {
            if (fillPaint == null) return; Rect bounds = getBounds();
            int save = canvas.save(); canvas.translate(bounds.left, bounds.top);
            // Example: 48x48 bounds scale by 0.48, so the 0..100 space fills them.
            canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
            // Acorns are spread 27 apart around x 50; for n=3, x = 50+(i-1)*27 gives 23, 50 and
            // 77.
            if (name.startsWith("acorn")) { int n = Integer.parseInt(name.substring(5)); for (int i = 0; i < n; i++) drawIcon(canvas, 0, 50 + (i - (n - 1) / 2f) * 27, 50, 24, 40); }
            else if (name.equals("cover") || name.equals("uncover")) { drawIcon(canvas, 1, 50, name.equals("cover") ? 55 : 30, 78, 57); if (name.equals("uncover")) { drawIcon(canvas, 0, 34, 76, 24, 31); drawIcon(canvas, 0, 66, 76, 24, 31); } }
            else if (name.equals("upper") || name.equals("lower")) { drawCardFrame(canvas, 13, 23, 48, 40, name.equals("upper")); drawCardFrame(canvas, 13, 62, 83, 79, name.equals("lower")); }
            else if (name.equals("different") || name.equals("same")) { drawCardFrame(canvas, 8, 23, 80, 40, false); drawCardFrame(canvas, 8, 62, name.equals("same") ? 80 : 44, 79, false); }
            else if (name.startsWith("pieces")) { int n = Integer.parseInt(name.substring(6)); for (int i = 0; i < n; i++) drawCardFrame(canvas, 8 + i * 28, 37, 32 + i * 28, 63, false); }
            else if (name.equals("plus")) { for (int i = 0; i < 3; i++) drawCardFrame(canvas, 4 + i * 17, 37, 21 + i * 17, 63, i == 0); drawLabel(canvas, "+", 66, 60, 23); drawCardFrame(canvas, 80, 37, 97, 63, false); }
            else if (name.equals("still")) for (int i = 0; i < 3; i++) drawCardFrame(canvas, 14 + i * 24, 37, 38 + i * 24, 63, i == 0);
            else if (name.equals("walk") || name.equals("paint")) drawIcon(canvas, name.equals("walk") ? 7 : 8, 50, 50, 86, 86);
            else if (name.startsWith("bar")) { int n = Integer.parseInt(name.substring(3)); for (int i = 0; i < n; i++) { float top = 85 - i * 14; fillRect(canvas, 0xFF579F89, 35, 85 - (i + 1) * 14, 65, top); drawLine(canvas, 35, top, 65, top, 0xFFFFF6DF, 1); } drawLabel(canvas, Integer.toString(n), 50, 99, 12); }
            canvas.restoreToCount(save);
        }

        /**
         * Alpha and color filters are ignored, and the drawable always reports itself translucent.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The scene spans the width minus a gap on each side; visible buttons follow left to right
        // one gap below it, and hidden buttons are laid out as empty rects.
        int gap = dp(8); scene.layout(gap, 0, getWidth() - gap, scene.getMeasuredHeight()); int x = gap;
        for (View button : buttons) { if (button.getVisibility() == VISIBLE) { button.layout(x, scene.getBottom() + gap, x + button.getMeasuredWidth(), scene.getBottom() + gap + button.getMeasuredHeight()); x += button.getMeasuredWidth() + gap; } else button.layout(0, 0, 0, 0); }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), gap = dp(8), visible = 0; for (View button : buttons) if (button.getVisibility() == VISIBLE) visible++;
        // Example: width 400 with gap 8 and 3 visible gives (400-32)/3 = 122 each; max(1, visible)
        // prevents division by zero.
        int buttonWidth = (width - gap * (visible + 1)) / Math.max(1, visible), buttonHeight = 0;
        // The icon shrinks to 32dp when the width is under 380dp, and is rebounded before
        // measuring so the text height accounts for it.
        for (TextView button : buttons) { Drawable icon = button.getCompoundDrawables()[1]; if (icon != null) { int size = dp(width < dp(380) ? 32 : 48); icon.setBounds(0, 0, size, size); button.setCompoundDrawables(null, icon, null, null); }
            button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); if (button.getVisibility() == VISIBLE) buttonHeight = Math.max(buttonHeight, button.getMeasuredHeight()); }
        // A second pass gives every button the same height, the tallest visible one but at least
        // 48dp.
        buttonHeight = Math.max(dp(48), buttonHeight); for (TextView button : buttons) button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
        // The scene height is capped at 180dp and the inner width; with a bounded width it is also
        // held to what is left after the button row, but not under 96dp.
        int sceneSize = Math.min(width - gap * 2, dp(180)); if (width != Integer.MAX_VALUE) sceneSize = Math.min(sceneSize, Math.max(dp(96), width - (visible == 0 ? 0 : gap + buttonHeight)));
        scene.measure(MeasureSpec.makeMeasureSpec(width - gap * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sceneSize, MeasureSpec.EXACTLY));
        // The button row and its gap add to the height only when at least one button is visible.
        setMeasuredDimension(width, sceneSize + (visible == 0 ? 0 : gap + buttonHeight));
    }
}
