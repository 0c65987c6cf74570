/*
 * Builds a dialog from a teaching JSON object, with one titled section for each non-blank field:
 * entry support, support, the joined teaching steps, and review. A missing or blank field produces
 * no section. show() caps the window height once the base dialog is showing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TeachingGuideDialog extends CustomDialog {
    public TeachingGuideDialog(Context context, JSONObject teaching) {
        super(context);
        View view=LayoutInflater.from(context).inflate(R.layout.zz_dialog_teaching_guide,null);
        useCustomView(view);
        LinearLayout sections=view.findViewById(R.id.zz_teaching_guide_sections);
        addSection(sections,R.string.zz_teaching_guide_prepare,teaching.optString("entrySupport"));
        addSection(sections,R.string.zz_learning_guide_support,teaching.optString("support"));
        JSONArray steps=teaching.optJSONArray("teaching");
        StringBuilder stepText=new StringBuilder();
        // A missing array skips the loop. Blank entries are dropped and the rest are joined with a
        // blank line, so ["a", " ", "b"] becomes a, an empty line, then b.
        for(int i=0;steps!=null&&i<steps.length();i++){
            String value=steps.optString(i).trim();
            if(!value.isEmpty()){if(stepText.length()>0)stepText.append("\n\n");stepText.append(value);}
        }
        addSection(sections,R.string.zz_teaching_guide_steps,stepText.toString());
        addSection(sections,R.string.zz_learning_guide_review,teaching.optString("review"));
        view.findViewById(R.id.zz_teaching_guide_back).setOnClickListener(v->dismiss());
        view.findViewById(R.id.zz_teaching_guide_close).setOnClickListener(v->dismiss());
    }

    @Override
    public void show() {
        super.show();
        // The height can only be set once a window exists. The current width is kept, and the
        // height becomes the smaller of the resource maximum and 85% of the screen height.
        if(getWindow()==null) return;
        int maximum=Math.min(getContext().getResources().getDimensionPixelSize(
                R.dimen.zz_teaching_guide_max_height),
                (int)(getContext().getResources().getDisplayMetrics().heightPixels*.85f));
        getWindow().setLayout(getWindow().getAttributes().width,maximum);
    }
    public final void addSection(LinearLayout sections, int titleRes, String text) {
        // Null or whitespace-only text adds nothing, and the body text is shown trimmed.
        if(text==null||text.trim().isEmpty()) return;
        View section=LayoutInflater.from(getContext())
                .inflate(R.layout.zz_teaching_guide_section,sections,false);
        ((TextView)section.findViewById(R.id.zz_teaching_guide_section_title)).setText(titleRes);
        ((TextView)section.findViewById(R.id.zz_teaching_guide_section_body)).setText(text.trim());
        sections.addView(section);
    }

}
