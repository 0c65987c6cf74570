/*
 * Binds two parallel lists, meta strings and MiniAppEntry items, into rows of a RecyclerView
 * inflated through the activity. Tapping a row dismisses the activity's dialog and asks the
 * activity to open that entry's package, target and key.
 */
package com.bravavia.zanzan.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter<ZzForestMiActivity.MiRowHolder> {
    private final ZzForestMiActivity activity;
    /**
     * metas and entries are read at the same position, so they must stay equal in length; the item
     * count comes from metas alone.
     */
    private final List metas;
    private final List entries;

    public RecordAdapter(final ZzForestMiActivity activity, final List metas, final List entries) {
        this.activity = activity;
        this.metas = metas;
        this.entries = entries;
    }

    @NonNull
    @Override
    public ZzForestMiActivity.MiRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = this.activity.getLayoutInflater().inflate(R.layout.zz_forest_design_record, parent, false);

        return new ZzForestMiActivity.MiRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ZzForestMiActivity.MiRowHolder holder, int position) {
        final MiniAppEntry entry = (MiniAppEntry) this.entries.get(position);
        ZzForestMiActivity.setTextById(holder.itemView, R.id.forest_record_meta, (String) this.metas.get(position));
        ZzForestMiActivity.setTextById(holder.itemView, R.id.forest_record_title, entry.title);
        holder.itemView.setOnClickListener(view -> {
            // Taps are ignored unless the activity reports its session as current, so a row bound
            // earlier cannot launch a target.
            if (!this.activity.isSessionCurrent()) {
                return;
            }
            // The dialog is closed before openTarget runs, so the list is gone when the target
            // opens.
            this.activity.dialog.dismiss();
            this.activity.openTarget(entry.packageName, entry.target, entry.key);
        });
    }

    @Override
    public int getItemCount() {
        return this.metas.size();
    }
}
