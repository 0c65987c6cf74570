/*
 * Runs the login screen, with two ways in: a phone number plus SMS code, and WeChat authorization.
 * The SMS path goes requestCode → SendCodeListener → startCountDown, then submitLogin →
 * LoginListener → requestBabyAndFinish. The WeChat path goes startWechatLogin →
 * exchangeWechatCode, then either requestBabyAndFinish or the bind-phone screen, whose OK result
 * comes back through onActivityResult. Both paths end in finishLogin, which stores the session and
 * routes to onboarding or home depending on whether a baby id came back. The flags loginLoading,
 * codeSending and wechatLoading, plus codeRequestSeq, block duplicate taps and drop stale replies,
 * and main-thread handler timeouts undo a spinner when a reply never arrives.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.UserConfig;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.util.AndroidUtils;
import com.tormevex.wxsdk.ui.activity.WXAuthorizeLoginActivity;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ApiResponse;
import com.bravavia.zanzan.data.DataSyncManager;
import com.bravavia.zanzan.data.ProfileStore;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.ZanzanApiClient;
import image.glide.WechatAuthHelper;
import login.LoginManager;
import login.UserInfo;
import login.UserProfileMan;

import java.util.Map;

/**
 * Login screen with phone verification code and WeChat login.
 */
public class ZzLoginActivity extends ZzBaseActivity {

    /**
     * Request code used to launch the bind-phone screen; onActivityResult acts only on results
     * carrying this value.
     */
    public static final int REQUEST_BIND_PHONE = 1002;
    /**
     * Delay before loginTimeoutTask clears the login spinner; submitLogin posts it and
     * resetLoginProgress removes it.
     */
    private static final long LOGIN_TIMEOUT_MS = 15000L;
    /**
     * Delay before codeTimeoutTask gives up on a code send; requestCode posts it and
     * resetCodeSending removes it.
     */
    private static final long CODE_TIMEOUT_MS = 35000L;

    public EditText phoneInput;
    public EditText codeInput;
    public TextView codeButton;
    public TextView loginButton;
    public TextView feedbackText;
    public TextView agreementText;
    public CheckBox agreementCheck;
    public View wechatButton;
    public View contentView;
    public View loadingOverlay;
    public TextView loadingText;
    /**
     * Non-null for as long as the 60-second resend countdown runs, and requestCode refuses to send
     * while it is set; onFinish and onDestroy set it back to null.
     */
    public CountDownTimer countDownTimer;
    public boolean wechatLoading;
    public boolean loginLoading;
    public boolean codeSending;
    /**
     * Incremented once per code request; SendCodeListener keeps its own copy so
     * isCodeRequestCurrent can ignore replies to an earlier request.
     */
    public int codeRequestSeq;
    /**
     * Bound to the main looper, so both timeout tasks run on the UI thread and can touch views
     * directly.
     */
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Re-checks loginLoading, so nothing happens if a reply already cleared the spinner before the
     * delay ran out.
     */
    public final Runnable loginTimeoutTask = () -> {
        if (loginLoading && !isFinishing() && !isDestroyed()) {
            setLoginLoading(false);
            showFeedback(getString(R.string.login_request_timeout));
        }
    };
    /**
     * Shows the timeout message only if codeSending is still true; resetCodeSending then
     * re-enables the button and the phone field.
     */
    public final Runnable codeTimeoutTask = () -> {
        if (codeSending && !isFinishing() && !isDestroyed()) {
            resetCodeSending();
            showFeedback(getString(R.string.login_code_send_timeout));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_login);

        View topArea = findViewById(R.id.top_area);
        ViewGroup.LayoutParams topParams = topArea.getLayoutParams();
        // Uses the smaller header height on screens shorter than 680dp.
        topParams.height = getResources().getDimensionPixelSize(
                getResources().getConfiguration().screenHeightDp < 680 ? R.dimen.zz_form_hero_small : R.dimen.zz_form_hero);
        applyStatusBarPadding(topArea);

        phoneInput = (EditText) findViewById(R.id.et_phone);
        codeInput = (EditText) findViewById(R.id.et_code);
        EditText[] inputs = new EditText[]{phoneInput, codeInput};
        // Each input's parent row follows that input's focus through its activated state; the
        // first call matches the initial focus, before the listener takes over.
        for (EditText input : inputs) {
            View inputRow = (View) input.getParent();
            inputRow.setActivated(input.hasFocus());
            input.setOnFocusChangeListener((view, hasFocus) -> inputRow.setActivated(hasFocus));
        }
        codeButton = (TextView) findViewById(R.id.btn_code);
        loginButton = (TextView) findViewById(R.id.btn_login);
        feedbackText = (TextView) findViewById(R.id.tv_login_feedback);
        agreementCheck = (CheckBox) findViewById(R.id.cb_agreement);
        agreementText = (TextView) findViewById(R.id.tv_agreement_text);
        contentView = findViewById(R.id.login_content);

        // Resize mode shrinks the visible window frame when the keyboard opens, and that shrinking
        // is what the layout listener below measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View rootView = findViewById(R.id.login_root);
        applyBottomInsetPadding(contentView);
        // Hide the header while the soft keyboard takes up the screen.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            float dp = getResources().getDisplayMetrics().density;
            int screenHeight = rootView.getRootView().getHeight();
            // The keyboard counts as showing when more than 150dp of the root height lies below
            // the visible frame. At density 3 with a 2400px root and r.bottom of 1500, 900 > 450,
            // so the header is hidden.
            boolean keyboardShowing = (screenHeight - r.bottom) > dp * 150;
            View topLayout = findViewById(R.id.top_area);
            int newVisibility = keyboardShowing ? View.GONE : View.VISIBLE;
            // Views change only when the visibility actually flips, so the many layout passes in
            // between leave the padding alone.
            if (topLayout.getVisibility() != newVisibility) {
                topLayout.setVisibility(newVisibility);
                // With the header gone, a top padding equal to the status bar height keeps the
                // form from sliding under the status bar.
                contentView.setPadding(contentView.getPaddingLeft(),
                        keyboardShowing ? getStatusBarHeight() : 0,
                        contentView.getPaddingRight(),
                        contentView.getPaddingBottom());
            }
        });
        loadingOverlay = findViewById(R.id.login_loading_overlay);
        loadingText = (TextView) findViewById(R.id.tv_login_loading);
        setupAgreementText();

        codeButton.setOnClickListener(v -> requestCode());
        loginButton.setOnClickListener(v -> submitLogin());

        wechatButton = findViewById(R.id.btn_wechat);
        wechatButton.setVisibility(View.VISIBLE);
        wechatButton.setOnClickListener(v -> startWechatLogin());
    }

    @Override
    public void onDestroy() {
        // Removing both tasks stops them firing on a destroyed screen. Clearing codeSending makes
        // isCodeRequestCurrent reject any late SMS reply.
        handler.removeCallbacks(loginTimeoutTask);
        handler.removeCallbacks(codeTimeoutTask);
        codeSending = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    public final void requestCode() {
        // A send already in flight, or a running resend countdown, blocks a new request.
        if (codeSending || countDownTimer != null) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        // The number must be a 1 followed by exactly ten digits. A leading "+" or any spaces
        // inside the number fail the check.
        if (!phone.matches("1\\d{10}")) {
            showFeedback(getString(R.string.login_phone_invalid));
            phoneInput.requestFocus();
            return;
        }
        if (!AndroidUtils.isNetworkConnected(this)) {
            showFeedback(getString(R.string.account_network_error));
            return;
        }

        // The value is pre-incremented, so the first request gets sequence 1 and the default 0
        // matches no request.
        int requestSeq = ++codeRequestSeq;
        codeSending = true;
        codeButton.setEnabled(false);
        codeButton.setText(R.string.login_code_sending);
        // The phone field stays locked during the send so the number cannot change under the
        // request; resetCodeSending unlocks it.
        phoneInput.setEnabled(false);
        showFeedback(null);
        handler.postDelayed(codeTimeoutTask, CODE_TIMEOUT_MS);

        LoginManager.getInstance().sendValidCode(phone, new SendCodeListener(this, requestSeq));
    }

    private void submitLogin() {
        if (loginLoading) {
            return;
        }
        // The agreement check runs before field validation, so an unchecked box is reported first,
        // both inline and as a toast.
        if (!agreementCheck.isChecked()) {
            String message = getString(R.string.login_agreement_required);
            showFeedback(message);
            showToast(message);
            return;
        }

        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (!phone.matches("1\\d{10}")) {
            showFeedback(getString(R.string.login_phone_invalid));
            phoneInput.requestFocus();
            return;
        }
        // The code is only checked for a length of at least 4 after trimming; the server judges
        // its content.
        if (code.length() < 4) {
            showFeedback(getString(R.string.login_code_invalid));
            codeInput.requestFocus();
            return;
        }
        if (!AndroidUtils.isNetworkConnected(this)) {
            String message = getString(R.string.account_network_error);
            showFeedback(message);
            showToast(message);
            return;
        }

        hideKeyboard();
        showFeedback(null);
        setLoginLoading(true);
        // Any earlier pending timeout is removed first, so at most one login timeout is queued.
        handler.removeCallbacks(loginTimeoutTask);
        handler.postDelayed(loginTimeoutTask, LOGIN_TIMEOUT_MS);
        LoginManager.getInstance().loginByValidCode(phone, code,
                new LoginListener(this, phone));
    }

    /**
     * Hides the keyboard for the focused view and clears its focus; with nothing focused it does
     * nothing.
     */
    private void hideKeyboard() {
        View focusedView = getCurrentFocus();
        if (focusedView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        focusedView.clearFocus();
    }

    /**
     * The overlay stays visible while either login or WeChat loading is on, so turning off one
     * does not hide an overlay the other still needs.
     */
    public final void setLoginLoading(boolean loading) {
        loginLoading = loading;
        loginButton.setEnabled(!loading);
        loginButton.setAlpha(loading ? 0.72f : 1f);
        loginButton.setText(loading ? R.string.login_in_progress : R.string.login_submit);
        if (loadingText != null) {
            loadingText.setText(R.string.login_in_progress);
        }
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(loading || wechatLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * While loading, the form is hidden from accessibility services and the button is dimmed. The
     * announcement is posted so it runs after the overlay has become visible.
     */
    public final void setWechatLoading(boolean loading) {
        wechatLoading = loading;
        if (wechatButton != null) {
            wechatButton.setEnabled(!loading);
            wechatButton.setAlpha(loading ? 0.55f : 1f);
        }
        if (contentView != null) {
            contentView.setImportantForAccessibility(loading
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (loading) {
                loadingOverlay.post(() -> loadingOverlay.announceForAccessibility(
                        getString(R.string.wechat_login_in_progress)));
            }
        }
    }

    /**
     * A null or empty message clears and hides the feedback line; a non-empty one is shown and
     * announced for screen readers.
     */
    public final void showFeedback(String message) {
        if (feedbackText == null) {
            return;
        }
        boolean hasMessage = !TextUtils.isEmpty(message);
        feedbackText.setText(hasMessage ? message : "");
        feedbackText.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
        if (hasMessage) {
            feedbackText.announceForAccessibility(message);
        }
    }

    /**
     * Cancels any previous timer, then counts down 60 seconds in one-second ticks with the code
     * button disabled.
     */
    public final void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        codeButton.setEnabled(false);
        countDownTimer = new CountDownTimer(60_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Rounds up to whole seconds, so 59,400 ms left shows 60 and 400 ms left shows 1
                // rather than 0.
                long seconds = (millisUntilFinished + 999) / 1000;
                codeButton.setText(getString(R.string.login_code_resend_countdown, seconds));
            }

            @Override
            public void onFinish() {
                // Cleared before the lifecycle check, so requestCode works again even if the
                // screen is finishing.
                countDownTimer = null;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                codeButton.setEnabled(true);
                codeButton.setText(R.string.login_get_code);
            }
        }.start();
    }

    /**
     * Starts the WeChat authorization; a returned code is exchanged for a login.
     */
    public final void startWechatLogin() {
        // On the WeChat path, problems are shown only as toasts; the inline feedback line is not
        // used.
        if (!agreementCheck.isChecked()) {
            String message = getString(R.string.login_agreement_required);
            showToast(message);
            return;
        }
        if (wechatLoading) {
            showToast(getString(R.string.wechat_login_in_progress));
            return;
        }
        if (!AndroidUtils.isNetworkConnected(this)) {
            showToast(getString(R.string.account_network_error));
            return;
        }
        // The loading state is set before authorize. The catch below undoes it if authorize throws
        // synchronously; otherwise wechatLoading would stay true and block every later tap.
        setWechatLoading(true);
        try {
        WechatAuthHelper.authorize(this, new WechatAuthHelper.WechatAuthCallback() {
            @Override
            public void onResult(WXAuthorizeLoginActivity.LoginResult result) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result instanceof WXAuthorizeLoginActivity.LoginResult.Success) {
                    // The first component of Success carries the authorization code, which is
                    // exchanged for a login. Loading stays on until that exchange answers.
                    String wechatCode = ((WXAuthorizeLoginActivity.LoginResult.Success) result).component1();
                    exchangeWechatCode(wechatCode);
                } else if (result instanceof WXAuthorizeLoginActivity.LoginResult.Failed) {
                    setWechatLoading(false);
                    WXAuthorizeLoginActivity.LoginResult.Failed failed =
                            (WXAuthorizeLoginActivity.LoginResult.Failed) result;
                    // The second component of Failed is the message; if it is empty, the generic
                    // failure text is shown.
                    String message = failed.component2();
                    showToast(TextUtils.isEmpty(message) ? getString(R.string.wechat_login_failed) : message);
                } else {
                    setWechatLoading(false);
                    showToast(getString(R.string.wechat_login_cancelled));
                }
            }
        });
        } catch (RuntimeException e) {
            setWechatLoading(false);
            showToast(getString(R.string.wechat_login_failed));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result means the bind screen finished the login, so the overlay comes back while
        // the baby lookup runs. Other results change nothing, because loading was already cleared
        // before the launch.
        if (requestCode == REQUEST_BIND_PHONE) {
            if (resultCode == RESULT_OK) {
                setWechatLoading(true);
                requestBabyAndFinish();
            }
        }
    }

    /**
     * An "ok" reply (any letter case) finishes login. A Map reply whose code is 501 opens the bind
     * screen. Every other reply, and onFail, logs out and shows a toast.
     */
    public final void exchangeWechatCode(String wechatCode) {
        LoginManager.getInstance().loginWithThirdPartyCode(
                wechatCode, UserConfig.product, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object tag, Object object) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A null reply becomes an empty string and ends up in the generic failure branch.
                String errMsg = object == null ? "" : String.valueOf(object);
                if ("ok".equalsIgnoreCase(errMsg)) {
                    requestBabyAndFinish();
                    return;
                }
                if (object instanceof Map) {
                    Map<String, Object> data = (Map<String, Object>) object;
                    String code = String.valueOf(data.get("code"));
                    // 501: the WeChat account has no phone number bound yet.
                    if ("501".equals(code)) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setOpenId(stringOrEmpty(data, "openId"));
                        userInfo.setUnionid(stringOrEmpty(data, "unionId"));
                        userInfo.setLoginType(stringOrEmpty(data, "loginType"));
                        userInfo.setNickname(stringOrEmpty(data, "name"));
                        Object sex = data.get("sex");
                        // A missing or non-numeric sex becomes -1.
                        userInfo.setSex(sex instanceof Number ? ((Number) sex).intValue() : -1);
                        userInfo.setCity(stringOrEmpty(data, "city"));
                        userInfo.setProvince(stringOrEmpty(data, "province"));
                        userInfo.setCountry(stringOrEmpty(data, "country"));
                        userInfo.setHeadImgUrl(stringOrEmpty(data, "headImgUrl"));
                        userInfo.setProduct(UserConfig.product);
                        // Logs out and clears loading before starting the bind screen, which
                        // reports back to onActivityResult under REQUEST_BIND_PHONE.
                        LoginManager.getInstance().logout();
                        setWechatLoading(false);
                        Intent intent = new Intent(ZzLoginActivity.this, ZzWechatBindPhoneActivity.class);
                        intent.putExtra("extra_wechat_user", userInfo);
                        startActivityForResult(intent, REQUEST_BIND_PHONE);
                        return;
                    }
                }
                LoginManager.getInstance().logout();
                setWechatLoading(false);
                // An empty reply, or any Map other than the bind case, gets the generic text, so
                // raw map contents are not shown in the toast.
                showToast(TextUtils.isEmpty(errMsg) || object instanceof Map
                        ? getString(R.string.wechat_login_failed) : errMsg);
            }

            @Override
            public void onFail(Object tag, String errMsg) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                LoginManager.getInstance().logout();
                setWechatLoading(false);
                showToast(getString(R.string.wechat_login_failed));
            }
        });
    }

    /**
     * Returns "" both for a missing or null value and for the literal string "null"; anything else
     * goes through String.valueOf, so the number 5 becomes "5".
     */
    public static String stringOrEmpty(Map<String, Object> data, String key) {
        Object value = data.get(key);
        return value == null || "null".equals(value) ? "" : String.valueOf(value);
    }


    /**
     * Asks for the user's current baby. A reply that is not an ApiResponse gives an empty baby id;
     * a failure falls back to the id SessionManager stored for this user. Both outcomes call
     * finishLogin.
     */
    public final void requestBabyAndFinish() {
        String loginedUserId = LoginManager.getInstance().getUserIdString();
        ZanzanApiClient.getInstance().fetchCurrentBaby(loginedUserId, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object tag, Object object) {
                String loginedBabyId = object instanceof ApiResponse ? ((ApiResponse) object).curBabyId : "";
                finishLogin(loginedUserId, loginedBabyId);
            }

            @Override
            public void onFail(Object tag, String errMsg) {
                finishLogin(loginedUserId, SessionManager.getBabyIdForUser(loginedUserId));
            }
        });
    }
    /**
     * Shows the toast directly on the main thread; from any other thread it is posted with
     * runOnUiThread.
     */
    private void showToast(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else {
            runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Delivers the result of one code send on the UI thread. isCodeRequestCurrent discards a reply
     * if that send already timed out, was replaced by a newer one, or the screen is closing.
     */
    public static class SendCodeListener implements HttpModuleHandleListener {
        private final ZzLoginActivity activity;
        private final int requestSeq;

        public SendCodeListener(ZzLoginActivity activity, int requestSeq) {
            this.activity = activity;
            this.requestSeq = requestSeq;
        }

        @Override
        public void onComplete(Object tag, Object object) {
            activity.runOnUiThread(() -> {
                if (!activity.isCodeRequestCurrent(requestSeq)) return;
                activity.resetCodeSending();
                // Only the exact string "ok" counts as sent; any other non-empty reply is shown as
                // the error text.
                if ("ok".equals(object)) {
                    activity.showFeedback(activity.getString(R.string.login_code_sent));
                    activity.startCountDown();
                } else {
                    activity.showFeedback(object == null || TextUtils.isEmpty(String.valueOf(object))
                            ? activity.getString(R.string.login_code_send_failed) : String.valueOf(object));
                }
            });
        }

        @Override
        public void onFail(Object tag, String errMsg) {
            activity.runOnUiThread(() -> {
                if (!activity.isCodeRequestCurrent(requestSeq)) return;
                activity.resetCodeSending();
                activity.showFeedback(TextUtils.isEmpty(errMsg)
                        ? activity.getString(R.string.login_code_send_failed) : errMsg);
            });
        }
    }

    /**
     * Delivers the phone login result on the UI thread. Every reply clears the login progress
     * first; only an exact "ok" saves the phone under "gdn_mobile" and moves on to the baby
     * lookup.
     */
    public static class LoginListener implements HttpModuleHandleListener {
        private final ZzLoginActivity activity;
        private final String phone;

        public LoginListener(ZzLoginActivity activity, String phone) {
            this.activity = activity;
            this.phone = phone;
        }

        @Override
        public void onComplete(Object tag, Object object) {
            activity.runOnUiThread(() -> {
                activity.resetLoginProgress();
                if (!"ok".equals(object)) {
                    String message = object == null
                            ? activity.getString(R.string.login_failed)
                            : String.valueOf(object);
                    activity.showFeedback(message);
                    activity.showToast(message);
                    return;
                }
                SuperDataMan.savePref("gdn_mobile", phone);
                activity.requestBabyAndFinish();
            });
        }

        @Override
        public void onFail(Object tag, String errMsg) {
            activity.runOnUiThread(() -> {
                activity.resetLoginProgress();
                String message = TextUtils.isEmpty(errMsg)
                        ? activity.getString(R.string.login_failed) : errMsg;
                activity.showFeedback(message);
                activity.showToast(message);
            });
        }
    }

    /**
     * Needs all three conditions. For example, if request 1 times out and the user sends request
     * 2, a late reply to request 1 fails the sequence check.
     */
    public final boolean isCodeRequestCurrent(int requestSeq) {
        return codeSending && requestSeq == codeRequestSeq && !isFinishing() && !isDestroyed();
    }

    /**
     * Leaves countDownTimer alone: on success, startCountDown runs next and disables the button
     * again for the countdown.
     */
    public final void resetCodeSending() {
        handler.removeCallbacks(codeTimeoutTask);
        codeSending = false;
        codeButton.setEnabled(true);
        codeButton.setText(R.string.login_get_code);
        phoneInput.setEnabled(true);
    }

    public final void resetLoginProgress() {
        handler.removeCallbacks(loginTimeoutTask);
        setLoginLoading(false);
    }

    /**
     * Saves the logged-in user's profile, stores the user and baby as the session, then starts
     * both syncs. An empty baby id clears the profile-done mark and goes to onboarding; otherwise
     * the mark is set and the home screen opens.
     */
    public final void finishLogin(String loginedUserId, String loginedBabyId) {
        UserProfileMan.getInstance().saveUserInfo(LoginManager.getInstance().getLoginUser());
        SessionManager.setUserAndBaby(loginedUserId, loginedBabyId);
        DataSyncManager.getInstance().syncAll(this);
        ProfileStore.getInstance(this).syncCurrentSession();
        if (TextUtils.isEmpty(loginedBabyId)) {
            UserProfileMan.getInstance().clearProfileDone();
        } else {
            UserProfileMan.getInstance().markProfileDone();
        }
        Class<?> target = TextUtils.isEmpty(loginedBabyId) ? ZzOnboardActivity.class : ZzHomeActivity.class;
        launchAndFinish(new Intent(this, target));
    }

    /**
     * Builds one sentence with three tappable links. LinkMovementMethod lets the ClickableSpans
     * receive taps, and the transparent highlight removes the tap flash.
     */
    public final void setupAgreementText() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.login_agreement_prefix));
        addAgreementLink(ssb, R.string.login_agreement_user,
                "https://api.app.example/legal/user-agreement.html");
        ssb.append(getString(R.string.login_agreement_separator));
        addAgreementLink(ssb, R.string.login_agreement_privacy,
                "https://api.app.example/legal/privacy-policy.html");
        ssb.append(getString(R.string.login_agreement_conjunction));
        addAgreementLink(ssb, R.string.login_agreement_children,
                "https://api.app.example/legal/children-privacy.html");
        agreementText.setText(ssb);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setHighlightColor(getColor(android.R.color.transparent));
    }

    /**
     * The start offset is taken before the append, so the span covers exactly the title. Exclusive
     * bounds keep text appended afterwards out of the link. A tap opens the URL in a web screen
     * titled with the link text, and the link is drawn in its own color without an underline.
     */
    public final void addAgreementLink(SpannableStringBuilder ssb, int textRes, String url) {
        String title = getString(textRes);
        int start = ssb.length();
        ssb.append(title);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                com.tormevex.base.ForwardHelper.toWebActivity(ZzLoginActivity.this, url, title);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getColor(R.color.login_agreement_link));
                ds.setUnderlineText(false);
            }
        }, start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
