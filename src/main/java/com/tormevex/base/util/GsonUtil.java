/*
 * Gives the app one shared Gson instance and helpers that turn objects into JSON and JSON back
 * into objects, lists and maps. Every helper goes through getGson, so they all share its number
 * policy. The list and map readers replace a null parse result, which Gson gives for empty or
 * "null" input, with an empty collection. The plain variants use Kotlin's read-only empties, and
 * the Mutable variants use a new ArrayList or LinkedHashMap that callers may add to.
 */
package com.tormevex.base.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GsonUtil {

    /**
     * Built on the first getGson call and reused afterwards. With LAZILY_PARSED_NUMBER, numbers
     * read into Object slots keep their text form, so 5 in a map value comes back as a number
     * printing 5 rather than the double 5.0.
     */
    private static final Lazy<Gson> gsonDelegate =
            LazyKt.lazy(() -> new GsonBuilder()
                    .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
                    .create());

    @NotNull
    public static Gson getGson() {
        return gsonDelegate.getValue();
    }

    @NotNull
    public static String toJson(@NotNull Object obj) {
        return getGson().toJson(obj);
    }

    @NotNull
    public static String toJson(@NotNull Map<?, ?> map) {
        return getGson().toJson(map);
    }

    @NotNull
    public static String toJson(@NotNull List<?> list) {
        return getGson().toJson(list);
    }

    public static <T> T fromJson(@NotNull String json, @NotNull Class<T> clazz) {
        // Parse errors propagate from Gson, and empty input yields null.
        return getGson().fromJson(json, clazz);
    }

    /**
     * 不捕获异常
     */
    @Nullable
    public static <T> T fromJsonOrNull(@NotNull String json, @NotNull Class<T> clazz) {
        return getGson().fromJson(json, clazz);
    }

    @NotNull
    public static <T> List<T> toListFromJson(@NotNull String json, @NotNull Class<T> clazz) {
        // The element type comes from the class argument; a null parse result becomes Kotlin's
        // shared empty list.
        Type type = TypeToken.getParameterized(List.class, clazz).getType();
        List<T> objects = getGson().fromJson(json, type);
        if (objects == null) {
            objects = CollectionsKt.emptyList();
        }
        return objects;
    }

    @NotNull
    public static <T> List<T> toMutableListFromJson(@NotNull String json, @NotNull Class<T> clazz) {
        // Builds the runtime type List<clazz> so that elements are converted to the given class
        // rather than to maps.
        Type type = TypeToken.getParameterized(List.class, clazz).getType();
        List<T> objects = getGson().fromJson(json, type);
        if (objects == null) {
            objects = new ArrayList<>();
        }
        return objects;
    }

    @NotNull
    public static Map<String, Object> toMapFromJson(@NotNull String json) {
        Type type = new TypeToken<Map<String, ? extends Object>>() {
        }.getType();
        // Values follow Gson's Object mapping: objects become maps, arrays become lists, and
        // numbers become lazily parsed numbers.
        Map<String, Object> map = getGson().fromJson(json, type);
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        return map;
    }

    @NotNull
    public static Map<String, Object> toMutableMapFromJson(@NotNull String json) {
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> map = getGson().fromJson(json, type);
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        return map;
    }

    @NotNull
    public static <K, V> Map<K, V> toTypeMapFromJson(@NotNull String json, @NotNull Class<K> keyClazz, @NotNull Class<V> valueClazz) {
        // Keys are converted from their JSON name strings to keyClazz, so "1" becomes Integer 1
        // when keyClazz is Integer.
        Type type = TypeToken.getParameterized(Map.class, keyClazz, valueClazz).getType();
        Map<K, V> map = getGson().fromJson(json, type);
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        return map;
    }

    @NotNull
    public static <K, V> Map<K, V> toTypeMutableMapFromJson(@NotNull String json, @NotNull Class<K> keyClazz, @NotNull Class<V> valueClazz) {
        Type type = TypeToken.getParameterized(Map.class, keyClazz, valueClazz).getType();
        Map<K, V> map = getGson().fromJson(json, type);
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        return map;
    }

    public static <T> T fromJson(@NotNull String json) {
        // The cast is not checked here, so a wrong T only shows up when the caller uses the
        // result, for example when a JSON object arrives as a map.
        return (T) getGson().fromJson(json, Object.class);
    }

    public static <T> T fromJsonOrNull(@NotNull String json) {
        return (T) getGson().fromJson(json, Object.class);
    }

    public static <T> List<T> toListFromJson(@NotNull String json) {
        // T is erased at runtime, so the token carries no caller class and the elements are not
        // converted to any caller-chosen class.
        List<T> list = getGson().fromJson(json, (new TypeToken<List<? extends T>>() {
        }).getType());
        if (list == null) {
            list = CollectionsKt.emptyList();
        }
        return list;
    }

    public static <T> List<T> toMutableListFromJson(@NotNull String json) {
        List<T> list = getGson().fromJson(json, (new TypeToken<List<T>>() {
        }).getType());
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public static <K, V> Map<K, V> toTypeMapFromJson(@NotNull String json) {
        // As with the list readers, K and V are erased, so keys and values are not converted to
        // caller-chosen classes.
        Map<K, V> map = getGson().fromJson(json, (new TypeToken<Map<K, ? extends V>>() {
        }).getType());
        if (map == null) {
            map = MapsKt.emptyMap();
        }
        return map;
    }

    public static <K, V> Map<K, V> toTypeMutableMapFromJson(@NotNull String json) {
        Map<K, V> map = getGson().fromJson(json, (new TypeToken<Map<K, V>>() {
        }).getType());
        if (map == null) {
            map = new LinkedHashMap<>();
        }
        return map;
    }
}
