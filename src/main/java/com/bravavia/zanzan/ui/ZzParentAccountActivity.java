/*
 * A base for screens tied to the account that was current when they were launched. The account
 * travels in an intent extra or is taken from Account.current(). The screen closes with
 * RESULT_CANCELED on create or resume once that account is no longer current.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;

import com.bravavia.zanzan.data.Account;

public abstract class ZzParentAccountActivity extends ZzBaseActivity {
    public static final String EXTRA_PARENT_SESSION = "zz_parent_session";

    public Account parentSession;

    public static Intent putParentSession(Intent intent) {
        return intent.putExtra(EXTRA_PARENT_SESSION, Account.current());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentSession = (Account) getIntent().getSerializableExtra(EXTRA_PARENT_SESSION);
        if (parentSession == null) {
            parentSession = Account.current();
            // Writing it back means later reads of this intent see the same account.
            getIntent().putExtra(EXTRA_PARENT_SESSION, parentSession);
        }
        ensureParentSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        ensureParentSession();
    }

    public final boolean ensureParentSession() {
        if (parentSession == null || !parentSession.isCurrent() || isFinishing() || isDestroyed()) {
            setResult(RESULT_CANCELED);
            finish();
            return false;
        }
        return true;
    }
}
