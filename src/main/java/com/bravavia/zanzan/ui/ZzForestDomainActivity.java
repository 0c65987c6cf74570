/*
 * Builds intents for the quest screen and for this activity, and on creation forwards straight to
 * the mi map activity, then closes itself.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Domain picker entry point; it redirects straight to the Design Forest mi map. */
public final class ZzForestDomainActivity extends ZzBaseActivity {

    /**
     * The domain and the caller's source travel to the quest screen under the forest_domain and
     * forest_activity keys.
     */
    public static Intent questIntent(Context context, String domain, String source) {
        return new Intent(context, ZzQuestActivity.class)
                .putExtra("forest_domain", domain)
                .putExtra("forest_activity", source);
    }

    public static Intent domainIntent(Context context, String domain) {
        return new Intent(context, ZzForestDomainActivity.class).putExtra("domain", domain);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ZzForestMiActivity.class));
        // Finishing right after starting the map keeps this screen off the back stack, so Back
        // from the map skips it.
        finish();
    }
}
