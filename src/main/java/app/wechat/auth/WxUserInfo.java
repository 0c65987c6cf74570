/*
 * Holds one user's profile in final fields. Gson fills them from the JSON keys named in
 * @SerializedName, and Android can pass the object between components as a Parcelable. The
 * constructor and copy throw on any null reference argument. writeToParcel and
 * Creator.createFromParcel move the same ten values, and only their matching order ties the two
 * together. equals, hashCode and toString cover all ten fields, and each getter with the Code
 * suffix returns the same stored value as its plain counterpart.
 */
package app.wechat.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import kotlinx.parcelize.Parcelize;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Parcelize
public final class WxUserInfo implements Parcelable {
    /**
     * The JSON key differs from the field name ("openid" against openId), so renaming the field
     * leaves JSON reading unchanged while changing the key string breaks it.
     */
    @NotNull
    @SerializedName("openid")
    private final String openId;
    @NotNull
    @SerializedName("nickname")
    private final String nickName;
    /**
     * A primitive int, so it skips the null check and is compared with != in equals and added
     * directly in hashCode.
     */
    @SerializedName("sex")
    private final int sex;
    @NotNull
    @SerializedName("language")
    private final String language;
    @NotNull
    @SerializedName("city")
    private final String city;
    @NotNull
    @SerializedName("province")
    private final String province;
    @NotNull
    @SerializedName("country")
    private final String country;
    @NotNull
    @SerializedName("headimgurl")
    private final String headImgUrl;
    /**
     * The constructor stores the caller's list reference itself, so later changes to that list
     * show through getPrivilege, equals and hashCode.
     */
    @NotNull
    @SerializedName("privilege")
    private final List<String> privilege;
    @NotNull
    @SerializedName("unionid")
    private final String unionId;
    /**
     * Assigned once in the static block below; Android looks this field up by name when rebuilding
     * instances from a Parcel.
     */
    @NotNull
    public static final android.os.Parcelable.Creator<WxUserInfo> CREATOR;

    /**
     * Nine reference parameters are checked for null before any field is set, and a failed check
     * throws with the parameter's name in the message.
     */
    public WxUserInfo(@NotNull String openId, @NotNull String nickName, int sex, @NotNull String language, @NotNull String city, @NotNull String province, @NotNull String country, @NotNull String headImgUrl, @NotNull List<String> privilege, @NotNull String unionId) {
        Intrinsics.checkNotNullParameter(openId, "openId");
        Intrinsics.checkNotNullParameter(nickName, "nickName");
        Intrinsics.checkNotNullParameter(language, "language");
        Intrinsics.checkNotNullParameter(city, "city");
        Intrinsics.checkNotNullParameter(province, "province");
        Intrinsics.checkNotNullParameter(country, "country");
        Intrinsics.checkNotNullParameter(headImgUrl, "headImgUrl");
        Intrinsics.checkNotNullParameter(privilege, "privilege");
        Intrinsics.checkNotNullParameter(unionId, "unionId");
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
        // For example, mask 5 (bits 1 and 4) keeps openId and sex from info and takes the other
        // eight values from the arguments.
        return info.copy((mask & 1) != 0 ? info.openId : openId, (mask & 2) != 0 ? info.nickName : nickName, (mask & 4) != 0 ? info.sex : sex, (mask & 8) != 0 ? info.language : language, (mask & 16) != 0 ? info.city : city, (mask & 32) != 0 ? info.province : province, (mask & 64) != 0 ? info.country : country, (mask & 128) != 0 ? info.headImgUrl : headImgUrl, (mask & 256) != 0 ? info.privilege : privilege, (mask & 512) != 0 ? info.unionId : unionId);
    }

    /**
     * Returns 0 because no special objects such as file descriptors are written to the Parcel.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    @NotNull
    public final String getOpenId() {
        return this.openId;
    }

    @NotNull
    public final String getUnionId() {
        return this.unionId;
    }

    @NotNull
    public final String getNickName() {
        return this.nickName;
    }

    public final int getSex() {
        return this.sex;
    }

    @NotNull
    public final String getLanguage() {
        return this.language;
    }

    @NotNull
    public final String getCity() {
        return this.city;
    }

    @NotNull
    public final String getProvince() {
        return this.province;
    }

    @NotNull
    public final String getCountry() {
        return this.country;
    }

    @NotNull
    public final String getHeadImgUrl() {
        return this.headImgUrl;
    }

    @NotNull
    public final List<String> getPrivilege() {
        return this.privilege;
    }

    /**
     * Builds a new instance with the same null checks as the constructor; the privilege list
     * passed in is shared with the new object, not copied.
     */
    @NotNull
    public final WxUserInfo copy(@NotNull String openId, @NotNull String nickName, int sex, @NotNull String language, @NotNull String city, @NotNull String province, @NotNull String country, @NotNull String headImgUrl, @NotNull List<String> privilege, @NotNull String unionId) {
        Intrinsics.checkNotNullParameter(openId, "openId");
        Intrinsics.checkNotNullParameter(nickName, "nickName");
        Intrinsics.checkNotNullParameter(language, "language");
        Intrinsics.checkNotNullParameter(city, "city");
        Intrinsics.checkNotNullParameter(province, "province");
        Intrinsics.checkNotNullParameter(country, "country");
        Intrinsics.checkNotNullParameter(headImgUrl, "headImgUrl");
        Intrinsics.checkNotNullParameter(privilege, "privilege");
        Intrinsics.checkNotNullParameter(unionId, "unionId");
        return new WxUserInfo(openId, nickName, sex, language, city, province, country, headImgUrl, privilege, unionId);
    }

    /**
     * Compares fields in declaration order and returns false at the first mismatch;
     * Intrinsics.areEqual tolerates nulls, and the list comparison follows List.equals, element by
     * element and in order.
     */
    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof WxUserInfo)) {
            return false;
        } else {
            WxUserInfo info = (WxUserInfo) other;
            if (!Intrinsics.areEqual(this.openId, info.openId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.nickName, info.nickName)) {
                return false;
            } else if (this.sex != info.sex) {
                return false;
            } else if (!Intrinsics.areEqual(this.language, info.language)) {
                return false;
            } else if (!Intrinsics.areEqual(this.city, info.city)) {
                return false;
            } else if (!Intrinsics.areEqual(this.province, info.province)) {
                return false;
            } else if (!Intrinsics.areEqual(this.country, info.country)) {
                return false;
            } else if (!Intrinsics.areEqual(this.headImgUrl, info.headImgUrl)) {
                return false;
            } else if (!Intrinsics.areEqual(this.privilege, info.privilege)) {
                return false;
            } else {
                if (!Intrinsics.areEqual(this.unionId, info.unionId)) {
                    return false;
                }
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31 in the same order as equals, so openId's hash ends
        // up multiplied by 31 to the ninth power; int overflow wraps silently, which is expected
        // for this formula.
        return ((((((((this.openId.hashCode() * 31 + this.nickName.hashCode()) * 31 + this.sex) * 31 + this.language.hashCode()) * 31 + this.city.hashCode()) * 31 + this.province.hashCode()) * 31 + this.country.hashCode()) * 31 + this.headImgUrl.hashCode()) * 31 + this.privilege.hashCode()) * 31 + this.unionId.hashCode();
    }

    /**
     * The text begins with "WXUserInfo(", spelled differently from the class name, and it prints
     * every field, identifiers included.
     */
    @Override
    @NotNull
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
     * Returns the stored openId itself, exactly as getOpenId does; the same pairing holds for each
     * Code getter below, so getCityCode, for example, returns city.
     */
    @NotNull
    public final String getOpenIdCode() {
        return this.openId;
    }

    @NotNull
    public final String getNickNameCode() {
        return this.nickName;
    }

    public final int getSexCode() {
        return this.sex;
    }
    @NotNull
    public final String getLanguageCode() {
        return this.language;
    }
    @NotNull
    public final String getCityCode() {
        return this.city;
    }
    @NotNull
    public final String getProvinceCode() {
        return this.province;
    }

    @NotNull
    public final String getCountryCode() {
        return this.country;
    }

    @NotNull
    public final String getHeadImgUrlCode() {
        return this.headImgUrl;
    }

    @NotNull
    public final List<String> getPrivilegeCode() {
        return this.privilege;
    }

    @NotNull
    public final String getUnionIdCode() {
        return this.unionId;
    }

    /**
     * The write order here must match the read order in Creator.createFromParcel exactly, because
     * a Parcel carries no field names. writeStringList pairs with createStringArrayList on the
     * reading side, and flags does not change what is written.
     */
    @Override
    public final void writeToParcel(@NotNull Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeString(this.openId);
        dest.writeString(this.nickName);
        dest.writeInt(this.sex);
        dest.writeString(this.language);
        dest.writeString(this.city);
        dest.writeString(this.province);
        dest.writeString(this.country);
        dest.writeString(this.headImgUrl);
        dest.writeStringList(this.privilege);
        dest.writeString(this.unionId);
    }

    static {
        // Runs at class load, before any Parcel can ask for the creator.
        Creator creator = new Creator();
        CREATOR = creator;
    }

    /**
     * Rebuilds instances from a Parcel and sizes arrays for them.
     */
    public static final class Creator implements android.os.Parcelable.Creator<WxUserInfo> {

        @Override
        public final WxUserInfo createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            String openId = parcel.readString();
            String nickName = parcel.readString();
            int sex = parcel.readInt();
            String language = parcel.readString();
            String city = parcel.readString();
            String province = parcel.readString();
            String country = parcel.readString();
            String headImgUrl = parcel.readString();
            List<String> privilege = parcel.createStringArrayList();
            String unionId = parcel.readString();
            return new WxUserInfo(orEmpty(openId), orEmpty(nickName), sex, orEmpty(language), orEmpty(city), orEmpty(province), orEmpty(country), orEmpty(headImgUrl), privilege != null ? privilege : new ArrayList<String>(), orEmpty(unionId));
        }

        /**
         * Replaces a null string with "" and returns any other value unchanged.
         */
        private static String orEmpty(String value) {
            return value != null ? value : "";
        }

        @Override
        public final WxUserInfo[] newArray(int size) {
            return new WxUserInfo[size];
        }
    }
}
