package com.bravavia.zanzan.data;

import java.io.Serializable;

public class BabyProfile implements Serializable {
    public long id;           // 主键
    public String userId;
    public String babyId;      // baby ID
    public String name;        // 姓名
    public int gender;         // 性别
    /**
     * birthday stays a string; no date parsing or format check happens here.
     */
    public String birthday;    // 生日
    public String avatarUrl;  // 头像
    public String ageTier;     // 年龄段
    public String level;

    public String goals;       // 发展目标

    public String grade;
    public int companyDays;      // 相伴的天数
    public int status;         // 状态
    public long createTime;    // 创建时间
}
