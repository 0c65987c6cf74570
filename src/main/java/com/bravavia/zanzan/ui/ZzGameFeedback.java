/*
 * A text view that shows a game's feedback line with a state badge, a "more" icon and an
 * accessible summary, and opens the full text in a help dialog when it does not fit. applyState
 * sends a state to a DiscoveryView that handles it, otherwise to the feedback view found by id,
 * ticking haptics first on success. onMeasure fixes the height from the screen size and a line
 * limit. onLayout then detects truncation and toggles clickability. refreshAppearance rebuilds the
 * drawables and the description from state and truncation, and new text resets the state to GUIDE
 * and hides blank text.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravavia.zanzan.R;

import androidx.core.content.ContextCompat;

public final class ZzGameFeedback extends AppCompatTextView {
    public enum FeedbackState { GUIDE, RETRY, SUCCESS, UNSAVED }

    /**
     * Help dialog opened by tapping truncated text; kept so it can be closed on text change or
     * detach.
     */
    public CustomDialog dialog;
    public FeedbackState state = FeedbackState.GUIDE;
    /**
     * Requested line count, scaled by font scale in computeLineLimit unless it is 1.
     */
    public int baseLines = 1;
    /**
     * Set by onLayout when the text is ellipsized or overflows; drives tap handling and the "more"
     * icon.
     */
    public boolean truncated;

    public static void applyState(View root, FeedbackState state) {
        if (state == FeedbackState.SUCCESS) {
            var host = PanelHelper.findPanel(root);
            if (host != null) {
                host.scheduleHapticTick();
            }
        }
        // When a DiscoveryView reports that it showed the feedback itself, the inner feedback view
        // is left untouched.
        if (root instanceof DiscoveryView
                && ((DiscoveryView) root).showFeedback(state)) {
            return;
        }
        View view = root.findViewById(R.id.workshop_feedback);
        if (view instanceof ZzGameFeedback) {
            ((ZzGameFeedback) view).setState(state);
        }
    }

    public static int measureLineHeight(TextView view) {
        // Lays out a short sample mixing CJK and Latin letters in a 4096 px wide layout with the
        // view's padding and spacing settings, so the first line's bottom reflects tall glyphs.
        var probe = StaticLayout.Builder.obtain("你好 Ag", 0, 5,
                        view.getPaint(), 4096)
                .setIncludePad(view.getIncludeFontPadding())
                .setLineSpacing(view.getLineSpacingExtra(),
                        view.getLineSpacingMultiplier());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            probe.setUseLineSpacingFromFallbacks(view.isFallbackLineSpacing());
        }
        Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
        int metric = metrics.bottom - metrics.top;
        int layout = probe.build().getLineBottom(0);
        int safety = (int) Math.ceil(
                view.getResources().getDisplayMetrics().density);
        // Takes the larger of the font-metric span and the laid-out line, plus the density rounded
        // up as a margin, e.g. 3 px at density 2.625.
        return Math.max(metric, layout) + safety;
    }

    public ZzGameFeedback(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        setBackground(new SelectionCardDrawable(this, false, false));
        setTextColor(context.getColor(R.color.zz_reading_ink));
        // The text size is raised to at least the lesson result body dimension, never lowered.
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                Math.max(getTextSize(),
                        getResources().getDimension(R.dimen.zz_lesson_result_body)));
        // The listener is set now, but clicking is turned off below; onLayout enables it only
        // while the text is truncated.
        setOnClickListener(view -> {
            if (!truncated) {
                return;
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            // Any earlier dialog is dismissed first, so at most one help dialog is open from this
            // view.
            dialog = new GameHelpDialog(getContext(), getText().toString(), null);
            dialog.show();
        });
        setClickable(false);
        setCompoundDrawablePadding(getResources()
                .getDimensionPixelSize(R.dimen.zz_feedback_icon_gap));
        if (getText() == null || getText().toString().trim().isEmpty()) {
            setVisibility(INVISIBLE);
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public final void refreshAppearance() {
        if (getText() == null || getText().length() == 0) {
            setCompoundDrawablesRelative(null, null, null, null);
            setContentDescription(null);
            return;
        }
        // A null state is drawn as GUIDE.
        FeedbackState value = state == null ? FeedbackState.GUIDE : state;
        Drawable more = ContextCompat.getDrawable(
                getContext(), R.drawable.zz_game_feedback_more);
        if (more != null) {
            more = more.mutate();
            more.setBounds(0, 0,
                    more.getIntrinsicWidth(), more.getIntrinsicHeight());
            // The icon is always attached but fully transparent when not truncated, so its space
            // is reserved either way.
            more.setAlpha(truncated ? 255 : 0);
        }
        setCompoundDrawablesRelative(
                new BadgeDrawable(getContext(), value), null, more, null);
        int label = value == FeedbackState.SUCCESS ? R.string.zz_feedback_success
                : value == FeedbackState.RETRY ? R.string.zz_feedback_retry
                : value == FeedbackState.UNSAVED ? R.string.zz_feedback_unsaved
                : R.string.zz_feedback_guide;
        // The description joins the state label with the text, wrapped in an expand hint when
        // truncated.
        String summary = getContext().getString(R.string.zz_feedback_access,
                getContext().getString(label), getText());
        if (truncated) {
            setContentDescription(getContext()
                    .getString(R.string.zz_game_feedback_expand, summary));
        } else {
            setContentDescription(summary);
        }
    }

    public FeedbackState getState() {
        return state;
    }

    public void setState(FeedbackState value) {
        state = value;
        refreshAppearance();
    }

    public void setBaseLines(int value) {
        // Values below 1 are clamped to 1; the layout is requested again because the height
        // depends on this.
        baseLines = Math.max(1, value);
        requestLayout();
    }

    public int computeLineLimit() {
        if (baseLines == 1) {
            return 1;
        }
        // Multi-line limits grow with font scale but never shrink: 2 lines at scale 1.3 become
        // ceil(2.6) = 3, while a single line stays 1.
        return Math.max(baseLines, (int) Math.ceil(
                baseLines * getResources().getConfiguration().fontScale));
    }

    @Override
    public void onDetachedFromWindow() {
        dismissDialog();
        // Cancelling the animation and restoring alpha and offset keeps a reattached view from
        // staying mid-animation.
        animate().cancel();
        setAlpha(1f);
        setTranslationY(0f);
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Layout layout = getLayout();
        // Truncated when the text layout is taller than the content area or any line is
        // ellipsized, counted only while visible.
        boolean truncatedAfterLayout = layout != null
                && layout.getHeight() > getHeight() - getCompoundPaddingTop()
                - getCompoundPaddingBottom();
        if (layout != null) {
            for (int index = 0; index < layout.getLineCount(); index++) {
                truncatedAfterLayout |= layout.getEllipsisCount(index) > 0;
            }
        }
        truncatedAfterLayout &= getVisibility() == View.VISIBLE;
        // Clickability, focus and appearance change only when the flag flips, not on every layout
        // pass.
        if (truncatedAfterLayout != truncated) {
            truncated = truncatedAfterLayout;
            setClickable(truncated);
            setFocusable(truncated);
            refreshAppearance();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // At density 2 the minimum is 96 px and the maximum is min(176, screen height / 6) but not
        // below 96; screens of 600 dp or taller prefer the maximum.
        int minimum = (int) (48f * density);
        int maximum = Math.max(minimum, Math.min((int) (88f * density),
                getResources().getDisplayMetrics().heightPixels / 6));
        int preferred = getResources().getConfiguration().screenHeightDp >= 600
                ? maximum : minimum;
        int lineHeight = measureLineHeight(this);
        int contentHeight = lineHeight * computeLineLimit();
        // The height fits the line limit plus padding and is at least the preferred height; an
        // EXACTLY or AT_MOST parent size can only lower it.
        int measuredHeight = Math.max(preferred, contentHeight
                + getCompoundPaddingTop() + getCompoundPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            measuredHeight = Math.min(measuredHeight,
                    MeasureSpec.getSize(heightMeasureSpec));
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            measuredHeight = Math.min(measuredHeight,
                    MeasureSpec.getSize(heightMeasureSpec));
        }
        int availableHeight = Math.max(0, measuredHeight
                - getCompoundPaddingTop() - getCompoundPaddingBottom());
        // Max lines follows from the height actually granted, so a clamped height ellipsizes
        // instead of overflowing, with at least one line kept.
        setMaxLines(Math.max(1, availableHeight / lineHeight));
        setEllipsize(TextUtils.TruncateAt.END);
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        // New text always starts in GUIDE, so any other state has to be set after the text.
        state = FeedbackState.GUIDE;
        refreshAppearance();
        dismissDialog();
        animate().cancel();
        setVisibility(text == null || text.toString().trim().isEmpty()
                ? INVISIBLE : VISIBLE);
        setAlpha(1f);
        setTranslationY(0f);
        // Hidden text cannot be truncated, so the tap affordance is removed at once rather than at
        // the next layout.
        if (getVisibility() != VISIBLE) {
            truncated = false;
            setClickable(false);
            setFocusable(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing window focus ends any running animation and restores the resting alpha and
        // position.
        if (!hasWindowFocus) {
            animate().cancel();
            setAlpha(1f);
            setTranslationY(0f);
        }
    }

    @Override
    public void setVisibility(int value) {
        // A request to show the view becomes INVISIBLE while the text is blank, so empty feedback
        // keeps its space but draws nothing.
        super.setVisibility(value == VISIBLE && (getText() == null
                || getText().toString().trim().isEmpty()) ? INVISIBLE : value);
    }
}
