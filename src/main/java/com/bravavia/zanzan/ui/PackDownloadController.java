/*
 * Makes sure a group's learning packs are installed before running a caller's action, asking the
 * user first and downloading on a shared background thread. startPackCheck sizes the packs off the
 * UI thread. It then runs the action, shows a download dialog, or shows a retry prompt; the
 * dialog's download button runs installPacks and reports progress. Each background result comes
 * back through runIfCurrent. That method drops the result if the generation counter has moved on
 * and defers it to onResume while the activity is not resumed. Cancelling or destroying bumps the
 * generation, cancels the token and dismisses the dialog, and state changes are reported as
 * strings to the progress listener.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.bravavia.zanzan.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PackDownloadController implements DefaultLifecycleObserver {
    /**
     * Static and single-threaded, so checks and installs from every controller run one at a time
     * in submission order.
     */
    public static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    public interface PackProgressListener {
        void onProgress(String state, long current, long total);
    }

    public final Activity activity;
    public final boolean finishOnCancel;
    public final PackProgressListener progressListener;
    public final Lifecycle lifecycle;
    /**
     * The dialog on screen, or null; a non-null value blocks new checks.
     */
    public CustomDialog dialog;
    /**
     * Token of the running install, or null; it also stops a second download tap.
     */
    public LearningPackStore.CancelToken downloadTask;
    /**
     * The latest result deferred while not resumed; each deferral replaces the previous one.
     */
    public Runnable pendingAction;
    public boolean checking;
    public boolean destroyed;
    /**
     * Incremented to invalidate every callback tied to an earlier check or download.
     */
    public int generation;

    /**
     * Defaults to finishing the activity on cancel, with a listener that ignores progress.
     */
    public PackDownloadController(ZzBaseActivity activity) {
        this(activity, true, (state, current, total) -> {
        });
    }

    public PackDownloadController(ZzBaseActivity activity,
                                  boolean finishOnCancel,
                                  PackProgressListener progressListener) {
        this.activity = activity;
        this.finishOnCancel = finishOnCancel;
        this.progressListener = progressListener;
        this.lifecycle = activity.getLifecycle();
        // Registering lets onResume replay deferred work and onDestroy tear everything down.
        this.lifecycle.addObserver(this);
    }

    public void startPackCheck(String group, Runnable onDone) {
        // Calls while destroyed, checking or showing any dialog are dropped, and their onDone
        // never runs.
        if (destroyed || checking || dialog != null) return;
        // An empty group needs no packs, but onDone still goes through runIfCurrent, so it runs on
        // the UI thread and waits for the resumed state.
        if (group == null || group.isEmpty()) {
            checking = true;
            int gen = ++generation;
            runIfCurrent(gen, () -> {
                checking = false;
                onDone.run();
            });
            return;
        }
        checking = true;
        int gen = ++generation;
        progressListener.onProgress("checking", 0, 0);
        Context appContext = activity.getApplicationContext();
        DOWNLOAD_EXECUTOR.execute(() -> {
            try {
                List<String> packs = LearningPackStore.getGroupPacks(appContext, group);
                long missing = LearningPackStore.totalPackBytes(appContext, packs, false);
                // The required space is the total computed with true plus a 32 MiB margin. For
                // example, packs totalling 100 MiB require 132 MiB, which is 138,412,032 bytes.
                long required = LearningPackStore.totalPackBytes(appContext, packs, true)
                        + 32L * 1024L * 1024L;
                runIfCurrent(gen, () -> {
                    checking = false;
                    // An empty pack list means there is nothing to fetch, so the action runs at
                    // once.
                    if (packs.isEmpty()) {
                        progressListener.onProgress("ready", 0, 0);
                        onDone.run();
                        return;
                    }
                    progressListener.onProgress("prompt", 0, missing);
                    showDownloadDialog(gen, packs, group, missing, required, onDone);
                });
            } catch (Exception e) {
                runIfCurrent(gen, () -> {
                    checking = false;
                    progressListener.onProgress("failed", 0, 0);
                    showRetryPrompt(gen, group, onDone);
                });
            }
        });
    }

    public final void showDownloadDialog(int gen,
                                         List<String> packs,
                                         String group,
                                         long missing,
                                         long required,
                                         Runnable onDone) {
        View content = activity.getLayoutInflater()
                .inflate(R.layout.zz_learning_pack_download, null);
        TextView size = (TextView) content.findViewById(R.id.pack_summary);
        TextView status = (TextView) content.findViewById(R.id.pack_status);
        TextView download = (TextView) content.findViewById(R.id.pack_download);
        TextView cancel = (TextView) content.findViewById(R.id.pack_cancel);
        ProgressBar progress = (ProgressBar) content.findViewById(R.id.pack_progress);
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only picks which notice is shown; a missing ConnectivityManager counts as unmetered.
        boolean metered = connectivity != null && connectivity.isActiveNetworkMetered();
        size.setText(activity.getString(R.string.zz_lobby_pack_size, formatMegabytes(missing)));
        ((TextView) content.findViewById(R.id.pack_space)).setText(
                activity.getString(R.string.zz_lobby_pack_space, formatMegabytes(required)));
        ZzForestLobbyArt art = (ZzForestLobbyArt) content.findViewById(R.id.pack_art);
        art.setElementName(group);
        art.setContentDescription(activity.getResources()
                .getStringArray(R.array.zz_lobby_names)[ZzForestLobbyArt.indexOfElement(group)]);
        androidx.core.view.ViewCompat.setBackgroundTintList(download, null);
        androidx.core.view.ViewCompat.setBackgroundTintList(cancel, null);
        ZzForestLobbyArt.attachPressFeedback(download);
        ZzForestLobbyArt.attachPressFeedback(cancel);
        status.setText(metered ? R.string.zz_lobby_pack_metered : R.string.zz_lobby_pack_offline);
        dialog = new CustomDialog(activity);
        dialog.useCustomView(content);
        // Before a download starts, back routes to cancelDownload just like the cancel button,
        // while an outside tap does nothing.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(ignored -> cancelDownload());
        cancel.setOnClickListener(v -> cancelDownload());
        download.setOnClickListener(v -> {
            // Ignores repeated taps while an install is running.
            if (downloadTask != null) return;
            LearningPackStore.CancelToken token = downloadTask = new LearningPackStore.CancelToken();
            download.setEnabled(false);
            download.setAlpha(0.65f);
            download.setText(R.string.zz_pack_downloading);
            ((TextView) content.findViewById(R.id.pack_heading))
                    .setText(R.string.zz_lobby_pack_working);
            cancel.setText(finishOnCancel ? R.string.zz_pack_pause : R.string.zz_pack_pause_here);
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(0);
            progress.setIndeterminate(true);
            // During the install back cannot cancel the dialog; only the cancel button, through
            // cancelDownload, stops it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            status.setText(R.string.zz_pack_connecting);
            progressListener.onProgress("downloading", 0, missing);
            DOWNLOAD_EXECUTOR.execute(() -> {
                try {
                    LearningPackStore.installPacks(activity.getApplicationContext(), packs,
                            token, (downloaded, total, verifying) -> runIfCurrent(gen, () -> {
                                progress.setIndeterminate(verifying);
                                if (!verifying) {
                                    // Uses long math and a floor of 1 for the total. For example,
                                    // 30 MiB of 120 MiB gives 25, and a total of 0 gives 0 with no
                                    // division by zero.
                                    progress.setProgress((int) (downloaded * 100L / Math.max(1L, total)));
                                }
                                status.setText(verifying
                                        ? activity.getString(R.string.zz_pack_verifying)
                                        : activity.getString(R.string.zz_pack_progress,
                                        formatMegabytes(downloaded), formatMegabytes(total)));
                                progressListener.onProgress(verifying ? "verifying"
                                                : "downloading", downloaded,
                                        total);
                            }));
                    // On success the dialog closes and onDone runs, unless the generation changed
                    // meanwhile.
                    runIfCurrent(gen, () -> {
                        downloadTask = null;
                        dialog.dismiss();
                        dialog = null;
                        progressListener.onProgress("ready", missing, missing);
                        Toast.makeText(activity, R.string.zz_pack_ready,
                                Toast.LENGTH_SHORT).show();
                        onDone.run();
                    });
                } catch (Exception e) {
                    runIfCurrent(gen, () -> {
                        downloadTask = null;
                        progress.setIndeterminate(false);
                        download.setEnabled(true);
                        download.setAlpha(1f);
                        download.setText(R.string.zz_pack_retry);
                        cancel.setText(R.string.zz_pack_later);
                        dialog.setCancelable(true);
                        // The exception message picks the text: space and checksum have their own
                        // strings, and anything else, null included, gets the generic failure.
                        status.setText("space".equals(e.getMessage()) ? R.string.zz_pack_space
                                : "checksum".equals(e.getMessage()) ? R.string.zz_pack_checksum
                                : R.string.zz_pack_failed);
                        progressListener.onProgress("error", 0, missing);
                    });
                }
            });
        });
        dialog.show();
    }

    /**
     * Retry clears dialog first because startPackCheck refuses to start while one is set. Both
     * actions do nothing once the generation has moved on.
     */
    public final void showRetryPrompt(int gen, String group, Runnable onDone) {
        dialog = buildRetryDialog(activity,
                () -> {
                    if (!isCurrent(gen)) return;
                    dialog = null;
                    startPackCheck(group, onDone);
                }, () -> {
                    if (isCurrent(gen)) cancelDownload();
                });
        dialog.show();
    }

    public static CustomDialog buildRetryDialog(Context context,
                                                Runnable retry,
                                                Runnable cancel) {
        // A one-element array gives the lambdas a shared mutable flag, so at most one of retry or
        // cancel runs per dialog even if a button and the cancel listener both fire.
        boolean[] handled = {false};
        CustomDialog built = new CustomDialog.Builder(context)
                .setTitle(R.string.zz_state_error_title)
                .setMessage(R.string.zz_pack_catalog_error)
                .setPositiveButton(R.string.zz_page_state_retry, (dialog, which) -> {
                    if (handled[0]) return;
                    handled[0] = true;
                    dialog.dismiss();
                    retry.run();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (handled[0]) return;
                    handled[0] = true;
                    cancel.run();
                })
                .setOnCancelListener(dialog -> {
                    if (!handled[0]) {
                        handled[0] = true;
                        cancel.run();
                    }
                })
                .create();
        built.setCanceledOnTouchOutside(false);
        return built;
    }

    /**
     * Bumping the generation first invalidates every queued or deferred callback of the current
     * work, so none can reopen UI after cancelling.
     */
    public final void cancelDownload() {
        generation++;
        pendingAction = null;
        checking = false;
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        progressListener.onProgress("cancelled", 0, 0);
        if (finishOnCancel) activity.finish();
    }

    /**
     * Checks on the UI thread. Below RESUMED, only the newest action is kept, and it rechecks the
     * generation when onResume runs it.
     */
    public final void runIfCurrent(int gen, Runnable action) {
        activity.runOnUiThread(() -> {
            if (!isCurrent(gen)) return;
            if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                pendingAction = () -> {
                    if (isCurrent(gen)) action.run();
                };
                return;
            }
            pendingAction = null;
            action.run();
        });
    }

    public final boolean isCurrent(int gen) {
        // False after onDestroy, after any generation bump, or while the activity is finishing or
        // destroyed.
        return !destroyed && gen == generation
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static String formatMegabytes(long bytes) {
        // Divides by 1,048,576, so 52,428,800 bytes gives 50.0 MB; the default locale picks the
        // decimal separator.
        return String.format(Locale.getDefault(), "%.1f MB", bytes / 1_048_576D);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Clears the slot before running the action, which itself rechecks isCurrent.
        Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) action.run();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Works like cancelDownload, but marks the controller destroyed for good and neither
        // reports to the listener nor finishes the activity.
        destroyed = true;
        generation++;
        pendingAction = null;
        checking = false;
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
