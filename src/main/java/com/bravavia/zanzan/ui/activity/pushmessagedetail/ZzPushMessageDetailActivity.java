package com.bravavia.zanzan.ui.activity.pushmessagedetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bravavia.zanzan.databinding.ZzActivityPushMessageDetailBinding;
import com.bravavia.zanzan.ui.ZzBaseActivity;

/**
 * 推送消息详情：展示推送带来的标题和正文。
 */
public class ZzPushMessageDetailActivity extends ZzBaseActivity {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final Companion Companion = new Companion();

    public ZzActivityPushMessageDetailBinding binding;

    public static final class Companion {
        public final void start(Context context, String title, String content) {
            Intent intent = new Intent(context, ZzPushMessageDetailActivity.class)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_CONTENT, content);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ZzActivityPushMessageDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyStatusBarPadding(binding.titleGroup);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String content = getIntent().getStringExtra(EXTRA_CONTENT);
        binding.titleView.setText(title == null ? "" : title);
        binding.contentView.setText(content == null ? "" : content);
        binding.backButton.setOnClickListener(v -> finish());
    }
}
