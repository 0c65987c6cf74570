/*
 * Merges recommendation pages into one ordered map and tracks the offset for the next request and
 * whether the last page has come in. mergePage reports whether a page moved paging forward; reset
 * starts a fresh load.
 */
package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.data.RecommendCard;
import com.bravavia.zanzan.data.RecommendationPage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collects paged results keyed by type and id, keeping arrival order. */
public final class PagerState {
    public final Map<String, RecommendCard> entries = new LinkedHashMap<>();
    public int pageOffset;
    public boolean endReached;

    public boolean mergePage(RecommendationPage page) {
        if (page == null || page.code != 200) {
            return false;
        }
        // Size before merging; only new keys raise it, since a repeated type:id key replaces the
        // card in its existing position.
        int added = entries.size();
        List<RecommendCard> datas = page.datas;
        if (datas != null) {
            for (RecommendCard card : datas) {
                // Cards that are null or whose id gives an empty string from trimOrEmpty are
                // skipped.
                if (card != null && !TheatreCatalog.trimOrEmpty(card.id).isEmpty()) {
                    entries.put(TheatreCatalog.trimOrEmpty(card.type) + ':' + TheatreCatalog.trimOrEmpty(card.id), card);
                }
            }
        }
        if (!page.hasMore) {
            endReached = true;
            return true;
        }
        // With 10 entries, a page adding 3 new keys and nextOffset 15 moves pageOffset to 15 and
        // returns true; a page with no new keys leaves pageOffset unchanged and returns false.
        if (page.nextOffset > pageOffset && entries.size() != added) {
            pageOffset = page.nextOffset;
            return true;
        }
        return false;
    }

    public void reset() {
        entries.clear();
        pageOffset = 0;
        endReached = false;
    }
}
