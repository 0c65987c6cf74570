/*
 * Sends each analytics event to two sinks: StatGraph.doPageStat with a parameter map, and
 * MobclickAgent.onEvent. Every sendBehaviourLog overload drops a call with a null context or empty
 * key, and prefixes the key with UserConfig.product. getHashMap builds the parameter map from the
 * stored login user, SuperDataMan request fields and SwUrlGenerator values. The overload without a
 * value sends the shared valueMap, so callers first call getValueMap, fill the map it returns,
 * then send.
 */
package com.tormevex.base.util;

import android.content.Context;
import android.text.TextUtils;

import com.tormevex.base.ETApplication;
import com.tormevex.base.ETMan;
import com.tormevex.base.MyHashMap;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.http.SwUrlGenerator;
import com.tormevex.stat.graph.StatGraph;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class BehaviourLogUtils {
	/**
	 * One static map reused by every caller; its contents are emptied on each getValueMap call.
	 */
	private static MyHashMap<String ,String> valueMap = new MyHashMap<String, String>();

	/**
	 * ctx is not read here, and the generator is built from the application instance. Later putAll
	 * calls overwrite same-named keys from earlier sources.
	 */
	public static HashMap<String, Object> getHashMap(Context ctx) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		map.put("login_user", SuperDataMan.getPref("login_user_v2", ""));

		 new SuperDataMan().fullRequestParams(map);
		
		SwUrlGenerator swUrlGenerator = new SwUrlGenerator(ETApplication.getInstance());
		swUrlGenerator.generateParams();
		map.putAll(swUrlGenerator.getKeyValues());

		return map;
	}

	public static MyHashMap<String, String> getValueMap() {
		valueMap.clear();
		return valueMap;
	}

	/**
	 * 發送統計log
	 */
	public static void sendBehaviourLog(Context ctx, String key, String value) {
		if(ctx == null || TextUtils.isEmpty(key)){
			return ;
		}
		if (TextUtils.isEmpty(value)) {
			// An empty or null value is sent as the text "null", so both sinks receive a non-empty
			// value.
			value = "null";
		}
		// For example, a product prefix "p" and key "_open" give the event key "p_open".
		key = UserConfig.product + key;
        StatGraph.doPageStat(ctx,key,value,getHashMap(ctx));
        MobclickAgent.onEvent(ctx, key, value);
	}

	/**
	 * 发送统计log
	 */
	public static void sendBehaviourLog(Context ctx, String key) {

		if(ctx == null || TextUtils.isEmpty(key)){
			return ;
		}

		key = UserConfig.product + key;

		// Whatever valueMap holds at this moment is serialised by Gson and sent as the value.
		StatGraph.doPageStat(ctx,key,ETMan.getMananger().getGson().toJson(valueMap),getHashMap(ctx));
		MobclickAgent.onEvent(ctx, key);
	}

	public static HashMap<String, Object> getHashMap(Context ctx,Map<String, String> kv) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("login_user", SuperDataMan.getPref("login_user_v2", ""));
		new SuperDataMan().fullRequestParams(map);

		SwUrlGenerator swUrlGenerator = new SwUrlGenerator(ETApplication.getInstance());
		swUrlGenerator.generateParams();
		map.putAll(swUrlGenerator.getKeyValues());

		// kv is added last, so its entries override any common parameter of the same name.
		map.putAll(kv);

		return map;
	}

	/**
	 * 发送统计log
	 */
	public static void sendBehaviourLog(Context ctx, String key,
										Map<String, String> kv) {

		// A null kv is rejected because both the JSON text and getHashMap(ctx, kv) need it.
		if(ctx == null || TextUtils.isEmpty(key) || kv == null){
			return ;
		}

		key = UserConfig.product + key;

        String jsonStr=ETMan.getMananger().getGson().toJson(kv);
        StatGraph.doPageStat(ctx,key,jsonStr,getHashMap(ctx,kv));
		MobclickAgent.onEvent(ctx, key, jsonStr + "===" + ETMan.getMananger().getGson().toJson(kv));
	}
}
