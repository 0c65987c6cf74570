package login;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Serializable profile of the signed-in user. UserProfileMan writes it to preferences as one Gson
 * JSON string and reads it back, and it can also go through Java serialization. Apart from
 * getOpenId, the accessors pass fields through unchanged.
 */
public class UserInfo implements Serializable {

    @Expose
    private String city;

    @Expose
    private String country;

    @Expose
    private String headImgUrl;

    @Expose
    private String loginType;

    @Expose
    private String nickname;

    @Expose
    private String openId;

    @Expose
    private String product;

    @Expose
    private String province;

    /**
     * sex is a boxed Integer, so it stays null when absent. The primitive userId, vip and
     * vipExpire instead default to 0, false and 0.
     */
    @Expose
    private Integer sex;

    @Expose
    private String unionid;

    /**
     * userId and userIdStr have separate setters, and nothing in this class keeps them in step
     * with each other.
     */
    @Expose
    private long userId;

    @Expose
    private boolean vip;

    @Expose
    private long vipExpire;

    @Expose
    private String userIdStr;

    public boolean isVip() {
        return vip;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so callers never get null here; for example, an
     * unset openId returns "". toString below reads the field directly and prints null instead.
     */
    public String getOpenId() {
        return TextUtils.isEmpty(openId) ? "" : openId;
    }

    public String getProduct() {
        return product;
    }

    public String getProvince() {
        return province;
    }

    public Integer getSex() {
        return sex;
    }

    public String getUnionid() {
        return unionid;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserIdStr() {
        return userIdStr;
    }

    public long getVipExpire() {
        return vipExpire;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserIdStr(String userIdStr) {
        this.userIdStr = userIdStr;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public void setVipExpire(long vipExpire) {
        this.vipExpire = vipExpire;
    }

    @Override
    public String toString() {
        // The label reads ZzUser, not the class name. vip, vipExpire and userIdStr are left out.
        // String values are wrapped in single quotes without escaping, so a nickname containing a
        // quote is printed as it is.
        return "ZzUser{" +
                "openId='" + openId + '\'' +
                ", nickname='" + nickname + '\'' +
                ", sex=" + sex +
                ", city='" + city + '\'' +
                ", province='" + province + '\'' +
                ", country='" + country + '\'' +
                ", headImgUrl='" + headImgUrl + '\'' +
                ", unionid='" + unionid + '\'' +
                ", loginType='" + loginType + '\'' +
                ", product='" + product + '\'' +
                ", userId=" + userId +
                '}';
    }
}
