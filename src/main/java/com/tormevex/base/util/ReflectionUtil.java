package com.tormevex.base.util;

import com.google.gson.Gson;
import com.tormevex.base.ETMan;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fills objects from the maps Gson parses responses into: each field takes the map value of its
 * own name; a value that does not fit the field's type leaves the field at its default.
 */
public class ReflectionUtil {

    @SuppressWarnings("unchecked")
    public static <T> T fillObjectByReflect(Class<T> cls, Map map) {
        try {
            java.lang.reflect.Constructor<T> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            T obj = c.newInstance();
            if (map == null) {
                return obj;
            }
            Gson gson = ETMan.getMananger().getGson();
            for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || !map.containsKey(f.getName())) {
                        continue;
                    }
                    Object value = map.get(f.getName());
                    if (value == null) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        f.set(obj, gson.fromJson(gson.toJsonTree(value), f.getGenericType()));
                    } catch (Exception ignored) {
                    }
                }
            }
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    /** One object per map in the response's "datas" list; empty when there is no such list. */
    public static <T> List<T> fillMapByReflect(Class<T> cls, Map map) {
        List<T> list = new ArrayList<>();
        Object datas = map == null ? null : map.get("datas");
        if (datas instanceof List) {
            for (Object item : (List<?>) datas) {
                if (item instanceof Map) {
                    T obj = fillObjectByReflect(cls, (Map) item);
                    if (obj != null) {
                        list.add(obj);
                    }
                }
            }
        }
        return list;
    }
}
