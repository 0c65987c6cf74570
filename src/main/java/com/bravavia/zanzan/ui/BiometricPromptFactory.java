/*
 * Returns a new platform BiometricPrompt.Builder for the given context on every call.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

/** Creates platform biometric prompt builders. */
public final class BiometricPromptFactory {

    public static BiometricPrompt.Builder newBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }
}
