/*
 * Shows how much space the offline cache takes and offers a confirmed clear-all. onCreate builds a
 * list page, takes its first child as the status line and appends the clear button; refresh
 * rewrites the status from MediaCache's total size.
 */
package com.bravavia.zanzan.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.data.CacheDatabase;
import com.bravavia.zanzan.data.MediaCache;

/**
 * 缓存空间：显示离线缓存占用，可一键清空。
 */
public class ZzCacheActivity extends ZzBaseActivity {
    public TextView stateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = ZzHomeMoreActivity.buildListPage(this, "缓存空间");
        // The first child of the list from buildListPage is always the status TextView.
        stateView = (TextView) list.getChildAt(0);
        TextView clear = ZzHomeMoreActivity.text(this, "清空全部缓存", 16);
        clear.setTextColor(0xFFB5522B);
        clear.setOnClickListener(v -> new CustomDialog.Builder(this).setTitle("清空缓存")
                .setMessage("确定清空全部离线缓存吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (d, w) -> {
                    // Each cached item is deleted one by one, then refresh shows the new total.
                    for (CacheDatabase.CacheItem item : MediaCache.listCachedDramas(this)) {
                        MediaCache.deleteCache(this, item);
                    }
                    refresh();
                }).show());
        list.addView(clear);
        refresh();
    }

    public final void refresh() {
        stateView.setText("离线缓存占用 " + MediaCache.formatSize(MediaCache.getCacheSize(this)));
    }
}
