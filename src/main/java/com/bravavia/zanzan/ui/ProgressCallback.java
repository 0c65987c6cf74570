/*
 * Finishes the chain once the saved record is read. Because the read is asynchronous, it repeats
 * the detached, newer-request and session checks from AlbumDetailListener. Only when all pass does
 * it call resumePlayback with the album and the loaded record; resumePlayback also handles a null
 * record.
 */
package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.data.AlbumResponse;
import com.bravavia.zanzan.data.PlayHistoryDatabase;
import com.bravavia.zanzan.data.ProfileStore;

/**
 * 播放记录读取完成后，仍是最新请求且会话未变时恢复播放。
 */
class ProgressCallback implements ProfileStore.RecordCallback {
    private final AlbumDetailListener listener;
    private final AlbumResponse.AlbumData album;

    ProgressCallback(final AlbumDetailListener listener, final AlbumResponse.AlbumData albumData) {
        this.listener = listener;
        this.album = albumData;
    }

    @Override
    public void onRecordLoaded(PlayHistoryDatabase.HistoryItem item) {
        AlbumDetailListener l = listener;
        if (!l.fragment.isAdded() || l.requestId != l.fragment.requestSeq
                || !l.fragment.isSameAlbum(l.session)) {
            return;
        }
        l.fragment.resumePlayback(l.albumId, l.player, l.store, l.session, album, item);
    }
}
