/*
 * Handles a pick in the report-type dialog. It stores the picked position as the activity's report
 * type and shows the matching label in the field, both reached through the click listener that
 * built the dialog.
 */
package com.bravavia.zanzan.ui;

import android.content.DialogInterface;

import com.bravavia.zanzan.R;

public class ReportTypeItemListener implements DialogInterface.OnClickListener {
    public final ReportTypeClickListener clickListener;

    public ReportTypeItemListener(ReportTypeClickListener reportTypeClickListener) {
        this.clickListener = reportTypeClickListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ZzHelpActivity.setReportType(this.clickListener.activity, i);
        this.clickListener.reportTypeView.setText(this.clickListener.activity.getString(R.string.review_report_type_value, this.clickListener.items[i]));
    }
}
