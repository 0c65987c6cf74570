/*
 * Shows the account-cancellation screen and runs the cancel request behind a confirmation dialog.
 * Tapping the confirm button opens a dialog, and its positive action calls requestAccountCancel,
 * which checks network, login state and user fields, builds a key through EncryptUtil.strToDes and
 * calls LoginManager.cancelUser. The submitting flag and the button state change together through
 * setSubmitting, so a second tap does nothing while a request is in flight. Server callbacks
 * return to the UI thread and are dropped once the activity is finishing or destroyed.
 */
package com.bravavia.zanzan.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.tormevex.base.ETApplication;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.base.util.AndroidUtils;
import com.tormevex.base.util.EncryptUtil;
import com.bravavia.zanzan.R;

import login.LoginManager;
import login.UserInfo;

import java.util.Map;

public class ZzCancelAccountActivity extends ZzBaseActivity {
    public TextView cancelButton;
    /**
     * Set to true just before the network call and set back to false only on failure paths; on
     * success it stays true, because the screen logs out and leaves.
     */
    public boolean submitting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_cancel_account);
        ToolbarHelper.showHeader(this, R.string.account_cancel_title, R.string.zz_pp_cancel_sub);
        applyBottomInsetPadding(findViewById(R.id.cancel_bottom));

        cancelButton = (TextView) findViewById(R.id.btn_confirm_cancel_account);
        findViewById(R.id.btn_back).setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { finish(); }
        });
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) { showConfirmDialog(); }
        });
    }

    /**
     * Returns without a dialog while a request is in flight. The negative button has a null
     * listener, so it only dismisses the dialog.
     */
    public final void showConfirmDialog() {
        if (submitting) {
            return;
        }
        new CustomDialog.Builder(this)
                .setTitle(getString(R.string.account_cancel_confirm_title))
                .setMessage(getString(R.string.account_cancel_confirm_message))
                .setPositiveButton(getString(R.string.account_cancel_confirm_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestAccountCancel();
                    }
                })
                .setNegativeButton(getString(R.string.account_action_back), null)
                .show();
    }

    /**
     * Runs its checks in order: in-flight request, network, logged-in user, non-empty openId,
     * loginType and product, then a non-empty key. Each failed check shows a toast and returns
     * before submitting is set, so the button stays usable. A missing user also sends the app back
     * to login.
     */
    public final void requestAccountCancel() {
        if (submitting) {
            return;
        }
        if (!AndroidUtils.isNetworkConnected(ETApplication.getInstance())) {
            showToast(getString(R.string.account_network_error));
            return;
        }
        UserInfo user = LoginManager.getInstance().getLoginUser();
        if (user == null) {
            showToast(getString(R.string.account_not_logged_in));
            LogoutNavigator.logoutToLogin(this);
            return;
        }
        if (TextUtils.isEmpty(user.getOpenId())
                || TextUtils.isEmpty(user.getLoginType())
                || TextUtils.isEmpty(UserConfig.product)) {
            showToast(getString(R.string.account_cancel_key_failed));
            return;
        }
        // The input is openId, then product, then loginType, joined with no separator in that
        // order.
        String key = EncryptUtil.strToDes(user.getOpenId() + UserConfig.product + user.getLoginType());
        if (TextUtils.isEmpty(key)) {
            showToast(getString(R.string.account_cancel_key_failed));
            return;
        }
        // Carriage returns and line feeds are removed from the returned string so the key is sent
        // as a single line.
        key = key.replace("\r", "").replace("\n", "");

        // Disables the button before the call so that repeated taps cannot start a second request.
        setSubmitting(true);
        LoginManager.getInstance().cancelUser(user.getOpenId(), user.getLoginType(), key, new HttpModuleHandleListener() {
            @Override
            public void onComplete(final Object callBackTag, final Object ret) {
                // The body touches views, so it is posted to the UI thread; the liveness check
                // skips the work if the user has already left the screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStillAlive()) {
                            return;
                        }
                        if (ret instanceof Map) {
                            Object code = ((Map) ret).get("code");
                            // Success needs a numeric code whose intValue is 200, so 200 and 200.0
                            // both count but the string "200" does not. Otherwise the server's msg
                            // is shown, or a generic failure text when msg is absent.
                            if (code instanceof Number && ((Number) code).intValue() == 200) {
                                showToast(getString(R.string.account_cancel_success));
                                LogoutNavigator.logoutToLogin(ZzCancelAccountActivity.this);
                                return;
                            }
                            Object message = ((Map) ret).get("msg");
                            setSubmitting(false);
                            showToast(message == null ? getString(R.string.account_cancel_failed) : String.valueOf(message));
                            return;
                        }
                        // Reached when the result is not a Map at all.
                        setSubmitting(false);
                        showToast(getString(R.string.account_cancel_failed));
                    }
                });
            }

            @Override
            public void onFail(Object callBackTag, String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStillAlive()) {
                            return;
                        }
                        setSubmitting(false);
                        showToast(getString(R.string.account_cancel_failed));
                    }
                });
            }
        });
    }

    /**
     * Keeps the flag, the button's enabled state and its label in step, so submitting never
     * changes without the button changing too.
     */
    public final void setSubmitting(boolean value) {
        submitting = value;
        cancelButton.setEnabled(!value);
        cancelButton.setText(value
                ? R.string.account_cancel_submitting
                : R.string.account_cancel_acknowledge);
    }

    public final boolean isStillAlive() {
        return !isFinishing() && !isDestroyed();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
