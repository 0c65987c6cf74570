package com.tormevex.base.ui;

import androidx.recyclerview.widget.RecyclerView;

/** Base of the view-binding list adapters. */
public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
