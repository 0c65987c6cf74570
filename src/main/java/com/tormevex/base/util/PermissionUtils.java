/*
 * Gates features behind Android runtime permissions for reading images, the camera and audio
 * recording. While the system request runs, it shows an explanatory tip dialog over the current
 * activity. Each public check method tests the grant and calls onSuccess at once if it is held;
 * otherwise a private helper reads a stored per-permission flag to choose between a fresh request
 * and a dialog that sends the user to the app's settings page. The flags live in preferences
 * through SuperDataMan and are written on denial with the don't-ask-again value, so a permanent
 * denial routes later checks straight to the settings dialog until resetAllPermissionRequestStatus
 * clears them. Every dialog and request uses ETApplication.currentActivity, so it must be a live
 * FragmentActivity when a check runs.
 */
package com.tormevex.base.util;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.tormevex.base.CustomPermissionTipDialog;
import com.tormevex.base.ETApplication;
import com.tormevex.base.http.SuperDataMan;
import com.tormevex.base.view.TipDialog;

import java.util.List;

import permissions.PermissionHelper;
import permissions.PermissionRequestListener;

public class PermissionUtils {
    /**
     * Preference keys for the per-permission flags: each flag holds the don't-ask-again value from
     * the latest denial of its permission, and reads as false when never written.
     */
    private static final String REQUEST_STORAGE_PERMISSION = "request_storage_permission";
    private static final String REQUEST_CAMERA_PERMISSION = "request_camera_permission";
    private static final String REQUEST_RECORD_PERMISSION = "request_record_permission";
    /**
     * Reason texts that callers pass as the reason argument; the tip dialog shows them as its body
     * text.
     */
    public static final String REQUEST_CAMERA_REASON = "自由拍照，快捷上传";
    public static final String REQUEST_CAMERA_REASON_SCAN = "便捷扫码，快速识别";
    public static final String REQUEST_RECORD_AUDIO_REASON = "跟读录音,智能评分";
    public static final String REQUEST_STORAGE_REASON = "图片选择，一键上传";
    public static final String REQUEST_STORAGE_REASON_CONTANCT = "图片下载，方便扫码识别";
    public static final String REQUEST_STORAGE_REASON_UPDATE = "版本更新，本地下载";
    public static final String REQUEST_STORAGE_REASON_FILE = "文件下载，离线学习";
    public static final String REQUEST_STORAGE_REASON_FILE2 = "音频下载，离线畅听";
    public static final String REQUEST_STORAGE_REASON_QQ = "图片保存，QQ分享";
    /**
     * Two lines joined by a newline, which the two-permission dialogs split apart: the first line
     * goes under the first title (storage) and the second under the second title (camera).
     */
    public static final String REQUEST_STORAGE_AND_CAMERA_REASON = "存储权限:图片选择，一键上传\n拍照权限:自由拍照，快捷上传";
    /**
     * Callers may pass null, and every call site here checks for it. onSuccess fires after a full
     * grant or when the permissions are already held, onFail on any denial, and onNever when the
     * user cancels the settings dialog.
     */
    public interface OnPermissionResultCallBack{
        void onSuccess();

        void onFail();

        void onNever();
    }

    /**
     * READ_MEDIA_IMAGES is the one permission this class treats as storage, in grant checks,
     * requests and stored flags alike.
     */
    public static boolean isStoragePermissioned() {
        return PermissionHelper.isGranted(ETApplication.getInstance(), "android.permission.READ_MEDIA_IMAGES");
    }

    public static boolean isCameraPermissioned() {
        return PermissionHelper.isGranted(ETApplication.getInstance(), "android.permission.CAMERA");
    }

    public static boolean isRecordPermissioned() {
        return PermissionHelper.isGranted(ETApplication.getInstance(), "android.permission.RECORD_AUDIO");
    }

    public static boolean isCameraAndStoragePermissioned() {
        return PermissionHelper.isGranted(ETApplication.getInstance(), "android.permission.READ_MEDIA_IMAGES", "android.permission.CAMERA");
    }

    /**
     * Writes the flag that decides, on the next storage check, between the request dialog (false)
     * and the settings dialog (true).
     */
    public static void saveRequestStorageStatus(boolean requested){
        SuperDataMan.savePref(PermissionUtils.REQUEST_STORAGE_PERMISSION, requested);
    }

    public static void saveRequestCameraStatus(boolean requested){
        SuperDataMan.savePref(PermissionUtils.REQUEST_CAMERA_PERMISSION, requested);
    }

    public static void saveRequestRecordStatus(boolean requested){
        SuperDataMan.savePref(PermissionUtils.REQUEST_RECORD_PERMISSION, requested);
    }

    /**
     * Reads default to false, so a permission whose flag was never written always goes through the
     * request dialog first.
     */
    public static boolean getRequestStorageStatus(){
        return SuperDataMan.getPref(PermissionUtils.REQUEST_STORAGE_PERMISSION, false);
    }

    public static boolean getRequestCameraStatus(){
        return SuperDataMan.getPref(PermissionUtils.REQUEST_CAMERA_PERMISSION, false);
    }

    public static boolean getRecordStatus() {
        return SuperDataMan.getPref(PermissionUtils.REQUEST_RECORD_PERMISSION, false);
    }

    /**
     * Maps a denied list onto the three flags by exact permission string; other permissions are
     * ignored, and a permission absent from the list leaves its flag unchanged. Example:
     * ["android.permission.CAMERA"] with true sets only the camera flag, so the next camera check
     * skips the request and shows the settings dialog.
     */
    public static void savePermissionStatus(List<String> permission, boolean requested){
        if(permission.contains("android.permission.RECORD_AUDIO")){
            saveRequestRecordStatus(requested);
        }
        if(permission.contains("android.permission.READ_MEDIA_IMAGES")){
            saveRequestStorageStatus(requested);
        }
        if(permission.contains("android.permission.CAMERA")){
            saveRequestCameraStatus(requested);
        }
    }

    /**
     * Clears all three flags, so the next check of each permission shows the request dialog again
     * instead of the settings dialog.
     */
    public static void resetAllPermissionRequestStatus(){
        saveRequestStorageStatus(false);
        saveRequestCameraStatus(false);
        saveRequestRecordStatus(false);
    }

    /**
     * Public entry to the settings dialog: permission becomes the dialog title and permissions are
     * handed to the settings launcher.
     */
    public static void openAppSettingsTip(OnPermissionResultCallBack callBack, String permission, String[] permissions) {
        showDialogTipUserGoToAppSettting(callBack, permission, permissions);
    }

    /**
     * Same request flow as the overload below, but with no tip dialog to dismiss.
     */
    private static void showRequestPermission(String permissionName, final OnPermissionResultCallBack callBack, String ... permission ) {
        PermissionHelper.with(ETApplication.currentActivity)
                .permission(permission)
                .request(new PermissionRequestListener() {
                    @Override
                    public void onGranted(@NonNull List<String> streamlineList, boolean isAll) {
                        if (isAll){
                            if (callBack != null) {
                                callBack.onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> streamlineList, boolean doNotAskAgain) {
                        // Stores doNotAskAgain for each denied permission, so a permanent denial
                        // marks that permission for the settings path on its next check.
                        savePermissionStatus(streamlineList, doNotAskAgain);
                        if (callBack != null) {
                            callBack.onFail();
                        }
                        // On a permanent denial the settings dialog opens right after onFail, so
                        // the same callback can then also receive onNever if the user cancels it;
                        // otherwise only a toast naming the permission appears.
                        if(doNotAskAgain){
                            openAppSettingsTip(callBack, permissionName, streamlineList.toArray(new String[0]));
                        }
                        else{
                            ToastUtils.show("请到系统设置中开启" + permissionName);
                        }
                    }
                });
    }

    /**
     * Runs the system request while the tip dialog stays on screen; a full grant or any denial
     * dismisses it.
     */
    private static void showRequestPermission(CustomPermissionTipDialog tipDialog, String permissionName, final OnPermissionResultCallBack callBack, String ... permission ) {
        PermissionHelper.with(ETApplication.currentActivity)
                .permission(permission)
                .request(new PermissionRequestListener() {
                    @Override
                    public void onGranted(@NonNull List<String> streamlineList, boolean isAll) {
                        // Only a full grant dismisses the dialog and calls onSuccess; when isAll
                        // is false, this listener leaves both untouched.
                        if (isAll){
                            tipDialog.dismiss();
                            if (callBack != null) {
                                callBack.onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> streamlineList, boolean doNotAskAgain) {
                        tipDialog.dismiss();
                        savePermissionStatus(streamlineList, doNotAskAgain);
                        if (callBack != null) {
                            callBack.onFail();
                        }
                        // Same branching as the overload without a tip dialog: the settings dialog
                        // on a permanent denial, a toast otherwise.
                        if(doNotAskAgain){
                            openAppSettingsTip(callBack, permissionName, streamlineList.toArray(new String[0]));
                        }
                        else{
                            ToastUtils.show("请到系统设置中开启" + permissionName);
                        }
                    }
                });
    }

    /**
     * The tip dialog is shown before the system request starts, so the reason text is on screen
     * while the user answers the system prompt. A true storage flag skips both and goes straight
     * to the settings dialog.
     */
    private static void showDialogTipUserRequestStoragePermission(String reason, final OnPermissionResultCallBack callBack) {
        if(!getRequestStorageStatus()){
            CustomPermissionTipDialog tipDialog = CustomPermissionTipDialog.newInstance();
            tipDialog.setTitle("存储权限");
            tipDialog.setContent(reason);
            // AppCompatActivity is a subclass of FragmentActivity, so both branches reach the same
            // support fragment manager.
            if(ETApplication.currentActivity instanceof AppCompatActivity){
                tipDialog.show(((AppCompatActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            else{
                tipDialog.show(((FragmentActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            showRequestPermission(tipDialog, "存储权限", callBack, "android.permission.READ_MEDIA_IMAGES");
        }
        else{
            showDialogTipUserGoToAppSettting(callBack, "存储权限不可用", "android.permission.READ_MEDIA_IMAGES");
        }
    }

    /**
     * Camera version of the storage flow, keyed on the camera flag.
     */
    private static void showDialogTipUserRequestCameraPermission(String reason, final OnPermissionResultCallBack callBack) {
        if(!getRequestCameraStatus()){
            CustomPermissionTipDialog tipDialog = CustomPermissionTipDialog.newInstance();
            tipDialog.setTitle("相机权限");
            tipDialog.setContent(reason);
            if(ETApplication.currentActivity instanceof AppCompatActivity){
                tipDialog.show(((AppCompatActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            else{
                tipDialog.show(((FragmentActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            showRequestPermission(tipDialog, "相机权限", callBack, "android.permission.CAMERA");
        }
        else{
            showDialogTipUserGoToAppSettting(callBack, "相机权限不可用", "android.permission.CAMERA");
        }
    }

    /**
     * Record-audio version of the storage flow, keyed on the record flag.
     */
    private static void showDialogTipUserRequestRecordPermission(String reason, final OnPermissionResultCallBack callBack) {
        if(!getRecordStatus()){
            CustomPermissionTipDialog tipDialog = CustomPermissionTipDialog.newInstance();
            tipDialog.setTitle("录音权限");
            tipDialog.setContent(reason);
            if(ETApplication.currentActivity instanceof AppCompatActivity){
                tipDialog.show(((AppCompatActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            else{
                tipDialog.show(((FragmentActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            showRequestPermission(tipDialog, "录音权限", callBack, "android.permission.RECORD_AUDIO");
        }
        else{
            showDialogTipUserGoToAppSettting(callBack, "录音权限不可用", "android.permission.RECORD_AUDIO");
        }
    }

    /**
     * The request path runs while either flag is still false; the settings dialog appears only
     * when both permissions were permanently denied. Example: a true record flag with a false
     * camera flag brings up the request dialog again, asking for both permissions.
     */
    private static void showDialogTipUserRequestRecordAndCameraPermission(String reason, final OnPermissionResultCallBack callBack) {
        if(!getRecordStatus() || !getRequestCameraStatus()){
            CustomPermissionTipDialog tipDialog = CustomPermissionTipDialog.newInstance();
            tipDialog.setTitle("录音权限");
            // A reason containing a newline fills both sections, and one without a newline fills
            // only the first section, under the record title. Text after the newline must be
            // non-empty, because split drops trailing empty strings and reasons[1] needs a second
            // element.
            if(reason.contains("\n")){
                String[] reasons = reason.split("\\n");
                tipDialog.setContent(reasons[0]);
                tipDialog.setTitleSecond("相机权限");
                tipDialog.setContentSecond(reasons[1]);
            }
            else{
                tipDialog.setContent(reason);
            }
            if(ETApplication.currentActivity instanceof AppCompatActivity){
                tipDialog.show(((AppCompatActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            else{
                tipDialog.show(((FragmentActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            showRequestPermission(tipDialog, "录音/相机权限", callBack, "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        }
        else{
            showDialogTipUserGoToAppSettting(callBack, "录音和相机权限不可用", "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        }
    }

    /**
     * Same two-section layout, with storage first and camera second, matching the two lines of
     * REQUEST_STORAGE_AND_CAMERA_REASON.
     */
    private static void showDialogTipUserRequestStorageAndCameraPermission(String reason, final OnPermissionResultCallBack callBack) {
        if(!getRequestStorageStatus() || !getRequestCameraStatus()){
            CustomPermissionTipDialog tipDialog = CustomPermissionTipDialog.newInstance();
            tipDialog.setTitle("存储权限");
            if(reason.contains("\n")){
                String[] reasons = reason.split("\\n");
                tipDialog.setContent(reasons[0]);
                tipDialog.setTitleSecond("相机权限");
                tipDialog.setContentSecond(reasons[1]);
            }
            else{
                tipDialog.setContent(reason);
            }
            if(ETApplication.currentActivity instanceof AppCompatActivity){
                tipDialog.show(((AppCompatActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            else{
                tipDialog.show(((FragmentActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            showRequestPermission(tipDialog, "存储/相机权限", callBack, "android.permission.READ_MEDIA_IMAGES", "android.permission.CAMERA");
        }
        else{
            showDialogTipUserGoToAppSettting(callBack, "存储和相机权限不可用", "android.permission.READ_MEDIA_IMAGES", "android.permission.CAMERA");
        }
    }

    /**
     * Same layout again, with storage first and record second; either flag still false leads to a
     * fresh request for both permissions.
     */
    private static void showDialogTipUserRequestStorageAndRecordPermission(String reason, final OnPermissionResultCallBack callBack) {
        if(!getRequestStorageStatus() || !getRecordStatus()){
            CustomPermissionTipDialog tipDialog = CustomPermissionTipDialog.newInstance();
            tipDialog.setTitle("存储权限");
            if(reason.contains("\n")){
                String[] reasons = reason.split("\\n");
                tipDialog.setContent(reasons[0]);
                tipDialog.setTitleSecond("录音权限");
                tipDialog.setContentSecond(reasons[1]);
            }
            else{
                tipDialog.setContent(reason);
            }
            if(ETApplication.currentActivity instanceof AppCompatActivity){
                tipDialog.show(((AppCompatActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            else{
                tipDialog.show(((FragmentActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
            }
            showRequestPermission(tipDialog, "存储/录音权限", callBack, "android.permission.READ_MEDIA_IMAGES", "android.permission.RECORD_AUDIO");
        }
        else{
            showDialogTipUserGoToAppSettting(callBack, "存储和录音权限不可用", "android.permission.READ_MEDIA_IMAGES", "android.permission.RECORD_AUDIO");
        }
    }

    /**
     * Confirm dismisses the dialog and opens the app settings for the given permissions; cancel
     * dismisses it and reports onNever. Neither button changes the stored flags, so later checks
     * keep landing here until the flags are reset.
     */
    private static void showDialogTipUserGoToAppSettting(OnPermissionResultCallBack callBack, String permission, final String ... permissions) {
        TipDialog tipDialog = TipDialog.newInstance();
        tipDialog.setSwitch(true);
        tipDialog.setTitle(permission);
        tipDialog.setContent("权限拒绝，请到设置页面开启权限");
        tipDialog.setBtnCommitListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipDialog.dismiss();
                PermissionHelper.startAppSettings(ETApplication.currentActivity, permissions);
            }
        });
        tipDialog.setBtnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipDialog.dismiss();
                if(callBack != null){
                    callBack.onNever();
                }
            }
        });
        // Like the request dialogs, this cast needs a FragmentActivity as the current
        // activity.
        tipDialog.show(((FragmentActivity)ETApplication.currentActivity).getSupportFragmentManager(), "permission");
    }

    /**
     * When the permission is already held, onSuccess runs synchronously before this method
     * returns; otherwise the result arrives later through the dialogs and the request listener.
     */
    public static void checkStoragePermission(String reason, final OnPermissionResultCallBack callBack) {
        if (!isStoragePermissioned()) {
            showDialogTipUserRequestStoragePermission(reason, callBack);
        } else {
            if (callBack != null) {
                callBack.onSuccess();
            }
        }
    }

    public static void checkCameraPermission(String reason, final OnPermissionResultCallBack callBack) {
        if (!isCameraPermissioned()) {
            showDialogTipUserRequestCameraPermission(reason, callBack);
        } else {
            if (callBack != null) {
                callBack.onSuccess();
            }
        }
    }

    public static void checkRecordPermission(String reason, final OnPermissionResultCallBack callBack) {
        if (!isRecordPermissioned()) {
            showDialogTipUserRequestRecordPermission(reason, callBack);
        } else {
            if (callBack != null) {
                callBack.onSuccess();
            }
        }
    }

    /**
     * Tests both permissions together; if the test fails, the flow requests both, even when one of
     * them is already held.
     */
    public static void checkRecordAndCameraPermission(String reason, final OnPermissionResultCallBack callBack) {
        if (!PermissionHelper.isGranted(ETApplication.getInstance(), "android.permission.RECORD_AUDIO", "android.permission.CAMERA")) {
            showDialogTipUserRequestRecordAndCameraPermission(reason, callBack);
        } else {
            if (callBack != null) {
                callBack.onSuccess();
            }
        }
    }

    /**
     * Storage and record pairing, following the same flow as the other two-permission checks.
     */
    public static void checkStorageAnRecordPermission(String reason, final OnPermissionResultCallBack callBack) {
        if (!PermissionHelper.isGranted(ETApplication.getInstance(), "android.permission.READ_MEDIA_IMAGES", "android.permission.RECORD_AUDIO")) {
            showDialogTipUserRequestStorageAndRecordPermission(reason, callBack);
        } else {
            if (callBack != null) {
                callBack.onSuccess();
            }
        }
    }

    public static void checkStorageAndCameraPermission(String reason, final OnPermissionResultCallBack callBack) {
        if (!PermissionHelper.isGranted(ETApplication.getInstance(), "android.permission.READ_MEDIA_IMAGES", "android.permission.CAMERA")) {
            showDialogTipUserRequestStorageAndCameraPermission(reason, callBack);
        } else {
            if (callBack != null) {
                callBack.onSuccess();
            }
        }
    }

}
