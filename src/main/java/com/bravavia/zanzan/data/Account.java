/*
 * Immutable snapshot of a user id and session token taken from SessionManager by current();
 * isCurrent() later reports whether that snapshot still matches the live session.
 */
package com.bravavia.zanzan.data;

import java.io.Serializable;

public final class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String userId;
    private final String token;

    public Account(String userId, String token) {
        // A null id becomes empty, which isCurrent() rejects, so a snapshot taken while signed out
        // never counts as current.
        this.userId = userId == null ? "" : userId;
        this.token = token;
    }

    public static Account current() {
        return new Account(SessionManager.getUserId(), SessionManager.getSessionId());
    }

    /** True while this account is still the signed-in session. */
    public boolean isCurrent() {
        return !userId.isEmpty()
                && userId.equals(SessionManager.getUserId())
                && token.equals(SessionManager.getSessionId());
    }

    public String getUserId() {
        return userId;
    }
}
