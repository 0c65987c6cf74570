package com.bravavia.zanzan.databinding;

import a2.m_2;
import a2.n0_2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import g.p0_2;
import g.r0_2;

/**
 * Typed holder for the views of base_fragment_request_permission_explain; the Impl subclass
 * supplies explainList.
 */
public abstract class BaseFragmentRequestPermissionExplainBinding extends n0_2 {
  @p0_2
  public final RecyclerView explainList;

  public BaseFragmentRequestPermissionExplainBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RecyclerView explainList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.explainList = explainList;
  }

  @p0_2
  public static BaseFragmentRequestPermissionExplainBinding inflate(
      @p0_2 LayoutInflater inflater, @r0_2 ViewGroup root, boolean attachToRoot) {
    // Uses m_2.i() as the component, so callers of this short form never pass one.
    return inflate(inflater, root, attachToRoot, m_2.i());
  }

  @p0_2
  public static BaseFragmentRequestPermissionExplainBinding inflate(
      @p0_2 LayoutInflater inflater) {
    return inflate(inflater, m_2.i());
  }

  @p0_2
  @Deprecated
  public static BaseFragmentRequestPermissionExplainBinding inflate(
      @p0_2 LayoutInflater inflater, @r0_2 ViewGroup root, boolean attachToRoot,
      @r0_2 Object component) {
    // The result is cast to this class, so the layout id here must be the one that belongs to this
    // binding or a ClassCastException follows.
    return (BaseFragmentRequestPermissionExplainBinding) n0_2.X(inflater, R.layout.base_fragment_request_permission_explain, root, attachToRoot, component);
  }

  @p0_2
  @Deprecated
  public static BaseFragmentRequestPermissionExplainBinding inflate(
      @p0_2 LayoutInflater inflater, @r0_2 Object component) {
    // A null root with attachToRoot false returns the view detached from any parent.
    return (BaseFragmentRequestPermissionExplainBinding) n0_2.X(inflater, R.layout.base_fragment_request_permission_explain, null, false, component);
  }

  public static BaseFragmentRequestPermissionExplainBinding bind(@p0_2 View view) {
    return bind(view, m_2.i());
  }

  @Deprecated
  public static BaseFragmentRequestPermissionExplainBinding bind(@p0_2 View view,
      @r0_2 Object component) {
    // Binds a view that already exists; the cast means it must come from this same layout.
    return (BaseFragmentRequestPermissionExplainBinding)l(component, view, R.layout.base_fragment_request_permission_explain);
  }
}
