package permissions;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * 运行时权限申请的结果.
 */
public interface PermissionRequestListener {
    /** 有权限被授予；isAll 表示申请的权限全部获得. */
    void onGranted(@NonNull List<String> permissions, boolean isAll);

    /** 有权限被拒绝；doNotAskAgain 表示系统已不再弹出申请框. */
    void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain);
}
