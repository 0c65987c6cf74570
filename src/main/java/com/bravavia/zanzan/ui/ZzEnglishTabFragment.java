/*
 * Builds the English tab. It has four fixed entry views that open the "more" page and a
 * tap-to-toggle explanation block. Below them is a vertical list of panels, each a title row with
 * a "more" link over a horizontally scrolling row of up to six cover cards. onCreateView must run
 * first, because every other method finds views through mRootView and reads or writes the cache
 * through ctx. The panel list and each panel's card row follow one pattern: draw from cached JSON
 * if it parses, otherwise show pulsing skeleton views, then request fresh data and store and
 * redraw only when the serialized response differs from the cached string.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiCacheStore;
import com.bravavia.zanzan.data.BannerResponse;
import com.bravavia.zanzan.data.SectionResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * 英文 tab 页：可折叠的算法说明区域 + 若干面板（面板标题 + 横滑封面卡片行）。
 */
public class ZzEnglishTabFragment extends Fragment {

    /**
     * Background tints shown behind each cover image; createCard picks one from the title's hash,
     * so the same title always gets the same tint.
     */
    public static final int[] PLACEHOLDER_COLORS = {0xFFD9EEE1, 0xFFCFE5F3, 0xFFFBE6C2, 0xFFF6D9E3, 0xFFE3DCF5, 0xFFFCE0CF};
    //骨架占位色
    public static final int SKELETON_COLOR = 0xFFEDEFF1;

    /**
     * Cache key for the whole panel list response; each panel's card row is cached separately
     * under "engtab_content:" plus the panel code.
     */
    public static final String CACHE_KEY_PANELS = "engtab_panels";
    public static final Gson GSON = new Gson();
    /**
     * Cap on real cards per row, applied in populateCards; skeleton rows always show four cards
     * instead.
     */
    public static final int MAX_CARDS = 6;

    //应用级 Context，用于缓存读写
    public Context ctx;

    /**
     * Set in onCreateView; bindClick and loadPanels look views up through it, so they cannot run
     * before inflation.
     */
    public View mRootView;

    /**
     * Truncates toward zero, so at density 1.5 a 7 dp value gives 10.5, which becomes 10 px, while
     * at density 2.0 an 18 dp value gives 36 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps null out of TextView text and Intent extras; titles and content ids pass through it.
     */
    private String orEmpty(String s) { return s != null ? s : ""; }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.zz_tab_english, container, false);
        // The application context outlives the fragment, so the async callbacks that write the
        // cache do not hold on to the activity; it stays null if the fragment has no context yet.
        ctx = getContext() != null ? getContext().getApplicationContext() : null;

        // Runs right after inflation: it draws cached or skeleton panels at once and starts the
        // network request.
        loadPanels();

        //固定入口：点击进入对应的更多页
        bindClick(R.id.eng_song_video, new Runnable() { public void run() { openHomeMore("engSongVideo", "儿歌视频"); } });
        bindClick(R.id.eng_story_video, new Runnable() { public void run() { openHomeMore("engStoryVideo", "故事视频"); } });
        bindClick(R.id.eng_song, new Runnable() { public void run() { openHomeMore("engSong", "英语儿歌"); } });
        bindClick(R.id.eng_story, new Runnable() { public void run() { openHomeMore("engStory", "英语故事专区"); } });

        //算法说明区域点击展开/收起
        final View algoHead = mRootView.findViewById(R.id.algo_head);
        final View algoBody = mRootView.findViewById(R.id.algo_body);
        final TextView algoArrow = mRootView.findViewById(R.id.algo_arrow);
        if (algoHead != null && algoBody != null) {
            algoHead.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Any state other than VISIBLE, including INVISIBLE, counts as closed, so a
                    // tap opens it; the arrow text flips to match.
                    boolean open = algoBody.getVisibility() != View.VISIBLE;
                    algoBody.setVisibility(open ? View.VISIBLE : View.GONE);
                    if (algoArrow != null) algoArrow.setText(open ? "▴" : "▾");
                }
            });
        }

        return mRootView;
    }

    /**
     * A missing id is skipped silently, so a layout without one of the entry views still works.
     */
    public final void bindClick(int targetViewId, final Runnable r) {
        View t = mRootView.findViewById(targetViewId);
        if (t != null) t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { r.run(); } });
    }

    //面板列表：先用缓存或骨架占位，再拉接口刷新
    public final void loadPanels() {
        final LinearLayout panels = mRootView.findViewById(R.id.eng_panels);
        if (panels == null) return;

        // ApiCacheStore receives ctx as stored, so this depends on how that store treats a null
        // context.
        String cached = ApiCacheStore.getCached(ctx, CACHE_KEY_PANELS);
        boolean hasCache = false;
        if (cached != null) {
            try {
                com.bravavia.zanzan.data.SectionResponse cachedResp = GSON.fromJson(cached, com.bravavia.zanzan.data.SectionResponse.class);
                // A cached response with a null or empty list counts as no cache, so the skeleton
                // is shown instead.
                if (cachedResp != null && cachedResp.datas != null && !cachedResp.datas.isEmpty()) {
                    renderPanels(panels, cachedResp.datas);
                    hasCache = true;
                }
            } catch (Exception ignored) {
                //缓存解析失败——回退到骨架占位
            }
        }
        if (!hasCache) {
            showPlaceholders(panels);
        }

        // Final copies let the anonymous listener see what was cached and whether it was drawn.
        final String cachedFinal = cached;
        final boolean hasCacheFinal = hasCache;
        ZanzanApiClient.getInstance().fetchEngTabPanel(new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object data, Object obj) {
                if (obj instanceof com.bravavia.zanzan.data.SectionResponse) {
                    // The response can arrive after the fragment is detached, when getContext() is
                    // null and the views are gone; nothing is touched then.
                    if (!isAdded()) return;
                    com.bravavia.zanzan.data.SectionResponse resp = (com.bravavia.zanzan.data.SectionResponse) obj;
                    String json = GSON.toJson(resp);
                    // Compared against the raw cached string, so the cache is only rewritten when
                    // the content changed; on first launch cachedFinal is null, same is false, and
                    // the response is both stored and drawn.
                    final boolean same = json.equals(cachedFinal);
                    if (!same) ApiCacheStore.putCached(ctx, CACHE_KEY_PANELS, json);
                    List<com.bravavia.zanzan.data.SectionResponse.SectionItem> list = resp.getDatas();
                    if (list != null && !list.isEmpty()) {
                        //与缓存一致且已画过时不重画
                        if (!same || cachedFinal == null) renderPanels(panels, list);
                    } else {
                        // An empty or missing list hides the whole panel area; pulses are cleared
                        // first so no infinite skeleton animation is left on removed views.
                        clearFragmentAnimations(ZzEnglishTabFragment.this, panels);
                        panels.removeAllViews();
                        panels.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFail(Object data, String msg) {
                // On failure, anything drawn from cache stays. Only when no usable cache was drawn
                // is the skeleton removed and the area hidden.
                if (isAdded() && !hasCacheFinal) {
                    clearFragmentAnimations(ZzEnglishTabFragment.this, panels);
                    panels.removeAllViews();
                    panels.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The radius is in pixels, so callers pass dpToPx values; each call returns its own drawable
     * for one view.
     */
    public final GradientDrawable roundedBg(int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(SKELETON_COLOR);
        d.setCornerRadius(radius);
        return d;
    }

    /**
     * Alpha goes from 1 to 0.4 over 650 ms and then back, endlessly, so one full pulse takes 1.3
     * s; it stops only when clearAnimation is called on the view.
     */
    public final void startPulse(View v) {
        AlphaAnimation a = new AlphaAnimation(1f, 0.4f);
        a.setDuration(650);
        a.setRepeatMode(Animation.REVERSE);
        a.setRepeatCount(Animation.INFINITE);
        v.startAnimation(a);
    }

    /**
     * Static bridge so the anonymous listeners can clear animations on the enclosing fragment
     * instance.
     */
    private static void clearFragmentAnimations(ZzEnglishTabFragment f, ViewGroup root) { f.clearAnimationsRecursive(root); }

    //骨架屏：两组标题占位 + 卡片行占位
    public final void showPlaceholders(LinearLayout panels) {
        panels.removeAllViews();
        panels.setVisibility(View.VISIBLE);
        // Two skeleton sections, each a 140×18 dp title bar plus a scroll row, with the same 18 dp
        // side padding and bottom margin that addSection uses for real sections.
        for (int s = 0; s < 2; s++) {
            View h = new View(getContext());
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(dpToPx(140), dpToPx(18));
            hlp.leftMargin = dpToPx(18);
            hlp.bottomMargin = dpToPx(10);
            h.setLayoutParams(hlp);
            h.setBackground(roundedBg(dpToPx(6)));
            startPulse(h);
            panels.addView(h);

            HorizontalScrollView hsv = new HorizontalScrollView(getContext());
            hsv.setHorizontalScrollBarEnabled(false);
            hsv.setPadding(dpToPx(18), 0, dpToPx(18), 0);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            hp.bottomMargin = dpToPx(18);
            hsv.setLayoutParams(hp);
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            hsv.addView(row);
            showPlaceholderCards(row);
            panels.addView(hsv);
        }
    }

    /**
     * Replaces whatever the row held with four 100 dp cards spaced 10 dp apart; the pulse runs on
     * the card, so its cover and text bar fade together.
     */
    public final void showPlaceholderCards(LinearLayout row) {
        row.removeAllViews();
        for (int i = 0; i < 4; i++) {
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(100), WRAP_CONTENT);
            if (i > 0) lp.leftMargin = dpToPx(10);
            card.setLayoutParams(lp);

            View cover = new View(getContext());
            cover.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(100), dpToPx(120)));
            cover.setBackground(roundedBg(dpToPx(14)));
            card.addView(cover);

            View t = new View(getContext());
            LinearLayout.LayoutParams t2 = new LinearLayout.LayoutParams(dpToPx(70), dpToPx(12));
            t2.topMargin = dpToPx(8);
            t.setLayoutParams(t2);
            t.setBackground(roundedBg(dpToPx(6)));
            card.addView(t);

            startPulse(card);
            row.addView(card);
        }
    }

    //递归清掉子树上的所有动画
    public final void clearAnimationsRecursive(ViewGroup root) {
        // Accepts null; each child is cleared before recursing, so nested skeleton cards inside
        // scroll rows also stop.
        if (root == null) return;
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            c.clearAnimation();
            if (c instanceof ViewGroup) clearAnimationsRecursive((ViewGroup) c);
        }
    }

    public final void renderPanels(LinearLayout parent, List<com.bravavia.zanzan.data.SectionResponse.SectionItem> list) {
        // Animations are cleared before the skeleton views are removed so that no pulse keeps
        // running on a detached view.
        clearAnimationsRecursive(parent);
        parent.removeAllViews();
        parent.setVisibility(View.VISIBLE);
        for (com.bravavia.zanzan.data.SectionResponse.SectionItem item : list) {
            // Items without a code are skipped, because the code drives both the card request and
            // the "more" page; a null title becomes "".
            if (item == null || item.code == null || item.code.length() == 0) continue;
            addSection(parent, item.code, orEmpty(item.title));
        }
    }

    /**
     * Appends one section to parent: a header row, then a card row filled from the per-code cache
     * or a skeleton, then refreshed from the network.
     */
    public final void addSection(LinearLayout parent, final String code, final String title) {
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.setPadding(dpToPx(18), 0, dpToPx(18), dpToPx(10));
        header.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView t = new TextView(getContext());
        t.setText("🎬 " + title);
        t.setTextColor(Color.parseColor("#273B65"));
        t.setTextSize(17);
        t.getPaint().setFakeBoldText(true);
        // Zero width with weight 1 makes the title take the remaining space, which pushes "more"
        // to the right edge.
        t.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        header.addView(t);
        TextView more = new TextView(getContext());
        more.setText("更多 ›");
        more.setTextColor(Color.parseColor("#405BA0"));
        more.setTextSize(12.5f);
        more.getPaint().setFakeBoldText(true);
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { openHomeMore(code, title); }
        });
        header.addView(more);
        parent.addView(header);

        final HorizontalScrollView hsv = new HorizontalScrollView(getContext());
        hsv.setHorizontalScrollBarEnabled(false);
        hsv.setPadding(dpToPx(18), 0, dpToPx(18), 0);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.bottomMargin = dpToPx(18);
        hsv.setLayoutParams(hp);
        final LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        hsv.addView(row);
        parent.addView(hsv);

        //卡片行按面板 code 缓存，回包 JSON 与缓存不同时才重建
        final String cacheKey = "engtab_content:" + code;
        // Read once before the request; the callbacks compare against this same string.
        final String cached = ApiCacheStore.getCached(ctx, cacheKey);
        if (cached != null) {
            try {
                BannerResponse cResp = GSON.fromJson(cached, BannerResponse.class);
                // A parsed response with null datas leaves the row empty, because populateCards
                // adds nothing for a null list.
                if (cResp != null) populateCards(row, cResp.datas);
                else showPlaceholderCards(row);
            } catch (Exception ignored) {
                showPlaceholderCards(row);
            }
        } else {
            showPlaceholderCards(row);
        }

        // Requests this panel's items by code, with the current baby id from SessionManager.
        ZanzanApiClient.getInstance().fetchHomeMore(code, null, SessionManager.getBabyId(), new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object data, Object obj) {
                if (obj instanceof BannerResponse && isAdded()) {
                    BannerResponse resp = (BannerResponse) obj;
                    String json = GSON.toJson(resp);
                    // When the response matches the cached JSON, the cards already drawn from the
                    // cache are kept and not rebuilt.
                    if (!json.equals(cached)) {
                        ApiCacheStore.putCached(ctx, cacheKey, json);
                        populateCards(row, resp.getDatas());
                    } else if (cached == null) {
                        //无缓存——首次成功回包时建卡片
                        populateCards(row, resp.getDatas());
                    }
                }
            }

            @Override
            public void onFail(Object data, String msg) {
                // With a cache, whatever was drawn from it stays; without one, the skeleton is
                // stopped and removed, leaving the header above an empty row.
                if (cached == null && isAdded()) {
                    clearFragmentAnimations(ZzEnglishTabFragment.this, row);
                    row.removeAllViews();
                }
            }
        });
    }

    //点击：音频进音频播放页，cate 进专题详情，其余进视频播放页
    private View createCard(final BannerResponse.BannerItem item, boolean first) {
        // Builds one 100 dp card: a 100×120 dp rounded cover frame above a single-line title, with
        // a 10 dp left margin on every card except the first.
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dpToPx(100), LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!first) cp.leftMargin = dpToPx(10);
        card.setLayoutParams(cp);

        FrameLayout ratio = new FrameLayout(getContext());
        int h = dpToPx(120);
        // The remainder of hashCode by 6 lies in -5..5, so abs gives an index 0..5; for example, a
        // hash of -7 gives -1 and then index 1.
        ratio.setBackgroundColor(PLACEHOLDER_COLORS[Math.abs(orEmpty(item.title).hashCode() % PLACEHOLDER_COLORS.length)]);
        ratio.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(100), h));
        final int radius = dpToPx(14);
        // Clipping to a round-rect outline rounds the cover image's corners by 14 dp; the outline
        // uses the view's laid-out size.
        ratio.setClipToOutline(true);
        ratio.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        ImageView cover = new ImageView(getContext());
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ratio.addView(cover);
        // The fallback drawable depends on content type: "audio" uses the story cover, and every
        // other type uses the video cover.
        ImageLoader.loadImage(cover, null, item.coverUrl, "audio".equals(item.contentType) ? R.drawable.zz_cover_default_story : R.drawable.zz_cover_default_video, 0);
        card.addView(ratio);

        TextView title = new TextView(getContext());
        title.setText(orEmpty(item.title));
        title.setTextColor(Color.parseColor("#273B65"));
        title.setTextSize(12);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dpToPx(100), WRAP_CONTENT);
        tp.topMargin = dpToPx(6);
        title.setLayoutParams(tp);
        card.addView(title);

        card.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Checked in order: "audio" opens the audio player with albumId, "cate" opens
                // topic detail with topicId, and any other type, null included, opens the video
                // player with dramaId.
                if ("audio".equals(item.contentType)) {
                    Intent i = new Intent(getActivity(), ZzAudioPlayerActivity.class);
                    i.putExtra("albumId", orEmpty(item.contentId)); i.putExtra("title", orEmpty(item.title));
                    startActivity(i);
                    return;
                }
                if ("cate".equals(item.contentType)) {
                    Intent i = new Intent(getActivity(), ZzTopicDetailActivity.class);
                    i.putExtra("topicId", orEmpty(item.contentId)); i.putExtra("title", orEmpty(item.title)); i.putExtra("contentType", orEmpty(item.contentType));
                    startActivity(i);
                    return;
                }
                Intent i = new Intent(getActivity(), ZzPlayerActivity.class);
                i.putExtra("dramaId", orEmpty(item.contentId)); i.putExtra("title", orEmpty(item.title));
                startActivity(i);
            }
        });
        return card;
    }

    //跳转面板"更多"页
    public final void openHomeMore(String code, String title) {
        // The code selects the content list on the "more" page, and the title is passed for
        // display.
        Intent i = new Intent(getActivity(), ZzHomeMoreActivity.class);
        i.putExtra("code", code);
        i.putExtra("title", title);
        startActivity(i);
    }

    //用数据填充卡片行，最多 MAX_CARDS 张
    public final void populateCards(LinearLayout row, List<BannerResponse.BannerItem> list) {
        clearAnimationsRecursive(row);
        row.removeAllViews();
        // Only the first MAX_CARDS items are shown, so nine items give six cards, and only index 0
        // is built without a left margin.
        if (list != null) for (int i = 0; i < Math.min(list.size(), MAX_CARDS); i++) row.addView(createCard(list.get(i), i == 0));
    }

}
