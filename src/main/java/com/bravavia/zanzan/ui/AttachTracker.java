/*
 * Shares one SoundPool among any number of owner objects: the first acquire builds it and loads
 * five effects, the load listener records which samples are ready, play checks several gates
 * before starting a single effect, and the last release frees everything. All state is static and
 * every mutating method holds the class lock. Effects are also gated by a stored preference and by
 * any owner's paused state.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

import com.bravavia.zanzan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class AttachTracker {
    /**
     * Index constants into soundIds; their order must match the resources array in acquire.
     */
    public static final int TAP_SOUND = 0;
    public static final int PLACE_SOUND = 1;
    public static final int ROUND_SOUND = 2;
    public static final int FINISH_SOUND = 3;
    public static final int UNDO_SOUND = 4;

    public static final String PREFS_NAME = "zz_game_experience";
    public static final String PREF_EFFECTS = "effects";

    /**
     * Non-null only between the first acquire and the release of the last owner.
     */
    public static SoundPool pool;
    /**
     * Uptime in milliseconds of the last accepted play, used for the repeat throttle.
     */
    public static long lastPlayTime;
    /**
     * Weak keys let a collected owner drop out of the set, but only release frees the pool.
     */
    public static final Set<Object> owners = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Set<Object> pausedOwners = Collections.newSetFromMap(new WeakHashMap<>());
    public static final int[] soundIds = new int[5];
    /**
     * Sample ids reported as loaded with status 0 for the current pool; play refuses any sample
     * not in this set.
     */
    public static final Set<Integer> loadedIds = new HashSet<>();
    public static final List<Integer> streamIds = new ArrayList<>();

    public static synchronized void acquire(Context context, Object owner) {
        // A duplicate owner or a second owner only registers, without building another pool.
        if (!owners.add(owner) || pool != null) {
            return;
        }
        SoundPool loadingPool = new SoundPool.Builder()
                .setMaxStreams(3)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        // Assigned before loading so the listener's p == pool check accepts these callbacks and
        // ignores those from a pool that was since released.
        pool = loadingPool;
        loadingPool.setOnLoadCompleteListener((p, sampleId, status) -> {
            synchronized (AttachTracker.class) {
                if (p == pool && status == 0) {
                    loadedIds.add(sampleId);
                }
            }
        });
        int[] resources = new int[]{
                R.raw.zz_game_tap,
                R.raw.zz_game_place,
                R.raw.zz_game_round,
                R.raw.zz_game_finish,
                R.raw.zz_game_undo
        };
        for (int i = 0; i < soundIds.length; i++) {
            // load returns a sample id at once, but the sound is playable only after the listener
            // adds that id to loadedIds.
            soundIds[i] = loadingPool.load(context, resources[i], 1);
        }
    }

    public static synchronized void setEffectsEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_EFFECTS, enabled).apply();
        if (!enabled) {
            stopAll();
        }
    }

    public static boolean isEffectsEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREF_EFFECTS, true);
    }

    public static synchronized boolean isSuspended() {
        // Stays suspended while any owner is paused; if two owners pause and one resumes, play
        // still refuses.
        return !pausedOwners.isEmpty();
    }

    public static synchronized void setPaused(Object owner, boolean paused) {
        if (paused) {
            pausedOwners.add(owner);
            stopAll();
        } else {
            pausedOwners.remove(owner);
        }
    }

    public static synchronized boolean play(Context context, int index) {
        if (pool == null || index < 0 || index >= soundIds.length || !isEffectsEnabled(context) || isSuspended()
                || !loadedIds.contains(soundIds[index])) {
            return false;
        }
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Stays silent outside normal audio mode, for example during a call, and when music volume
        // is zero or muted.
        if (audio == null || audio.getMode() != AudioManager.MODE_NORMAL
                || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 || audio.isStreamMute(AudioManager.STREAM_MUSIC)) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // Round and finish sounds bypass the short repeat throttle
        if (index != ROUND_SOUND && index != FINISH_SOUND && now - lastPlayTime < 85) {
            return false;
        }
        lastPlayTime = now;
        // Only one effect sounds at a time; any earlier stream is cut off first.
        stopAll();

        float volume = index == TAP_SOUND ? 0.20f : index == PLACE_SOUND ? 0.28f : 0.36f;
        // Finish gets priority 2 and the rest get 1, with no looping and normal rate.
        int streamId = pool.play(soundIds[index], volume, volume,
                index == FINISH_SOUND ? 2 : 1, 0, 1.0f);
        // A stream id of 0 means the pool did not start the sound, so it is not tracked.
        if (streamId != 0) {
            streamIds.add(streamId);
        }
        return streamId != 0;
    }

    public static synchronized void stopAll() {
        if (pool != null) {
            for (int streamId : streamIds) {
                pool.stop(streamId);
            }
        }
        streamIds.clear();
    }

    public static synchronized void release(Object owner) {
        owners.remove(owner);
        pausedOwners.remove(owner);
        if (!owners.isEmpty() || pool == null) {
            return;
        }
        stopAll();
        pool.release();
        pool = null;
        loadedIds.clear();
        // Zeroing ids and clearing loadedIds stops stale samples from passing play's checks until
        // the next acquire reloads them.
        Arrays.fill(soundIds, 0);
        lastPlayTime = 0;
    }
}
