/*
 * Shows one course's intro, progress and lessons. load runs in onResume rather than onCreate so
 * progress and done marks are refreshed on return from a lesson. bind clears the old rows and adds
 * one per lesson, locking those that are not free when the user is not VIP. Every row, locked or
 * not, opens ZzLessonDetailActivity.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.bravavia.zanzan.data.CourseLesson;
import com.bravavia.zanzan.data.CourseProgress;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程详情：课程介绍、学习进度和课时列表（会员课时带锁），点课时进入课时详情。
 */
public class ZzCourseDetailActivity extends ZzListPageActivity {
    public String courseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        courseId = getIntent().getStringExtra("courseId");
        buildPage("课程详情");
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    public final void load() {
        // Without a course id no request is made and only the message is shown.
        if (TextUtils.isEmpty(courseId)) {
            stateView.setText("没有找到这门课程");
            return;
        }
        ZanzanApiClient.getInstance().fetchCourseDetail(courseId, SessionManager.getBabyId(), request(data -> {
            if (!(data instanceof CourseProgress)) {
                stateView.setText("暂无课程内容");
                return;
            }
            bind((CourseProgress) data);
        }));
    }

    public final void bind(CourseProgress progress) {
        // Keeps child 0, the status text, and removes rows from the previous bind so reloads in
        // onResume do not duplicate them.
        list.removeViews(1, list.getChildCount() - 1);
        List<CourseLesson> lessons = progress.lessons == null ? new ArrayList<>() : progress.lessons;
        String intro = progress.course == null || progress.course.intro == null ? "" : progress.course.intro;
        stateView.setText(intro + (intro.isEmpty() ? "" : "\n") + "已学 " + progress.doneLesson + " / " + lessons.size() + " 课时");
        // Drops the retry listener that an earlier failed request may have left on the status
        // text.
        stateView.setOnClickListener(null);
        for (CourseLesson lesson : lessons) {
            // Only isFree == 1 counts as free. In the prefix the lock wins over the done check
            // mark.
            boolean locked = lesson.isFree != 1 && !MockVipManager.isVip();
            TextView row = ZzHomeMoreActivity.text(this, (locked ? "🔒 " : lesson.done ? "✓ " : "")
                    + "第" + lesson.lessonNo + "课  " + (lesson.title == null ? "" : lesson.title), 16);
            row.setPadding(0, ZzHomeMoreActivity.dp(this, 10), 0, ZzHomeMoreActivity.dp(this, 10));
            row.setOnClickListener(v -> startActivity(new Intent(this, ZzLessonDetailActivity.class)
                    .putExtra("courseId", courseId).putExtra("lesson", lesson)));
            list.addView(row);
        }
    }
}
