package com.bravavia.zanzan.databinding;

import a2.l_2;
import a2.n0_2;

import android.util.SparseIntArray;
import android.view.View;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BaseFragmentRequestPermissionExplainBindingImpl extends BaseFragmentRequestPermissionExplainBinding  {

    @Nullable
    public static final n0_2.i_2 sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only explain_list gets a slot, index 1, which the constructor reads as bindings[1];
        // index 0 is the root.
        sViewsWithIds.put(R.id.explain_list, 1);
    }
    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public BaseFragmentRequestPermissionExplainBindingImpl(@Nullable l_2 bindingComponent, @NonNull View root) {
        // 2 matches the slots read below: 0 for the root and 1 for explain_list.
        this(bindingComponent, root, c0(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    public BaseFragmentRequestPermissionExplainBindingImpl(l_2 bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.recyclerview.widget.RecyclerView) bindings[1]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        D0(root);
        // Z runs last, after every field and the root are assigned.
        Z();
    }

    @Override
    public void Z() {
        synchronized(this) {
                // 0x1 is the only flag bit, as this layout has no variables. The field starts at
                // -1, so it counts as dirty even before Z.
                mDirtyFlags = 0x1L;
        }
        r0();
    }

    @Override
    public boolean W() {
        synchronized(this) {
            // Any set bit means pending work; it stays set until o clears it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean W0(int variableId, @Nullable Object variable)  {
        // Every variable id is reported as set, though nothing is stored.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean e0(int localFieldId, Object object, int fieldId) {
        // Always false: no observed field can mark this binding dirty.
        return false;
    }

    @Override
    public void o() {
        synchronized(this) {
            // Clears the flags without touching any view; there are no expressions to apply.
            mDirtyFlags = 0;
        }
    }
}
