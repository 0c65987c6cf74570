/*
 * Records a move between two pages as a single page_transition entry holding both names, the
 * session id and the next step.
 */
package com.tormevex.stat.graph;

import java.util.HashMap;
import java.util.Map;

/** The move from one page to the next, recorded as one stats entry. */
public class PageTransition {
    private final Page from;
    private final Page to;
    private final Session session;

    public PageTransition(Page from, Page to, Session session) {
        this.from = from;
        this.to = to;
        this.session = session;
    }

    public void doTransition() {
        Map<String, Object> map = new HashMap<>();
        map.put("from", from.getName());
        map.put("to", to.getName());
        map.put("sessionId", session.getSessionId());
        // Advances the same counter that page records use, so transitions fall in order among
        // them.
        map.put("step", session.getAndIncre());
        session.doStatics("page_transition", null, map);
    }
}
