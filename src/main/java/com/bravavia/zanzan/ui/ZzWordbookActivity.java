package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.WordRecord;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.http.HttpModuleHandleListener;

/**
 * 单词本：当前宝宝收藏的单词（可按 wordType 筛选），标出已掌握的词。
 */
public class ZzWordbookActivity extends ZzBaseActivity {
    public LinearLayout list;
    public TextView stateView;
    public int requestSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = ZzHomeMoreActivity.buildListPage(this, "单词本");
        stateView = (TextView) list.getChildAt(0);
        String babyId = SessionManager.getBabyId();
        if (SessionManager.getUserId().isEmpty() || TextUtils.isEmpty(babyId)) {
            stateView.setText("登录并添加宝宝后就能记单词啦");
            stateView.setOnClickListener(v -> startActivity(new Intent(this, ZzLoginActivity.class)));
            return;
        }
        load(babyId);
    }

    public final void load(String babyId) {
        stateView.setText("加载中…");
        final int seq = ++requestSeq;
        ZanzanApiClient.getInstance().fetchWordBook(babyId, getIntent().getStringExtra("wordType"), 200,
                new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object key, Object data) {
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed() || seq != requestSeq) return;
                            ApiResponse response = data instanceof ApiResponse ? (ApiResponse) data : null;
                            if (response == null || response.datas == null || response.datas.isEmpty()) {
                                stateView.setText("单词本还是空的");
                                return;
                            }
                            stateView.setText("共 " + response.datas.size() + " 个单词");
                            stateView.setOnClickListener(null);
                            for (WordRecord word : response.datas) {
                                String line = (word.mastered == 1 ? "✓ " : "") + (word.wordText == null ? "" : word.wordText)
                                        + (TextUtils.isEmpty(word.phonetic) ? "" : "  " + word.phonetic)
                                        + (TextUtils.isEmpty(word.meaning) ? "" : "  " + word.meaning);
                                TextView row = ZzHomeMoreActivity.text(ZzWordbookActivity.this, line, 16);
                                row.setPadding(0, ZzHomeMoreActivity.dp(ZzWordbookActivity.this, 8), 0,
                                        ZzHomeMoreActivity.dp(ZzWordbookActivity.this, 8));
                                list.addView(row);
                            }
                        });
                    }

                    @Override
                    public void onFail(Object key, String message) {
                        runOnUiThread(() -> {
                            if (isFinishing() || seq != requestSeq) return;
                            stateView.setVisibility(View.VISIBLE);
                            stateView.setText("加载失败，点此重试");
                            stateView.setOnClickListener(v -> load(babyId));
                        });
                    }
                });
    }
}
