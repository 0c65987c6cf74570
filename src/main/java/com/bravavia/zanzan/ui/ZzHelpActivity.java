/*
 * Shows the help page: a header, four collapsible FAQ entries and a feedback form. Two fields
 * survive recreation through the saved-instance Bundle: the chosen report type index and a bit
 * mask of open FAQ entries. onCreate restores both, applies them to the views and wires the FAQ
 * headers and the form's listeners. The static accessors let those separate listener classes read
 * and change this state.
 */
package com.bravavia.zanzan.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

/**
 * Help, feedback, and FAQ page.
 */
public class ZzHelpActivity extends ZzBaseActivity {
    /**
     * Index into the review_report_types array; 0 selects the first item.
     */
    public int reportType;
    /** Bit mask of the FAQ entries that are expanded, one bit per entry. */
    public int expandedFaqs;

    public static int getReportType(ZzHelpActivity activity) {
        return activity.reportType;
    }

    public static void setReportType(ZzHelpActivity activity, int reportType) {
        activity.reportType = reportType;
    }

    /**
     * Used by the submit and result listeners; true disables the button and shows the submitting
     * label, false restores it.
     */
    public static void refreshSubmitButton(ZzHelpActivity activity, TextView submitButton, boolean submitting) {
        activity.setSubmitButtonState(submitButton, submitting);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_help);
        ToolbarHelper.showHeader(this, R.string.review_help_title, R.string.zz_ps_help_subtitle);
        applyBottomInsetPadding(findViewById(R.id.zz_ps_scroll));
        GridColumnLayouts.bindColumns((GridLayout) findViewById(R.id.zz_ps_help_groups));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Only click handlers are set here; they read expandedFaqs when tapped, so restoring the
        // mask below still works.
        bindFaqToggle(R.id.faq1, R.id.faq1_a, R.id.faq1_ic);
        bindFaqToggle(R.id.faq2, R.id.faq2_a, R.id.faq2_ic);
        bindFaqToggle(R.id.faq3, R.id.faq3_a, R.id.faq3_ic);
        bindFaqToggle(R.id.faq4, R.id.faq4_a, R.id.faq4_ic);

        final String[] reportTypes = getResources().getStringArray(R.array.review_report_types);
        // A saved index outside the array falls back to 0, so items[reportType] stays in bounds.
        reportType = savedInstanceState == null ? 0 : savedInstanceState.getInt("reportType", 0);
        if (reportType < 0 || reportType >= reportTypes.length) {
            reportType = 0;
        }
        // Bit 0 is faq1 through bit 3 for faq4; for example, faq1 and faq3 open gives 0b101 = 5.
        expandedFaqs = savedInstanceState == null ? 0 : savedInstanceState.getInt("expandedFaqs", 0);
        final int[][] mappings = new int[][]{
                {R.id.faq1, R.id.faq1_a, R.id.faq1_ic},
                {R.id.faq2, R.id.faq2_a, R.id.faq2_ic},
                {R.id.faq3, R.id.faq3_a, R.id.faq3_ic},
                {R.id.faq4, R.id.faq4_a, R.id.faq4_ic}
        };
        // The rows follow the same order as the indexes bindFaqToggle assigns, so each restored
        // bit opens its own entry.
        for (int i = 0; i < mappings.length; i++) {
            setFaqExpanded(mappings[i][0], mappings[i][1], mappings[i][2], (expandedFaqs & (1 << i)) != 0);
        }

        final TextView reportTypeView = (TextView) findViewById(R.id.tv_report_type);
        final TextView submitButton = (TextView) findViewById(R.id.btn_submit);
        final EditText feedbackInput = (EditText) findViewById(R.id.et_feedback);
        final EditText contactInput = (EditText) findViewById(R.id.et_contact);
        reportTypeView.setText(getString(R.string.review_report_type_value, reportTypes[reportType]));

        reportTypeView.setOnClickListener(new ReportTypeClickListener(this, reportTypes, reportTypeView));

        submitButton.setOnClickListener(new SubmitClickListener(this, feedbackInput, reportTypes, contactInput, submitButton, reportTypeView));
    }

    public final void bindFaqToggle(final int header, final int body, final int icon) {
        findViewById(header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body's current visibility decides the action: a body that is not visible is
                // opened, a visible one is closed.
                boolean expand = findViewById(body).getVisibility() != View.VISIBLE;
                // Any header other than faq1 to faq3 maps to index 3.
                int index = header == R.id.faq1 ? 0
                        : header == R.id.faq2 ? 1 : header == R.id.faq3 ? 2 : 3;
                // Sets or clears only this entry's bit; for example, closing faq2 from mask 7
                // gives 7 & ~2 = 5.
                expandedFaqs = expand ? (expandedFaqs | (1 << index)) : (expandedFaqs & ~(1 << index));
                setFaqExpanded(header, body, icon, expand);
            }
        });
    }

    public final void setFaqExpanded(int header, int body, int icon, boolean expanded) {
        // GONE rather than INVISIBLE, so a closed answer takes no space.
        findViewById(body).setVisibility(expanded ? View.VISIBLE : View.GONE);
        TextView iconView = (TextView) findViewById(icon);
        iconView.setText(expanded ? "−" : "+");
        iconView.setContentDescription(getString(expanded
                ? R.string.zz_ps_help_collapse : R.string.zz_ps_help_expand));
        findViewById(header).setSelected(expanded);
    }

    public final void setSubmitButtonState(TextView submitButton, boolean submitting) {
        submitButton.setEnabled(!submitting);
        submitButton.setText(submitting ? R.string.review_report_submitting : R.string.review_report_submit);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in onCreate.
        outState.putInt("reportType", reportType);
        outState.putInt("expandedFaqs", expandedFaqs);
    }
}
