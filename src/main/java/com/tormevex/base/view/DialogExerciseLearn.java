/*
 * Shows a modal dialog with a subtitle, a checkbox and two buttons, and reports which button was
 * pressed through an OnSettingComplete callback before dismissing itself. Callers create it with
 * newInstance and open it with the four-argument show, which stores the subtitle text and listener
 * on the fragment. onCreateView then inflates the layout, binds the views, writes the subtitle and
 * wires the clicks. The exit button reports the inverse of the checkbox state, while the confirm
 * button reports fixed values.
 */
package com.tormevex.base.view;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DialogExerciseLearn extends DialogFragment {
    private String subtitlestr;
    private TextView title;
    private TextView subtitle;
    private CheckBox checkbox;
    private TextView checkboxText;
    private View viewLine;
    private View viewLine1;
    private TextView exitBtn;
    private TextView sureBtn;
    private OnSettingComplete onSettingComplete;

    /**
     * Must run after inflation and before onclick, which uses these fields; if show was called
     * without a subtitle, subtitlestr is null and the subtitle shows no text.
     */
    private void initView(View view) {
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(com.bravavia.zanzan.R.id.subtitle);
        checkbox = view.findViewById(com.bun.miitmdid.R.id.checkbox);
        checkboxText = view.findViewById(com.bravavia.zanzan.R.id.checkboxText);
        viewLine = view.findViewById(com.bravavia.zanzan.R.id.viewLine);
        viewLine1 = view.findViewById(com.bravavia.zanzan.R.id.viewLine1);
        exitBtn = view.findViewById(com.bravavia.zanzan.R.id.exitBtn);
        sureBtn = view.findViewById(com.bravavia.zanzan.R.id.sureBtn);
        subtitle.setText(subtitlestr);

    }

    /**
     * The arguments bundle stays empty; the subtitle and listener come in through show instead.
     */
    public static DialogExerciseLearn newInstance() {
        Bundle bundle = new Bundle();
        DialogExerciseLearn fragment = new DialogExerciseLearn();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onclick() {
        checkboxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label flips the checkbox, so the text acts as part of the box.
                checkbox.setChecked(!checkbox.isChecked());
            }
        });
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSettingComplete != null) {
                    // noShow is the inverse of the box: leaving it unchecked sends
                    // onSettingExit(true, false), checking it sends (false, false).
                    onSettingComplete.onSettingExit(!checkbox.isChecked(), false);
                }
                dismiss();
            }
        });
        sureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSettingComplete != null) {
                    // Confirm ignores the checkbox and always sends noShow false, toShare true.
                    onSettingComplete.onSettingComplete(false, true);
                }
                dismiss();
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(com.bravavia.zanzan.R.layout.dialog_exercise_learn, container, false);
        initView(view);
        onclick();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Hide the system title divider line
            try {
                // If no divider exists, the lookup or setBackgroundColor throws, and the catch
                // below logs it so the dialog still opens.
                int divierId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View dividerView = dialog.findViewById(divierId);
                dividerView.setBackgroundColor(Color.TRANSPARENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void show(FragmentManager fragmentManager, String tag, String subtitlestr, OnSettingComplete onSettingComplete) {

        // The transaction that show starts runs later, so these fields are set before onCreateView
        // reads subtitlestr and before any click.
        show(fragmentManager, tag);
        this.subtitlestr = subtitlestr;
        this.onSettingComplete = onSettingComplete;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // super.show throws IllegalStateException once the host has saved its state; catching it
        // means the dialog just does not appear.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public interface OnSettingComplete {
        void onSettingComplete(boolean noShow, boolean toShare);

        void onSettingExit(boolean noShow, boolean toShare);
    }
}
