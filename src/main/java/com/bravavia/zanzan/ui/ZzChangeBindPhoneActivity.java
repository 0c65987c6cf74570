/*
 * Runs a screen that moves an account's phone binding from the number passed in the launch intent
 * to a new number the user types. The user requests a verification code for each number; every
 * request has its own in-flight flag and its own 60-second resend countdown. Submission sends both
 * numbers and both codes to LoginManager.changeMobileBind. Both network listeners post their
 * results onto the UI thread and check that the activity is still alive before touching views.
 * After every edit in the three inputs, the submit button's enabled state is worked out again from
 * the same checks that submitChange applies.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.util.AndroidUtils;
import com.bravavia.zanzan.R;
import login.LoginManager;

public class ZzChangeBindPhoneActivity extends ZzBaseActivity {
    /**
     * The same key is read in onCreate to get the current number, and written into the result
     * intent to carry the new number back to the caller on success.
     */
    public static final String EXTRA_PHONE = "extra_phone";
    /**
     * The countdown runs for 60 * 1000 = 60000 ms and ticks every 1000 ms.
     */
    private static final int COUNTDOWN_SECONDS = 60;

    public String oldPhone;
    public EditText oldCodeEdit;
    public EditText newPhoneEdit;
    public EditText newCodeEdit;
    public TextView oldCodeButton;
    public TextView newCodeButton;
    public TextView submitButton;
    /**
     * Each timer is kept so that starting a new countdown on the same side can cancel the old one,
     * and so onDestroy can stop both.
     */
    public CountDownTimer oldCodeTimer;
    public CountDownTimer newCodeTimer;
    /**
     * The three flags block duplicate requests while one is in flight. submitting is cleared by
     * resetSubmitState; the two sending flags are cleared by the nested result tasks on the UI
     * thread.
     */
    public boolean submitting;
    public boolean oldCodeSending;
    public boolean newCodeSending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_change_bind_phone);
        ToolbarHelper.showHeader(this, R.string.account_change_title, R.string.zz_identity_phone_subtitle);
        IdentityScreenLayouts.bindIdentityFormWidth(this, R.id.account_change_content);
        applyBottomInsetPadding(findViewById(R.id.account_change_content));

        // The number is checked before any views are bound. Later code calls oldPhone.equals and
        // maskPhone's substrings, so returning right after finish keeps an invalid or missing
        // extra from reaching them.
        oldPhone = getIntent().getStringExtra(EXTRA_PHONE);
        if (!isValidPhone(oldPhone)) {
            showMessage(getString(R.string.account_old_phone_invalid));
            finish();
            return;
        }

        TextView oldPhoneText = (TextView) findViewById(R.id.tv_old_phone);
        oldCodeEdit = (EditText) findViewById(R.id.et_old_code);
        newPhoneEdit = (EditText) findViewById(R.id.et_new_phone);
        newCodeEdit = (EditText) findViewById(R.id.et_new_code);
        oldCodeButton = (TextView) findViewById(R.id.btn_old_code);
        newCodeButton = (TextView) findViewById(R.id.btn_new_code);
        submitButton = (TextView) findViewById(R.id.btn_submit);
        // The number is masked for display, for example "13812345678" becomes "138****5678".
        oldPhoneText.setText(maskPhone(oldPhone));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        oldCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode(true);
            }
        });
        newCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode(false);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitChange();
            }
        });

        // One watcher is shared by all three inputs, so typing in any of them re-runs the full
        // readiness check.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* no-op */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* no-op */
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSubmitButton();
            }
        };
        oldCodeEdit.addTextChangedListener(watcher);
        newPhoneEdit.addTextChangedListener(watcher);
        newCodeEdit.addTextChangedListener(watcher);
        // This first call sets the button state before the user types anything; with empty fields
        // the button starts disabled.
        refreshSubmitButton();
    }

    @Override
    public void onDestroy() {
        // The timers are cancelled so that no onTick or onFinish calls setText on the buttons of a
        // destroyed screen.
        if (oldCodeTimer != null) {
            oldCodeTimer.cancel();
        }
        if (newCodeTimer != null) {
            newCodeTimer.cancel();
        }
        super.onDestroy();
    }

    private boolean isActive() {
        // The posted network callbacks use this check to drop results that arrive after the user
        // has left the screen.
        return !isFinishing() && !isDestroyed();
    }

    private boolean isValidPhone(String phone) {
        // A valid number has 11 digits, starts with 1, and has 3 to 9 as its second digit.
        // "13812345678" passes; "12812345678" and a 10-digit string fail.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    public final boolean isValidCode(String code) {
        // matches requires the whole string to be digits, at least four of them, with no upper
        // limit. "123" fails, "123456" passes, and "12a4" fails.
        return code != null && code.matches("\\d{4,}");
    }

    private String maskPhone(String phone) {
        // This assumes an 11-character input, which isValidPhone guarantees for every caller here:
        // characters 0–2 are kept, 3–6 are replaced, and 7 onward are kept.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The button label is restored, and enabling is left to refreshSubmitButton, so the button
     * turns back on only if the form is still valid.
     */
    public final void resetSubmitState() {
        submitting = false;
        submitButton.setText(R.string.account_confirm_change);
        refreshSubmitButton();
    }

    /**
     * The checks run in a fixed order, and each stops at its own message. The sending flag is set
     * and the button disabled only after every check passes, so an offline or invalid attempt
     * leaves no state to undo.
     */
    public final void requestCode(boolean oldPhoneFlag) {
        String phone = oldPhoneFlag ? oldPhone : getTrimmedText(newPhoneEdit);
        if (!isValidPhone(phone)) {
            showMessage(getString(oldPhoneFlag ? R.string.account_old_phone_invalid : R.string.account_new_phone_invalid));
            return;
        }
        // A code is never requested for a "new" number that equals the current one.
        if (!oldPhoneFlag && oldPhone.equals(phone)) {
            showMessage(getString(R.string.account_phone_same));
            return;
        }
        // The flags are kept per side, so requests for the old and the new number can be in flight
        // at the same time.
        if ((oldPhoneFlag && oldCodeSending) || (!oldPhoneFlag && newCodeSending)) {
            showMessage(getString(R.string.account_request_submitting));
            return;
        }
        if (!AndroidUtils.isNetworkConnected(this)) {
            showMessage(getString(R.string.account_network_error));
            return;
        }

        final TextView button = oldPhoneFlag ? oldCodeButton : newCodeButton;
        if (oldPhoneFlag) {
            oldCodeSending = true;
        } else {
            newCodeSending = true;
        }
        button.setEnabled(false);
        // The listener carries the side flag and the button, so the result tasks know which flag
        // to clear and which button to restore.
        LoginManager.getInstance().sendValidCode(phone, new SendCodeListener(this, oldPhoneFlag, button));
    }

    public final void showPhoneConflictDialog() {
        // The dialog only informs the user: its single positive button has no listener attached.
        new CustomDialog.Builder(this)
                .setTitle(getString(R.string.account_phone_conflict_title))
                .setMessage(getString(R.string.account_phone_conflict_message))
                .setPositiveButton(getString(R.string.account_action_ok), null)
                .show();
    }

    /**
     * The previous timer for the same side is cancelled first, so two countdowns never write to
     * one button.
     */
    public final void startCountdown(final boolean oldPhoneFlag) {
        if (oldPhoneFlag && oldCodeTimer != null) {
            oldCodeTimer.cancel();
        }
        if (!oldPhoneFlag && newCodeTimer != null) {
            newCodeTimer.cancel();
        }

        final TextView button = oldPhoneFlag ? oldCodeButton : newCodeButton;
        CountDownTimer timer = new CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                button.setEnabled(false);
                // Integer division truncates the remaining time, so 59500 ms shows as 59.
                button.setText(getString(R.string.account_code_countdown, millisUntilFinished / 1000L));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the button is re-enabled with a "send again" label so
                // the user can request a new code.
                button.setEnabled(true);
                button.setText(R.string.account_send_code_again);
            }
        };
        if (oldPhoneFlag) {
            oldCodeTimer = timer;
        } else {
            newCodeTimer = timer;
        }
        timer.start();
    }

    /**
     * The checks mirror refreshSubmitButton but report the first failure, in this order: old code,
     * new number, same number, new code.
     */
    public final void submitChange() {
        final String newPhone = getTrimmedText(newPhoneEdit);
        String oldCode = getTrimmedText(oldCodeEdit);
        String newCode = getTrimmedText(newCodeEdit);
        if (!isValidCode(oldCode)) {
            showMessage(getString(R.string.account_old_code_invalid));
            return;
        }
        if (!isValidPhone(newPhone)) {
            showMessage(getString(R.string.account_new_phone_invalid));
            return;
        }
        if (oldPhone.equals(newPhone)) {
            showMessage(getString(R.string.account_phone_same));
            return;
        }
        if (!isValidCode(newCode)) {
            showMessage(getString(R.string.account_new_code_invalid));
            return;
        }
        // The submitting check comes after input validation, so bad input still gets its specific
        // message during a pending submit.
        if (submitting) {
            showMessage(getString(R.string.account_request_submitting));
            return;
        }
        if (!AndroidUtils.isNetworkConnected(this)) {
            showMessage(getString(R.string.account_network_error));
            return;
        }

        // submitting is set before the request is issued, so a second tap is rejected even if the
        // button is still enabled.
        submitting = true;
        submitButton.setEnabled(false);
        submitButton.setText(R.string.account_changing_phone);

        LoginManager.getInstance().changeMobileBind(newPhone, newCode, oldPhone, oldCode, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object baseInfo, Object result) {
                // The result is copied into a final local so the anonymous Runnable can capture
                // it.
                final Object finalResult = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isActive()) return;
                        // A null result becomes "", which is not "ok", so it ends up with the
                        // generic failure message.
                        String status = finalResult == null ? "" : String.valueOf(finalResult);
                        // The comparison here ignores case, unlike the exact "ok" match in
                        // SendCodeResultTask.
                        if ("ok".equalsIgnoreCase(status)) {
                            // The new number is stored under the "gdn_mobile" preference key
                            // before the screen finishes with RESULT_OK.
                            SuperDataMan.savePref("gdn_mobile", newPhone);
                            showMessage(getString(R.string.account_change_success));
                            Intent data = new Intent();
                            data.putExtra(EXTRA_PHONE, newPhone);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            // The submit state is reset before any message or dialog, so the user
                            // can correct the input and retry.
                            resetSubmitState();
                            // "504" signals that the new number conflicts with an existing binding
                            if ("504".equalsIgnoreCase(status)) {
                                showPhoneConflictDialog();
                            } else {
                                // A non-empty status other than "504" is shown to the user word
                                // for word.
                                showMessage(TextUtils.isEmpty(status)
                                        ? getString(R.string.account_change_failed)
                                        : status);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(Object baseInfo, String failString) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // failString is ignored; every transport failure shows the same generic
                        // message.
                        if (!isActive()) return;
                        resetSubmitState();
                        showMessage(getString(R.string.account_change_failed));
                    }
                });
            }
        });
    }

    /**
     * A missing view or null text is treated as an empty string, which fails both the phone and
     * the code checks.
     */
    public final String getTrimmedText(EditText editText) {
        return editText == null || editText.getText() == null
                ? ""
                : editText.getText().toString().trim();
    }

    public final void refreshSubmitButton() {
        // This guards calls made before submitButton is assigned in onCreate.
        if (submitButton == null) {
            return;
        }
        String newPhone = getTrimmedText(newPhoneEdit);
        boolean ready = isValidCode(getTrimmedText(oldCodeEdit))
                && isValidPhone(newPhone)
                && !oldPhone.equals(newPhone)
                && isValidCode(getTrimmedText(newCodeEdit));
        // Even when the inputs are ready, the button stays disabled while a submit is pending.
        submitButton.setEnabled(!submitting && ready);
    }

    /**
     * The listener bundles the activity, the side, and the button. Each callback is posted to the
     * UI thread as a task, because these tasks change views and activity fields.
     */
    public static class SendCodeListener implements HttpModuleHandleListener {
        public final ZzChangeBindPhoneActivity activity;
        public final boolean isOldPhone;
        public final TextView button;

        public SendCodeListener(ZzChangeBindPhoneActivity activity, boolean isOldPhone, TextView button) {
            this.activity = activity;
            this.isOldPhone = isOldPhone;
            this.button = button;
        }

        @Override
        public void onComplete(Object baseInfo, Object result) {
            activity.runOnUiThread(new SendCodeResultTask(this, result));
        }

        @Override
        public void onFail(Object baseInfo, String failString) {
            activity.runOnUiThread(new SendCodeFailureTask(this));
        }
    }

    /**
     * An exact "ok" starts the countdown. Any other value frees the button and shows the value as
     * text, or a generic failure message when it is null.
     */
    public static class SendCodeResultTask implements Runnable {
        public final SendCodeListener listener;
        public final Object result;

        public SendCodeResultTask(SendCodeListener listener, Object result) {
            this.listener = listener;
            this.result = result;
        }

        @Override
        public void run() {
            // Once the activity is finishing or destroyed, the whole result is dropped, including
            // clearing the sending flag.
            if (!isActivityAlive(listener.activity)) {
                return;
            }
            if (listener.isOldPhone) {
                setOldCodeSending(listener.activity, false);
            } else {
                setNewCodeSending(listener.activity, false);
            }
            // Object equals against a String literal is true only for a String "ok"; any other
            // type counts as failure.
            if ("ok".equals(result)) {
                showMessageFor(listener.activity, listener.activity.getString(R.string.account_code_sent));
                startCountdownFor(listener.activity, listener.isOldPhone);
            } else {
                listener.button.setEnabled(true);
                listener.button.setText(R.string.account_send_code);
                showMessageFor(listener.activity, result == null
                        ? listener.activity.getString(R.string.account_code_send_failed)
                        : String.valueOf(result));
            }
        }
    }

    /**
     * On transport failure the sending flag is cleared and the button restored, with the same
     * generic message whatever the error.
     */
    public static class SendCodeFailureTask implements Runnable {
        public final SendCodeListener listener;

        public SendCodeFailureTask(SendCodeListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            if (!isActivityAlive(listener.activity)) {
                return;
            }
            if (listener.isOldPhone) {
                setOldCodeSending(listener.activity, false);
            } else {
                setNewCodeSending(listener.activity, false);
            }
            listener.button.setEnabled(true);
            listener.button.setText(R.string.account_send_code);
            showMessageFor(listener.activity, listener.activity.getString(R.string.account_code_send_failed));
        }
    }

    /**
     * These static helpers forward to the activity's own members; the nested tasks reach the
     * activity's state and UI through them.
     */
    public static boolean isActivityAlive(ZzChangeBindPhoneActivity activity) {
        return activity.isActive();
    }

    public static void setOldCodeSending(ZzChangeBindPhoneActivity activity, boolean sending) {
        activity.oldCodeSending = sending;
    }

    public static void setNewCodeSending(ZzChangeBindPhoneActivity activity, boolean sending) {
        activity.newCodeSending = sending;
    }

    public static void resetSubmitStateFor(ZzChangeBindPhoneActivity activity) {
        activity.resetSubmitState();
    }

    public static void requestCodeFor(ZzChangeBindPhoneActivity activity, boolean oldPhone) {
        activity.requestCode(oldPhone);
    }

    public static void showPhoneConflictDialogFor(ZzChangeBindPhoneActivity activity) {
        activity.showPhoneConflictDialog();
    }

    public static void startCountdownFor(ZzChangeBindPhoneActivity activity, boolean oldPhone) {
        activity.startCountdown(oldPhone);
    }

    public static void submitChangeFor(ZzChangeBindPhoneActivity activity) {
        activity.submitChange();
    }

    public static void showMessageFor(ZzChangeBindPhoneActivity activity, String message) {
        activity.showMessage(message);
    }

    public static void refreshSubmitButtonFor(ZzChangeBindPhoneActivity activity) {
        activity.refreshSubmitButton();
    }
}
