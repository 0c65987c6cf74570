/*
 * Shows a themed map scene whose artwork is chosen from the selected world variant, the screen
 * size and day/night state, with tappable markers placed over it by fractional bounds, background
 * music, and a settings dialog backed by SharedPreferences. onCreateView wires the views and a
 * layout-change listener that sends wide layouts to layoutWideMap and lays out narrow ones inline.
 * Both paths place markers through positionView and store a stamp in artView's tag so the artwork
 * and background are reloaded only when the stamp changes. onResume restarts music and the
 * minute-by-minute look refresh and rebuilds the artwork if the variant changed; onPause cancels
 * the refresh, music, dialog and any pending navigation.
 */
package com.bravavia.zanzan.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bravavia.zanzan.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ZzWorldFragment extends Fragment {

    public ZzLivingMapView artView;
    public BackgroundMusicPlayer ambientAudio;
    public SharedPreferences prefs;
    /**
     * Kept so a second tap can see a dialog is already open and so onPause can dismiss it; set to
     * null there.
     */
    public Dialog settingsDialog;
    public PigPetTouchListener characterAnimator;
    public HomeRewardPanel overlayController;
    public DailyCard hintController;
    /**
     * Set by a marker tap and cleared when the delayed navigation runs, in onPause and in
     * onResume, so taps made during the 240 ms delay are ignored.
     */
    public boolean navigating;
    /**
     * Selected world theme index; onResume compares it with the stored selection to decide whether
     * rebuildArtwork must run.
     */
    public int artVariant;
    /**
     * The delayed navigation posted on artView; it nulls itself when it runs so onPause only
     * removes a still-pending one.
     */
    public Runnable pendingNavigation;

    /** Re-applies the day/night look once a minute while the fragment is resumed. */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The chain stops itself once the view is gone or the fragment is paused; onPause also
            // removes it, and onResume posts it again.
            if (getView() != null && isResumed()) {
                applyNightMode(getView());
                getView().postDelayed(this, 60000L);
            }
        }
    };

    private void openWorldActivity(String worldKey) {
        // worldKey is handed to ZzWorldActivity.routeIntent, which builds the intent for that
        // world.
        startActivity(ZzWorldActivity.routeIntent(requireContext(), worldKey));
    }

    /** Applies the light/dark artwork, background tint and status bar icon colour. */
    public void applyNightMode(View view) {
        // Each caller reaches this from a view-attached context; requireContext throws if the
        // fragment is detached.
        boolean night = ThemeHelper.isDarkNow(requireContext());
        applyArtwork(view, night);
        artView.setNight(night);
        if (view.getBackground() != null) {
            // The same filter that darkens the artwork tints the one-row background strip, so the
            // edge above the map matches it at night.
            view.getBackground().setColorFilter(night ? artView.getArtworkFilter() : null);
        }
        android.view.View decor = requireActivity().getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // Clearing the light-status-bar flag at night gives light icons on the dark scene; setting
        // it by day gives dark icons.
        flags = night ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }

    /** Preferences file for the map scene settings. */
    private static final String PREFS = "zz_home_scene";
    /** Index of the selected music track. */
    static final String KEY_TRACK = "track";
    private static final String KEY_VOLUME = "volume";
    static final String KEY_MUSIC = "music";
    static final String KEY_EFFECTS = "effects";

    /** Picks the terrain drawable for the current size and mode and repaints the background when it changes. */
    public final void applyArtwork(View view, boolean night) {
        // Before the first layout the view has no width, so there is nothing to size the artwork
        // for yet.
        if (artView == null || view.getWidth() <= 0) return;
        int art;
        int stamp;
        int width = view.getWidth();
        // Screens at least 600 dp wide use a preset composition picked by aspect ratio; the stamp
        // is then just the drawable id it returns.
        if (getResources().getConfiguration().screenWidthDp >= 600) {
            MapLayoutPreset nextComposition =
                    MapLayoutPreset.forAspectRatio(width / (float) Math.max(1, view.getHeight()));
            stamp = nextComposition.toPixelsFlagged(artVariant, night);
            artView.setComposition(nextComposition);
            art = stamp;
        } else {
            View mapArea = artView;
            int mapHeight = Math.max(1, mapArea.getHeight());
            // A map more than 1.9 times taller than wide uses the tall artwork, e.g. 1080 wide by
            // 2200 high gives about 2.04.
            boolean narrowTerrest = mapHeight / (float) Math.max(1, width) > 1.9f;
            art = WorldThemes.getNightMapDrawableForMode(artVariant, narrowTerrest, night);
            // Mixing size and drawable into one number makes the tag change when either does, e.g.
            // width 1080, map height 2000 and drawable A give 2000 + 33480 + A.
            stamp = mapHeight + (width * 31 + art);
            artView.setComposition(null);
            artView.setTall(narrowTerrest);
        }
        artView.setNightArtwork(night);
        // Only a changed stamp reloads the image and background, so repeated calls with the same
        // size and mode do no bitmap work.
        if (!Integer.valueOf(stamp).equals(artView.getTag())) {
            artView.setImageResource(art);
            artView.setTag(stamp);
            // Paint the window background with the terrain's top row.
            if (artView.getDrawable() instanceof BitmapDrawable) {
                Bitmap base = ((BitmapDrawable) artView.getDrawable()).getBitmap();
                // Copies the bitmap's first pixel row into a 1-pixel-high bitmap; Gravity.FILL
                // below stretches it over the whole view background.
                BitmapDrawable probe = new BitmapDrawable(getResources(), Bitmap.createBitmap(base, 0, 0, base.getWidth(), 1));
                probe.setGravity(Gravity.FILL);
                view.setBackground(probe);
            }
        }
    }

    /** Shows a horizontal slice of the bitmap, trimmed at top and bottom, in the given ImageView. */
    public final void setCroppedImage(View root, int viewId, Bitmap source, float leftFraction, float rightFraction) {
        // Example with a 1000×400 source and fractions 0 and 0.235: left 0, right 235, top 36,
        // bottom 344, so a 235×308 slice is shown.
        int left = Math.round(source.getWidth() * leftFraction);
        int right = Math.round(source.getWidth() * rightFraction);
        // The top 9% and bottom 14% of the source are always dropped, whatever the horizontal
        // fractions.
        int top = Math.round(source.getHeight() * 0.09f);
        int bottom = Math.round(source.getHeight() * 0.86f);
        ((ImageView) root.findViewById(viewId)).setImageBitmap(Bitmap.createBitmap(source, left, top, right - left, bottom - top));
    }

    /** Places a view by fractional bounds, using percent size and bias. */
    public final void positionView(View root, int viewId, float left, float top, float right, float bottom) {
        View view = root.findViewById(viewId);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        float width = right - left;
        float height = bottom - top;
        // With a percent width w the free space is 1 − w, and a bias b puts the left edge at b ×
        // (1 − w); solving for left gives this. Example: left 0.04, right 0.43 gives w 0.39 and
        // bias 0.04 / 0.61 ≈ 0.066.
        float horizontal = left / (1f - width);
        float vertical = top / (1f - height);
        // setLayoutParams requests a new layout and this is called from a layout-change listener,
        // so unchanged values return early instead of asking for another pass.
        if (params.matchConstraintPercentWidth == width && params.matchConstraintPercentHeight == height
                && params.horizontalBias == horizontal && params.verticalBias == vertical) return;
        params.matchConstraintPercentWidth = width;
        params.matchConstraintPercentHeight = height;
        params.horizontalBias = horizontal;
        params.verticalBias = vertical;
        view.setLayoutParams(params);
    }

    /** Positions the quest entry marker and the map's matching lock area. */
    public final void layoutQuestEntry(View root, int width, int height, boolean wideMap) {
        // A zero size means no layout has happened yet; the fractions would be meaningless.
        if (width <= 0 || height <= 0) return;
        float left;
        float top;
        float right;
        float bottom;
        // Three cases: wide map in landscape, wide map in portrait, and the scrolled narrow map,
        // whose band depends on whether the map is tall.
        if (wideMap && width >= height) {
            left = 0.405f;
            top = 0.46f;
            right = 0.60f;
            bottom = 0.64f;
        } else if (wideMap) {
            left = 0.045f;
            top = 0.515f;
            right = 0.43f;
            bottom = 0.65f;
        } else {
            float aspect = height / (float) width;
            left = 0.04f;
            // Example: a narrow map 1080 wide and 2200 high has aspect about 2.04, so the band
            // runs from 0.46 to 0.58; below 1.9 it runs from 0.47 to 0.63.
            top = aspect > 1.9f ? 0.46f : 0.47f;
            right = 0.43f;
            bottom = aspect > 1.9f ? 0.58f : 0.63f;
        }
        positionView(root, R.id.zz_quest_home_entry, left, top, right, bottom);
        // The map view gets the same fractional rectangle as the quest entry marker, keeping the
        // two aligned.
        artView.setLockArea(left, top, right, bottom);
    }

    /** Lays out the map and its markers from the preset composition on wide screens. */
    public final void layoutWideMap(View root, int width, int height) {
        if (width <= 0 || height <= 0) return;
        MapLayoutPreset composition = MapLayoutPreset.forAspectRatio(width / (float) height);
        layoutQuestEntry(root, width, height, true);
        View mapView = root.findViewById(R.id.zz_map_scroll);
        FrameLayout.LayoutParams mapScrollParams = (FrameLayout.LayoutParams) mapView.getLayoutParams();
        // The scroll container is set to exactly the root width and pinned top-centre; it is only
        // touched when the width differs, to avoid extra layout requests.
        if (mapScrollParams.width != width) {
            mapScrollParams.width = width;
            mapScrollParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            mapView.setLayoutParams(mapScrollParams);
        }
        // Wide layouts have no header offset, so any top padding left from the narrow layout is
        // cleared.
        if (mapView.getPaddingTop() != 0) mapView.setPadding(0, 0, 0, 0);
        View scene = root.findViewById(R.id.zz_map_scene);
        ((ConstraintLayout) scene).setMinHeight(height);
        // Writing the height into the existing params does not itself request a layout, so a
        // request is posted to run after the current pass.
        if (scene.getLayoutParams().height != height) {
            scene.getLayoutParams().height = height;
            scene.post(new Runnable() {
                @Override
                public void run() {
                    scene.requestLayout();
                }
            });
        }
        artView.setComposition(composition);
        boolean night = ThemeHelper.isDarkNow(requireContext());
        int art = composition.toPixelsFlagged(artVariant, night);
        // Unlike applyArtwork, the stamp here is only the drawable id, since the composition
        // already encodes the aspect ratio.
        if (!Integer.valueOf(art).equals(artView.getTag())) {
            artView.setImageResource(art);
            artView.setTag(art);
        }
        artView.setNightArtwork(night);
        // regions is indexed in step with MapLayoutPreset.worldIds; each entry is {left, top,
        // right, bottom} as fractions.
        for (int stop = 0; stop < MapLayoutPreset.worldIds.length; stop++) {
            float[] area = composition.regions[stop];
            positionView(root, MapLayoutPreset.worldIds[stop],
                    area[0], area[1], area[2], area[3]);
        }
        // The character area is given by its center x, its feet y and its width.
        float characterWidth = composition.extraRegion[2];
        float characterLeft = composition.extraRegion[0] - characterWidth / 2f;
        float characterRight = composition.extraRegion[0] + characterWidth / 2f;
        float feetY = composition.extraRegion[1];
        // Height is the width scaled by the preset's aspectRatio; e.g. center 0.5, feet 0.9, width
        // 0.2 and aspectRatio 1.5 give left 0.4, right 0.6 and top 0.6.
        float characterTop = feetY - composition.aspectRatio * characterWidth;
        positionView(root, R.id.zz_world_character, characterLeft, characterTop, characterRight, feetY);
        // Runs last so the status bar and background tint follow the artwork just set.
        applyNightMode(root);
    }

    /** Reloads the map artwork and music after the selected world variant changed. */
    public final void rebuildArtwork() {
        View root = getView();
        // Nothing to rebuild before the view exists or after onDestroyView has cleared artView.
        if (root == null || artView == null) return;
        // Replace the music player.
        if (ambientAudio != null) ambientAudio.pauseMusic();
        ambientAudio = new BackgroundMusicPlayer(requireContext());
        int rootWidth = root.getWidth();
        int rootHeight = root.getHeight();
        if (getResources().getConfiguration().screenWidthDp >= 600) {
            MapLayoutPreset nextComposition =
                    MapLayoutPreset.forAspectRatio(rootWidth / (float) Math.max(1, rootHeight));
            boolean night = ThemeHelper.isDarkNow(requireContext());
            int art = nextComposition.toPixelsFlagged(artVariant, night);
            // The image and tag are set without a stamp comparison, because the variant change
            // means the drawable differs even at the same size.
            artView.setImageResource(art);
            artView.setTag(art);
            artView.setComposition(nextComposition);
            artView.setNightArtwork(night);
        } else {
            View mapArea = artView;
            boolean narrowTerrest = mapArea.getHeight() / (float) Math.max(1, mapArea.getWidth()) > 1.9f;
            boolean night = ThemeHelper.isDarkNow(requireContext());
            int art = WorldThemes.getNightMapDrawableForMode(artVariant, narrowTerrest, night);
            artView.setImageResource(art);
            // Uses the same width × 31 + drawable + height scheme as the layout paths, so a later
            // layout pass with unchanged size sees a matching tag and skips reloading.
            artView.setTag(art + rootWidth * 31 + artView.getHeight());
            artView.setTall(narrowTerrest);
            artView.setNightArtwork(night);
        }
        if (artView.getDrawable() instanceof BitmapDrawable) {
            Bitmap base = ((BitmapDrawable) artView.getDrawable()).getBitmap();
            BitmapDrawable probe = new BitmapDrawable(getResources(), Bitmap.createBitmap(base, 0, 0, base.getWidth(), 1));
            probe.setGravity(Gravity.FILL);
            root.setBackground(probe);
        }
        applyNightMode(root);
        // Resets the map highlight to the quest entry marker after the artwork is replaced.
        artView.setHighlight(R.id.zz_quest_home_entry);
        ambientAudio.play();
    }

    /** Shows the scene settings dialog: music, effects, track, volume, day/night mode and the atlas link. */
    public void showSettingsDialog() {
        // Don't open a second dialog while one is showing.
        if (settingsDialog != null && settingsDialog.isShowing()) return;
        // A fresh dialog and panel are built on every call; listeners write straight to prefs so
        // changes persist even if the dialog is dismissed without Done.
        settingsDialog = new Dialog(requireContext());
        settingsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View panel = getLayoutInflater().inflate(R.layout.zz_scene_settings, null);
        settingsDialog.setContentView(panel);

        androidx.appcompat.widget.SwitchCompat musicSwitch = panel.findViewById(R.id.zz_scene_music);
        musicSwitch.setChecked(prefs.getBoolean(KEY_MUSIC, true));
        musicSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.edit().putBoolean(KEY_MUSIC, isChecked).apply();
            // The player re-reads the music preference itself after the flag is stored.
            ambientAudio.refresh();
        });
        androidx.appcompat.widget.SwitchCompat effectSwitch = panel.findViewById(R.id.zz_scene_effects);
        effectSwitch.setChecked(prefs.getBoolean(KEY_EFFECTS, true));
        effectSwitch.setOnCheckedChangeListener((button, isChecked) ->
                prefs.edit().putBoolean(KEY_EFFECTS, isChecked).apply());

        final int[] trackViews = {R.id.zz_scene_track0, R.id.zz_scene_track1, R.id.zz_scene_track2, R.id.zz_scene_track3, R.id.zz_scene_track4, R.id.zz_scene_track5};
        RadioGroup tracks = panel.findViewById(R.id.zz_scene_tracks);
        // The stored index is clamped to the six buttons, e.g. a stored 9 checks track 5 and a
        // negative value checks track 0.
        tracks.check(trackViews[Math.max(0, Math.min(5, prefs.getInt(KEY_TRACK, 0)))]);
        tracks.setOnCheckedChangeListener((group, checkedId) -> {
            // The track's index is what gets stored.
            for (int i = 0; i < trackViews.length; i++) if (checkedId == trackViews[i]) {
                prefs.edit().putInt(KEY_TRACK, i).apply();
                ambientAudio.refresh();
            }
        });

        SeekBar volumeBar = panel.findViewById(R.id.zz_scene_volume);
        // Volume defaults to 18 when no value was saved.
        volumeBar.setProgress(prefs.getInt(KEY_VOLUME, 18));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // Only user drags are saved, so the initial setProgress above does not write back.
                if (user) {
                    prefs.edit().putInt(KEY_VOLUME, progress).apply();
                    ambientAudio.applyVolume();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        final int[] modeViews = {R.id.zz_scene_mode0, R.id.zz_scene_mode1, R.id.zz_scene_mode2};
        RadioGroup modes = panel.findViewById(R.id.zz_scene_modes);
        // The saved mode index is clamped to the three mode buttons; it is only written when Done
        // is pressed.
        modes.check(modeViews[Math.max(0, Math.min(2, ThemeHelper.getSavedMode(requireContext())))]);

        android.widget.TextView atlasButton = panel.findViewById(R.id.zz_scene_world_atlas);
        atlasButton.setText(WorldThemes.getThemeName(requireContext(), artVariant)
                + " · " + getString(R.string.zz_world_open_atlas));
        atlasButton.setOnClickListener(v -> {
            settingsDialog.dismiss();
            startActivity(new Intent(requireContext(), ZzWorldAtlasActivity.class));
        });

        // A local copy is captured because onPause sets the field to null while this listener may
        // still run.
        Dialog dialog = settingsDialog;
        panel.findViewById(R.id.zz_scene_done).setOnClickListener(v -> {
            // The fragment or the dialog may be gone by the time this runs.
            if (!isAdded() || getView() == null || !dialog.isShowing()) return;
            int checked = modes.getCheckedRadioButtonId();
            dialog.dismiss();
            for (int i = 0; i < modeViews.length; i++) {
                if (checked != modeViews[i]) continue;
                // Choosing the mode that is already saved just closes the dialog without touching
                // the theme.
                if (i == ThemeHelper.getSavedMode(requireContext())) return;
                ThemeHelper.saveModeOverride(requireContext(), i);
                // The fragment's own look is updated first, then the activity's local night mode
                // is switched to match ThemeHelper's new answer.
                applyNightMode(requireView());
                ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getDelegate()
                        .setLocalNightMode(ThemeHelper.isDarkNow(requireContext())
                                ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                                : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
                return;
            }
        });
        settingsDialog.show();
        // Size the dialog to the drawn card, bounded by the screen.
        float density = getResources().getDisplayMetrics().density;
        // Example at density 2.75 on a 1080×2340 screen: 460 dp is 1265 px, 94% of width is 1015,
        // so width 1015; height is min(1624, 2106) = 1624.
        int targetWidth = Math.min(Math.round(460f * density),
                (int) (getResources().getDisplayMetrics().widthPixels * 0.94f));
        int targetHeight = Math.min((int) (targetWidth * 1.6f),
                (int) (getResources().getDisplayMetrics().heightPixels * 0.90f));
        settingsDialog.getWindow().setLayout(targetWidth, targetHeight);
        settingsDialog.getWindow().setGravity(Gravity.CENTER);
        // Keep the controls inside the card's drawn frame.
        int panelTop = (int) (targetHeight * 0.265f);
        int panelBottom = (int) (targetHeight * 0.090f);
        int panelHorizontal = (int) (targetWidth * 0.145f);
        panel.setPadding(panelHorizontal, panelTop, panelHorizontal, panelBottom);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zz_world_map, container, false);
        // Called before the map is set up; MiCatalog.warmUp receives only the context.
        MiCatalog.warmUp(requireContext());
        artView = view.findViewById(R.id.zz_world_art);
        prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        artVariant = WorldThemes.loadSelectedTheme(requireContext());
        ambientAudio = new BackgroundMusicPlayer(requireContext());
        // Runs after every layout of the root, so everything below must tolerate repeated calls
        // with the same size.
        view.addOnLayoutChangeListener((layoutView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Wide screens use the preset composition; narrower ones scroll the map below the header.
            View mapScene = view.findViewById(R.id.zz_map_scene);
            float density = getResources().getDisplayMetrics().density;
            // Bottom padding holds the bottom inset applied further down, so it is excluded from
            // the usable height.
            int viewportHeight = bottom - top - view.getPaddingBottom();
            // This threshold uses the laid-out width in dp, while applyArtwork and rebuildArtwork
            // check the configuration's screenWidthDp.
            boolean largeScreen = (right - left) / density >= 600f;
            if (largeScreen) {
                layoutWideMap(view, right - left, viewportHeight);
                return;
            }
            artView.setComposition(null);
            // The map starts under the header but overlaps it by 14.5% of the viewport less 8 dp,
            // clamped at 0; e.g. header 400, viewport 2000, density 2.75 gives 400 − 290 + 22 =
            // 132, so the map is 1868 high.
            int scrollTop = Math.max(
                    view.findViewById(R.id.zz_world_header).getHeight()
                            - Math.round(viewportHeight * 0.145f)
                            + Math.round(8f * density),
                    0);
            int mapHeight = Math.max(1, viewportHeight - scrollTop);
            layoutQuestEntry(view, right - left, mapHeight, false);
            View mapView = view.findViewById(R.id.zz_map_scroll);
            FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) mapView.getLayoutParams();
            // Narrow screens let the map span the full width.
            if (scrollParams.width != MATCH_PARENT) {
                scrollParams.width = MATCH_PARENT;
                mapView.setLayoutParams(scrollParams);
            }
            // Padding the scroll container pushes the map below the header; it is only reset when
            // the value changed.
            if (mapView.getPaddingTop() != scrollTop) mapView.setPadding(0, scrollTop, 0, 0);
            ((ConstraintLayout) mapScene).setMinHeight(mapHeight);
            // Posted for the same reason as in layoutWideMap: the height is written into the
            // params without requesting a layout.
            if (mapHeight > 0 && mapScene.getLayoutParams().height != mapHeight) {
                mapScene.getLayoutParams().height = mapHeight;
                mapScene.post(new Runnable() {
                    @Override
                    public void run() {
                        mapScene.requestLayout();
                    }
                });
            }
            if (right - left > 0) {
                float aspect = mapHeight / (float) (right - left);
                boolean portrait = aspect > 1.9f;
                ImageView mapArea = view.findViewById(R.id.zz_world_art);
                boolean dark = ThemeHelper.isDarkNow(requireContext());
                int art = WorldThemes.getNightMapDrawableForMode(artVariant, portrait, dark);
                // Example: width 1080, map height 1868 and drawable A give 33480 + A + 1868; a
                // match returns early and also skips the marker placement below, which only reruns
                // when size or artwork changes.
                int stamp = (right - left) * 31 + art + mapHeight;
                // Skip the redraw when neither the size nor the artwork changed.
                if (Integer.valueOf(stamp).equals(mapArea.getTag())) return;
                mapArea.setImageResource(art);
                mapArea.setTag(stamp);
                ZzLivingMapView livingMap = (ZzLivingMapView) mapArea;
                livingMap.setTall(portrait);
                livingMap.setNightArtwork(dark);

                // Casts without checking, so this path relies on the map drawable being a
                // BitmapDrawable.
                Bitmap base = ((BitmapDrawable) mapArea.getDrawable()).getBitmap();
                BitmapDrawable probe = new BitmapDrawable(getResources(), Bitmap.createBitmap(base, 0, 0, base.getWidth(), 1));
                probe.setGravity(Gravity.FILL);
                view.setBackground(probe);
                applyNightMode(view);

                // Markers sit at fixed fractions of the artwork.
                positionView(view, R.id.zz_world_invite, 0.070f, 0.145f, 0.550f, 0.220f);
                positionView(view, R.id.zz_world_theatre, 0.040f, 0.250f, 0.540f, 0.455f);
                positionView(view, R.id.zz_world_story, 0.550f, 0.170f, 0.850f, 0.300f);
                positionView(view, R.id.zz_world_english, 0.500f, 0.460f, 0.970f, 0.715f);
                // The match marker's bottom is pulled up on tall maps, 0.860 instead of 0.900.
                positionView(view, R.id.zz_world_match, 0.025f, 0.795f, 0.235f, portrait ? 0.860f : 0.900f);
                // The character's area ends higher on tall maps.
                float characterBottom = portrait ? 0.856f : 0.888f;
                // The character's height is 38% of the width, converted to a fraction of map
                // height; e.g. width 1080 and height 1868 give about 0.22, so top ≈ 0.888 − 0.22 =
                // 0.668.
                positionView(view, R.id.zz_world_character, 0.24f, characterBottom - (right - left) * 0.38f / mapHeight, 0.50f, characterBottom);
                positionView(view, R.id.zz_world_topics, 0.680f, 0.810f, 0.990f, 0.935f);
            }
        });
        ((ZzBaseActivity) requireActivity()).applyStatusBarPadding(view.findViewById(R.id.zz_world_header));
        ((ZzBaseActivity) requireActivity()).applyBottomInsetPadding(view);
        // The back button shows the left 23.5% of the header atlas bitmap, trimmed by
        // setCroppedImage.
        setCroppedImage(view, R.id.zz_world_back,
                BitmapFactory.decodeResource(getResources(), R.drawable.zz_map_header_atlas), 0.000f, 0.235f);
        ((ImageView) view.findViewById(R.id.zz_world_title)).setImageResource(
                R.drawable.zz_brand_zanzan_wordmark);
        ((ImageView) view.findViewById(R.id.zz_world_map)).setImageDrawable(
                new MoodDrawable(requireContext(), true));
        ((ImageButton) view.findViewById(R.id.zz_world_back))
                .setOnClickListener(v -> openWorldActivity("library"));
        view.findViewById(R.id.zz_world_atlas).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), ZzWorldAtlasActivity.class)));
        // The mood image stays non-clickable so taps are not taken by it.
        view.findViewById(R.id.zz_world_map).setClickable(false);
        view.findViewById(R.id.zz_scene_settings).setOnClickListener(v -> showSettingsDialog());
        view.findViewById(R.id.zz_quest_home_entry)
                .setOnClickListener(v -> {
                    // Guard against a second tap during the 240 ms delay; the flag is cleared by
                    // the runnable, onPause or onResume.
                    if (navigating) return;
                    navigating = true;
                    v.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                    artView.setHighlight(v.getId());
                    pendingNavigation = () -> {
                        pendingNavigation = null;
                        // If the fragment was paused before the delay ran, the tap is dropped
                        // instead of opening an activity.
                        if (isResumed())
                            startActivity(new Intent(requireContext(), ZzForestMiActivity.class));
                        navigating = false;
                    };
                    // Posted on artView so onPause can remove it from the same view.
                    artView.postDelayed(pendingNavigation, 240L);
                });
        int[] worldIds = {R.id.zz_world_invite, R.id.zz_world_theatre, R.id.zz_world_english,
                R.id.zz_world_story, R.id.zz_world_match, R.id.zz_world_topics};
        // Keys are matched to worldIds by position, so both arrays must keep the same order and
        // length.
        String[] worldKeys = {"daily", "theatre",
                "english", "story", "match", "topics"};
        for (int worldIndex = 0; worldIndex < worldIds.length; worldIndex++) {
            // Copied per iteration so each listener captures its own key.
            String key = worldKeys[worldIndex];
            view.findViewById(worldIds[worldIndex]).setOnClickListener(worldView -> {
                if (navigating) return;
                navigating = true;
                worldView.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK);
                // Announce the destination for screen reader users.
                worldView.announceForAccessibility(worldView.getContentDescription());
                artView.setHighlight(worldView.getId());
                pendingNavigation = () -> {
                    pendingNavigation = null;
                    // Both guards mirror the quest entry: no start unless still resumed, and the
                    // flag is cleared either way.
                    if (isResumed()) openWorldActivity(key);
                    navigating = false;
                };
                artView.postDelayed(pendingNavigation, 240L);
            });
        }

        // The touch listener is given both the character view and the map view.
        characterAnimator = new PigPetTouchListener(view.findViewById(R.id.zz_world_character), artView);
        overlayController = new HomeRewardPanel(this, view);
        hintController = new DailyCard(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Touch handling is cancelled and the music paused before the references are dropped,
        // since later code checks these fields for null.
        if (characterAnimator != null) characterAnimator.cancelTouch();
        characterAnimator = null;
        if (ambientAudio != null) ambientAudio.pauseMusic();
        ambientAudio = null;
        artView = null;
        // The reward panel is marked stale before its reference is dropped.
        if (overlayController != null) overlayController.markStale();
        overlayController = null;
        hintController = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (characterAnimator != null) characterAnimator.cancelTouch();
        // Reward feedback is detached here and reattached in onResume via onActivityResumed.
        RewardFeedbackManager.onActivityDestroyed(requireActivity());
        if (ambientAudio != null) ambientAudio.pauseMusic();
        // Close the settings dialog so its window doesn't leak.
        if (settingsDialog != null) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        // Stops the minute-by-minute refresh chain started in onResume.
        if (getView() != null) getView().removeCallbacks(refreshTask);
        if (artView != null) {
            // Map motion is stopped while paused and restarted in onResume.
            artView.setMotionActive(false);
            // Cancel a pending navigation so it doesn't fire after returning.
            if (pendingNavigation != null)
                artView.removeCallbacks(pendingNavigation);
        }
        pendingNavigation = null;
        // Reset after removing the callback, because a removed navigation would otherwise never
        // clear the flag.
        navigating = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scheduled on every resume; ZzRetentionReminder decides what scheduling again means.
        ZzRetentionReminder.scheduleDailyAlarm(requireContext());
        RewardFeedbackManager.onActivityResumed(requireActivity());
        if (overlayController != null) overlayController.refresh();
        if (hintController != null) hintController.refresh();
        navigating = false;
        if (artView != null) artView.setMotionActive(true);
        // The atlas can change the selected theme while this fragment is paused, so it is re-read
        // here.
        int selectedVariant = WorldThemes.loadSelectedTheme(requireContext());
        if (selectedVariant != artVariant) {
            artVariant = selectedVariant;
            // rebuildArtwork starts its own new player, so play is only called directly when the
            // variant is unchanged.
            rebuildArtwork();
        } else if (ambientAudio != null) ambientAudio.play();
        // Re-apply the day/night look now and then once a minute.
        if (getView() != null) {
            applyNightMode(getView());
            // Applied at once, then every 60 seconds through refreshTask until onPause removes it.
            getView().postDelayed(refreshTask, 60000L);
        }
    }
}
