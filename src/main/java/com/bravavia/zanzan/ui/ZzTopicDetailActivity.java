package com.bravavia.zanzan.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.bravavia.zanzan.data.TopicResponse;
import com.bravavia.zanzan.data.ZanzanApiClient;

/**
 * 专题详情：专题简介和其中的内容列表。
 */
public class ZzTopicDetailActivity extends ZzListPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPage("专题");
        load();
    }

    public final void load() {
        String topicId = getIntent().getStringExtra("topicId");
        if (TextUtils.isEmpty(topicId)) {
            stateView.setText("暂无内容");
            return;
        }
        ZanzanApiClient.getInstance().fetchTopicDetail(topicId, request(data -> {
            TopicResponse.TopicDetail detail = data instanceof TopicResponse ? ((TopicResponse) data).getDatas() : null;
            if (detail == null || detail.items == null || detail.items.isEmpty()) {
                stateView.setText("暂无内容");
                return;
            }
            stateView.setOnClickListener(null);
            if (detail.topic != null && !TextUtils.isEmpty(detail.topic.subtitle)) {
                stateView.setText(detail.topic.subtitle);
            } else {
                stateView.setVisibility(View.GONE);
            }
            for (TopicResponse.TopicItem item : detail.items) {
                ZzHomeMoreActivity.addContentRow(this, list, item.title, item.sub,
                        item.coverUrl, item.contentType, item.contentId);
            }
        }));
    }
}
