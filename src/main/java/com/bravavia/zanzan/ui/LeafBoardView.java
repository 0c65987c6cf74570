/*
 * Builds the board for a two-leaf inspection puzzle as four stacked rows: a decorative leaf beside
 * a hint line, two custom-drawn leaf pictures, three lens choices and two answer buttons. Each
 * press goes through bindPress to the shared LeafSession (inspectLeaf, setLens, submitAnswer), and
 * refresh then reads the session's values array back into the views. Slot 0 of that array is a
 * bitmask of inspected leaves, slot 1 the chosen lens and slot 2 the chosen answer.
 * LeafPictureView draws from that same array, so a picture changes with the lens without being
 * rebuilt.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LeafBoardView extends LinearLayout
{
    /**
     * Slots 0 and 1 are the fill sprites picked by leaf colour in LeafPictureView, slot 2 is the
     * header image and slot 3 is the icon for lens 2.
     */
    public final Drawable[] leafDrawables = new Drawable[4];
    public final LeafPictureView[] pictureViews = new LeafPictureView[2];
    public final TextView[] lensViews = new TextView[3];
    public final TextView[] answerViews = new TextView[2];
    public final TextView hintView;
    /**
     * Used both as the corner radius of each picture and, halved, as the margin on every side of
     * each cell, so two neighbouring cells sit a full gap apart.
     */
    public final int gap;

    public LeafBoardView(Context context, LeafSession game)
    {
        super(context);
        this.game = game;
        setOrientation(VERTICAL);
        setTag("leaf247-board");
        gap = game.dimenPx(R.dimen.zz_game_gap);
        for (int index = 0; index < 4; index += 1)
        {
            leafDrawables[index] = new ResourceDrawable(context, "v224:leaves:" + index);
        }

        LinearLayout composition = new LinearLayout(context);
        composition.setGravity(Gravity.CENTER_VERTICAL);
        addView(composition, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ImageView leaf = new ImageView(context);
        leaf.setImageDrawable(leafDrawables[2]);
        leaf.setScaleType(ImageView.ScaleType.FIT_CENTER);
        leaf.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        composition.addView(leaf, new LayoutParams(dp(64), dp(70)));
        hintView = createTextView();
        hintView.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the hint take whatever width the 64dp leaf image leaves
        // over.
        composition.addView(hintView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout pictures = new LinearLayout(context);
        addView(pictures, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < 2; index += 1)
        {
            final int leafIndex = index;
            pictureViews[index] = new LeafPictureView(context, index);
            pictureViews[index].setTag("lf-picture:" + index);
            LayoutParams params = new LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1f);
            params.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
            pictures.addView(pictureViews[index], params);
            // The index is copied into a final local because the lambda must capture a fixed
            // value, not the changing loop variable.
            bindPress(pictureViews[index], () -> game.inspectLeaf(leafIndex));
        }

        LinearLayout lenses = new LinearLayout(context);
        lenses.setGravity(Gravity.CENTER_VERTICAL);
        addView(lenses, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int option = 0; option < 3; option += 1)
        {
            final int lensIndex = option;
            lensViews[option] = createTextView();
            // optString gives an empty label when the config array has fewer than three entries.
            lensViews[option].setText(game.config.optJSONArray("visualTools247").optString(option));
            lensViews[option].setTag("lf-lens:" + option);
            lensViews[option].setContentDescription(lensViews[option].getText());
            lensViews[option].setGravity(Gravity.CENTER);
            lensViews[option].setMaxLines(1);
            lensViews[option].setMinHeight(dp(58));
            Drawable icon = new LensIcon(option);
            icon.setBounds(0, 0, dp(26), dp(26));
            lensViews[option].setCompoundDrawables(null, icon, null, null);
            lensViews[option].setBackground(new SelectionCardDrawable(lensViews[option], false));
            LayoutParams params = new LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                1f);
            params.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
            lenses.addView(lensViews[option], params);
            bindPress(lensViews[option], () -> game.setLens(lensIndex));
        }

        LinearLayout answers = new LinearLayout(context);
        addView(answers, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int option = 0; option < 2; option += 1)
        {
            final int answerIndex = option;
            answerViews[option] = createTextView();
            answerViews[option].setText(game.config.optJSONArray("visualAnswers247").optString(option));
            answerViews[option].setGravity(Gravity.CENTER);
            answerViews[option].setMinHeight(dp(48));
            answerViews[option].setTag("lf-answer:" + option);
            answerViews[option].setBackground(new SelectionCardDrawable(answerViews[option], false));
            LayoutParams params = new LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                1f);
            params.setMargins(gap / 2, gap / 2, gap / 2, gap / 2);
            answers.addView(answerViews[option], params);
            bindPress(answerViews[option], () -> game.submitAnswer(answerIndex));
        }
        // The first refresh sets hint, enabled and selected states before anything is shown.
        refresh();
    }

    /**
     * Assigned in the constructor, although it is declared after it; it is the only source of
     * board state and config for the whole view.
     */
    public final LeafSession game;

    // A press only counts if the board state did not change since the touch started.
    @SuppressWarnings("ClickableViewAccessibility")
    public final void bindPress(final View target, final Runnable action)
    {
        target.setFocusable(true);
        target.setOnClickListener(view -> {
            // performClick from the touch path also lands here, so the interactive and enabled
            // checks hold for touch, keyboard and accessibility clicks alike.
            if (game.isInteractive() && view.isEnabled()) action.run();
        });
        TapGestureTracker gestures = new TapGestureTracker(target);
        // A one-slot array so that the touch lambda can overwrite the snapshot taken on
        // ACTION_DOWN.
        final String[] startedBoard = new String[] {null};
        target.setOnTouchListener((view, event) -> {
            int actionMasked = event.getActionMasked();
            if (actionMasked == MotionEvent.ACTION_DOWN) startedBoard[0] = game.game.values().toString();
            // Any change to the values array during the gesture, or the session leaving the
            // interactive state, cancels the tap. The event is still consumed so no click can slip
            // through afterwards.
            if (!game.isInteractive() || !game.game.values().toString().equals(startedBoard[0]))
            {
                gestures.cancelTap();
                view.setPressed(false);
                return true;
            }
            boolean tapped = gestures.handleTouch(event);
            // Only ACTION_DOWN shows the pressed state; every later event of the gesture,
            // including ACTION_UP, clears it.
            view.setPressed(actionMasked == MotionEvent.ACTION_DOWN);
            view.invalidate();
            if (tapped) view.performClick();
            return true;
        });
    }

    public int dp(float value)
    {
        // Rounds to the nearest pixel, so at density 2.625 a value of 64 gives 168.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final TextView createTextView()
    {
        // The session's text style applies first; the size here then overrides it in raw pixels
        // from the dimension resource.
        TextView view = game.createTextView("");
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_game_small_text));
        view.setIncludeFontPadding(false);
        return view;
    }

    public void refresh()
    {
        JSONArray values = game.game.values();
        boolean picture = LeafSession.matchesAxis(game.config, values);
        boolean done = LeafSession.isConfirmed(game.config, values);
        boolean enabled = game.isInteractive();
        // Picks hint 3 once confirmed; otherwise, when value 3 shows both leaf bits set, hint 2 if
        // the axis matches or 1 if not; before that, hint 0. For example, values [3, 0, -1] with
        // no axis match gives hint 1.
        int hint = done ? 3 : values.optInt(0) == 3 ? picture ? 2 : 1 : 0;
        hintView.setText(game.config.optJSONArray("visualHints247").optString(hint));
        // The same index walks answerViews, which works only while both arrays have two entries.
        for (int leafIndex = 0; leafIndex < pictureViews.length; leafIndex += 1)
        {
            pictureViews[leafIndex].setEnabled(enabled);
            pictureViews[leafIndex].setContentDescription(game.config.optJSONArray("leaves").optJSONObject(leafIndex).optString("description"));
            pictureViews[leafIndex].invalidate();
            // Answers open only after the axis matches and stay locked once the result is
            // confirmed.
            answerViews[leafIndex].setEnabled(enabled && picture && !done);
            answerViews[leafIndex].setSelected(values.optInt(2) == leafIndex);
        }
        for (int index = 0; index < lensViews.length; index += 1)
        {
            lensViews[index].setSelected(values.optInt(1) == index);
            lensViews[index].setEnabled(enabled && !done);
        }
    }

    /**
     * Draws one leaf in a 100-by-100 unit space using the lens stored in slot 1 of the values
     * array, plus a check mark once that leaf's inspected bit is set.
     */
    public final class LeafPictureView extends View
    {
        public final int leafIndex;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public LeafPictureView(Context context, int index)
        {
            super(context);
            leafIndex = index;
        }

        @Override
        public void onMeasure(int widthSpec, int heightSpec)
        {
            int viewWidth = MeasureSpec.getSize(widthSpec);
            float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
            // A font scale below 1 counts as 1, so larger fonts shrink the picture but never
            // enlarge it. At 400px width, density 2 and font scale 1.3: 340 is capped at 320,
            // divided to 246, and stays above the 170 floor.
            int height = Math.max(dp(85), Math.round(Math.min(dp(160), Math.round(viewWidth * .85f)) / fontScale));
            setMeasuredDimension(viewWidth, height);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(1f, 1f, width - 1f, height - 1f, gap, gap, paint);
            JSONObject leaf = game.config.optJSONArray("leaves").optJSONObject(leafIndex);
            JSONArray values = game.game.values();
            int projection = values.optInt(1);
            // Fits the leaf into 91% of the width or 85% of the height, whichever is smaller, then
            // applies the leaf's own scale, which defaults to 1.
            float side = Math.min(width * .91f, height * .85f) * (float) leaf.optDouble("scale", 1d);
            int save = canvas.save();
            canvas.translate((width - side) / 2f, (height - side) / 2f);
            canvas.scale(side / 100f, side / 100f);
            // Lens 1 hands drawing to InquiryRenderer. Lens 2 uses the edge closed into a block,
            // and lens 0 uses InquiryRenderer's full outline.
            if (projection == 1)
            {
                InquiryRenderer.drawShape(canvas, paint, leaf, 1);
            }
            else
            {
                Path body;
                if (projection == 2) {
                    body = closedLeafPath(leaf);
                } else {
                    body = InquiryRenderer.buildPath(leaf);
                }
                int clip = canvas.save();
                canvas.clipPath(body);
                // Color.parseColor throws IllegalArgumentException on a colour string it cannot
                // read.
                int color = Color.parseColor(leaf.optString("color"));
                paint.setColor(color);
                canvas.drawRect(0, 0, 100, 100, paint);
                // Leaves whose red channel is stronger than green get sprite 1, the rest sprite 0.
                Drawable sprite = leafDrawables[Color.red(color) > Color.green(color) ? 1 : 0];
                sprite.setBounds(0, 0, 100, 100);
                sprite.draw(canvas);
                // The clip is lifted before stroking so the outline is not cut off at its own
                // boundary.
                canvas.restoreToCount(clip);
                paint.setColor(0xFF315B34);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(projection == 2 ? 2.3f : 1.1f);
                // Lens 2 strokes only the open edge line, not the sides of the block. Lens 0
                // strokes the outline and adds a stem below it.
                if (projection == 2) canvas.drawPath(leafPath(leaf), paint);
                else {
                    canvas.drawPath(body, paint);
                    paint.setStrokeWidth(3f);
                    canvas.drawLine(50, 82, 50, 95, paint);
                }
                paint.setStyle(Paint.Style.FILL);
            }
            canvas.restoreToCount(save);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(isPressed() ? dp(3) : dp(1));
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            // The pressed state drawn here comes from bindPress, which sets it only on
            // ACTION_DOWN.
            canvas.drawRoundRect(dp(1), dp(1), width - dp(1), height - dp(1), gap, gap, paint);
            if ((game.game.values().optInt(0) & 1 << leafIndex) != 0) {
                float checkX = width - dp(15), checkY = dp(15), checkSize = dp(10);
                paint.setStyle(Paint.Style.FILL);
                // The circle reuses the green border colour still set on the paint; only the tick
                // is switched to white.
                canvas.drawCircle(checkX, checkY, checkSize, paint);
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                Path mark = new Path();
                mark.moveTo(checkX - checkSize * .6f, checkY);
                mark.lineTo(checkX - checkSize * .1f, checkY + checkSize * .4f);
                mark.lineTo(checkX + checkSize * .6f, checkY - checkSize * .4f);
                canvas.drawPath(mark, paint);
            }
            // The paint is shared between draws, so it goes back to FILL for the next pass.
            paint.setStyle(Paint.Style.FILL);
        }

        public final Path leafPath(JSONObject leaf)
        {
            Path path = new Path();
            path.moveTo(8, 34);
            boolean toothed = leaf.optString("edge").equals("toothed");
            // Twelve steps of 7 units run from x 8 to x 92. On a toothed edge the odd steps rise
            // to y 20, giving six teeth. Step 12 is even, so the line always ends at y 34.
            for (int step = 1; step <= 12; step += 1)
            {
                float y = toothed ? (step % 2 == 0 ? 34 : 20) : 34;
                path.lineTo(8 + step * 7, y);
            }
            return path;
        }

        // The leaf edge closed down to the bottom corners.
        public final Path closedLeafPath(JSONObject leaf)
        {
            Path path = leafPath(leaf);
            // Drops from the end of the edge at x 92 and returns along y 85, making a block whose
            // top side is the leaf edge.
            path.lineTo(92, 85);
            path.lineTo(8, 85);
            path.close();
            return path;
        }
    }

    /**
     * Small icon for each lens, drawn into its bounds as a 100-unit square. Kind 2 reuses leaf
     * image slot 3, and kinds 0 and 1 share a leaf outline, filled for 0 and stroked for 1.
     */
    public final class LensIcon extends Drawable
    {
        public final int kind;
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        public LensIcon(int index)
        {
            kind = index;
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
            if (kind == 2) {
                leafDrawables[3].setBounds(0, 0, 100, 100);
                leafDrawables[3].draw(canvas);
            } else {
                Path stroke = new Path();
                stroke.moveTo(50, 8);
                // Two cubic curves from the tip at (50, 8) to the base at (50, 90) and back form a
                // symmetric leaf shape.
                stroke.cubicTo(100, 26, 90, 82, 50, 90);
                stroke.cubicTo(10, 82, 0, 26, 50, 8);
                stroke.close();
                paint.setColor(getContext().getColor(R.color.zz_fg_green));
                paint.setStyle(kind == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
                paint.setStrokeWidth(6f);
                canvas.drawPath(stroke, paint);
                if (kind == 0)
                {
                    paint.setColor(0xFFE6EFC2);
                    paint.setStrokeWidth(4f);
                    // A pale midrib drawn over the filled shape so the filled icon does not read
                    // as a plain blob.
                    canvas.drawLine(50, 18, 50, 85, paint);
                }
            }
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter reach only this paint, not the image drawn for kind 2.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the icon leaves the corners of its bounds unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
