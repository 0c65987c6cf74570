/*
 * Turns the page's entries into rows that show a title, a subtitle, a 1-based position and a
 * rounded thumbnail, with move-up, remove and play actions. It reads page.entries directly, so the
 * row count follows whatever the page last loaded. Each action re-validates through
 * page.matchesQueue using the owner, position and card captured at bind time. It then edits
 * entries, saves a copy through the source and lets refresh reload and redraw.
 */
package com.bravavia.zanzan.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.RecommendCard;

import java.util.ArrayList;
import java.util.Collections;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class QueueAdapter extends RecyclerView.Adapter<ProfileQueuePage.RowHolder> {
    public final ProfileQueuePage page;

    public QueueAdapter(final ProfileQueuePage profileQueuePage) {
        super();
        this.page = profileQueuePage;
    }

    @Override
    public int getItemCount() {
        return page.entries.size();
    }

    @Override
    @NonNull
    public ProfileQueuePage.RowHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return new ProfileQueuePage.RowHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.zz_profile_content_row, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProfileQueuePage.RowHolder rowHolder, final int position) {
        View view = rowHolder.itemView;
        final RecommendCard recommendCard = page.entries.get(position);
        // Captured at bind time so a later click can detect that the account changed after this
        // row was drawn.
        final String expectedOwner = page.owner;
        ((TextView) view.findViewById(R.id.profile_row_title)).setText(recommendCard.title);
        TextView textView = (TextView) view.findViewById(R.id.profile_row_subtitle);
        String subtitle = recommendCard.sub;
        // A null or blank subtitle falls back to a generic audio or video label.
        if (subtitle == null || subtitle.trim().isEmpty()) {
            subtitle = page.activity.getString(recommendCard.isAudio() ? R.string.zz_profile_list_audio : R.string.zz_profile_list_video);
        }
        textView.setText(subtitle);
        ((TextView) view.findViewById(R.id.profile_row_order)).setText(page.activity.getString(R.string.zz_profile_list_position, Integer.valueOf(position + 1)));
        ImageView imageView = (ImageView) view.findViewById(R.id.profile_row_thumb);
        String cardImageUrl = recommendCard.getCardImageUrl();
        // A null or blank card image URL falls back to imgUrl.
        if (cardImageUrl == null || cardImageUrl.trim().isEmpty()) {
            cardImageUrl = recommendCard.imgUrl;
        }
        // The same default cover serves as both the placeholder and the error image.
        int placeholderRes = recommendCard.isAudio() ? R.drawable.zz_cover_default_story : R.drawable.zz_cover_default_video;
        Glide.with(imageView).load(cardImageUrl).placeholder(placeholderRes).error(placeholderRes).transform(new CenterCrop(), new RoundedCorners(page.activity.getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_nav_pad))).into(imageView);
        View upButton = view.findViewById(R.id.profile_row_up);
        // The first row cannot move up, so its button is disabled and dimmed to 0.4 alpha.
        upButton.setEnabled(position > 0);
        upButton.setAlpha(position > 0 ? 1.0f : 0.4f);
        // Each action first checks that the shown rows still match the stored queue.
        upButton.setOnClickListener(v -> {
            if (!page.matchesQueue(expectedOwner, position, recommendCard)) {
                return;
            }
            // Swaps this row with the one above it. For [A,B,C] at position 2, the result is
            // [A,C,B].
            Collections.swap(page.entries, position, position - 1);
            // A new list is saved, so the source is never handed the page's live entries list.
            page.source.saveQueue(new ArrayList<>(page.entries));
            page.refresh();
        });
        view.findViewById(R.id.profile_row_remove).setOnClickListener(v -> {
            if (!page.matchesQueue(expectedOwner, position, recommendCard)) {
                return;
            }
            // An int argument selects the remove-by-index overload, which drops the row at this
            // position.
            page.entries.remove(position);
            page.source.saveQueue(new ArrayList<>(page.entries));
            page.refresh();
        });
        view.setOnClickListener(v -> {
            // Tapping a row plays it only when the shown queue still matches storage. Otherwise
            // matchesQueue has already refreshed.
            if (page.matchesQueue(expectedOwner, position, recommendCard)) {
                page.source.play(recommendCard);
            }
        });
    }
}
