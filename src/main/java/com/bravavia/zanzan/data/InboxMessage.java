package com.bravavia.zanzan.data;

import java.io.Serializable;

public class InboxMessage implements Serializable {
    public long id;            // 主键
    public String userId;
    public String babyId;      // 宝宝 ID
    public String cat;         // 消息分类

    public String title;       // 标题
    public String content;     // 正文
    public String jump;        // 跳转点
    /**
     * isRead is an int flag, not a boolean; its values aren't interpreted here.
     */
    public int isRead;         // 是否已读
    public int status;         // 状态
    public long createTime;    // 创建时间
}
