/*
 * Shows a splash screen with an entrance animation, then either asks for consent to the startup
 * agreement or, once consent is stored, starts the SDKs and forwards to login, onboarding or home
 * depending on the stored user profile. onResume schedules each step on one main-thread handler,
 * and onPause and onDestroy clear every pending callback on it, so the flow restarts from onResume
 * when the screen returns. The navigated, resumed and exiting flags are rechecked by every delayed
 * step and click handler, so at most one forward or one exit happens. Consent lives in the
 * "isShowAgreement" preference, which reads as true until the user agrees.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.R;
import login.UserInfo;
import login.UserProfileMan;

public class ZzSplashActivity extends AppCompatActivity {

    /**
     * Wait before forwarding once consent is known; it is longer than the longest entrance
     * animation, which is the bird's 90 ms delay plus 520 ms.
     */
    public static final long SPLASH_DELAY_MS = 900;

    /**
     * One handler carries both the delayed agreement dialog and the delayed navigation, so
     * removeCallbacksAndMessages(null) cancels both at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean navigated = false;
    public boolean resumed = false;
    public boolean exiting = false;
    public CustomDialog agreementDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Night mode is set on the delegate before super.onCreate so the activity is created with
        // the matching theme from the start.
        getDelegate().setLocalNightMode(ThemeHelper.isDarkNow(this)
                ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        // A launcher relaunch while the app's task already exists creates an extra splash instance
        // on top; it closes at once and leaves the existing task as it was.
        if (!isTaskRoot()
                && Intent.ACTION_MAIN.equals(getIntent().getAction())
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }
        applySystemBarStyle();
        setContentView(R.layout.zz_activity_splash);
        playEntranceAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Returning from a web page or from the background lands here; nothing is rescheduled once
        // the screen has forwarded or is exiting.
        if (isFinishing() || navigated || exiting) {
            return;
        }
        // The pending step was cancelled in onPause, so the choice between dialog and navigation
        // is made again on every resume from the current preference.
        scheduleNavigation(shouldShowAgreement());
    }

    @Override
    public void onPause() {
        resumed = false;
        // Stops a queued dialog or navigation from firing while the screen is in the background;
        // onResume queues it again.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        dismissAgreementDialog();
        super.onDestroy();
    }

    /**
     * Clears any pending step first so that only one is ever queued. If consent is still needed,
     * it queues the dialog after 520 ms unless one is already showing; otherwise it drops any
     * dialog, initialises the SDKs and queues navigation after SPLASH_DELAY_MS.
     */
    public final void scheduleNavigation(boolean showAgreement) {
        handler.removeCallbacksAndMessages(null);
        if (showAgreement) {
            if (agreementDialog != null && agreementDialog.isShowing()) {
                return;
            }
            handler.postDelayed(() -> showAgreementIfNeeded(), 520);
            return;
        }
        dismissAgreementDialog();
        // SDK initialisation is skipped when no application instance is available.
        if (com.bravavia.zanzan.ZzApplication.getInstance() != null) {
            com.bravavia.zanzan.ZzApplication.getInstance().initSdks();
        }
        handler.postDelayed(this::navigateToNextScreen, SPLASH_DELAY_MS);
    }

    private void applySystemBarStyle() {
        // Dark status bar icons only in light mode; navigation bar icons always stay light.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (!ThemeHelper.isDarkNow(this)) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * Starts the logo, bird and caption hidden and slightly shrunk or shifted down, then animates
     * each back to full size and place; the staggered starts of 0, 90 and 260 ms end at 420, 610
     * and 620 ms.
     */
    public final void playEntranceAnimation() {
        View logo = findViewById(R.id.splash_logo);
        View bird = findViewById(R.id.iv_bird);
        View caption = findViewById(R.id.splash_caption);
        logo.setAlpha(0f);
        logo.setScaleX(0.92f);
        logo.setScaleY(0.92f);
        bird.setAlpha(0f);
        bird.setScaleX(0.88f);
        bird.setScaleY(0.88f);
        caption.setAlpha(0f);
        caption.setTranslationY(dpToPx(10));
        logo.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(420)
                .start();
        bird.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(90)
                .setDuration(520)
                .start();
        caption.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(260)
                .setDuration(360)
                .start();
    }

    /**
     * Example: at a density of 3.0, 10 dp becomes 30 px, which is the caption's starting offset.
     */
    public final float dpToPx(int dp) {
        return getResources().getDisplayMetrics().density * dp;
    }

    /**
     * Final gate before leaving the splash: a stale callback, a backgrounded screen or consent
     * that is still pending all return without navigating, and navigated is set before the intent
     * starts so that a second call does nothing.
     */
    public final void navigateToNextScreen() {
        handler.removeCallbacksAndMessages(null);
        // shouldShowAgreement is checked again here so a leftover delayed callback can never skip
        // the consent dialog.
        if (exiting || navigated || isFinishing() || isDestroyed()
                || !resumed || shouldShowAgreement()) {
            return;
        }
        navigated = true;
        UserProfileMan profileManager = UserProfileMan.getInstance();
        UserInfo user = profileManager.getUserInfo();
        // Routing: no stored user goes to login, a user with an unfinished profile goes to
        // onboarding, and everyone else goes to home.
        boolean profileDone = profileManager.isProfileDone();
        Class<?> target;
        if (user == null) {
            target = ZzLoginActivity.class;
        } else if (!profileDone) {
            target = ZzOnboardActivity.class;
        } else {
            target = ZzHomeActivity.class;
        }
        Intent nextIntent = new Intent(this, target);
        // Only the home screen receives the forward extras; if the launching intent lacks them,
        // null strings are put.
        if (target == ZzHomeActivity.class && getIntent() != null) {
            nextIntent.putExtra("zz_forward_type", getIntent().getStringExtra("zz_forward_type"));
            nextIntent.putExtra("zz_forward_id", getIntent().getStringExtra("zz_forward_id"));
        }
        startActivity(nextIntent);
        // Turns off the transition animation so the splash hands over without a visible change of
        // screen.
        overridePendingTransition(0, 0);
        finish();
    }

    public final boolean shouldShowAgreement() {
        // The default of true means that, until consent is saved, the agreement is shown.
        return SuperDataMan.getPref("isShowAgreement", true);
    }

    /**
     * Runs from the handler 520 ms after scheduling; if consent was recorded in the meantime, it
     * switches to the navigation path instead.
     */
    public final void showAgreementIfNeeded() {
        if (exiting || !resumed || navigated || isFinishing() || isDestroyed()) {
            return;
        }
        if (!shouldShowAgreement()) {
            scheduleNavigation(false);
            return;
        }
        if (agreementDialog == null || !agreementDialog.isShowing()) {
            showAgreementDialog(
                    R.string.review_startup_agreement_title,
                    R.string.review_startup_agreement_content,
                    R.string.review_startup_agree,
                    R.string.review_startup_disagree);
        }
    }

    /**
     * The dialog is built non-cancelable, so the back key and outside touches do not close it and
     * the user has to choose one of the two buttons.
     */
    public final void showAgreementDialog(int titleRes, int contentRes, int positiveRes, int negativeRes) {
        View content = getLayoutInflater().inflate(R.layout.zz_dialog_startup_agreement, null);
        ((TextView) content.findViewById(R.id.agreement_title)).setText(titleRes);
        ((TextView) content.findViewById(R.id.agreement_content)).setText(contentRes);
        TextView positive = content.findViewById(R.id.agreement_positive);
        TextView negative = content.findViewById(R.id.agreement_negative);
        positive.setText(positiveRes);
        negative.setText(negativeRes);

        CustomDialog dialog = new CustomDialog.Builder(this)
                .setCustomView(content)
                .setCancelable(false)
                .create();
        // The reference is kept before the listeners are attached because both button handlers
        // compare against this exact dialog instance.
        agreementDialog = dialog;
        // Each policy link opens an in-app web page on top of the splash, and the dialog stays up;
        // the next onResume finds it showing and does not queue another.
        content.findViewById(R.id.agreement_user).setOnClickListener(v ->
                openWebPage("用户协议", "https://api.example/gdnserver/user-agreement.html"));
        content.findViewById(R.id.agreement_privacy).setOnClickListener(v ->
                openWebPage("隐私政策", "https://api.example/gdnserver/privacy-policy.html"));
        content.findViewById(R.id.agreement_children).setOnClickListener(v ->
                openWebPage("儿童隐私保护政策", "https://api.example/gdnserver/children-privacy.html"));
        positive.setOnClickListener(v -> {
            // The identity check ignores clicks from a dialog that has since been dismissed or
            // replaced.
            if (exiting || navigated || isFinishing() || agreementDialog != dialog) {
                return;
            }
            // Consent must be saved before navigateToNextScreen, because that method returns early
            // while shouldShowAgreement is true.
            SuperDataMan.savePref("isShowAgreement", false);
            getIntent().removeExtra("previewAgreement");
            dismissAgreementDialog();
            if (com.bravavia.zanzan.ZzApplication.getInstance() != null) {
                com.bravavia.zanzan.ZzApplication.getInstance().initSdks();
            }
            navigateToNextScreen();
        });
        negative.setOnClickListener(v -> {
            if (exiting || navigated || isFinishing() || agreementDialog != dialog) {
                return;
            }
            // exiting is set first so that onResume, showAgreementIfNeeded and
            // navigateToNextScreen all stop before the activity finishes.
            exiting = true;
            handler.removeCallbacksAndMessages(null);
            // The preference stays true, so the next launch asks again.
            SuperDataMan.savePref("isShowAgreement", true);
            dismissAgreementDialog();
            finishAffinity();
            finishAndRemoveTask();
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            // Caps the dialog height at the smaller of a fixed dimension and 85% of the screen
            // height; for example, on a 2000 px screen the cap is 1700 px unless the dimension is
            // smaller. The width is left unchanged.
            int maxHeight = Math.min(
                    getResources().getDimensionPixelSize(R.dimen.zz_consent_max_height),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.85f));
            dialog.getWindow().setLayout(dialog.getWindow().getAttributes().width, maxHeight);
        }
    }

    /**
     * Safe to call repeatedly; clearing the field is what the other methods read as "no dialog
     * showing".
     */
    public final void dismissAgreementDialog() {
        if (agreementDialog != null) {
            agreementDialog.dismiss();
            agreementDialog = null;
        }
    }

    public final void openWebPage(String title, String url) {
        Intent i = new Intent(this, ZzWebViewActivity.class);
        i.putExtra("title", title);
        i.putExtra("url", url);
        startActivity(i);
    }
}
