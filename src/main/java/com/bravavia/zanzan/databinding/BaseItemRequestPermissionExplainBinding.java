/*
 * Declares the binding for the base_item_request_permission_explain layout and exposes two
 * TextViews, explain and title. The inflate overloads funnel into ViewDataBinding.inflateInternal,
 * and the bind overloads into the library's bind, both with that layout id. The short forms supply
 * DataBindingUtil.getDefaultComponent() as the component.
 */
package com.bravavia.zanzan.databinding;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseItemRequestPermissionExplainBinding extends ViewDataBinding {
  @NonNull
  public final TextView explain;

  @NonNull
  public final TextView title;

  /**
   * explain comes before title in the parameter list, and the subclass keeps this order by passing
   * bindings[2] and then bindings[1].
   */
  public BaseItemRequestPermissionExplainBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView explain, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.explain = explain;
    this.title = title;
  }

  @NonNull
  public static BaseItemRequestPermissionExplainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Short form; the component defaults to DataBindingUtil.getDefaultComponent().
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BaseItemRequestPermissionExplainBinding inflate(
      @NonNull LayoutInflater inflater) {
    // This form always inflates detached, with a null parent and no attach.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BaseItemRequestPermissionExplainBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    // The cast is needed because inflateInternal is typed to return ViewDataBinding.
    return (BaseItemRequestPermissionExplainBinding) ViewDataBinding.inflateInternal(inflater, R.layout.base_item_request_permission_explain, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static BaseItemRequestPermissionExplainBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable Object component) {
    return (BaseItemRequestPermissionExplainBinding) ViewDataBinding.inflateInternal(inflater, R.layout.base_item_request_permission_explain, null, false, component);
  }

  public static BaseItemRequestPermissionExplainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BaseItemRequestPermissionExplainBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The library matches the view against this layout id to pick the binding class.
    return (BaseItemRequestPermissionExplainBinding)bind(component, view, R.layout.base_item_request_permission_explain);
  }
}
