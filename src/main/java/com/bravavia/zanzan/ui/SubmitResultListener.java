/*
 * Receives the outcome of the feedback request started by SubmitClickListener and updates that
 * listener's form. A completion whose second value is an ApiResponse counts as success. Any other
 * completion, and every failure, shows the failure toast. Each handled path restores the submit
 * button, but nothing is touched once the activity is finishing or destroyed.
 */
package com.bravavia.zanzan.ui;

import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiResponse;

public class SubmitResultListener implements HttpModuleHandleListener {
    public final SubmitClickListener submitListener;

    public SubmitResultListener(SubmitClickListener submitClickListener) {
        this.submitListener = submitClickListener;
    }

    @Override
    public void onComplete(Object obj, Object obj2) {
        // The reply can arrive after the user has left the page; this check keeps toasts and view
        // updates off a closing activity.
        if (!this.submitListener.activity.isFinishing() && !this.submitListener.activity.isDestroyed()) {
            if (obj2 instanceof ApiResponse) {
                Toast.makeText(this.submitListener.activity, R.string.review_report_success, Toast.LENGTH_LONG).show();
                this.submitListener.feedbackInput.setText("");
                this.submitListener.contactInput.setText("");
                // After success the form is reset: both inputs are cleared and the report type
                // goes back to the first item, index 0.
                ZzHelpActivity.setReportType(this.submitListener.activity, 0);
                this.submitListener.reportTypeView.setText(this.submitListener.activity.getString(R.string.review_report_type_value, this.submitListener.items[0]));
                ZzHelpActivity.refreshSubmitButton(this.submitListener.activity, this.submitListener.submitButton, false);
                return;
            }
            Toast.makeText(this.submitListener.activity, R.string.review_report_failure, Toast.LENGTH_LONG).show();
            ZzHelpActivity.refreshSubmitButton(this.submitListener.activity, this.submitListener.submitButton, false);
        }
    }

    @Override
    public void onFail(Object obj, String str) {
        if (!this.submitListener.activity.isFinishing() && !this.submitListener.activity.isDestroyed()) {
            Toast.makeText(this.submitListener.activity, R.string.review_report_failure, Toast.LENGTH_LONG).show();
            ZzHelpActivity.refreshSubmitButton(this.submitListener.activity, this.submitListener.submitButton, false);
        }
    }
}
