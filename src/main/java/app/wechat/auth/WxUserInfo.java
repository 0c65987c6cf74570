package app.wechat.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import dm.m0_2;

import java.util.List;

import nn.g_2;
import uq.l_2;
import uq.m_2;

/**
 * Gson fills instances from JSON by the SerializedName keys, and Gson can build an object without
 * calling this constructor. A missing JSON key can therefore leave a field null. CREATOR rebuilds
 * instances from a Parcel.
 */
@g_2
public final class WxUserInfo implements Parcelable {
    @l_2
    @SerializedName("openid")
    private final String openId;
    @l_2
    @SerializedName("nickname")
    private final String nickName;
    @SerializedName("sex")
    private final int sex;
    @l_2
    @SerializedName("language")
    private final String language;
    @l_2
    @SerializedName("city")
    private final String city;
    @l_2
    @SerializedName("province")
    private final String province;
    @l_2
    @SerializedName("country")
    private final String country;
    @l_2
    @SerializedName("headimgurl")
    private final String headImgUrl;
    @l_2
    @SerializedName("privilege")
    private final List<String> privilege;
    @l_2
    @SerializedName("unionid")
    private final String unionId;
    /**
     * Android finds this public static field by name when it rebuilds instances from a Parcel.
     */
    @l_2
    public static final android.os.Parcelable.Creator<WxUserInfo> CREATOR;

    public WxUserInfo(@l_2 String openId, @l_2 String nickName, int sex, @l_2 String language, @l_2 String city, @l_2 String province, @l_2 String country, @l_2 String headImgUrl, @l_2 List<String> privilege, @l_2 String unionId) {
        m0_2.p(openId, "openId");
        m0_2.p(nickName, "nickName");
        m0_2.p(language, "language");
        m0_2.p(city, "city");
        m0_2.p(province, "province");
        m0_2.p(country, "country");
        m0_2.p(headImgUrl, "headImgUrl");
        m0_2.p(privilege, "privilege");
        m0_2.p(unionId, "unionId");
        this.openId = openId;
        this.nickName = nickName;
        this.sex = sex;
        this.language = language;
        this.city = city;
        this.province = province;
        this.country = country;
        this.headImgUrl = headImgUrl;
        this.privilege = privilege;
        this.unionId = unionId;
    }

    // Each set bit of mask makes the matching argument fall back to the value held by info.
    public static WxUserInfo copy$default(WxUserInfo info, String openId, String nickName, int sex, String language, String city, String province, String country, String headImgUrl, List privilege, String unionId, int mask, Object handler) {
        // Bit values follow argument order, from 1 for openId up to 512 for unionId. For example,
        // mask 6 keeps nickName and sex from info and takes every other field from the arguments.
        return info.copy((mask & 1) != 0 ? info.openId : openId, (mask & 2) != 0 ? info.nickName : nickName, (mask & 4) != 0 ? info.sex : sex, (mask & 8) != 0 ? info.language : language, (mask & 16) != 0 ? info.city : city, (mask & 32) != 0 ? info.province : province, (mask & 64) != 0 ? info.country : country, (mask & 128) != 0 ? info.headImgUrl : headImgUrl, (mask & 256) != 0 ? info.privilege : privilege, (mask & 512) != 0 ? info.unionId : unionId);
    }

    @Override
    public final int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @l_2
    public final String getOpenId() {
        return this.openId;
    }

    @l_2
    public final String getUnionId() {
        return this.unionId;
    }

    @l_2
    public final String getNickName() {
        return this.nickName;
    }

    public final int getSex() {
        return this.sex;
    }

    @l_2
    public final String getLanguage() {
        return this.language;
    }

    @l_2
    public final String getCity() {
        return this.city;
    }

    @l_2
    public final String getProvince() {
        return this.province;
    }

    @l_2
    public final String getCountry() {
        return this.country;
    }

    @l_2
    public final String getHeadImgUrl() {
        return this.headImgUrl;
    }

    @l_2
    public final List<String> getPrivilege() {
        return this.privilege;
    }

    /**
     * Returns a new instance that shares the privilege list passed in rather than copying it.
     */
    @l_2
    public final WxUserInfo copy(@l_2 String openId, @l_2 String nickName, int sex, @l_2 String language, @l_2 String city, @l_2 String province, @l_2 String country, @l_2 String headImgUrl, @l_2 List<String> privilege, @l_2 String unionId) {
        m0_2.p(openId, "openId");
        m0_2.p(nickName, "nickName");
        m0_2.p(language, "language");
        m0_2.p(city, "city");
        m0_2.p(province, "province");
        m0_2.p(country, "country");
        m0_2.p(headImgUrl, "headImgUrl");
        m0_2.p(privilege, "privilege");
        m0_2.p(unionId, "unionId");
        return new WxUserInfo(openId, nickName, sex, language, city, province, country, headImgUrl, privilege, unionId);
    }

    /**
     * Compares the same ten fields as hashCode, so a field added to one must be added to the
     * other.
     */
    @Override
    public boolean equals(@m_2 Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof WxUserInfo)) {
            return false;
        } else {
            WxUserInfo info = (WxUserInfo) other;
            if (!m0_2.g(this.openId, info.openId)) {
                return false;
            } else if (!m0_2.g(this.nickName, info.nickName)) {
                return false;
            } else if (this.sex != info.sex) {
                return false;
            } else if (!m0_2.g(this.language, info.language)) {
                return false;
            } else if (!m0_2.g(this.city, info.city)) {
                return false;
            } else if (!m0_2.g(this.province, info.province)) {
                return false;
            } else if (!m0_2.g(this.country, info.country)) {
                return false;
            } else if (!m0_2.g(this.headImgUrl, info.headImgUrl)) {
                return false;
            } else if (!m0_2.g(this.privilege, info.privilege)) {
                return false;
            } else {
                if (!m0_2.g(this.unionId, info.unionId)) {
                    return false;
                }
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, so equal objects hash alike, and overflow simply
        // wraps. Each field's hashCode is called directly, so an instance holding a null field
        // throws here.
        int result1 = ((((((((this.openId.hashCode() * 31 + this.nickName.hashCode()) * 31 + this.sex) * 31 + this.language.hashCode()) * 31 + this.city.hashCode()) * 31 + this.province.hashCode()) * 31 + this.country.hashCode()) * 31 + this.headImgUrl.hashCode()) * 31 + this.privilege.hashCode()) * 31 + this.unionId.hashCode();
        return result1;
    }

    @Override
    @l_2
    public String toString() {
        String openId = this.openId;
        String nickName = this.nickName;
        int sex = this.sex;
        String language = this.language;
        String city = this.city;
        String province = this.province;
        String country = this.country;
        String headImgUrl = this.headImgUrl;
        List privilege = this.privilege;
        String unionId = this.unionId;
        return "WXUserInfo(openId=" + openId + ", nickName=" + nickName + ", sex=" + sex + ", language=" + language + ", city=" + city + ", province=" + province + ", country=" + country + ", headImgUrl=" + headImgUrl + ", privilege=" + privilege + ", unionId=" + unionId + ")";
    }

    /**
     * The *Code getters return the same fields as the plain getters above.
     */
    @l_2
    public final String getOpenIdCode() {
        return this.openId;
    }

    @l_2
    public final String getNickNameCode() {
        return this.nickName;
    }

    public final int getSexCode() {
        return this.sex;
    }
    @l_2
    public final String getLanguageCode() {
        return this.language;
    }
    @l_2
    public final String getCityCode() {
        return this.city;
    }
    @l_2
    public final String getProvinceCode() {
        return this.province;
    }

    @l_2
    public final String getCountryCode() {
        return this.country;
    }

    @l_2
    public final String getHeadImgUrlCode() {
        return this.headImgUrl;
    }

    @l_2
    public final List<String> getPrivilegeCode() {
        return this.privilege;
    }

    @l_2
    public final String getUnionIdCode() {
        return this.unionId;
    }

    @Override
    public final void writeToParcel(@l_2 Parcel dest, int flags) {
        // Write order is the parcel format. createFromParcel reads in exactly this sequence, so
        // any added, removed or reordered write must be matched there.
        m0_2.p(dest, "dest");
        dest.writeString(this.openId);
        dest.writeString(this.nickName);
        dest.writeInt(this.sex);
        dest.writeString(this.language);
        dest.writeString(this.city);
        dest.writeString(this.province);
        dest.writeString(this.country);
        dest.writeString(this.headImgUrl);
        // writeStringList stores the size first, or -1 for a null list, and createStringArrayList
        // reads that back.
        dest.writeStringList(this.privilege);
        dest.writeString(this.unionId);
    }

    static {
        Creator creator = new Creator();
        CREATOR = creator;
    }

    public static final class Creator implements android.os.Parcelable.Creator<WxUserInfo> {

        @Override
        public final WxUserInfo createFromParcel(Parcel parcel) {
            m0_2.p(parcel, "parcel");
            // Reads mirror writeToParcel one for one, with sex as the only int. readString returns
            // null for a string that was written as null.
            String openId = parcel.readString();
            String nickName = parcel.readString();
            int sex = parcel.readInt();
            String language = parcel.readString();
            String city = parcel.readString();
            String province = parcel.readString();
            String country = parcel.readString();
            String headImgUrl = parcel.readString();
            // Builds a new ArrayList rather than returning the list instance that was written.
            List<String> privilege = parcel.createStringArrayList();
            String unionId = parcel.readString();
            return new WxUserInfo(openId, nickName, sex, language, city, province, country, headImgUrl, privilege, unionId);
        }

        @Override
        public final WxUserInfo[] newArray(int size) {
            // Every element starts as null.
            return new WxUserInfo[size];
        }
    }
}
