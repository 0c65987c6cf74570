/*
 * A selectable choice tile that shows an artwork drawable above a text label, painted over a
 * circular fill, with a grid-patterned panel behind the label and a corner accent or result badge
 * while selected. Selection and result are tied together: a RETRY or ACCEPTED state only holds
 * while the view is selected, deselecting resets it to NONE, and each change calls
 * refreshAppearance and redraws. onMeasure shrinks the artwork to fit the available width before
 * the text layout is measured, and onDraw layers circle, panel, the superclass's art and text,
 * then the accent, in that order. As a drag visual it supplies its artwork and an anchor point
 * from AnchorUtil.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

public final class ObjectChoiceView extends AppCompatTextView implements DragController.DragVisual {
    /**
     * Shown as the top compound drawable; its current bounds, not artSize, set the drawn art size
     * and the circle radius in onDraw.
     */
    private final Drawable artDrawable;
    private final GridBackground highlightDrawable;
    private final BadgeDrawable retryBadge;
    private final BadgeDrawable successBadge;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF boundsRect = new RectF();
    private final int sidePadding;
    private final int verticalPadding;
    private final int artSize;
    private final int edgeWidth;
    private final int tickSize;
    /**
     * When true the label is hidden and onDraw skips the panel behind it.
     */
    private boolean compact;
    /**
     * Read together with isSelected(): onDraw and refreshAppearance treat any state as NONE unless
     * the view is selected.
     */
    private ChoiceState state = ChoiceState.NONE;
    public enum ChoiceState { NONE, RETRY, ACCEPTED }

    public ObjectChoiceView(Context context, String label, Drawable artDrawable) {
        this(context, label, artDrawable, 0);
    }

    public ObjectChoiceView(
            Context context,
            String label,
            Drawable artDrawable,
            int artSizeDp
    ) {
        super(context);
        this.artDrawable = artDrawable;
        highlightDrawable = new GridBackground(context, GridBackground.MODE_GRID_SMALL);
        retryBadge = new BadgeDrawable(context, ZzGameFeedback.FeedbackState.RETRY);
        successBadge = new BadgeDrawable(context, ZzGameFeedback.FeedbackState.SUCCESS);
        sidePadding = dimension(R.dimen.zz_object_choice_side);
        verticalPadding = dimension(R.dimen.zz_object_choice_vertical);
        // A positive dp override is converted with the screen density, for example 48 dp at
        // density 2.0 gives 96 px; zero or less falls back to the dimension resource.
        artSize = artSizeDp > 0
                ? Math.round(artSizeDp * getResources().getDisplayMetrics().density)
                : dimension(R.dimen.zz_object_choice_art);
        edgeWidth = dimension(R.dimen.zz_object_choice_edge);
        tickSize = dimension(R.dimen.zz_object_choice_tick);

        setText(label);
        setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP);
        setIncludeFontPadding(false);
        setTypeface(androidx.core.content.res.ResourcesCompat.getFont(
                context,
                R.font.zz_misans_demibold
        ));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.zz_object_choice_label));
        setTextColor(context.getColorStateList(R.color.zz_fg_button_ink));
        setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
        setCompoundDrawablePadding(dimension(R.dimen.zz_object_choice_label_gap));
        setFocusable(true);
        setSoundEffectsEnabled(false);
        // With no background, onDraw is the only source of the circle, panel and accent.
        setBackground(null);
        setMaxLines(Integer.MAX_VALUE);
        setEllipsize(null);

        // setCompoundDrawables uses the drawable's existing bounds, so they must be set first or
        // the art would have no size.
        artDrawable.setBounds(0, 0, artSize, artSize);
        setCompoundDrawables(null, artDrawable, null, null);
    }

    @Override
    public Drawable getDragDrawable() {
        return artDrawable;
    }

    @Override
    public PointF getDragPivot() {
        return AnchorUtil.resolvePoint(this);
    }

    @Override
    public void setSelected(boolean selected) {
        // Clearing the result on deselection stops an old badge from reappearing when the tile is
        // selected again.
        if (!selected) {
            state = ChoiceState.NONE;
        }
        super.setSelected(selected);
        // The superclass constructor may call this before the fields are set.
        if (highlightDrawable != null) {
            refreshAppearance();
            invalidate();
        }
    }

    public ChoiceState getState() {
        return state;
    }

    public void setState(ChoiceState state) {
        // A state set while unselected is stored as NONE, and an unchanged state returns early
        // without a redraw.
        final ChoiceState next = isSelected() ? state : ChoiceState.NONE;
        if (this.state == next) {
            return;
        }
        this.state = next;
        refreshAppearance();
        invalidate();
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
        // In compact mode zero max lines hides the label and the gap below the art is removed, so
        // only the art and its circle remain.
        setMinLines(compact ? 0 : 1);
        setMaxLines(compact ? 0 : Integer.MAX_VALUE);
        setCompoundDrawablePadding(compact ? 0 : dimension(R.dimen.zz_object_choice_label_gap));
        requestLayout();
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        // With an unspecified width the art keeps its full size; otherwise it is limited to the
        // width inside both side paddings, at least 1 px. Width 100 with side padding 12 and art
        // 96 leaves 76, so the art is drawn at 76.
        final int availableWidth = modeWidth == MeasureSpec.UNSPECIFIED
                ? artSize
                : Math.max(1, MeasureSpec.getSize(widthMeasureSpec) - sidePadding * 2);
        final int actualSize = Math.min(artSize, availableWidth);
        // The drawable is reassigned only when its size actually changes, not on every measure
        // pass.
        if (artDrawable.getBounds().width() != actualSize) {
            artDrawable.setBounds(0, 0, actualSize, actualSize);
            setCompoundDrawables(null, artDrawable, null, null);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int drawableHeight = artDrawable.getBounds().height();
        final float cx = getWidth() / 2f;
        // The circle is centred on the art, which starts below the top padding; radius 0.51 of the
        // art height lets it extend slightly past the art.
        final float cy = verticalPadding + drawableHeight / 2f;
        // Focus, press or activation also draw the ring, but the accepted colours need the view to
        // be selected.
        final boolean highlighted = isSelected() || isActivated() || isFocused() || isPressed();
        final boolean accepted = isSelected() && state == ChoiceState.ACCEPTED;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getContext().getColor(
                accepted
                        ? R.color.zz_feedback_success_fill
                        : highlighted ? R.color.zz_choice_selection_fill : R.color.zz_reading_paper
        ));
        // Disabled tiles fade to alpha 125, except an accepted tile, which stays at 240.
        fillPaint.setAlpha(isEnabled() || accepted ? 240 : 125);
        canvas.drawCircle(cx, cy, drawableHeight * 0.51f, fillPaint);
        if (highlighted) {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(edgeWidth);
            fillPaint.setColor(getContext().getColor(
                    accepted ? R.color.zz_fg_green : R.color.zz_ps_gold_dark
            ));
            canvas.drawCircle(cx, cy, drawableHeight * 0.51f, fillPaint);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        if (!compact && getLayout() != null) {
            // The panel runs from 0.7 of the vertical padding above the text to one padding below
            // it, capped at the view height and inset horizontally by the edge width.
            final float textTop = getCompoundPaddingTop();
            final float textBottom = textTop + getLayout().getHeight();
            boundsRect.set(
                    edgeWidth, textTop - verticalPadding * 0.7f,
                    getWidth() - edgeWidth, Math.min(getHeight(), textBottom + verticalPadding)
            );
            highlightDrawable.setBounds(
                    (int) boundsRect.left, (int) boundsRect.top, (int) boundsRect.right, (int) boundsRect.bottom
            );
            highlightDrawable.setAlpha(isEnabled() || accepted ? 255 : 160);
            highlightDrawable.draw(canvas);
        }
        // The superclass draws the art and text after the circle and panel, so they appear on top;
        // the accent is drawn after so it overlaps the art.
        super.onDraw(canvas);
        if (isSelected()) {
            // The accent sits near the art's upper right corner, clamped so it stays at least 0.6
            // of the tick size inside the right and top edges.
            final float accentX = Math.min(getWidth() - tickSize * 0.6f, cx + drawableHeight * 0.43f);
            final float accentY = Math.max(tickSize * 0.6f, cy - drawableHeight * 0.35f);
            if (state != ChoiceState.NONE) {
                // A result badge replaces the gold dot; the return skips the dot.
                final BadgeDrawable badge = accepted ? successBadge : retryBadge;
                final int left = Math.round(accentX - (tickSize * 0.5f));
                final int top = Math.round(accentY - (tickSize * 0.5f));
                final int right = Math.round(accentX + (tickSize * 0.5f));
                final int bottom = Math.round(accentY + (tickSize * 0.5f));
                badge.setBounds(left, top, right, bottom);
                badge.draw(canvas);
                return;
            }
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAlpha(255);
            fillPaint.setColor(getContext().getColor(R.color.zz_ps_gold));
            // A gold dot with a smaller ink centre marks selection while no result has been set.
            canvas.drawCircle(accentX, accentY, tickSize * 0.5f, fillPaint);
            fillPaint.setColor(getContext().getColor(R.color.zz_guided_ink));
            canvas.drawCircle(accentX, accentY, tickSize * 0.17f, fillPaint);
        }
    }

    private int dimension(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    public final void refreshAppearance() {
        // Only an accepted selection switches to a single fixed ink colour; every other case goes
        // back to the button colour list.
        setTextColor(isSelected() && state == ChoiceState.ACCEPTED
                ? ColorStateList.valueOf(getContext().getColor(R.color.zz_fg_ink))
                : getContext().getColorStateList(R.color.zz_fg_button_ink));
        // When not selected the description is null, which clears the spoken state; otherwise it
        // names the accepted, retry or plain selected state.
        final String description = !isSelected() ? null : getContext().getString(
                state == ChoiceState.ACCEPTED
                        ? R.string.zz_choice_accepted
                        : state == ChoiceState.RETRY
                                ? R.string.zz_choice_retry : R.string.zz_choice_selected
        );
        androidx.core.view.ViewCompat.setStateDescription(
                this,
                description
        );
    }
}
