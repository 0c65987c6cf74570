/*
 * Serializable data holder for one phonics letter: its letter, example, sort order, type, sound
 * address and status.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public class PhonicsLetter implements Serializable {
    public long id;

    /** 字母 */
    public String letter;

    /** 示例 */
    public String example;

    /** 排序序号 */
    public int sort;

    /** 拼读类型 */
    public String phonType;

    /** 音频地址 */
    public String soundUrl;

    /** 状态 */
    public int status;
}
