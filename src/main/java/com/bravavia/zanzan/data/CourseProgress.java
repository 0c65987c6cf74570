/*
 * Bundles a course with its lesson list, the number of lessons already studied, and a response
 * code.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;
import java.util.List;

public class CourseProgress implements Serializable {
    public Course course;          // 课程详情
    public List<CourseLesson> lessons; // 课程课时列表
    public int doneLesson;         // 已学课时数
    public int code;
    public int getCode() { return code; }
}
