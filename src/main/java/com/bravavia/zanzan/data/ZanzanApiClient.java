/*
 * Builds and sends this app's server requests. Each public method puts its arguments either into
 * the query string, escaped through urlEncode, or into a form map. It then passes the URL, the
 * map, the listener and a JSON converter to the handle method inherited from SuperDataMan. The
 * converter decides what reaches the listener: typedConverter yields a parsed object only when its
 * code is 200, listConverter builds a list through ReflectionUtil, and inline converters return a
 * raw HashMap, its "datas" entry, or a fallback value. Two calls go through
 * ZanzanDataMan.requestApi instead, and the recommendation calls add values read from
 * SessionManager.
 */
package com.bravavia.zanzan.data;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormevex.base.ETMan;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.IHttpJsonConvert;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.util.EncryptUtil;
import com.tormevex.base.util.ReflectionUtil;
import com.tormevex.ebase.data.OrderBean;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every request method here is fire-and-forget. None of them returns a value, and results come
 * back only through the HttpModuleHandleListener, after the chosen converter has run.
 */
public class ZanzanApiClient extends SuperDataMan {

    /**
     * Shared instance, created lazily by getInstance and null until the first call. It is public
     * and not final, so other code can read or replace it directly.
     */
    public static ZanzanApiClient step_instance;
    /**
     * One Gson used by typedConverter and the recommendation feed converter. Most other converters
     * parse with ETMan's Gson instead, and reportPlaybackEvent builds a fresh one.
     */
    public static final Gson GSON = new Gson();

    /**
     * The constructor is public, so code can create instances besides the cached one.
     * createLongTimeoutInstance does this through an anonymous subclass.
     */
    public ZanzanApiClient() {
    }

    /**
     * Synchronized, so two threads racing on first use cannot each create and store a separate
     * instance. Every later call returns the cached object.
     */
    public static synchronized ZanzanApiClient getInstance() {
        if (step_instance == null) {
            step_instance = new ZanzanApiClient();
        }
        return step_instance;
    }

    /**
     * Accessor for the static GSON. Converters call it instead of creating their own Gson, so they
     * share one configuration.
     */
    public static Gson getSharedGson() {
        return GSON;
    }

    /**
     * Returns a new, uncached object on each call, separate from step_instance. It only overrides
     * the superclass's requestTimeoutMillis to report 15000 milliseconds.
     */
    public static ZanzanApiClient createLongTimeoutInstance() {
        return new ZanzanApiClient() {
            @Override
            public int requestTimeoutMillis() {
                return 15000;
            }
        };
    }

    /**
     * All fields go in the form map as given, with no null substitution, unlike saveFeedback.
     * dailyMin becomes its decimal text, so 20 is sent as "20".
     */
    public void saveOnboarding(String babyId, String ageTier, String goals, String interests, String scenes,
                               String forms, String baseLevel, String enLevel, int dailyMin,
                               HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("ageTier", ageTier);
        map.put("goals", goals);
        map.put("interests", interests);
        map.put("scenes", scenes);
        map.put("forms", forms);
        map.put("baseLevel", baseLevel);
        map.put("enLevel", enLevel);
        map.put("dailyMin", String.valueOf(dailyMin));
        // With typedConverter(ApiResponse.class), the converter yields null for any code other
        // than 200 and for any parse failure.
        handle("https://api.kidsapp.example/gdnserver/api.s?h=OnboardSaveHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * The URL is built in a StringBuilder. addPlay true appends "&addPlay=1" and false appends
     * nothing, so this sends the same request as loadDramaDetail.
     */
    public void fetchDramaDetail(String dramaId, boolean addPlay, HttpModuleHandleListener listener) {
        handle(new StringBuilder()
                .append("https://api.kidsapp.example/gdnserver/api.s?h=DramaDetailHandler&dramaId=")
                .append(urlEncode(dramaId))
                .append(addPlay ? "&addPlay=1" : "").toString(),
               new HashMap<String, String>(), listener, typedConverter(DramaDetailResponse.class));
    }

    /**
     * The three limits are ints sent as decimal strings. sleepStart and sleepEnd pass through
     * verbatim, so their format is whatever the caller supplies.
     */
    public void saveParentControl(String babyId, int dailyLimit, int singleLimit, int restRemind,
                                  String sleepStart, String sleepEnd, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("dailyLimit", String.valueOf(dailyLimit));
        map.put("singleLimit", String.valueOf(singleLimit));
        map.put("restRemind", String.valueOf(restRemind));
        map.put("sleepStart", sleepStart);
        map.put("sleepEnd", sleepEnd);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=ParentControlSaveHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * The converter returns the whole response as a raw HashMap, with no code check. Gson stores
     * JSON numbers in such maps as Double, so 3 is read back as 3.0. A parse failure yields null.
     */
    public void fetchGrowthCenter(String babyId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=GrowthCenterHandler&babyId=" + urlEncode(babyId),
               new HashMap<String, String>(), listener, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            return ETMan.getMananger().getGson().fromJson(json, HashMap.class);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });
    }

    /**
     * Seven word fields are sent as a form map. Null strings are put into the map as null values,
     * not replaced with "".
     */
    public void saveWordBook(String babyId, String wordType, String wordKey, String wordText, String phonetic,
                             String meaning, String videoDigest, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("wordType", wordType);
        map.put("wordKey", wordKey);
        map.put("wordText", wordText);
        map.put("phonetic", phonetic);
        map.put("meaning", meaning);
        map.put("videoDigest", videoDigest);
        // This write goes through UsageCounter.wrapListener keyed by babyId. So do the interaction
        // submit, checkin, lesson completion, StoreItem redeem and history save; the other writes
        // pass the listener unwrapped.
        handle("https://api.kidsapp.example/gdnserver/api.s?h=WordBookSaveHandler", map,
               UsageCounter.wrapListener(babyId, listener), typedConverter(ApiResponse.class));
    }

    /**
     * Takes no parameters and posts an empty map. The response goes through the same raw-map
     * converter as fetchGrowthCenter, with no code check.
     */
    public void fetchGrowthExpWays(HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=GrowthExpWayHandler", new HashMap<String, String>(),
               listener, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            return ETMan.getMananger().getGson().fromJson(json, HashMap.class);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });
    }

    /**
     * page and size are appended as plain integers. Only keyword is escaped, so a keyword of "a b"
     * is sent as "a+b".
     */
    public void search(String keyword, int page, int size, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=SearchHandler&keyword=" + urlEncode(keyword)
                + "&page=" + page + "&size=" + size, new HashMap<String, String>(), listener,
               new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            // Keeps only the "datas" entry. If the key is missing, get returns
                            // null. If the body parses to null, for example an empty string, the
                            // cast-and-get throws and the catch below applies.
                            return ((Map) ETMan.getMananger().getGson().fromJson(json, HashMap.class)).get("datas");
                        } catch (Exception e) {
                            // On any failure the listener's value is an empty ArrayList, not null,
                            // so callers can iterate it without a null check.
                            return new ArrayList<>();
                        }
                    }
                });
    }

    /**
     * babyId and periodType are always present in the URL, and null values are sent as empty
     * parameters through urlEncode.
     */
    public void fetchGrowthReport(String babyId, String periodType, String periodKey,
                                  HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=GrowthReportHandler&babyId=" + urlEncode(babyId)
                + "&periodType=" + urlEncode(periodType);
        // periodKey is added only when it is non-null and non-empty. For example, periodType
        // "week" with periodKey "" produces a URL ending in "&periodType=week".
        handle(periodKey != null && periodKey.length() > 0 ? url + "&periodKey=" + urlEncode(periodKey) : url,
               new HashMap<String, String>(), listener, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            return ETMan.getMananger().getGson().fromJson(json, HashMap.class);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });
    }

    /**
     * phone is posted as the only form field. The reply is typed as ApiResponse, so only a code of
     * 200 yields a value.
     */
    public void sendCode(String phone, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("phone", phone);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=SendCodeHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Read counterpart of saveParentControl. babyId travels in the query string, and the reply is
     * typed as ControlResponse.
     */
    public void fetchParentControl(String babyId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=ParentControlGetHandler&babyId=" + urlEncode(babyId),
               new HashMap<String, String>(), listener, typedConverter(ControlResponse.class));
    }

    /**
     * A null themes value is replaced with "", so the themes field is always present. An empty
     * string therefore stands for an empty list.
     */
    public void setBlockThemes(String babyId, String themes, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("themes", themes == null ? "" : themes);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=BlockThemeSetHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * bookId is escaped into the URL, and the reply is parsed directly as BookDetail.
     */
    public void fetchReadingDetail(String bookId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=ReadingDetailHandler&bookId=" + urlEncode(bookId),
               new HashMap<String, String>(), listener, typedConverter(BookDetail.class));
    }

    /**
     * FavoriteHandler also serves toggleFavorite, checkFavorite and fetchFavorites. The "action"
     * field selects the operation, here "set", with faved sent as "1" or "0".
     */
    public void setFavorite(String babyId, String contentType, String contentId, boolean faved,
                            HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("action", "set");
        map.put("babyId", babyId);
        map.put("contentType", contentType);
        map.put("contentId", contentId);
        map.put("faved", faved ? "1" : "0");
        handle("https://api.kidsapp.example/gdnserver/api.s?h=FavoriteHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * limit is appended unescaped as an int. The reply is typed as CoinResponse.
     */
    public void fetchStoreBalance(String babyId, int limit, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=StoreBalanceHandler&babyId=" + urlEncode(babyId)
                + "&limit=" + limit, new HashMap<String, String>(), listener,
               typedConverter(CoinResponse.class));
    }

    /**
     * Every field is replaced with "" when null, so the server always receives all five keys.
     */
    public void saveFeedback(String userId, String babyId, String content, String contact, String device,
                             HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId == null ? "" : userId);
        map.put("babyId", babyId == null ? "" : babyId);
        map.put("content", content == null ? "" : content);
        map.put("contact", contact == null ? "" : contact);
        map.put("device", device == null ? "" : device);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=FeedbackSaveHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Without a category, meaning null or empty, the bare handler URL is used. Otherwise
     * "&category=" is appended with the escaped value.
     */
    public void fetchStoreGoods(String category, HttpModuleHandleListener listener) {
        handle(category != null && category.length() > 0
                        ? "https://api.kidsapp.example/gdnserver/api.s?h=StoreGoodsHandler&category=" + urlEncode(category)
                        : "https://api.kidsapp.example/gdnserver/api.s?h=StoreGoodsHandler",
               new HashMap<String, String>(), listener, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            // Raw map with no code check. The listener sees the whole response,
                            // including any error code, and null only when parsing throws.
                            return ETMan.getMananger().getGson().fromJson(json, HashMap.class);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });
    }

    /**
     * interactionId is a long sent as its decimal text, and answer is passed as given.
     */
    public void submitInteraction(String babyId, long interactionId, String answer,
                                  HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("interactionId", String.valueOf(interactionId));
        map.put("answer", answer);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=InteractionSubmitHandler", map,
               UsageCounter.wrapListener(babyId, listener), typedConverter(ApiResponse.class));
    }

    /**
     * The reply shares the FrameInventoryResponse type with useStoreItem's reply.
     */
    public void fetchStoreInventory(String babyId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=StoreInventoryHandler&babyId=" + urlEncode(babyId),
               new HashMap<String, String>(), listener, typedConverter(FrameInventoryResponse.class));
    }

    /**
     * Both ids are form fields. The reply is typed as ApiResponse.
     */
    public void switchBaby(String userId, String babyId, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("babyId", babyId);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=BabySwitchHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Uses the same URL as fetchTopicDetail but keeps only the "datas" entry, falling back to an
     * empty list on failure, instead of a typed TopicResponse.
     */
    public void fetchTopicDetailItems(String topicId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=TopicDetailHandler&topicId=" + urlEncode(topicId),
               new HashMap<String, String>(), listener, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            return ((Map) ETMan.getMananger().getGson().fromJson(json, HashMap.class)).get("datas");
                        } catch (Exception e) {
                            return new ArrayList<>();
                        }
                    }
                });
    }

    /**
     * Posts to BlockThemeHandler with action "toggle" and one theme. setBlockThemes uses the
     * separate BlockThemeSetHandler with a whole themes string.
     */
    public void toggleBlockTheme(String babyId, String theme, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("action", "toggle");
        map.put("babyId", babyId);
        map.put("theme", theme);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=BlockThemeHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * babyId is omitted entirely when null or empty, rather than sent as an empty parameter.
     */
    public void fetchHome(String babyId, HttpModuleHandleListener listener) {
        handle(babyId != null && babyId.length() > 0
                        ? "https://api.kidsapp.example/gdnserver/api.s?h=HomeHandler&babyId=" + urlEncode(babyId)
                        : "https://api.kidsapp.example/gdnserver/api.s?h=HomeHandler",
               new HashMap<String, String>(), listener, typedConverter(HomeResponse.class));
    }

    /**
     * Same handler and fields as setFavorite but with action "toggle" and no faved value.
     */
    public void toggleFavorite(String babyId, String contentType, String contentId,
                               HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("action", "toggle");
        map.put("babyId", babyId);
        map.put("contentType", contentType);
        map.put("contentId", contentId);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=FavoriteHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Convenience overload that passes cat as null, so the URL carries no "&cat" parameter.
     */
    public void fetchHomeMore(String code, String babyId, HttpModuleHandleListener listener) {
        fetchHomeMore(code, null, babyId, listener);
    }

    /**
     * Typed counterpart of fetchTopicDetailItems. It uses the same URL and yields a TopicResponse
     * only when the code is 200.
     */
    public void fetchTopicDetail(String topicId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=TopicDetailHandler&topicId=" + urlEncode(topicId),
               new HashMap<String, String>(), listener, typedConverter(TopicResponse.class));
    }

    /**
     * code is always appended, and null is sent as empty. cat and babyId are each optional. For
     * example, code "new", cat null and babyId "b1" produce "...&code=new&babyId=b1".
     */
    public void fetchHomeMore(String code, String cat, String babyId, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=HomeMoreHandler&code=" + urlEncode(code);
        if (cat != null && cat.length() > 0) {
            url = url + "&cat=" + urlEncode(cat);
        }
        handle(babyId != null && babyId.length() > 0 ? url + "&babyId=" + urlEncode(babyId) : url,
               new HashMap<String, String>(), listener, typedConverter(BannerResponse.class));
    }

    /**
     * inventoryId is a long sent as text. The reply is parsed as FrameInventoryResponse, like
     * fetchStoreInventory.
     */
    public void useStoreItem(String babyId, long inventoryId, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("inventoryId", String.valueOf(inventoryId));
        handle("https://api.kidsapp.example/gdnserver/api.s?h=StoreUseItemHandler", map, listener,
               typedConverter(FrameInventoryResponse.class));
    }

    /**
     * The "datas"-only converter returns an empty list on failure, so a failed request looks like
     * no hot words.
     */
    public void fetchHotWords(int limit, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=HotWordHandler&limit=" + limit,
               new HashMap<String, String>(), listener, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            return ((Map) ETMan.getMananger().getGson().fromJson(json, HashMap.class)).get("datas");
                        } catch (Exception e) {
                            return new ArrayList<>();
                        }
                    }
                });
    }

    /**
     * Parses the response into the given type and only passes it on when its getCode() is 200.
     */
    public final IHttpJsonConvert typedConverter(final Class<?> type) {
        // A new converter is created on each call. The Class argument is captured, so one client
        // serves every response type.
        return new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    // Parses with the shared GSON. A null or empty body gives a null result, and
                    // the getCode call below then throws, which is caught and yields null.
                    Object result = ZanzanApiClient.getSharedGson().fromJson(json, type);
                    // The type must expose a public no-argument getCode. Otherwise the
                    // NoSuchMethodException is caught and the converter yields null for every
                    // response.
                    Object code = type.getMethod("getCode").invoke(result);
                    // The Number cast accepts Integer, Long or Double codes. A code of 200 passes;
                    // 401 or a null code falls through to null. A non-numeric code throws
                    // ClassCastException, which is caught.
                    if (code != null && ((Number) code).intValue() == 200) {
                        return result;
                    }
                } catch (Exception e) {
                    // parse or reflection failure: treated as no result
                }
                return null;
            }
        };
    }

    /**
     * Posts userId and deviceId. The reply is typed as ApiResponse.
     */
    public void kickDevice(String userId, String deviceId, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("deviceId", deviceId);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=DeviceKickHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Uses the same handler and reply type as fetchChannelEntry for a channel other than "story"
     * or "theatre", but without a channel check.
     */
    public void fetchEnglishEntry(HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=ZzEnglishEntryHandler", new HashMap<String, String>(),
               listener, typedConverter(CategoryResponse.class));
    }

    /**
     * All five filters are always appended, and null values are sent as empty parameters. limit is
     * fixed at 200.
     */
    public void fetchLibrary(String catKey, String cat, String type, String sort, String age,
                             HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=LibraryHandler&catKey=" + urlEncode(catKey)
                + "&cat=" + urlEncode(cat) + "&type=" + urlEncode(type) + "&sort=" + urlEncode(sort)
                + "&age=" + urlEncode(age) + "&limit=200", new HashMap<String, String>(), listener,
               typedConverter(RecommendationPage.class));
    }

    /**
     * Offset paging with a fixed limit of 100. Callers advance offset themselves, for example 0,
     * 100, 200.
     */
    public void fetchEnglishEntryItems(String entry, int offset, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=ZzEnglishEntryHandler&entry=" + urlEncode(entry)
                + "&offset=" + offset + "&limit=100", new HashMap<String, String>(), listener,
               typedConverter(RecommendationPage.class));
    }

    /**
     * Takes no parameters. The reply is typed as ItemListResponse.
     */
    public void fetchLibraryCats(HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=LibraryCatsHandler", new HashMap<String, String>(),
               listener, typedConverter(ItemListResponse.class));
    }

    /**
     * Like fetchLibrary but with offset paging and a fixed limit of 100. Every parameter is always
     * present.
     */
    public void fetchZzLibrary(String channel, String type, String age, int offset,
                               HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=ZzLibraryHandler&channel=" + urlEncode(channel)
                + "&type=" + urlEncode(type) + "&age=" + urlEncode(age) + "&offset=" + offset + "&limit=100",
               new HashMap<String, String>(), listener, typedConverter(RecommendationPage.class));
    }

    /**
     * cat is optional, limit is mandatory, and the reply becomes an AudioStory list through
     * listConverter.
     */
    public void fetchAudioList(String cat, int limit, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=AudioListHandler&limit=" + limit;
        handle(cat != null && cat.length() > 0 ? url + "&cat=" + urlEncode(cat) : url,
               new HashMap<String, String>(), listener, listConverter(AudioStory.class));
    }

    /**
     * "story" selects ZzStoryEntryHandler and "theatre" selects ZzTheatreEntryHandler. Any other
     * value, including null, selects the English handler. Calling equals on the literal keeps a
     * null channel from throwing.
     */
    public void fetchChannelEntry(String channel, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=" + ("story".equals(channel) ? "ZzStoryEntryHandler"
                        : "theatre".equals(channel) ? "ZzTheatreEntryHandler" : "ZzEnglishEntryHandler"),
               new HashMap<String, String>(), listener, typedConverter(CategoryResponse.class));
    }

    /**
     * userId is escaped into the URL. The reply is typed as BabyListResponse.
     */
    public void fetchBabyList(String userId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=BabyListHandler&userId=" + urlEncode(userId),
               new HashMap<String, String>(), listener, typedConverter(BabyListResponse.class));
    }

    /**
     * The handler is chosen the same way as in fetchChannelEntry, with entry, offset and a fixed
     * limit of 100 appended after it.
     */
    public void fetchChannelEntryItems(String channel, String entry, int offset, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=" + ("story".equals(channel) ? "ZzStoryEntryHandler"
                        : "theatre".equals(channel) ? "ZzTheatreEntryHandler" : "ZzEnglishEntryHandler")
                        + "&entry=" + urlEncode(entry) + "&offset=" + offset + "&limit=100",
               new HashMap<String, String>(), listener, typedConverter(RecommendationPage.class));
    }

    /**
     * Fills a list of the given type from the response map; yields an empty list on failure.
     */
    public final IHttpJsonConvert listConverter(final Class<?> type) {
        // A new converter is created per call and captures the element type.
        return new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                // Created before the try so it can serve as the fallback. It is returned only when
                // parsing or list building throws.
                ArrayList list = new ArrayList<>();
                try {
                    Map map = ETMan.getMananger().getGson().fromJson(json, HashMap.class);
                    // Returns whatever ReflectionUtil.fillMapByReflect builds from the type and
                    // the response map. No code check happens here.
                    return ReflectionUtil.fillMapByReflect(type, map);
                } catch (Exception e) {
                    return list;
                }
            }
        };
    }

    /**
     * Same shape as fetchAudioList, with Course as the element type.
     */
    public void fetchCourseList(String cat, int limit, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=CourseListHandler&limit=" + limit;
        handle(cat != null && cat.length() > 0 ? url + "&cat=" + urlEncode(cat) : url,
               new HashMap<String, String>(), listener, listConverter(Course.class));
    }

    /**
     * Lists devices for userId. The reply is typed as DeviceListResponse.
     */
    public void fetchDeviceList(String userId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=DeviceListHandler&userId=" + urlEncode(userId),
               new HashMap<String, String>(), listener, typedConverter(DeviceListResponse.class));
    }

    /**
     * isEnglish is an int appended unescaped, with the caller choosing the value. cat is optional,
     * and items become DramaListResponse.DramaItem instances.
     */
    public void fetchDramaList(String cat, int isEnglish, int limit, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=DramaListHandler&isEnglish=" + isEnglish
                + "&limit=" + limit;
        handle(cat != null && cat.length() > 0 ? url + "&cat=" + urlEncode(cat) : url,
               new HashMap<String, String>(), listener, listConverter(DramaListResponse.DramaItem.class));
    }

    /**
     * Unlike the form-posted favorite actions, listing sends action=list in the query string. The
     * converter keeps only "datas", or gives an empty list on failure.
     */
    public void fetchFavorites(String babyId, int limit, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=FavoriteHandler&action=list&babyId=" + urlEncode(babyId)
                + "&limit=" + limit, new HashMap<String, String>(), listener, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            return ((Map) ETMan.getMananger().getGson().fromJson(json, HashMap.class)).get("datas");
                        } catch (Exception e) {
                            return new ArrayList<>();
                        }
                    }
                });
    }

    /**
     * Reads history with a "datas"-only converter. clearHistory and saveHistory are its write
     * counterparts.
     */
    public void fetchHistory(String babyId, int limit, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=HistoryListHandler&babyId=" + urlEncode(babyId)
                + "&limit=" + limit, new HashMap<String, String>(), listener, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            return ((Map) ETMan.getMananger().getGson().fromJson(json, HashMap.class)).get("datas");
                        } catch (Exception e) {
                            return new ArrayList<>();
                        }
                    }
                });
    }

    /**
     * videoDigest is the same kind of value saveWordBook posts. Items become QuizQuestion
     * instances.
     */
    public void fetchInteractions(String videoDigest, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=InteractionListHandler&videoDigest="
                + urlEncode(videoDigest), new HashMap<String, String>(), listener,
               listConverter(QuizQuestion.class));
    }

    /**
     * Takes no parameters. The reply is typed as ContentResponse.
     */
    public void fetchAiCollections(HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=AiCollectionsHandler", new HashMap<String, String>(),
               listener, typedConverter(ContentResponse.class));
    }

    /**
     * userId and limit are always sent, and cat only when non-empty. Items become InboxMessage
     * instances.
     */
    public void fetchMessageList(String userId, String cat, int limit, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=MessageListHandler&userId=" + urlEncode(userId)
                + "&limit=" + limit;
        handle(cat != null && cat.length() > 0 ? url + "&cat=" + urlEncode(cat) : url,
               new HashMap<String, String>(), listener, listConverter(InboxMessage.class));
    }

    /**
     * All seven filters are always appended, with nulls sent as empty. product is fixed to
     * "zanzan" and limit to 24.
     */
    public void fetchAiMatch(String age, String babyId, String scene, String goals, String interests, String focus,
                             String type, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=AiMatchHandler&age=" + urlEncode(age)
                + "&babyId=" + urlEncode(babyId) + "&scene=" + urlEncode(scene) + "&goals=" + urlEncode(goals)
                + "&interests=" + urlEncode(interests) + "&focus=" + urlEncode(focus)
                + "&product=zanzan&type=" + urlEncode(type) + "&limit=24", new HashMap<String, String>(), listener,
               typedConverter(RecommendationPage.class));
    }

    /**
     * Lists coupons for a baby. approveCoupon acts on a single coupon by its numeric id.
     */
    public void fetchCoupons(String babyId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=CouponListHandler&babyId=" + urlEncode(babyId),
               new HashMap<String, String>(), listener, listConverter(CouponRecord.class));
    }

    /**
     * couponId is sent as text. action is passed through unchecked, so its allowed values are up
     * to the server.
     */
    public void approveCoupon(long couponId, String parentUserId, String action, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("couponId", String.valueOf(couponId));
        map.put("parentUserId", parentUserId);
        map.put("action", action);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=CouponApproveHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * phonType is optional. Without it, the bare handler URL is requested.
     */
    public void fetchPhonicsList(String phonType, HttpModuleHandleListener listener) {
        handle(phonType != null && phonType.length() > 0
                        ? "https://api.kidsapp.example/gdnserver/api.s?h=PhonicsListHandler&phonType=" + urlEncode(phonType)
                        : "https://api.kidsapp.example/gdnserver/api.s?h=PhonicsListHandler",
               new HashMap<String, String>(), listener, listConverter(PhonicsLetter.class));
    }

    /**
     * q is always sent, with null replaced by "". dramaId is sent only when non-empty, and epNo
     * only when positive, so an epNo of 0 is omitted.
     */
    public void askGudong(String question, String dramaId, int epNo, HttpModuleHandleListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("q", question == null ? "" : question);
        if (dramaId != null && dramaId.length() > 0) {
            params.put("dramaId", dramaId);
        }
        if (epNo > 0) {
            params.put("epNo", String.valueOf(epNo));
        }
        handle("https://api.kidsapp.example/gdnserver/api.s?h=AskGudongHandler", params, listener,
               typedConverter(BaseResponse.class));
    }

    /**
     * level is optional and limit always present. Items become BookInfo instances.
     */
    public void fetchReadingList(String level, int limit, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=ReadingListHandler&limit=" + limit;
        handle(level != null && level.length() > 0 ? url + "&level=" + urlEncode(level) : url,
               new HashMap<String, String>(), listener, listConverter(BookInfo.class));
    }

    /**
     * Plays an album. The reply is typed as AlbumResponse, while fetchAudioDetail uses
     * AlbumDetailResponse for the same albumId parameter.
     */
    public void fetchAudioPlay(String albumId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=AudioPlayHandler&albumId=" + urlEncode(albumId),
               new HashMap<String, String>(), listener, typedConverter(AlbumResponse.class));
    }

    /**
     * Items become TopicResponse.TopicItem instances, the element type nested in the topic detail
     * reply.
     */
    public void fetchTopicList(int limit, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=TopicListHandler&limit=" + limit,
               new HashMap<String, String>(), listener, listConverter(TopicResponse.TopicItem.class));
    }

    /**
     * Takes no parameters. The reply is typed as RankResponse.
     */
    public void fetchAudioTab(HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=AudioTabHandler", new HashMap<String, String>(),
               listener, typedConverter(RankResponse.class));
    }

    /**
     * wordType is optional, and without it no "&wordType" is sent. The reply is a plain
     * ApiResponse, not a typed list.
     */
    public void fetchWordBook(String babyId, String wordType, int limit, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=WordBookListHandler&babyId=" + urlEncode(babyId)
                + "&limit=" + limit;
        handle(wordType != null && wordType.length() > 0 ? url + "&wordType=" + urlEncode(wordType) : url,
               new HashMap<String, String>(), listener, typedConverter(ApiResponse.class));
    }

    /**
     * Reads the selected baby for a user. switchBaby changes the selection.
     */
    public void fetchCurrentBaby(String userId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=BabyCurrentHandler&userId=" + urlEncode(userId),
               new HashMap<String, String>(), listener, typedConverter(ApiResponse.class));
    }

    /**
     * MessageHandler serves several ops selected by "op": list here, read, readAll and unread in
     * the methods below. Each sends product=zanzan.
     */
    public void fetchMessages(String userId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=MessageHandler&product=zanzan&op=list&userId="
                + urlEncode(userId), new HashMap<String, String>(), listener,
               typedConverter(MessageResponse.class));
    }

    /**
     * categoryCode and category are independent optional filters, and either, both or neither may
     * be appended after the limit.
     */
    public void fetchCategoryLanding(String categoryCode, String category, int limit,
                                     HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=CategoryLandingHandler&limit=" + limit;
        if (categoryCode != null && categoryCode.length() > 0) {
            url = url + "&categoryCode=" + urlEncode(categoryCode);
        }
        handle(category != null && category.length() > 0 ? url + "&category=" + urlEncode(category) : url,
               new HashMap<String, String>(), listener, typedConverter(ContentResponse.class));
    }

    /**
     * msgId is a long appended unescaped. Only userId passes through urlEncode.
     */
    public void markMessageRead(String userId, long msgId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=MessageHandler&product=zanzan&op=read&userId="
                + urlEncode(userId) + "&msgId=" + msgId, new HashMap<String, String>(), listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Form-posts the device identity. The reply is typed as KickStatusResponse.
     */
    public void checkDevice(String userId, String deviceId, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("deviceId", deviceId);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=DeviceCheckHandler", map, listener,
               typedConverter(KickStatusResponse.class));
    }

    /**
     * op=readAll marks every message for the user. The reply is typed as ApiResponse.
     */
    public void markAllMessagesRead(String userId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=MessageHandler&product=zanzan&op=readAll&userId="
                + urlEncode(userId), new HashMap<String, String>(), listener, typedConverter(ApiResponse.class));
    }

    /**
     * action "check" on FavoriteHandler asks about one item without changing it.
     */
    public void checkFavorite(String babyId, String contentType, String contentId,
                              HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("action", "check");
        map.put("babyId", babyId);
        map.put("contentType", contentType);
        map.put("contentId", contentId);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=FavoriteHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Converts the reply into an Integer count, 0, or null, using the rules below.
     */
    public void fetchUnreadCount(String userId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=MessageHandler&product=zanzan&op=unread&userId="
                + urlEncode(userId), new HashMap<String, String>(), listener, new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            Map map = ETMan.getMananger().getGson().fromJson(json, HashMap.class);
                            // The code is compared as text in two forms. A numeric 200 parsed into
                            // a raw Gson map becomes Double 200.0, while a string "200" stays
                            // "200".
                            if (map != null && ("200".equals(String.valueOf(map.get("code")))
                                    || "200.0".equals(String.valueOf(map.get("code"))))) {
                                // the count only applies to this product's scoped response (scopeVersion >= 1)
                                boolean isZanzan = "zanzan".equals(map.get("product"));
                                int count = 0;
                                // scopeVersion is read through Double, so 1, 1.0 or 2 pass, while
                                // a missing key or 0.5 falls to the return of 0 below.
                                if (isZanzan && map.containsKey("scopeVersion")
                                        && !(Double.parseDouble(String.valueOf(map.get("scopeVersion"))) < 1.0)) {
                                    Object value = map.get("count");
                                    // The count is truncated by the int cast, so 3.0 gives 3. A
                                    // missing count gives 0.
                                    return value != null ? (int) Double.parseDouble(String.valueOf(value)) : count;
                                }
                                // A 200 reply from a different product or an older scope yields 0,
                                // not null. Any other code, or a parse failure, yields null.
                                return 0;
                            }
                        } catch (Exception e) {
                            // malformed response: treated as no result
                        }
                        return null;
                    }
                });
    }

    /**
     * today and yesterday are passed as given, so the caller supplies both date values in whatever
     * format the server expects.
     */
    public void checkin(String babyId, String today, String yesterday, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("today", today);
        map.put("yesterday", yesterday);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=CheckinHandler", map,
               UsageCounter.wrapListener(babyId, listener), typedConverter(ApiResponse.class));
    }

    /**
     * babyId goes in the query string, not a form map. The reply is typed as ApiResponse.
     */
    public void clearHistory(String babyId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=ClearHistoryHandler&babyId=" + urlEncode(babyId),
               new HashMap<String, String>(), listener, typedConverter(ApiResponse.class));
    }

    /**
     * Writes into the caller's map, adding or overwriting three keys. The map must be non-null and
     * mutable, and it keeps these additions afterwards.
     */
    public void reportPlaybackEvent(Map<String, String> params, HttpModuleHandleListener listener) {
        params.put("recommendationToken", SessionManager.getRecommendationToken());
        // babyId is sent only when the recommendation token is non-empty. Otherwise the field is
        // present but empty.
        params.put("babyId", SessionManager.getRecommendationToken().isEmpty() ? "" : SessionManager.getBabyId());
        params.put("recommendationDevice", SessionManager.getRecommendationDevice());
        handle("https://api.kidsapp.example/gdnserver/api.s?h=ZzPlaybackEventHandler", params, listener,
               new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            // Uses a fresh Gson with a Map<String, Object> TypeToken and no code
                            // check, so any parsable reply reaches the listener.
                            return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });
    }

    public void fetchCoinStat(String babyId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=CoinStatHandler&babyId=" + urlEncode(babyId),
               new HashMap<String, String>(), listener, typedConverter(StatsResponse.class));
    }

    /**
     * Goes through ZanzanDataMan.requestApi with a handler name instead of a URL. The map starts
     * from buildLoginParams, with category "vip" added.
     */
    public void fetchVipGoods(String openId, String loginType, HttpModuleHandleListener listener) {
        Map<String, String> map = ZanzanDataMan.buildLoginParams(openId, loginType);
        map.put("category", "vip");
        ZanzanDataMan.getInstance().requestApi("QueryEngGoodsHandler", map, listener, new IHttpJsonConvert() {
            @Override
            public Object convert(String json) {
                try {
                    Map map = ETMan.getMananger().getGson().fromJson(json, HashMap.class);
                    Object code = map.get("code");
                    // The same two-form code check as fetchUnreadCount. On 200 only "datas" is
                    // returned; anything else gives null.
                    if (code != null && ("200".equals(String.valueOf(code)) || "200.0".equals(String.valueOf(code)))) {
                        return map.get("datas");
                    }
                } catch (Exception e) {
                    // malformed response: treated as no result
                }
                return null;
            }
        });
    }

    /**
     * quizScore is an int sent as text. courseId and lessonId identify the finished lesson.
     */
    public void completeLesson(String babyId, String courseId, String lessonId, int quizScore,
                               HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("courseId", courseId);
        map.put("lessonId", lessonId);
        map.put("quizScore", String.valueOf(quizScore));
        handle("https://api.kidsapp.example/gdnserver/api.s?h=LessonCompleteHandler", map,
               UsageCounter.wrapListener(babyId, listener), typedConverter(ApiResponse.class));
    }

    /**
     * Posts to MessageReadHandler, a different handler from MessageHandler's op-based reads.
     * action is passed through as given.
     */
    public void updateMessageRead(String action, long msgId, String userId, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("action", action);
        map.put("msgId", String.valueOf(msgId));
        map.put("userId", userId);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=MessageReadHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * loginType and product are fixed values here. createVipOrder instead builds its login fields
     * through ZanzanDataMan.buildLoginParams.
     */
    public void createOrder(String openId, String goodsId, int buyCount, String payChannel,
                            HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("openId", openId);
        map.put("loginType", "tata");
        map.put("product", "zanzan");
        map.put("goodsId", goodsId);
        map.put("buyCount", String.valueOf(buyCount));
        map.put("payChannel", payChannel);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=EngOrderCreateHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Short form with sort "recommended" and empty query and language strings.
     */
    public void fetchRecommendationFeed(String placement, String age, String type, int offset, String snapshot,
                                        HttpModuleHandleListener listener) {
        fetchRecommendationFeed(placement, age, type, offset, snapshot, "recommended", "", "", listener);
    }

    /**
     * Like fetchVipGoods, this goes through requestApi with login params, always buying a quantity
     * of 1.
     */
    public void createVipOrder(String openId, String loginType, long goodsId,
                               String payChannel, HttpModuleHandleListener listener) {
        Map<String, String> map = ZanzanDataMan.buildLoginParams(openId, loginType);
        map.put("buyCount", "1");
        map.put("goodsId", String.valueOf(goodsId));
        map.put("payChannel", payChannel);
        ZanzanDataMan.getInstance().requestApi("EngOrderCreateHandler", map, listener,
                new IHttpJsonConvert() {
                    @Override
                    public Object convert(String data) {
                        try {
                            // The log on the next lines is diagnostic only: the order is returned
                            // whether or not it passed the code and datas checks.
                            OrderBean order = ETMan.getMananger().getGson().fromJson(data, OrderBean.class);
                            if (order == null || order.getCode() != 200 || order.getDatas() == null) {
                                Log.e("zz_pay", "createVipOrder returned invalid result");
                            }
                            // When the "ali" field is non-empty, it is base64-decoded, passed
                            // through EncryptUtil.decrypt, and written back. The listener
                            // therefore receives the processed value, not the raw one.
                            if (order != null && order.getDatas() != null && !TextUtils.isEmpty(order.getDatas().getAli())) {
                                order.getDatas().setAli(EncryptUtil.decrypt(EncryptUtil.decodeBase64(order.getDatas().getAli())));
                            }
                            return order;
                        } catch (Exception e) {
                            // Logs only the exception class name, not the message or the body, and
                            // yields null.
                            Log.e("zz_pay", "createVipOrder parse failed: " + e.getClass().getSimpleName());
                            return null;
                        }
                    }
                });
    }

    /**
     * Every field is always sent, with limit fixed at 100. The session-derived fields follow the
     * same rule as reportPlaybackEvent, with babyId empty when there is no token.
     */
    public void fetchRecommendationFeed(String placement, String age, String type, int offset, String snapshot,
                                        String sort, String query, String language,
                                        HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("placement", placement);
        map.put("sort", sort);
        map.put("q", query);
        map.put("language", language);
        map.put("age", age);
        map.put("type", type);
        map.put("offset", String.valueOf(offset));
        map.put("limit", "100");
        map.put("snapshot", snapshot);
        map.put("recommendationToken", SessionManager.getRecommendationToken());
        map.put("babyId", SessionManager.getRecommendationToken().isEmpty() ? "" : SessionManager.getBabyId());
        map.put("recommendationDevice", SessionManager.getRecommendationDevice());
        handle("https://api.kidsapp.example/gdnserver/api.s?h=ZzRecommendationFeedHandler", map, listener,
               new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            // Parses into RecommendationPage with the shared GSON but without
                            // typedConverter's code check. Any parsable reply reaches the
                            // listener, and null only on exception.
                            return ZanzanApiClient.getSharedGson().fromJson(json, RecommendationPage.class);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });
    }

    /**
     * Both ids are form fields. The reply is typed as ApiResponse.
     */
    public void deleteBaby(String userId, String babyId, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("babyId", babyId);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=BabyDeleteHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Explicit-field overload. It sends the caller's currency and bonusMin as given, with no
     * itemId or durationDays, and parses a typed ApiResponse.
     */
    public void redeemStoreItem(String babyId, String itemType, String itemName, int cost, String currency,
                                int bonusMin, String couponType, String parentUserId,
                                HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("itemType", itemType);
        map.put("itemName", itemName);
        map.put("cost", String.valueOf(cost));
        map.put("currency", currency);
        map.put("bonusMin", String.valueOf(bonusMin));
        map.put("couponType", couponType);
        map.put("parentUserId", parentUserId);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=StoreRedeemHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Builds the same URL as fetchDramaDetail with plain concatenation and uses the same
     * converter.
     */
    public void loadDramaDetail(String dramaId, boolean addPlay, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=DramaDetailHandler&dramaId=" + urlEncode(dramaId);
        handle(addPlay ? url + "&addPlay=1" : url, new HashMap<String, String>(), listener,
               typedConverter(DramaDetailResponse.class));
    }

    /**
     * item must be non-null. Its fields fill the map, with currency fixed to "coin" and bonusMin
     * to "0".
     */
    public void redeemStoreItem(String babyId, StoreItem item, String parentUserId,
                                HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("itemId", item.itemId);
        map.put("itemType", item.itemType);
        map.put("itemName", item.itemName);
        map.put("cost", String.valueOf(item.cost));
        map.put("currency", "coin");
        map.put("durationDays", String.valueOf(item.durationDays));
        map.put("bonusMin", "0");
        // Coupon items send their own itemId as couponType. Other items send "" so the key is
        // still present.
        map.put("couponType", item.isNotCoupon() ? "" : item.itemId);
        map.put("parentUserId", parentUserId == null ? "" : parentUserId);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=StoreRedeemHandler", map,
               UsageCounter.wrapListener(babyId, listener), new IHttpJsonConvert() {
                    @Override
                    public Object convert(String json) {
                        try {
                            return ETMan.getMananger().getGson().fromJson(json, HashMap.class);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                });
    }

    /**
     * Takes no parameters. The reply is typed as DramaListResponse.
     */
    public void fetchDramaTab(HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=DramaTabHandler", new HashMap<String, String>(),
               listener, typedConverter(DramaListResponse.class));
    }

    /**
     * All four device fields are posted as given. checkDevice and kickDevice use the same userId
     * and deviceId pair.
     */
    public void registerDevice(String userId, String deviceId, String deviceName, String platform,
                               HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("deviceId", deviceId);
        map.put("deviceName", deviceName);
        map.put("platform", platform);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=DeviceRegisterHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * amount is an int sent as text. currency is passed unchecked.
     */
    public void earnCurrency(String babyId, String currency, int amount, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("currency", currency);
        map.put("amount", String.valueOf(amount));
        handle("https://api.kidsapp.example/gdnserver/api.s?h=StoreEarnHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Reports minutes in the query string, not in a form map.
     */
    public void reportWatchTime(String babyId, int minutes, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=WatchReportHandler&babyId=" + urlEncode(babyId)
                + "&minutes=" + minutes, new HashMap<String, String>(), listener, typedConverter(ApiResponse.class));
    }

    /**
     * null becomes "". URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". If encoding
     * throws, the raw value is returned.
     */
    public final String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        try {
            s = URLEncoder.encode(s, "utf-8");
        } catch (Exception e) {
            // keep the raw value when encoding fails
        }
        return s;
    }

    public void fetchReward(String babyId, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        // The URL is assembled in two pieces, but the result equals the single literal the other
        // methods use. babyId is sent as a form field.
        handle(new StringBuilder().append("https://api.kidsapp.example/gdnserver/api.s?")
                .append("h=ZzRewardHandler").toString(), map, listener, typedConverter(RewardStatus.class));
    }

    /**
     * Takes no parameters. The reply is typed as SectionResponse.
     */
    public void fetchEngTabPanel(HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=EngTabPanelHandler", new HashMap<String, String>(),
               listener, typedConverter(SectionResponse.class));
    }

    public void saveBaby(String babyId, String userId, String name, int gender, String birthday, String ageTier,
                         String grade, HttpModuleHandleListener listener) {
        // Validation runs before any request. An invalid name calls onFail synchronously with a
        // null first argument and a fixed message, and nothing is sent.
        if (!NicknameValidator.isValid(name)) {
            listener.onFail(null,
                    "\u6635\u79f0\u8bf7\u8f93\u5165 1\u201312 \u4e2a\u5b57\uff0c\u4e14\u4e0d\u80fd\u6362\u884c");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("userId", userId);
        map.put("name", name);
        map.put("gender", String.valueOf(gender));
        map.put("birthday", birthday);
        map.put("ageTier", ageTier);
        map.put("grade", grade);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=BabySaveHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * type is optional. The reply uses TopicResponse, like fetchTopicDetail, but comes from
     * EngTopicDetailHandler.
     */
    public void fetchEngTopicDetail(String topicId, String type, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=EngTopicDetailHandler&topicId=" + urlEncode(topicId);
        handle(type != null && type.length() > 0 ? url + "&type=" + urlEncode(type) : url,
               new HashMap<String, String>(), listener, typedConverter(TopicResponse.class));
    }

    /**
     * The image string is posted as a form field exactly as the caller encoded it.
     */
    public void uploadBabyAvatar(String babyId, String image, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("image", image);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=BabyAvatarHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * Same albumId parameter as fetchAudioPlay, but the reply is typed as AlbumDetailResponse.
     */
    public void fetchAudioDetail(String albumId, HttpModuleHandleListener listener) {
        handle("https://api.kidsapp.example/gdnserver/api.s?h=AudioDetailHandler&albumId=" + urlEncode(albumId),
               new HashMap<String, String>(), listener, typedConverter(AlbumDetailResponse.class));
    }

    public void saveBabyProfile(String babyId, String name, int gender, String birthday, String goals,
                                HttpModuleHandleListener listener) {
        // The same nickname check as saveBaby, failing synchronously through onFail without a
        // request.
        if (!NicknameValidator.isValid(name)) {
            listener.onFail(null,
                    "\u6635\u79f0\u8bf7\u8f93\u5165 1\u201312 \u4e2a\u5b57\uff0c\u4e14\u4e0d\u80fd\u6362\u884c");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("name", name);
        map.put("gender", String.valueOf(gender));
        map.put("birthday", birthday);
        map.put("goals", goals);
        handle("https://api.kidsapp.example/gdnserver/api.s?h=BabyProfileSaveHandler", map, listener,
               typedConverter(ApiResponse.class));
    }

    /**
     * babyId is optional. When present, it is appended so the reply's CourseProgress can reflect
     * that baby.
     */
    public void fetchCourseDetail(String courseId, String babyId, HttpModuleHandleListener listener) {
        String url = "https://api.kidsapp.example/gdnserver/api.s?h=CourseDetailHandler&courseId=" + urlEncode(courseId);
        handle(babyId != null && babyId.length() > 0 ? url + "&babyId=" + urlEncode(babyId) : url,
               new HashMap<String, String>(), listener, typedConverter(CourseProgress.class));
    }

    /**
     * lastNo, progress and finished are ints sent as their decimal text. contentType and contentId
     * pass through as given.
     */
    public void saveHistory(String babyId, String contentType, String contentId, int lastNo, int progress,
                            int finished, HttpModuleHandleListener listener) {
        Map<String, String> map = new HashMap<>();
        map.put("babyId", babyId);
        map.put("contentType", contentType);
        map.put("contentId", contentId);
        map.put("lastNo", String.valueOf(lastNo));
        map.put("progress", String.valueOf(progress));
        map.put("finished", String.valueOf(finished));
        handle("https://api.kidsapp.example/gdnserver/api.s?h=HistorySaveHandler", map,
               UsageCounter.wrapListener(babyId, listener), typedConverter(ApiResponse.class));
    }
}
