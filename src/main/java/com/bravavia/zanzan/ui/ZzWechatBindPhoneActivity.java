/*
 * Binds a phone number to a user who signed in through WeChat. onCreate requires a UserInfo with
 * an open id from the intent, or else it toasts and finishes. It then wires the form so submit is
 * enabled only while the agreement is checked, the phone is valid and the code is 4 to 8 digits.
 * Sending a code and submitting each validate the form, set a busy flag and call LoginManager,
 * whose replies arrive on the main thread through SendCodeListener and BindListener. Those
 * listeners reach this activity's state through the public static helpers at the end of the class.
 */
package com.bravavia.zanzan.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.ForwardHelper;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.util.AndroidUtils;
import com.bravavia.zanzan.R;

import java.util.UUID;

import login.LoginManager;
import login.UserInfo;

/**
 * 微信登录后的手机号绑定页：表单校验、发码与提交绑定。
 * 交互分两步：sendCodeButton 触发 LoginManager.sendValidCode 下发验证码 →
 * submitButton 调用 LoginManager.registerThirdPartyLogin 完成绑定。
 * 发码进行中或倒计时未结束时不会重复下发。
 */
public class ZzWechatBindPhoneActivity extends ZzBaseActivity {

    /**
     * Intent key for the serialized UserInfo that onCreate requires.
     */
    public static final String EXTRA_WECHAT_USER = "extra_wechat_user";

    public UserInfo wechatUser;
    public EditText phoneInput;
    public EditText codeInput;
    public TextView sendCodeButton;
    public TextView submitButton;
    public CheckBox agreementCheck;
    /**
     * Non-null while the 60-second resend countdown runs; onSendCodeClicked refuses to send while
     * it is set, and the timer's onFinish clears it.
     */
    public CountDownTimer countDownTimer;
    /**
     * True from the send-code request until SendCodeListener gets a reply; it blocks a second
     * request in the meantime.
     */
    public boolean isSending;
    /**
     * True from the bind request until a failure or a non-success result resets it;
     * updateSubmitButton keeps submit disabled while it is set.
     */
    public boolean isSubmitting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_wechat_bind_phone);
        applyStatusBarPadding(findViewById(R.id.header));
        applyBottomInsetPadding(findViewById(R.id.wechat_bind_content));

        wechatUser = (UserInfo) getIntent().getSerializableExtra(EXTRA_WECHAT_USER);
        if (wechatUser == null || TextUtils.isEmpty(wechatUser.getOpenId())) {
            showToast(getString(R.string.wechat_bind_context_missing));
            finish();
            return;
        }
        // Set to "weixin" so that the login type passed to registerThirdPartyLogin matches this
        // flow, whatever value arrived in the extra.
        wechatUser.setLoginType("weixin");

        phoneInput = findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_code);
        sendCodeButton = findViewById(R.id.btn_code);
        submitButton = findViewById(R.id.btn_submit);
        agreementCheck = findViewById(R.id.cb_agreement);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        sendCodeButton.setOnClickListener(v -> onSendCodeClicked());
        submitButton.setOnClickListener(v -> onSubmitClicked());
        findViewById(R.id.tv_user_agreement).setOnClickListener(v -> ForwardHelper.toWebActivity(
                this, "https://app.example/gdnserver/zanzan-user-agreement.html",
                getString(R.string.login_agreement_user)));
        findViewById(R.id.tv_privacy).setOnClickListener(v -> ForwardHelper.toWebActivity(
                this, "https://app.example/gdnserver/zanzan-privacy-policy.html",
                getString(R.string.login_agreement_privacy)));

        // Every edit to either field, and every change of the agreement box, recomputes whether
        // submit is enabled.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { updateSubmitButton(); }
        };
        phoneInput.addTextChangedListener(watcher);
        codeInput.addTextChangedListener(watcher);
        agreementCheck.setOnCheckedChangeListener((buttonView, isChecked) -> updateSubmitButton());
        // Sets the initial state; with empty fields this disables submit.
        updateSubmitButton();
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so that its callbacks no longer touch the send button after destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void onSendCodeClicked() {
        String phone = readText(phoneInput);
        if (!agreementCheck.isChecked()) {
            showToast(getString(R.string.wechat_bind_agreement_required));
            return;
        }
        if (!isValidPhone(phone)) {
            showToast(getString(R.string.wechat_bind_phone_invalid));
            return;
        }
        // Checked after validation, so a tap during a request or countdown still shows the
        // validation toasts but sends nothing.
        if (isSending || countDownTimer != null) {
            return;
        }
        if (!AndroidUtils.isNetworkConnected(this)) {
            showToast(getString(R.string.account_network_error));
            return;
        }
        // The flag and the button are set before the request so that a quick second tap is
        // ignored; SendCodeListener clears the flag and re-enables the button when its reply calls
        // for it.
        isSending = true;
        sendCodeButton.setEnabled(false);
        LoginManager.getInstance().sendValidCode(phone, new SendCodeListener(this));
    }

    public final void onSubmitClicked() {
        String phone = readText(phoneInput);
        String code = readText(codeInput);
        if (!agreementCheck.isChecked()) {
            showToast(getString(R.string.wechat_bind_agreement_required));
            return;
        }
        if (!isValidPhone(phone)) {
            showToast(getString(R.string.wechat_bind_phone_invalid));
            return;
        }
        // After trimming, the code must be 4 to 8 digits: "1234" passes, while "123" and "12a4"
        // fail.
        if (!code.matches("\\d{4,8}")) {
            showToast(getString(R.string.wechat_bind_code_invalid));
            return;
        }
        if (isSubmitting) {
            return;
        }
        if (!AndroidUtils.isNetworkConnected(this)) {
            showToast(getString(R.string.account_network_error));
            return;
        }
        // The busy flag keeps submit disabled even if the fields change while the request is
        // running.
        isSubmitting = true;
        submitButton.setEnabled(false);
        submitButton.setText(R.string.wechat_bind_submitting);

        // A random UUID with its hyphens removed, 32 hex characters, is sent as the ext id for
        // this request.
        String extId = UUID.randomUUID().toString().replace("-", "");
        // A missing sex is sent as -1.
        int sex = wechatUser.getSex() == null ? -1 : wechatUser.getSex();
        LoginManager.getInstance().registerThirdPartyLogin(
                wechatUser,
                nullToEmpty(wechatUser.getNickname()),
                phone,
                extId,
                code,
                wechatUser.getOpenId(),
                nullToEmpty(wechatUser.getUnionid()),
                nullToEmpty(wechatUser.getLoginType()),
                sex,
                nullToEmpty(wechatUser.getCity()),
                nullToEmpty(wechatUser.getProvince()),
                nullToEmpty(wechatUser.getCountry()),
                nullToEmpty(wechatUser.getHeadImgUrl()),
                new BindListener(this, phone)
        );
    }

    /**
     * 绑定结果仅认 "ok" 为成功；"504" 表示绑定冲突，弹窗提示；
     * 其它错误统一落 Toast 透出服务端返回内容。
     */
    public final void onBindResult(String phone, Object o) {
        // A result that arrives after the activity is finishing or destroyed is dropped.
        if (!isActivityAlive()) {
            return;
        }
        // A null result becomes "", which is neither "ok" nor "504", so it falls through to the
        // generic failure toast.
        String result = o == null ? "" : String.valueOf(o);
        if ("ok".equalsIgnoreCase(result)) {
            // The bound phone is saved under the "gdn_mobile" preference before RESULT_OK is
            // returned to the caller.
            SuperDataMan.savePref("gdn_mobile", phone);
            setResult(RESULT_OK);
            finish();
            return;
        }
        // This is an exact match, unlike the case-insensitive "ok" check.
        if ("504".equals(result)) {
            resetSubmitState();
            new CustomDialog.Builder(this)
                    .setTitle(R.string.wechat_bind_conflict_title)
                    .setMessage(R.string.wechat_bind_conflict_message)
                    .setPositiveButton(R.string.account_action_ok, null)
                    .show();
            return;
        }
        resetSubmitState();
        // Any other non-empty result, such as a server message, is shown as it is.
        showToast(TextUtils.isEmpty(result) ? getString(R.string.wechat_bind_failed) : result);
    }

    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    private boolean isValidPhone(String phone) {
        // The number must be 11 digits, starting with 1 followed by a digit from 3 to 9:
        // "13812345678" passes and "12812345678" fails.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    private void updateSubmitButton() {
        // Guards against running before submitButton is bound.
        if (submitButton == null) {
            return;
        }
        boolean ready = !isSubmitting
                && agreementCheck.isChecked()
                && isValidPhone(readText(phoneInput))
                && readText(codeInput).matches("\\d{4,8}");
        submitButton.setEnabled(ready);
    }

    /**
     * Clears the busy flag and restores the label, then leaves it to updateSubmitButton to decide
     * from the current form whether submit is re-enabled.
     */
    public final void resetSubmitState() {
        isSubmitting = false;
        submitButton.setText(R.string.wechat_bind_submit);
        updateSubmitButton();
    }

    private void startCountdown() {
        // Counts down 60 seconds in one-second ticks; the label shows whole seconds left, so 59400
        // ms remaining shows 59.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Disabled on every tick so that the button stays locked for the whole countdown.
                getSendCodeButton(ZzWechatBindPhoneActivity.this).setEnabled(false);
                getSendCodeButton(ZzWechatBindPhoneActivity.this).setText(getString(R.string.account_code_countdown,
                        Long.valueOf(millisUntilFinished / 1000L)));
            }

            @Override
            public void onFinish() {
                // Cleared before re-enabling so that the next tap passes the countdown check in
                // onSendCodeClicked.
                countDownTimer = null;
                getSendCodeButton(ZzWechatBindPhoneActivity.this).setEnabled(true);
                getSendCodeButton(ZzWechatBindPhoneActivity.this).setText(R.string.account_send_code_again);
            }
        };
        countDownTimer.start();
    }

    private String readText(EditText editText) {
        // A missing field or missing text gives ""; otherwise the text is trimmed, so surrounding
        // spaces never fail the phone or code patterns.
        return editText == null || editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    /**
     * Applied to the optional WeChat profile fields so that registerThirdPartyLogin receives ""
     * instead of null.
     */
    public final String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The static helpers below let SendCodeListener and BindListener reach this activity's private
     * methods and fields.
     */
    public static boolean isAlive(ZzWechatBindPhoneActivity activity) {
        return activity.isActivityAlive();
    }

    public static TextView getSendCodeButton(ZzWechatBindPhoneActivity activity) {
        return activity.sendCodeButton;
    }

    public static void setSending(ZzWechatBindPhoneActivity activity, boolean sending) {
        activity.isSending = sending;
    }

    public static void setCountDownTimer(ZzWechatBindPhoneActivity activity, CountDownTimer countDownTimer) {
        activity.countDownTimer = countDownTimer;
    }

    public static void showToastFrom(ZzWechatBindPhoneActivity activity, String message) {
        activity.showToast(message);
    }

    public static void resetSubmitStateFrom(ZzWechatBindPhoneActivity activity) {
        activity.resetSubmitState();
    }

    public static void startCountdownFrom(ZzWechatBindPhoneActivity activity) {
        activity.startCountdown();
    }

    public static void refreshSubmitStateFrom(ZzWechatBindPhoneActivity activity) {
        activity.updateSubmitButton();
    }

    public static void onBindResultFrom(ZzWechatBindPhoneActivity activity, String phone, Object o) {
        activity.onBindResult(phone, o);
    }
}
