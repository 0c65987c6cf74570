package com.bravavia.zanzan.databinding;

import a2.l_2;
import a2.n0_2;

import android.util.SparseIntArray;
import android.view.View;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ZzActivityPushMessageDetailBindingImpl extends ZzActivityPushMessageDetailBinding  {

    @Nullable
    public static final n0_2.i_2 sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The view ids differ from the field names: back feeds backButton, title feeds titleView,
        // content feeds contentView. Each slot number must match its bindings index in the
        // constructor.
        sViewsWithIds.put(R.id.title_group, 1);
        sViewsWithIds.put(R.id.back, 2);
        sViewsWithIds.put(R.id.title, 3);
        sViewsWithIds.put(R.id.content, 4);
    }
    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final android.widget.LinearLayout rootLayout;

    public ZzActivityPushMessageDetailBindingImpl(@Nullable l_2 bindingComponent, @NonNull View root) {
        // 5 covers slots 0 to 4: the root plus four ids.
        this(bindingComponent, root, c0(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    public ZzActivityPushMessageDetailBindingImpl(l_2 bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            );
        // The root is cast to LinearLayout, so the layout's top view must be one or this throws.
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        D0(root);
        // Z is called last, once every view is assigned.
        Z();
    }

    @Override
    public void Z() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        r0();
    }

    @Override
    public boolean W() {
        synchronized(this) {
            // Any set bit means pending work; the constructor leaves 0x1 until o runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean W0(int variableId, @Nullable Object variable)  {
        // Returns true for every id, though the layout declares nothing to store.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean e0(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void o() {
        synchronized(this) {
            // Clears the flags without touching views; no expressions are bound.
            mDirtyFlags = 0;
        }
    }
}
