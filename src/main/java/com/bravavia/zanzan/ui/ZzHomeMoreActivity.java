/*
 * Shows the full list behind a home panel, picked by the "code" extra, and holds static UI helpers
 * shared by the other pages. buildListPage makes the scrolling page with a back title and a list
 * whose first child is the status text. addContentRow appends a cover-and-text row whose tap goes
 * through openContent; text and dp make styled labels and convert dp to pixels. load fetches the
 * items through request and adds one row per item.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravavia.zanzan.data.BannerResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 首页面板的"更多"列表：按 code 取全部内容，点开进入对应播放页或专题。
 */
public class ZzHomeMoreActivity extends ZzListPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPage("更多");
        load();
    }

    public final void load() {
        String code = getIntent().getStringExtra("code");
        // Without a code no request is made, and the page only shows the empty message.
        if (TextUtils.isEmpty(code)) {
            stateView.setText("暂无内容");
            return;
        }
        ZanzanApiClient.getInstance().fetchHomeMore(code, SessionManager.getBabyId(), request(data -> {
            // A reply that is not a BannerResponse, a null list and an empty list all show the
            // empty message.
            List<BannerResponse.BannerItem> items = data instanceof BannerResponse
                    ? ((BannerResponse) data).getDatas() : null;
            if (items == null || items.isEmpty()) {
                stateView.setText("暂无内容");
                return;
            }
            stateView.setVisibility(View.GONE);
            for (BannerResponse.BannerItem item : items) {
                addContentRow(this, list, item.title, item.sub, item.coverUrl, item.contentType, item.contentId);
            }
        }));
    }

    /** 建一个带返回键和标题的滚动列表页，返回列表容器；容器第一个子视图是状态文字。 */
    public static LinearLayout buildListPage(ZzBaseActivity activity, String title) {
        // The ScrollView becomes the content view. Root holds the back title and then the list, so
        // list indices start at the status text.
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(0xFFFFF8EC);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 16), dp(activity, 8), dp(activity, 16), dp(activity, 16));
        scroll.addView(root);
        TextView back = text(activity, "‹ " + title, 18);
        back.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        back.setOnClickListener(v -> activity.finish());
        root.addView(back);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        TextView state = text(activity, "", 14);
        state.setGravity(Gravity.CENTER);
        state.setPadding(0, dp(activity, 24), 0, dp(activity, 24));
        // The status text must be added first: callers read list.getChildAt(0) and remove rows
        // from index 1 on.
        list.addView(state);
        root.addView(list);
        activity.setContentView(scroll);
        // The status bar padding goes on the scroll view so the top clears the bar. The navigation
        // bar padding goes on the inner root, so that space scrolls with the content.
        activity.applyStatusBarPadding(scroll);
        activity.applyBottomInsetPadding(root);
        return list;
    }

    public static void addContentRow(Activity activity, LinearLayout list, String title, String sub,
                                     String coverUrl, String contentType, String contentId) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A null or empty URL skips loading and leaves the 64dp square blank.
        if (!TextUtils.isEmpty(coverUrl)) Glide.with(activity).load(coverUrl).into(cover);
        row.addView(cover, new LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 64)));
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(activity, 12), 0, 0, 0);
        texts.addView(text(activity, title == null ? "" : title, 16));
        // The subtitle line is added only when it is non-empty.
        if (!TextUtils.isEmpty(sub)) texts.addView(text(activity, sub, 13));
        // Width 0 with weight 1 lets the text column take all the width left after the cover.
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        row.setOnClickListener(v -> openContent(activity, contentType, contentId, title));
        list.addView(row);
    }

    /** "audio" 进音频播放页，"cate" 进专题，其余进视频播放页；会员与观看限制由播放页检查。 */
    public static void openContent(Activity activity, String contentType, String contentId, String title) {
        // Rows without a content id do nothing when tapped.
        if (TextUtils.isEmpty(contentId)) return;
        Intent intent;
        if ("audio".equals(contentType)) {
            intent = new Intent(activity, ZzAudioPlayerActivity.class).putExtra("albumId", contentId);
        } else if ("cate".equals(contentType) || "topic".equals(contentType)) {
            intent = new Intent(activity, ZzTopicDetailActivity.class).putExtra("topicId", contentId)
                    .putExtra("contentType", contentType);
        } else {
            // Any other type, including null or empty, opens the video player.
            intent = new Intent(activity, ZzPlayerActivity.class).putExtra("dramaId", contentId);
        }
        activity.startActivity(intent.putExtra("title", title == null ? "" : title));
    }

    public static TextView text(Activity activity, CharSequence value, int sp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xFF664325);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return view;
    }

    public static int dp(Activity activity, int value) {
        // For example, 10dp at density 2.625 is 26.25, which rounds to 26 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
