/*
 * Emits stats records for one named page through its Session, tagging each with the page name,
 * session id and the session's next step. After doPageStart, each lifecycle record also carries
 * the time elapsed since that start.
 */
package com.tormevex.stat.graph;

import java.util.HashMap;
import java.util.Map;

/** One page of a session; each lifecycle event becomes a stats record named after the page. */
public class Page {
    private final String name;
    private final Session session;
    /**
     * Zero until doPageStart; a later start resets it, so durations count from the newest start.
     */
    private long startTime;

    public Page(String name, Session session) {
        this.name = name;
        this.session = session;
    }

    public String getName() {
        return name;
    }

    private void record(String event, String title, String resId, Map<String, Object> extras) {
        // The caller's map is copied and the standard keys are put after, replacing caller entries
        // of the same names.
        Map<String, Object> map = extras == null ? new HashMap<String, Object>() : new HashMap<>(extras);
        map.put("event", event);
        map.put("page", name);
        map.put("title", title);
        map.put("sessionId", session.getSessionId());
        map.put("step", session.getAndIncre());
        if (startTime > 0) {
            // Example: start at 1000 ms and pause at 4500 ms gives duration 3500.
            map.put("duration", System.currentTimeMillis() - startTime);
        }
        session.doStatics(name, resId, map);
    }

    public void doPageStart(String title, String resId, Map<String, Object> extras) {
        startTime = System.currentTimeMillis();
        record("start", title, resId, extras);
    }

    public void doPageResume() {
        record("resume", null, null, null);
    }

    public void doPagePause() {
        record("pause", null, null, null);
    }

    public void doPageStop() {
        record("stop", null, null, null);
    }

    public void doPageEnd(String title, String resId, Map<String, Object> extras) {
        record("end", title, resId, extras);
    }

    /**
     * Named by contentName instead of the page, with no event or duration.
     */
    public void doStatics(String contentName, String resId, Map<String, Object> extras) {
        Map<String, Object> map = extras == null ? new HashMap<String, Object>() : new HashMap<>(extras);
        map.put("page", name);
        map.put("sessionId", session.getSessionId());
        map.put("step", session.getAndIncre());
        session.doStatics(contentName, resId, map);
    }
}
