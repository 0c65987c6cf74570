/*
 * Shows a dialog, at most once per day, with two tabs: one offers a QR image and ID for the app in
 * WECHAT_PACKAGE, the other a group number for the app in QQ_PACKAGE. showForToday is the entry
 * point and stores today's date in a preference so later calls that day return false.
 * onViewCreated binds the views and listeners, selects the first tab and starts loadQrCode, which
 * fills qrBitmap through a Glide target. saveQrImage writes that bitmap to MediaStore on Q and
 * later, or to a document the user picks on older versions; handleQrSaveResult then re-enables the
 * buttons and opens the other app. The qrLoading and saving flags block overlapping loads and
 * saves, and onDestroyView nulls the QR view fields so late callbacks skip UI work.
 */
package com.bravavia.zanzan.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.tormevex.base.http.SuperDataMan;
import com.bravavia.zanzan.R;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ZzFeedbackGroupDialog extends DialogFragment {

    /**
     * Also used as the fragment tag, which lets showForToday find an instance that is already
     * showing.
     */
    public static final String TAG = "ZzFeedbackGroupDialog";
    /**
     * Preference key holding the yyyy-MM-dd string of the last day the dialog was shown.
     */
    public static final String PREF_FEEDBACK_GROUP_SHOWN_DATE = "feedback_group_shown_date";
    public static final String ARG_GROUP_NUMBER = "arg_group_number";
    public static final String ARG_WECHAT_QR_URL = "arg_wechat_qr_url";
    public static final String ARG_WECHAT_ID = "arg_wechat_id";
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";

    public ImageView  wechatQrImage;
    public View       wechatQrLoading;
    public TextView   wechatQrError;
    public View       wechatQrBox;
    public View       wechatButton;
    public View       wechatContentView;
    public View       qqContentView;
    public TextView   wechatTab;
    public TextView   qqTab;
    public View       wechatIndicator;
    public View       qqIndicator;
    /**
     * Last loaded QR bitmap. It is null while a load runs, after a failure, after the target is
     * cleared and after onDestroyView. saveQrImage saves only when it is non-null.
     */
    public Bitmap     qrBitmap;
    /**
     * True from the start of a Glide request until its ready or failed callback. While true,
     * loadQrCode does nothing and saveQrImage shows a loading toast instead of retrying.
     */
    public boolean    qrLoading;
    /**
     * True from saveQrImage until handleQrSaveResult runs; repeated taps in between return early.
     */
    public boolean    saving;
    public CustomTarget<Bitmap> qrTarget;

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment reaches CREATED. The chosen URI, or null on cancel, goes to onImagePicked.
     */
    public final ActivityResultLauncher<String> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("image/png"), this::onImagePicked);

    /**
     * The empty default never equals a formatted date, so this returns false until a date has been
     * stored.
     */
    public static boolean isFeedbackShownToday() {
        return getTodayDate().equals(SuperDataMan.getPref(PREF_FEEDBACK_GROUP_SHOWN_DATE, ""));
    }

    /**
     * Returns true when an instance is already showing or a new one was shown, and false when the
     * dialog was already shown today or the manager has saved its state. Example: two calls on one
     * day with the dialog dismissed in between; the first saves the date and returns true, the
     * second returns false at the date check.
     */
    public static boolean showForToday(
            @NonNull FragmentManager fragmentManager,
            @NonNull String groupNumber,
            @Nullable String wechatQrUrl,
            @Nullable String wechatId
    ) {
        // Checked before the date so that a dialog shown earlier today and still on screen reports
        // true, not false.
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return true;
        }
        if (isFeedbackShownToday()) {
            return false;
        }
        // show() commits a transaction, which throws once the manager's state is saved, so such
        // calls are skipped without using up the day.
        if (fragmentManager.isStateSaved()) {
            return false;
        }

        ZzFeedbackGroupDialog dialog = new ZzFeedbackGroupDialog();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_NUMBER, groupNumber);
        args.putString(ARG_WECHAT_QR_URL, wechatQrUrl);
        args.putString(ARG_WECHAT_ID, wechatId);
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);

        // The date is saved only after show(), so calls that return false above do not use up
        // today's slot.
        SuperDataMan.savePref(PREF_FEEDBACK_GROUP_SHOWN_DATE, getTodayDate());
        return true;
    }

    /**
     * Locale.US keeps the digits ASCII, so stored and compared strings match whatever the device
     * locale is. The date uses the default time zone.
     */
    public static String getTodayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.zz_dialog_home_feedback_group, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String groupNumber = getGroupNumber();
        String wechatId = getWechatId();

        TextView groupNumberView = view.findViewById(R.id.home_feedback_group_number);
        groupNumberView.setText(groupNumber);

        TextView wechatIdView = view.findViewById(R.id.home_feedback_group_wechat_id);
        View wechatIdBox = view.findViewById(R.id.home_feedback_group_wechat_id_box);
        wechatIdView.setText(wechatId);
        // getWechatId returns "" for a missing or blank argument, so the ID row is hidden in that
        // case.
        wechatIdBox.setVisibility(wechatId.isEmpty() ? View.GONE : View.VISIBLE);

        wechatContentView = view.findViewById(R.id.home_feedback_group_wechat_content);
        qqContentView = view.findViewById(R.id.home_feedback_group_qq_content);
        wechatButton = view.findViewById(R.id.home_feedback_group_wechat_button);
        wechatQrBox = view.findViewById(R.id.home_feedback_group_wechat_qr_box);
        wechatQrLoading = view.findViewById(R.id.home_feedback_group_wechat_qr_loading);
        wechatQrImage = view.findViewById(R.id.home_feedback_group_wechat_qr);
        wechatQrError = view.findViewById(R.id.home_feedback_group_wechat_qr_error);
        wechatTab = view.findViewById(R.id.home_feedback_group_wechat_tab);
        qqTab = view.findViewById(R.id.home_feedback_group_qq_tab);
        wechatIndicator = view.findViewById(R.id.home_feedback_group_wechat_indicator);
        qqIndicator = view.findViewById(R.id.home_feedback_group_qq_indicator);

        view.findViewById(R.id.home_feedback_group_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.home_feedback_group_skip).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.home_feedback_group_feedback).setOnClickListener(v -> {
            dismiss();
            // Dismisses first, then starts the help screen from the still-attached fragment's
            // context.
            startActivity(new Intent(requireContext(), ZzHelpActivity.class));
        });
        view.findViewById(R.id.home_feedback_group_wechat_tab_container)
                .setOnClickListener(v -> selectTab(true));
        view.findViewById(R.id.home_feedback_group_qq_tab_container)
                .setOnClickListener(v -> selectTab(false));

        // The QR box and the button share one listener, so both are disabled together by
        // setButtonsEnabled during a save.
        View.OnClickListener saveQrListener = v -> saveQrImage();
        wechatQrBox.setOnClickListener(saveQrListener);
        wechatButton.setOnClickListener(saveQrListener);

        // The ID is captured once here; later argument changes are not seen by this listener.
        wechatIdBox.setOnClickListener(v -> copyWechatIdAndOpenWechat(wechatId));

        View.OnClickListener copyAndOpenListener = v -> copyGroupNumberAndOpenQq(groupNumber);
        view.findViewById(R.id.home_feedback_group_number_box).setOnClickListener(copyAndOpenListener);
        view.findViewById(R.id.home_feedback_group_copy_button).setOnClickListener(copyAndOpenListener);

        // The first tab is the default, and the QR load starts as soon as the views are bound.
        selectTab(true);
        loadQrCode();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after view state is restored, so the first tab is shown again on recreation; the
        // tab the user last chose is not kept.
        selectTab(true);
    }

    @Override
    public void onDestroyView() {
        // Clearing the target cancels a pending request so no callback arrives later. qrLoading is
        // reset so the next view's loadQrCode is not blocked.
        if (qrTarget != null) {
            Glide.with(this).clear(qrTarget);
            qrTarget = null;
        }
        qrBitmap = null;
        qrLoading = false;
        wechatQrBox = null;
        wechatQrLoading = null;
        wechatQrImage = null;
        wechatQrError = null;
        wechatButton = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) {
            return;
        }

        // The width is the smaller of 354dp and the screen width. Example: at density 3, 354dp is
        // 1062px, which is used on a 1080px screen; on a 720px screen, 720 is used.
        int panelWidth = dpToPx(354);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // A transparent background with no dim leaves all visible styling to the inflated layout.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0f;
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setLayout(Math.min(panelWidth, screenWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @NonNull
    public final String getGroupNumber() {
        Bundle args = getArguments();
        // Falls back to the string resource when the argument is missing or blank, and otherwise
        // trims it, so " 123 " becomes "123".
        String value = args == null ? null : args.getString(ARG_GROUP_NUMBER);
        if (value == null || value.trim().isEmpty()) {
            return getString(R.string.home_feedback_group_number);
        }
        return value.trim();
    }

    @NonNull
    public final String getWechatQrUrl() {
        Bundle args = getArguments();
        String value = args == null ? null : args.getString(ARG_WECHAT_QR_URL);
        // Null becomes "", and loadQrCode treats "" as no QR available.
        return value == null ? "" : value.trim();
    }

    @NonNull
    public final String getWechatId() {
        Bundle args = getArguments();
        String value = args == null ? null : args.getString(ARG_WECHAT_ID);
        return value == null ? "" : value.trim();
    }

    public final void selectTab(boolean wechatSelected) {
        // The views are null until onViewCreated binds them, which onViewStateRestored can
        // precede; the call is then a no-op.
        if (wechatContentView == null || qqContentView == null) {
            return;
        }
        wechatContentView.setVisibility(wechatSelected ? View.VISIBLE : View.GONE);
        qqContentView.setVisibility(wechatSelected ? View.GONE : View.VISIBLE);
        // The indicators use INVISIBLE rather than GONE so they keep their space and the tab row
        // does not shift when switching.
        wechatIndicator.setVisibility(wechatSelected ? View.VISIBLE : View.INVISIBLE);
        qqIndicator.setVisibility(wechatSelected ? View.INVISIBLE : View.VISIBLE);
        styleTab(wechatTab, wechatSelected);
        styleTab(qqTab, !wechatSelected);
    }

    public final void styleTab(@NonNull TextView tab, boolean selected) {
        tab.setSelected(selected);
        // The theme-aware getColor overload resolves theme attributes inside the color resource.
        tab.setTextColor(getResources().getColor(
                selected ? R.color.home_feedback_group_tab_selected : R.color.home_feedback_group_tab_normal,
                requireContext().getTheme()
        ));
        tab.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        // The float overload of setTextSize uses sp, so the selected tab is 1sp larger than the
        // other.
        tab.setTextSize(selected ? 16f : 15f);
    }

    public final void loadQrCode() {
        // An in-flight request is never restarted; a second call waits for the first to finish.
        if (qrLoading) {
            return;
        }
        // Clears any earlier target before replacing it, so an old request cannot set qrBitmap
        // later.
        if (qrTarget != null) {
            Glide.with(this).clear(qrTarget);
            qrTarget = null;
        }
        qrBitmap = null;
        showQrLoading();
        qrLoading = true;
        // SIZE_ORIGINAL loads the image at its source size, so the saved PNG keeps every pixel.
        qrTarget = new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                qrLoading = false;
                qrBitmap = resource;
                // Each view is null-checked because this callback can arrive after onDestroyView
                // has nulled the fields.
                if (wechatQrImage != null) {
                    wechatQrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    wechatQrImage.setImageBitmap(resource);
                    wechatQrImage.setVisibility(View.VISIBLE);
                }
                if (wechatQrLoading != null) {
                    wechatQrLoading.setVisibility(View.GONE);
                }
                if (wechatQrError != null) {
                    wechatQrError.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                qrLoading = false;
                qrBitmap = null;
                showQrIdle();
            }

            // Drops the reference because Glide may reuse the bitmap once the target is cleared.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                qrBitmap = null;
            }
        };
        // The target is built before this check. For an empty URL it is never given to Glide, so
        // qrLoading is reset here and the unavailable text is shown.
        String qrUrl = getWechatQrUrl();
        if (qrUrl.isEmpty()) {
            qrLoading = false;
            showQrUnavailable();
            return;
        }
        // Both caches are skipped, so every load, including a retry from saveQrImage, fetches the
        // URL again.
        Glide.with(this)
                .asBitmap()
                .load(qrUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .dontAnimate()
                .into(qrTarget);
    }

    public final void saveQrImage() {
        if (saving) {
            return;
        }
        // With no bitmap, a running load only shows a toast. Otherwise a new load starts, and the
        // user must tap again once it succeeds.
        if (qrBitmap == null) {
            if (qrLoading) {
                Toast.makeText(requireContext(), R.string.home_feedback_group_wechat_qr_loading_message, Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(requireContext(), R.string.home_feedback_group_wechat_qr_retrying, Toast.LENGTH_SHORT).show();
            loadQrCode();
            return;
        }
        // The flag and the disabled buttons are undone by handleQrSaveResult. The background paths
        // below skip it when the fragment is no longer added.
        saving = true;
        setButtonsEnabled(false);

        // RELATIVE_PATH and IS_PENDING in MediaStore need API 29 (Q); older versions go through
        // the document picker instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveBitmapAsync(qrBitmap);
        } else {
            // Older devices: let the user choose where the PNG is written
            imagePickerLauncher.launch("zanzan_feedback_group_qr.png");
        }
    }

    /**
     * A null URI means the picker was cancelled, which is reported as a failure without a toast.
     * qrBitmap is read now and may have been cleared while the picker was open.
     */
    public final void onImagePicked(@Nullable Uri uri) {
        if (uri == null) {
            handleQrSaveResult(false, false);
            return;
        }

        writeBitmapToUriAsync(qrBitmap, uri);
    }

    public final void writeBitmapToUriAsync(@Nullable Bitmap bitmap, @NonNull Uri uri) {
        if (bitmap == null) {
            handleQrSaveResult(false, true);
            return;
        }
        // Each save gets its own single-thread executor, shut down after its one task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean success = writeBitmapToUri(bitmap, uri);
            executor.shutdown();
            // After detaching, requireActivity would throw, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                handleQrSaveResult(success, true);
            });
        });
    }

    public final void saveBitmapAsync(@NonNull Bitmap bitmap) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean success = saveBitmapToMediaStore(bitmap);
            executor.shutdown();
            if (!isAdded()) {
                return;
            }
            requireActivity().runOnUiThread(() -> {
                handleQrSaveResult(success, true);
            });
        });
    }

    /**
     * Runs on the background thread. IS_PENDING=1 keeps the entry hidden while it is written, and
     * any failure deletes the row. The millisecond timestamp in the name keeps repeated saves from
     * clashing, and clearing IS_PENDING to 0 publishes the image.
     */
    public final boolean saveBitmapToMediaStore(@NonNull Bitmap bitmap) {
        Uri imageUri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                    "zanzan_feedback_group_qr_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/Zanzan");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            imageUri = requireContext().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (imageUri == null || !writeBitmapToUri(bitmap, imageUri)) {
                if (imageUri != null) {
                    requireContext().getContentResolver().delete(imageUri, null, null);
                }
                return false;
            }

            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            requireContext().getContentResolver().update(imageUri, values, null, null);
            return true;
        } catch (Exception ignored) {
            if (imageUri != null) {
                try {
                    requireContext().getContentResolver().delete(imageUri, null, null);
                } catch (Exception ignored2) {
                }
            }
            return false;
        }
    }

    /**
     * "w" mode writes the file from the start. A null stream or any exception gives false. The
     * quality of 100 has no effect for PNG, which is lossless.
     */
    public final boolean writeBitmapToUri(@NonNull Bitmap bitmap, @NonNull Uri uri) {
        try (OutputStream outputStream =
                     requireContext().getContentResolver().openOutputStream(uri, "w")) {
            return outputStream != null &&
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The flag and buttons are reset first, whatever the outcome. A success opens the app in
     * WECHAT_PACKAGE, and a successful launch there also dismisses the dialog.
     */
    public final void handleQrSaveResult(boolean success, boolean showFailureToast) {
        saving = false;
        setButtonsEnabled(true);
        if (!success) {
            if (showFailureToast && isAdded()) {
                Toast.makeText(requireContext(), R.string.home_feedback_group_qr_save_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        Toast.makeText(requireContext(), R.string.home_feedback_group_qr_saved, Toast.LENGTH_SHORT).show();
        openWechat();
    }

    public final void copyGroupNumberAndOpenQq(@NonNull String groupNumber) {
        copyToClipboard("feedback_group_number", groupNumber);
        Toast.makeText(requireContext(), R.string.home_feedback_group_copy_and_open_qq, Toast.LENGTH_SHORT).show();

        // The group number is URL-encoded into the card URI's query, and the package is set so
        // that only the QQ_PACKAGE app can handle it.
        Uri cardUri = Uri.parse(
                "mqqapi://card/show_pslcard?src_type=internal&version=1&uin="
                        + Uri.encode(groupNumber) + "&card_type=group&source=qrcode");
        Intent cardIntent = new Intent(Intent.ACTION_VIEW, cardUri);
        cardIntent.setPackage(QQ_PACKAGE);
        if (tryStartActivity(cardIntent)) {
            // Allowing state loss keeps the dismissal from throwing if the host's state is saved
            // once the other app comes forward.
            dismissAllowingStateLoss();
            return;
        }

        // Falls back to the package's plain launch intent, then to a toast when neither can start.
        Intent launchIntent = requireContext()
                .getPackageManager()
                .getLaunchIntentForPackage(QQ_PACKAGE);
        if (launchIntent != null && tryStartActivity(launchIntent)) {
            dismissAllowingStateLoss();
            return;
        }

        Toast.makeText(requireContext(), R.string.home_feedback_group_qq_missing, Toast.LENGTH_SHORT).show();
    }

    public final void copyWechatIdAndOpenWechat(@NonNull String wechatId) {
        copyToClipboard("feedback_group_wechat_id", wechatId);
        Toast.makeText(requireContext(), R.string.home_feedback_group_copy_and_open_wechat, Toast.LENGTH_SHORT).show();
        openWechat();
    }

    public final void openWechat() {
        Intent launchIntent = requireContext()
                .getPackageManager()
                .getLaunchIntentForPackage(WECHAT_PACKAGE);
        if (launchIntent != null && tryStartActivity(launchIntent)) {
            dismissAllowingStateLoss();
            return;
        }

        Intent schemeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"));
        schemeIntent.setPackage(WECHAT_PACKAGE);
        if (tryStartActivity(schemeIntent)) {
            dismissAllowingStateLoss();
            return;
        }

        Toast.makeText(requireContext(), R.string.home_feedback_group_wechat_missing, Toast.LENGTH_SHORT).show();
    }

    public final void copyToClipboard(@NonNull String label, @NonNull String value) {
        ClipboardManager clipboard =
                (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, in which case the copy is skipped silently while the
        // toast still shows.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        }
    }

    public final boolean tryStartActivity(@NonNull Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    public final void setButtonsEnabled(boolean enabled) {
        if (wechatButton != null) {
            wechatButton.setEnabled(enabled);
            // Alpha 0.65 marks the button as disabled; the QR box is only disabled, without a
            // visual change.
            wechatButton.setAlpha(enabled ? 1f : 0.65f);
        }
        if (wechatQrBox != null) {
            wechatQrBox.setEnabled(enabled);
        }
    }

    /**
     * Loading state: clears the old image and shows the progress view.
     */
    public final void showQrLoading() {
        if (wechatQrImage != null) {
            wechatQrImage.setImageDrawable(null);
            wechatQrImage.setVisibility(View.INVISIBLE);
        }
        if (wechatQrLoading != null) {
            wechatQrLoading.setVisibility(View.VISIBLE);
        }
        if (wechatQrError != null) {
            wechatQrError.setVisibility(View.GONE);
        }
    }

    /**
     * Failure state: the error view keeps whatever text it already has.
     */
    public final void showQrIdle() {
        if (wechatQrImage != null) {
            wechatQrImage.setImageDrawable(null);
            wechatQrImage.setVisibility(View.INVISIBLE);
        }
        if (wechatQrLoading != null) {
            wechatQrLoading.setVisibility(View.GONE);
        }
        if (wechatQrError != null) {
            wechatQrError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike showQrIdle, this replaces the error text with the unavailable message. That text
     * stays if a later load fails in the same view.
     */
    public final void showQrUnavailable() {
        if (wechatQrImage != null) {
            wechatQrImage.setImageDrawable(null);
            wechatQrImage.setVisibility(View.INVISIBLE);
        }
        if (wechatQrLoading != null) {
            wechatQrLoading.setVisibility(View.GONE);
        }
        if (wechatQrError != null) {
            wechatQrError.setText(R.string.home_feedback_group_wechat_qr_unavailable);
            wechatQrError.setVisibility(View.VISIBLE);
        }
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel, so 354dp at density 2.75 gives 973.5, which rounds to 974.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
