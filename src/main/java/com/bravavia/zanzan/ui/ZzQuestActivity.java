package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 设计森林的旧版任务入口：展示该能力下的活动，配森林背景音乐，从这里进入森林学习。
 * 额外参数：forest_domain（旧能力 id）、forest_activity（活动 id）。
 */
public class ZzQuestActivity extends ZzBaseActivity {
    private static final String[] ROUTES = {"language", "math", "english", "science", "logic", "life"};

    public ForestMusicController music;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String domainId = getIntent().getStringExtra("forest_domain");
        String activityId = getIntent().getStringExtra("forest_activity");
        ForestCatalog.Domain domain = null;
        JSONObject activity = null;
        try {
            ForestCatalog catalog = ForestCatalog.loadCatalog(this);
            domain = TextUtils.isEmpty(domainId) ? null : catalog.findDomain(domainId);
            activity = TextUtils.isEmpty(activityId) ? null : catalog.activities.get(activityId);
        } catch (Exception ignored) {
            // 目录读不到时只显示入口按钮。
        }
        LinearLayout list = ZzHomeMoreActivity.buildListPage(this, domain == null ? "森林任务" : domain.getName());
        TextView state = (TextView) list.getChildAt(0);
        state.setText(activity == null ? (domain == null ? "" : domain.getSummary())
                : activity.optString("title"));
        int track = 0;
        String route = activity == null ? "" : activity.optString("route");
        for (int i = 0; i < ROUTES.length; i++) {
            if (ROUTES[i].equals(route)) track = i;
        }
        // ForestMusicController shows the on/off state as the toggle's image.
        ImageButton musicToggle = new ImageButton(this);
        musicToggle.setBackground(null);
        list.addView(musicToggle, new LinearLayout.LayoutParams(
                ZzHomeMoreActivity.dp(this, 64), ZzHomeMoreActivity.dp(this, 64)));
        music = new ForestMusicController(this, track, musicToggle);
        TextView start = ZzHomeMoreActivity.text(this, "进入设计森林 ›", 17);
        start.setTextColor(0xFF53773A);
        start.setPadding(0, ZzHomeMoreActivity.dp(this, 12), 0, ZzHomeMoreActivity.dp(this, 12));
        start.setOnClickListener(v -> startActivity(new Intent(this, ZzForestMiActivity.class)));
        list.addView(start);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (music != null) music.resume();
    }

    @Override
    protected void onPause() {
        if (music != null) music.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (music != null) music.release();
        super.onDestroy();
    }
}
