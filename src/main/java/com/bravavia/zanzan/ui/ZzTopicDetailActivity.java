package com.bravavia.zanzan.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.data.TopicResponse;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.http.HttpModuleHandleListener;

/**
 * 专题详情：专题简介和其中的内容列表。
 */
public class ZzTopicDetailActivity extends ZzBaseActivity {
    public LinearLayout list;
    public TextView stateView;
    public int requestSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        list = ZzHomeMoreActivity.buildListPage(this, TextUtils.isEmpty(title) ? "专题" : title);
        stateView = (TextView) list.getChildAt(0);
        load();
    }

    public final void load() {
        String topicId = getIntent().getStringExtra("topicId");
        if (TextUtils.isEmpty(topicId)) {
            stateView.setText("暂无内容");
            return;
        }
        stateView.setText("加载中…");
        final int seq = ++requestSeq;
        ZanzanApiClient.getInstance().fetchTopicDetail(topicId, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object key, Object data) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || seq != requestSeq) return;
                    TopicResponse.TopicDetail detail = data instanceof TopicResponse ? ((TopicResponse) data).getDatas() : null;
                    if (detail == null || detail.items == null || detail.items.isEmpty()) {
                        stateView.setText("暂无内容");
                        return;
                    }
                    if (detail.topic != null && !TextUtils.isEmpty(detail.topic.subtitle)) {
                        stateView.setText(detail.topic.subtitle);
                    } else {
                        stateView.setVisibility(View.GONE);
                    }
                    for (TopicResponse.TopicItem item : detail.items) {
                        ZzHomeMoreActivity.addContentRow(ZzTopicDetailActivity.this, list, item.title, item.sub,
                                item.coverUrl, item.contentType, item.contentId);
                    }
                });
            }

            @Override
            public void onFail(Object key, String message) {
                runOnUiThread(() -> {
                    if (isFinishing() || seq != requestSeq) return;
                    stateView.setText("加载失败，点此重试");
                    stateView.setOnClickListener(v -> load());
                });
            }
        });
    }
}
