/*
 * Lets the signed-in user crop a picked image into a round avatar for a baby and upload it.
 * onCreate checks the intent extras against the current session, then a background thread decodes
 * the intent's image URI into the view model. renderState draws every state change and hands the
 * bitmap to the crop view once. saveAvatar crops and encodes off the main thread, rechecks the
 * session and uploads, and AvatarUploadListener turns the reply into SAVED or RETRY. The view
 * model keeps the bitmap, crop values and state across configuration changes, and its destroyed
 * flag stops late background results from touching it.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;

public class ZzAvatarCropActivity extends ZzBaseActivity {
    public static final String EXTRA_BABY = "avatarBaby";
    public static final String EXTRA_OWNER = "avatarOwner";
    public static final String EXTRA_SESSION = "avatarSession";
    /**
     * The flow goes from LOADING to READY or READ_FAILED, then from READY or RETRY to SAVING, then
     * to SAVED or RETRY; only READY and RETRY enable editing and saving.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_SAVING = 2;
    public static final int STATE_RETRY = 3;
    public static final int STATE_SAVED = 4;
    public static final int STATE_READ_FAILED = 5;
    public CropViewModel viewModel;
    public ZzAvatarCropView cropView;
    /**
     * Bitmap last passed to the crop view, so renderState calls setSource only when the model
     * holds a different bitmap, not on every state change.
     */
    public Bitmap shownBitmap;
    public TextView saveButton;
    public TextView messageView;
    public SeekBar zoomBar;

    public static final class CropViewModel extends ViewModel {
        public final MutableLiveData<Integer> state = new MutableLiveData<>(STATE_LOADING);
        public Bitmap bitmap;
        /**
         * Set before the first decode, so a configuration change that reuses this model neither
         * starts a second load nor overwrites its crop values from the bundle.
         */
        public boolean loadStarted;
        // Set once cleared; background work checks it before touching the state.
        public volatile boolean destroyed;
        /**
         * Fractional bitmap coordinates (0 to 1) of the point under the crop circle's center, plus
         * a zoom that the crop view clamps to 1..5.
         */
        public float centerX = .5f, centerY = .5f, zoom = 1f;

        @Override public void onCleared() { destroyed = true; bitmap = null; }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.zz_activity_avatar_crop);
        applyStatusBarPadding(findViewById(R.id.avatar_crop_header));
        applyBottomInsetPadding(findViewById(R.id.avatar_crop_footer));
        IdentityScreenLayouts.bindIdentityFormWidth(this, R.id.avatar_crop_footer);
        cropView = (ZzAvatarCropView) findViewById(R.id.avatar_crop_view);
        saveButton = (TextView) findViewById(R.id.avatar_crop_save);
        messageView = (TextView) findViewById(R.id.avatar_crop_message);
        zoomBar = (SeekBar) findViewById(R.id.avatar_crop_zoom);
        viewModel = new ViewModelProvider(this).get(CropViewModel.class);
        // Bundle values are used only when the view model is new, as after process recreation; a
        // model that survived already holds newer values.
        if (state != null && !viewModel.loadStarted) {
            viewModel.centerX = state.getFloat("cx", .5f);
            viewModel.centerY = state.getFloat("cy", .5f);
            viewModel.zoom = state.getFloat("zoom", 1f);
        }
        findViewById(R.id.avatar_crop_cancel).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.avatar_crop_reset).setOnClickListener(v -> cropView.reset());
        saveButton.setOnClickListener(v -> saveAvatar());
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps linearly to zoom, so 0 gives 1x and 150 gives 2.5x; renderState
                // applies the inverse when it sets the bar.
                if (fromUser) cropView.setZoom(1f + progress / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        viewModel.state.observe(this, value -> renderState(value.intValue()));
        // Checked after the observer is registered; finishing here means no decode starts for an
        // intent that does not match the current user and session.
        if (!isRequestValid()) { finish(); return; }
        if (!viewModel.loadStarted) { viewModel.loadStarted = true; loadPreviewAsync(); }
    }

    /**
     * Rechecked on resume, so a logout or account switch while the screen was paused closes it.
     */
    @Override public void onResume() { super.onResume(); if (!isRequestValid()) finish(); }
    @Override public void onSaveInstanceState(Bundle outState) {
        if (viewModel != null) {
            outState.putFloat("cx", viewModel.centerX);
            outState.putFloat("cy", viewModel.centerY);
            outState.putFloat("zoom", viewModel.zoom);
        }
        super.onSaveInstanceState(outState);
    }

    @Override public void onBackPressed() {
        // Back is ignored while saving, matching the disabled cancel button, so the screen cannot
        // be left mid-upload.
        if (viewModel != null && viewModel.state.getValue() != null && viewModel.state.getValue() == STATE_SAVING) return;
        super.onBackPressed();
    }

    public boolean isRequestValid() {
        // All four must hold: baby and owner ids present, the owner equal to the signed-in user
        // id, and the session extra equal to the current session id.
        return !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_BABY))
                && !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_OWNER))
                && TextUtils.equals(getIntent().getStringExtra(EXTRA_OWNER), SessionManager.getUserId())
                && TextUtils.equals(getIntent().getStringExtra(EXTRA_SESSION), SessionManager.getSessionId());
    }

    public final void loadPreviewAsync() {
        new Thread(() -> {
            try {
                Bitmap image = decodeBitmap(getIntent().getData());
                // Success is published on the main thread, so the destroyed check and the bitmap
                // assignment happen before observers see READY; the failure path uses postValue
                // from the worker thread.
                runOnUiThread(() -> {
                    if (!viewModel.destroyed) {
                        viewModel.bitmap = image;
                        viewModel.state.setValue(STATE_READY);
                    }
                });
            } catch (Exception | OutOfMemoryError error) {
                if (!viewModel.destroyed) viewModel.state.postValue(STATE_READ_FAILED);
            }
        }, "avatar-preview").start();
    }

    public Bitmap decodeBitmap(Uri uri) throws Exception {
        return ImageUtils.loadBitmap(getApplicationContext(), uri);
    }

    public final void renderState(int state) {
        if (state == STATE_SAVED) {
            setResult(RESULT_OK);
            Toast.makeText(this, R.string.baby_avatar_updated, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // RETRY counts as ready so the user can adjust the crop and save again.
        boolean ready = state == STATE_READY || state == STATE_RETRY;
        if (viewModel.bitmap != null && shownBitmap != viewModel.bitmap) {
            shownBitmap = viewModel.bitmap;
            // The listener copies each user change back into the model, so it survives rotation
            // and is what saveAvatar snapshots.
            cropView.setSource(viewModel.bitmap, viewModel.centerX, viewModel.centerY, viewModel.zoom, () -> {
                viewModel.centerX = cropView.getOffsetX();
                viewModel.centerY = cropView.getOffsetY();
                viewModel.zoom = cropView.getZoom();
                // Zoom 1.75 gives progress 75.
                zoomBar.setProgress(Math.round((viewModel.zoom - 1f) * 100f));
            });
            zoomBar.setProgress(Math.round((viewModel.zoom - 1f) * 100f));
        }
        cropView.setEnabled(ready);
        zoomBar.setEnabled(ready);
        saveButton.setEnabled(ready);
        findViewById(R.id.avatar_crop_reset).setEnabled(ready);
        findViewById(R.id.avatar_crop_cancel).setEnabled(state != STATE_SAVING);
        findViewById(R.id.avatar_crop_progress).setVisibility(state == STATE_LOADING || state == STATE_SAVING ? View.VISIBLE : View.GONE);
        saveButton.setText(state == STATE_SAVING ? R.string.zz_avatar_crop_saving : R.string.zz_avatar_crop_save);
        messageView.setText(state == STATE_RETRY ? R.string.zz_avatar_crop_retry : state == STATE_READ_FAILED ? R.string.baby_avatar_read_failed : state == STATE_LOADING ? R.string.zz_avatar_crop_loading : R.string.zz_avatar_crop_gesture);
    }

    public final void saveAvatar() {
        Integer currentState = viewModel.state.getValue();
        // Taps are dropped while SAVING or before a bitmap has loaded.
        if (viewModel.bitmap == null || currentState == null || currentState != STATE_READY && currentState != STATE_RETRY) return;
        if (!isRequestValid()) {
            Toast.makeText(this, R.string.baby_avatar_select_again, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Values are copied on the main thread before the worker starts, so the worker reads a
        // fixed snapshot instead of fields the UI thread may change.
        Bitmap source = viewModel.bitmap;
        float cx = viewModel.centerX, cy = viewModel.centerY, zoom = viewModel.zoom;
        String babyId = getIntent().getStringExtra(EXTRA_BABY);
        viewModel.state.setValue(STATE_SAVING);
        new Thread(() -> {
            Bitmap cropped = null;
            try {
                cropped = ZzAvatarCropView.cropBitmap(source, cx, cy, zoom);
                String encoded = ImageUtils.encodeJpegBase64(cropped);
                // Only the encoded string crosses to the main thread, so the cropped bitmap can be
                // recycled in finally once encoding is done.
                runOnUiThread(() -> {
                    if (viewModel.destroyed) return;
                    // The session is checked again after the slow crop and encode; a mismatch now
                    // leaves the screen in RETRY instead of finishing it.
                    if (!isRequestValid()) {
                        viewModel.state.setValue(STATE_RETRY);
                        return;
                    }
                    uploadAvatar(babyId, encoded, new AvatarUploadListener(
                            ZzAvatarCropActivity.this, babyId));
                });
            } catch (Exception | OutOfMemoryError error) {
                if (!viewModel.destroyed) viewModel.state.postValue(STATE_RETRY);
            } finally {
                if (cropped != null) cropped.recycle();
            }
        }, "avatar-save").start();
    }

    public void uploadAvatar(String babyId, String encodedAvatar,
                                HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().uploadBabyAvatar(babyId, encodedAvatar, listener);
    }

    public void storeAvatarUrl(String url) {
        SessionManager.bumpAvatarVersion(url);
    }

    public static class AvatarUploadListener
            implements HttpModuleHandleListener {
        public final ZzAvatarCropActivity activity;
        public final String babyId;

        public AvatarUploadListener(ZzAvatarCropActivity activity, String babyId) {
            this.activity = activity; this.babyId = babyId;
        }

        /**
         * Runs on the main thread so the destroyed check and setValue happen there; success needs
         * a still-valid request and an ApiResponse with code 200, and any other reply becomes
         * RETRY.
         */
        @Override public void onComplete(Object tag, Object data) {
            activity.runOnUiThread(() -> {
                if (activity.viewModel.destroyed) return;
                if (activity.isRequestValid() && data instanceof ApiResponse
                        && ((ApiResponse) data).code == 200) {
                    // storeAvatarUrl is given the baby id and passes it to
                    // SessionManager.bumpAvatarVersion before SAVED closes the screen.
                    activity.storeAvatarUrl(babyId);
                    activity.viewModel.state.setValue(STATE_SAVED);
                } else activity.viewModel.state.setValue(STATE_RETRY);
            });
        }

        /**
         * Uses postValue, which can be called from any thread.
         */
        @Override public void onFail(Object tag, String error) {
            if (!activity.viewModel.destroyed) {
                activity.viewModel.state.postValue(STATE_RETRY);
            }
        }
    }
}
