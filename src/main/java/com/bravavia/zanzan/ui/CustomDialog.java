/*
 * Builds and shows a dialog whose content is assembled lazily from fields set by the Builder
 * through static accessors. buildContentView turns those fields into an inflated shell holding a
 * heading, then either choice rows or a message, an optional custom view, and a button row. The
 * built flag makes construction happen once, so fields changed after create(), show() or
 * useCustomView do not change what is shown. show() builds first, then sizes the window, reapplies
 * the stored cancel flags and caps the height. Each choice row and button calls its listener and
 * then dismisses the dialog.
 */
package com.bravavia.zanzan.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/**
 * Dialog with an AlertDialog-like builder API, built on android.app.Dialog
 * and the app's own shell layouts.
 */
public class CustomDialog extends Dialog {

    /**
     * Title, message and button texts stay null until set; a null button text means that button is
     * never created.
     */
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public DialogInterface.OnClickListener itemClickListener;
    /**
     * When non-empty, these choice rows replace the message. Any non-null array, even an empty
     * one, suppresses the button row and counts as content in hasContent.
     */
    public CharSequence[] items;
    /**
     * Decides the layout path: with no other content it becomes the whole content view, otherwise
     * the form shell is used and createButton switches to the larger form text and touch sizes.
     */
    public View customView;
    /**
     * Kept locally because show() pushes both flags to the framework again each time it runs.
     */
    public boolean cancelable = true;
    public boolean cancelOnTouchOutside = true;
    public boolean built = false; // whether content built into Dialog

    // Palette colors resolved from resources.
    public final int zzPrimary;
    public final int zzText;
    public final int zzMuted;
    public final int zzSecondary;
    public final int zzLine;

    /**
     * Colors are resolved once here from the context's resources; zzSecondary takes the same value
     * as zzMuted.
     */
    public CustomDialog(Context context) {
        super(context);
        zzPrimary = context.getColor(R.color.zz_form_primary);
        zzText = context.getColor(R.color.zz_text);
        zzMuted = context.getColor(R.color.zz_muted);
        zzSecondary = zzMuted;
        zzLine = context.getColor(R.color.zz_line);
    }

    /**
     * Set a completely custom content view: the shell is bypassed and the
     * caller's view is used as the dialog window's content view directly.
     */
    public void useCustomView(View view) {
        // Unlike the Builder's setCustomView, this installs the view at once and marks the dialog
        // built, so a later show() skips the shell even if title, message or buttons are set
        // afterwards. A null view is stored but leaves built unchanged.
        this.customView = view;
        if (view != null) {
            setContentView(view);
            built = true; // caller-owned layout; never shell-wrap it
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Stored so show() can reapply it after building; the framework call is still made now so
        // it takes effect immediately.
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        // Enabling touch-outside also turns cancelable on, while disabling it leaves cancelable as
        // it was.
        this.cancelOnTouchOutside = cancel;
        if (cancel) {
            this.cancelable = true; // Required by Android framework
        }
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    public void show() {
        // Build the content shell (once) before showing.
        buildContentView();

        // Window attributes are changed before super.show() so the first display already uses the
        // final width and centering.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0)); // transparent
            WindowManager.LayoutParams lp = window.getAttributes();
            int contentMax = getContext().getResources().getDimensionPixelSize(R.dimen.zz_content_form_max);
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // Width is the smaller of the form maximum and 90% of the screen width; for example, a
            // 1080px-wide screen with a 720px maximum gives min(720, 972) = 720px.
            lp.width = Math.min(contentMax, (int) (screenWidth * 0.9f));
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
        // Reapply the stored cancel settings; touch-outside only applies when cancelable.
        super.setCancelable(cancelable);
        // With cancelable false, touch-outside is forced off even when cancelOnTouchOutside is
        // true.
        super.setCanceledOnTouchOutside(cancelable && cancelOnTouchOutside);
        super.show();

        final Window finalWindow = window;
        if (finalWindow != null) {
            // Cap the window height at 85% of the screen height.
            finalWindow.getDecorView().post(() -> {
                // The runnable is posted to the decor view, so it runs on a later pass of the UI
                // thread after show() returns. On a 2000px-tall screen the cap is 1700px, and the
                // width keeps the value set above.
                int maxHeight = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.85f);
                if (finalWindow.getDecorView().getHeight() > maxHeight) {
                    finalWindow.setLayout(finalWindow.getAttributes().width, maxHeight);
                }
            });
            // Resize the window when the soft keyboard is shown.
            finalWindow.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /** Build the content shell and install it as the window contents (once). */
    public final void buildContentView() {
        // The early return makes the calls from both create() and show() harmless. built is set
        // before any inflation, so a second call never rebuilds.
        if (built) {
            return;
        }
        built = true;

        // A custom view without any builder content is shown as-is.
        if (customView != null && !hasContent()) {
            // Reached only when title, message, both button texts and items are all unset.
            setContentView(customView);
            return;
        }

        boolean hasButtons = positiveText != null || negativeText != null;

        boolean formShell = customView != null; // a form view supplies its own inputs/status/buttons
        int shellRes = formShell ? R.layout.zz_dialog_form_shell : R.layout.zz_dialog_shell;
        View shell = android.view.LayoutInflater.from(getContext()).inflate(shellRes, null);
        // Both shell layouts must provide zz_dialog_body, zz_dialog_heading and
        // zz_dialog_heading_text; zz_dialog_actions is looked up later and may be absent.
        LinearLayout body = shell.findViewById(R.id.zz_dialog_body);

        TextView headingText = shell.findViewById(
                R.id.zz_dialog_heading_text);
        headingText.setText(title);
        // The heading container is hidden for a null or empty title, so no blank header space is
        // left.
        shell.findViewById(R.id.zz_dialog_heading)
                .setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        // An empty array falls through to the message branch, but since it is not null it still
        // blocks the button row below.
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                // Copied to a final local so each row's click lambda reports its own position.
                final int index = i;
                // Rows use the pre-styled zz_dialog_choice layout.
                TextView row = (TextView) android.view.LayoutInflater.from(getContext())
                        .inflate(R.layout.zz_dialog_choice, body, false);
                row.setText(items[i]);

                row.setOnClickListener(v -> {
                    // DialogInterface contract: fire the listener first, then dismiss.
                    if (getItemClickListener(CustomDialog.this) != null) {
                        getItemClickListener(CustomDialog.this).onClick(CustomDialog.this, index);
                    }
                    dismiss();
                });

                LinearLayout.LayoutParams rowParams =
                        (LinearLayout.LayoutParams) row.getLayoutParams();
                // Only rows after the first get the gap, so no extra space appears above the list.
                if (i > 0) {
                    rowParams.topMargin = getContext().getResources()
                            .getDimensionPixelSize(R.dimen.zz_dialog_choice_gap);
                }
                body.addView(row, rowParams);
            }
        } else if (!TextUtils.isEmpty(message)) {
            // Shown only when there are no choice rows; the text is 15sp in the muted color with
            // 5dp of extra line spacing.
            TextView messageView = new TextView(getContext());
            messageView.setText(message);
            messageView.setTextColor(getContext().getColor(R.color.zz_muted));
            messageView.setTextSize(15);
            messageView.setLineSpacing(dpToPx(5), 1.0f);
            LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            messageParams.bottomMargin = dpToPx(6);
            body.addView(messageView, messageParams);
        }

        // Added after any choices or message, so the custom view sits below them in the form
        // shell.
        if (customView != null) {
            body.addView(customView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Buttons appear only when items is null and at least one button text was set.
        if (items == null && hasButtons) {
            // Because && binds tighter than ||, the buttons stack when the font scale exceeds 1.2,
            // or when both texts exist and their lengths sum past 14. For example, "Cancel" (6)
            // plus "Delete all" (10) gives 16, so they stack vertically.
            boolean stackedButtons = getContext().getResources().getConfiguration().fontScale > 1.2f
                    || positiveText != null && negativeText != null
                    && positiveText.length() + negativeText.length() > 14;
            int orientation = stackedButtons
                    ? LinearLayout.VERTICAL
                    : LinearLayout.HORIZONTAL;
            // Plain button row: negative (secondary) first, then positive (primary).
            LinearLayout buttonRow = new LinearLayout(getContext());
            buttonRow.setOrientation(orientation);
            buttonRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonRowParams.topMargin = dpToPx(10);

            // Buttons are plain styled TextViews (min height 48dp).
            if (negativeText != null) {
                buttonRow.addView(createButton(negativeText, false, negativeListener,
                        DialogInterface.BUTTON_NEGATIVE));
            }
            if (positiveText != null) {
                buttonRow.addView(createButton(positiveText, true, positiveListener,
                        DialogInterface.BUTTON_POSITIVE));
            }
            // Params are replaced after the buttons are added. Horizontally, each button gets
            // width 0 and weight 1, so two buttons split the row evenly; vertically, each fills
            // the width. The second button gets a 10dp gap on its top or left.
            for (int i = 0; i < buttonRow.getChildCount(); i++) {
                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(
                        orientation == LinearLayout.VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT
                                : 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        orientation == LinearLayout.VERTICAL ? 0 : 1.0f);
                if (i > 0) {
                    int buttonGap = dpToPx(10);
                    if (orientation == LinearLayout.VERTICAL) {
                        childParams.topMargin = buttonGap;
                    } else {
                        childParams.leftMargin = buttonGap;
                    }
                }
                buttonRow.getChildAt(i).setLayoutParams(childParams);
            }
            // Shells with an actions container host the buttons there; otherwise the body does.
            LinearLayout actionHost = shell.findViewById(
                    R.id.zz_dialog_actions);
            if (actionHost == null) {
                actionHost = body;
            }
            actionHost.addView(buttonRow, buttonRowParams);
        }

        // The whole shell, not just the body, becomes the window's content view.
        setContentView(shell);
    }

    /**
     * Builds one button as a styled TextView. Primary buttons get white bold text on the primary
     * drawable; others get the text color on the secondary drawable.
     */
    public final TextView createButton(CharSequence text, boolean primary,
                                  DialogInterface.OnClickListener listener, int which) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(getContext().getColor(
                primary ? android.R.color.white : R.color.zz_text));
        button.getPaint().setFakeBoldText(primary);
        button.setBackgroundResource(primary ? R.drawable.zz_btn_primary
                : R.drawable.zz_form_secondary);
        int buttonPadding = dpToPx(12);
        button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        button.setMinHeight(dpToPx(48));
        button.setFocusable(true);
        // Any which value other than BUTTON_POSITIVE gets button2, so callers can find the buttons
        // by the framework's standard button ids.
        button.setId(which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2);
        // Form dialogs use the larger observation text and touch sizes.
        if (customView != null) {
            button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.zz_observation_text));
            button.setMinHeight(getContext().getResources().getDimensionPixelSize(R.dimen.zz_observation_touch));
        }
        button.setClickable(true);
        // Dismissal follows the listener even when the listener is null, so every button closes
        // the dialog.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(CustomDialog.this, which);
            }
            dismiss();
        });
        return button;
    }

    /**
     * dpToPx truncates, so the height is held at 1px or more: 0.5dp at density 1.0 gives 0, which
     * is raised to 1; at density 3.0 it gives 1.5, truncated to 1.
     */
    public final View createDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(getContext().getColor(R.color.zz_line));
        divider.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dpToPx(0.5f))));
        return divider;
    }

    /**
     * Truncates toward zero rather than rounding; for example, 10dp at density 2.75 is 27.5,
     * returned as 27.
     */
    public final int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getContext().getResources().getDisplayMetrics()
        );
    }

    /**
     * Decides whether a custom view is shown bare. customView itself is not counted, and a
     * non-null items array counts even when empty.
     */
    public final boolean hasContent() {
        return !TextUtils.isEmpty(title)
                || !TextUtils.isEmpty(message)
                || positiveText != null
                || negativeText != null
                || items != null;
    }

    /**
     * Every setter writes straight into the single CustomDialog made in the constructor, so
     * create() and show() return that same instance.
     */
    public static class Builder {
        public final CustomDialog dialog;
        public final Context context;

        public Builder(Context context) {
            this.context = context;
            this.dialog = new CustomDialog(context);
        }

        /** Sets the view that is placed inside the dialog shell when it is built. */
        public Builder setCustomView(View view) {
            // Only stores the view; unlike useCustomView, it does not set the content view, so the
            // view is placed when the content is built.
            CustomDialog.setCustomView(dialog, view);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            CustomDialog.setTitle(dialog, title);
            return this;
        }

        public Builder setTitle(int resId) {
            // Resource ids are resolved immediately with the builder's context.
            return setTitle(context.getString(resId));
        }

        public Builder setMessage(CharSequence message) {
            CustomDialog.setMessage(dialog, message);
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(context.getString(resId));
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveText(dialog, text);
            setPositiveListener(dialog, listener);
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(resId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            setNegativeText(dialog, text);
            setNegativeListener(dialog, listener);
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(resId), listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            CustomDialog.setItems(dialog, items);
            setItemClickListener(dialog, listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            // Goes through the dialog's override, so the value is also kept for show() to reapply.
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            dialog.setOnDismissListener(listener);
            return this;
        }

        public CustomDialog create() {
            // Builds the content now, so setters called after this no longer change what is shown.
            buildContent(dialog);
            return dialog;
        }

        public CustomDialog show() {
            // Builds the content if create() was not called, then sizes and shows the window.
            dialog.show();
            return dialog;
        }
    }

    // Static accessors used by the builder.
    public static void setTitle(CustomDialog dialog, CharSequence title) {
        dialog.title = title;
    }

    public static void setMessage(CustomDialog dialog, CharSequence message) {
        dialog.message = message;
    }

    public static void setPositiveText(CustomDialog dialog, CharSequence text) {
        dialog.positiveText = text;
    }

    public static void setNegativeText(CustomDialog dialog, CharSequence text) {
        dialog.negativeText = text;
    }

    public static void setPositiveListener(CustomDialog dialog, DialogInterface.OnClickListener listener) {
        dialog.positiveListener = listener;
    }

    public static void setNegativeListener(CustomDialog dialog, DialogInterface.OnClickListener listener) {
        dialog.negativeListener = listener;
    }

    public static void setItems(CustomDialog dialog, CharSequence[] items) {
        dialog.items = items;
    }

    public static void setItemClickListener(CustomDialog dialog, DialogInterface.OnClickListener listener) {
        dialog.itemClickListener = listener;
    }

    public static DialogInterface.OnClickListener getItemClickListener(CustomDialog dialog) {
        // Choice rows call this at click time, so they use whatever listener is stored when the
        // row is tapped.
        return dialog.itemClickListener;
    }

    public static void setCustomView(CustomDialog dialog, View view) {
        dialog.customView = view;
    }

    public static void buildContent(CustomDialog dialog) {
        dialog.buildContentView();
    }
}
