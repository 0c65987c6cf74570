package login;

import java.io.Serializable;

/**
 * EngUserHandler method=queryUserInfo 的回包：{code, msg, datas:UserInfo}，datas 中的身份字段为加密值.
 */
public class UserQueryResult implements Serializable {
    private int code;
    private String msg;
    private UserInfo datas;

    public int getCode() { return code; }
    public String getMsg() { return msg; }
    public UserInfo getDatas() { return datas; }
}
