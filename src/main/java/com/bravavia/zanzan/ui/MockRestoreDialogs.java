/*
 * Shows a restore dialog only when the mock toggle is on and the status is ACTIVE or INACTIVE. For
 * any other status, or with the toggle off, it shows nothing and returns false so the caller can
 * carry on. ACTIVE gets a plain confirmation. INACTIVE gets an open/cancel choice whose open
 * button hands control back through onActive.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.Account;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.VipStatusChecker;

/** Shows the mock restore dialog for an active or inactive status; returns whether one was shown. */
public final class MockRestoreDialogs {
    public static boolean showRestoreDialog(Activity activity,
            VipStatusChecker.VipStatus status, Runnable onActive) {
        if (!MockVipManager.isMockToggleOn()
                || (status != VipStatusChecker.VipStatus.ACTIVE
                && status != VipStatusChecker.VipStatus.INACTIVE)) {
            return false;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setTitle(R.string.zz_mock_restore_title);
        if (status == VipStatusChecker.VipStatus.ACTIVE) {
            builder.setMessage(R.string.zz_mock_restore_active)
                    .setPositiveButton(android.R.string.ok, null);
        } else {
            // The account is read when the dialog is built. On click, onActive runs only if that
            // same account is still current, so the callback is skipped if the account changed
            // while the dialog was open.
            Account account = Account.current();
            // A positive mock expiry selects the expired message; zero or negative selects the
            // empty one.
            builder.setMessage(MockVipManager.getExpires() > 0L
                            ? R.string.zz_mock_restore_expired
                            : R.string.zz_mock_restore_empty)
                    .setPositiveButton(R.string.zz_mock_restore_open, (dialog, which) -> {
                        if (account.isCurrent()) onActive.run();
                    })
                    .setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
        return true;
    }
}
