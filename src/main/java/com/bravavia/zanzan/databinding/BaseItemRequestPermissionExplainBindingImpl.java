package com.bravavia.zanzan.databinding;

import a2.l_2;
import a2.n0_2;

import android.util.SparseIntArray;
import android.view.View;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BaseItemRequestPermissionExplainBindingImpl extends BaseItemRequestPermissionExplainBinding  {

    @Nullable
    public static final n0_2.i_2 sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // title takes slot 1 and explain slot 2. The constructor reads them in that order, so
        // swapping these would swap the two TextViews.
        sViewsWithIds.put(R.id.title, 1);
        sViewsWithIds.put(R.id.explain, 2);
    }
    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public BaseItemRequestPermissionExplainBindingImpl(@Nullable l_2 bindingComponent, @NonNull View root) {
        // 3 covers slots 0 to 2: the root plus the two ids above.
        this(bindingComponent, root, c0(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    public BaseItemRequestPermissionExplainBindingImpl(l_2 bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        D0(root);
        // Z is called only after the fields and root are set.
        Z();
    }

    @Override
    public void Z() {
        synchronized(this) {
                // 0x1 is the single flag bit; the initial -1 already reads as dirty.
                mDirtyFlags = 0x1L;
        }
        r0();
    }

    @Override
    public boolean W() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean W0(int variableId, @Nullable Object variable)  {
        // Accepts any variable id without storing it.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public boolean e0(int localFieldId, Object object, int fieldId) {
        // No observed fields, so a field change never triggers a rebind.
        return false;
    }

    @Override
    public void o() {
        synchronized(this) {
            // Resetting to 0 is all a rebind does here, since no view depends on a variable.
            mDirtyFlags = 0;
        }
    }
}
