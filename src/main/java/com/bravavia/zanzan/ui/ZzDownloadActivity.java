/*
 * Lists cached dramas and audio chapters with their total size; each row can be played, or deleted
 * after confirmation. A resume row appears when PendingDownloadStore reports unfinished tasks.
 * refresh rebuilds everything under the status text and runs on every onResume, after a delete,
 * and when a resume starts and ends. The resuming flag blocks a second resume and switches the
 * resume row to its in-progress label.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.data.CacheDatabase;
import com.bravavia.zanzan.data.MediaCache;
import com.bravavia.zanzan.data.PendingDownloadStore;

import java.util.List;
import java.util.Locale;

/**
 * 我的下载：列出已缓存的剧集和音频章节，可离线播放、删除，并继续未完成的下载。
 */
public class ZzDownloadActivity extends ZzBaseActivity {
    public LinearLayout list;
    public TextView stateView;
    public boolean resuming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = ZzHomeMoreActivity.buildListPage(this, "我的下载");
        stateView = (TextView) list.getChildAt(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    public final void refresh() {
        // Keeps the status text at index 0 and drops the old rows before rebuilding.
        list.removeViews(1, list.getChildCount() - 1);
        List<CacheDatabase.CacheItem> items = MediaCache.listCachedDramas(this);
        int pending = PendingDownloadStore.countPending(this);
        stateView.setText(String.format(Locale.ROOT, "已下载 %d 个，占用 %s", items.size(),
                MediaCache.formatSize(MediaCache.getCacheSize(this))));
        // The resume row exists only while at least one task is pending. While a resume runs,
        // tapping it is ignored by resumePending.
        if (pending > 0) {
            TextView resume = ZzHomeMoreActivity.text(this, resuming ? "正在继续下载…"
                    : String.format(Locale.ROOT, "还有 %d 个未完成，点此继续下载", pending), 15);
            resume.setTextColor(0xFF53773A);
            resume.setPadding(0, ZzHomeMoreActivity.dp(this, 8), 0, ZzHomeMoreActivity.dp(this, 8));
            resume.setOnClickListener(v -> resumePending());
            list.addView(resume);
        }
        for (CacheDatabase.CacheItem item : items) {
            LinearLayout row = new LinearLayout(this);
            row.setPadding(0, ZzHomeMoreActivity.dp(this, 10), 0, ZzHomeMoreActivity.dp(this, 10));
            // For example, an audio item titled "Story" with epNo 2 reads "🎧 Story  第2章 · " plus
            // the formatted size; video items use 集 instead of 章.
            String label = (item.isAudio() ? "🎧 " : "📺 ") + (item.title == null ? "" : item.title)
                    + String.format(Locale.ROOT, "  第%d%s · %s", item.epNo, item.isAudio() ? "章" : "集",
                    MediaCache.formatSize(item.sizeBytes));
            TextView title = ZzHomeMoreActivity.text(this, label, 15);
            title.setOnClickListener(v -> play(item));
            TextView delete = ZzHomeMoreActivity.text(this, "删除", 14);
            delete.setTextColor(0xFFB5522B);
            delete.setOnClickListener(v -> new CustomDialog.Builder(this).setTitle("删除下载")
                    .setMessage("确定删除这个下载吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除", (d, w) -> {
                        MediaCache.deleteCache(this, item);
                        refresh();
                    }).show());
            row.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            row.addView(delete);
            list.addView(row);
        }
    }

    public final void resumePending() {
        // Taps while a resume is running do nothing.
        if (resuming) return;
        resuming = true;
        // Refreshes at once so the resume row shows the in-progress label.
        refresh();
        PendingDownloadStore.resumePendingTasks(this, success -> {
            resuming = false;
            // The callback may come after the page has closed; the flag is still reset, but no
            // views are touched. The success value is not used.
            if (!isFinishing() && !isDestroyed()) refresh();
        });
    }

    /** 已缓存的内容同样走播放页，由播放页做会员和观看限制检查。 */
    public final void play(CacheDatabase.CacheItem item) {
        // Audio opens by album id and video by drama id. Both carry the title and the episode
        // number under ZzWorldActivity.EXTRA_EPISODE.
        Intent intent = item.isAudio()
                ? new Intent(this, ZzAudioPlayerActivity.class).putExtra("albumId", item.id)
                : new Intent(this, ZzPlayerActivity.class).putExtra("dramaId", item.id);
        startActivity(intent.putExtra("title", item.title == null ? "" : item.title)
                .putExtra(ZzWorldActivity.EXTRA_EPISODE, item.epNo));
    }
}
