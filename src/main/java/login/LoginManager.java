/*
 * Singleton account client that builds form parameters for the account server, sends them through
 * the inherited handle method, and turns each JSON reply into the value the caller's listener
 * receives, usually "ok", the server's msg text or a fixed Chinese failure string. Successful
 * logins decrypt the Base64 identifiers, store the recommendation token, a per-user forest token
 * and VIP flags, then write a UserInfo as JSON under LOGIN_USER_PREF_KEY. That preference holds
 * the logged-in state: getLoginUser parses it on each call, and syncLoginUser copies it into
 * UserConfig and StatGraph after each save. fullRequestParams lets third-party login requests keep
 * their own identity fields over the common ones the superclass adds.
 */
package login;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tormevex.base.ETApplication;
import com.tormevex.base.ETMan;
import com.tormevex.base.UserConfig;
import com.tormevex.stat.util.ClientMetadata;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.util.AndroidUtils;
import com.tormevex.base.util.EncryptUtil;
import com.tormevex.base.util.Md5Util;
import com.tormevex.base.util.ReflectionUtil;
import com.tormevex.base.util.ToastUtils;
import com.tormevex.stat.graph.StatGraph;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanDataMan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends SuperDataMan {

    /**
     * Shared instance, created lazily by getInstance; because the field is public it can be read
     * as null before the first getInstance call.
     */
    public static LoginManager instance;

    /**
     * Preference key holding the Gson JSON of the current UserInfo; an empty value means nobody is
     * logged in, since logout writes "" and getLoginUser returns null for it.
     */
    public static final String LOGIN_USER_PREF_KEY = "login_user_v2";

    public LoginManager() {
    }

    /**
     * Synchronized so two threads making the first call cannot each create an instance; the public
     * constructor still allows other instances outside this method.
     */
    public synchronized static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }


    /**
     * Unlike most request methods here, this one reports a missing network to the listener (when
     * it is non-null) instead of returning silently.
     */
    public void sendValidCode(String mobile, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            if (listener != null)
                listener.onFail(null, ETApplication.getInstance().getString(R.string.account_network_error));
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            long l = System.currentTimeMillis();
            // The digest binds the mobile to the current time: MD5 of the millisecond timestamp,
            // the mobile and a fixed suffix joined as text, e.g. time 1700000000000 and mobile
            // "13800000000" hash "170000000000013800000000" followed by the suffix.
            String digest = Md5Util.MD5(l + mobile + "2017");
            params.add(new BasicNameValuePair("digest", digest));
            params.add(new BasicNameValuePair("mobile", mobile));
            // The same timestamp goes out as salt, so the server gets every input of the digest
            // except the fixed suffix.
            params.add(new BasicNameValuePair("salt", String.valueOf(l)));
        } catch (Exception e) {

        }
        // This handle call passes an extra argument, 15000, that the other requests in this class
        // do not pass.
        handle("https://api.example/gdnserver/api.s?h=SendValidCodeUpdateHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String msg = jsonObj.getString("msg");
                    int code = jsonObj.getInt("code");
                    // Code 200 maps to "ok", any other code to the server's msg; a body that fails
                    // to parse or lacks msg or code falls to the fixed failure text.
                    if (code == 200) {
                        return "ok";
                    } else
                        return msg;
                } catch (Exception e) {
                    return "发送验证码失败";
                }
            }
        }, 15000);

    }

    public void registerByMobile(String mobile, String nickname, String passwd, String validCode, HttpModuleHandleListener listener) {
        // When offline the method returns without any listener callback, so the caller gets no
        // result at all.
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", "mobileRegister"));
            params.add(new BasicNameValuePair("mobile", mobile));
            params.add(new BasicNameValuePair("validCode", validCode));
            // Password and nickname are URL-encoded before being added; if encoding throws, the
            // catch leaves only the pairs added before the failure.
            params.add(new BasicNameValuePair("passwd", URLEncoder.encode(passwd, "utf-8")));
            params.add(new BasicNameValuePair("name", URLEncoder.encode(nickname, "utf-8")));
        } catch (Exception e) {
        }
        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    // On code 200 the openId, loginType and userId arrive Base64-encoded and
                    // encrypted, while name and headImgUrl are plain; getString makes each of
                    // these fields mandatory.
                    if (code == 200) {
                        String encryptedOpenId = jsonObj.getString("openId");
                        String encryptLoginType = jsonObj.getString("loginType");
                        String name = jsonObj.getString("name");
                        String headImgUrl = jsonObj.getString("headImgUrl");
                        String encryptedUserId = jsonObj.getString("userId");
                        String openId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptedOpenId));
                        String userId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptedUserId));
                        // The recommendation token is keyed by the decrypted userId and stored
                        // before the session itself; a missing token becomes "" with expiry 0.
                        SessionManager.saveRecommendationToken(userId,
                                jsonObj.optString("recommendationToken", ""),
                                jsonObj.optLong("recommendationTokenExpires", 0));
                        // Forest token key is built from the decrypted id, e.g. userId "42" gives
                        // key "zz_forest_token_42"; an absent token is stored as "".
                        savePref("zz_forest_token_" + userId, jsonObj.optString("forestToken", ""));
                        String loginType = EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptLoginType));

                        boolean vipFlag = jsonObj.getBoolean("isVip");
                        // The assignment inside the call updates UserConfig and persists the same
                        // value in one step; the next line does the same for the remaining VIP
                        // days.
                        savePref("VIP_FLAG", UserConfig.VIP_FLAG = vipFlag);
                        int dayValue = jsonObj.getInt("expireDays");
                        savePref("VIP_EXPIRE_DAY", UserConfig.VIP_EXPIRE_DAY = dayValue);
                        // The session is written only when the decrypted openId is non-empty;
                        // otherwise a code-200 reply still falls through to return msg, with
                        // tokens and VIP flags already saved. Long.valueOf throws for a
                        // non-numeric id, which the catch turns into the failure text.
                        if (!TextUtils.isEmpty(openId)) {
                            saveUserSession(openId, name, headImgUrl, loginType, encryptedUserId, Long.valueOf(userId));
                            return "ok";
                        }
                    }
                    // Reached for non-200 codes and for an empty openId; a missing msg throws and
                    // ends in the catch.
                    return jsonObj.getString("msg");
                } catch (Exception e) {
                    e.printStackTrace();
                    return "注册失败";
                }
            }
        });
    }

    /**
     * Same flow as registerByMobile, only with the mobileLogin method and no nickname or code; the
     * reply is handled identically, including the mandatory fields.
     */
    public void loginByMobile(String mobile, String passwd, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", "mobileLogin"));
            params.add(new BasicNameValuePair("mobile", mobile));
            params.add(new BasicNameValuePair("passwd", URLEncoder.encode(passwd, "utf-8")));
        } catch (Exception e) {

        }
        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        String encryptedOpenId = jsonObj.getString("openId");
                        String encryptLoginType = jsonObj.getString("loginType");
                        String name = jsonObj.getString("name");
                        String headImgUrl = jsonObj.getString("headImgUrl");
                        String encryptedUserId = jsonObj.getString("userId");
                        String openId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptedOpenId));
                        String userId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptedUserId));
                        SessionManager.saveRecommendationToken(userId,
                                jsonObj.optString("recommendationToken", ""),
                                jsonObj.optLong("recommendationTokenExpires", 0));
                        savePref("zz_forest_token_" + userId, jsonObj.optString("forestToken", ""));
                        String loginType = EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptLoginType));

                        boolean vipFlag = jsonObj.getBoolean("isVip");
                        savePref("VIP_FLAG", UserConfig.VIP_FLAG = vipFlag);
                        int dayValue = jsonObj.getInt("expireDays");
                        savePref("VIP_EXPIRE_DAY", UserConfig.VIP_EXPIRE_DAY = dayValue);
                        if (!TextUtils.isEmpty(openId)) {
                            saveUserSession(openId, name, headImgUrl, loginType, encryptedUserId, Long.valueOf(userId));
                            return "ok";
                        }
                    }
                    return jsonObj.getString("msg");
                } catch (Exception e) {
                    return "登录失败";
                }
            }
        });
    }

    public void loginByValidCode(String mobile, String validCode, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", "mobileLoginByValid"));
            params.add(new BasicNameValuePair("mobile", mobile));
            // The verification code is URL-encoded here, unlike in checkUserIdByValidCode, which
            // sends the same method with the raw code.
            params.add(new BasicNameValuePair("validCode", URLEncoder.encode(validCode, "utf-8")));
        } catch (Exception e) {

        }
        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        String encryptedOpenId = jsonObj.getString("openId");
                        // Except openId, every reply field is optional here: missing strings
                        // become "", isVip false and expireDays 0.
                        String encryptLoginType = jsonObj.optString("loginType", "");
                        String name = jsonObj.optString("name", "");
                        String headImgUrl = jsonObj.optString("headImgUrl", "");
                        String encryptedUserId = jsonObj.optString("userId", "");
                        String openId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptedOpenId));
                        String userId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptedUserId));
                        SessionManager.saveRecommendationToken(userId,
                                jsonObj.optString("recommendationToken", ""),
                                jsonObj.optLong("recommendationTokenExpires", 0));
                        savePref("zz_forest_token_" + userId, jsonObj.optString("forestToken", ""));
                        String loginType = EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptLoginType));

                        boolean vipFlag = jsonObj.optBoolean("isVip", false);
                        savePref("VIP_FLAG", UserConfig.VIP_FLAG = vipFlag);
                        int dayValue = jsonObj.optInt("expireDays", 0);
                        savePref("VIP_EXPIRE_DAY", UserConfig.VIP_EXPIRE_DAY = dayValue);
                        if (!TextUtils.isEmpty(openId)) {
                            // An empty or non-numeric decrypted userId makes Long.valueOf throw,
                            // which the catch turns into the failure text.
                            saveUserSession(openId, name, headImgUrl, loginType, encryptedUserId, Long.valueOf(userId));
                            return "ok";
                        }
                    }
                    // Falls back to the fixed failure text when the reply carries no msg.
                    return jsonObj.optString("msg", "登录失败");
                } catch (Exception e) {
                    return "登录失败";
                }
            }
        });
    }

    /**
     * Uses a separate handler and sends no method field; the reply carries openId, name and userId
     * in plain text, with no decryption step.
     */
    public void loginTataUser(String mobile, String passwd, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("mobile", mobile));
            params.add(new BasicNameValuePair("passwd", URLEncoder.encode(passwd, "utf-8")));
        } catch (Exception e) {

        }
        handle("https://api.example/gdnserver/api.s?h=LoginTataUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    String result = "登录失败";
                    JSONObject jsonObj = new JSONObject(json);
                    String msg = jsonObj.getString("msg");
                    // result is overwritten by msg straight away, so a code-200 reply with an
                    // empty openId returns the server's msg rather than "ok".
                    result = msg;
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        String openId = jsonObj.getString("openId");
                        String name = jsonObj.getString("name");
                        String headImgUrl = jsonObj.getString("headImgUrl");
                        // userId arrives as a string and is parsed; a non-numeric value throws and
                        // becomes the failure text.
                        Long userId = Long.parseLong(jsonObj.getString("userId"));
                        SessionManager.saveRecommendationToken(String.valueOf(userId),
                                jsonObj.optString("recommendationToken", ""),
                                jsonObj.optLong("recommendationTokenExpires", 0));
                        if (!TextUtils.isEmpty(openId)) {
                            // Stores the session with login type "tata" through saveTataLogin,
                            // which also uploads the device token and syncs UserConfig.
                            saveTataLogin(openId, name, headImgUrl, userId);
                            result = "ok";
                        }
                    }
                    return result;
                } catch (Exception e) {
                    return "登录失败";
                }
            }
        });
    }

    /**
     * Registers and logs in with one request; the reply is handled like loginTataUser, but the
     * failure text is the registration one.
     */
    public void registerAndLogin(String mobile, String name, String passwd, String validCode, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance()))
            return;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("mobile", mobile));
            params.add(new BasicNameValuePair("validCode", validCode));
            params.add(new BasicNameValuePair("passwd", URLEncoder.encode(passwd, "utf-8")));
            params.add(new BasicNameValuePair("name", URLEncoder.encode(name, "utf-8")));
        } catch (Exception e) {

        }
        handle("https://api.example/gdnserver/api.s?h=RegAndLoginUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    String result = "注册异常";
                    JSONObject jsonObj = new JSONObject(json);
                    String msg = jsonObj.getString("msg");
                    result = msg;
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        String openId = jsonObj.getString("openId");
                        String resName = jsonObj.getString("name");
                        String headImgUrl = jsonObj.getString("headImgUrl");
                        // The id is plain text here too; a parse failure returns the registration
                        // failure text.
                        Long userId = Long.parseLong(jsonObj.getString("userId"));
                        SessionManager.saveRecommendationToken(String.valueOf(userId),
                                jsonObj.optString("recommendationToken", ""),
                                jsonObj.optLong("recommendationTokenExpires", 0));
                        if (!TextUtils.isEmpty(openId)) {
                            saveTataLogin(openId, resName, headImgUrl, userId);
                            result = "ok";
                        }
                    }
                    return result;
                } catch (Exception e) {
                    return "注册异常";
                }
            }
        });

    }

    //mobile register
    public void registerUser(String mobile, String name, String passwd, String validCode, HttpModuleHandleListener listener) {
        // Registration only: a successful reply stores no UserInfo and changes no login state.
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance()))
            return;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("mobile", mobile));
            params.add(new BasicNameValuePair("validCode", validCode));
            params.add(new BasicNameValuePair("passwd", URLEncoder.encode(passwd, "utf-8")));
            params.add(new BasicNameValuePair("name", URLEncoder.encode(name, "utf-8")));
        } catch (Exception e) {

        }
        handle("https://api.example/gdnserver/api.s?h=RegUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    String result = "注册异常";
                    JSONObject jsonObj = new JSONObject(json);
                    String msg = jsonObj.getString("msg");
                    result = msg;
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        // Code 200 gives "ok"; any other code returns the server's msg, and a
                        // parse error gives the fixed registration failure text.
                        result = "ok";
                    }
                    return result;
                } catch (Exception e) {
                    return "注册异常";
                }
            }
        });

    }

    public void updateUserProfile(String userName, String headerIcon, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance()))
            return;
        // Needs a stored user for openId and loginType; with none the method returns without
        // calling the listener.
        UserInfo user = LoginManager.getInstance().getLoginUser();
        if (user == null) {
            return;
        }
        if (headerIcon == null || !headerIcon.toLowerCase().startsWith("http")) {
            headerIcon = user.getHeadImgUrl();
        }
        // The empty-name check shows a toast and returns without a listener callback; it runs
        // after the icon fallback, so neither path sends a request.
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.show("用户名称不能为空");
            return;
        }

        // Final copies are needed so the anonymous converter can write the same name and icon back
        // to the stored user once the server accepts them.
        final String finalName = userName;
        final String finalHeaderIcon = headerIcon;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("uName", URLEncoder.encode(finalName, "utf-8")));
            params.add(new BasicNameValuePair("uPhotoUrl", URLEncoder.encode(finalHeaderIcon, "utf-8")));
            // openId and loginType are taken from the stored user and are not URL-encoded, unlike
            // the name and icon.
            params.add(new BasicNameValuePair("openId", user.getOpenId()));
            params.add(new BasicNameValuePair("loginType", user.getLoginType()));
        } catch (UnsupportedEncodingException e) {

        }
        handle("https://api.example/gdnserver/api.s?h=ModifyUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        // The user is read again at reply time instead of reusing the one captured
                        // before the request, so only name and icon change in whatever is stored
                        // now; saveLoginUser also refreshes UserConfig.
                        UserInfo um = LoginManager.getInstance().getLoginUser();
                        if (um != null) {
                            um.setHeadImgUrl(finalHeaderIcon);
                            um.setNickname(finalName);
                            LoginManager.getInstance().saveLoginUser(um);
                        }
                        // Success returns a fixed Chinese message, not "ok", so callers of this
                        // method cannot test for "ok".
                        return "操作成功";
                    }
                    return jsonObj.getString("msg");
                } catch (Exception e) {
                }
                // Reached only when parsing throws, for example on a non-JSON body or a missing
                // code or msg.
                return "创建失败";
            }
        });
    }

    /**
     * Resets the password from mobile plus verification code; the reply mapping and failure text
     * are the same as in registerUser.
     */
    public void resetPassword(String mobile, String passwd, String validCode, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance()))
            return;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("mobile", mobile));
            params.add(new BasicNameValuePair("validCode", validCode));
            params.add(new BasicNameValuePair("passwd", URLEncoder.encode(passwd, "utf-8")));
        } catch (Exception e) {

        }
        handle("https://api.example/gdnserver/api.s?h=UpdateUserPasswdHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    String result = "注册异常";
                    JSONObject jsonObj = new JSONObject(json);
                    String msg = jsonObj.getString("msg");
                    result = msg;
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        result = "ok";
                    }
                    return result;
                } catch (Exception e) {
                    return "注册异常";
                }
            }
        });
    }

    /**
     * 比较userId的正确性
     */
    public void checkUserIdByValidCode(String mobile, String validCode, final String userId, HttpModuleHandleListener listener) {
        // The offline branch calls listener.onFail directly, so this method needs a non-null
        // listener.
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            listener.onFail(null, "network unavailable");
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sends the same request as loginByValidCode but only reads userId from the reply; no
        // session, token or VIP state is stored.
        params.add(new BasicNameValuePair("method", "mobileLoginByValid"));
        params.add(new BasicNameValuePair("mobile", mobile));
        params.add(new BasicNameValuePair("validCode", validCode));
        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                // Starts as FALSE, so a parse error, a non-200 code, a missing userId field or an
                // empty expected userId all yield false.
                Object result = Boolean.FALSE;
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.optInt("code");
                    if (code == 200 && !TextUtils.isEmpty(userId)) {
                        String queryId = jsonObj.getString("userId");
                        queryId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(queryId));
                        // Plain string comparison of decrypted ids, e.g. "42" against "042" gives
                        // false.
                        result = Boolean.valueOf(userId.equals(queryId));
                    }
                } catch (Exception e) {
                }
                return result;
            }
        });
    }

    /**
     * Clears VIP state in memory and in preferences, then empties the stored user so getLoginUser
     * returns null, and clears UserConfig's login fields. The device token and per-user forest and
     * recommendation tokens are not touched here.
     */
    public void logout() {
        UserConfig.VIP_FLAG = false;
        UserConfig.VIP_EXPIRE_DAY = 0;
        SuperDataMan.savePref("VIP_FLAG", false);
        SuperDataMan.savePref("VIP_EXPIRE_DAY", 0);

        SuperDataMan.savePref(LOGIN_USER_PREF_KEY, "");
        UserConfig.setLoginUser(null, null, null);
    }

    public void updateUserNumericId(long userIdNum) {
        UserInfo lu = getLoginUser();
        // getLoginUser returns null when nobody is logged in, which makes this call throw, so a
        // user must be stored first.
        lu.setUserId(userIdNum);
        // Saves without syncLoginUser; UserConfig only holds openId, login type and name, which
        // this method leaves unchanged.
        SuperDataMan.savePref(LOGIN_USER_PREF_KEY, ETMan.getMananger().getGson().toJson(lu));
    }

    public String getDeviceToken() {
        // Returns "" when no token was saved; uploadDeviceToken skips the upload in that case.
        return SuperDataMan.getPref("user_device_token", "");
    }

    public void saveDeviceToken(String deviceToken) {
        SuperDataMan.savePref("user_device_token", deviceToken);
    }

    public void saveWeixinUser(String wxUserProfileInJson, String product) {
        try {
            // Every profile key is read with getString or getInt, so any missing key throws
            // JSONException, which is caught and leaves the stored user unchanged.
            JSONObject jsonObj = new JSONObject(wxUserProfileInJson);
            String openId = jsonObj.getString("openid");
            String nickname = jsonObj.getString("nickname");
            int sex = jsonObj.getInt("sex");
            String city = jsonObj.getString("city");
            String province = jsonObj.getString("province");
            String country = jsonObj.getString("country");
            String headImgUrl = jsonObj.getString("headimgurl");
            String unionid = jsonObj.getString("unionid");
            UserInfo lu = new UserInfo();
            lu.setOpenId(openId);
            lu.setNickname(nickname);
            lu.setSex(sex);
            lu.setCity(city);
            lu.setProvince(province);
            lu.setCountry(country);
            lu.setHeadImgUrl(headImgUrl);
            lu.setUnionid(unionid);
            lu.setProduct(product);
            // The login type is fixed to "weixin"; no numeric userId is set on this path.
            lu.setLoginType("weixin");
            // Writing the preference first matters: syncLoginUser reads the user back from it.
            SuperDataMan.savePref(LOGIN_USER_PREF_KEY, ETMan.getMananger().getGson().toJson(lu));
            getInstance().uploadDeviceToken();
            syncLoginUser();
        } catch (JSONException e) {
        }
    }

    public void handleWeixinUserMap(Map<String, Object> datas, String product) {
        try {
            // Same as saveWeixinUser but takes the profile as a map, which JSONObject wraps so the
            // same key reads apply.
            JSONObject jsonObj = new JSONObject(datas);
            String openId = jsonObj.getString("openid");
            String nickname = jsonObj.getString("nickname");
            int sex = jsonObj.getInt("sex");
            String city = jsonObj.getString("city");
            String province = jsonObj.getString("province");
            String country = jsonObj.getString("country");
            String headImgUrl = jsonObj.getString("headimgurl");
            String unionid = jsonObj.getString("unionid");
            UserInfo lu = new UserInfo();
            lu.setOpenId(openId);
            lu.setNickname(nickname);
            lu.setSex(sex);
            lu.setCity(city);
            lu.setProvince(province);
            lu.setCountry(country);
            lu.setHeadImgUrl(headImgUrl);
            lu.setUnionid(unionid);
            lu.setProduct(product);
            lu.setLoginType("weixin");
            SuperDataMan.savePref(LOGIN_USER_PREF_KEY, ETMan.getMananger().getGson().toJson(lu));
            getInstance().uploadDeviceToken();
            syncLoginUser();
        } catch (JSONException e) {
        }
    }

    /**
     * Keeps the encrypted id string next to the decrypted numeric id; profile fields the server
     * does not return are filled with 0 or "unknown".
     */
    public void saveUserSession(String openId, String nickname, String headImgUrl, String loginType, String encryptedUserId, long userId) {
        UserInfo lu = new UserInfo();
        lu.setOpenId(openId);
        lu.setNickname(nickname);
        lu.setUserIdStr(encryptedUserId);
        lu.setUserId(userId);

        lu.setSex(0);
        lu.setCity("unknown");
        lu.setProvince("unknown");
        lu.setCountry("unknown");
        lu.setHeadImgUrl(headImgUrl);
        lu.setUnionid("unknown");
        lu.setLoginType(loginType);
        lu.setProduct(UserConfig.product);
        // Order matters: the JSON is saved before uploadDeviceToken starts its request and before
        // syncLoginUser reads the preference back.
        SuperDataMan.savePref(LOGIN_USER_PREF_KEY, ETMan.getMananger().getGson().toJson(lu));
        getInstance().uploadDeviceToken();
        syncLoginUser();
    }

    /**
     * Overwrites the stored user and refreshes UserConfig and StatGraph, but does not upload the
     * device token.
     */
    public void saveLoginUser(UserInfo lu) {
        SuperDataMan.savePref(LOGIN_USER_PREF_KEY, ETMan.getMananger().getGson().toJson(lu));
        syncLoginUser();
    }

    /**
     * Unlike saveUserSession, city and province are empty rather than "unknown", and no encrypted
     * id string is stored.
     */
    public void saveTataLogin(String openId, String nickname, String headImgUrl, Long userId) {
        UserInfo lu = new UserInfo();
        lu.setOpenId(openId);
        lu.setNickname(nickname);

        lu.setSex(0);
        lu.setCity("");
        lu.setProvince("");
        lu.setCountry("unknown");
        lu.setHeadImgUrl(headImgUrl);
        lu.setUnionid("unknown");
        lu.setLoginType("tata");
        lu.setProduct(UserConfig.product);
        lu.setUserId(userId);
        SuperDataMan.savePref(LOGIN_USER_PREF_KEY, ETMan.getMananger().getGson().toJson(lu));
        getInstance().uploadDeviceToken();
        syncLoginUser();
    }

    public void saveWeiboUser(String openId, String profileInJson, String product) {
        try {
            // Logs the raw profile JSON at info level before parsing it.
            android.util.Log.i("login", "微博资料是==" + profileInJson);
            JSONObject jsonObj = new JSONObject(profileInJson);
            String nickname = jsonObj.getString("screen_name");
            String city = jsonObj.getString("city");
            String province = jsonObj.getString("province");
            // The provider's location field is stored as country with a prefix, e.g. "Beijing"
            // becomes "sina location:Beijing".
            String country = jsonObj.getString("location");
            String headImgUrl = jsonObj.getString("profile_image_url");
            String gender = jsonObj.getString("gender");
            int sex = parseGender(gender);
            UserInfo lu = new UserInfo();
            lu.setOpenId(openId);
            lu.setNickname(nickname);
            lu.setSex(sex);
            lu.setCity(city);
            lu.setProvince(province);
            lu.setCountry("sina location:" + country);
            lu.setHeadImgUrl(headImgUrl);
            lu.setUnionid("unknown");
            lu.setLoginType("weibo");
            lu.setProduct(product);
            SuperDataMan.savePref(LOGIN_USER_PREF_KEY, ETMan.getMananger().getGson().toJson(lu));
            getInstance().uploadDeviceToken();
            syncLoginUser();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps 男 (male) to 1, 女 (female) to 0 and anything else to -1; a null gender throws
     * NullPointerException, which the JSONException catch in saveWeiboUser does not handle.
     */
    public final int parseGender(String gender) {
        int sex = 0;
        if (gender.equals("男")) {
            sex = 1;
        } else if (gender.equals("女")) {
            sex = 0;
        } else {
            sex = -1;
        }
        return sex;
    }

    public void saveQqUser(String openId, JSONObject qqUserProfile, String product) {

        try {
            android.util.Log.i("user", "qq资料是==" + qqUserProfile.toString());
            String nickname = qqUserProfile.getString("nickname");
            String gender = qqUserProfile.getString("gender");
            // Only the exact text "0" gives 0; every other gender value, including an empty one,
            // gives 1.
            int sex = gender.equals("0") ? 0 : 1;
            String city = qqUserProfile.getString("city");
            String province = qqUserProfile.getString("province");
            String country = "unknown";
            String headImgUrl = qqUserProfile.getString("figureurl_qq_2");
            headImgUrl = headImgUrl.replace("\\", "");
            UserInfo lu = new UserInfo();
            lu.setOpenId(openId);
            lu.setNickname(nickname);
            lu.setSex(sex);
            lu.setCity(city);
            lu.setProvince(province);
            lu.setCountry(country);
            lu.setHeadImgUrl(headImgUrl);
            // The union id is set to the openId itself.
            lu.setUnionid(openId);
            lu.setLoginType("qq");
            lu.setProduct(product);
            SuperDataMan.savePref(LOGIN_USER_PREF_KEY, ETMan.getMananger().getGson().toJson(lu));
            getInstance().uploadDeviceToken();
            syncLoginUser();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loginAnonymously() {
        try {
            // The anonymous openId is "auid:" followed by the client's auid; any exception leaves
            // the previously stored user untouched.
            String env = "auid:" + ClientMetadata.getInstance(ETApplication.getInstance()).getAuid();
            UserInfo lu = new UserInfo();
            lu.setOpenId(env);
            lu.setNickname("匿名");
            lu.setSex(0);
            lu.setCity("");
            lu.setProvince("");
            lu.setCountry("");
            lu.setHeadImgUrl("https://cdn.example/img/avatar/dhead.png");
            lu.setUnionid("");
            // No login type is set and neither sync nor token upload runs, so UserConfig keeps its
            // old values until syncLoginUser is called, although isLoggedIn already returns true.
            SuperDataMan.savePref(LOGIN_USER_PREF_KEY, ETMan.getMananger().getGson().toJson(lu));
        } catch (Exception e) {
        }
    }

    public void syncLoginUser() {
        UserInfo loginUser = getLoginUser();
        if (loginUser != null) {
            String logType = loginUser.getLoginType();
            String openId = loginUser.getOpenId();
            String name = loginUser.getNickname();
            try {
                // A Throwable from StatGraph is caught so UserConfig is still updated.
                StatGraph.setUser(openId, logType, name);
            } catch (Throwable error) {
                error.printStackTrace();
            }
            UserConfig.setLoginUser(openId, logType, name);
        } else {
            UserConfig.setLoginUser(null, null, null);
        }
    }

    /**
     * Sends the stored device token only when online and when a token exists; both callbacks are
     * empty and the converter ignores the body, so callers never learn the outcome.
     */
    public void uploadDeviceToken() {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            return;
        }
        String deviceToken = getDeviceToken();
        if (TextUtils.isEmpty(deviceToken))
            return;
        List params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("deviceToken", URLEncoder.encode(deviceToken, "utf-8")));
        } catch (Exception e) {

        }
        handle("https://api.example/gdnserver/api.s?h=UpdateTokenHandler", params, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object tag, Object obj) {
            }

            @Override
            public void onFail(Object tag, String err) {

            }
        }, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                return "ok";
            }
        });
    }

    public String getOpenId() {
        UserInfo loginUser = getLoginUser();
        if (loginUser == null) {
            return "";
        }
        return loginUser.getOpenId();
    }

    @Override
    public void fullRequestParams(List<NameValuePair> params) {
        String method = "";
        // If several "method" pairs exist, the last one wins.
        for (NameValuePair np : params) {
            if ("method".equals(np.getName()))
                method = np.getValue();
        }
        boolean outerServer = false;
        // Only these three methods take the third-party path; every other request returns right
        // after the superclass call.
        if ("thirdPartyLogin".equals(method)
                || "thirdPartyLoginByCode".equals(method)
                || "thirdPartyRegisterLogin".equals(method)) {
            outerServer = true;
        }

        // Third-party login requests keep their own openId/loginType/unionId instead of the common ones
        LinkedHashMap<String, String> reserved = new LinkedHashMap<>();
        if (outerServer) {

            // Only the first value of each identity key is kept, captured before the superclass
            // can add its own values.
            for (NameValuePair np : params) {
                String key = np.getName();
                if ("openId".equals(key) || "loginType".equals(key) || "unionId".equals(key)) {
                    if (!reserved.containsKey(key)) reserved.put(key, np.getValue());
                }
            }
        }

        // The superclass adds the common request parameters here, which the third-party path then
        // strips and replaces.
        super.fullRequestParams(params);

        if (!outerServer) {
            return;
        }

        // Removes every openId, loginType, unionId and product pair, both caller-supplied and
        // superclass-added, before the reserved ones go back in.
        Iterator<NameValuePair> iter = params.iterator();
        while (iter.hasNext()) {
            String key = iter.next().getName();
            if ("openId".equals(key) || "loginType".equals(key) || "unionId".equals(key) || "product".equals(key)) {
                iter.remove();
            }
        }

        // Re-adds the saved pairs in their original order, with loginType normalized, e.g. "wx" is
        // sent as "weixin"; a key the caller never sent is not re-added at all.
        for (Map.Entry<String, String> e : reserved.entrySet()) {
            String value = e.getValue();
            if ("loginType".equals(e.getKey())) {
                value = normalizeLoginType(value);
            }
            params.add(new BasicNameValuePair(e.getKey(), value));
        }

        // product always comes from UserConfig.product, so a product pair supplied by the caller,
        // as in loginWithThirdPartyCode, is replaced by this value.
        params.add(new BasicNameValuePair("product", UserConfig.product));
    }

    public boolean isLoggedIn() {
        // True for any non-empty stored user, including the anonymous one from loginAnonymously.
        return getLoginUser() != null;
    }

    public UserInfo getLoginUser() {
        String lu = SuperDataMan.getPref(LOGIN_USER_PREF_KEY, "");
        if (TextUtils.isEmpty(lu))
            return null;
        // Parses the preference on each call and returns a new object, so changes to it persist
        // only after saveLoginUser or a direct savePref.
        return ETMan.getMananger().getGson().fromJson(lu, UserInfo.class);
    }

    public String getUserIdString() {
        UserInfo lu = getLoginUser();
        if (lu == null)
            return "";
        // Returns "" with no user, otherwise the numeric id as decimal text, e.g. 42 becomes "42".
        return lu.getUserId() + "";
    }

    /**
     * Offline calls return without a callback; code 200 gives "ok", other codes the server's msg,
     * and parse errors a fixed failure text.
     */
    public void checkMobileExists(String mobile, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance()))
            return;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", "judgeMobileExist"));
            params.add(new BasicNameValuePair("mobile", mobile));
        } catch (Exception e) {

        }

        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    String result = "手机换绑失败";
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        result = "ok";
                    } else {
                        result = jsonObj.getString("msg");
                    }
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return "手机换绑失败";
                }
            }
        });
    }

    public void registerThirdPartyLogin(UserInfo pendingLogin, String nickname,
                                        String mobile, String passwd, String validCode,
                                        String openIdStr, String unionid, String loginType,
                                        int sex, String city, String province, String country,
                                        String headImgUrl, HttpModuleHandleListener listener) {
        // The offline branch calls listener.onFail directly, so the listener must be non-null.
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            listener.onFail(null, ETApplication.getInstance().getString(R.string.account_network_error));
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", "thirdPartyRegisterLogin"));
            params.add(new BasicNameValuePair("name", URLEncoder.encode(nickname, "utf-8")));
            params.add(new BasicNameValuePair("mobile", mobile));
            params.add(new BasicNameValuePair("passwd", URLEncoder.encode(passwd, "utf-8")));
            params.add(new BasicNameValuePair("validCode", validCode));
            params.add(new BasicNameValuePair("openId", openIdStr));
            // The union id falls back to the openId when it is empty, then is URL-encoded like the
            // profile text fields.
            params.add(new BasicNameValuePair("unionId", URLEncoder.encode(!TextUtils.isEmpty(unionid) ? unionid : openIdStr, "utf-8")));
            // Normalized so "wx" is sent as "weixin"; fullRequestParams keeps these identity
            // fields because the method is thirdPartyRegisterLogin.
            params.add(new BasicNameValuePair("loginType", normalizeLoginType(loginType)));
            params.add(new BasicNameValuePair("sex", "" + sex));
            params.add(new BasicNameValuePair("province", URLEncoder.encode(province, "utf-8")));
            params.add(new BasicNameValuePair("country", URLEncoder.encode(country, "utf-8")));
            params.add(new BasicNameValuePair("headImgUrl", URLEncoder.encode(headImgUrl, "utf-8")));
        } catch (Exception e) {

        }
        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int resultCode = jsonObj.getInt("code");
                    if (resultCode == 200) {
                        // finishLogin fills the caller's pendingLogin object, so profile fields it
                        // already holds are kept in the stored user.
                        return finishLogin(jsonObj, pendingLogin);
                    }
                    if (resultCode == 504) {
                        // Code 504 is returned as the string "504" so the caller can tell it apart
                        // from other failures.
                        return "504";
                    }
                    return jsonObj.getString("msg");
                } catch (Exception e) {
                }
                return "登录失败";
            }
        });
    }

    /**
     * Unlike the other request methods, no network check runs before sending.
     */
    public void cancelByMobile(String mobile, String validCode, HttpModuleHandleListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            // The method name is plain ASCII, so URL-encoding leaves it unchanged.
            params.add(new BasicNameValuePair("method", URLEncoder.encode("mobileCancellation", "utf-8")));//注销
            params.add(new BasicNameValuePair("validCode", validCode));
            params.add(new BasicNameValuePair("mobile", mobile));
        } catch (UnsupportedEncodingException e) {

        }

        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        return "ok";
                    }
                    return jsonObj.getString("msg");
                } catch (Exception e) {
                }
                return "注销失败";
            }
        });
    }

    public void cancelUser(String mobile, String validCode, String key, HttpModuleHandleListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", URLEncoder.encode("userCancellation", "utf-8")));//注销
            params.add(new BasicNameValuePair("cancellationKey", URLEncoder.encode(key, "utf-8")));
        } catch (UnsupportedEncodingException e) {

        }

        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                // Returns a map with code and msg for the caller to inspect; a parse failure gives
                // an empty map, and a missing msg gives a map with only the code.
                Map map = new HashMap();
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    map.put("code", code);
                    String result = jsonObj.getString("msg");
                    map.put("msg", result);
                } catch (Exception e) {
                }
                return map;
            }
        });
    }

    public void queryVipStatus(String openId, HttpModuleHandleListener listener) {
        // The user's id and login type are captured before sending so the reply can be checked
        // against whoever is logged in when it arrives.
        UserInfo capturedUser = getLoginUser();
        final String capturedUserId = capturedUser == null ? "" : String.valueOf(capturedUser.getUserId());
        final String capturedLoginType = capturedUser == null ? "" : capturedUser.getLoginType();
        Map<String, String> params = ZanzanDataMan.buildLoginParams(openId, capturedLoginType);
        ZanzanDataMan.getInstance().requestApi("QueryVipUser", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    UserInfo currentUser = getLoginUser();
                    // Returns null when the user has logged out or changed id, openId or login
                    // type since the request, so one account's reply never writes another
                    // account's VIP state.
                    if (currentUser == null
                            || !capturedUserId.equals(String.valueOf(currentUser.getUserId()))
                            || !TextUtils.equals(openId, currentUser.getOpenId())
                            || !TextUtils.equals(capturedLoginType, currentUser.getLoginType())) {
                        return null;
                    }
                    JsonObject root = new JsonParser().parse(json).getAsJsonObject();
                    // A non-200 code or a missing isVip or expireDays field also returns null and
                    // leaves VIP state untouched.
                    if (root.get("code").getAsInt() != 200
                            || !root.has("isVip") || !root.has("expireDays")) {
                        return null;
                    }
                    boolean isVip = root.get("isVip").getAsBoolean();
                    // VIP days are the server value plus one, at least 1: 29 gives 30, 0 gives 1,
                    // -5 gives 1; a non-VIP user gets 0.
                    int expireDays = isVip
                            ? Math.max(1, root.get("expireDays").getAsInt() + 1) : 0;
                    UserConfig.VIP_FLAG = isVip;
                    UserConfig.VIP_EXPIRE_DAY = expireDays;
                    SuperDataMan.savePref("VIP_FLAG", isVip);
                    SuperDataMan.savePref("VIP_EXPIRE_DAY", expireDays);
                    // The Boolean isVip is what the listener receives; null means the reply was
                    // ignored.
                    return isVip;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
    }

    public void refreshLogin(HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance()))
            return;
        // Captured once here; the converter updates and saves this same object, not the user
        // stored when the reply arrives.
        final UserInfo lu = LoginManager.getInstance().getLoginUser();
        if (lu == null) {
            return;
        }

        // This handle overload takes the UserInfo itself instead of a parameter list.
        handle("https://api.example/gdnserver/api.s?h=LoginHandler", lu, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                // The map always returns; it carries code and msg only when both parsed, and is
                // empty when the body is not JSON.
                Map map = new HashMap();
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String msg = jsonObj.getString("msg");
                    int code = jsonObj.getInt("code");
                    map.put("code", code);
                    map.put("msg", msg);
                    String name = jsonObj.getString("name");
                    String headImgUrl = jsonObj.getString("headImgUrl");
                    // The stored name and avatar are updated only when both are non-empty in the
                    // reply.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(headImgUrl)) {
                        lu.setNickname(name);
                        lu.setHeadImgUrl(headImgUrl);
                        saveLoginUser(lu);
                        return map;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
        });
    }

    public void queryUserInfo(String openId, String logType,
                              HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            // Only the method name is added; openId and logType are not put in the request.
            params.add(new BasicNameValuePair("method", "queryUserInfo"));
        } catch (Exception e) {

        }
        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    // The reply is first parsed into a HashMap and then copied field by field into
                    // ApiResponse through reflection.
                    ApiResponse uqr = ReflectionUtil.fillObjectByReflect(ApiResponse.class, ETMan.getMananger().getGson().fromJson(json, HashMap.class));
                    if (uqr != null) {
                        if (uqr.getDatas() != null) {
                            String openId = uqr.getDatas().getOpenId();
                            if (!TextUtils.isEmpty(openId)) {
                                // Each of the five identity fields is decrypted in place only when
                                // non-empty, so missing fields stay empty and are not decrypted.
                                openId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(openId));
                                uqr.getDatas().setOpenId(openId);
                            }

                            String nickname = uqr.getDatas().getNickname();
                            if (!TextUtils.isEmpty(nickname)) {
                                nickname = EncryptUtil.decrypt(EncryptUtil.decodeBase64(nickname));
                                uqr.getDatas().setNickname(nickname);
                            }

                            String headImgUrl = uqr.getDatas().getHeadImgUrl();
                            if (!TextUtils.isEmpty(headImgUrl)) {
                                headImgUrl = EncryptUtil.decrypt(EncryptUtil.decodeBase64(headImgUrl));
                                uqr.getDatas().setHeadImgUrl(headImgUrl);
                            }

                            String userId = uqr.getDatas().getUserIdStr();
                            if (!TextUtils.isEmpty(userId)) {
                                userId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(userId));
                                uqr.getDatas().setUserIdStr(userId);
                            }

                            String logType = uqr.getDatas().getLoginType();
                            if (!TextUtils.isEmpty(logType)) {
                                logType = EncryptUtil.decrypt(EncryptUtil.decodeBase64(logType));
                                uqr.getDatas().setLoginType(logType);
                            }
                        }
                    }
                    return uqr;
                } catch (Exception e) {
                    // Any failure yields null for the listener, after logging the exception.
                    android.util.Log.e("FORGOT_PWD", "convert THREW: " + e, e);
                    return null;
                }
            }
        });
    }

    /**
     * Both the new and the old mobile must supply a verification code.
     */
    public void changeMobileBind(String newMobile, String newValidCode, String oldMobile, String oldValidCode, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance()))
            return;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", "mobileChangeBind"));
            params.add(new BasicNameValuePair("newMobile", newMobile));
            params.add(new BasicNameValuePair("newValidCode", newValidCode));
            params.add(new BasicNameValuePair("oldMobile", oldMobile));
            params.add(new BasicNameValuePair("oldValidCode", oldValidCode));
        } catch (Exception e) {

        }

        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    String result = "手机换绑失败";
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        result = "ok";
                    } else if (code == 504) {
                        result = "504";
                    } else {
                        result = jsonObj.getString("msg");
                    }
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                    return "手机换绑失败";
                }
            }
        });
    }

    public void changeThirdPartyBind(String webToken, String thirdPartyId, String platform, String oldPlatform, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance()))
            return;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", "thirdPartyChangeBind"));
            // The parameters go out under different field names: webToken as openId, thirdPartyId
            // as loginType, platform as unionId and oldPlatform as bindLoginType.
            params.add(new BasicNameValuePair("openId", webToken));
            params.add(new BasicNameValuePair("loginType", thirdPartyId));
            params.add(new BasicNameValuePair("unionId", platform));
            params.add(new BasicNameValuePair("bindLoginType", oldPlatform));
        } catch (Exception e) {

        }

        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    String result = "绑定失败";
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        result = "ok";
                    } else {
                        result = jsonObj.getString("msg");
                    }
                    return result;
                } catch (Exception e) {
                    return "绑定失败";
                }
            }
        });
    }

    /**
     * Offline calls return without a callback; code 200 gives "ok", other codes the server's msg,
     * and parse errors a fixed failure text.
     */
    public void unbindThirdParty(String openId, String loginType, String unbindType, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", "thirdPartyUnbind"));
            params.add(new BasicNameValuePair("openId", openId));
            params.add(new BasicNameValuePair("loginType", loginType));
            params.add(new BasicNameValuePair("bindLoginType", unbindType));
        } catch (Exception e) {
        }

        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        return "ok";
                    }

                    return jsonObj.getString("msg");
                } catch (Exception e) {
                    return "解绑失败";
                }
            }
        });
    }

    /**
     * The offline branch calls listener.onFail directly, so the listener must be non-null.
     */
    public void loginWithThirdParty(String openId, String loginType, String unionId, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            listener.onFail(null, ETApplication.getInstance().getString(R.string.account_network_error));
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            params.add(new BasicNameValuePair("method", "thirdPartyLogin"));
            params.add(new BasicNameValuePair("openId", openId));
            params.add(new BasicNameValuePair("loginType", normalizeLoginType(loginType)));
            // The union id falls back to the openId when empty; being a thirdPartyLogin request,
            // fullRequestParams keeps these three identity values.
            params.add(new BasicNameValuePair("unionId", !TextUtils.isEmpty(unionId) ? unionId : openId));
        } catch (Exception e) {
        }
        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int resultCode = jsonObj.getInt("code");
                    if (resultCode == 200) {
                        // Code 200 stores the session through finishLogin with a fresh UserInfo,
                        // returning "ok" or a failure text.
                        return finishLogin(jsonObj, null);
                    } else if (resultCode == 501) {
                        // Code 501 is returned as "501"; loginWithThirdPartyCode relies on this
                        // value.
                        return "501";
                    } else {
                        String resultMsg = jsonObj.getString("msg");
                        return resultMsg;
                    }
                } catch (Exception e) {
                }
                return "登录失败";
            }
        });
    }

    /**
     * The outer tag is used for every callback, including those from the follow-up login, and the
     * listener must be non-null.
     */
    public void loginWithThirdPartyCode(String code, final String productName, HttpModuleHandleListener listener) {
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            listener.onFail(null, ETApplication.getInstance().getString(R.string.account_network_error));
            return;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("method", "thirdPartyLoginByCode"));
        params.add(new BasicNameValuePair("code", code));
        params.add(new BasicNameValuePair("product", productName));
        handle("https://api.example/gdnserver/api.s?h=EngUserHandler", params, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object tag, Object obj) {
                // Anything other than a map, i.e. "ok" or a failure text from finishLogin or the
                // server, is passed straight to the caller.
                if (!(obj instanceof Map)) {
                    listener.onComplete(tag, obj);
                    return;
                }
                Map info = (Map) obj;
                String openId = String.valueOf(info.get("openId"));
                // String.valueOf turns a missing value into "null", so both "" and "null" count as
                // having no openId.
                if (TextUtils.isEmpty(openId) || "null".equals(openId)) {
                    listener.onFail(tag, "登录失败");
                } else {
                    // Retries with the returned openId and union id as a weixin login.
                    LoginManager.this.loginWithThirdParty(openId, "weixin", String.valueOf(info.get("unionId")), new HttpModuleHandleListener() {
                        @Override
                        public void onComplete(Object innerTag, Object result) {
                            // If the retry still answers "501", the caller gets the profile map
                            // from the first reply in its place, so it can go on to registration
                            // with those fields.
                            if ("501".equals(result))
                                result = info;
                            listener.onComplete(tag, result);
                        }

                        @Override
                        public void onFail(Object innerTag, String err) {
                            listener.onFail(tag, err);
                        }
                    });
                }
            }

            @Override
            public void onFail(Object tag, String err) {
                listener.onFail(tag, err);
            }
        }, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    int resultCode = jsonObj.getInt("code");
                    if (resultCode == 200) {
                        return finishLogin(jsonObj, null);
                    } else if (resultCode == 501) {
                        // Code 501 returns a map built from the wx-prefixed fields, with ""
                        // defaults and sex -1 when absent; its loginType is normalized, so "wx"
                        // becomes "weixin".
                        Map<String, Object> info = new HashMap<>();
                        info.put("code", "501");
                        info.put("openId", jsonObj.optString("wxOpenId", ""));
                        info.put("unionId", jsonObj.optString("wxUnionId", ""));
                        info.put("loginType", normalizeLoginType(jsonObj.optString("wxLoginType", "weixin")));
                        info.put("name", jsonObj.optString("wxName", ""));
                        info.put("sex", jsonObj.optInt("wxSex", -1));
                        info.put("city", jsonObj.optString("wxCity", ""));
                        info.put("province", jsonObj.optString("wxProvince", ""));
                        info.put("country", jsonObj.optString("wxCountry", ""));
                        info.put("headImgUrl", jsonObj.optString("wxHeadImgUrl", ""));
                        info.put("msg", jsonObj.optString("msg", ""));
                        return info;
                    } else {
                        // Other codes return the server's msg, or the fixed failure text when msg
                        // is missing.
                        String resultMsg = jsonObj.optString("msg", "登录失败");
                        return resultMsg;
                    }
                } catch (Exception e) {
                }
                return "登录失败";
            }
        });
    }

    public static String normalizeLoginType(String loginType) {
        // Only the exact lowercase "wx" changes; "WX" or null pass through as they are.
        return "wx".equals(loginType) ? "weixin" : loginType;
    }

    // Shared handling of a successful third-party login response.
    public final Object finishLogin(JSONObject jsonObj, UserInfo pendingLogin) throws Exception {
        // The encrypted userId string is kept for UserInfo's string id, while the decrypted value
        // becomes the numeric id.
        String encryptedUserId = jsonObj.getString("userId");
        String openId = EncryptUtil.decrypt(EncryptUtil.decodeBase64(jsonObj.getString("openId")));
        String loginType = normalizeLoginType(EncryptUtil.decrypt(EncryptUtil.decodeBase64(jsonObj.getString("loginType"))));

        // parseLong throws for a non-numeric decrypted id; the exception propagates to the calling
        // converter, which returns its failure text.
        long userId = Long.parseLong(EncryptUtil.decrypt(EncryptUtil.decodeBase64(encryptedUserId)));
        // The recommendation token is saved before the validity check below, so it is stored even
        // when this method then returns the failure text.
        SessionManager.saveRecommendationToken(String.valueOf(userId),
                jsonObj.optString("recommendationToken", ""),
                jsonObj.optLong("recommendationTokenExpires", 0));
        // Rejects an empty openId or loginType or an id of zero or less, e.g. a decrypted userId
        // of "0" returns the failure text.
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(loginType) || userId <= 0) {
            return "登录失败";
        }
        // Reusing pendingLogin keeps profile fields it already holds, such as sex or city, and
        // overwrites only the fields set below.
        UserInfo target = (pendingLogin != null) ? pendingLogin : new UserInfo();
        target.setOpenId(openId);
        target.setLoginType(loginType);
        target.setUserId(userId);
        target.setUserIdStr(encryptedUserId);
        target.setNickname(jsonObj.optString("name", ""));
        target.setHeadImgUrl(jsonObj.optString("headImgUrl", ""));
        target.setProduct(UserConfig.product);
        // VIP state defaults to false and 0 days when the reply omits it, and is saved both in
        // memory and in preferences.
        UserConfig.VIP_FLAG = jsonObj.optBoolean("isVip", false);
        UserConfig.VIP_EXPIRE_DAY = jsonObj.optInt("expireDays", 0);
        SuperDataMan.savePref("VIP_FLAG", UserConfig.VIP_FLAG);
        SuperDataMan.savePref("VIP_EXPIRE_DAY", UserConfig.VIP_EXPIRE_DAY);
        // Forest credential, keyed by userId
        savePref("zz_forest_token_" + userId, jsonObj.optString("forestToken", ""));
        // saveLoginUser writes the user and syncs UserConfig; unlike saveUserSession, no device
        // token upload runs on this path.
        saveLoginUser(target);
        return "ok";
    }
}
