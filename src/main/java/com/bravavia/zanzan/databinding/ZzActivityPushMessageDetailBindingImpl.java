/*
 * Implements the push message detail binding for a layout with no variables, so its state is one
 * dirty flag. The constructor maps the view tree into five slots: the LinearLayout root at 0,
 * titleGroup at 1, back at 2, title at 3 and content at 4. It passes the views to the parent in
 * its parameter order and then invalidates. executeBindings only clears the flag.
 */
package com.bravavia.zanzan.databinding;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import android.util.SparseIntArray;
import android.view.View;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ZzActivityPushMessageDetailBindingImpl extends ZzActivityPushMessageDetailBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title_group, 1);
        sViewsWithIds.put(R.id.back, 2);
        sViewsWithIds.put(R.id.title, 3);
        // Ids take slots 1 to 4, leaving slot 0 for the root, hence the count of 5 given to
        // mapBindings.
        sViewsWithIds.put(R.id.content, 4);
    }
    /**
     * -1 sets every bit, so the binding is pending until invalidateAll reduces the flags to 0x1.
     */
    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final android.widget.LinearLayout rootLayout;

    public ZzActivityPushMessageDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    public ZzActivityPushMessageDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The indexes 2, 4, 3 and 1 reorder the slots to the parent's parameter order backButton,
        // contentView, titleView, titleGroup.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            );
        // Unlike the other layouts, this root is a LinearLayout.
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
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
        // Returns true for any id because the layout declares no variables to assign.
        return true;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Resetting the flag is the whole binding pass, as there are no expressions to
            // evaluate.
            mDirtyFlags = 0;
        }
    }
}
