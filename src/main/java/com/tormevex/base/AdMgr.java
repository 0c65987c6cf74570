/*
 * Keeps ad slot configurations: it fetches them from a slot API when the device is online, stores
 * the parsed list as JSON in a preference under "tata_ad_configs", and answers per-page lookups
 * from that cache. Each public getter passes a position key to loadCacheSlot, which re-reads and
 * re-parses the whole cached list and matches the key after getRealSlotId appends product and
 * version. The getter then returns the matching Slot's toPos() result. Lookups work before any
 * fetch has succeeded because a miss yields a Slot with a built-in position string. One shared
 * instance comes from getAdMgr.
 */
package com.tormevex.base;

import android.text.TextUtils;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.util.AndroidUtils;
import com.tormevex.base.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdMgr extends SuperDataMan {

    /**
     * These bare keys are never compared as-is: getRealSlotId appends product and version first,
     * so a slot configured for a different product or version does not match.
     */
    public static final String TATA_INDEX_POSITION_KEY = "tataindex"; //内容首页
    public static final String LISTEN_FILE_POSITION_KEY = "listenfile"; //音频
    public static final String YINGWEN_INDEX_POSITION_KEY = "yingwenindex"; //英文主页
    public static final String RADIO_INDEX_POSITION_KEY = "radioindex"; //广播主页
    public static final String DUOTING_INDEX_POSITION_KEY = "duotingindex"; //多听主页
    public static final String SHUANGYU_INDEX_POSITION_KEY = "shuangyuindex"; //双语主页

    public static final String RADIO_LIST_POSITION_KEY = "radiolist";//广播列表
    public static final String LISTENCATEGORY_FILE_POSITION_KEY = "listencategory";//首页分类预留广告位
    public static final String SPLASH_POSITION_KEY = "splash";
    public static final String TATA_FAMILY_POSITION_KEY = "tatafamily";//产品家族
    public static final String OPENSOURCE_POSITION_KEY = "opensource";//开源
    public static final String SHELF_POSITION_KEY = "shelf";//书城
    public static final String SOURCE_POSITION_KEY = "source";//资讯
    public static final String BANNER_POSITION_KEY = "banner";//SVIP banner
    public static final String BANNER_BIG_POSITION_KEY = "bigbanner"; //SVIP 横幅大图
    public static final String CATEGORY_POSITION_KEY = "category";//分类
    public static final String TATA_DISCOVERY_POSITION_KEY = "discovery";//发现
    public static final String SHELF2_POSITION_KEY = "shelf2";//书架
    public static final String HONGBAO_POSITION_KEY = "hongbao";//红包奖励
    public static final String SEARCH_POSITION_KEY = "search";//搜索页
    public static final String STATE_POSITION_KEY = "statement";
    public static final String SWITCH_POSITION_KEY = "switch";//交换的广告
    public static final String STATKEY_POSITION_KEY = "statkey";//统计的广告


    private static AdMgr adMgr;

    /**
     * The instance is created on the first call; synchronized so that concurrent first calls still
     * share one instance.
     */
    public static synchronized AdMgr getAdMgr() {
        if (adMgr == null) {
            adMgr = new AdMgr();
        }
        return adMgr;
    }

    /**
     * Builds the name a cached Slot must carry, e.g. slot "splash" with product "p" and version 12
     * gives "splash-p-12"; loadCacheSlot compares it ignoring case.
     */
    private String getRealSlotId(String slotid) {
        return slotid + "-" + UserConfig.product + "-" + UserConfig.verCode;
    }

    /**
     * A missing or empty preference yields an empty list. The stored JSON is a bare array, so it
     * is parsed to a List and wrapped in a map under "datas" to go through the same reflective
     * filler that reads the server's map in loadAdConfigsFromServer.
     */
    private List<Slot> loadCacheAdConfigs() {
        String json = SuperDataMan.getPref("tata_ad_configs", "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        } else {
            List list = ETMan.getMananger().getGson().fromJson(json, List.class);
            Map<String, Object> map = new HashMap<>();
            map.put("datas", list);
            return ReflectionUtil.fillMapByReflect(Slot.class, map);
        }
    }

    /**
     * Parses the full cache on every call, so each getter costs one preference read and one JSON
     * parse. The first Slot whose name matches wins; with no match, including an empty cache, a
     * new Slot carrying the position string set below is returned.
     */
    public Slot loadCacheSlot(String slotid) {
        List<Slot> slots = loadCacheAdConfigs();
        for (Slot slot : slots) {
            if (slot.getName().equalsIgnoreCase(getRealSlotId(slotid))) {
                return slot;
            }
        }
        Slot slot = new Slot();
        // This default is what every getter returns until a matching slot has been cached.
        slot.setPos("2,5,9,15,30,45");
        return slot;
    }

    /**
     * When no network is connected it returns without calling the listener at all. Otherwise the
     * request goes through the inherited handle, and the converter both parses the reply and
     * overwrites the cache, so later lookups see the new slots.
     */
    public void loadAdConfigsFromServer(final HttpModuleHandleListener listener) {
        boolean isConnect = AndroidUtils.isNetworkConnected(ETApplication.getInstance());
        if (!isConnect) {
            return;
        }
        // The query carries the same version and product values that getRealSlotId builds into
        // slot names.
        String url = "https://api.example/slotapi/api.s" + "?h=QuerySlotConfigHandler&ver=" + UserConfig.verCode + "&pr=" + UserConfig.product;
        Object map = new Object();
        handle(url, map, listener, new IHttpJsonConvert() {

            @Override
            public Object convert(String o) {
                List<Slot> adInfos = new ArrayList<Slot>();
                // Any parse or reflection failure is swallowed: the cache keeps its previous
                // contents and the converter returns whatever list was built, empty if parsing
                // failed.
                try {
                    Map<String, Object> jsonMap = ETMan.getMananger().getGson().fromJson(o, HashMap.class);
                    adInfos = ReflectionUtil.fillMapByReflect(Slot.class, jsonMap);
                    // A null fill result leaves the previous cache untouched instead of
                    // overwriting it.
                    if (adInfos != null) {
                        saveAdConfigs(adInfos);
                    }
                } catch (Exception e) {
                }
                return adInfos;
            }
        });
    }

    /**
     * Replaces the whole cached list in one preference write; loadCacheAdConfigs expects exactly
     * this JSON array form.
     */
    public void saveAdConfigs(List<Slot> adInfos) {
        String json = ETMan.getMananger().getGson().toJson(adInfos);
        SuperDataMan.savePref("tata_ad_configs", json);
    }

    /**
     * Each position getter in this class has this shape: look up its key through loadCacheSlot,
     * return toPos() of the slot, and fall back to an empty list only for a null slot.
     */
    public List<Integer> getTataIndexPos() {
        Slot slot = loadCacheSlot(TATA_INDEX_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }


    public List<Integer> getYingWenIndexPos() {
        Slot slot = loadCacheSlot(YINGWEN_INDEX_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }

    public List<Integer> getRadioIndexPos() {
        Slot slot = loadCacheSlot(RADIO_INDEX_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }

    public List<Integer> getDuotingIndexPos() {
        Slot slot = loadCacheSlot(DUOTING_INDEX_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }

    public List<Integer> getShuangyuIndexPos() {
        Slot slot = loadCacheSlot(SHUANGYU_INDEX_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }

    public List<Integer> getRadioListPos() {
        Slot slot = loadCacheSlot(RADIO_LIST_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }

    public List<Integer> getListenFile() {
        Slot slot = loadCacheSlot(LISTEN_FILE_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }

    public List<Integer> getOpenSourceKey() {
        Slot slot = loadCacheSlot(OPENSOURCE_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }

    public List<Integer> getTataFamily() {
        Slot slot = loadCacheSlot(TATA_FAMILY_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }

    public List<Integer> getListenCategory() {
        Slot slot = loadCacheSlot(LISTENCATEGORY_FILE_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }

        return slot.toPos();
    }

    public List<Integer> getSplash() {
        Slot slot = loadCacheSlot(SPLASH_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getShelf() {
        Slot slot = loadCacheSlot(SHELF_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getSourceKey() {
        Slot slot = loadCacheSlot(SOURCE_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getBanner() {
        Slot slot = loadCacheSlot(BANNER_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }


    /**
     * Banner and big banner use separate keys, so their positions are configured and matched
     * independently.
     */
    public List<Integer> getBannerBig() {
        Slot slot = loadCacheSlot(BANNER_BIG_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getCategory() {
        Slot slot = loadCacheSlot(CATEGORY_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getDiscovery() {
        Slot slot = loadCacheSlot(TATA_DISCOVERY_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getShelf2() {
        Slot slot = loadCacheSlot(SHELF2_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getHongbao() {
        Slot slot = loadCacheSlot(HONGBAO_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getSearch() {
        Slot slot = loadCacheSlot(SEARCH_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getStatementKey() {
        Slot slot = loadCacheSlot(STATE_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    public List<Integer> getSwitchKey() {
        Slot slot = loadCacheSlot(SWITCH_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }

    /**
     * Like every getter above, with no matching cached slot this returns the default positions
     * supplied by loadCacheSlot.
     */
    public List<Integer> getStatKey() {
        Slot slot = loadCacheSlot(STATKEY_POSITION_KEY);
        if (slot == null) {
            return new ArrayList<>();
        }
        return slot.toPos();
    }
}
