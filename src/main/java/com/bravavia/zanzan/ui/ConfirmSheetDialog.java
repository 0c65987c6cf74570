/*
 * Builds a bottom-sheet dialog from the zz_book_game_sheet layout with a title, a body container
 * for callers to fill, a confirm button and an optional cancel button; both buttons dismiss the
 * dialog by default.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/** 通用自定义 Bottom Sheet 弹层：只提供标题、外壳、确认与可选取消；中间内容由调用方填充。 */
public final class ConfirmSheetDialog extends CustomDialog {

    /**
     * Callers add their own views here after construction.
     */
    public final LinearLayout body;
    public final TextView confirmButton;

    public ConfirmSheetDialog(Context context, int titleResId, int confirmResId, boolean hasCancelButton) {
        super(context);
        View sheet = LayoutInflater.from(context).inflate(R.layout.zz_book_game_sheet, null);
        sheet.setBackground(new GridBackground(context, GridBackground.MODE_GRID_SMALL));
        ((TextView) sheet.findViewById(R.id.book_sheet_title)).setText(titleResId);
        body = sheet.findViewById(R.id.book_sheet_body);
        confirmButton = sheet.findViewById(R.id.book_sheet_confirm);
        confirmButton.setText(confirmResId);
        confirmButton.setBackground(new RoundedBackground(context, RoundedBackground.MODE_SMALL, confirmButton));
        final ConfirmSheetDialog dialog = this;
        // Public so callers can set their own listener, which replaces this dismiss-only one.
        confirmButton.setOnClickListener(v -> dialog.dismiss());
        View cancelButton = sheet.findViewById(R.id.book_sheet_cancel);
        // GONE takes the cancel button out of the layout when it is not requested, though it still
        // gets a dismiss listener.
        cancelButton.setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        useCustomView(sheet);
    }
}
