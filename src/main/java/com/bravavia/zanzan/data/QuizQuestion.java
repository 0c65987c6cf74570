/*
 * Serializable quiz question record; options, answer and wordBind are kept as raw strings, with
 * rewardStar, triggerSec, status and sort as ints.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * 互动问答数据模型
 */
public class QuizQuestion implements Serializable {

    public long id;
    public String interType;
    public String question;
    public String wordBind;
    public String options;
    public String answer;
    public String enText;
    public String videoDigest;
    public int rewardStar;
    public int triggerSec;
    public long itemId;
    public int status;
    public int sort;
}
