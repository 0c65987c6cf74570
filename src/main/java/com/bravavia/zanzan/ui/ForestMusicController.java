/*
 * Drives a screen's background music and the settings dialog behind its music toggle. The
 * constructor clamps the track index, builds the player from the selected world theme, registers
 * for changes in the zz_home_scene preferences and wires the toggle, and release undoes that
 * registration. The dialog only writes the music and volume preferences, and
 * onSharedPreferenceChanged reacts to those writes by refreshing or re-leveling the player,
 * restarting playback and updating the icon. pause and resume share a token counter, so only the
 * delayed play attempts of the latest resume can start the player.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Lifecycle;

import com.bravavia.zanzan.R;

public final class ForestMusicController implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final ZzQuestActivity activity;
    public final SharedPreferences prefs;
    public final View toggleView;
    public final int trackIndex;
    public final BackgroundMusicPlayer player;
    /**
     * True between resume and pause; the delayed play attempts and the music preference handler
     * both check it.
     */
    public boolean playing;
    /**
     * Bumped by every pause and resume; a delayed attempt plays only if the token still equals the
     * value it captured.
     */
    public int playToken;

    public static final int[] bgmRawIds = {
        R.raw.zz_forest_bgm_language, R.raw.zz_forest_bgm_math, R.raw.zz_forest_bgm_english,
        R.raw.zz_forest_bgm_science, R.raw.zz_forest_bgm_logic, R.raw.zz_forest_bgm_life
    };

    public ForestMusicController(ZzQuestActivity activity, int trackIndex, View toggleView) {
        this.activity = activity;
        // Clamps to 0..5 so any index picks a valid track; 9 becomes 5 and -1 becomes 0.
        this.trackIndex = Math.max(0, Math.min(5, trackIndex));
        this.toggleView = toggleView;
        prefs = activity.getSharedPreferences("zz_home_scene", Context.MODE_PRIVATE);
        player = new BackgroundMusicPlayer(
            activity, WorldThemes.getWorldBgm(WorldThemes.loadSelectedTheme(activity), this.trackIndex));
        // Stays registered until release is called.
        prefs.registerOnSharedPreferenceChangeListener(this);
        toggleView.setOnClickListener(v -> showSettingsDialog());
        refreshIcon();
    }

    public void release() {
        // Pausing first also cancels pending play attempts before the listener is removed.
        pause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void pause() {
        playing = false;
        // Makes any attempts posted by an earlier resume stale.
        playToken++;
        player.pauseMusic();
    }

    public void resume() {
        playing = true;
        int myToken = ++playToken;
        // Two delayed attempts; a later pause or resume changes the token and cancels them.
        Runnable retry = () -> {
            // Also needs the activity to be at least RESUMED, so an attempt landing after the
            // screen leaves the foreground does nothing.
            if (myToken == playToken
                && playing
                && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                player.play();
            }
        };
        // The delays run on the toggle view's message queue.
        toggleView.postDelayed(retry, 200);
        toggleView.postDelayed(retry, 800);
    }

    /**
     * Builds a new dialog on each click; controls write preferences immediately with no save step,
     * so closing keeps whatever changed.
     */
    public final void showSettingsDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View panel = inflater.inflate(R.layout.zz_forest_music_settings, null);
        ((TextView) panel.findViewById(R.id.forest_music_track))
            .setText(activity.getResources().getStringArray(R.array.zz_forest_music_tracks)[trackIndex]);

        SwitchCompat musicSwitch = panel.findViewById(R.id.forest_music_switch);
        // A missing music preference counts as on, the same default used by refreshIcon and the
        // change handler.
        musicSwitch.setChecked(prefs.getBoolean("music", true));
        musicSwitch.setOnCheckedChangeListener(
            (b, checked) -> prefs.edit().putBoolean("music", checked).apply());

        SeekBar bar = panel.findViewById(R.id.forest_music_volume);
        bar.setMax(60);
        // Volume is stored on a 0..60 scale with 18 as default; an out-of-range stored value is
        // clamped for display only.
        bar.setProgress(Math.max(0, Math.min(60, prefs.getInt("volume", 18))));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are saved; programmatic progress changes write nothing.
                if (fromUser) prefs.edit().putInt("volume", progress).apply();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        View shell = inflater.inflate(R.layout.zz_dialog_shell, null);
        shell.setBackground(new ForestCardDrawable(activity, 0));
        ((TextView) shell.findViewById(R.id.zz_dialog_heading_text))
            .setText(R.string.zz_forest_music_settings);
        LinearLayout body = shell.findViewById(R.id.zz_dialog_body);
        body.addView(panel);
        TextView dismiss = (TextView) inflater.inflate(R.layout.zz_learning_button, body, false);
        dismiss.setText(android.R.string.ok);
        dismiss.setBackground(new ForestCardDrawable(activity, 5));
        dismiss.setTextColor(activity.getColor(R.color.zz_quest_light));
        body.addView(dismiss);

        CustomDialog dialog = new CustomDialog.Builder(activity)
            .setCustomView(shell).create();
        // Attached after create because the listener needs the dialog instance.
        dismiss.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Mirrors the stored music preference on the toggle: selected state, dimming to 0.65 when off,
     * spoken description and image.
     */
    public final void refreshIcon() {
        boolean on = prefs.getBoolean("music", true);
        toggleView.setSelected(on);
        toggleView.setAlpha(on ? 1f : 0.65f);
        toggleView.setContentDescription(activity.getString(
            on ? R.string.zz_forest_music_on : R.string.zz_forest_music_off));
        ((ImageView) toggleView).setImageResource(
            on ? R.drawable.zz_ic_forest_music : R.drawable.zz_ic_forest_music_off);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences shared, String key) {
        // Fires for any write to these preferences, including the ones made from this controller's
        // dialog.
        if ("music".equals(key)) {
            player.refresh();
            // Playback restarts only if the screen was playing and music is now on.
            if (playing && prefs.getBoolean("music", true)) resume();
            refreshIcon();
        } else if ("volume".equals(key)) {
            // A volume change only reapplies the player volume; the icon and playback state stay
            // as they are.
            player.applyVolume();
        }
    }
}
