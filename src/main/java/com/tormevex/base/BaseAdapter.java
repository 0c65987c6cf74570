/*
 * Base for RecyclerView adapters that hold a list of items and the hosting activity. The item
 * count comes from the list, with a null list counted as empty. When attached, it makes header
 * rows span the full width of a grid layout, and in a staggered grid it gives the item at layout
 * position 0 the full span.
 */
package com.tormevex.base;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes for subclasses' getItemViewType; in this class only HEADER_TYPE has an
     * effect, through the grid span lookup.
     */
    protected static final int HEADER_TYPE = 0;
    protected static final int NORMAL_TYPE = 1;
    protected static final int CATEGORY_TYPE = 2;
    protected static final int MENU_TYPE = 3;
    protected static final int EMPTY_TYPE = 4;
    protected static final int AD_TYPE = 4;
    protected static final int FOOTER_TYPE = 5;
    protected FragmentActivity mActivity;

    protected List<T> datas;

    /**
     * The list is kept by reference, so later changes to it show up in getItemCount; callers still
     * have to notify the adapter.
     */
    public BaseAdapter(FragmentActivity activity, List<T> datas){
        this.mActivity = activity;
        this.datas = datas;
    }

    @Override
    public int getItemCount() {
        if (datas == null) {
            return 0;
        } else {
            return datas.size();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = ((GridLayoutManager) manager);
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Depends on getItemViewType. Only rows reported as HEADER_TYPE get
                    // gridManager.getSpanCount() spans; every other row takes one cell.
                    return (getItemViewType(position) == HEADER_TYPE) ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // Staggered grids have no span lookup, so full width is set per view; only layout position
        // 0 gets it, whatever its view type.
        if (lp != null
                && lp instanceof StaggeredGridLayoutManager.LayoutParams
                && holder.getLayoutPosition() == 0) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
            p.setFullSpan(true);
        }
    }
}
