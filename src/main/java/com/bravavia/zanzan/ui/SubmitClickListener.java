/*
 * Sends the feedback form when submit is tapped. It checks the feedback text, builds the payload
 * from the chosen report type, disables the button and hands the request to the API client. The
 * result goes to SubmitResultListener, which reads this object's fields to reset the form or
 * re-enable it.
 */
package com.bravavia.zanzan.ui;

import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

public class SubmitClickListener implements View.OnClickListener {
    public final ZzHelpActivity activity;
    public final EditText feedbackInput;
    public final String[] items;
    public final EditText contactInput;
    public final TextView submitButton;
    public final TextView reportTypeView;

    public SubmitClickListener(ZzHelpActivity activity, EditText feedbackInput, String[] strArr, EditText contactInput, TextView textView, TextView textView2) {
        this.activity = activity;
        this.feedbackInput = feedbackInput;
        this.items = strArr;
        this.contactInput = contactInput;
        this.submitButton = textView;
        this.reportTypeView = textView2;
    }

    @Override
    public void onClick(View view) {
        String trim = this.feedbackInput.getText().toString().trim();
        // Feedback that is only whitespace trims to empty, so it shows a toast and nothing is
        // sent.
        if (trim.length() == 0) {
            Toast.makeText(this.activity, R.string.review_report_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The stored report type indexes items; onCreate resets a restored value outside the
        // array's range to 0.
        String str = this.items[ZzHelpActivity.getReportType(this.activity)];
        str = this.activity.getString(R.string.review_report_payload_format, str, trim);
        String trim2 = this.contactInput.getText().toString().trim();
        // Disabled before the request so a second tap cannot send it again; the result listener
        // re-enables it.
        ZzHelpActivity.refreshSubmitButton(this.activity, this.submitButton, true);
        ZanzanApiClient.getInstance().saveFeedback(SessionManager.getUserId(), SessionManager.getBabyId(), str, trim2, Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE, new SubmitResultListener(this));
    }
}
