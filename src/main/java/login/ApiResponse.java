/*
 * Holds a login API reply: a numeric code, a message, and a nested UserAccount read from the key
 * datas. Gson maps all three, and every accessor passes values through unchanged with no checks.
 * Every field carries @Expose. Gson honours that only when the Gson instance is built to skip
 * unannotated fields; otherwise the annotation has no effect.
 */
package login;

import com.google.gson.annotations.Expose;

public class ApiResponse {

  /**
   * code is a primitive, so a reply that omits it leaves 0 rather than null.
   */
  @Expose
  private int code;

  /**
   * Stays null when the reply carries no datas object, so callers must check before reading
   * account fields.
   */
  @Expose
  private UserAccount datas;

  @Expose
  private String msg;

  public UserAccount getDatas() {
    return datas;
  }

  public String getMsg() {
    return msg;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public void setDatas(UserAccount datas) {
    this.datas = datas;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public int getCode() {
    return code;
  }

  /**
   * Flat holder of account identifiers and profile text. Every field is a String, so any key
   * missing from the JSON stays null.
   */
  public static class UserAccount {
    @Expose
    private String huaweiUnionId;

    @Expose
    private String mobile;

    @Expose
    private String name;

    /**
     * Gson matches JSON keys by field name, unless the Gson instance applies a naming policy. The
     * key read here is therefore photourl in lower case, not the PhotoUrl spelling used by the
     * accessors below.
     */
    @Expose
    private String photourl;

    @Expose
    private String qqUnionId;

    @Expose
    private String weiboUnionId;

    @Expose
    private String wxUnionId;

    /** Identity fields of EngUserHandler queryUserInfo, DES-encrypted on the wire. */
    @Expose
    private String openId;

    @Expose
    private String nickname;

    @Expose
    private String headImgUrl;

    @Expose
    private String userIdStr;

    @Expose
    private String loginType;

    public String getOpenId() { return openId; }
    public void setOpenId(String openId) { this.openId = openId; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getHeadImgUrl() { return headImgUrl; }
    public void setHeadImgUrl(String headImgUrl) { this.headImgUrl = headImgUrl; }
    public String getUserIdStr() { return userIdStr; }
    public void setUserIdStr(String userIdStr) { this.userIdStr = userIdStr; }
    public String getLoginType() { return loginType; }
    public void setLoginType(String loginType) { this.loginType = loginType; }

    public String getHuaweiUnionId() {
      return huaweiUnionId;
    }

    public String getMobile() {
      return mobile;
    }

    public String getName() {
      return name;
    }

    public String getPhotoUrl() {
      return photourl;
    }

    public String getQqUnionId() {
      return qqUnionId;
    }

    public String getWeiboUnionId() {
      return weiboUnionId;
    }

    public String getWxUnionId() {
      return wxUnionId;
    }

    public void setHuaweiUnionId(String huaweiUnionId) {
      this.huaweiUnionId = huaweiUnionId;
    }

    public void setMobile(String mobile) {
      this.mobile = mobile;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setPhotoUrl(String photourl) {
      this.photourl = photourl;
    }

    public void setQqUnionId(String qqUnionId) {
      this.qqUnionId = qqUnionId;
    }

    public void setWeiboUnionId(String weiboUnionId) {
      this.weiboUnionId = weiboUnionId;
    }

    public void setWxUnionId(String wxUnionId) {
      this.wxUnionId = wxUnionId;
    }
  }
}
