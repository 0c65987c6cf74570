/*
 * Builds a filter popup with one row of single-choice pills for age and one for language, whose
 * pending values start from the caller's current ones. A pill click writes its tagged value into
 * ageChoice or languageChoice and calls refreshSummary, which re-checks the matching pill in both
 * rows and rewrites the summary line. Clear resets both values to the empty string. Apply
 * dismisses and then passes both values to the FilterListener, while cancel closes without calling
 * it. The three layout fields must be set before addChoices and refreshSummary run, because both
 * read them.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.bravavia.zanzan.R;

/**
 * 筛选弹层（年龄 / 语言），基于 {@link CustomDialog}。
 *
 * <p>仅负责弹层本身：内部维护两组待选值（初值由调用方给），选项点即改选中 pill、「已选」汇总联动；
 * 「清空筛选」一键全清；取消关闭不改原值；应用回调 {@link FilterListener} 把新值交给调用方。</p>
 */
public final class FilterDialog extends CustomDialog {

    public interface FilterListener {
        /** 点「应用」后回调（空串表示不限）。 */
        void onApply(String age, String language);
    }

    /** 待选年龄（ages 数组实值，首项空串=不限）。 */
    public String ageChoice;
    /** 待选语言（languages 数组实值，首项空串=全部）。 */
    public String languageChoice;

    public final FlexboxLayout agesLayout;
    public final FlexboxLayout languagesLayout;
    public final TextView summaryView;

    public FilterDialog(final Context context, final String curAge, final String curLanguage,
                        final FilterListener listener) {
        super(context);
        // Neither initial value may be null, because refreshSummary calls isEmpty on both and
        // markSelected calls equals on them.
        this.ageChoice = curAge;
        this.languageChoice = curLanguage;

        final View content = LayoutInflater.from(context).inflate(R.layout.zz_dialog_cottage_filters, null);
        useCustomView(content);

        agesLayout = content.findViewById(R.id.zz_cottage_filter_ages);
        languagesLayout = content.findViewById(R.id.zz_cottage_filter_languages);
        summaryView = content.findViewById(R.id.zz_cottage_filter_selected);

        // 年龄段 / 语言 choice pill
        addChoices(agesLayout, R.array.zz_world_ages, R.string.zz_filter_any_age, true);
        // The boolean picks which pending field this row's pills write to: true for age, false for
        // language.
        addChoices(languagesLayout, R.array.zz_world_languages, R.string.zz_filter_any_language, false);
        // This runs once both rows exist, so pills that match the initial values start checked; a
        // value that matches no tag leaves every pill in that row unchecked.
        refreshSummary();

        // Only the pending values are reset here; the listener hears nothing until apply is
        // pressed.
        content.findViewById(R.id.zz_cottage_filter_clear).setOnClickListener(v -> {
            ageChoice = "";
            languageChoice = "";
            refreshSummary();
        });
        content.findViewById(R.id.zz_cottage_filter_cancel).setOnClickListener(v -> cancel());
        content.findViewById(R.id.zz_cottage_filter_apply).setOnClickListener(v -> {
            if (!isShowing()) {
                return; // 已关闭：防止重复点击重复回调
            }
            dismiss();
            listener.onApply(ageChoice, languageChoice);
        });
    }

    /** 给目标容器追加一组 choice pill（首项=不限 → 空串）。 */
    public final void addChoices(final FlexboxLayout target, final int arrayRes, final int anyRes, final boolean isAge) {
        // The first array entry is shown with the anyRes label but stored as the empty string; for
        // example, a three-entry array yields the tags "", entry 1 and entry 2.
        final String[] choices = getContext().getResources().getStringArray(arrayRes);
        for (int i = 0; i < choices.length; i++) {
            final String value = (i == 0 ? "" : choices[i]);
            final RadioButton r = (RadioButton) LayoutInflater.from(getContext())
                    .inflate(R.layout.zz_cottage_filter_choice, target, false);
            r.setId(View.generateViewId()); // 自动生成：多组单选互不影响
            // markSelected compares against the tag, not the displayed text, so the label of the
            // first pill can differ from its stored value.
            r.setTag(value);
            r.setText(i == 0 ? getContext().getString(anyRes) : choices[i]);
            FlexboxLayout.LayoutParams lp = (FlexboxLayout.LayoutParams) r.getLayoutParams();
            lp.setFlexShrink(0f); // 禁止压缩：pill 不被挤窄
            // Each lambda captures its own value and isAge, so a click writes only that pill's
            // value; refreshSummary then unchecks the rest of the row.
            r.setOnClickListener(v -> {
                if (isAge) {
                    ageChoice = value;
                } else {
                    languageChoice = value;
                }
                refreshSummary();
            });
            target.addView(r);
        }
    }

    /** 把待选值同步到两组 pill 的选中态 + 「已选」汇总。 */
    public final void refreshSummary() {
        markSelected(agesLayout, ageChoice);
        markSelected(languagesLayout, languageChoice);
        summaryView.setText(getContext().getString(R.string.zz_cottage_filter_selected,
                ageChoice.isEmpty() ? getContext().getString(R.string.zz_filter_any_age) : ageChoice,
                languageChoice.isEmpty() ? getContext().getString(R.string.zz_filter_any_language) : languageChoice));
    }

    /**
     * Checks only the child whose tag equals selectedValue and unchecks all others. Every child is
     * cast to RadioButton, so the container must hold only pills added by addChoices.
     */
    public static void markSelected(final FlexboxLayout target, final String selectedValue) {
        for (int i = 0; i < target.getChildCount(); i++) {
            RadioButton r = (RadioButton) target.getChildAt(i);
            r.setChecked(selectedValue.equals(r.getTag()));
        }
    }
}
