/*
 * Shows the current owner's stored queue of cards as a reorderable list, with a clear action, a
 * start action and an empty state. QueueSource supplies the owner and the stored list. refresh
 * copies that list into entries, which the adapter reads for its rows, and each change is written
 * back through saveQueue and then followed by refresh. Every action first compares the owner it
 * captured with source.currentOwner() and refreshes instead of acting when they differ, so a stale
 * page never edits another owner's queue. Call setUp once after construction; saveState pairs with
 * the constructor to carry the scroll position across recreation.
 */
package com.bravavia.zanzan.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.RecommendCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ProfileQueuePage {

    public final ZzBaseActivity activity;
    public final QueueSource source;
    public final View root;
    public final RecyclerView list;
    /**
     * Mirror of the last list read from the source. Rows mutate it and then call refresh, which
     * re-reads it from the source and notifies the adapter.
     */
    public final List<RecommendCard> entries = new ArrayList<>();
    /**
     * Built in a field initializer, before the constructor body runs. QueueAdapter only stores the
     * reference at that point and reads the page's fields later, at bind time.
     */
    public final RecyclerView.Adapter<RowHolder> adapter = new QueueAdapter(this);
    /**
     * Owner whose queue is shown. Actions compare it with the source's current owner, and refresh
     * updates it.
     */
    public String owner;
    /**
     * Null until setUp creates it, which is why refresh checks it.
     */
    public TextView clearButton;
    /**
     * Pending scroll position. The first refresh that has rows applies it and clears it, and it is
     * dropped when the owner changes.
     */
    public Parcelable scrollState;

    public ProfileQueuePage(
            ZzBaseActivity activity,
            Bundle savedInstanceState,
            QueueSource source
    ) {
        this.activity = activity;
        this.source = source;
        owner = source.currentOwner();
        root = activity.getLayoutInflater().inflate(R.layout.zz_profile_sub_list_page, null);
        list = root.findViewById(R.id.profile_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        // The saved scroll is restored only when the saved owner equals the current one, so one
        // account's position is never applied to another's list.
        if (savedInstanceState != null && owner.equals(savedInstanceState.getString("profileQueueOwner"))) {
            scrollState = savedInstanceState.getParcelable("profileQueueScroll");
        }
    }

    public void setUp() {
        ToolbarHelper.showHeader(activity, R.string.zz_profile_sub_queue, R.string.zz_profile_sub_queue_hint);
        clearButton = ToolbarHelper.createSubButton(activity, R.id.profile_queue_clear, activity.getString(R.string.zz_profile_list_queue_clear));
        clearButton.setOnClickListener(v -> {
            // Captured when the dialog opens, so confirming after an account switch refreshes
            // instead of clearing the new owner's queue.
            String expectedOwner = owner;
            new CustomDialog.Builder(activity)
                    .setTitle(R.string.zz_profile_sub_queue_clear_title)
                    .setMessage(R.string.zz_profile_sub_queue_clear_message)
                    .setNegativeButton(R.string.zz_profile_sub_cancel, null)
                    .setPositiveButton(R.string.zz_profile_list_queue_clear, (d, w) -> {
                        if (!expectedOwner.equals(source.currentOwner())) {
                            refresh();
                            return;
                        }
                        // Saving an empty list clears the queue. refresh then shows the empty
                        // state and hides the clear and start buttons.
                        source.saveQueue(new ArrayList<>());
                        refresh();
                    })
                    .show();
        });
        ((TextView) root.findViewById(R.id.profile_list_primary)).setText(R.string.zz_profile_list_queue_start);
        root.findViewById(R.id.profile_list_primary).setOnClickListener(v -> {
            // The same owner check as the dialog: a stale page refreshes rather than playing.
            if (!owner.equals(source.currentOwner())) {
                refresh();
                return;
            }
            // Start plays the first shown entry and does nothing when the list is empty.
            if (!entries.isEmpty()) {
                source.play(entries.get(0));
            }
        });
        activity.applyBottomInsetPadding(list);
        activity.applyBottomInsetPadding(root.findViewById(R.id.profile_list_state_scroll));
        // First load. clearButton exists by now, so its visibility is set as well.
        refresh();
    }

    /**
     * Returns true when the owner is unchanged and the stored queue still matches the shown rows,
     * including the expected card at the expected index; otherwise refreshes and returns false.
     */
    public final boolean matchesQueue(
            String expectedOwner,
            int expectedIndex,
            RecommendCard expectedCard
    ) {
        if (!expectedOwner.equals(source.currentOwner())) {
            refresh();
            return false;
        }
        List<RecommendCard> stored = source.read();
        // The checks run in this order so stored.get(expectedIndex) is reached only when the index
        // is in range, and the loop below can index entries safely because the sizes are equal.
        // Example: shown [A,B] with stored [A,B,C] fails on size and refreshes.
        if (expectedIndex >= stored.size()
                || stored.size() != entries.size()
                || !sameEntry(stored.get(expectedIndex), expectedCard)) {
            refresh();
            return false;
        }
        // Every position must match, so a reorder or removal made elsewhere since the last refresh
        // is caught even when the tapped card still sits at its index.
        for (int i = 0; i < stored.size(); i++) {
            if (!sameEntry(stored.get(i), entries.get(i))) {
                refresh();
                return false;
            }
        }
        return true;
    }

    /** Two cards are the same entry when their id and type match. */
    public static boolean sameEntry(RecommendCard first, RecommendCard second) {
        // Objects.equals makes two null ids, or two null types, count as equal.
        return Objects.equals(first.id, second.id) && Objects.equals(first.type, second.type);
    }

    public void refresh() {
        // Compared before owner is overwritten. On a switch the pending scroll is dropped and the
        // list returns to the top.
        boolean sameAccount = owner.equals(source.currentOwner());
        owner = source.currentOwner();
        if (!sameAccount) {
            scrollState = null;
            list.scrollToPosition(0);
        }
        // Entries are replaced wholesale and the adapter is told the whole data set changed.
        entries.clear();
        entries.addAll(source.read());
        adapter.notifyDataSetChanged();
        boolean hasData = !entries.isEmpty();
        // The list and the empty-state views are shown as opposites: rows when there is data, and
        // the state view with its scroll container otherwise.
        list.setVisibility(hasData ? View.VISIBLE : View.GONE);
        ZzStateView state = root.findViewById(R.id.profile_list_state);
        state.setVisibility(hasData ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.profile_list_state_scroll).setVisibility(hasData ? View.GONE : View.VISIBLE);
        if (!hasData) {
            // The empty state offers an action that calls source.openDaily.
            state.showState(R.string.zz_world_queue_empty, R.string.zz_world_queue_hint, R.string.zz_world_daily, source::openDaily);
        }
        ((TextView) root.findViewById(R.id.profile_list_summary)).setText(activity.getString(R.string.zz_profile_list_queue_count, entries.size()));
        root.findViewById(R.id.profile_list_primary).setVisibility(hasData ? View.VISIBLE : View.GONE);
        if (clearButton != null) {
            clearButton.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }
        // Applied only once rows exist. With an empty list the position stays pending for a later
        // refresh.
        if (scrollState != null && hasData) {
            list.getLayoutManager().onRestoreInstanceState(scrollState);
            scrollState = null;
        }
    }

    public void saveState(Bundle outState) {
        outState.putString("profileQueueOwner", owner);
        // Stored together with the owner so the constructor can tell whether the position belongs
        // to the same account.
        outState.putParcelable("profileQueueScroll", list.getLayoutManager().onSaveInstanceState());
    }

    /**
     * Supplies the owner key and the stored queue, persists a new queue, and starts playback or
     * the daily view. The page calls equals on the owner it keeps, so currentOwner must not return
     * null.
     */
    public interface QueueSource {
        String currentOwner();

        List<RecommendCard> read();

        void saveQueue(List<RecommendCard> queue);

        void play(RecommendCard entry);

        void openDaily();
    }

    /**
     * A plain holder; the adapter finds each view by id on every bind.
     */
    public static final class RowHolder extends RecyclerView.ViewHolder {
        public RowHolder(View itemView) {
            super(itemView);
        }
    }
}
