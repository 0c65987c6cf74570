/*
 * Handles the reply to a detail request for the item currently on screen, on the UI thread. A
 * reply is applied only if this listener has not already finished, the request is still the
 * current one, and the user is still on the same content. The reply type must match the current
 * item: album data for an audio item, drama data otherwise. Exactly one of the album or drama
 * detail is stored and the other is cleared before the detail view is shown. Anything else shows
 * the detail error.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.DramaDetailResponse;

import java.util.ArrayList;
import java.util.List;

public class DetailLoadListener implements HttpModuleHandleListener {

    public final ZzWorldActivity activity;
    public final int requestId;
    public final String sessionKey;
    public final String requestKey;
    /**
     * Set once the first accepted reply is handled, so a repeated or late callback on this
     * listener does nothing.
     */
    public boolean done;

    public DetailLoadListener(final ZzWorldActivity activity, final int requestId,
                              final String sessionKey, final String requestKey) {
        this.activity = activity;
        this.requestId = requestId;
        this.sessionKey = sessionKey;
        this.requestKey = requestKey;
    }

    @Override
    public void onComplete(final Object request, final Object result) {
        activity.runOnUiThread(() -> {
            // requestKey must equal the content key at delivery time, so a reply for an item the
            // user has already left is ignored.
            if (done || !ZzWorldActivity.isCurrentRequest(activity, requestId, sessionKey)
                    || !requestKey.equals(activity.contentKey())) {
                return;
            }
            done = true;
            // The branch is chosen by the current item's type, not by the reply's type, so an
            // AlbumResponse for a non-audio item falls through to the error branch.
            boolean album = ZzWorldActivity.getCurrentItem(activity).isAudio();
            if (album && result instanceof AlbumResponse && ((AlbumResponse) result).code == 200) {
                AlbumResponse.AlbumData data = ((AlbumResponse) result).data;
                AlbumResponse.AlbumInfo info = data == null ? null : data.album;
                // Because && binds tighter than ||, an empty albumId is accepted. Only a non-empty
                // id that differs from the current item's id is rejected; for example, albumId
                // "a2" against current id "a1" shows the error.
                if (data == null || info == null
                        || !ZzWorldActivity.orEmpty(info.albumId).isEmpty()
                        && !ZzWorldActivity.getCurrentItem(activity).id.equals(data.album.albumId)) {
                    activity.showDetailError();
                    return;
                }
                if (data.chapters != null) {
                    // Null chapters are removed and the filtered list replaces the one on the
                    // response object, so anything reading the stored detail never meets a null
                    // entry.
                    List<AlbumResponse.ChapterInfo> validChapters = new ArrayList<>();
                    for (AlbumResponse.ChapterInfo chapter : data.chapters) {
                        if (chapter != null) {
                            validChapters.add(chapter);
                        }
                    }
                    data.chapters = validChapters;
                }
                ZzWorldActivity.setAlbumDetail(activity, data);
                // The drama detail is cleared so that only one kind of detail is stored at a time.
                ZzWorldActivity.setDramaDetail(activity, null);
            } else if (!album && result instanceof DramaDetailResponse
                    && ((DramaDetailResponse) result).code == 200) {
                DramaDetailResponse body = (DramaDetailResponse) result;
                // The same id rule applies here: a missing drama object is an error, an empty
                // dramaId is accepted, and only a non-empty, different id is rejected.
                if (body.drama == null || !ZzWorldActivity.orEmpty(body.drama.dramaId).isEmpty()
                        && !ZzWorldActivity.getCurrentItem(activity).id.equals(body.drama.dramaId)) {
                    activity.showDetailError();
                    return;
                }
                if (body.episodes != null) {
                    List<DramaDetailResponse.Episode> validEpisodes = new ArrayList<>();
                    for (DramaDetailResponse.Episode episode : body.episodes) {
                        if (episode != null) {
                            validEpisodes.add(episode);
                        }
                    }
                    body.episodes = validEpisodes;
                }
                ZzWorldActivity.setDramaDetail(activity, body);
                ZzWorldActivity.setAlbumDetail(activity, null);
            } else {
                activity.showDetailError();
                return;
            }
            // Reached only after one of the two detail branches has stored its data; every error
            // path returns before this point.
            activity.showDetail();
        });
    }

    @Override
    public void onFail(final Object request, final String error) {
        activity.runOnUiThread(() -> {
            // A failure counts only under the same three conditions as a success, so a stale
            // failure cannot replace a detail that is already shown.
            if (!done && ZzWorldActivity.isCurrentRequest(activity, requestId, sessionKey)
                    && requestKey.equals(activity.contentKey())) {
                done = true;
                activity.showDetailError();
            }
        });
    }
}
