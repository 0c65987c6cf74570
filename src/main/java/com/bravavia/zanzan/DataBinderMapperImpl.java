/*
 * Maps layout resource ids and root-view tags to generated binding classes for three layouts.
 * getLayoutId turns a root view's tag into a resource id through LayoutTagIds. getDataBinder turns
 * that resource id into a small local code through layoutCodes, checks the view's tag against the
 * expected string and builds the matching binding. Ids missing from the table give null.
 */
package com.bravavia.zanzan;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.bravavia.zanzan.databinding.BaseFragmentRequestPermissionExplainBindingImpl;
import com.bravavia.zanzan.databinding.BaseItemRequestPermissionExplainBindingImpl;
import com.bravavia.zanzan.databinding.ZzActivityPushMessageDetailBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Local codes serve only as switch keys in getDataBinder and as values in layoutCodes.
   */
  public static final int FRAGMENT_LAYOUT_ID = 1;

  public static final int ITEM_LAYOUT_ID = 2;

  public static final int ACTIVITY_LAYOUT_ID = 3;

  /**
   * Keyed by R.layout id, valued by local code.
   */
  public static final SparseIntArray layoutCodes;

  static  {
    // Local codes must stay above zero, because SparseIntArray.get returns 0 for an unmapped id
    // and getDataBinder treats 0 as "not ours".
    layoutCodes = new SparseIntArray(3);
    layoutCodes.put(R.layout.base_fragment_request_permission_explain, FRAGMENT_LAYOUT_ID);
    layoutCodes.put(R.layout.base_item_request_permission_explain, ITEM_LAYOUT_ID);
    layoutCodes.put(R.layout.zz_activity_push_message_detail, ACTIVITY_LAYOUT_ID);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Holds a single dependency mapper, the one from the library's base adapters.
    ArrayList<DataBinderMapper> mappers = new ArrayList<DataBinderMapper>(1);
    mappers.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return mappers;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 ("_all") is registered, so any other id gives null from SparseArray.get.
    return BindingVariableNames.VARIABLE_NAMES.get(localId);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
       int layoutId) {
    // An id never put in layoutCodes comes back as 0, which skips the whole block and ends at
    // return null.
    final int localizedLayoutId = layoutCodes.get(layoutId);
    if(localizedLayoutId > 0) {
      // The root view is expected to carry a tag such as "layout/..._0", and a missing tag throws
      // rather than returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  FRAGMENT_LAYOUT_ID: {
          // Calling equals on the literal means a tag of another type or text fails the check and
          // falls through to the exception, whose message includes the received tag.
          if("layout/base_fragment_request_permission_explain_0".equals(tag)) {
            return new BaseFragmentRequestPermissionExplainBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for base_fragment_request_permission_explain is invalid. Received: " + tag);
        }
        case  ITEM_LAYOUT_ID: {
          if("layout/base_item_request_permission_explain_0".equals(tag)) {
            return new BaseItemRequestPermissionExplainBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for base_item_request_permission_explain is invalid. Received: " + tag);
        }
        case  ACTIVITY_LAYOUT_ID: {
          if("layout/zz_activity_push_message_detail_0".equals(tag)) {
            return new ZzActivityPushMessageDetailBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for zz_activity_push_message_detail is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    final int localizedLayoutId = layoutCodes.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same result as an unknown tag, and 0 stands for no layout.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutTagIds.TAG_TO_LAYOUT_ID.get(tag);
    // The value is unboxed only when non-null, so a missing tag returns 0 instead of throwing.
    return tmpVal == null ? 0 : tmpVal;
  }

  public static class LayoutTagIds {
    /**
     * Keys are the same tag strings checked in getDataBinder, so both tables have to change
     * together when a layout is added.
     */
    public static final HashMap<String, Integer> TAG_TO_LAYOUT_ID = new HashMap<String, Integer>(3);
    static  {
      TAG_TO_LAYOUT_ID.put("layout/base_fragment_request_permission_explain_0", R.layout.base_fragment_request_permission_explain);
      TAG_TO_LAYOUT_ID.put("layout/base_item_request_permission_explain_0", R.layout.base_item_request_permission_explain);
      TAG_TO_LAYOUT_ID.put("layout/zz_activity_push_message_detail_0", R.layout.zz_activity_push_message_detail);
    }
  }

  public static class BindingVariableNames {
    /**
     * Holds index 0 only, mapped to "_all".
     */
    public static final SparseArray<String> VARIABLE_NAMES = new SparseArray<String>(1);
    static {
      VARIABLE_NAMES.put(0, "_all");
    }
  }
}
