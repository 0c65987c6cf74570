/*
 * Checks and requests runtime permissions and opens the app's settings page. A helper is built
 * with with(activity) and collects names through permission. request answers at once when every
 * name is already granted, and otherwise shows the system dialog. On a ComponentActivity the
 * answer is split into granted and denied lists for the listener.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 运行时权限：查询、申请（经 Activity 的 ActivityResultRegistry）与打开应用设置页.
 */
public final class PermissionHelper {
    /**
     * Numbers each registration so that helpers in one process register under distinct keys.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private final Activity activity;
    /**
     * Names accumulate in call order, and duplicates are kept, so they appear twice in the
     * listener's lists.
     */
    private final List<String> permissions = new ArrayList<>();

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    /**
     * True only when every name is granted, and also true when no names are given.
     */
    public static boolean isGranted(Context context, String... names) {
        for (String name : names) {
            if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public void request(PermissionRequestListener listener) {
        String[] names = permissions.toArray(new String[0]);
        if (isGranted(activity, names)) {
            // isAll is true here, and the listener gets a copy rather than the helper's own list.
            listener.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        if (!(activity instanceof ComponentActivity)) {
            // Without a ComponentActivity the request goes through ActivityCompat with request
            // code 0, and the listener is never called; the activity's own result handler gets the
            // answer.
            ActivityCompat.requestPermissions(activity, names, 0);
            return;
        }
        // The launcher sits in a one-element array so the result callback, written before register
        // returns, can unregister it; it is filled before launch, so it is set by the time the
        // result arrives.
        final ActivityResultLauncher<?>[] holder = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> launcher = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "permissions.PermissionHelper#" + SEQ.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    // Unregistering first frees the key once the one result it waited for has
                    // come.
                    holder[0].unregister();
                    deliver(result, listener);
                });
        holder[0] = launcher;
        launcher.launch(names);
    }

    private void deliver(Map<String, Boolean> result, PermissionRequestListener listener) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String name : permissions) {
            // A name counts as granted when the result says so, or when the permission is held
            // anyway even though the result lacks it.
            if (Boolean.TRUE.equals(result.get(name)) || isGranted(activity, name)) granted.add(name);
            else denied.add(name);
        }
        // Both callbacks can fire for one request. With A granted and B denied, onGranted gets [A]
        // with isAll false, then onDenied gets [B].
        if (!granted.isEmpty()) listener.onGranted(granted, denied.isEmpty());
        if (!denied.isEmpty()) {
            boolean doNotAskAgain = false;
            for (String name : denied) {
                // One denied name for which no rationale should be shown is enough to set
                // doNotAskAgain.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) doNotAskAgain = true;
            }
            listener.onDenied(denied, doNotAskAgain);
        }
    }

    /**
     * names is not used, and a null activity does nothing; otherwise it opens this app's details
     * page in the system settings.
     */
    public static void startAppSettings(Activity activity, String... names) {
        if (activity == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
