/*
 * Holds one course lesson as plain fields, plus a done flag for local progress.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * 课程课时
 */
public class CourseLesson implements Serializable {
    public long id;
    public String lessonId;
    public String courseId;
    public String unit;
    public int lessonNo;
    public String title;
    public String goal;
    public String points;
    public String quiz;
    public int duration;
    public int isFree;
    public String videoUrl;
    public int status;

    // Local status
    public boolean done;
}
