/*
 * Binds a list of WordRecord items to rows inflated from zz_item_word. Each holder looks up its
 * four TextViews once, and onBindViewHolder fills them from the record at that position. The list
 * is kept by reference, so the item count and order follow whatever the list holds.
 */
package com.bravavia.zanzan.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.WordRecord;

import androidx.annotation.NonNull;

import java.util.List;

public class WordListAdapter extends RecyclerView.Adapter<WordListAdapter.WordViewHolder> {
    public final List<WordRecord> words;

    public static class WordViewHolder extends RecyclerView.ViewHolder {
        public TextView wordView;
        public TextView phoneticView;
        public TextView meaningView;
        public TextView tagView;

        public WordViewHolder(@NonNull View itemView) {
            super(itemView);
            // The lookups run once per holder, so recycled rows only have their text reset.
            wordView = itemView.findViewById(R.id.tv_word);
            phoneticView = itemView.findViewById(R.id.tv_phonetic);
            meaningView = itemView.findViewById(R.id.tv_meaning);
            tagView = itemView.findViewById(R.id.tv_tag);
        }
    }

    public WordListAdapter(List<WordRecord> words) {
        this.words = words;
    }

    @Override
    @NonNull
    public WordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.zz_item_word, parent, false);
        return new WordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WordViewHolder holder, int position) {
        WordRecord word = words.get(position);
        holder.wordView.setText(word.wordText);
        holder.meaningView.setText(word.meaning);
        holder.phoneticView.setText(word.phonetic);
        // Only mastered equal to 1 shows "已掌握"; any other value shows "学习中".
        holder.tagView.setText(word.mastered == 1 ? "已掌握" : "学习中");
    }

    @Override
    public int getItemCount() {
        return words.size();
    }
}
