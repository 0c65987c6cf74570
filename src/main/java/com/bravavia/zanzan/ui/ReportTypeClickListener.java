/*
 * Opens a titled dialog of the report types when the report-type field is tapped. A new builder
 * and item listener are made on each tap, and the three fields let that item listener reach the
 * activity and the field.
 */
package com.bravavia.zanzan.ui;

import android.view.View;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public class ReportTypeClickListener implements View.OnClickListener {
    public final ZzHelpActivity activity;
    public final String[] items;
    public final TextView reportTypeView;

    public ReportTypeClickListener(ZzHelpActivity activity, String[] strArr, TextView textView) {
        this.activity = activity;
        this.items = strArr;
        this.reportTypeView = textView;
    }

    @Override
    public void onClick(View view) {
        new CustomDialog.Builder(activity)
                .setTitle(R.string.review_report_type_dialog_title)
                .setItems(items, new ReportTypeItemListener(this))
                .show();
    }
}
