/*
 * Stores one vocabulary entry for a baby: the word with its phonetic and meaning, learning count
 * and mastered state, and timestamps.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

/**
 * 生词本
 */
public class WordRecord implements Serializable {
    public long id;
    public String wordKey;
    public String babyId;
    public String wordText;
    public String phonetic;
    public String meaning;
    public String videoDigest;
    public int learnCount;
    public int mastered;
    public String wordType;
    public int status;
    public long createTime;
    public long updateTime;
}
