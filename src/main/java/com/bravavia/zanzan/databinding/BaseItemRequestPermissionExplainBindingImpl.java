/*
 * Implements the item explain binding for a layout that has no variables, so the whole binding
 * cycle is one dirty flag. The constructor maps the view tree into three slots: the
 * ConstraintLayout root at 0, title at 1 and explain at 2. It then invalidates to request a
 * rebind. executeBindings only resets the flag, after which hasPendingBindings reports false.
 */
package com.bravavia.zanzan.databinding;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import android.util.SparseIntArray;
import android.view.View;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BaseItemRequestPermissionExplainBindingImpl extends BaseItemRequestPermissionExplainBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title, 1);
        // These slot numbers must agree with the bindings indexes the constructor casts, and the
        // slot count of 3 covers the root plus both ids.
        sViewsWithIds.put(R.id.explain, 2);
    }
    /**
     * Initialised to -1 so the binding reads as dirty before invalidateAll sets it to 0x1.
     */
    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public BaseItemRequestPermissionExplainBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    public BaseItemRequestPermissionExplainBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // bindings[2] holds explain and bindings[1] holds title, following the sViewsWithIds
        // mapping.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Drops the root layout's plain tag before setRootTag ties root to this binding.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // invalidateAll is called only after the fields and root are set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // With no variables declared, every id is accepted and the value is discarded.
        return true;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // There is no view to update, so the only work is clearing the dirty state.
            mDirtyFlags = 0;
        }
    }
}
