/*
 * Draws one action icon cut out of a sprite sheet and scaled into its bounds, and styles a
 * TextView as an action button that carries such an icon. The constructor picks the sheet and the
 * source rectangle once. draw() then fits that rectangle into the current bounds and applies the
 * pressed and disabled looks, which onStateChange keeps current from the host view's drawable
 * state. applyStyle places the icon either beside the text (inline) or above it, and installs a
 * LabelBackgroundDrawable. That background reads the TextView's state and text layout each time it
 * draws.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class ForestActionIcon extends Drawable {
    public enum ForestAction {
        PREVIOUS, NEXT, HEAR, READ, PEN, STAMP, ERASE, WORDS, REVIEW, REMOVE, PORTFOLIO,
        PAUSE, PLACE, PICTURE, STOP, ADD_BLOCK, TAKE_BLOCK, ROTATE, UNDO, RESET, DONE, TRY,
        TOOLS, HINT, HOME, RECORD, COMPARE, SEARCH, REWARD, MAP, GIFT, CHECK, SHARE, MUTE, SETTINGS;

        /**
         * Builds a fresh array on every call, listing the constants in declaration order, so a
         * caller may change the result freely.
         */
        public static ForestAction[] allValues() {
            return new ForestAction[]{
                    PREVIOUS, NEXT, HEAR, READ, PEN, STAMP, ERASE, WORDS, REVIEW, REMOVE, PORTFOLIO,
                    PAUSE, PLACE, PICTURE, STOP, ADD_BLOCK, TAKE_BLOCK, ROTATE, UNDO, RESET, DONE, TRY,
                    TOOLS, HINT, HOME, RECORD, COMPARE, SEARCH, REWARD, MAP, GIFT, CHECK, SHARE, MUTE, SETTINGS
            };
        }
    }

    /**
     * Each entry is {left, top, right, bottom} in sheet pixels. Entries 0 to 15 lie on props sheet
     * a and 16 to 31 on sheet b, matching the index < 16 test in the constructor. The constructor
     * adds an 8-pixel margin when it reads an entry.
     */
    public static final int[][] ICON_BOUNDS = {
            {42, 61, 272, 279}, {351, 50, 599, 283}, {655, 58, 917, 282}, {964, 86, 1230, 270},
            {33, 338, 290, 594}, {372, 336, 580, 609}, {654, 362, 920, 583}, {1008, 362, 1198, 578},
            {50, 670, 268, 879}, {347, 667, 593, 877}, {649, 669, 902, 877}, {959, 625, 1210, 897},
            {30, 956, 312, 1186}, {363, 923, 577, 1191}, {643, 956, 921, 1189}, {954, 965, 1233, 1170},
            {104, 32, 276, 302}, {354, 36, 590, 302}, {664, 48, 899, 303}, {971, 27, 1207, 302},
            {41, 355, 302, 586}, {345, 348, 598, 591}, {658, 353, 911, 602}, {972, 337, 1216, 607},
            {70, 652, 284, 899}, {346, 634, 608, 902}, {675, 642, 894, 897}, {956, 686, 1226, 889},
            {36, 953, 306, 1185}, {349, 947, 599, 1197}, {654, 944, 913, 1199}, {963, 986, 1217, 1172}
    };

    public final Bitmap bitmap;
    public final ForestAction action;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final ColorMatrixColorFilter grayFilter;
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    /**
     * enabled and pressed are overwritten by onStateChange; alpha and colorFilter are kept so that
     * draw() can reapply them each frame.
     */
    public boolean enabled = true;
    public boolean pressed;
    public int alpha = 255;
    public ColorFilter colorFilter;

    public ForestActionIcon(Context context, ForestAction action) {
        this.action = action;
        int tool = GuideTables.toolIndex(action);
        // The tool sheet takes priority, so an action with a non-negative tool index never reaches
        // spriteIndexOf.
        if (tool >= 0) {
            bitmap = TileDrawable.loadBitmap(context, R.drawable.zz_actions_icons_v52);
            int[] bounds = GuideTables.cardBounds[tool];
            // cardBounds entries are read as {x, y, width, height}, unlike the edge coordinates in
            // ICON_BOUNDS.
            srcRect.set(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);
        } else {
            int index = spriteIndexOf(action);
            bitmap = TileDrawable.loadBitmap(context, index < 16 ? R.drawable.zz_action_props_a_v47 : R.drawable.zz_action_props_b_v47);
            int[] bounds = ICON_BOUNDS[index];
            // Pads the sprite by 8 px on each side and clamps the result to the sheet's edges;
            // entry {42, 61, 272, 279} becomes 34, 53, 280, 287.
            srcRect.set(Math.max(0, bounds[0] - 8), Math.max(0, bounds[1] - 8), Math.min(bitmap.getWidth(), bounds[2] + 8), Math.min(bitmap.getHeight(), bounds[3] + 8));
        }
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0.15 leaves a trace of colour; this filter replaces the caller's filter
        // while the icon is disabled.
        matrix.setSaturation(0.15f);
        grayFilter = new ColorMatrixColorFilter(matrix);
    }

    public ForestAction getAction() {
        return action;
    }

    public static void applyStyle(TextView target, ForestAction action) {
        android.content.Context context = target.getContext();
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // Inline means a full-width label that is not a weighted LinearLayout child; a weight-1
        // button in a row therefore gets the icon stacked above its text.
        boolean inline = params != null && params.width == ViewGroup.LayoutParams.MATCH_PARENT
                && (!(params instanceof android.widget.LinearLayout.LayoutParams)
                || ((android.widget.LinearLayout.LayoutParams) params).weight == 0f);
        int iconSize = context.getResources().getDimensionPixelSize(inline
                ? R.dimen.zz_reading_inline_icon : R.dimen.zz_fa_icon);
        int gap = context.getResources().getDimensionPixelSize(R.dimen.zz_fa_gap);
        ForestActionIcon icon = new ForestActionIcon(context, action);
        // setCompoundDrawablesRelative uses the drawable's existing bounds, so they must be set
        // before that call.
        icon.setBounds(0, 0, iconSize, iconSize);
        if (inline) {
            target.setCompoundDrawablesRelative(icon, null, null, null);
        } else {
            target.setCompoundDrawablesRelative(null, icon, null, null);
        }
        target.setCompoundDrawablePadding(gap);
        target.setBackground(new LabelBackgroundDrawable(target, inline));
        int horizontal = inline ? context.getResources().getDimensionPixelSize(R.dimen.zz_reading_inline_side) : gap;
        int vertical = inline ? context.getResources().getDimensionPixelSize(R.dimen.zz_reading_inline_vertical) : gap;
        target.setPadding(horizontal, vertical, horizontal, vertical);
        target.setGravity(inline ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        target.setMaxLines(Integer.MAX_VALUE);
        target.setEllipsize(null);
        target.setTextColor(context.getColorStateList(R.color.zz_action_label_ink));
        // Guarantees room for the icon plus the top and bottom padding, even when the text is
        // short.
        target.setMinHeight(iconSize + vertical * 2);
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.zz_fa_text));
        LetteredActionArt.bind(target);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Fits the longer side of the source into the shorter side of the bounds, keeping the
        // aspect ratio. For example, a 246×234 source in 96×96 bounds gives a scale of about
        // 0.390, so the image is 96 wide by about 91.3 high and centred.
        float side = Math.min(bounds.width(), bounds.height());
        float scale = side / Math.max(srcRect.width(), srcRect.height());
        float width = srcRect.width() * scale;
        float height = srcRect.height() * scale;
        dstRect.set(bounds.centerX() - width / 2f, bounds.centerY() - height / 2f,
                bounds.centerX() + width / 2f, bounds.centerY() + height / 2f);
        // When pressed, the image grows by 2.5% of the side on every edge and moves down by the
        // same amount, so it may spill slightly past its bounds; at a side of 96 that amount is
        // 2.4 px.
        if (pressed && enabled) {
            float travel = side * 0.025f;
            dstRect.inset(-travel, -travel);
            dstRect.offset(0, travel);
        }
        // A disabled icon is drawn at 65% of the set alpha, so 255 becomes 166.
        paint.setAlpha(enabled ? alpha : Math.round(alpha * 0.65f));
        // Reads the colorFilter field rather than the paint's filter, because the gray filter set
        // while disabled would otherwise stick after the icon is re-enabled.
        paint.setColorFilter(enabled ? colorFilter : grayFilter);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }

    @Override
    public boolean onStateChange(int[] stateSet) {
        // A state is set only if it appears in the set, so an empty set means disabled and not
        // pressed.
        boolean nextEnabled = false;
        boolean nextPressed = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) {
                nextEnabled = true;
            }
            if (state == android.R.attr.state_pressed) {
                nextPressed = true;
            }
        }
        // Redraws and returns true only on a real change, which keeps the host view from redrawing
        // on every unrelated state update.
        boolean changed = enabled != nextEnabled || pressed != nextPressed;
        enabled = nextEnabled;
        pressed = nextPressed;
        if (changed) {
            invalidateSelf();
        }
        return changed;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    // Index into ICON_BOUNDS for actions that are not on the tool sheet.
    public static int spriteIndexOf(ForestAction action) {
        // Some actions share a sprite: STAMP with CHECK, REMOVE with TAKE_BLOCK, and PICTURE with
        // COMPARE.
        switch (action) {
            case PREVIOUS:
                return 10;
            case NEXT:
                return 9;
            case HEAR:
                return 6;
            case READ:
                return 12;
            case PEN:
                return 26;
            case STAMP:
            case CHECK:
                return 25;
            case ERASE:
                return 29;
            case WORDS:
                return 20;
            case REVIEW:
                return 24;
            case REMOVE:
            case TAKE_BLOCK:
                return 17;
            case PORTFOLIO:
                return 14;
            case PAUSE:
                return 7;
            case PLACE:
                return 16;
            case PICTURE:
            case COMPARE:
                return 15;
            case STOP:
                return 8;
            case ADD_BLOCK:
                return 31;
            case ROTATE:
                return 18;
            case UNDO:
                return 0;
            case RESET:
                return 1;
            case DONE:
                return 2;
            case TRY:
                return 3;
            case TOOLS:
                return 4;
            case HINT:
                return 5;
            case HOME:
                return 11;
            case RECORD:
                return 13;
            case SEARCH:
                return 19;
            case REWARD:
                return 21;
            case MAP:
                return 22;
            case GIFT:
                return 23;
            case SHARE:
                return 27;
            case MUTE:
                return 28;
            case SETTINGS:
                return 30;
            default:
                // Reached only by a constant without a case; every current constant has one.
                throw new IllegalArgumentException("Unmapped forest action " + action);
        }
    }

    @Override
    public void setAlpha(int value) {
        // Only stored here; draw() applies the value to the paint and scales it down when the icon
        // is disabled.
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        colorFilter = filter;
        // draw() sets the paint's filter again each frame, so the field, not this call, decides
        // what is shown.
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The sprites have transparent areas and alpha can vary, so the drawable cannot report
        // itself as opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Paints a rounded card, with a fill and an outline, behind the label text. Its colours follow
     * the TextView's enabled, pressed, selected, activated and focused states, which it reads at
     * draw time.
     */
    public static final class LabelBackgroundDrawable extends Drawable {
        public final TextView textView;
        public final boolean inlineLayout;
        public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        public final RectF bounds = new RectF();

        public LabelBackgroundDrawable(TextView textView, boolean inlineLayout) {
            this.textView = textView;
            this.inlineLayout = inlineLayout;
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn until the label has non-empty text that has been laid out.
            if (textView.length() == 0 || textView.getLayout() == null) {
                return;
            }
            float gap = textView.getResources().getDimension(R.dimen.zz_fa_gap);
            Rect drawableBounds = getBounds();
            // In the inline layout the card spans the full height, inset by half a gap at the top
            // and bottom.
            float top = drawableBounds.top + gap / 2f;
            float bottom = drawableBounds.bottom - gap / 2f;
            // In the stacked layout the card hugs the text block beneath the icon. For example,
            // with an available height of 100, a text height of 40 and centred gravity, the offset
            // is 30, and the bottom is capped at the drawable's bottom edge.
            if (!inlineLayout) {
                int availableHeight = textView.getHeight() - textView.getCompoundPaddingTop() - textView.getCompoundPaddingBottom();
                int textHeight = textView.getLayout().getHeight();
                float offset;
                int verticalGravity = textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                if (verticalGravity == Gravity.CENTER_VERTICAL) {
                    offset = Math.max(0, (availableHeight - textHeight) / 2f);
                } else if (verticalGravity == Gravity.BOTTOM) {
                    offset = Math.max(0, availableHeight - textHeight);
                } else {
                    offset = 0f;
                }
                top = drawableBounds.top + textView.getCompoundPaddingTop() + offset - gap / 2f;
                bottom = Math.min(drawableBounds.bottom, top + textHeight + gap);
            }
            bounds.set(drawableBounds.left + gap / 2f, top, drawableBounds.right - gap / 2f, bottom);
            // A selected or activated label counts as busy and gets the highlight even when it is
            // not pressed.
            boolean actionBusy = textView.isSelected() || textView.isActivated();
            boolean focused = textView.isFocused();
            paint.setStyle(Paint.Style.FILL);
            // The fill is paper when the label is disabled, or when it is neither busy nor
            // pressed; otherwise it uses the selected colour.
            paint.setColor(textView.getContext().getColor(!textView.isEnabled() || (!actionBusy && !textView.isPressed())
                    ? R.color.zz_guided_paper : R.color.zz_child_selected));
            canvas.drawRoundRect(bounds, gap * 2f, gap * 2f, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The outline is 2 dp and green when the label is busy or focused, and 1 dp in the
            // edge colour otherwise.
            paint.setStrokeWidth((actionBusy || focused ? 2f : 1f) * textView.getResources().getDisplayMetrics().density);
            paint.setColor(textView.getContext().getColor(actionBusy || focused
                    ? R.color.zz_guided_green : R.color.zz_action_label_edge));
            canvas.drawRoundRect(bounds, gap * 2f, gap * 2f, paint);
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter colorFilter) {}

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        public boolean onStateChange(int[] state) {
            invalidateSelf();
            return true;
        }
    }
}
