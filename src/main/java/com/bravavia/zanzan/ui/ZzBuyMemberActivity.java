/*
 * Shows membership plans, fetched from the server or taken from a local mock list when the mock
 * toggle is on, lets the user pick one, and runs the purchase. The purchase path is: query the
 * open payment channels, show a bottom sheet, create an order, hand it to PayLauncher, then poll
 * the order and the VIP status until it is confirmed or the retries run out. `plans` holds every
 * record: index 0 is bound to the featured card and the rest to the horizontal adapter, and
 * `selectedIndex` addresses both. Plan-load callbacks are checked against `requestSeq`, and
 * payment callbacks compare `loginKey` with the current user key, so results that arrive after
 * teardown or a user change are dropped. The pending order id is stored per account in
 * SharedPreferences, so each onResume can go back to confirming it.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tormevex.base.ForwardHelper;
import com.tormevex.base.http.HttpModuleHandleListener;
import com.tormevex.ebase.data.OrderBean;
import com.tormevex.ebase.data.OrderStatusBean;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.BehaviorLogDatabase;
import com.bravavia.zanzan.data.DataSyncManager;
import com.bravavia.zanzan.data.MockVipManager;
import com.bravavia.zanzan.data.VipRecordRepository;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.VipRecordFilter;
import com.bravavia.zanzan.data.VipStatusChecker;
import com.bravavia.zanzan.data.ZanzanApiClient;
import com.bravavia.zanzan.data.ZanzanDataMan;

import login.LoginManager;
import login.UserInfo;
import pay.PayCallback;
import pay.PayCallbackManager;
import pay.PayLauncher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 会员购买页。
 */
public class ZzBuyMemberActivity extends ZzBaseActivity implements PayCallback {

    public View featuredCard;
    public TextView featuredTitle;
    public TextView featuredPrice;
    public TextView featuredOrigin;
    public RecyclerView planList;
    public View buyButton;
    public TextView ctaPrice;
    public TextView ctaOrigin;
    public TextView ctaAction;
    public CheckBox agreementCheck;
    public MemberPlanAdapter planAdapter;
    /**
     * Records sorted by expiry, longest first. Index 0 feeds the featured card and indexes 1 and
     * up feed the adapter, so adapter position p is plans[p + 1].
     */
    public final List<Map> plans = new ArrayList<>();
    public ZzStateView stateView;
    public View goodsContainer;
    /** 0 表示 featured 卡片（plans[0]），大于 0 对应套餐列表第 selectedIndex - 1 项。 */
    public int selectedIndex;

    /**
     * An empty value means no logged-in user. loadPlans then shows the login prompt and requests
     * no goods.
     */
    public String userId = "";
    public String loginType = "tata";
    /**
     * True while a goods request is in flight. Further loadPlans calls return early until the
     * callback, or the reset in onResume, clears it.
     */
    public boolean loading;
    /**
     * Incremented for each goods request and on destroy or user change. Each callback compares its
     * captured id with this value and returns on a mismatch.
     */
    public int requestSeq;
    /**
     * The latest order response, or null. getPendingOrderId prefers its order id over the stored
     * one.
     */
    public OrderBean order;
    /**
     * Mirrors the busy flag that setPaymentBusy sets. Most click handlers and selectChannel do
     * nothing while it is true.
     */
    public boolean submitting;
    /**
     * True while a pollOrder / checkMembershipState / schedulePoll chain is running. onPaySuccess
     * and resumePendingPayment check it so they don't start a second chain.
     */
    public boolean paying;
    /**
     * Snapshot of currentUserKey taken when a payment flow starts. isPaymentSessionValid requires
     * it to be non-empty and still equal to the live key.
     */
    public String loginKey = "";
    /**
     * Channel picked in the sheet. showPaymentSheet resets it to "ali" each time the sheet opens.
     */
    public String channel = "ali";
    /**
     * loadChannels sets this to false, and isChannelEnabled does not read it.
     */
    public boolean wechatChannelOpen;
    public boolean alipayOpen;
    public BottomSheetDialog sheetDialog;
    public View sheetClose;
    public View wechatRow;
    public View alipayRow;
    public View wechatRadio;
    public View alipayRadio;
    public TextView sheetConfirm;
    /**
     * Delayed retry posted on the decor view. It is kept so onDestroy and a user change in
     * onResume can remove it.
     */
    public Runnable pendingPoll;
    /**
     * Mock toggle state seen by the last loadPlans. onResume reloads when the live toggle differs
     * from it.
     */
    public boolean mockMode;
    public TextView restoreButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_buy_member);
        stateView = findViewById(R.id.zz_member_state);
        goodsContainer = findViewById(R.id.zz_member_goods);
        stateView.makeCompact();
        View scrollView = findViewById(R.id.buy_member_scroll);
        ToolbarHelper.showHeader(this,
                R.string.buy_member_hero_title_description,
                R.string.zz_ps_buy_subtitle);
        applyBottomInsetPadding(scrollView);
        ((ViewGroup) scrollView).setClipToPadding(true);
        // Registers this activity for onPaySuccess, onPayCancel and onPayError. onDestroy removes
        // the registration.
        PayCallbackManager.getInstance(this).addCallback(this);

        // Seeds the identity before the first loadPlans. With no logged-in user the defaults ""
        // and "tata" stay, and loadPlans shows the login state.
        UserInfo userInfo = LoginManager.getInstance().getLoginUser();
        if (userInfo != null) {
            userId = userInfo.getOpenId();
            loginType = userInfo.getLoginType();
        }

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        agreementCheck = findViewById(R.id.cb_member_agreement);
        findViewById(R.id.tv_agreement).setOnClickListener(v -> ForwardHelper.toWebActivity(this,
                "https://api.example/gdnserver/user-agreement.html",
                getString(R.string.buy_member_agreement_link)));
        featuredTitle = findViewById(R.id.buy_member_featured_title);
        featuredCard = findViewById(R.id.buy_member_featured_card);
        // The featured card doubles as a retry button: with no plans loaded a tap reloads,
        // otherwise it selects plans[0]. Both branches are ignored while submitting.
        featuredCard.setOnClickListener(v -> {
            if (!submitting && plans.isEmpty()) {
                loadPlans();
                return;
            }
            if (!submitting && !plans.isEmpty()) {
                selectPlanAt(0);
            }
        });
        featuredPrice = findViewById(R.id.buy_member_featured_price);
        featuredOrigin = findViewById(R.id.buy_member_featured_origin);
        // Strike-through for the original price. The same flag is applied to ctaOrigin below.
        featuredOrigin.setPaintFlags(featuredOrigin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        buyButton = findViewById(R.id.btn_buy);
        ctaPrice = findViewById(R.id.buy_member_cta_price);
        ctaOrigin = findViewById(R.id.buy_member_cta_origin);
        ctaOrigin.setPaintFlags(ctaOrigin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ctaAction = findViewById(R.id.buy_member_cta_action);
        buyButton.setOnClickListener(v -> onBuyClick());
        restoreButton = findViewById(R.id.buy_member_restore);
        restoreButton.setOnClickListener(v -> onRestoreClick());

        setupPlanList();
        setupPrivilegeList();
        logEvent("member_page_view", null);
        // loadPlans fills the plan UI. refreshSelection then asks for the VIP status so the CTA
        // can switch between the renew and open labels.
        loadPlans();
        refreshSelection();
    }

    @Override
    public void onDestroy() {
        // Makes any outstanding goods callback see a mismatched id and return without touching
        // views.
        requestSeq++;
        if (pendingPoll != null) {
            getDecorView().removeCallbacks(pendingPoll);
        }
        if (sheetDialog != null) {
            // The listener is removed first so dismiss doesn't route through it. The sheet
            // references are then cleared directly.
            sheetDialog.setOnDismissListener(null);
            sheetDialog.dismiss();
            clearSheetRefs();
        }
        PayCallbackManager.getInstance(this).removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stateView == null) {
            return;
        }
        UserInfo userInfo = LoginManager.getInstance().getLoginUser();
        String latestUserId = userInfo == null ? "" : userInfo.getOpenId();
        String latestLoginType = userInfo == null ? "tata" : userInfo.getLoginType();
        // Any change in openId, login type or mock toggle since the last load ends the current
        // payment session and discards the plan list. The list is then reloaded for the new
        // identity.
        if (!TextUtils.equals(userId, latestUserId)
                || !TextUtils.equals(loginType, latestLoginType)
                || mockMode != MockVipManager.isMockToggleOn()) {
            // With loginKey empty, isPaymentSessionValid returns false, so callbacks from the old
            // session's requests are ignored.
            loginKey = "";
            order = null;
            paying = false;
            if (pendingPoll != null) {
                getDecorView().removeCallbacks(pendingPoll);
                pendingPoll = null;
            }
            setPaymentBusy(false, 0);
            if (sheetDialog != null) {
                sheetDialog.dismiss();
            }
            userId = latestUserId;
            loginType = userInfo == null ? "tata" : userInfo.getLoginType();
            // The bump plus loading = false let the new loadPlans run even if an older goods
            // request has not answered yet. That older answer is then discarded.
            requestSeq++;
            loading = false;
            plans.clear();
            loadPlans();
        }
        // Runs on every resume, including the first one. resumePendingPayment looks for a stored
        // order id for the current account and polls it if one exists.
        getDecorView().postDelayed(this::resumePendingPayment, 600);
    }

    public final void setupPlanList() {
        planList = findViewById(R.id.buy_member_plan_list);
        planList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        planList.setNestedScrollingEnabled(false);
        // With no item animator, selection changes redraw the cards without change animations.
        planList.setItemAnimator(null);
        // 卡片间距由 ItemDecoration 提供。
        planList.addItemDecoration(new SpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.buy_member_plan_gap)));
        planAdapter = new MemberPlanAdapter(position -> {
            // adapter 只包含 plans[1:]；这里加 1 回到 plans 数组下标，
            // featured 卡片则固定映射到 plans[0]。
            if (!submitting) {
                // Example: tapping adapter position 2 selects plans[3].
                selectPlanAt(position + 1);
            }
        });
        planList.setAdapter(planAdapter);
    }

    public final void setupPrivilegeList() {
        RecyclerView list = findViewById(R.id.buy_member_privilege_list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setNestedScrollingEnabled(false);
        list.addItemDecoration(new GridColumnLayouts.GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.zz_profile_sub_gap)));
        GridColumnLayouts.bindSpanCount(list);
        list.setAdapter(new VipPrivilegeAdapter());
    }

    private void loadPlans() {
        // Records the toggle for onResume's comparison. In mock mode the plans come straight from
        // MockVipManager, with no login check and no request.
        mockMode = MockVipManager.isMockToggleOn();
        if (MockVipManager.isMockToggleOn()) {
            showPlansList(MockVipManager.getPlans());
            return;
        }
        // Without a user id, the goods area is hidden and the state view offers a button that
        // opens the login screen.
        if (TextUtils.isEmpty(userId)) {
            goodsContainer.setVisibility(View.GONE);
            stateView.showState(R.string.zz_member_login_title, R.string.zz_member_login_body,
                    R.string.zz_member_login_action, () ->
                            startActivity(new Intent(this, ZzLoginActivity.class)));
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        // The incremented value is captured by both callbacks below and compared with requestSeq
        // when they run.
        final int requestId = ++requestSeq;
        // The full loading state appears only on a first load. A reload while plans are shown
        // keeps the current cards visible.
        if (plans.isEmpty()) {
            goodsContainer.setVisibility(View.GONE);
            stateView.showLoading();
        }
        if (plans.isEmpty()) {
            featuredTitle.setText(R.string.buy_member_featured_loading);
            featuredOrigin.setVisibility(View.GONE);
        }
        ZanzanApiClient.getInstance().fetchVipGoods(userId, loginType, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object target, Object data) {
                // Late or superseded responses are dropped. `loading` is left untouched because
                // the newer request, or the reset that replaced this one, now owns it.
                if (isFinishing() || isDestroyed() || requestId != requestSeq) {
                    return;
                }
                loading = false;
                // A payload that is not a list counts as an error. showErrorState changes the UI
                // only when no plans are displayed yet.
                if (!(data instanceof List)) {
                    showErrorState();
                    return;
                }
                List<Map> parsed = new ArrayList<>();
                // Records go through VipRecordFilter first, and any entry that is not a Map is
                // skipped.
                for (Object item : VipRecordFilter.filterVipRecords(data)) {
                    if (item instanceof Map) {
                        parsed.add((Map) item);
                    }
                }
                // Descending by parseExpireTime, so the longest plan becomes the featured one and
                // "permanent" titles come first. Example: expireTime 30, 365, 7 sorts to 365
                // (featured), then 30 and 7 in the list.
                Collections.sort(parsed, new Comparator<Map>() {
                    @Override
                    public int compare(Map first, Map second) {
                        return Long.compare(parseExpireTime(second), parseExpireTime(first));
                    }
                });
                showPlansList(parsed);
            }

            @Override
            public void onFail(Object target, String error) {
                if (isFinishing() || isDestroyed() || requestId != requestSeq) {
                    return;
                }
                loading = false;
                showErrorState();
                // When nothing is loaded, the featured title and the CTA show retry text. The
                // featured card's click handler reloads in that state.
                if (plans.isEmpty()) {
                    featuredTitle.setText(R.string.zz_member_retry);
                    featuredOrigin.setVisibility(View.GONE);
                    ctaAction.setText(R.string.zz_member_retry);
                }
                Toast.makeText(ZzBuyMemberActivity.this, R.string.buy_member_goods_load_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A failed refresh keeps previously loaded plans on screen. Only an empty list switches to the
     * error state, whose retry action calls loadPlans.
     */
    public final void showErrorState() {
        if (!plans.isEmpty()) {
            return;
        }
        goodsContainer.setVisibility(View.GONE);
        stateView.showState(R.string.zz_state_error, R.string.zz_state_member_error_body,
                R.string.zz_state_retry, this::loadPlans);
    }

    /**
     * Replaces the plan list, then shows either the empty state or the featured card plus the
     * adapter, and finally selects plans[0].
     */
    public final void showPlansList(List<Map> parsed) {
        plans.clear();
        plans.addAll(parsed);
        // An empty result resets the featured card and CTA to placeholders and clears the adapter,
        // so nothing from an earlier list stays selectable.
        if (parsed.isEmpty()) {
            goodsContainer.setVisibility(View.GONE);
            stateView.showState(R.string.zz_state_member_empty,
                    R.string.zz_state_member_empty_body,
                    R.string.zz_state_retry, this::loadPlans);
            planAdapter.setPlans(java.util.Collections.<MemberPlanAdapter.MemberPlan>emptyList(), -1);
            featuredTitle.setText(R.string.zz_member_empty);
            featuredPrice.setText(R.string.buy_member_price_placeholder);
            featuredOrigin.setVisibility(View.GONE);
            featuredOrigin.setText(R.string.buy_member_featured_origin_placeholder);
            ctaPrice.setText(R.string.buy_member_price_placeholder);
            ctaOrigin.setVisibility(View.GONE);
            ctaAction.setText(payButtonText());
            return;
        }
        stateView.setVisibility(View.GONE);
        goodsContainer.setVisibility(View.VISIBLE);
        List<Map> more = parsed.size() > 1
                ? parsed.subList(1, parsed.size()) : java.util.Collections.emptyList();
        // 推荐原价与现价比值最高的套餐。
        int recommend = findBestValuePlan(more);
        List<MemberPlanAdapter.MemberPlan> items = new ArrayList<>();
        for (int i = 0; i < more.size(); i++) {
            Map plan = more.get(i);
            String price = formatPrice(plan.get("infactPrice"));
            String origin = formatPrice(plan.get("originPrice"));
            // A limited-offer badge takes precedence over the recommended badge. Every other card
            // gets no badge.
            String badge = isLimitedOffer(plan)
                    ? getString(R.string.buy_member_limited_offer) : i == recommend
                    ? getString(R.string.buy_member_recommended) : null;
            items.add(new MemberPlanAdapter.MemberPlan(planTitle(plan), price,
                    hasDiscount(price, origin)
                            ? getString(R.string.buy_member_price_format, origin) : null, badge));
        }
        // Set with no highlighted card. selectPlanAt(0) below sets the highlight.
        planAdapter.setPlans(items, -1);

        bindFeatured(parsed.get(0));
        // After every load the featured plan becomes the selection, and the CTA shows its price.
        selectedIndex = 0;
        selectPlanAt(0);
        // 列表刷新后回到开头。
        planList.scrollToPosition(0);
    }

    public final void bindFeatured(Map plan) {
        String price = formatPrice(plan.get("infactPrice"));
        String origin = formatPrice(plan.get("originPrice"));
        featuredTitle.setText(planTitle(plan));
        featuredPrice.setText(price);
        showFeaturedOrigin(price, origin);
    }

    /**
     * Out-of-range indexes are ignored, for example a stale index after the list shrank. Example:
     * index 3 clears the featured highlight, selects adapter position 2 and shows plans[3]'s price
     * in the CTA.
     */
    public final void selectPlanAt(int index) {
        if (index < 0 || index >= plans.size()) {
            return;
        }
        selectedIndex = index;
        featuredCard.setSelected(index == 0);
        // adapter 只管理 plans[1:]：featured 在 index 0 时列表不应再有命中。
        planAdapter.selectPosition(index == 0 ? -1 : index - 1);
        Map selected = plans.get(index);
        String price = formatPrice(selected.get("infactPrice"));
        String origin = formatPrice(selected.get("originPrice"));
        ctaPrice.setText(getString(R.string.buy_member_price_format, price));
        showStrikePrice(ctaOrigin, price, origin);
        // While submitting, the CTA keeps the progress message that setPaymentBusy wrote.
        if (!submitting) {
            ctaAction.setText(payButtonText());
        }
    }

    /**
     * Unlike showStrikePrice, the no-discount branch keeps placeholder text and only hides the
     * view.
     */
    public final void showFeaturedOrigin(String price, String origin) {
        featuredOrigin.setVisibility(hasDiscount(price, origin) ? View.VISIBLE : View.GONE);
        featuredOrigin.setText(hasDiscount(price, origin)
                ? getString(R.string.buy_member_price_format, origin)
                : getString(R.string.buy_member_featured_origin_placeholder));
    }

    public final void showStrikePrice(TextView view, String price, String origin) {
        if (hasDiscount(price, origin)) {
            view.setVisibility(View.VISIBLE);
            view.setText(getString(R.string.buy_member_price_format, origin));
        } else {
            view.setVisibility(View.GONE);
            view.setText(null);
        }
    }

    // ── 支付链路 ──────────────────

    public final void onBuyClick() {
        // Checks run in this order: busy, no plans (reload instead), agreement unchecked, mock
        // purchase, no user, invalid product id. Only then does the channel query start.
        if (submitting) {
            return;
        }
        if (plans.isEmpty()) {
            loadPlans();
            return;
        }
        if (!agreementCheck.isChecked()) {
            Toast.makeText(this, R.string.buy_member_agreement_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Mock purchase needs a SessionManager id. `submitting` stays true and the button stays
        // disabled, because the success dialog's button leaves the page.
        if (MockVipManager.isMockToggleOn()) {
            if (!SessionManager.getUserId().isEmpty()) {
                submitting = true;
                buyButton.setEnabled(false);
                MockVipManager.purchasePlan(selectedIndex);
                showSuccessDialog();
            } else {
                startActivity(new Intent(this, ZzLoginActivity.class));
            }
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, R.string.buy_member_login_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The product id comes from the selected plan's "id". A missing or unparsable id gives 0,
        // which the next check rejects.
        long productId = selectedIndex < plans.size()
                ? parseLongOr(plans.get(selectedIndex).get("id"), 0L) : 0;
        if (productId <= 0) {
            // 没有有效商品 id 时不下单，重新加载套餐。
            Toast.makeText(this, R.string.buy_member_goods_loading, Toast.LENGTH_SHORT).show();
            loadPlans();
            return;
        }
        logEvent("buy_click", planLogInfo(plans.get(selectedIndex)));
        loadChannels(productId);
    }

    public final void loadChannels(long productId) {
        // Taking the key here starts the payment session. Every later payment callback compares it
        // with currentUserKey.
        loginKey = currentUserKey();
        setPaymentBusy(true, R.string.zz_vip_channels_loading);
        // The last lambda turns the raw response into the "datas" object only when "code" is 200.
        // Any other code, or a parse error, yields null, which onComplete reports as a failure
        // because it is not a JSONObject.
        ZanzanDataMan.getInstance().requestApi("QueryZanzanPaymentChannelsHandler",
                ZanzanDataMan.buildLoginParams(userId, loginType), new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object target, Object data) {
                        if (!isPaymentSessionValid()) {
                            return;
                        }
                        setPaymentBusy(false, 0);
                        if (!(data instanceof JSONObject)) {
                            Toast.makeText(ZzBuyMemberActivity.this,
                                    R.string.zz_vip_channels_failed, Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONObject channels = (JSONObject) data;
                        // 微信通道不开放，只读取支付宝开关。
                        wechatChannelOpen = false;
                        // optBoolean returns false for a missing "ali" key, so a missing key
                        // counts as closed.
                        alipayOpen = channels.optBoolean("ali");
                        if (!wechatChannelOpen && !alipayOpen) {
                            Toast.makeText(ZzBuyMemberActivity.this,
                                    R.string.buy_member_channel_not_open, Toast.LENGTH_LONG).show();
                            return;
                        }
                        showPaymentSheet(productId);
                    }

                    @Override
                    public void onFail(Object target, String error) {
                        if (!isPaymentSessionValid()) {
                            return;
                        }
                        setPaymentBusy(false, 0);
                        Toast.makeText(ZzBuyMemberActivity.this,
                                R.string.zz_vip_channels_failed, Toast.LENGTH_LONG).show();
                    }
                }, payload -> {
                    try {
                        JSONObject json = new JSONObject(payload);
                        return json.optInt("code") == 200 ? json.optJSONObject("datas") : null;
                    } catch (Exception ignored) {
                        return null;
                    }
                });
    }

    public final void showPaymentSheet(long productId) {
        // Prevents stacking a second sheet when a double tap or a repeated loadChannels callback
        // arrives while one is showing.
        if (sheetDialog != null && sheetDialog.isShowing()) {
            return;
        }
        if (!isChannelEnabled("wx") && !isChannelEnabled("ali")) {
            Toast.makeText(this, R.string.buy_member_channel_not_open, Toast.LENGTH_LONG).show();
            return;
        }
        channel = "ali";
        Map selected = plans.get(selectedIndex);
        String price = formatPrice(selected.get("infactPrice"));
        View content = getLayoutInflater().inflate(R.layout.zz_sheet_buy_member_payment, null, false);
        TextView amount = content.findViewById(R.id.buy_member_sheet_amount);
        TextView plan = content.findViewById(R.id.buy_member_sheet_plan);
        TextView footerAmount = content.findViewById(R.id.buy_member_sheet_footer_amount);
        amount.setText(formatPriceSpan(price));
        plan.setText(getString(R.string.buy_member_sheet_selected_plan_format, planTitle(selected)));
        footerAmount.setText(getString(R.string.buy_member_price_format, price));
        sheetClose = content.findViewById(R.id.buy_member_sheet_close);
        wechatRow = content.findViewById(R.id.buy_member_sheet_row_wechat);
        alipayRow = content.findViewById(R.id.buy_member_sheet_row_alipay);
        wechatRadio = content.findViewById(R.id.buy_member_sheet_radio_wechat);
        alipayRadio = content.findViewById(R.id.buy_member_sheet_radio_alipay);
        sheetConfirm = content.findViewById(R.id.buy_member_sheet_confirm);
        wechatRow.setOnClickListener(v -> selectChannel("wx"));
        alipayRow.setOnClickListener(v -> selectChannel("ali"));
        // isChannelEnabled("wx") returns false in every case, so the "wx" row and the divider stay
        // hidden.
        boolean wechatVisible = isChannelEnabled("wx");
        alipayRow.setVisibility(alipayOpen ? View.VISIBLE : View.GONE);
        wechatRow.setVisibility(wechatVisible ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.buy_member_sheet_methods_divider)
                .setVisibility(wechatVisible && alipayOpen ? View.VISIBLE : View.GONE);
        // createOrder receives the `channel` field as it is at tap time, after any selectChannel
        // changes.
        sheetConfirm.setOnClickListener(v -> createOrder(productId, channel));

        final BottomSheetDialog dialog = new ContentBottomSheetDialog(this,
                R.style.ZzTransparentBottomSheet);
        // 面板高度不低于 360dp，顶部留出 buy_member_sheet_top_gap，且不超过屏幕高度。
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example at density 3 with a 200 px top gap: a 2000 px screen gives max(1080, 1800) =
        // 1800, within 2000. A 1000 px screen gives max(1080, 800) = 1080, capped to 1000.
        int sheetHeight = Math.min(
                screenHeight,
                Math.max(toPx(360), screenHeight
                        - getResources().getDimensionPixelSize(R.dimen.buy_member_sheet_top_gap)));
        FrameLayout container = new FrameLayout(this);
        container.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, sheetHeight));
        dialog.setContentView(container);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setDismissWithAnimation(true);
        // The close button does nothing while submitting. setPaymentBusy also disables it and
        // makes the dialog non-cancelable.
        sheetClose.setOnClickListener(v -> {
            if (!submitting) {
                dialog.dismiss();
            }
        });
        applyBottomInsetPadding(content.findViewById(R.id.buy_member_sheet_footer));
        // Stored so setPaymentBusy and dismissPaymentSheet can reach the dialog while it is open.
        this.sheetDialog = dialog;
        // The channel check above only passes when alipayOpen is true, so "ali" is what gets
        // selected and its radio highlighted.
        selectChannel(alipayOpen ? "ali" : "wx");
        // Once shown, the internal sheet view gets a fixed height, a peek equal to that height and
        // skip-collapsed. It is then forced to the expanded state, so it opens fully at
        // sheetHeight rather than half-collapsed.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.42f);
            }
            View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                params.height = sheetHeight;
                bottomSheet.setLayoutParams(params);
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(sheetHeight, false);
                behavior.setSkipCollapsed(true);
                behavior.setHideable(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // Any dismissal nulls the sheet references. setPaymentBusy and selectChannel then stop
        // writing to detached views.
        dialog.setOnDismissListener(d -> clearSheetRefs());
        dialog.show();
    }

    /**
     * Ignored while busy or for a closed channel. The radios are null-checked because dismissal
     * clears them.
     */
    public final void selectChannel(String value) {
        if (submitting || !isChannelEnabled(value)) {
            return;
        }
        channel = value;
        boolean wechat = "wx".equals(value);
        if (wechatRadio != null) {
            wechatRadio.setSelected(wechat);
        }
        if (alipayRadio != null) {
            alipayRadio.setSelected(!wechat);
        }
    }

    public final boolean isChannelEnabled(String value) {
        if ("ali".equals(value)) {
            return alipayOpen;
        }
        // 微信通道不开放。
        return false;
    }

    /**
     * Returns without a request in mock mode, outside a valid session, for a closed channel, or
     * while another step is running.
     */
    public final void createOrder(long productId, String payChannel) {
        if (MockVipManager.isMockToggleOn() || !isPaymentSessionValid()
                || !isChannelEnabled(payChannel) || submitting) {
            return;
        }
        setPaymentBusy(true, R.string.buy_member_creating_order);
        ZanzanApiClient.getInstance().createVipOrder(userId, loginType, productId, payChannel,
                new HttpModuleHandleListener() {
                    @Override
                    public void onComplete(Object target, Object data) {
                        if (!isPaymentSessionValid()) {
                            return;
                        }
                        // Each response replaces `order`, which becomes null when the payload is
                        // not an OrderBean.
                        order = data instanceof OrderBean ? (OrderBean) data : null;
                        if (order == null || order.getCode() != 200 || order.getDatas() == null) {
                            setPaymentBusy(false, 0);
                            logEvent("order_failed", "invalid_response");
                            String message = order == null ? null : order.getMsg();
                            // A server message containing the channel text shows the
                            // channel-not-open toast. Any other failure shows the generic
                            // order-failed toast.
                            boolean unsupportedChannel = message != null && message.contains("支付渠道");
                            Toast.makeText(ZzBuyMemberActivity.this, unsupportedChannel
                                            ? R.string.buy_member_channel_not_open
                                            : R.string.buy_member_order_failed,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        OrderBean.DatasBean payload = order.getDatas();
                        // 服务端订单成功后先落盘，App 被杀或支付页异常关闭时仍能继续确认。
                        savePendingOrderId(payload.getOrderId());
                        logEvent("order_created", "channel=" + payChannel);
                        // The busy state stays on across the launch. It is cleared by a pay
                        // callback or when polling ends.
                        setPaymentBusy(true, R.string.buy_member_launching_payment);
                        if ("wx".equals(payChannel) && payload.getWx() != null) {
                            // The sheet is dismissed in code, because setPaymentBusy made it
                            // non-cancelable.
                            dismissPaymentSheet();
                            OrderBean.DatasBean.WxBean wx = payload.getWx();
                            PayLauncher.getInstance(ZzBuyMemberActivity.this).payByWechat(wx.getAppId(),
                                    wx.getPartnerid(), wx.getPrepayId(), wx.getPaySign(),
                                    wx.getNonceStr(), wx.getTimestamp() + "",
                                    wx.getSignType(), wx.getPkg());
                            logEvent("payment_launched", "channel=wx");
                        } else if ("ali".equals(payChannel)
                                && !TextUtils.isEmpty(payload.getAli())) {
                            dismissPaymentSheet();
                            PayLauncher.getInstance(ZzBuyMemberActivity.this).payByAlipay(payload.getAli());
                            logEvent("payment_launched", "channel=ali");
                        } else {
                            setPaymentBusy(false, 0);
                            logEvent("order_failed", "unsupported_channel=" + payChannel);
                            Toast.makeText(ZzBuyMemberActivity.this,
                                    R.string.buy_member_unsupported_channel, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFail(Object target, String error) {
                        if (!isPaymentSessionValid()) {
                            return;
                        }
                        setPaymentBusy(false, 0);
                        Toast.makeText(ZzBuyMemberActivity.this,
                                R.string.buy_member_order_failed, Toast.LENGTH_SHORT).show();
                        logEvent("order_failed", null);
                    }
                });
    }

    /**
     * The payment result alone is not taken as success. Confirmation polls the order id, taken
     * from the in-memory order or else from preferences.
     */
    @Override
    public void onPaySuccess() {
        if (!isPaymentSessionValid()) {
            return;
        }
        logEvent("payment_callback_success", null);
        String orderId = getPendingOrderId();
        if (TextUtils.isEmpty(orderId)) {
            setPaymentBusy(false, 0);
            Toast.makeText(this, R.string.buy_member_payment_pending, Toast.LENGTH_SHORT).show();
            return;
        }
        setPaymentBusy(true, R.string.buy_member_payment_confirming);
        // If a poll chain is already running, only the busy text changes.
        if (!paying) {
            pollOrder(orderId, 0);
        }
    }

    @Override
    public void onPayCancel() {
        if (!isPaymentSessionValid()) {
            return;
        }
        // The stored pending order id is kept, so the next resume polls it again.
        paying = false;
        logEvent("payment_cancel", null);
        setPaymentBusy(false, 0);
        Toast.makeText(this, R.string.buy_member_payment_cancelled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPayError(String message) {
        if (!isPaymentSessionValid()) {
            return;
        }
        paying = false;
        logEvent("payment_error", TextUtils.isEmpty(message) ? null : message);
        setPaymentBusy(false, 0);
        Toast.makeText(this, TextUtils.isEmpty(message)
                ? getString(R.string.buy_member_payment_failed) : message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Skipped in mock mode, while busy or polling, without a user, or while the activity is going
     * away.
     */
    public final void resumePendingPayment() {
        if (MockVipManager.isMockToggleOn() || submitting || paying
                || TextUtils.isEmpty(userId) || isFinishing() || isDestroyed()) {
            return;
        }
        String orderId = getPrefs().getString(pendingOrderKey(), "");
        if (!TextUtils.isEmpty(orderId)) {
            // Refreshes loginKey so the poll callbacks pass isPaymentSessionValid for the current
            // user.
            loginKey = currentUserKey();
            setPaymentBusy(true, R.string.buy_member_payment_confirming);
            // 继续确认上次未完成的订单。
            pollOrder(orderId, 0);
        }
    }

    public final void onRestoreClick() {
        // The button is disabled for the whole check and re-enabled in the callback, which runs on
        // the UI thread.
        if (submitting || !restoreButton.isEnabled()) {
            return;
        }
        restoreButton.setEnabled(false);
        restoreButton.setText(R.string.zz_vip_restore_loading);
        VipStatusChecker.checkVipStatus(status -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            restoreButton.setEnabled(true);
            restoreButton.setText(R.string.zz_vip_restore_action);

            if (status == VipStatusChecker.VipStatus.LOGIN_REQUIRED) {
                logEvent("restore_login_required", null);
                new CustomDialog.Builder(this)
                        .setTitle(R.string.zz_vip_restore_action)
                        .setMessage(R.string.zz_vip_restore_login)
                        .setPositiveButton(R.string.zz_member_login_action, (dialog, which) ->
                                startActivity(new Intent(this, ZzLoginActivity.class)))
                        .setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
            // Mock 模式下先交给 Mock 恢复对话框处理结果。
            if (MockVipManager.isMockToggleOn()) {
                selectPlanAt(selectedIndex);
                if (MockRestoreDialogs.showRestoreDialog(this, status, () ->
                        ((NestedScrollView) findViewById(R.id.buy_member_scroll))
                                .smoothScrollTo(0, 0))) {
                    return;
                }
            }
            if (status == VipStatusChecker.VipStatus.ACTIVE) {
                // An active membership removes the stored pending order id, so later resumes don't
                // poll it again.
                clearPendingOrderId();
                selectPlanAt(selectedIndex);
                new CustomDialog.Builder(this)
                        .setTitle(R.string.zz_vip_restore_action)
                        .setMessage(R.string.zz_vip_restore_active)
                        .setPositiveButton(android.R.string.ok, null).show();
            } else {
                int messageRes = status == VipStatusChecker.VipStatus.INACTIVE
                        ? R.string.zz_vip_restore_inactive
                        : R.string.zz_vip_restore_failed;
                new CustomDialog.Builder(this)
                        .setTitle(R.string.zz_vip_restore_action)
                        .setMessage(messageRes)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
            // The event name is built from the status, e.g. ACTIVE becomes "restore_active".
            // LOGIN_REQUIRED returned earlier with its own event.
            logEvent("restore_" + status.name().toLowerCase(Locale.US), null);
        }));
    }

    /**
     * Server status 2 goes on to the membership check. Status 0 or 3 and up ends in failure and
     * removes the stored id. Any other value, including -1 for an unexpected payload, schedules a
     * retry.
     */
    public final void pollOrder(final String orderId, final int attempt) {
        paying = true;
        VipRecordRepository.getInstance().queryOrderById(orderId, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object target, Object data) {
                if (!isPaymentSessionValid()) {
                    return;
                }
                int status = data instanceof OrderStatusBean.DatasBean
                        ? ((OrderStatusBean.DatasBean) data).getStatus() : -1;
                if (status == 2) {
                    // 状态变为已支付后仍要再查真实 vip 状态，不能把支付成功误当会员成功。
                    checkMembershipState(orderId, attempt);
                } else if (status == 0 || status >= 3) {
                    paying = false;
                    clearPendingOrderId();
                    logEvent("payment_failed", "server_status=0");
                    setPaymentBusy(false, 0);
                    Toast.makeText(ZzBuyMemberActivity.this,
                            R.string.buy_member_payment_failed, Toast.LENGTH_SHORT).show();
                } else {
                    schedulePoll(orderId, attempt);
                }
            }

            @Override
            public void onFail(Object target, String error) {
                if (!isPaymentSessionValid()) {
                    return;
                }
                schedulePoll(orderId, attempt);
            }
        });
    }

    /**
     * Only ACTIVE confirms the purchase. Any other status is treated as not yet confirmed and uses
     * up a retry at the same attempt number.
     */
    public final void checkMembershipState(final String orderId, final int attempt) {
        VipStatusChecker.checkVipStatus(status -> runOnUiThread(() -> {
            if (!isPaymentSessionValid()) {
                return;
            }
            if (status == VipStatusChecker.VipStatus.ACTIVE) {
                paying = false;
                clearPendingOrderId();
                order = null;
                logEvent("payment_confirmed", null);
                setPaymentBusy(false, 0);
                showSuccessDialog();
            } else {
                schedulePoll(orderId, attempt);
            }
        }));
    }

    /**
     * Trace: attempt 0 waits 2 s and polls as attempt 1; attempt 1 waits 3 s and polls as attempt
     * 2; attempt 2 gives up. That makes at most three order queries. Giving up keeps the stored
     * id, so a later resume tries again.
     */
    public final void schedulePoll(final String orderId, final int attempt) {
        if (attempt >= 2) {
            pendingPoll = null;
            paying = false;
            setPaymentBusy(false, 0);
            Toast.makeText(ZzBuyMemberActivity.this,
                    R.string.buy_member_payment_pending, Toast.LENGTH_LONG).show();
            logEvent("payment_pending", null);
            return;
        }
        // 第一次重试间隔 2 秒，之后 3 秒；重试 2 次后提示待确认。
        long delay = attempt == 0 ? 2000 : 3000;
        // The runnable clears its own reference first, then polls only if the payment session is
        // still valid.
        pendingPoll = () -> {
            pendingPoll = null;
            if (isPaymentSessionValid()) {
                pollOrder(orderId, attempt + 1);
            }
        };
        getDecorView().postDelayed(pendingPoll, delay);
    }

    /**
     * Not cancelable. The only exit is the button, which opens the VIP center and finishes this
     * activity.
     */
    public final void showSuccessDialog() {
        CustomDialog dialog = new CustomDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.zz_dialog_buy_success, null);
        dialog.useCustomView(view);
        // In mock mode, the text of the layout's child views 1 to 3 is replaced by position, so
        // this depends on the order of the root view's children.
        if (MockVipManager.isMockToggleOn()) {
            ((TextView) ((ViewGroup) view).getChildAt(1)).setText(R.string.zz_mock_success);
            ((TextView) ((ViewGroup) view).getChildAt(2)).setText(R.string.zz_mock_success_body);
            ((TextView) ((ViewGroup) view).getChildAt(3)).setText(R.string.zz_mock_local_only);
        }
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        view.findViewById(R.id.bs_view).setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(this, ZzVipCenterActivity.class));
            finish();
        });
        dialog.show();
    }

    /**
     * The single switch for the busy UI. When busy with a non-zero message, the CTA and sheet
     * confirm show that message. Otherwise they show their normal labels. Sheet controls are
     * null-checked because they exist only while the sheet is open.
     */
    public final void setPaymentBusy(boolean busy, int messageRes) {
        submitting = busy;
        buyButton.setEnabled(!busy);
        buyButton.setAlpha(busy ? 0.65f : 1f);
        if (busy && messageRes != 0) {
            ctaAction.setText(messageRes);
        } else {
            ctaAction.setText(payButtonText());
        }
        if (wechatRow != null) {
            wechatRow.setEnabled(!busy);
        }
        if (alipayRow != null) {
            alipayRow.setEnabled(!busy);
        }
        if (sheetClose != null) {
            sheetClose.setEnabled(!busy);
            sheetClose.setAlpha(busy ? 0.4f : 1f);
        }
        if (sheetConfirm != null) {
            // 处理中锁住面板。
            sheetConfirm.setEnabled(!busy);
            sheetConfirm.setAlpha(busy ? 0.65f : 1f);
            sheetConfirm.setText(busy && messageRes != 0
                    ? messageRes : R.string.buy_member_sheet_confirm);
        }
        if (sheetDialog != null) {
            // While busy, back presses and outside taps can't close the sheet mid-request.
            sheetDialog.setCancelable(!busy);
            sheetDialog.setCanceledOnTouchOutside(!busy);
        }
    }

    public final void dismissPaymentSheet() {
        // Dismissing fires the listener set in showPaymentSheet, which clears the sheet
        // references.
        if (sheetDialog != null && sheetDialog.isShowing()) {
            sheetDialog.dismiss();
        }
    }

    public final void clearSheetRefs() {
        sheetDialog = null;
        wechatRow = null;
        alipayRow = null;
        wechatRadio = null;
        alipayRadio = null;
        sheetClose = null;
        sheetConfirm = null;
    }

    /**
     * An order id from the current in-memory response wins. Otherwise the id saved under this
     * account's key is used, or "" if none is stored.
     */
    public final String getPendingOrderId() {
        if (order != null && order.getDatas() != null
                && !TextUtils.isEmpty(order.getDatas().getOrderId())) {
            return order.getDatas().getOrderId();
        }
        return getPrefs().getString(pendingOrderKey(), "");
    }

    public final void savePendingOrderId(String orderId) {
        // Empty ids are not written. apply() persists the value asynchronously.
        if (!TextUtils.isEmpty(orderId)) {
            getPrefs().edit().putString(pendingOrderKey(), orderId).apply();
        }
    }

    public final void clearPendingOrderId() {
        getPrefs().edit().remove(pendingOrderKey()).apply();
    }

    /**
     * Example: loginKey "7:x:o1". After the user logs out, currentUserKey is "", so every pending
     * payment callback returns early.
     */
    public final boolean isPaymentSessionValid() {
        return !isFinishing() && !isDestroyed() && !MockVipManager.isMockToggleOn()
                && !loginKey.isEmpty() && loginKey.equals(currentUserKey());
    }

    public final SharedPreferences getPrefs() {
        return getSharedPreferences("zz_vip_payment", MODE_PRIVATE);
    }

    /**
     * Uses the SessionManager id, falls back to userId (the openId), then to "guest". Example: a
     * SessionManager id of 42 gives "pending_order_42".
     */
    public final String pendingOrderKey() {
        String accountId = SessionManager.getUserId();
        if (TextUtils.isEmpty(accountId)) {
            accountId = userId;
        }
        return "pending_order_" + (TextUtils.isEmpty(accountId) ? "guest" : accountId);
    }

    /**
     * Joins user id, login type and openId with ":". It is empty when nobody is logged in, which
     * isPaymentSessionValid treats as no session.
     */
    public final String currentUserKey() {
        UserInfo user = LoginManager.getInstance().getLoginUser();
        return user == null ? "" : user.getUserId() + ":" + user.getLoginType()
                + ":" + user.getOpenId();
    }

    public final View getDecorView() {
        return getWindow().getDecorView();
    }

    // ── 事件与会员状态刷新 ─────────────────────────────────────────────────

    public final void refreshSelection() {
        if (MockVipManager.isMockToggleOn()) {
            selectPlanAt(selectedIndex);
            return;
        }
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // 刷新会员状态后重新绑定当前套餐，按钮文案随之变为续费或开通。
        LoginManager.getInstance().queryVipStatus(userId, new HttpModuleHandleListener() {
            @Override
            public void onComplete(Object target, Object data) {
                if (!isFinishing()) {
                    selectPlanAt(selectedIndex);
                }
            }

            @Override
            public void onFail(Object target, String error) {
                // 刷新失败不提示。
            }
        });
    }

    /**
     * Does nothing in mock mode. Any throwable from storage or upload scheduling is swallowed.
     */
    public final void logEvent(String action, String payload) {
        if (MockVipManager.isMockToggleOn()) {
            return;
        }
        try {
            BehaviorLogDatabase.getInstance(this).insertLogWithDetails(SessionManager.getUserId(),
                    "PAYMENT", action, payload,
                    "product=zanzan");
            DataSyncManager.getInstance().scheduleUpload(this, "behavior_log");
        } catch (Throwable ignored) {
            // 行为统计不能影响支付流程。
        }
    }

    public final String planLogInfo(Map plan) {
        return "plan=" + planTitle(plan) + ",price=" + formatPrice(plan.get("infactPrice"));
    }

    /**
     * Buckets the expiry value: up to 7, 31, 92, 190 and 366 map to the five fixed labels, and
     * zero or negative values fall into the first bucket. Above 366 the count is rounded to whole
     * units of 365: 400 gives round(1.096) = 1, and 800 gives round(2.19) = 2.
     */
    public final String periodLabel(int expireTime) {
        if (expireTime <= 7) {
            return "周卡";
        } else if (expireTime <= 31) {
            return "月卡";
        } else if (expireTime <= 92) {
            return "季卡";
        } else if (expireTime <= 190) {
            return "半年卡";
        } else if (expireTime <= 366) {
            return "年卡";
        }
        return Math.max(1, Math.round(expireTime / 365f)) + "年卡";
    }

    public final String planTitle(Map plan) {
        Object title = plan.get("title");
        // A blank or whitespace-only title falls back to a label built from expireTime. A missing
        // expireTime parses to 0 and takes the shortest label.
        if (title != null && !TextUtils.isEmpty(String.valueOf(title).trim())) {
            return String.valueOf(title).trim();
        }
        return periodLabel(parseIntOr(plan.get("expireTime"), 0)) + "会员";
    }

    /**
     * BigDecimal comparison ignores scale, so "30" against "30.00" is no discount. Example: origin
     * "30" and price "19.9" gives true. Non-numeric input gives false.
     */
    public final boolean hasDiscount(String price, String origin) {
        try {
            return new BigDecimal(origin).compareTo(new BigDecimal(price)) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 兼容 Boolean、Number 与字符串（"1" / "true"）形式的限时优惠标记。
     */
    public final boolean isLimitedOffer(Map plan) {
        Object value = plan.get("isLimitedTimeOffer");
        // The second key is read only when the first one is absent or null.
        if (value == null) {
            value = plan.get("limitedTimeOffer");
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        return value != null && ("1".equals(String.valueOf(value))
                || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    /**
     * Example: "19.90" becomes "19.9", 30.00 becomes "30", and "1E+2" becomes "100". Null gives
     * "0", and an unparsable value is returned as its string form.
     */
    public final String formatPrice(Object value) {
        if (value == null) {
            return "0";
        }
        try {
            return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
        } catch (Exception ignored) {
            return String.valueOf(value);
        }
    }

    /**
     * Numbers are truncated by intValue, so 30.7 gives 30. Strings are trimmed before parsing, and
     * any failure returns the fallback.
     */
    public static int parseIntOr(Object value, int fallback) {
        if (value == null) {
            return fallback;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Numbers are truncated by longValue. Strings are trimmed and parsed, and failure returns the
     * fallback, which onBuyClick turns into a reload.
     */
    public static long parseLongOr(Object value, long fallback) {
        if (value == null) {
            return fallback;
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * 排序用的有效期：“永久/终身”套餐返回 Long.MAX_VALUE，其余返回 expireTime。
     */
    public static long parseExpireTime(Map plan) {
        Object title = plan.get("title");
        // The title is lower-cased so mixed-case English markers match too. A plan without a
        // marker or expireTime gets 0 and sorts last.
        String marker = title == null ? "" : String.valueOf(title).toLowerCase();
        if (marker.contains("永久") || marker.contains("终身") || marker.contains("permanent")) {
            return Long.MAX_VALUE;
        }
        return parseLongOr(plan.get("expireTime"), 0L);
    }

    /**
     * The default is index 1 when there are two or more plans, else 0. A plan replaces the current
     * pick only when its origin/price ratio exceeds the best so far, starting above 1.0, and ties
     * keep the earlier plan. Example: ratios 1.5, 2.0, 2.0 pick index 1. Zero prices and
     * unparsable values are skipped.
     */
    public final int findBestValuePlan(List<Map> plans) {
        int best = plans.size() > 1 ? 1 : 0;
        double bestDiscount = 1.0;
        for (int i = 0; i < plans.size(); i++) {
            try {
                double origin = Double.parseDouble(formatPrice(plans.get(i).get("originPrice")));
                double price = Double.parseDouble(formatPrice(plans.get(i).get("infactPrice")));
                if (price > 0 && origin / price > bestDiscount) {
                    bestDiscount = origin / price;
                    best = i;
                }
            } catch (Exception ignored) {
            }
        }
        return best;
    }

    /**
     * In mock mode the mock label is used. Otherwise the renew label shows when
     * MockVipManager.isVip() is true, and the open label shows in all other cases.
     */
    public final String payButtonText() {
        if (MockVipManager.isMockToggleOn()) {
            return getString(R.string.zz_mock_pay);
        }
        return getString(MockVipManager.isVip() ? R.string.buy_member_renew_now
                : R.string.buy_member_open_now);
    }

    public final CharSequence formatPriceSpan(String price) {
        SpannableString value = new SpannableString(
                getString(R.string.buy_member_price_format, price));
        // Only the first character of the formatted string is shrunk to 42% of the size, so the
        // amount digits stay larger than it.
        value.setSpan(new RelativeSizeSpan(0.42f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return value;
    }

    private int toPx(int dp) {
        // Example: 360 dp at density 2.75 gives round(990.0) = 990 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** 套餐卡片间距：首项免左间距，其余按 dimen 留水平缝。 */
    public static final class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        public final int gap;

        public SpaceItemDecoration(int gap) {
            this.gap = gap;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Cards at position 1 and beyond get a left gap. Position 0, and views without an
            // adapter position (-1), get none.
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.left = gap;
            }
        }
    }
}
