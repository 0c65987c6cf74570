/*
 * Pages through a recommendation feed while keeping one server snapshot token per session and
 * baby. Each fetch sends the stored snapshot, but a first page (offset 0) or a changed
 * session-and-baby key clears it and starts a new generation by bumping sequence. Callbacks check
 * both the generation and the live session key and drop stale results. Only a code-200 page
 * carrying a snapshot replaces the stored token, and that happens before the caller's listener
 * runs.
 */
package com.bravavia.zanzan.data;

import com.tormevex.base.http.HttpModuleHandleListener;

public final class SnapshotLoader {

    public String snapshot = "";
    public String requestKey = "";
    public int sequence;

    public void fetchRecommended(
            String babyId,
            String scope,
            String hash,
            int offset,
            HttpModuleHandleListener listener
    ) {
        // Recommended ordering with empty category and level filters.
        fetch(babyId, scope, hash, offset, "recommended", "", "", listener);
    }

    public void fetch(
            String babyId,
            String scope,
            String hash,
            int offset,
            String sortMode,
            String category,
            String level,
            HttpModuleHandleListener listener
    ) {
        String key = SessionManager.getSessionId() + ":" + SessionManager.getBabyId();
        if (offset == 0 || !key.equals(requestKey)) {
            snapshot = "";
            requestKey = key;
            // Bumping sequence makes callbacks of requests still in flight return without
            // notifying their listeners.
            sequence++;
        }
        // Captured so the callbacks compare against this request's generation and key, not
        // whatever is current when they run.
        int currentSequence = sequence;
        String currentKey = requestKey;
        ZanzanApiClient.getInstance().fetchRecommendationFeed(
                babyId,
                scope,
                hash,
                offset,
                snapshot,
                sortMode,
                category,
                level,
                new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object module, Object page) {
                        // Ignore responses from an outdated request or session
                        if (currentSequence != sequence
                                || !currentKey.equals(SessionManager.getSessionId() + ":"
                                + SessionManager.getBabyId())) {
                            return;
                        }
                        if (page instanceof RecommendationPage) {
                            RecommendationPage typedPage = (RecommendationPage) page;
                            // A failed or snapshot-less page keeps the previous token, so later
                            // offsets continue on it.
                            if (typedPage.code == 200 && typedPage.snapshot != null) {
                                snapshot = typedPage.snapshot;
                            }
                        }
                        listener.onComplete(module, page);
                    }

                    @Override
                    public void onFail(Object module, String error) {
                        // Same staleness check as onComplete, so failures of outdated requests are
                        // also silent.
                        if (currentSequence != sequence
                                || !currentKey.equals(SessionManager.getSessionId() + ":"
                                + SessionManager.getBabyId())) {
                            return;
                        }
                        listener.onFail(module, error);
                    }
                }
        );
    }
}
