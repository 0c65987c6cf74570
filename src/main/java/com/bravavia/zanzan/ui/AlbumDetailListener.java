/*
 * Receives the album-detail response for one loadAlbum call and carries that call's context: the
 * request id, the session captured at request time, the store, the album id and the player. The
 * response is dropped when it is not an AlbumResponse, the fragment is detached, a newer request
 * has bumped requestSeq, or the session changed. It also needs an album and a non-empty chapter
 * list. Surviving data goes to an async record read whose ProgressCallback resumes playback.
 * Failures are ignored.
 */
package com.bravavia.zanzan.ui;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.ProfileStore;

import app.audio.AudioPlayer;

/**
 * 专辑详情加载完成后，读取该专辑的播放记录。
 */
class AlbumDetailListener implements HttpModuleHandleListener {
    final ZzAudioTabFragment fragment;
    final int requestId;
    final ProfileStore.Session session;
    final ProfileStore store;
    final String albumId;
    final AudioPlayer player;

    AlbumDetailListener(final ZzAudioTabFragment fragment, final int requestId,
                        final ProfileStore.Session session, final ProfileStore store,
                        final String albumId, final AudioPlayer player) {
        this.fragment = fragment;
        this.requestId = requestId;
        this.session = session;
        this.store = store;
        this.albumId = albumId;
        this.player = player;
    }

    @Override
    public void onComplete(Object url, Object model) {
        if (!(model instanceof AlbumResponse)) {
            return;
        }
        if (!fragment.isAdded() || requestId != fragment.requestSeq || !fragment.isSameAlbum(session)) {
            return;
        }
        AlbumResponse.AlbumData albumData = ((AlbumResponse) model).getData();
        if (albumData == null || albumData.getAlbum() == null
                || albumData.getChapters() == null || albumData.getChapters().isEmpty()) {
            return;
        }
        store.loadRecordAsync(session, "audio", albumId, new ProgressCallback(this, albumData));
    }

    @Override
    public void onFail(Object url, String error) {
    }
}
