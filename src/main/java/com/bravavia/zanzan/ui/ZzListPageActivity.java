/*
 * Base for list pages. buildPage builds the page, titled by the "title" extra or a default, and
 * keeps its list and status text. request wraps a data callback in a listener tagged with a
 * sequence number, so only the newest request's result or failure reaches the UI, on the main
 * thread.
 */
package com.bravavia.zanzan.ui;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormevex.base.http.HttpModuleHandleListener;

import java.util.function.Consumer;

/** 列表页基类：标题列表页、状态文字，以及只接收最新一次请求结果、失败时点状态文字重试的加载回调。 */
public abstract class ZzListPageActivity extends ZzBaseActivity {
    public LinearLayout list;
    public TextView stateView;
    public int requestSeq;

    public abstract void load();

    public final void buildPage(String defaultTitle) {
        String title = getIntent().getStringExtra("title");
        list = ZzHomeMoreActivity.buildListPage(this, TextUtils.isEmpty(title) ? defaultTitle : title);
        stateView = (TextView) list.getChildAt(0);
    }

    public final HttpModuleHandleListener request(Consumer<Object> onData) {
        stateView.setText("加载中…");
        // Each call bumps requestSeq, and a reply with an older seq is dropped. For example, if
        // load runs twice, the first reply carries seq 1 while requestSeq is 2, so it is ignored.
        final int seq = ++requestSeq;
        return new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object key, Object data) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || seq != requestSeq) return;
                    onData.accept(data);
                });
            }

            @Override
            public void onFail(Object key, String message) {
                runOnUiThread(() -> {
                    if (isFinishing() || seq != requestSeq) return;
                    stateView.setText("加载失败，点此重试");
                    // Tapping the status text reruns load, which calls request again and resets
                    // the text to the loading label.
                    stateView.setOnClickListener(v -> load());
                });
            }
        };
    }
}
