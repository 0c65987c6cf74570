/*
 * Runs a six-digit parent PIN screen in two modes: set mode asks for the PIN twice and stores it,
 * and verify mode checks it against the stored one. Key taps go through pressKey into the pin
 * buffer, and the sixth digit calls submitPin. submitPin either keeps the first entry or sends the
 * PIN to one background thread that calls ParentPassword, then posts the outcome back to the main
 * thread. The flags busy, resumed and keypadEnableTime gate every key touch and press. attemptId
 * drops stale background results, and pendingAction holds a result that arrives while paused until
 * onResume runs it.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ParentPassword;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 家长 6 位数字密码页，双形态：设置需重复确认；验证模式校验已有密码。
 */
public class ZzParentPwdInputActivity extends ZzParentAccountActivity {

    /**
     * Any value other than MODE_VERIFY, including a missing extra, opens the screen in set mode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_SET = "set";
    public static final String MODE_VERIFY = "verify";

    public LinearLayout dots;
    public TextView titleView;
    public TextView subtitleView;
    public String mode = MODE_SET;
    /**
     * Holds zero to six digits; firstPin keeps the first set-mode entry until the confirmation
     * succeeds or a retry discards it.
     */
    public final StringBuilder pin = new StringBuilder();
    public String firstPin = null;
    /**
     * Set by submitPin and cleared only on the confirmation step or by the dialog's retry, so the
     * keys stay dead while a check is running or an error is showing.
     */
    public boolean busy = false;
    public boolean resumed;
    public Runnable pendingAction = null;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs password work one job at a time and off the main thread; onDestroy
     * shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Incremented for each background submission and again in onDestroy; a result whose captured
     * id no longer matches is ignored.
     */
    public int attemptId = 0;
    public CancellationSignal cancelSignal = null;
    // uptime 截止时间：早于此刻按下的触摸一律忽略
    public long keypadEnableTime = Long.MAX_VALUE;

    /** 350ms 后再启用数字键 */
    public final void scheduleKeypadEnable() {
        // The delayed task enables keys only if keypadEnableTime still equals its own enableAt. A
        // later disableKeypad or a newer schedule cancels it: scheduled at uptime 1000 gives
        // enableAt 1350; if submitPin runs at 1200 and sets MAX_VALUE, the 1350 callback sees the
        // mismatch and leaves the keys off.
        if (busy || !resumed || !ensureParentSession()) return;
        final long enableAt = SystemClock.uptimeMillis() + 350L;
        keypadEnableTime = enableAt;
        handler.postDelayed(() -> {
            if (busy || !resumed || keypadEnableTime != enableAt || !ensureParentSession()) return;
            GridLayout kp = findViewById(R.id.keypad);
            for (int j = 0; j < kp.getChildCount(); j++) kp.getChildAt(j).setEnabled(true);
        }, 350L);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public static Intent createIntent(Context context, String mode) {
        Intent intent = new Intent(context, ZzParentPwdInputActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        return putParentSession(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the session check fails the layout is never set and dots stays null, which onPause
        // and onResume test before touching views.
        if (!ensureParentSession()) return;
        setContentView(R.layout.zz_activity_parent_pwd_input);
        String requestedMode = getIntent().getStringExtra(EXTRA_MODE);
        mode = MODE_VERIFY.equals(requestedMode) ? MODE_VERIFY : MODE_SET;
        ToolbarHelper.showHeader(this, MODE_VERIFY.equals(mode) ? R.string.zz_pp_verify_title : R.string.zz_pp_set_title,
                R.string.zz_pp_verify_sub);
        applyBottomInsetPadding(findViewById(R.id.zz_pp_scroll));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        dots = findViewById(R.id.dots);
        titleView = findViewById(R.id.tv_pwd_title);
        subtitleView = findViewById(R.id.tv_pwd_sub);
        TextView navTitle = findViewById(R.id.profile_sub_nav_title);
        TextView forgot = findViewById(R.id.btn_forgot);

        if (MODE_VERIFY.equals(mode)) {
            navTitle.setText("家长验证");
            titleView.setText("请输入家长密码");
            subtitleView.setText("输入 6 位数字家长管控密码");
        } else {
            navTitle.setText("设置密码");
            titleView.setText(ParentPassword.hasPassword(this) ? "请设置新密码" : "请设置新密码");
            subtitleView.setText("自定义 6 位数字家长管控密码");
        }

        forgot.setOnClickListener(v -> {
            if (busy || !ensureParentSession()) return;
            startActivity(putParentSession(new Intent(this, ZzParentForgotPwdActivity.class)));
            // Verify mode closes itself after opening the recovery screen, while set mode stays
            // open underneath it.
            if (MODE_VERIFY.equals(mode)) finish();
        });

        buildKeypad();
        updateDots();
        // The biometric prompt is offered only for verification and only when the user has enabled
        // it; the keypad remains usable alongside it.
        if (MODE_VERIFY.equals(mode) && ParentPassword.isBiometricEnabled(this)) {
            startBiometricAuth();
        }
    }

    @Override
    public void onDestroy() {
        // Bumping attemptId first makes any result still posted by the worker a no-op. Removing
        // the handler's callbacks also drops a pending keypad enable.
        attemptId++;
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        if (cancelSignal != null) cancelSignal.cancel();
        pendingAction = null;
        firstPin = null;
        pin.setLength(0);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // resumed goes false before the keys are disabled, so the touch filter and pressKey reject
        // input at once.
        resumed = false;
        // 离开期间禁用数字键
        if (dots != null) disableKeypad();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // A null dots means onCreate stopped early, so there is no keypad to manage.
        if (dots == null || !ensureParentSession()) return;
        // A result deferred while paused runs here instead of re-enabling the keys; it either
        // finishes the screen or shows the dialog, whose retry schedules the enable.
        if (pendingAction != null) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        } else {
            scheduleKeypadEnable();
        }
    }

    public final void startBiometricAuth() {
        // BiometricPrompt exists only from API 28 (P). Any failure while building or starting the
        // prompt is swallowed, leaving PIN entry as the only path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        try {
            BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                    .setTitle("家长验证")
                    .setDescription("使用指纹 / 面容快速解锁家长中心")
                    // 负按钮只关闭识别框，留在密码输入
                    .setNegativeButton("使用密码", getMainExecutor(), (dialog, which) -> {})
                    .build();
            cancelSignal = new CancellationSignal();
            prompt.authenticate(cancelSignal, getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // A biometric success finishes with RESULT_OK without any PIN being
                            // typed.
                            if (!ensureParentSession()) return;
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    public final void buildKeypad() {
        GridLayout kp = findViewById(R.id.keypad);
        // Twelve cells; the empty string becomes an invisible, non-focusable spacer that gets no
        // listeners.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫"};
        for (String key : keys) {
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.zz_pp_key, kp, false);
            tv.setText(key);
            tv.setContentDescription("⌫".equals(key) ? getString(R.string.zz_pp_key_delete)
                    : getString(R.string.zz_pp_key_digit, key));
            if (key.isEmpty()) {
                tv.setVisibility(View.INVISIBLE);
                tv.setFocusable(false);
            }
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Width 0 plus a column weight of 1 makes the columns share the row width equally.
            lp.width = 0;
            lp.height = getResources().getDimensionPixelSize(R.dimen.zz_pp_key_height);
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            int gap = getResources().getDimensionPixelSize(R.dimen.zz_pp_key_gap);
            lp.setMargins(gap, gap, gap, gap);
            tv.setLayoutParams(lp);
            if (!key.isEmpty()) {
                // Returning true consumes the touch, so no click fires. A touch is rejected if its
                // down time is earlier than keypadEnableTime, even when it is released after the
                // keys unlock.
                tv.setOnTouchListener((v, event) -> busy || !resumed || event.getDownTime() < keypadEnableTime);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pressKey(key);
                    }
                });
            }
            kp.addView(tv);
        }
    }

    public final void pressKey(String key) {
        // Repeats the gates with the current uptime, so a click that does not pass through the
        // touch listener is also blocked.
        if (busy || !resumed || SystemClock.uptimeMillis() < keypadEnableTime || !ensureParentSession()) return;
        if ("⌫".equals(key)) {
            // Backspace on an empty pin does nothing, and digits beyond six are ignored.
            if (pin.length() > 0) pin.deleteCharAt(pin.length() - 1);
        } else if (pin.length() < 6) {
            pin.append(key);
        }
        updateDots();
        if (pin.length() == 6) {
            submitPin(pin.toString());
        }
    }

    public final void updateDots() {
        // Dot i is lit when i is below the pin length: with three digits, dots 0, 1 and 2 are on.
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            dot.setBackgroundResource(i < pin.length() ? R.drawable.zz_pp_dot_on : R.drawable.zz_pp_dot_off);
        }
    }

    public final void clearPin() {
        pin.setLength(0);
        updateDots();
    }

    public final void disableKeypad() {
        // 进入等待态或离场锁：撤销未兑现的 350ms 解锁
        keypadEnableTime = Long.MAX_VALUE;
        GridLayout kp = findViewById(R.id.keypad);
        for (int i = 0; i < kp.getChildCount(); i++) kp.getChildAt(i).setEnabled(false);
    }

    public final void showErrorDialog(int messageRes) {
        // The dialog can't be dismissed, so only retry or cancel leaves it. Retry in set mode
        // discards firstPin and restarts from the first entry; in verify mode it only clears the
        // digits.
        new CustomDialog.Builder(this)
                .setTitle(messageRes)
                .setPositiveButton(R.string.zz_parent_pwd_retry, (dialog, which) -> {
                    if (!ensureParentSession()) return;
                    if (MODE_SET.equals(mode)) {
                        firstPin = null;
                        titleView.setText("请设置新密码");
                        subtitleView.setText("自定义 6 位数字家长管控密码");
                    } else {
                        subtitleView.setText("输入 6 位数字家长管控密码");
                    }
                    clearPin();
                    busy = false;
                    scheduleKeypadEnable();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    public final void submitPin(final String p) {
        if (!ensureParentSession()) return;
        // Locking before any branch stops a seventh tap or a fast backspace from changing the PIN
        // under submission.
        busy = true;
        disableKeypad();
        // The first set-mode entry is only remembered; the user types it again and nothing is
        // stored yet.
        if (MODE_SET.equals(mode) && firstPin == null) {
            firstPin = p;
            titleView.setText("再次输入确认");
            subtitleView.setText("请再输入一遍刚才的密码");
            clearPin();
            busy = false;
            scheduleKeypadEnable();
            return;
        }
        // On a mismatch busy stays true, so the keys remain locked behind the dialog.
        if (MODE_SET.equals(mode) && !firstPin.equals(p)) {
            showErrorDialog(R.string.zz_parent_pwd_mismatch);
            return;
        }

        subtitleView.setText(R.string.zz_parent_pwd_processing);
        // The id is captured before the job starts, so the posted result can tell whether
        // onDestroy or a newer attempt replaced it.
        final int id = ++attemptId;
        final boolean verifyMode = MODE_VERIFY.equals(mode);
        executor.execute(() -> {
            boolean ok = false;
            boolean failedClosed = false;
            try {
                // An exception sets failedClosed and leaves ok false, so a crash in the check
                // shows the generic error rather than a wrong-password message.
                ok = verifyMode
                        ? ParentPassword.verifyPasswordFor(getApplicationContext(), p, parentSession)
                        : ParentPassword.setPasswordFor(getApplicationContext(), p, parentSession);
            } catch (Exception e) {
                failedClosed = true;
            }
            final boolean finalOk = ok;
            final boolean finalFailedClosed = failedClosed;
            handler.post(() -> {
                // Stale results and results that arrive after the session is lost are dropped
                // without any UI change.
                if (id != attemptId || !ensureParentSession()) return;
                Runnable action = () -> {
                    if (!ensureParentSession()) return;
                    if (finalOk) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        int msgRes;
                        if (finalFailedClosed) {
                            // 校验过程抛出异常
                            msgRes = R.string.zz_parent_pwd_error;
                        } else if (verifyMode) {
                            msgRes = R.string.zz_parent_pwd_wrong;
                        } else {
                            msgRes = R.string.zz_parent_pwd_error;
                        }
                        showErrorDialog(msgRes);
                    }
                };
                // While paused the action waits in pendingAction, so the screen never finishes or
                // shows a dialog in the background.
                if (resumed) action.run();
                else pendingAction = action;
            });
        });
    }
}
