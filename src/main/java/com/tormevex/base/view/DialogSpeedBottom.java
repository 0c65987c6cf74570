/*
 * Bottom sheet with five speed rows. On open it highlights the row whose index is stored under the
 * preference key "dialog_speed_bottom". Tapping a row highlights it, saves its index, dismisses
 * the sheet and reports that row's label text. Every selection goes through selectSpeed, which
 * clears all rows, marks one through setPositionSelect and setSelect, and saves the index.
 * setSelect also leaves the label text in selectSpeedString, which the row listener passes on
 * right after. Indices 0 to 4 follow row order, and any other value falls back to row 2.
 */
package com.tormevex.base.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DialogSpeedBottom extends BottomSheetDialogFragment {
    private RelativeLayout mLlSpeed;
    private TextView mTvSpeed;
    private ImageView mIgSpeed;
    private RelativeLayout mLlSpeed1;
    private TextView mTvSpeed1;
    private ImageView mIgSpeed1;
    private RelativeLayout mLlSpeed2;
    private TextView mTvSpeed2;
    private ImageView mIgSpeed2;
    private RelativeLayout mLlSpeed3;
    private TextView mTvSpeed3;
    private ImageView mIgSpeed3;
    private RelativeLayout mLlSpeed4;
    private TextView mTvSpeed4;
    private ImageView mIgSpeed4;
    private RelativeLayout mExitBtn;
    private final float[] speedArray = {0.5f, 0.8f, 1.0f, 1.5f, 2.0f};
    private OnSettingComplete onSettingComplete;


    /**
     * Resets every row to the unselected look so only the row that setSelect marks next stands
     * out; INVISIBLE keeps each icon's space, so rows do not shift.
     */
    private void clearAllSelect() {
        mIgSpeed.setVisibility(View.INVISIBLE);
        mIgSpeed1.setVisibility(View.INVISIBLE);
        mIgSpeed2.setVisibility(View.INVISIBLE);
        mIgSpeed3.setVisibility(View.INVISIBLE);
        mIgSpeed4.setVisibility(View.INVISIBLE);

        mTvSpeed.setTextColor(Color.parseColor("#2E2F33"));
        mTvSpeed1.setTextColor(Color.parseColor("#2E2F33"));
        mTvSpeed2.setTextColor(Color.parseColor("#2E2F33"));
        mTvSpeed3.setTextColor(Color.parseColor("#2E2F33"));
        mTvSpeed4.setTextColor(Color.parseColor("#2E2F33"));
    }

    private void initView(View view) {
        mLlSpeed = view.findViewById(R.id.llSpeed);
        mTvSpeed = view.findViewById(R.id.tvSpeed);
        mIgSpeed = view.findViewById(R.id.igSpeed);
        mLlSpeed1 = view.findViewById(R.id.llSpeed1);
        mTvSpeed1 = view.findViewById(R.id.tvSpeed1);
        mIgSpeed1 = view.findViewById(R.id.igSpeed1);
        mLlSpeed2 = view.findViewById(R.id.llSpeed2);
        mTvSpeed2 = view.findViewById(R.id.tvSpeed2);
        mIgSpeed2 = view.findViewById(R.id.igSpeed2);
        mLlSpeed3 = view.findViewById(R.id.llSpeed3);
        mTvSpeed3 = view.findViewById(R.id.tvSpeed3);
        mIgSpeed3 = view.findViewById(R.id.igSpeed3);
        mLlSpeed4 = view.findViewById(R.id.llSpeed4);
        mTvSpeed4 = view.findViewById(R.id.tvSpeed4);
        mIgSpeed4 = view.findViewById(R.id.igSpeed4);
        mExitBtn = view.findViewById(R.id.exitBtn);
        // Index 2 is the default before anything is saved; selectSpeed also writes the value back,
        // so just opening the sheet stores it.
        int currentSpeed = SuperDataMan.getPref("dialog_speed_bottom", 2);
        selectSpeed(currentSpeed);
    }

    public static DialogSpeedBottom newInstance() {
        Bundle bundle = new Bundle();
        DialogSpeedBottom fragment = new DialogSpeedBottom();
        fragment.setArguments(bundle);
        return fragment;
    }

    private String selectSpeedString;

    /**
     * Each row gets its own listener carrying its index, 0 for the first row through 4 for the
     * last.
     */
    private void onclick() {
        mExitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        mLlSpeed.setOnClickListener(new MyClickListener(0));
        mLlSpeed1.setOnClickListener(new MyClickListener(1));
        mLlSpeed2.setOnClickListener(new MyClickListener(2));
        mLlSpeed3.setOnClickListener(new MyClickListener(3));
        mLlSpeed4.setOnClickListener(new MyClickListener(4));

    }

    /**
     * Clearing must come first, or the previously marked row would stay highlighted next to the
     * new one.
     */
    private void selectSpeed(int speed) {
        clearAllSelect();

        setPositionSelect(speed);

        // Stores the row index, not a speed value or label.
        SuperDataMan.savePref("dialog_speed_bottom", speed);
    }

    private void setPositionSelect(int speed) {
        // There is no case 2, so index 2 and any out-of-range value such as 7 or -1 all highlight
        // the third row, while selectSpeed still saves the value as given.
        switch (speed) {
            case 0:
                setSelect(mTvSpeed, mIgSpeed);
                break;
            case 1:
                setSelect(mTvSpeed1, mIgSpeed1);
                break;
            case 3:
                setSelect(mTvSpeed3, mIgSpeed3);
                break;
            case 4:
                setSelect(mTvSpeed4, mIgSpeed4);
                break;
            default:
                setSelect(mTvSpeed2, mIgSpeed2);
        }

    }

    /**
     * The parameter names match row 2, but any row's text and icon are passed here.
     */
    private void setSelect(TextView mTvSpeed2, ImageView mIgSpeed2) {
        mTvSpeed2.setTextColor(Color.parseColor("#FFBF43"));
        mIgSpeed2.setVisibility(View.VISIBLE);

        // Removes the 倍速 suffix from the label, so a label reading "1.5倍速" yields "1.5"; a label
        // without the suffix is kept unchanged.
        selectSpeedString = mTvSpeed2.getText().toString().replace("倍速", "");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_speed_bottom, container, false);
        initView(view);
        onclick();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog();
    }


    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // As in the other dialog, an IllegalStateException after the host saved its state is
        // logged instead of crashing, and the sheet is not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener is stored after show() returns, and row clicks can only come later, so it is in
     * place by then. Row clicks report through it, so show the sheet through this overload.
     */
    public void show(FragmentManager fragmentManager, String tag, OnSettingComplete onSettingComplete) {
        show(fragmentManager, tag);
        this.onSettingComplete = onSettingComplete;
    }

    public interface OnSettingComplete {
        void onSettingComplete(String selectString);
    }

    /**
     * It is an inner class rather than static so it can call the fragment's selectSpeed and
     * dismiss and read its listener.
     */
    public class MyClickListener implements View.OnClickListener {
        int selectPosition;

        public MyClickListener(int selectPosition) {
            this.selectPosition = selectPosition;
        }

        @Override
        public void onClick(View view) {
            // selectSpeed has to run before the callback because it refreshes selectSpeedString;
            // the callback after dismiss still fires, since it only reads fields.
            selectSpeed(selectPosition);
            dismiss();

            if (onSettingComplete != null) {
                onSettingComplete.onSettingComplete(selectSpeedString);
            }
        }
    }
}
