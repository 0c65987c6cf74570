/*
 * Holds the fields of the access-token response as an immutable value, mapped from JSON keys
 * through Gson's SerializedName names. The constructor and copy reject null arguments. equals and
 * hashCode both compare all six fields in declaration order.
 */
package app.wechat.auth;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AccessTokenResult {

    @SerializedName("access_token") @NotNull
    private final String accessToken;

    /**
     * Kept as text; Gson's string adapter also accepts a JSON number here and stores its digits.
     */
    @SerializedName("expires_in") @NotNull
    private final String expiresIn;

    @SerializedName("refresh_token") @NotNull
    private final String refreshToken;

    @SerializedName("openid") @NotNull
    private final String openId;

    @SerializedName("scope") @NotNull
    private final String scope;

    @SerializedName("unionid") @NotNull
    private final String unionId;

    /**
     * By default Gson builds a class that has no no-argument constructor without calling a
     * constructor, so these checks do not run for parsed responses and a missing key leaves its
     * field null.
     */
    public AccessTokenResult(@NotNull String accessToken, @NotNull String expiresIn, @NotNull String refreshToken, @NotNull String openId, @NotNull String scope, @NotNull String unionId) {
        Intrinsics.checkNotNullParameter(accessToken, "accessToken");
        Intrinsics.checkNotNullParameter(expiresIn, "expiresIn");
        Intrinsics.checkNotNullParameter(refreshToken, "refreshToken");
        Intrinsics.checkNotNullParameter(openId, "openId");
        Intrinsics.checkNotNullParameter(scope, "scope");
        Intrinsics.checkNotNullParameter(unionId, "unionId");
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.openId = openId;
        this.scope = scope;
        this.unionId = unionId;
    }

    /**
     * component1 to component6 follow constructor order, which destructuring relies on: token,
     * expiry, refresh token, open id, scope, union id.
     */
    @NotNull
    public final String component1() {
        return this.accessToken;
    }

    @NotNull
    public final String component2() {
        return this.expiresIn;
    }

    @NotNull
    public final String component3() {
        return this.refreshToken;
    }

    @NotNull
    public final String component4() {
        return this.openId;
    }

    @NotNull
    public final String component5() {
        return this.scope;
    }

    @NotNull
    public final String component6() {
        return this.unionId;
    }

    @NotNull
    public final String getAccessToken() {
        return this.accessToken;
    }

    @NotNull
    public final String getExpiresIn() {
        return this.expiresIn;
    }

    @NotNull
    public final String getRefreshToken() {
        return this.refreshToken;
    }

    @NotNull
    public final String getOpenId() {
        return this.openId;
    }

    @NotNull
    public final String getScope() {
        return this.scope;
    }

    @NotNull
    public final String getUnionId() {
        return this.unionId;
    }

    /**
     * Every argument is required and there is no partial copy, so pass the current values for any
     * fields that should stay.
     */
    @NotNull
    public final AccessTokenResult copy(@NotNull String accessToken, @NotNull String expiresIn, @NotNull String refreshToken, @NotNull String openId, @NotNull String scope, @NotNull String unionId) {
        Intrinsics.checkNotNullParameter(accessToken, "accessToken");
        Intrinsics.checkNotNullParameter(expiresIn, "expiresIn");
        Intrinsics.checkNotNullParameter(refreshToken, "refreshToken");
        Intrinsics.checkNotNullParameter(openId, "openId");
        Intrinsics.checkNotNullParameter(scope, "scope");
        Intrinsics.checkNotNullParameter(unionId, "unionId");
        return new AccessTokenResult(accessToken, expiresIn, refreshToken, openId, scope, unionId);
    }

    @NotNull
    public String toString() {
        // The label reads GetAccessTokenResult rather than the class name, and the output contains
        // every token value.
        return "GetAccessTokenResult(accessToken=" + this.accessToken + ", expiresIn=" + this.expiresIn + ", refreshToken=" + this.refreshToken + ", openId=" + this.openId + ", scope=" + this.scope + ", unionId=" + this.unionId + ")";
    }

    public int hashCode() {
        // A 31-based fold over the six fields in declaration order, consistent with equals; it
        // calls hashCode on each field, so a null field left by parsing throws
        // NullPointerException.
        int result = this.accessToken.hashCode();
        result = result * 31 + this.expiresIn.hashCode();
        result = result * 31 + this.refreshToken.hashCode();
        result = result * 31 + this.openId.hashCode();
        result = result * 31 + this.scope.hashCode();
        result = result * 31 + this.unionId.hashCode();
        return result;
    }

    public boolean equals(@Nullable Object other) {
        // Identity check first, then a type check, then field by field; areEqual is null-safe.
        if (this == other) {
            return true;
        } else if (!(other instanceof AccessTokenResult)) {
            return false;
        } else {
            AccessTokenResult that = (AccessTokenResult)other;
            if (!Intrinsics.areEqual(this.accessToken, that.accessToken)) {
                return false;
            } else if (!Intrinsics.areEqual(this.expiresIn, that.expiresIn)) {
                return false;
            } else if (!Intrinsics.areEqual(this.refreshToken, that.refreshToken)) {
                return false;
            } else if (!Intrinsics.areEqual(this.openId, that.openId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.scope, that.scope)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.unionId, that.unionId);
            }
        }
    }
}
