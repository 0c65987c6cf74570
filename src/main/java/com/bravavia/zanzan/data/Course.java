/*
 * Serializable course catalog entry with identifiers, category, display text, icon, cover and
 * theme color, target age tier and goals, lesson count, sort order and status.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class Course implements Serializable {
    public long id;
    public String courseId;
    public String cat;            // 课程分类
    public String title;
    public String intro;          // 介绍
    public String icon;           // 图标
    public String coverUrl;       // 封面图
    public String themeColor;     // 主题色
    public String ageTier;        // 年龄段
    public String goals;          // 发展目标
    public int lessonCnt;         // 课时数量
    public int sort;
    public int status;            // 状态
    public long createTime;
}
