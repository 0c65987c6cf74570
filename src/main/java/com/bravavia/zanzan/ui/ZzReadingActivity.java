package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.data.BookDetail;
import com.bravavia.zanzan.data.BookInfo;
import com.bravavia.zanzan.data.BookPage;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.bumptech.glide.Glide;
import com.tormevex.base.http.HttpModuleHandleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘本阅读：没有 bookId 时列出绘本（可按 level 筛选），有 bookId 时逐页阅读。
 */
public class ZzReadingActivity extends ZzBaseActivity {
    public LinearLayout list;
    public TextView stateView;
    public int requestSeq;
    public List<BookPage> pages = new ArrayList<>();
    public int pageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        list = ZzHomeMoreActivity.buildListPage(this, TextUtils.isEmpty(title) ? "绘本阅读" : title);
        stateView = (TextView) list.getChildAt(0);
        String bookId = getIntent().getStringExtra("bookId");
        if (TextUtils.isEmpty(bookId)) loadBooks();
        else loadBook(bookId);
    }

    public final boolean isCurrent(int seq) {
        return !isFinishing() && !isDestroyed() && seq == requestSeq;
    }

    public final void loadBooks() {
        stateView.setText("加载中…");
        final int seq = ++requestSeq;
        ZanzanApiClient.getInstance().fetchReadingList(getIntent().getStringExtra("level"), 100, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object key, Object data) {
                runOnUiThread(() -> {
                    if (!isCurrent(seq)) return;
                    List<?> books = data instanceof List ? (List<?>) data : null;
                    if (books == null || books.isEmpty()) {
                        stateView.setText("暂无绘本");
                        return;
                    }
                    stateView.setVisibility(View.GONE);
                    for (Object item : books) {
                        if (!(item instanceof BookInfo)) continue;
                        BookInfo book = (BookInfo) item;
                        ZzHomeMoreActivity.addContentRow(ZzReadingActivity.this, list, book.title,
                                book.pageCnt > 0 ? book.pageCnt + " 页" : book.intro, book.coverUrl, "", "");
                        list.getChildAt(list.getChildCount() - 1).setOnClickListener(v -> startActivity(
                                new Intent(ZzReadingActivity.this, ZzReadingActivity.class)
                                        .putExtra("bookId", book.bookId).putExtra("title", book.title)));
                    }
                });
            }

            @Override
            public void onFail(Object key, String message) {
                runOnUiThread(() -> {
                    if (!isCurrent(seq)) return;
                    stateView.setText("加载失败，点此重试");
                    stateView.setOnClickListener(v -> loadBooks());
                });
            }
        });
    }

    public final void loadBook(String bookId) {
        stateView.setText("加载中…");
        final int seq = ++requestSeq;
        ZanzanApiClient.getInstance().fetchReadingDetail(bookId, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object key, Object data) {
                runOnUiThread(() -> {
                    if (!isCurrent(seq)) return;
                    BookDetail detail = data instanceof BookDetail ? (BookDetail) data : null;
                    if (detail == null || detail.pages == null || detail.pages.isEmpty()) {
                        stateView.setText("这本绘本暂时没有内容");
                        return;
                    }
                    pages = new ArrayList<>(detail.pages);
                    pages.sort((a, b) -> Integer.compare(a.pageNo, b.pageNo));
                    showPage(0);
                });
            }

            @Override
            public void onFail(Object key, String message) {
                runOnUiThread(() -> {
                    if (!isCurrent(seq)) return;
                    stateView.setText("加载失败，点此重试");
                    stateView.setOnClickListener(v -> loadBook(bookId));
                });
            }
        });
    }

    public final void showPage(int index) {
        pageIndex = Math.max(0, Math.min(index, pages.size() - 1));
        BookPage page = pages.get(pageIndex);
        list.removeViews(1, list.getChildCount() - 1);
        stateView.setText((pageIndex + 1) + " / " + pages.size());
        stateView.setOnClickListener(null);
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        if (!TextUtils.isEmpty(page.imgUrl)) Glide.with(this).load(page.imgUrl).into(image);
        list.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        list.addView(ZzHomeMoreActivity.text(this, page.text == null ? "" : page.text, 18));
        if (!TextUtils.isEmpty(page.textCn)) list.addView(ZzHomeMoreActivity.text(this, page.textCn, 15));
        LinearLayout nav = new LinearLayout(this);
        TextView previous = ZzHomeMoreActivity.text(this, "‹ 上一页", 16);
        TextView next = ZzHomeMoreActivity.text(this, "下一页 ›", 16);
        previous.setEnabled(pageIndex > 0);
        next.setEnabled(pageIndex < pages.size() - 1);
        previous.setOnClickListener(v -> showPage(pageIndex - 1));
        next.setOnClickListener(v -> showPage(pageIndex + 1));
        nav.addView(previous, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        nav.addView(next);
        nav.setPadding(0, ZzHomeMoreActivity.dp(this, 16), 0, 0);
        list.addView(nav);
    }
}
