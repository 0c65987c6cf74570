/*
 * Shows the user's membership state, offers purchase restore and a local mock-membership menu, and
 * lists recharge records in a bottom sheet. Every visible return calls refreshMembership, which
 * optionally queries VIP status, then redraws the status views from MockVipManager and reloads
 * records from either mock orders or VipRecordRepository. Loaded rows always land in the shared
 * records list, but reach the screen only while the records sheet exists, because recordsAdapter
 * and emptyView are set when the sheet opens and cleared when it closes. Network callbacks are
 * posted to the UI thread and dropped once the activity is finishing or destroyed.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.vip.BirdAnimationControl;
import app.vip.BirdAnimators;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tormevex.base.UserConfig;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.Account;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.VipRecordRepository;
import com.bravavia.zanzan.data.VipStatusChecker;

import login.LoginManager;
import login.UserInfo;

import androidx.annotation.NonNull;

import recharge.RechargeRecord;
import recharge.VipRecordResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** VIP center: membership status, purchase restore, mock service menu and recharge records sheet. */
public class ZzVipCenterActivity extends ZzBaseActivity {

    /**
     * Fraction of the screen height used for the records sheet before the minimum-height and
     * screen-height clamps in showRechargeRecords.
     */
    public static final float SHEET_HEIGHT_RATIO = 0.62931037f;
    public static final boolean DEBUG = false;
    public ImageView memberBadge;
    public ImageView memberMascot;
    public ImageView nonMemberMascot;
    public ImageView nonMemberZLarge;
    public ImageView nonMemberZMedium;
    public ImageView nonMemberZSmall;
    public ImageView memberCrown;
    /**
     * Non-null only while the records sheet exists; showRechargeRecords sets it and the sheet's
     * dismiss listener clears it.
     */
    public VipRecordAdapter recordsAdapter;
    public BottomSheetDialog recordsDialog;
    public BirdAnimationControl sectionController;
    /**
     * Empty-state label inside the records sheet, with the same lifetime as recordsAdapter.
     */
    public TextView emptyView;
    public TextView statusText;
    public TextView expireText;
    public TextView renewButton;
    public TextView autoRenewButton;
    /**
     * Distance in pixels a finger may move and still count as a tap on the recharge entry.
     */
    public int touchSlop;
    /**
     * Touch position at ACTION_DOWN on the recharge entry; later moves and the release are
     * measured from here.
     */
    public float downX;
    public float downY;
    /**
     * Last loaded records, kept even while no sheet is open so that opening the sheet can show
     * them at once.
     */
    public final List<RechargeRecord> records = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views must be bound before the click setup and status update that use them, and
        // sectionController must exist before updateStatusViews calls setActive on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_vip_center);
        View root = findViewById(R.id.vip_page_content);
        ToolbarHelper.showHeader(this, R.string.zz_world_vip, R.string.zz_ps_vip_subtitle);
        applyBottomInsetPadding(findViewById(R.id.vip_page_scroll));
        bindViews();
        sectionController = BirdAnimators.startAll(this, root);
        setupPrivilegeList();
        setupClickListeners();
        updateStatusViews();
    }

    private void bindViews() {
        statusText = findViewById(R.id.vip_status);
        expireText = findViewById(R.id.vip_expire);
        renewButton = findViewById(R.id.btn_renew);
        autoRenewButton = findViewById(R.id.btn_auto);
        memberBadge = findViewById(R.id.vip_member_badge);
        memberMascot = findViewById(R.id.vip_member_mascot);
        nonMemberMascot = findViewById(R.id.vip_non_member_mascot);
        nonMemberZLarge = findViewById(R.id.vip_non_member_z_large);
        nonMemberZMedium = findViewById(R.id.vip_non_member_z_medium);
        nonMemberZSmall = findViewById(R.id.vip_non_member_z_small);
        memberCrown = findViewById(R.id.vip_member_crown);
        // Read once here so every gesture check uses the device's scaled slop.
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
    }

    public final void setupPrivilegeList() {
        RecyclerView recyclerView = findViewById(R.id.vip_privilege_list);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new VipPrivilegeAdapter());
        recyclerView.addItemDecoration(new GridColumnLayouts.GridSpacingDecoration(getResources()
                .getDimensionPixelSize(R.dimen.zz_profile_sub_gap)));
        GridColumnLayouts.bindSpanCount(recyclerView);
    }

    public final void setupClickListeners() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        renewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ZzVipCenterActivity.this, ZzBuyMemberActivity.class));
            }
        });
        memberMascot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the member mascot restarts the bird animations from their initial state.
                sectionController.resetAnimations();
            }
        });
        findViewById(R.id.vip_restore_entry).setOnClickListener(this::restorePurchases);
        findViewById(R.id.vip_mock_service).setOnClickListener(v -> showMockServiceMenu());
        View recharge = findViewById(R.id.vip_recharge_entry);
        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRechargeRecords();
            }
        });
        // A swipe up opens the records sheet; a tap that stays within the touch slop clicks.
        recharge.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        view.setPressed(true);
                        // Asks ancestors not to intercept, so the upward swipe is not taken over
                        // as a scroll of the page.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Once the finger leaves the slop circle the entry stops looking pressed,
                        // since the release will no longer count as a tap.
                        if (computeSwipeDistance(event) > touchSlop) view.setPressed(false);
                        return true;
                    case MotionEvent.ACTION_UP:
                        view.setPressed(false);
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        float dx = event.getX() - downX;
                        float dy = event.getY() - downY;
                        // Swipe threshold in pixels, separate from the touch slop; a release
                        // qualifies as a swipe only past this distance.
                        float threshold = getResources()
                                .getDimension(R.dimen.vip_center_swipe_threshold);
                        // Opens the sheet only for a mainly vertical upward move: with a threshold
                        // of 48, dx 10 and dy -60 opens it, while dx 10 and dy -30 (distance about
                        // 31.6 with slop 16) neither opens it nor clicks.
                        if (dy <= -threshold && Math.abs(dy) > Math.abs(dx)) showRechargeRecords();
                        else if (computeSwipeDistance(event) <= touchSlop) view.performClick();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        view.setPressed(false);
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    /**
     * Runs on every return to the screen, so a purchase, login or mock change made elsewhere shows
     * up here.
     */
    @Override public void onResume() { super.onResume(); refreshMembership(); }

    public final void refreshMembership() {
        // With the mock toggle on, no server query is made and the local mock state is drawn
        // directly.
        if (MockVipManager.isMockToggleOn()) {
            updateStatusViews();
            loadRecords();
            return;
        }
        UserInfo user = LoginManager.getInstance().getLoginUser();
        String openId = user != null && user.getOpenId() != null ? user.getOpenId() : "";
        // Without a signed-in user's open id the server is not asked and the screen is redrawn
        // from current local state.
        if (openId.isEmpty()) {
            updateStatusViews();
            loadRecords();
            return;
        }
        // The query's result object is not read here; success and failure both redraw from
        // MockVipManager and reload records.
        LoginManager.getInstance().queryVipStatus(openId, new HttpModuleHandleListener() {
            @Override public void onComplete(Object request, Object result) {
                runOnUiThreadIfAlive(new Runnable() {
                    @Override public void run() {
                        updateStatusViews();
                        loadRecords();
                    }
                });
            }
            @Override public void onFail(Object request, String message) {
                runOnUiThreadIfAlive(new Runnable() {
                    @Override public void run() {
                        updateStatusViews();
                        loadRecords();
                    }
                });
            }
        });
    }

    public final void runOnUiThreadIfAlive(Runnable action) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // The liveness check happens when the runnable runs, because the activity can
                // finish between posting and running.
                if (!isActivityGone()) action.run();
            }
        });
    }

    public final void updateStatusViews() {
        // Returns quietly if called before bindViews has filled the view fields.
        if (statusText == null) return;
        TextView service = findViewById(R.id.vip_mock_service);
        // The mock entry appears only when mock support is available, and its text shows whether
        // the toggle is on.
        service.setVisibility(MockVipManager.isMockAvailable() ? View.VISIBLE : View.GONE);
        service.setText(getString(MockVipManager.isMockToggleOn()
                ? R.string.zz_mock_service : R.string.zz_mock_service_disabled)
                + "\n" + getString(R.string.zz_mock_local_only));
        boolean backendMember = MockVipManager.isVip();
        if (backendMember) {
            // Days left is VIP_EXPIRE_DAY minus one, floored at zero; with 30 it shows 29 days and
            // an expiry of now plus 29 × 86,400,000 ms.
            int daysLeft = Math.max(UserConfig.VIP_EXPIRE_DAY - 1, 0);
            long expires = System.currentTimeMillis() + daysLeft * 86_400_000L;
            statusText.setText(R.string.vip_center_member_default_title);
            expireText.setText(getString(R.string.vip_center_member_expire_format,
                    formatDate(expires), daysLeft));
            renewButton.setText(R.string.vip_center_renew_now);
            autoRenewButton.setText(R.string.vip_center_auto_on);
        } else {
            statusText.setText(R.string.vip_center_non_member_title);
            expireText.setText(R.string.vip_center_non_member_description);
            renewButton.setText(R.string.vip_center_open_now);
            autoRenewButton.setText(R.string.vip_center_auto_off);
        }
        // Mock state is applied after the membership branch, so its texts replace the status and
        // expiry lines set just above.
        if (MockVipManager.isActive()) {
            statusText.setText(R.string.zz_mock_vip);
            expireText.setText(getString(R.string.zz_mock_expire,
                    formatDate(MockVipManager.getExpires())));
        } else if (MockVipManager.isMockToggleOn()) {
            statusText.setText(MockVipManager.getExpires() > 0
                    ? R.string.zz_mock_expired : R.string.zz_mock_inactive);
            expireText.setText(R.string.zz_mock_local_only);
        }
        // Decorations and animations follow only the membership flag from MockVipManager.isVip,
        // not the mock texts; animations run only for non-members.
        memberBadge.setVisibility(backendMember ? View.VISIBLE : View.GONE);
        memberMascot.setVisibility(backendMember ? View.VISIBLE : View.GONE);
        memberCrown.setVisibility(backendMember ? View.VISIBLE : View.GONE);
        nonMemberMascot.setVisibility(backendMember ? View.GONE : View.VISIBLE);
        int resourceVisibility = backendMember ? View.GONE : View.VISIBLE;
        nonMemberZLarge.setVisibility(resourceVisibility);
        nonMemberZMedium.setVisibility(resourceVisibility);
        nonMemberZSmall.setVisibility(resourceVisibility);
        sectionController.setActive(!backendMember);
        // When the toggle is off the button is hidden, so any reset listener attached earlier can
        // no longer be tapped.
        autoRenewButton.setVisibility(MockVipManager.isMockToggleOn()
                ? View.VISIBLE : View.GONE);
        if (MockVipManager.isMockToggleOn()) {
            autoRenewButton.setText(R.string.zz_mock_reset);
            autoRenewButton.setOnClickListener(v -> {
                MockVipManager.reset();
                updateStatusViews();
                loadRecords();
            });
        }
    }

    public final void loadRecords() {
        // Mock mode shows the locally stored mock orders instead of querying the repository.
        if (MockVipManager.isMockToggleOn()) {
            showRecords(MockVipManager.getOrders());
            return;
        }
        UserInfo user = LoginManager.getInstance().getLoginUser();
        String openId = user != null && user.getOpenId() != null ? user.getOpenId() : "";
        String loginType = user != null && user.getLoginType() != null
                ? user.getLoginType() : "tata";
        VipRecordRepository.getInstance().queryOrdersByOpenIdAndProduct(openId, loginType,
                new HttpModuleHandleListener() {
                    @Override public void onComplete(Object request, Object result) {
                        // A result of any other type is treated as no rows, which empties the
                        // list.
                        List<RechargeRecord> rows = result instanceof VipRecordResponse
                                ? ((VipRecordResponse) result).getRecords() : null;
                        runOnUiThreadIfAlive(new Runnable() {
                            @Override public void run() { showRecords(rows); }
                        });
                    }
                    @Override public void onFail(Object request, String message) {
                        runOnUiThreadIfAlive(new Runnable() {
                            @Override public void run() { showRecords(null); }
                        });
                    }
                });
    }

    public final void showRecords(List<RechargeRecord> rows) {
        // Replaces rather than appends; null clears the list, so a failed load shows the empty
        // state.
        records.clear();
        if (rows != null) records.addAll(rows);
        refreshRecordsAdapter();
    }

    public final void refreshRecordsAdapter() {
        // Nothing to update while the sheet is closed; the rows stay in records until it opens.
        if (recordsAdapter == null || emptyView == null) return;
        recordsAdapter.submitList(records);
        emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public final void restorePurchases(View view) {
        // Disabling the entry blocks repeated taps until the status check answers; the view must
        // be a TextView for the label changes below.
        if (!view.isEnabled()) return;
        view.setEnabled(false);
        ((TextView) view).setText(R.string.zz_vip_restore_loading);
        VipStatusChecker.checkVipStatus(status -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            view.setEnabled(true);
            ((TextView) view).setText(R.string.zz_vip_restore_action);
            // Needing a login only offers the login screen and skips the refresh, since nothing
            // could be restored.
            if (status == VipStatusChecker.VipStatus.LOGIN_REQUIRED) {
                new CustomDialog.Builder(this)
                        .setTitle(R.string.zz_vip_restore_action)
                        .setMessage(R.string.zz_vip_restore_login)
                        .setPositiveButton(R.string.zz_member_login_action, (dialog, which) ->
                                startActivity(new Intent(this, ZzLoginActivity.class)))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            }
            // On any other status the screen is redrawn and records reloaded before a result
            // dialog is shown.
            updateStatusViews();
            loadRecords();
            // If the mock restore dialogs handle this status, their dialog replaces the generic
            // message below.
            if (MockRestoreDialogs.showRestoreDialog(this, status,
                    () -> startActivity(new Intent(this, ZzBuyMemberActivity.class)))) {
                return;
            }
            // ACTIVE and INACTIVE get their own messages; every other status is reported as a
            // failure.
            new CustomDialog.Builder(this)
                    .setTitle(R.string.zz_vip_restore_action)
                    .setMessage(status == VipStatusChecker.VipStatus.ACTIVE
                            ? R.string.zz_vip_restore_active
                            : status == VipStatusChecker.VipStatus.INACTIVE
                            ? R.string.zz_vip_restore_inactive
                            : R.string.zz_vip_restore_failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }));
    }

    public final void showMockServiceMenu() {
        if (!MockVipManager.isMockAvailable()) return;
        Account account = Account.current();
        // The menu needs a current account; otherwise the login screen opens instead.
        if (!account.isCurrent()) {
            startActivity(new Intent(this, ZzLoginActivity.class));
            return;
        }
        // With the toggle on, the menu offers month, year, expire, reset and disable; with it off,
        // only enable.
        int[] labels = MockVipManager.isMockToggleOn()
                ? new int[]{R.string.zz_mock_service_month, R.string.zz_mock_service_year,
                R.string.zz_mock_service_expire, R.string.zz_mock_reset,
                R.string.zz_mock_service_disable}
                : new int[]{R.string.zz_mock_service_enable};
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) items[i] = getString(labels[i]);
        new CustomDialog.Builder(this)
                .setTitle(R.string.zz_mock_service)
                .setItems(items, (dialog, which) -> {
                    // Rechecked at selection time because the account can change while the menu is
                    // open.
                    if (!account.isCurrent()) return;
                    int label = labels[which];
                    if (label == R.string.zz_mock_service_enable) {
                        MockVipManager.setMockEnabled(true);
                    } else if (label == R.string.zz_mock_service_disable) {
                        MockVipManager.setMockEnabled(false);
                    } else if (label == R.string.zz_mock_service_month) {
                        MockVipManager.purchasePlan(2);
                    } else if (label == R.string.zz_mock_service_year) {
                        MockVipManager.purchasePlan(0);
                    } else if (label == R.string.zz_mock_service_expire) {
                        MockVipManager.expire();
                    } else {
                        // With the labels built above, the only label left for this branch is
                        // zz_mock_reset.
                        MockVipManager.reset();
                    }
                    // Every choice ends in a full refresh so the status views and records match
                    // the new mock state.
                    refreshMembership();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public final void showRechargeRecords() {
        // Prevents a second sheet when a swipe and a click, or two swipes, arrive together.
        if (isActivityGone() || (recordsDialog != null && recordsDialog.isShowing())) return;
        BottomSheetDialog dialog = new ContentBottomSheetDialog(this,
                R.style.ZzTransparentBottomSheet);
        View sheet = getLayoutInflater().inflate(
                R.layout.zz_sheet_vip_recharge_records, null, false);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int minSheetHeight = getResources().getDimensionPixelSize(
                R.dimen.vip_center_sheet_min_height);
        // Height is the ratio of the screen, raised to the minimum and capped at the screen: with
        // a 2000 px screen it is round(2000 × 0.62931037) = 1259 unless the minimum is larger.
        int sheetHeight = Math.min(screenHeight,
                Math.max(minSheetHeight, Math.round(screenHeight * SHEET_HEIGHT_RATIO)));
        // Wrapping the sheet in a FrameLayout lets it keep the fixed height instead of the
        // inflated layout's own size.
        FrameLayout sheetContainer = new FrameLayout(this);
        sheetContainer.addView(sheet, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, sheetHeight));
        dialog.setContentView(sheetContainer);
        sheet.findViewById(R.id.zz_ps_records_close)
                .setOnClickListener(v -> dialog.dismiss());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setDismissWithAnimation(true);

        RecyclerView recyclerView = sheet.findViewById(R.id.vip_sheet_records);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ItemSpacingDecoration(getResources()
                .getDimensionPixelSize(R.dimen.vip_center_record_gap)));
        recordsAdapter = new VipRecordAdapter();
        recyclerView.setAdapter(recordsAdapter);
        emptyView = sheet.findViewById(R.id.vip_sheet_empty);
        applyBottomInsetPadding(sheet.findViewById(R.id.vip_sheet_root));
        recordsDialog = dialog;
        // Shows whatever records are already loaded, possibly an empty list, before the sheet
        // appears.
        refreshRecordsAdapter();

        dialog.setOnShowListener(shown -> {
            Window window = dialog.getWindow();
            if (window != null) {
                // Removes the dimming behind the sheet so the page stays fully visible.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0f);
            }
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet == null) return;
            ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
            // Fixing the container height and setting the peek height to the same value makes the
            // sheet open fully expanded.
            params.height = sheetHeight;
            bottomSheet.setLayoutParams(params);
            BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(sheetHeight, false);
            // Skipping the collapsed state means a downward drag hides the sheet instead of
            // stopping at a peek.
            behavior.setSkipCollapsed(true);
            behavior.setHideable(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        dialog.setOnDismissListener(reusedDialog -> {
            // Clearing these references makes later showRecords calls update only the records list
            // until the sheet is opened again.
            recordsDialog = null;
            recordsAdapter = null;
            emptyView = null;
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        if (recordsDialog != null) {
            // The dismiss listener is removed first, so only the dismissal itself runs during
            // teardown and the fields are cleared directly here.
            recordsDialog.setOnDismissListener(null);
            recordsDialog.dismiss();
            recordsDialog = null;
        }
        super.onDestroy();
    }

    public final float computeSwipeDistance(MotionEvent event) {
        // Straight-line distance from the ACTION_DOWN point; dx 3 and dy 4 give 5.
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public final String formatDate(long timestamp) {
        // Uses a fixed locale and a pattern without zero padding for month and day.
        return new SimpleDateFormat("yyyy-M-d", Locale.CHINA)
                .format(new Date(timestamp));
    }

    /**
     * Shared guard for work arriving after the activity has started closing.
     */
    public final boolean isActivityGone() {
        return isFinishing() || isDestroyed();
    }

    /**
     * Puts a fixed gap above each record except the first, so no extra space appears at the top of
     * the list.
     */
    public static final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        public final int spacing;

        public ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent,
                                   @NonNull RecyclerView.State state) {
            // The first item (position 0) gets no offset, and neither does a view with no adapter
            // position, which returns -1.
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.top = spacing;
            }
        }
    }
}
