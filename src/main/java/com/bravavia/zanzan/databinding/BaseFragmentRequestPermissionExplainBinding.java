/*
 * Declares the binding for the base_fragment_request_permission_explain layout and exposes its
 * RecyclerView as explainList. Every inflate overload ends in ViewDataBinding.inflateInternal with
 * that layout id, and both bind overloads end in the library's bind with the same id. The data
 * binding library, not this class, picks the concrete subclass to build. The short forms fill in
 * DataBindingUtil.getDefaultComponent() and forward to the overloads that take a component.
 */
package com.bravavia.zanzan.databinding;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class BaseFragmentRequestPermissionExplainBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView explainList;

  /**
   * The local field count is passed to ViewDataBinding unchanged, and explainList is stored as
   * given.
   */
  public BaseFragmentRequestPermissionExplainBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RecyclerView explainList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.explainList = explainList;
  }

  @NonNull
  public static BaseFragmentRequestPermissionExplainBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil.getDefaultComponent() as the component, so callers of this short form never pass one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static BaseFragmentRequestPermissionExplainBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, this form inflates detached: the component overload passes null and false to
    // inflateInternal.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BaseFragmentRequestPermissionExplainBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot,
      @Nullable Object component) {
    // inflateInternal returns a plain ViewDataBinding, so the result is cast to this type before
    // it is returned.
    return (BaseFragmentRequestPermissionExplainBinding) ViewDataBinding.inflateInternal(inflater, R.layout.base_fragment_request_permission_explain, root, attachToRoot, component);
  }

  @NonNull
  @Deprecated
  public static BaseFragmentRequestPermissionExplainBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable Object component) {
    return (BaseFragmentRequestPermissionExplainBinding) ViewDataBinding.inflateInternal(inflater, R.layout.base_fragment_request_permission_explain, null, false, component);
  }

  public static BaseFragmentRequestPermissionExplainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BaseFragmentRequestPermissionExplainBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id tells the library which binding to build for the given view.
    return (BaseFragmentRequestPermissionExplainBinding)bind(component, view, R.layout.base_fragment_request_permission_explain);
  }
}
