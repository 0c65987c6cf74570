/*
 * Keeps one static current Session, made lazily on first use and replaced by openSession, which
 * copies the user identity to the new one. setUser and doPageStat act on whichever session is
 * current.
 */
package com.tormevex.stat.graph;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The current stats session and the records made through it. */
public final class StatGraph {
    private static Session session;

    private StatGraph() {
    }

    public static synchronized Session openSession() {
        Session old = session;
        // Only openId, login type and nickname are copied from the replaced session.
        session = new Session();
        if (old != null) {
            session.setOpenId(old.getOpenId());
            session.setLoginType(old.getLoginType());
            session.setNickName(old.getNickName());
        }
        return session;
    }

    private static synchronized Session current() {
        return session != null ? session : openSession();
    }

    public static void setUser(String openId, String loginType, String name) {
        Session s = current();
        s.setOpenId(openId);
        s.setLoginType(loginType);
        s.setNickName(name);
    }

    /** One behaviour record: key as its name, value and the request parameters as its fields. */
    public static void doPageStat(Context ctx, String key, String value, HashMap<String, Object> params) {
        Session s = current();
        // value, sessionId and step are put after copying params, replacing any of the same names;
        // resId is the context's simple class name, such as MainActivity.
        Map<String, Object> extras = new HashMap<>(params == null ? new HashMap<String, Object>() : params);
        extras.put("value", value);
        extras.put("sessionId", s.getSessionId());
        extras.put("step", s.getAndIncre());
        s.doStatics(key, ctx == null ? null : ctx.getClass().getSimpleName(), extras);
    }
}
