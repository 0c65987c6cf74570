/*
 * Static helpers for Android runtime permissions. Fragment overloads pass on the fragment's
 * context or activity; requireContext and requireActivity throw if the fragment is not attached.
 * The list versions call the single-permission checks one at a time and stop at the first result
 * that settles the answer. toAppDetailsSettings opens the system settings screen for this app,
 * where the user can change permissions by hand.
 */
package com.tormevex.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.Collection;
import java.util.List;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

public final class PermissionUtilKt {
    public static final boolean checkPermissionGranted(Fragment fragment, String permission) {
        return checkPermissionGranted(fragment.requireContext(), permission);
    }

    public static final boolean checkPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static final boolean checkShouldAskRequestPermission(Fragment fragment, String permission) {
        return checkShouldAskRequestPermission(fragment.requireActivity(), permission);
    }

    public static final boolean checkAnyShouldAskRequestPermission(Fragment fragment, List<String> permissions) {
        return checkAnyShouldAskRequestPermission(fragment.requireActivity(), permissions);
    }

    public static final boolean checkNoneShouldAskRequestPermission(Fragment fragment, List<String> permissions) {
        return checkNoneShouldAskRequestPermission(fragment.requireActivity(), permissions);
    }

    public static final boolean checkAnyShouldAskRequestPermission(Activity activity, List<String> permissions) {
        Iterable<String> iterable = permissions;
        // An empty list returns false because nothing needs asking; otherwise the loop returns
        // true at the first permission that qualifies.
        if (iterable instanceof Collection && ((Collection<String>) iterable).isEmpty()) {
            return false;
        }
        for (String permission : iterable) {
            if (checkShouldAskRequestPermission(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean checkNoneShouldAskRequestPermission(Activity activity, List<String> permissions) {
        Iterable<String> iterable = permissions;
        // The inverse of the any-check: an empty list returns true, and the loop returns false at
        // the first permission that qualifies.
        if (iterable instanceof Collection && ((Collection<String>) iterable).isEmpty()) {
            return true;
        }
        for (String permission : iterable) {
            if (checkShouldAskRequestPermission(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Negates the rationale flag. That flag is false both before a permission is first requested
     * and after the user blocks further prompts, so true here does not tell those two cases apart.
     */
    public static final boolean checkShouldAskRequestPermission(Activity activity, String permission) {
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static final boolean checkPermissionAllGranted(Fragment fragment, List<String> permissions) {
        return checkPermissionAllGranted(fragment.requireContext(), permissions);
    }

    public static final boolean checkPermissionAllGranted(Context context, List<String> permissions) {
        Iterable<String> iterable = permissions;
        // An empty list counts as all granted; otherwise the first permission that is not granted
        // makes the result false.
        if (iterable instanceof Collection && ((Collection<String>) iterable).isEmpty()) {
            return true;
        }
        for (String permission : iterable) {
            if (!checkPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static final void toAppDetailsSettings(Fragment fragment) {
        // getContext is used instead of requireContext, so a detached fragment just does nothing
        // rather than throwing.
        Context context = fragment.getContext();
        if (context != null) {
            toAppDetailsSettings(context);
        }

    }

    public static final void toAppDetailsSettings(Context context) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // Builds a URI such as "package:com.example.app" (null fragment), which the details screen
        // uses to pick this app.
        intent.setData(Uri.fromParts("package", context.getPackageName(), (String)null));
        context.startActivity(intent);
    }
}
