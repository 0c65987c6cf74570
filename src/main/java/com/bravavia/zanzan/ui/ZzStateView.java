/*
 * A vertical panel showing a loading, error or custom message state, built from a layout with a
 * title, body, artwork, progress indicator and optional action button. showLoading and showError
 * both go through showState, which resets progress and artwork visibility and rewires the action;
 * makeCompact sets a flag that showState reads later. When hosted directly in a ZzBaseActivity
 * that ToolbarHelper reports as a header route, the constructor restyles the texts, the button and
 * the artwork.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class ZzStateView extends LinearLayout {
    public final TextView titleView;
    public final TextView bodyView;
    public final TextView actionView;
    public boolean compact;

    public ZzStateView(Context context) {
        this(context, null);
    }

    public ZzStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.zz_state_space);
        setPadding(pad, pad, pad, pad);
        // attachToRoot is true, so the layout's views become children of this panel and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.zz_view_state, this, true);
        titleView = findViewById(R.id.zz_state_title);
        // A polite live region makes accessibility services announce title changes when the state
        // switches.
        titleView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        bodyView = findViewById(R.id.zz_state_body);
        actionView = findViewById(R.id.zz_state_action);
        actionView.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_touch));
        actionView.setMinWidth(getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_touch));
        // Restyling needs the context itself to be that activity; a wrapped context fails the
        // instanceof check and keeps the default look.
        if (context instanceof ZzBaseActivity && ToolbarHelper.isHeaderRoute((ZzBaseActivity) context)) {
            titleView.setTextColor(context.getColor(R.color.zz_profile_ink));
            bodyView.setTextColor(context.getColor(R.color.zz_profile_muted));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_profile_sub_body));
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_profile_sub_small));
            actionView.setMinHeight(getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_touch));
            actionView.setMinWidth(getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_touch));
            actionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_profile_sub_body));
            actionView.setTextColor(0xffffffff);
            actionView.setBackgroundResource(R.drawable.zz_profile_sub_primary);
            ((ImageView) findViewById(R.id.zz_state_art))
                    .setImageResource(R.drawable.zz_profile_avatar);
        }
    }

    /**
     * Shrinks the progress indicator to a small square, hides the artwork and tightens the
     * padding; the compact flag stays set, so later showState calls keep the artwork hidden too.
     */
    public void makeCompact() {
        compact = true;
        View loading = findViewById(R.id.zz_state_progress);
        loading.getLayoutParams().width = loading.getLayoutParams().height =
                getResources().getDimensionPixelSize(R.dimen.zz_loading_mascot_small);
        loading.requestLayout();
        findViewById(R.id.zz_state_art).setVisibility(GONE);
        int pad = getResources().getDimensionPixelSize(R.dimen.zz_gap);
        setPadding(pad, pad, pad, pad);
    }

    /**
     * Passes a null action, so showState hides the button; the artwork is then swapped for the
     * progress indicator.
     */
    public void showLoading() {
        showState(R.string.zz_state_loading, R.string.zz_state_loading_body,
                R.string.zz_state_retry, null);
        findViewById(R.id.zz_state_art).setVisibility(GONE);
        findViewById(R.id.zz_state_progress).setVisibility(VISIBLE);
    }

    public void showError(Runnable retry) {
        showState(R.string.zz_state_error, R.string.zz_state_error_body,
                R.string.zz_state_retry, retry);
    }

    /**
     * Resets every part of the panel, so the view can move between any two states without
     * leftovers.
     */
    public void showState(int title, int body, int actionText, Runnable action) {
        findViewById(R.id.zz_state_progress).setVisibility(GONE);
        findViewById(R.id.zz_state_art).setVisibility(compact ? GONE : VISIBLE);
        titleView.setText(title);
        bodyView.setText(body);
        actionView.setText(actionText);
        actionView.setVisibility(action == null ? GONE : VISIBLE);
        actionView.setEnabled(true);
        // A tap disables the button, runs the action, and enables it again 800 ms later, so rapid
        // taps run the action at most once per 800 ms.
        actionView.setOnClickListener(action == null ? null : v -> {
            v.setEnabled(false);
            action.run();
            v.postDelayed(() -> v.setEnabled(true), 800);
        });
        setVisibility(VISIBLE);
    }

    /**
     * Changes only the title; the body, action and visibility stay as they were.
     */
    public void setText(int title) {
        titleView.setText(title);
    }
}
