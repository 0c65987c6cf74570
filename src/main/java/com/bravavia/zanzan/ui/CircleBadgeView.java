/*
 * Draws a badge in layers, in this order: a highlight oval and ring for selected, activated,
 * focused or pressed states; in pot mode, the pot plus either a stem line or a dashed placeholder
 * circle; numberDrawable centred in the upper part; the touchHelper overlay; and finally the
 * caption text through super.onDraw at the bottom. setValue rebuilds numberDrawable and the
 * caption. enablePotMode raises the minimum height and switches onDraw to the pot proportions.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

/**
 * Text view that draws a flower drawable above its caption, with an optional pot,
 * a highlight ring for selected/activated/focused/pressed states, and a dashed
 * placeholder circle when the value is negative.
 */
@SuppressLint("ViewConstructor")
public final class CircleBadgeView extends AppCompatTextView {
    /**
     * Drawn only when the value is shown and not negative, on top of numberDrawable.
     */
    public final FeedbackVisuals.PaperDrawable touchHelper = new FeedbackVisuals.PaperDrawable(this, false);
    public final LeafPropsRenderer potDrawable;
    public final boolean showValue;
    /**
     * Shared by every onDraw section, so each stroke section resets the style to FILL afterwards.
     * Stroke width and cap are not reset.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Dash pattern of dp(4) drawn, then dp(5) gap, used only for the negative-value circle in pot
     * mode.
     */
    public final DashPathEffect dashEffect = new DashPathEffect(new float[]{dp(4), dp(5)}, 0);
    public boolean potMode;
    public SunburstDrawable numberDrawable;
    public int value;

    public CircleBadgeView(Context context, int value, boolean showValue) {
        super(context);
        this.showValue = showValue;
        potDrawable = new LeafPropsRenderer(context);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setIncludeFontPadding(false);
        setPadding(0, 0, 0, dp(6));
        setTextColor(context.getColor(R.color.zz_fg_ink));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_learning_caption));
        setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_learning_flower_height));
        setValue(value);
    }

    public void enablePotMode() {
        potMode = true;
        setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_learning_pot_height));
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        // A new drawable is created on every call, so its bounds are set again on each onDraw.
        numberDrawable = new SunburstDrawable(getContext(), value, showValue);
        // The caption stays empty when the value is hidden or negative.
        setText(showValue && value >= 0 ? String.valueOf(value) : "");
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // The drawable side is the smaller of the width minus a dp(8) margin and a fraction of the
        // height. For example, at density 1 with w=100 and h=120: the normal mode gives min(92,
        // 90)=90, and pot mode gives min(92, 74.4)=74.4.
        float base = Math.min(w - dp(8), h * (potMode ? .62f : .75f));
        float cx = w / 2f;
        float cy = h * (potMode ? .34f : .40f);
        // A filled oval at alpha 110 (activated) or 55 (other states), then a full-opacity ring
        // inset one more dp.
        if (isSelected() || isActivated() || isFocused() || isPressed()) {
            paint.setColor(getContext().getColor(R.color.zz_fg_gold));
            paint.setAlpha(isActivated() ? 110 : 55);
            canvas.drawOval(dp(2), dp(2), w - dp(2), h - dp(2), paint);
            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            canvas.drawOval(dp(3), dp(3), w - dp(3), h - dp(3), paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (potMode) {
            float potSize = Math.min(w - dp(6), h * .88f);
            // The pot is drawn starting at 55% of the height, with a height of 48% of potSize.
            potDrawable.drawLeafProp(canvas, 0, cx - potSize / 2, h * .55f, cx + potSize / 2, h * .55f + potSize * .48f);
            // The stem runs from just below the drawable's centre down to 61% of the height.
            if (value >= 0 && !showValue) {
                paint.setColor(getContext().getColor(R.color.zz_game_accent));
                paint.setStrokeWidth(dp(4));
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(cx, cy + base * .15f, cx, h * .61f, paint);
            }
            // A negative value marks an empty slot. The path effect is cleared straight after
            // drawing so later fills are not dashed.
            if (value < 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(getContext().getColor(R.color.zz_fg_gold));
                paint.setPathEffect(dashEffect);
                canvas.drawCircle(cx, cy, base * .30f, paint);
                paint.setPathEffect(null);
                paint.setStyle(Paint.Style.FILL);
            }
        }
        // Square bounds of side base around (cx, cy). With the w=100, h=120 example this gives
        // 5..95 horizontally and 3..93 vertically.
        numberDrawable.setBounds(Math.round(cx - base / 2), Math.round(cy - base / 2), Math.round(cx + base / 2), Math.round(cy + base / 2));
        numberDrawable.draw(canvas);
        if (showValue && value >= 0) {
            touchHelper.draw(canvas);
        }
        // The text is drawn last, so the caption sits above all custom drawing.
        super.onDraw(canvas);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
