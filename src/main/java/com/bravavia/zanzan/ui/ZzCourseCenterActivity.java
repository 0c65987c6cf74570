/*
 * Lists courses for the category in the "cat" extra, which may be null, asking for up to 100.
 * Results arrive through request, which drops stale replies, and each course becomes a row that
 * opens ZzCourseDetailActivity with its id and title.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravavia.zanzan.data.Course;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.util.List;

/**
 * 课程中心：按分类（额外参数 cat，可空）列出课程，点开看课程详情。
 */
public class ZzCourseCenterActivity extends ZzListPageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPage("课程中心");
        load();
    }

    public final void load() {
        stateView.setVisibility(View.VISIBLE);
        ZanzanApiClient.getInstance().fetchCourseList(getIntent().getStringExtra("cat"), 100, request(data -> {
            // A reply that is not a List is treated the same as an empty one.
            List<?> courses = data instanceof List ? (List<?>) data : null;
            if (courses == null || courses.isEmpty()) {
                stateView.setText("暂无课程");
                return;
            }
            stateView.setVisibility(View.GONE);
            for (Object item : courses) {
                if (!(item instanceof Course)) continue;
                Course course = (Course) item;
                // The subtitle is the lesson count when positive, such as "12 课时", otherwise the
                // course intro.
                ZzHomeMoreActivity.addContentRow(this, list, course.title,
                        course.lessonCnt > 0 ? course.lessonCnt + " 课时" : course.intro, course.coverUrl, "", "");
                // addContentRow gave this row a listener with an empty content id, which does
                // nothing; this replaces it on the row just added, the last child.
                list.getChildAt(list.getChildCount() - 1).setOnClickListener(v -> startActivity(
                        new Intent(this, ZzCourseDetailActivity.class)
                                .putExtra("courseId", course.courseId).putExtra("title", course.title)));
            }
        }));
    }
}
