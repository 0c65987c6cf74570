/*
 * Implements a search screen that shows saved history chips and server-provided hot words until a
 * keyword is submitted, then switches to a paged two-column result grid. A keyboard search or a
 * chip tap goes through submitSearch, which updates history, resets paging state and calls
 * loadMoreResults for the first page. Each successful response appends to resultList, and
 * renderResults rebuilds the whole grid from that list. Further pages come from scrolling near the
 * bottom or tapping the tail message. The searchSeq counter, loading flag, page and hasMore are
 * shared by these paths and keep late or duplicate responses from corrupting the list.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.storage.SecureStorage;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 搜索页：搜索历史、热门搜索词和 2 列结果网格。
 */
public class ZzSearchActivity extends ZzBaseActivity {
    /**
     * History is kept under this preferences name as one newline-joined string at HISTORY_KEY, so
     * loadHistory and saveHistory must agree on that separator.
     */
    public static final String PREFS_NAME = "gd_search";
    public static final String HISTORY_KEY = "history";
    /**
     * submitSearch trims the list to this many entries after inserting the newest at the front, so
     * the oldest entries drop off the end.
     */
    public static final int MAX_HISTORY = 12;
    /**
     * Also the paging threshold: a page with fewer items than this is taken as the last one.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Packed color ints used as cover backgrounds; createResultCard picks one from the title hash,
     * so a given title always gets the same color.
     */
    public static final int[] CHIP_COLORS = {-2494751, -3152397, -268606, -599581, -1843979, -204593};

    public EditText searchInput;
    public View defaultPanel;
    public View resultPanel;
    public LinearLayout historyBox;
    public LinearLayout hotBox;
    public LinearLayout resultGrid;
    public ScrollView scrollView;
    public final List<String> historyList = new ArrayList<>();
    public final List<String> hotList = new ArrayList<>();
    /**
     * Holds the results from every page loaded for the current keyword; renderResults redraws from
     * this whole list each time.
     */
    public final List<Map> resultList = new ArrayList<>();
    public String keyword = "";
    /**
     * Zero-based page index for the next request. It advances only after a successful response, so
     * a failed page is requested again on retry.
     */
    public int page = 0;
    /**
     * True while a page request is in flight; loadMoreResults starts no other request until a
     * callback clears it.
     */
    public boolean loading = false;
    public boolean hasMore = true;
    /**
     * Generation number bumped by each submitSearch; callbacks compare their captured copy with it
     * to discard responses for an older keyword.
     */
    private int searchSeq = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_search);
        applyStatusBarPadding(findViewById(R.id.header));

        searchInput = findViewById(R.id.et_search);
        defaultPanel = findViewById(R.id.panel_default);
        resultPanel = findViewById(R.id.panel_result);
        historyBox = findViewById(R.id.history_box);
        hotBox = findViewById(R.id.hot_box);
        resultGrid = findViewById(R.id.result_grid);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        // Clearing writes an empty string back, which loadHistory reads as no entries, and the
        // redraw shows the empty hint.
        findViewById(R.id.btn_clear_history).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { historyList.clear(); saveHistory(); renderHistoryBox(); }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView tv, int actionId, KeyEvent e) {
                // Only the keyboard's search action submits; returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submitSearch(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Emptying the box, or leaving only spaces, returns to the default panel. The
                // result state is kept until the next submit clears it, and the scroll listener
                // ignores scrolls while the result panel is hidden.
                if (TextUtils.isEmpty(s.toString().trim())) showDefaultPanel();
            }
        });

        // 找到结果区所在的 ScrollView（用于监听结果滚动到底部触发 loadMore）
        bindScrollListener();

        // These calls run after every view is looked up because they write into those views. Here
        // getContentWidth falls back to the display width, since the root has not been laid out
        // yet.
        loadHistory();
        renderHistoryBox();
        // Hot words arrive asynchronously; hotBox stays empty until the callback fills it, and
        // stays empty if the request fails.
        loadHotWords();
        showDefaultPanel();
    }

    // 显示默认面板（无关键词）
    public final void showDefaultPanel() {
        defaultPanel.setVisibility(View.VISIBLE);
        resultPanel.setVisibility(View.GONE);
    }

    public final void loadHistory() {
        historyList.clear();
        String historyJoined = SecureStorage.preferences(this, PREFS_NAME).getString(HISTORY_KEY, "");
        if (historyJoined != null && historyJoined.length() > 0) {
            // Each newline-separated piece is trimmed and blank pieces are skipped, so "a\n\n b"
            // loads as [a, b].
            for (String item : historyJoined.split("\n")) {
                String trimmed = item.trim();
                if (trimmed.length() > 0) historyList.add(trimmed);
            }
        }
    }

    public final void saveHistory() {
        StringBuilder sb = new StringBuilder();
        // A newline goes only between entries, so [a, b] is stored as "a\nb" and an empty list as
        // "".
        for (String item : historyList) { if (sb.length() > 0) sb.append('\n'); sb.append(item); }
        SecureStorage.preferences(this, PREFS_NAME).edit().putString(HISTORY_KEY, sb.toString()).apply();
    }

    public final void renderHistoryBox() {
        historyBox.removeAllViews();
        if (historyList.isEmpty()) { historyBox.addView(createHintView("还没有搜索记录")); return; }
        renderChips(historyBox, historyList);
    }

    public final void loadHotWords() {
        ZanzanApiClient.getInstance().fetchHotWords(20, new HttpModuleHandleListener() {
            @Override public void onComplete(Object httpCode, Object obj) {
                // The response may arrive after the activity has started closing; returning here
                // keeps it from rebuilding views on that screen.
                if (isFinishing()) return;
                hotList.clear();
                // A response that is not a list leaves hotList empty, so renderHotBox shows
                // nothing.
                if (obj instanceof List) {
                    for (Object o : (List) obj) {
                        String s = extractText(o);
                        if (s != null && s.length() > 0) hotList.add(s);
                    }
                }
                renderHotBox();
            }
            @Override public void onFail(Object httpCode, String errorMsg) {}
        });
    }

    public final String extractText(Object o) {
        if (o == null) return null;
        // Lists and arrays are unwrapped through their first element, so [["news", 3]] yields
        // "news". An empty list or array yields null, and the caller skips it.
        if (o instanceof List) { List l = (List) o; return l.isEmpty() ? null : extractText(l.get(0)); }
        if (o instanceof Object[]) { Object[] a = (Object[]) o; return a.length == 0 ? null : extractText(a[0]); }
        // Any other value becomes its trimmed string form, so a map entry would show its whole
        // toString text.
        return String.valueOf(o).trim();
    }

    public final void renderHotBox() {
        hotBox.removeAllViews();
        // Unlike history, an empty hot list gets no hint; the box is left empty.
        if (hotList.isEmpty()) return;
        renderChips(hotBox, hotList);
    }

    public final void renderChips(LinearLayout targetBox, List<String> data) {
        int targetWidth = getContentWidth() - dp(32); // 主内容区宽度
        LinearLayout row = createChipRow();
        targetBox.addView(row);
        int usedWidth = 0;
        for (final String item : data) {
            TextView chip = createChipView(item);
            int estWidth = measureChipWidth(item);
            // Rows fill greedily from estimated widths because the chips are not laid out yet.
            // With a 300px limit, 120px estimates and a 10px gap, usedWidth goes 130, then 260,
            // and the third chip (260 + 120 = 380) starts a new row.
            if (usedWidth + estWidth > targetWidth) {
                row = createChipRow();
                targetBox.addView(row);
                usedWidth = 0;
            }
            row.addView(chip);
            // The extra 10dp matches the chip's right margin from createChipView.
            usedWidth += estWidth + dp(10);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The input is set before submitting so it matches the keyword. The text is
                    // not empty, so the watcher does not switch back to the default panel.
                    searchInput.setText(item);
                    searchInput.setSelection(item.length());
                    submitSearch(item);
                }
            });
        }
    }

    private int getContentWidth() {
        View root = findViewById(android.R.id.content);
        int w = root.getWidth();
        // Before the first layout the content root reports width 0, so the screen width is used
        // instead. Either way the result is capped at the reading max dimension.
        if (w <= 0) w = getResources().getDisplayMetrics().widthPixels;
        int max = getResources().getDimensionPixelSize(R.dimen.zz_content_reading_max);
        return Math.min(w, max);
    }

    public final int measureChipWidth(String text) {
        Paint paint = new Paint();
        // The size is in pixels, a little above 13dp, to approximate the chip's 13.5sp text.
        paint.setTextSize(dp(13) + 2);
        // The 38dp covers the 18dp left and right padding from createChipView plus 2dp of slack.
        return (int) paint.measureText(text) + dp(38);
    }

    public final LinearLayout createChipRow() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(10);
        row.setLayoutParams(lp);
        return row;
    }

    public final TextView createChipView(String text) {
        TextView tv = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.rightMargin = dp(10);
        tv.setLayoutParams(lp);
        tv.setText(text);
        tv.setTextSize(13.5f);
        tv.setTextColor(getColor(R.color.zz_text));
        tv.setBackgroundResource(R.drawable.zz_search_chip);
        tv.setPadding(dp(18), dp(9), dp(18), dp(9));
        return tv;
    }

    // 提交关键词 -> 切换到结果面板 -> 拉第一页数据
    public final void submitSearch(String q) {
        // Empty or null keywords are ignored. Callers pass trimmed text, so a blank input never
        // reaches history.
        if (TextUtils.isEmpty(q)) return;
        // 更新历史（去重 + 置顶 + 限制条数）
        historyList.remove(q);
        historyList.add(0, q);
        while (historyList.size() > MAX_HISTORY) historyList.remove(historyList.size() - 1);
        saveHistory();
        renderHistoryBox();
        hideKeyboard();

        defaultPanel.setVisibility(View.GONE);
        resultPanel.setVisibility(View.VISIBLE);

        keyword = q;
        // Bumping the generation makes a pending callback for the previous keyword return early.
        // Clearing loading lets the new first page start even while that older request is still
        // pending.
        searchSeq++;
        loading = false;
        page = 0;
        hasMore = true;
        resultList.clear();

        resultGrid.removeAllViews();
        // This placeholder stays until the first response or failure replaces the grid contents.
        resultGrid.addView(createCenteredMessage("搜索中…"));
        loadMoreResults(true);
    }

    public final void loadMoreResults(final boolean first) {
        // Only one request per keyword may be in flight. The scroll listener fires many times near
        // the bottom and would otherwise issue duplicate requests for the same page.
        if (loading) return;
        // Later pages stop once a short page has set hasMore to false; a first-page call skips
        // this check.
        if (!first && !hasMore) return;
        if (TextUtils.isEmpty(keyword)) return;
        loading = true;
        // Captured so the callback can tell whether this request still belongs to the current
        // search.
        final int seq = searchSeq;
        ZanzanApiClient.getInstance().search(keyword, page, PAGE_SIZE, new HttpModuleHandleListener() {
            @Override public void onComplete(Object httpCode, Object obj) {
                // A response that arrives after finish() or after a newer search must not touch
                // views or state.
                if (isFinishing() || seq != searchSeq) return;
                // A body that is not a list counts as an empty page. That ends paging and, if no
                // earlier results exist, shows the empty message.
                List data = (obj instanceof List) ? (List) obj : new ArrayList();
                resultList.addAll(data);
                // A full page keeps paging open: 10 of 10 sets hasMore true, while 7 sets it
                // false. If the final page is exactly full, one more request is needed to learn
                // that paging has ended.
                hasMore = data.size() >= PAGE_SIZE;
                page++;
                loading = false;
                renderResults();
            }
            @Override public void onFail(Object httpCode, String errorMsg) {
                if (isFinishing() || seq != searchSeq) return;
                loading = false;
                // When earlier pages are already shown, a failure leaves them in place and only
                // clears loading, so a scroll or tail tap retries the same page.
                if (resultList.isEmpty()) {
                    resultGrid.removeAllViews();
                    resultGrid.addView(createCenteredMessage("搜索失败，换个词试试～"));
                }
            }
        });
    }

    // 在结果区创建一个水平居中的提示文本
    public final TextView createCenteredMessage(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#9AA39C"));
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(40);
        tv.setLayoutParams(lp);
        return tv;
    }

    // 渲染结果为 2 列卡片网格
    public final void renderResults() {
        // The grid is rebuilt from the full list on every page rather than appended to.
        resultGrid.removeAllViews();
        if (resultList.isEmpty()) {
            resultGrid.addView(createCenteredMessage("没有找到相关内容，换个词试试～"));
            return;
        }
        LinearLayout currRow = null;
        for (int i = 0; i < resultList.size(); i++) {
            // Even indexes start a new row and odd indexes become the right-hand card, so 5
            // results give rows [0,1], [2,3] and [4].
            int col = i % 2;
            if (col == 0) {
                currRow = new LinearLayout(this);
                currRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                // Spacing goes above every row except the first.
                if (i > 0) rlp.topMargin = dp(14);
                currRow.setLayoutParams(rlp);
                resultGrid.addView(currRow);
            }
            Map item = resultList.get(i);
            View card = createResultCard(item, col == 1);
            currRow.addView(card);
        }
        // 补一个 spacer 让单列卡片宽度对齐
        if (resultList.size() % 2 == 1 && currRow != null) {
            View spacer = new View(this);
            // Weight 1 plus the same 12dp left margin as a right-hand card keeps a lone last card
            // at half width instead of stretching across the row.
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, 1, 1);
            slp.leftMargin = dp(12);
            spacer.setLayoutParams(slp);
            currRow.addView(spacer);
        }
        // 底部加载提示
        TextView tail = new TextView(this);
        tail.setTextColor(Color.parseColor("#9AA39C"));
        tail.setTextSize(12.5f);
        tail.setGravity(Gravity.CENTER);
        tail.setText(hasMore ? "上拉加载更多" : "没有更多了～");
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tlp.topMargin = dp(18);
        tail.setLayoutParams(tlp);
        // When more pages exist, tapping the tail loads the next one as an alternative to
        // scrolling; otherwise the tail is plain text.
        if (hasMore) tail.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { loadMoreResults(false); }
        });
        resultGrid.addView(tail);
    }

    public final View createResultCard(Map item, boolean right) {
        // Missing keys become empty strings through toSafeString, so an item without a type gets
        // the short-drama label and opens the drama player.
        String type = toSafeString(item.get("type"));
        String id = toSafeString(item.get("id"));
        String title = toSafeString(item.get("title"));
        String cover = toSafeString(item.get("cover"));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 splits the row evenly between two cards; the right card's 12dp
        // left margin is the column gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (right) lp.leftMargin = dp(12);
        card.setLayoutParams(lp);

        RelativeLayout coverWrap = new RelativeLayout(this);
        // The hash remainder lies in -5..5 and Math.abs maps it into 0..5; for example, a hash of
        // -13 gives -1, which picks index 1.
        coverWrap.setBackgroundColor(CHIP_COLORS[Math.abs(title.hashCode() % CHIP_COLORS.length)]);
        LinearLayout.LayoutParams cw = new LinearLayout.LayoutParams(MATCH_PARENT, dp(120));
        coverWrap.setLayoutParams(cw);
        final int radius = dp(16);
        // Clipping to the rounded outline makes the image and tag follow the 16dp corners.
        coverWrap.setClipToOutline(true);
        coverWrap.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        card.addView(coverWrap);

        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        coverWrap.addView(img);
        // 优先 bannerUrl，其次 banner_url，另传 cover
        String bannerUrl = toSafeString(item.get("bannerUrl"));
        if (bannerUrl.isEmpty()) bannerUrl = toSafeString(item.get("banner_url"));
        // The default drawable depends only on whether the type is audio.
        ImageLoader.loadImage(img, bannerUrl, cover,
                "audio".equals(type) ? R.drawable.zz_cover_default_story : R.drawable.zz_cover_default_video,
                0);

        // The type label appears twice: as this overlay in the cover's top-start corner and as the
        // subtitle under the title.
        TextView tag = new TextView(this);
        tag.setText(typeLabel(type));
        tag.setTextColor(0xFFFFFFFF);
        tag.setTextSize(10.5f);
        tag.setTypeface(null, Typeface.BOLD);
        tag.setBackgroundColor(0x66000000);
        tag.setPadding(dp(8), dp(3), dp(8), dp(3));
        RelativeLayout.LayoutParams tagLp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tagLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tagLp.addRule(RelativeLayout.ALIGN_PARENT_START);
        tagLp.setMargins(dp(8), dp(8), 0, 0);
        tag.setLayoutParams(tagLp);
        coverWrap.addView(tag);

        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextColor(getColor(R.color.zz_text));
        tvTitle.setTextSize(15);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setMaxLines(1);
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tlp.topMargin = dp(8);
        tvTitle.setLayoutParams(tlp);
        card.addView(tvTitle);

        TextView sub = new TextView(this);
        sub.setText(typeLabel(type));
        sub.setTextColor(Color.parseColor("#7D8CA7"));
        sub.setTextSize(12);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slp.topMargin = dp(3);
        sub.setLayoutParams(slp);
        card.addView(sub);

        card.setOnClickListener(new View.OnClickListener() {
            // The click uses the values read when the card was built, so later changes to
            // resultList do not affect it.
            @Override public void onClick(View v) { openResult(type, id, title); }
        });
        return card;
    }

    public final String typeLabel(String type) {
        if ("audio".equals(type)) return "🎧 有声";
        if ("reading".equals(type)) return "📖 阅读";
        // Any type other than audio or reading, including an empty one, gets this label, which
        // matches the fallback branch in openResult.
        return "📺 短剧";
    }

    public final void openResult(String type, String id, String title) {
        // Audio items pass their id as albumId. Reading items show only a toast, and every other
        // type passes its id as dramaId.
        if ("audio".equals(type)) {
            Intent intent = new Intent(this, ZzAudioPlayerActivity.class);
            intent.putExtra("albumId", id);
            intent.putExtra("title", title);
            startActivity(intent);
        } else if ("reading".equals(type)) {
            Toast.makeText(this, "阅读内容即将上线～", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, ZzPlayerActivity.class);
            intent.putExtra("dramaId", id);
            intent.putExtra("title", title);
            startActivity(intent);
        }
    }

    public final TextView createHintView(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#9AA39C"));
        tv.setTextSize(13);
        return tv;
    }

    private String toSafeString(Object value) { return value == null ? "" : String.valueOf(value); }
    /**
     * Multiplies by the display density and truncates; at density 2.75, dp(10) gives 27 pixels.
     */
    private int dp(int dp) { return (int) (dp * getResources().getDisplayMetrics().density); }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Does nothing when no view has focus, because there is then no window token to hide the
        // keyboard from.
        if (imm != null && getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    // 绑定 ScrollView 滚动到底部事件，触发 loadMoreResults
    public final void bindScrollListener() {
        // Walks up the parents from the result grid to the nearest ScrollView. If none is found,
        // no listener is attached and later pages load only from the tail tap.
        View parent = resultGrid;
        while (parent != null && !(parent instanceof ScrollView)) {
            if (parent.getParent() instanceof View) parent = (View) parent.getParent();
            else break;
        }
        if (!(parent instanceof ScrollView)) return;
        scrollView = (ScrollView) parent;
        // Scroll events come through the view tree, so the listener first checks that the result
        // panel is showing.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                if (scrollView == null || resultPanel.getVisibility() != View.VISIBLE) return;
                View child = scrollView.getChildAt(0);
                if (child == null) return;
                // Distance from the content bottom to the viewport bottom: with a content bottom
                // of 3000, a height of 1800 and scrollY 1100, diff is 100. At density 1 that is
                // under dp(140) = 140, so the next page loads.
                int diff = child.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
                // hasMore and loading are checked here as well, so repeated scroll events near the
                // bottom skip the call entirely while a request is pending.
                if (diff < dp(140) && hasMore && !loading) loadMoreResults(false);
            }
        });
    }
}
