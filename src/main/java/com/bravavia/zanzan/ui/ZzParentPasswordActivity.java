/*
 * Password management screen with three rows: one opens the password input screen in "set" mode,
 * one toggles biometric unlock, and one opens the forgot-password screen with the parent session
 * attached through putParentSession. onResume re-reads the password and biometric state from
 * ParentPassword, so changes made on those screens show on return. Biometric unlock can be
 * switched only once a password exists. Turning it on also needs enrolled fingerprints, or a
 * successful BiometricManager check on API 29 and up.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ParentPassword;

/**
 * 密码管理：设置密码入口 + 生物识别开关 + 忘记密码。
 */
public class ZzParentPasswordActivity extends ZzParentAccountActivity {

    public TextView pwdBadge;
    public TextView setSubText;
    public TextView bioStateText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves the three TextView fields null.
        if (!ensureParentSession()) return;
        setContentView(R.layout.zz_activity_parent_password);
        ToolbarHelper.showHeader(this,
                R.string.parent_password_title,
                R.string.zz_pp_password_sub);
        applyBottomInsetPadding(findViewById(R.id.zz_pp_scroll));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pwdBadge = (TextView) findViewById(R.id.tv_pwd_badge);
        setSubText = (TextView) findViewById(R.id.tv_set_sub);
        bioStateText = (TextView) findViewById(R.id.tv_bio_state);

        // 设置密码入口
        findViewById(R.id.row_set_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ensureParentSession()) return;
                startActivity(ZzParentPwdInputActivity.createIntent(ZzParentPasswordActivity.this, "set"));
            }
        });

        findViewById(R.id.row_bio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBiometric();
            }
        });

        findViewById(R.id.row_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ensureParentSession()) return;
                // The forgot-password screen starts with its own session check, so the session is
                // put on the intent it receives.
                startActivity(putParentSession(new Intent(ZzParentPasswordActivity.this, ZzParentForgotPwdActivity.class)));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreate and on every return, for example after a password is set on
        // the input screen; the early return avoids the unbound views when the session check
        // fails.
        if (!ensureParentSession()) return;
        boolean hasPwd = ParentPassword.hasPassword(this);
        pwdBadge.setText(hasPwd ? "已设置" : "未设置");
        setSubText.setText(hasPwd ? "修改家长管控密码" : "先设置家长管控密码");
        bioStateText.setText(ParentPassword.isBiometricEnabled(this) ? "开" : "关");
    }

    /** 切换生物识别解锁：开启前需系统已录入指纹/面容 */
    public final void toggleBiometric() {
        if (!ensureParentSession()) return;
        if (!ParentPassword.hasPassword(this)) {
            Toast.makeText(this, "请先设置家长密码", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean cur = ParentPassword.isBiometricEnabled(this);
        boolean next = !cur;
        // Only turning on is gated by enrollment; turning off needs nothing beyond the stored
        // password.
        if (!cur) {
            boolean enrolled = false;
            FingerprintManager fm = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            // Any exception from the fingerprint service counts as not enrolled rather than
            // crashing the toggle.
            try { enrolled = fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints(); }
            catch (Exception ignore) { enrolled = false; }
            // Reached only when the fingerprint check failed, letting devices on API 29+ that pass
            // BiometricManager (for example with face unlock) still enable it.
            if (!enrolled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // API 29 的 BiometricManager 在 android.hardware.biometrics 包下
                try {
                    android.hardware.biometrics.BiometricManager bm =
                            (android.hardware.biometrics.BiometricManager) getSystemService(BIOMETRIC_SERVICE);
                    enrolled = bm != null && bm.canAuthenticate()
                            == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
                } catch (Exception ignore) { enrolled = false; }
            }
            if (!enrolled) {
                Toast.makeText(this, "设备未录入指纹/面容，无法开启", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The new state is saved first, then the label and toast follow the same `next` value.
        ParentPassword.setBiometricEnabled(this, next);
        bioStateText.setText(next ? "开" : "关");
        Toast.makeText(this, next ? "生物识别解锁已开启" : "生物识别解锁已关闭", Toast.LENGTH_SHORT).show();
    }

}
