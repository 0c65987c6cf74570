package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.data.Course;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.tormevex.base.http.HttpModuleHandleListener;

import java.util.List;

/**
 * 课程中心：按分类（额外参数 cat，可空）列出课程，点开看课程详情。
 */
public class ZzCourseCenterActivity extends ZzBaseActivity {
    public LinearLayout list;
    public TextView stateView;
    public int requestSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        list = ZzHomeMoreActivity.buildListPage(this, TextUtils.isEmpty(title) ? "课程中心" : title);
        stateView = (TextView) list.getChildAt(0);
        load();
    }

    public final void load() {
        stateView.setVisibility(View.VISIBLE);
        stateView.setText("加载中…");
        final int seq = ++requestSeq;
        ZanzanApiClient.getInstance().fetchCourseList(getIntent().getStringExtra("cat"), 100, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object key, Object data) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || seq != requestSeq) return;
                    List<?> courses = data instanceof List ? (List<?>) data : null;
                    if (courses == null || courses.isEmpty()) {
                        stateView.setText("暂无课程");
                        return;
                    }
                    stateView.setVisibility(View.GONE);
                    for (Object item : courses) {
                        if (!(item instanceof Course)) continue;
                        Course course = (Course) item;
                        ZzHomeMoreActivity.addContentRow(ZzCourseCenterActivity.this, list, course.title,
                                course.lessonCnt > 0 ? course.lessonCnt + " 课时" : course.intro, course.coverUrl, "", "");
                        list.getChildAt(list.getChildCount() - 1).setOnClickListener(v -> startActivity(
                                new Intent(ZzCourseCenterActivity.this, ZzCourseDetailActivity.class)
                                        .putExtra("courseId", course.courseId).putExtra("title", course.title)));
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
