package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;

/** Forest-home alias. It immediately opens the Design Forest mi map. */
public final class ZzForestLobbyActivity extends ZzBaseActivity {

    /**
     * Opens the mi map and finishes at once, so this screen never stays in the back stack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ZzForestMiActivity.class));
        finish();
    }
}
