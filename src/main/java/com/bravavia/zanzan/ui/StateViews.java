/*
 * Replaces a container's contents with one centered status card for a loading, empty or error
 * state. The three show methods only choose an icon, title, message and optional action for
 * showStateCard. That method clears the container and builds the card, with the loading mascot or
 * an icon, a title, a message and, when given, an action button. Sizes written in dp go through
 * dpToPx, so spacing scales with screen density.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class StateViews {

    public static void showLoadingState(LinearLayout container) {
        // The loading card passes no label and no action, so it never gets a button.
        showStateCard(
                container,
                R.drawable.zz_world_leaf,
                R.string.zz_state_loading_title,
                R.string.zz_state_loading_message,
                0,
                null
        );
    }

    /**
     * A null action gives an empty card without the refresh button.
     */
    public static void showEmptyState(LinearLayout container, Runnable action) {
        showStateCard(
                container,
                R.drawable.zz_world_topic_2,
                R.string.zz_state_empty_title,
                R.string.zz_state_empty_message,
                R.string.zz_state_refresh,
                action
        );
    }

    public static void showErrorState(LinearLayout container, Runnable action) {
        showStateCard(
                container,
                R.drawable.zz_world_topic_2,
                R.string.zz_state_error_title,
                R.string.zz_state_error_message,
                R.string.zz_page_state_retry,
                action
        );
    }

    public static void showStateCard(LinearLayout container, int iconRes, int titleRes, int messageRes,
                                     int actionRes, Runnable action) {
        // A null container makes the call do nothing.
        if (container == null) {
            return;
        }
        Context context = container.getContext();
        // Clearing first means a later call to any show method replaces the previous card instead
        // of stacking a second one.
        container.removeAllViews();
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int horizontal = dpToPx(context, 24);
        card.setPadding(horizontal, dpToPx(context, 30), horizontal, dpToPx(context, 28));
        card.setBackgroundResource(R.drawable.zz_finish_surface);
        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        cardParams.setMargins(dpToPx(context, 16), dpToPx(context, 28), dpToPx(context, 16), 0);
        container.addView(card, cardParams);

        // Loading is detected from the title resource, not the icon: any call with the loading
        // title gets the animated mascot and ignores iconRes.
        boolean loading = titleRes == R.string.zz_state_loading_title;
        if (loading) {
            int mascotSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.zz_loading_mascot_large);
            ZzPigLoadingView mascot = new ZzPigLoadingView(context);
            card.addView(mascot, new LinearLayout.LayoutParams(mascotSize, mascotSize));
        } else {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The icon is a fixed 64dp square; CENTER_INSIDE shrinks larger images to fit without
            // cropping.
            card.addView(icon, new LinearLayout.LayoutParams(dpToPx(context, 64),
                    dpToPx(context, 64)));
        }

        TextView title = TextViewFactory.createStyledTextView(context);
        title.setText(titleRes);
        title.setTextColor(context.getColor(R.color.zz_text));
        title.setTextSize(18f);
        // The same demibold face is reused for the action button below.
        Typeface bold = androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_misans_demibold);
        title.setTypeface(bold);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        titleParams.topMargin = dpToPx(context, 14);
        card.addView(title, titleParams);

        TextView message = TextViewFactory.createStyledTextView(context);
        message.setText(messageRes);
        message.setTextColor(context.getColor(R.color.zz_muted));
        message.setTextSize(14f);
        message.setGravity(Gravity.CENTER);
        // This adds 3dp between message lines on top of the normal line height.
        message.setLineSpacing(dpToPx(context, 3), 1.0f);
        LinearLayout.LayoutParams messageParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        messageParams.topMargin = dpToPx(context, 8);
        card.addView(message, messageParams);

        // Both are required: a label without a callback, or a callback without a label, leaves the
        // card without a button.
        if (actionRes != 0 && action != null) {
            TextView actionButton = TextViewFactory.createStyledTextView(context);
            actionButton.setText(actionRes);
            actionButton.setTextColor(Color.WHITE);
            actionButton.setTextSize(15f);
            actionButton.setTypeface(bold);
            actionButton.setGravity(Gravity.CENTER);
            actionButton.setMinWidth(dpToPx(context, 144));
            actionButton.setMinHeight(dpToPx(context, 48));
            actionButton.setPadding(dpToPx(context, 24), dpToPx(context, 12),
                    dpToPx(context, 24), dpToPx(context, 12));
            actionButton.setBackgroundResource(R.drawable.zz_album_primary);
            // A tap only runs the action; it does not change the card by itself.
            actionButton.setOnClickListener(view -> action.run());
            LinearLayout.LayoutParams actionParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
            actionParams.topMargin = dpToPx(context, 20);
            card.addView(actionButton, actionParams);
        }
    }

    public static int dpToPx(Context context, int dp) {
        // The result is rounded to the nearest pixel: 24dp at density 2.625 is 63px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
