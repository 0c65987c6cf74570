/*
 * Preloads seven pig sound clips into a SoundPool that plays at most two at once, and plays one by
 * its index in soundIds when the effects preference is on. release frees the pool. The application
 * context is kept so the player does not hold on to an Activity.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.bravavia.zanzan.R;

public final class PigSoundPlayer {
    public final Context appContext;
    public final SoundPool soundPool;
    /**
     * Positions 0 to 6 follow the load order in the constructor, so callers pass these indexes to
     * playSound.
     */
    public final int[] soundIds = new int[7];

    public PigSoundPlayer(Context context) {
        appContext = context.getApplicationContext();
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        soundPool = new SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(attributes)
            .build();
        soundIds[0] = soundPool.load(appContext, R.raw.zz_pig_head, 1);
        soundIds[1] = soundPool.load(appContext, R.raw.zz_pig_belly, 1);
        soundIds[2] = soundPool.load(appContext, R.raw.zz_pig_foot, 1);
        soundIds[3] = soundPool.load(appContext, R.raw.zz_pig_stroke, 1);
        soundIds[4] = soundPool.load(appContext, R.raw.zz_pig_spin, 1);
        soundIds[5] = soundPool.load(appContext, R.raw.zz_pig_hug, 1);
        soundIds[6] = soundPool.load(appContext, R.raw.zz_pig_tease, 1);
    }

    public void release() {
        soundPool.release();
    }

    public void playSound(int soundIndex) {
        android.content.SharedPreferences preferences =
            appContext.getSharedPreferences("zz_home_scene", Context.MODE_PRIVATE);
        // The preference is read on every call, so turning effects off takes effect at once; it
        // defaults to on.
        if (!preferences.getBoolean("effects", true)) return;
        // Clamps out-of-range indexes to the nearest clip, e.g. 9 becomes 6 and -2 becomes 0.
        int safeIndex = Math.max(0, Math.min(soundIds.length - 1, soundIndex));
        // Both channels at 0.82 volume, priority 1, no looping, normal speed.
        soundPool.play(soundIds[safeIndex], 0.82F, 0.82F, 1, 0, 1);
    }
}
