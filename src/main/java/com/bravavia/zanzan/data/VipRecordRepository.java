/*
 * Runs two order queries through ZanzanDataMan.requestApi, each with a converter that turns the
 * JSON reply into a result object or null. Both record the session user id before the request and,
 * inside the converter, reject the reply unless the session still holds that same user and every
 * returned order belongs to that user with product "zanzan". Any parse failure or failed check
 * yields null rather than an exception. The repository itself is a lazily created, synchronized
 * singleton.
 */
package com.bravavia.zanzan.data;

import com.google.gson.Gson;
import com.tormevex.base.ETMan;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.ebase.data.OrderStatusBean;

import java.util.List;
import java.util.Map;

import login.UserInfo;
import login.LoginManager;
import recharge.RechargeRecord;
import recharge.VipRecordResponse;

import org.json.JSONObject;

/**
 * 订单记录查询
 */
public class VipRecordRepository extends SuperDataMan {

    public static VipRecordRepository instance;

    public static synchronized VipRecordRepository getInstance() {
        if (instance == null) {
            instance = new VipRecordRepository();
        }
        return instance;
    }

    public void queryOrdersByOpenIdAndProduct(final String openId, final String packageType, HttpModuleHandleListener listener) {
        // Captured before the request so the converter can tell whether the user changed while the
        // call was in flight.
        final String currentUserId = SessionManager.getUserId();
        Map<String, String> params = ZanzanDataMan.buildLoginParams(openId, packageType);
        ZanzanDataMan.getInstance().requestApi("QueryListOrderByOpenIdAndProductAndStatus", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    VipRecordResponse response = new Gson().fromJson(json, VipRecordResponse.class);
                    // A missing body or any code other than 200 yields null.
                    if (response == null || response.getCode() != 200) {
                        return null;
                    }
                    // 请求期间用户未切换
                    if (currentUserId == null || !currentUserId.equals(SessionManager.getUserId())) {
                        return null;
                    }
                    // A null record list is rejected, but an empty one passes the loop below and
                    // the response is returned.
                    List<RechargeRecord> records = response.getRecords();
                    if (records == null) {
                        return null;
                    }
                    // 每条记录都须属于当前用户且产品为 zanzan
                    for (RechargeRecord record : records) {
                        // One record with another product or user rejects the whole response; the
                        // record's userId is compared in string form, so 42 matches "42".
                        if (record == null || !"zanzan".equals(record.getProduct()) || !currentUserId.equals(String.valueOf(record.getUserId()))) {
                            return null;
                        }
                    }
                    return response;
                } catch (Exception e) {
                    return null;
                }
            }
        });
    }

    public void queryOrderById(final String orderId, HttpModuleHandleListener listener) {
        UserInfo user = LoginManager.getInstance().getLoginUser();
        final String currentUserId = SessionManager.getUserId();
        // With no logged-in user, empty strings are sent for the open id and login type.
        Map<String, String> params = ZanzanDataMan.buildLoginParams(user == null ? "" : user.getOpenId(), user == null ? "" : user.getLoginType());
        params.put("orderId", orderId);
        ZanzanDataMan.getInstance().requestApi("QueryEngOrderByIdHandler", params, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    JSONObject root = new JSONObject(json);
                    JSONObject data = root.optJSONObject("datas");
                    if (root.optInt("code") != 200 || data == null) {
                        return null;
                    }
                    // Unlike the list query, an empty captured user id is rejected here too.
                    if (currentUserId == null || currentUserId.isEmpty() || !currentUserId.equals(SessionManager.getUserId())) {
                        return null;
                    }
                    // The order must match the requested id as well as the user and product;
                    // optString reads a missing field as an empty string, which cannot equal the
                    // non-empty user id.
                    if (!currentUserId.equals(data.optString("userId"))
                            || !orderId.equals(data.optString("id"))
                            || !"zanzan".equals(data.optString("product"))) {
                        return null;
                    }
                    // Only the datas object is deserialized, into OrderStatusBean.DatasBean, with
                    // the Gson instance supplied by ETMan.
                    return ETMan.getMananger().getGson().fromJson(data.toString(), OrderStatusBean.DatasBean.class);
                } catch (Exception e) {
                    return null;
                }
            }
        });
    }
}
