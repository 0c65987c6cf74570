/*
 * Lets a parent reset the parental-control password by SMS verification. On create it shows the
 * bound phone masked, then a send button asks LoginManager for a code and a verify button checks
 * it. On success, stored credentials are cleared and the password input screen opens in "set"
 * mode. The three listeners are static nested classes that hold the activity, post their work to
 * the main thread and re-check the parent session before touching views. The `phone` field is
 * filled by loadPhone and read by both requests, and the countdown timer is cancelled in
 * onDestroy.
 */
package com.bravavia.zanzan.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ParentPassword;

import login.ApiResponse;
import login.LoginManager;
import login.UserInfo;

public class ZzParentForgotPwdActivity extends ZzParentAccountActivity {

    public TextView sendButton;
    public TextView verifyButton;
    public EditText codeInput;
    /**
     * Kept so that a new countdown and onDestroy can cancel the running timer, which writes to
     * sendButton every second.
     */
    public CountDownTimer countDownTimer;
    /**
     * Raw number used for sending and checking codes; it starts empty, so sendVerifyCode refuses
     * until loadPhone fills it, and it reaches the screen only through maskPhone.
     */
    public String phone = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves every view unbound, so no click handler is
        // registered when the session check fails.
        if (!ensureParentSession()) return;
        setContentView(R.layout.zz_activity_parent_forgot);
        ToolbarHelper.showHeader(this,
                R.string.zz_ui_activity_parent_forgot_label,
                R.string.zz_pp_forgot_sub);
        applyBottomInsetPadding(findViewById(R.id.zz_pp_scroll));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sendButton = (TextView) findViewById(R.id.btn_send);
        verifyButton = (TextView) findViewById(R.id.btn_verify);
        codeInput = (EditText) findViewById(R.id.et_code);

        // 加载绑定手机号
        loadPhone();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitVerifyCode();
            }
        });
    }

    /* 脱敏：138****5678 */
    public final String maskPhone(String raw) {
        // Null or empty gives "—"; a non-empty value shorter than 7 characters is shown unmasked
        // because there are too few digits to hide.
        if (raw == null || raw.length() < 7) return TextUtils.isEmpty(raw) ? "—" : raw;
        // For "13812345678" this keeps "138" and "5678" and yields 138****5678; a 7-character
        // value keeps all 7 characters and only inserts the stars.
        return raw.substring(0, 3) + "****" + raw.substring(raw.length() - 4);
    }

    /** 加载绑定手机号（脱敏显示） */
    public final void loadPhone() {
        UserInfo user = LoginManager.getInstance().getLoginUser();
        // The openId is the first value used as the phone and is shown at once; the server query
        // below may replace it with the account's mobile.
        String raw = (user != null && user.getOpenId() != null) ? user.getOpenId() : "";
        phone = raw;
        showMaskedPhone(raw);

        // The query runs only when there is an openId, and its listener overwrites `phone` when a
        // mobile comes back.
        if (user != null && !TextUtils.isEmpty(user.getOpenId())) {
            LoginManager.getInstance().queryUserInfo(user.getOpenId(), user.getLoginType(),
                    new PhoneLoadListener(this));
        }
    }

    /* ---- 实例内部类：加载手机号 ---- */
    public static class PhoneLoadListener implements HttpModuleHandleListener {
        private final ZzParentForgotPwdActivity activity;

        public PhoneLoadListener(ZzParentForgotPwdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete(Object tag, Object data) {
            // The HTTP callback may arrive off the main thread, and the activity may have closed
            // meanwhile, hence the post and the session re-check.
            activity.runOnUiThread(() -> {
                if (!activity.ensureParentSession()) return;
                if (!(data instanceof ApiResponse)) return;
                ApiResponse resp = (ApiResponse) data;
                // Any missing piece leaves the earlier openId-based value in `phone` and on
                // screen.
                if (resp.getDatas() == null || TextUtils.isEmpty(resp.getDatas().getMobile())) return;
                setPhone(activity, resp.getDatas().getMobile());
                showPhone(activity, getPhone(activity));
            });
        }

        @Override
        public void onFail(Object tag, String msg) {
        }
    }

    /**
     * Static helpers that let the nested listeners read and write the activity's fields and call
     * its methods.
     */
    public static String getPhone(ZzParentForgotPwdActivity a) {
        return a.phone;
    }

    public static void setPhone(ZzParentForgotPwdActivity a, String v) {
        a.phone = v;
    }

    public static void showPhone(ZzParentForgotPwdActivity a, String raw) {
        a.showMaskedPhone(raw);
    }

    /** 显示脱敏手机号到 UI（切换到主线程执行） */
    public final void showMaskedPhone(String raw) {
        // runOnUiThread runs at once when already on the main thread and posts otherwise, so
        // listeners and onCreate can both call this.
        runOnUiThread(() -> {
            if (!ensureParentSession()) return;
            TextView tv = (TextView) findViewById(R.id.tv_phone);
            // The null check tolerates a layout without tv_phone.
            if (tv != null) tv.setText(maskPhone(raw));
        });
    }

    /** 发送验证码 */
    private void sendVerifyCode() {
        if (!ensureParentSession()) return;
        // Empty here means neither the openId nor the server query supplied a number.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "未绑定手机号，请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled to block repeat requests; it is re-enabled by the listener on failure, or by
        // the countdown's onFinish after a success.
        sendButton.setEnabled(false);
        LoginManager.getInstance().sendValidCode(phone,
                new SendCodeListener(this));
    }

    /* ---- 实例内部类：发送验证码 ---- */
    public static class SendCodeListener implements HttpModuleHandleListener {
        private final ZzParentForgotPwdActivity activity;

        public SendCodeListener(ZzParentForgotPwdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete(Object tag, Object data) {
            activity.runOnUiThread(() -> {
                if (!activity.ensureParentSession()) return;
                // Only the exact string "ok" counts as sent; any other non-null value is shown as
                // the error text, and null gets the generic message.
                if ("ok".equals(data)) {
                    Toast.makeText(activity, "验证码已发送", Toast.LENGTH_SHORT).show();
                    activity.findViewById(R.id.code_box).setVisibility(View.VISIBLE);
                    getVerifyButton(activity).setVisibility(View.VISIBLE);
                    // The send button stays disabled here and is re-enabled only when the
                    // countdown finishes.
                    startCountdown(activity);
                } else {
                    getSendButton(activity).setEnabled(true);
                    Toast.makeText(activity, data == null ? "发送失败，请稍后再试" : String.valueOf(data), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onFail(Object tag, String msg) {
            activity.runOnUiThread(() -> {
                if (!activity.ensureParentSession()) return;
                getSendButton(activity).setEnabled(true);
                Toast.makeText(activity, "发送失败，请稍后再试", Toast.LENGTH_SHORT).show();
            });
        }
    }

    public static TextView getSendButton(ZzParentForgotPwdActivity a) {
        return a.sendButton;
    }

    public static TextView getVerifyButton(ZzParentForgotPwdActivity a) {
        return a.verifyButton;
    }

    public static void sendVerifyCode(ZzParentForgotPwdActivity a) {
        a.sendVerifyCode();
    }

    public static void submitVerifyCode(ZzParentForgotPwdActivity a) {
        a.submitVerifyCode();
    }

    /** 60 秒重发倒计时 */
    public final void startCountdown() {
        // Cancelling first stops two timers from writing the same label after repeated successful
        // sends.
        if (countDownTimer != null) countDownTimer.cancel();
        // A 60 s window with 1 s ticks; integer division truncates, so 59,500 ms left shows
        // "(59s)".
        countDownTimer = new CountDownTimer(60_000, 1000) {
            @Override
            public void onTick(long ms) {
                sendButton.setText("重新发送(" + (ms / 1000) + "s)");
            }

            @Override
            public void onFinish() {
                sendButton.setEnabled(true);
                sendButton.setText("重新发送");
            }
        }.start();
    }

    public static void startCountdown(ZzParentForgotPwdActivity a) {
        a.startCountdown();
    }

    public final void submitVerifyCode() {
        if (!ensureParentSession()) return;
        // Surrounding whitespace is trimmed, so a code of only spaces counts as empty.
        String code = codeInput.getText() == null ? "" : codeInput.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Re-enabled by VerifyCodeListener on every outcome, success included.
        verifyButton.setEnabled(false);
        // Sends the phone, the entered code and the current user id string in one check.
        LoginManager.getInstance().checkUserIdByValidCode(phone, code,
                LoginManager.getInstance().getUserIdString(), new VerifyCodeListener(this));
    }

    /* ---- 实例内部类：校验验证码 ---- */
    public static class VerifyCodeListener implements HttpModuleHandleListener {
        private final ZzParentForgotPwdActivity activity;

        public VerifyCodeListener(ZzParentForgotPwdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onComplete(Object tag, Object data) {
            activity.runOnUiThread(() -> {
                if (!activity.ensureParentSession()) return;
                getVerifyButton(activity).setEnabled(true);
                // Only Boolean.TRUE passes; null, false or any other object is reported as a wrong
                // or expired code.
                if (!Boolean.TRUE.equals(data)) {
                    Toast.makeText(activity, "验证码不正确或已过期", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 校验成功：清除旧密码，进入设置新密码页
                if (ParentPassword.clearCredentials(activity, activity.parentSession)) {
                    Toast.makeText(activity, "验证成功，请设置新密码", Toast.LENGTH_SHORT).show();
                    activity.startActivity(ZzParentPwdInputActivity.createIntent(activity, "set"));
                    activity.finish();
                }
            });
        }

        @Override
        public void onFail(Object tag, String msg) {
            activity.runOnUiThread(() -> {
                if (!activity.ensureParentSession()) return;
                getVerifyButton(activity).setEnabled(true);
                Toast.makeText(activity, "校验失败，请稍后再试", Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onDestroy() {
        // Stops pending ticks from touching sendButton after the activity is destroyed.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }
}
