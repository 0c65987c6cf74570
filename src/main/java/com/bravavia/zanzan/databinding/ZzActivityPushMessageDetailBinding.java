/*
 * Declares the binding for the zz_activity_push_message_detail layout and exposes a back
 * ImageView, title and content TextViews, and the ConstraintLayout that groups the title. All
 * inflate overloads reach ViewDataBinding.inflateInternal with this layout id, and both bind
 * overloads reach the library's bind with it. The short forms pass
 * DataBindingUtil.getDefaultComponent().
 */
package com.bravavia.zanzan.databinding;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ZzActivityPushMessageDetailBinding extends ViewDataBinding {
  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView contentView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ConstraintLayout titleGroup;

  /**
   * Views arrive in the order backButton, contentView, titleView, titleGroup, which the subclass
   * must match when casting its bindings array.
   */
  public ZzActivityPushMessageDetailBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView backButton, TextView contentView, TextView titleView,
      ConstraintLayout titleGroup) {
    super(_bindingComponent, _root, _localFieldCount);
    this.backButton = backButton;
    this.contentView = contentView;
    this.titleView = titleView;
    this.titleGroup = titleGroup;
  }

  @NonNull
  public static ZzActivityPushMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Short form; the component is DataBindingUtil.getDefaultComponent().
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ZzActivityPushMessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Forwards with a null parent and attachToRoot false, so the root is returned unattached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ZzActivityPushMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // A cast is required because inflateInternal returns the base ViewDataBinding type.
    return (ZzActivityPushMessageDetailBinding) ViewDataBinding.inflateInternal(inflater, R.layout.zz_activity_push_message_detail, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static ZzActivityPushMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The parent and attach flag are fixed to null and false here.
    return (ZzActivityPushMessageDetailBinding) ViewDataBinding.inflateInternal(inflater, R.layout.zz_activity_push_message_detail, null, false, component);
  }

  public static ZzActivityPushMessageDetailBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ZzActivityPushMessageDetailBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id lets the library choose the binding class for this view.
    return (ZzActivityPushMessageDetailBinding)bind(component, view, R.layout.zz_activity_push_message_detail);
  }
}
