/*
 * Shows a modal tip dialog with a title, a message and either a cancel/commit button pair or a
 * single commit button. Callers get an instance from newInstance and call the setters for title,
 * content, listeners, switch mode and cancelability before it is shown. onCreateView copies those
 * fields into the inflated views once, so setter calls after that do not reach the views. onStart
 * then applies cancelability, a transparent background and the window width.
 */
package com.tormevex.base.view;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TipDialog extends DialogFragment {
  private View.OnClickListener btnCancelListener;
  private View.OnClickListener btnCommitListener;
  private String title = "提示";
  private String content;

  /**
   * Window width in pixels; 0 means onStart computes 80% of the screen width and stores it here.
   */
  private int width = 0;
  private boolean cancelable = false;

  private TextView tipTitle;
  private TextView btnCancel;
  private TextView btnCommit;
  private TextView tvContent;
  private TextView btnCommitOnly;


  private Group switchGroup;
  /**
   * True shows the cancel/commit group; false shows only the single commit button.
   */
  private boolean isSwitch;

  private void initView(View view) {
    tipTitle = view.findViewById(R.id.tip);
    tvContent = view.findViewById(R.id.content);
    btnCancel = view.findViewById(R.id.btn_cancel);
    btnCommit = view.findViewById(R.id.btn_commit);
    btnCommitOnly = view.findViewById(R.id.btn_commit_only);

    switchGroup = view.findViewById(R.id.switch_group);
    if(isSwitch){
      switchGroup.setVisibility(View.VISIBLE);
      btnCommitOnly.setVisibility(View.GONE);
    }else {
      switchGroup.setVisibility(View.GONE);
      btnCommitOnly.setVisibility(View.VISIBLE);
    }


    tipTitle.setText(title);
    tvContent.setText(content);
    btnCancel.setOnClickListener(btnCancelListener);
    btnCommit.setOnClickListener(btnCommitListener);
    // Both commit buttons share one listener, so the handler fires whichever layout is visible.
    btnCommitOnly.setOnClickListener(btnCommitListener);
  }

  public static TipDialog newInstance() {
    Bundle args = new Bundle();
    TipDialog fragment = new TipDialog();
    fragment.setArguments(args);
    return fragment;
  }


  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.layout_dialog_tip, container, false);
    // Removes the dialog's own title bar, leaving the layout's title text as the only heading.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    initView(view);

    return view;
  }


  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    if (dialog != null) {
      dialog.setCancelable(cancelable);
      dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

      if (width == 0) {
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        // For example, a 1080-pixel-wide screen gives (int) (1080 * 0.8f) = 864.
        width = (int) (dm.widthPixels * 0.8f);
      }
      dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  public void setBtnCancelListener(View.OnClickListener btnCancelListener) {
    this.btnCancelListener = btnCancelListener;
  }

  public void setBtnCommitListener(View.OnClickListener btnCommitListener) {
    this.btnCommitListener = btnCommitListener;
  }

  @Override
  public void setCancelable(boolean cancelable) {
    super.setCancelable(cancelable);
    // Kept in a field because onStart applies it to the Dialog each time the fragment starts.
    this.cancelable = cancelable;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public void setSwitch(boolean aSwitch) {
    isSwitch = aSwitch;
  }

  public void setTitle(String title) {
    this.title = title;
  }

}
