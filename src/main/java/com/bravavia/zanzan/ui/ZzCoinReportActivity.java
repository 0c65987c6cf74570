/*
 * Shows a 30-day coin report for the current user's selected baby: a calendar grid of daily
 * amounts, a 30-day total, the latest two earning days, and dialogs for monthly totals, streak and
 * rules. load() builds an identity from the session, user and baby ids, bumps requestId and calls
 * fetchReport. CoinReportListener accepts a reply only while isRequestValid still matches, and
 * then bindReport rebuilds the days list and both adapters. After the first successful bind,
 * refreshing stays true, so later loads keep the content visible and report progress in
 * refreshStatus. reset() clears all data whenever the identity changes, and layout listeners adapt
 * columns and orientation to width and font scale.
 */
package com.bravavia.zanzan.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;
import com.bravavia.zanzan.data.StatsResponse;
import com.bravavia.zanzan.data.UsageCounter;
import com.bravavia.zanzan.data.ZanzanApiClient;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZzCoinReportActivity extends ZzBaseActivity {
    /**
     * Day keys, month keys and "today" are all computed in this zone, so the report's day
     * boundaries follow Shanghai time whatever the device's zone is.
     */
    private static final TimeZone shanghaiZone = TimeZone.getTimeZone("Asia/Shanghai");

    /**
     * The 30 CoinDay entries shown in the calendar, oldest first with today last. bindReport
     * rebuilds the list, and load patches the today flag when the date rolls over during a
     * refresh.
     */
    private final ArrayList<CoinDayAdapter.CoinDay> days = new ArrayList<>();
    private CoinDayAdapter calendarAdapter;
    private CoinRecordAdapter recordsAdapter;
    private Dialog dialog;
    private NestedScrollView scrollView;
    private View body;
    private View stateView;
    private View loader;
    private View stateAction;
    private View sections;
    private TextView totalView;
    private TextView daysView;
    private TextView stateMessage;
    private TextView refreshStatus;
    private TextView dayDetail;
    private TextView streakStatus;
    /**
     * Maps a yyyy-MM month key to its coin total for showMonthsDialog; it stays empty until a
     * reply carries monthly data.
     */
    private Map<String, Long> monthTotals = Collections.emptyMap();
    /**
     * True while a fetch is outstanding; load() ignores repeat calls for the same identity while
     * it is set.
     */
    private boolean loading;
    /**
     * Set after the first successful bind and cleared only by reset(). It switches the loading and
     * error UI to the in-place refreshStatus line.
     */
    private boolean refreshing;
    private boolean monthsLoaded;
    /**
     * UsageCounter count captured at the last load, -1 before any load; onResume reloads when the
     * live count differs from it.
     */
    private long cachedStreak = -1;
    /**
     * Incremented by every load and by onDestroy; a reply made under an older value is dropped.
     */
    private int requestId;
    /**
     * The getIdentity() value the shown data belongs to. It is empty before the first load, which
     * is how load() tells a first load from an account or baby switch.
     */
    private String identity = "";
    /**
     * Selected yyyy-MM-dd key, or empty for none; bindReport falls back to today when it is not in
     * the 30-day window.
     */
    private String selectedDay = "";
    /**
     * Date key of the last load; onResume and load compare it with the live date to detect a
     * midnight rollover.
     */
    private String today = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_coin_report);
        GcViewUtils.setupHeader(this, R.drawable.zz_gc_coin_hero,
                R.string.zz_gc_coin_nav_title,
                R.string.zz_gc_coin_headline,
                R.string.zz_gc_coin_subtitle,
                R.string.zz_gc_coin_rules,
                this::showRulesDialog);
        scrollView = findViewById(R.id.gc_coin_scroll);
        body = findViewById(R.id.gc_coin_body);
        applyBottomInsetPadding(body);
        stateView = findViewById(R.id.gc_coin_state);
        loader = findViewById(R.id.gc_coin_loader);
        stateAction = findViewById(R.id.gc_coin_state_action);
        sections = findViewById(R.id.gc_coin_sections);
        totalView = findViewById(R.id.gc_coin_total);
        daysView = findViewById(R.id.gc_coin_days);
        stateMessage = findViewById(R.id.gc_coin_state_message);
        refreshStatus = findViewById(R.id.gc_coin_refresh_status);
        dayDetail = findViewById(R.id.gc_coin_day_detail);
        streakStatus = findViewById(R.id.gc_coin_streak_status);

        calendarAdapter = new CoinDayAdapter(this::onDaySelected);
        // Starting columns are 6 on screens 600dp wide or more and 5 otherwise, minus 2 above 1.25
        // font scale; for example, a 400dp phone at scale 1.3 gets 3. updateSpanCount later
        // refines this from the measured width.
        int columns = getResources().getConfiguration().screenWidthDp >= 600 ? 6 : 5;
        if (getResources().getConfiguration().fontScale > 1.25f) columns -= 2;
        RecyclerView calendar = findViewById(R.id.gc_coin_calendar_list);
        calendar.setLayoutManager(new GridLayoutManager(this, columns));
        // The calendar scrolls with the outer NestedScrollView rather than on its own.
        calendar.setNestedScrollingEnabled(false);
        // With no item animator, selection and data changes redraw at once rather than animating.
        calendar.setItemAnimator(null);
        calendar.setAdapter(calendarAdapter);
        calendar.addItemDecoration(new GridSpacingDecoration(getDimenPixels(R.dimen.zz_gc_coin_day_gap)));
        // Each layout pass recomputes the span count from the calendar's real pixel width.
        calendar.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateSpanCount(calendar, right - left));

        recordsAdapter = new CoinRecordAdapter();
        RecyclerView records = findViewById(R.id.gc_coin_records);
        records.setLayoutManager(new LinearLayoutManager(this));
        records.setNestedScrollingEnabled(false);
        records.setAdapter(recordsAdapter);

        setupResponsiveLayouts();
        // The store needs a login and a baby; openWithLogin redirects when either is missing.
        findViewById(R.id.gc_coin_store).setOnClickListener(view -> openWithLogin(ZzStoreActivity.class));
        findViewById(R.id.gc_coin_ways).setOnClickListener(view -> startActivity(
                new Intent(this, ZzGrowthExperienceActivity.class)));
        findViewById(R.id.gc_coin_streak).setOnClickListener(view -> showStreakDialog());
        findViewById(R.id.gc_coin_months).setOnClickListener(view -> showMonthsDialog());
        findViewById(R.id.gc_coin_state_months).setOnClickListener(view -> showMonthsDialog());
        // refreshStatus doubles as a retry button after a failed refresh; showLoading disables it
        // while a fetch runs.
        refreshStatus.setOnClickListener(view -> load());
        // The saved day is restored only if it was saved under the same session, user and baby, so
        // a selection never carries over to another context.
        if (savedInstanceState != null && getIdentity().equals(savedInstanceState.getString("coin.identity", ""))) {
            selectedDay = savedInstanceState.getString("coin.date", "");
        }
        load();
    }

    @Override
    public void onDestroy() {
        // Bumping requestId makes isRequestValid reject any reply still in flight, so no callback
        // touches this activity's views after destruction.
        requestId++;
        dismissDialog();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (body != null) {
            updateStreakText();
            // Reload when the account or baby changed while the screen was hidden. Otherwise
            // reload only if no fetch is running and either the date rolled over or the usage
            // count differs from the one captured at the last load.
            if (!identity.equals(getIdentity())
                    || (!loading && (!today.equals(todayString())
                    || cachedStreak != UsageCounter.getCount(sessionUserId(), getBabyId())))) {
                load();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The identity is saved alongside the day so that onCreate can discard the day if the
        // context has changed.
        outState.putString("coin.identity", identity);
        outState.putString("coin.date", selectedDay);
    }

    /**
     * Starts a fetch for the live identity. On a new identity it first wipes the old data, then
     * records the identity, date and usage count that onResume later compares against. Missing
     * user or baby leads to the empty state instead of a request.
     */
    private void load() {
        String requestIdentity = getIdentity();
        // A repeat call for the same identity is ignored while a fetch is outstanding. A call
        // under a new identity proceeds, and the older request is made stale through requestId.
        if (loading && requestIdentity.equals(identity)) return;
        if (!requestIdentity.equals(identity)) {
            // changedContext is false on the first load, when identity is still empty, so a day
            // restored from saved state survives; a real switch clears it.
            boolean changedContext = !identity.isEmpty();
            reset();
            if (changedContext) selectedDay = "";
            scrollView.scrollTo(0, 0);
        }
        identity = requestIdentity;
        // The new id invalidates replies to every earlier request.
        int currentRequest = ++requestId;
        cachedStreak = UsageCounter.getCount(sessionUserId(), getBabyId());
        String currentDay = todayString();
        // If content is already shown and midnight has passed, the today flag moves to the new
        // date at once, so the calendar and record labels stay right during the refresh. The
        // 30-day window itself shifts only when the new reply is bound.
        if (refreshing && !today.equals(currentDay)) {
            for (int i = 0; i < days.size(); i++) {
                CoinDayAdapter.CoinDay day = days.get(i);
                days.set(i, new CoinDayAdapter.CoinDay(day.dayKey, day.dateLabel, day.note,
                        day.coinAmount, day.dayKey.equals(currentDay)));
            }
            calendarAdapter.setItems(days, selectedDay);
            updateRecords();
        }
        today = currentDay;
        updateStreakText();

        // Nothing is fetched without both ids. loading is cleared so that a later load is not
        // blocked.
        if (sessionUserId().isEmpty() || getBabyId().isEmpty()) {
            loading = false;
            showEmptyState();
            return;
        }

        loading = true;
        showLoading();
        // A RuntimeException thrown synchronously by fetchReport is treated as a failed reply,
        // unless a callback has already cleared loading for this request.
        try {
            fetchReport(getBabyId(), createListener(currentRequest, requestIdentity));
        } catch (RuntimeException ignored) {
            if (isRequestValid(currentRequest, requestIdentity) && loading) {
                loading = false;
                showError();
            }
        }
    }

    /**
     * If the session or baby changed since the data loaded, a tap only reloads. Otherwise a
     * missing login or baby sends the user to the matching screen instead of the destination.
     */
    private void openWithLogin(Class<?> destination) {
        if (!isActive()) {
            load();
            return;
        }
        if (sessionUserId().isEmpty() || getBabyId().isEmpty()) {
            openLoginOrBaby();
            return;
        }
        startActivity(new Intent(this, destination));
    }

    private void openLoginOrBaby() {
        // Login comes first; a logged-in user without a baby goes to baby management.
        Class<?> destination = sessionUserId().isEmpty() ? ZzLoginActivity.class : ZzBabyManageActivity.class;
        startActivity(new Intent(this, destination));
    }

    /**
     * Reads the streak stored under streakCacheKey in the "zz_reward_feedback" preferences and
     * clamps negatives to 0. Without a user, a baby or a stored entry, it shows the unknown text.
     */
    private void updateStreakText() {
        if (streakStatus == null) return;
        SharedPreferences prefs = getSharedPreferences("zz_reward_feedback", MODE_PRIVATE);
        streakStatus.setText(hasCachedStreak()
                ? getString(R.string.zz_gc_coin_streak_cached,
                Math.max(0, prefs.getInt(streakCacheKey(), 0)))
                : getString(R.string.zz_gc_coin_streak_unknown));
    }

    private boolean hasCachedStreak() {
        return !sessionUserId().isEmpty() && !getBabyId().isEmpty()
                && getSharedPreferences("zz_reward_feedback", MODE_PRIVATE)
                .contains(streakCacheKey());
    }

    /**
     * Joins the session, user and baby ids with colons. Any change to one of them gives a
     * different string, which makes pending requests stale and makes load() reset the screen.
     */
    protected String getIdentity() {
        return SessionManager.getSessionId() + ":" + sessionUserId() + ":" + getBabyId();
    }

    protected String sessionUserId() {
        return SessionManager.getUserId();
    }

    protected String getBabyId() {
        return SessionManager.getBabyId();
    }

    protected void fetchReport(String babyId, HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().fetchCoinStat(babyId, listener);
    }

    /**
     * Each request gets its own completed flag, shared by both callbacks, so only the first of
     * onComplete and onFail acts.
     */
    private HttpModuleHandleListener createListener(int request, String requestIdentity) {
        AtomicBoolean completed = new AtomicBoolean();
        return new CoinReportListener(this, request, requestIdentity, completed);
    }

    /**
     * A reply counts only while the activity is alive, its request is the newest, and its identity
     * matches both the loaded identity and the live session's.
     */
    protected boolean isRequestValid(int request, String requestIdentity) {
        return !isFinishing() && !isDestroyed() && request == requestId
                && requestIdentity.equals(identity) && requestIdentity.equals(getIdentity());
    }

    /**
     * UI actions check this and reload instead of acting on data loaded for another session or
     * baby.
     */
    private boolean isActive() {
        return !isFinishing() && !isDestroyed() && identity.equals(getIdentity());
    }

    /**
     * While refreshing, the content stays visible and only a disabled progress line shows.
     * Otherwise the sections are hidden behind the full-screen loader.
     */
    protected void showLoading() {
        if (refreshing) {
            refreshStatus.setVisibility(View.VISIBLE);
            refreshStatus.setText(R.string.zz_gc_coin_refreshing);
            refreshStatus.setEnabled(false);
            stateView.setVisibility(View.GONE);
        } else {
            stateView.setVisibility(View.VISIBLE);
            loader.setVisibility(View.VISIBLE);
            stateMessage.setText(R.string.zz_gc_coin_loading);
            stateAction.setVisibility(View.GONE);
            sections.setVisibility(View.GONE);
        }
    }

    protected void showContent() {
        stateView.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        refreshStatus.setVisibility(View.GONE);
        sections.setVisibility(View.VISIBLE);
        updateStreakText();
    }

    /**
     * The state view's months button appears only when monthly data arrived, which can happen even
     * when the daily part failed. During a refresh the failure goes to refreshStatus, which is
     * enabled so that a tap retries.
     */
    protected void showError() {
        loader.setVisibility(View.GONE);
        findViewById(R.id.gc_coin_state_months).setVisibility(
                monthsLoaded ? View.VISIBLE : View.GONE);
        if (refreshing) {
            stateView.setVisibility(View.GONE);
            refreshStatus.setVisibility(View.VISIBLE);
            refreshStatus.setText(R.string.zz_gc_coin_refresh_failed);
            refreshStatus.setEnabled(true);
            return;
        }
        stateView.setVisibility(View.VISIBLE);
        stateMessage.setText(R.string.zz_gc_coin_failed);
        stateAction.setVisibility(View.VISIBLE);
        ((TextView) stateAction).setText(R.string.zz_gc_coin_retry);
        stateAction.setOnClickListener(view -> load());
    }

    /**
     * The message and action button depend on whether the login or only the baby is missing, and
     * the button opens the matching screen.
     */
    private void showEmptyState() {
        stateView.setVisibility(View.VISIBLE);
        loader.setVisibility(View.GONE);
        sections.setVisibility(View.GONE);
        stateAction.setVisibility(View.VISIBLE);
        findViewById(R.id.gc_coin_state_months).setVisibility(View.GONE);
        boolean needLogin = sessionUserId().isEmpty();
        stateMessage.setText(needLogin
                ? R.string.zz_gc_coin_login_hint : R.string.zz_gc_coin_baby_hint);
        ((TextView) stateAction).setText(needLogin
                ? R.string.zz_gc_coin_login : R.string.zz_gc_coin_choose_baby);
        stateAction.setOnClickListener(view -> openLoginOrBaby());
    }

    /**
     * Clears everything tied to the previous identity. It also drops refreshing, so the next load
     * shows the full loading state rather than the old content, and it closes any dialog that
     * showed the old data.
     */
    private void reset() {
        refreshing = false;
        monthsLoaded = false;
        days.clear();
        monthTotals = Collections.emptyMap();
        calendarAdapter.clearItems();
        recordsAdapter.setItems(Collections.emptyList());
        totalView.setText(R.string.zz_gc_coin_dash);
        daysView.setText(R.string.zz_gc_coin_waiting);
        dayDetail.setText("");
        sections.setVisibility(View.GONE);
        refreshStatus.setVisibility(View.GONE);
        findViewById(R.id.gc_coin_state_months).setVisibility(View.GONE);
        dismissDialog();
    }

    /**
     * Fills days with one entry per date in the 30-day window ending today, sums the amounts, and
     * refreshes the total, day count, calendar, detail line, records and streak text.
     */
    protected void bindReport(StatsResponse response) {
        Map<String, Long> dailyTotals = toTotalsMap(response.daily);
        monthsLoaded = response.monthly != null;
        monthTotals = toTotalsMap(response.monthly);
        Calendar cursor = Calendar.getInstance(shanghaiZone, Locale.CHINA);
        // Starting 29 days back and stepping one day 30 times ends on today, which the i == 29
        // flag marks.
        cursor.add(Calendar.DAY_OF_YEAR, -29);
        long total = 0;
        int harvestedDays = 0;
        boolean selectedInRange = false;
        days.clear();
        for (int i = 0; i < 30; i++) {
            String key = formatDate("yyyy-MM-dd", cursor);
            // Dates absent from the reply count as 0 coins.
            long amount = dailyTotals.containsKey(key) ? dailyTotals.get(key) : 0;
            CoinDayAdapter.CoinDay day = new CoinDayAdapter.CoinDay(key,
                    formatDate("M/d", cursor),
                    formatDate("M月d日", cursor), amount, i == 29);
            days.add(day);
            total += amount;
            if (amount > 0) harvestedDays++;
            if (key.equals(selectedDay)) selectedInRange = true;
            cursor.add(Calendar.DAY_OF_YEAR, 1);
        }
        // A restored or stale selection outside the window, or an empty one, falls back to today.
        if (!selectedInRange) selectedDay = days.get(days.size() - 1).dayKey;
        String totalText = getString(R.string.zz_gc_coin_amount_value, formatAmount(total));
        SpannableString total30Days = new SpannableString(totalText);
        // The text from the last '枚' to the end is drawn at 0.38 size. If the formatted string has
        // no such character, it all keeps the normal size.
        int unitIndex = totalText.lastIndexOf('枚');
        if (unitIndex >= 0) {
            total30Days.setSpan(new RelativeSizeSpan(0.38f), unitIndex,
                    totalText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        totalView.setText(total30Days);
        daysView.setText(harvestedDays > 0
                ? getString(R.string.zz_gc_coin_harvest_days, harvestedDays)
                : getString(R.string.zz_gc_coin_harvest_empty));
        calendarAdapter.setItems(days, selectedDay);
        for (CoinDayAdapter.CoinDay day : days) {
            if (day.dayKey.equals(selectedDay)) showDayDetail(day);
        }
        updateRecords();
        updateStreakText();
    }

    /**
     * Walks the days newest first and keeps at most two with coins. For example, with 0 today, 5
     * yesterday and 8 three days ago, the rows are the yesterday label with 5, then the plain date
     * note with 8. Today and yesterday are recomputed here, so the labels stay right after a
     * rollover.
     */
    private void updateRecords() {
        String today = todayString();
        Calendar yesterdayCalendar = Calendar.getInstance(shanghaiZone, Locale.CHINA);
        yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = formatDate("yyyy-MM-dd", yesterdayCalendar);
        ArrayList<CoinRecordAdapter.CoinRecordItem> latest = new ArrayList<>();
        for (int i = days.size() - 1; i >= 0 && latest.size() < 2; i--) {
            CoinDayAdapter.CoinDay day = days.get(i);
            if (day.coinAmount <= 0) continue;
            String label;
            if (day.dayKey.equals(today)) {
                label = getString(R.string.zz_gc_coin_record_today, day.note);
            } else if (day.dayKey.equals(yesterday)) {
                label = getString(R.string.zz_gc_coin_record_yesterday, day.note);
            } else {
                label = day.note;
            }
            latest.add(new CoinRecordAdapter.CoinRecordItem(label, day.coinAmount));
        }
        recordsAdapter.setItems(latest);
        findViewById(R.id.gc_coin_records_empty).setVisibility(
                latest.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * On stale data the tap only reloads. Otherwise it moves the highlight and detail line without
     * rebinding the list.
     */
    private void onDaySelected(CoinDayAdapter.CoinDay day) {
        if (!isActive()) {
            load();
            return;
        }
        selectedDay = day.dayKey;
        calendarAdapter.updateSelection(selectedDay);
        showDayDetail(day);
    }

    private void showDayDetail(CoinDayAdapter.CoinDay day) {
        dayDetail.setText(getString(R.string.zz_gc_coin_day_detail,
                day.note, formatAmount(day.coinAmount)));
    }

    /**
     * Without monthly data, the dialog offers a retry that closes the dialog and reloads.
     * Otherwise it lists 12 months, from the current month back.
     */
    private void showMonthsDialog() {
        if (!isActive()) {
            load();
            return;
        }
        dismissDialog();
        if (!monthsLoaded) {
            View content = getLayoutInflater().inflate(R.layout.zz_gc_coin_month_error, null, false);
            content.findViewById(R.id.gc_coin_month_retry).setOnClickListener(view -> {
                dismissDialog();
                load();
            });
            dialog = GcViewUtils.showDialog(this,
                    getString(R.string.zz_gc_coin_month_title), content);
            return;
        }
        View content = getLayoutInflater()
                .inflate(R.layout.zz_gc_coin_months, null, false);
        ArrayList<CoinRecordAdapter.CoinRecordItem> rows = new ArrayList<>();
        long total = 0;
        Calendar month = Calendar.getInstance(shanghaiZone, Locale.CHINA);
        // Pinning to the first day keeps each one-month step inside the intended month.
        month.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 12; i++) {
            String key = formatDate("yyyy-MM", month);
            long amount = monthTotals.containsKey(key) ? monthTotals.get(key) : 0;
            // The total covers only these 12 rows, not every month in monthTotals.
            total += amount;
            rows.add(new CoinRecordAdapter.CoinRecordItem(
                    formatDate("yyyy年M月", month), amount));
            month.add(Calendar.MONTH, -1);
        }
        // This local view belongs to the dialog's layout and shadows the 30-day totalView field.
        TextView totalView = content.findViewById(R.id.gc_coin_month_total);
        totalView.setText(getString(R.string.zz_gc_coin_month_total, formatAmount(total)));
        RecyclerView list = content.findViewById(R.id.gc_coin_month_rows);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setNestedScrollingEnabled(false);
        CoinRecordAdapter adapter = new CoinRecordAdapter();
        list.setAdapter(adapter);
        adapter.setItems(rows);
        dialog = GcViewUtils.showDialog(this,
                getString(R.string.zz_gc_coin_month_title), content);
    }

    private void showRulesDialog() {
        dismissDialog();
        dialog = GcViewUtils.showTextDialog(this,
                getString(R.string.zz_gc_coin_rules_title),
                getString(R.string.zz_gc_coin_rules_body));
    }

    /**
     * The message joins the current streak line, the rule text, and a note that depends on whether
     * a streak is stored for this user and baby.
     */
    private void showStreakDialog() {
        if (!isActive()) {
            load();
            return;
        }
        dismissDialog();
        String message = streakStatus.getText()
                + "\n\n"
                + getString(R.string.zz_gc_coin_streak_rule)
                + "\n\n"
                + getString(hasCachedStreak()
                ? R.string.zz_gc_coin_streak_cached_note
                : R.string.zz_gc_coin_streak_unknown_note);
        dialog = GcViewUtils.showTextDialog(this,
                getString(R.string.zz_gc_coin_streak_title), message);
    }

    /**
     * Each show*Dialog method calls this first, so the field refers to at most one open dialog.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Keys the streak per user and baby, for example "u:b:streak".
     */
    private String streakCacheKey() {
        return sessionUserId() + ":" + getBabyId() + ":streak";
    }

    /**
     * Every check converts pixel widths to dp by dividing by density, and a font scale above 1.25
     * forces the narrow layout.
     */
    private void setupResponsiveLayouts() {
        LinearLayout summary = findViewById(R.id.gc_coin_summary);
        summary.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            float density = getResources().getDisplayMetrics().density;
            // For example, 600px at density 2 is 300dp, which is under 320, so the summary stacks.
            boolean stacked = (right - left) / density < 320f
                    || getResources().getConfiguration().fontScale > 1.25f;
            int orientation = stacked
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
            // Leaving unchanged params alone matters: setLayoutParams requests another layout,
            // which would fire this listener again.
            if (summary.getOrientation() == orientation) return;
            summary.setOrientation(orientation);
            for (int i = 0; i < summary.getChildCount(); i++) {
                View child = summary.getChildAt(i);
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) child.getLayoutParams();
                // Side by side, the children share the width equally by weight with a gap before
                // each later child. When stacked, each takes the full width with a gap above each
                // later child.
                params.width = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.weight = stacked ? 0 : 1;
                params.setMarginStart(!stacked && i > 0
                        ? getDimenPixels(R.dimen.zz_gc_coin_detail_gap) : 0);
                params.topMargin = stacked && i > 0
                        ? getDimenPixels(R.dimen.zz_gc_coin_detail_gap) : 0;
                child.setLayoutParams(params);
            }
        });

        GridLayout sectionList = findViewById(R.id.gc_coin_sections);
        sectionList.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            float density = getResources().getDisplayMetrics().density;
            // The decision uses the scroll view's width, not the grid's own. At 1000dp or more,
            // the first column gets 25/45 of the width minus the gap; otherwise each section spans
            // the full width.
            boolean wideSectionLayout = scrollView.getWidth() / density >= 1000f
                    && getResources().getConfiguration().fontScale <= 1.25f;
            layoutGrid(sectionList, right - left,
                    wideSectionLayout ? 2 : 1,
                    wideSectionLayout ? 25f / 45f : 0.5f,
                    getDimenPixels(R.dimen.zz_gc_gap));
        });

        GridLayout tips = findViewById(R.id.gc_coin_tips);
        tips.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            float density = getResources().getDisplayMetrics().density;
            // Tips use two equal columns from 560dp.
            boolean twoColumns = (right - left) / density >= 560f
                    && getResources().getConfiguration().fontScale <= 1.25f;
            int columns = twoColumns ? 2 : 1;
            layoutGrid(tips, right - left, columns, 0.5f,
                    getDimenPixels(R.dimen.zz_gc_coin_tip_gap));
        });

        // Stack each heading vertically on narrow widths or large font scales.
        int[] headings = {R.id.gc_coin_calendar_heading,
                R.id.gc_coin_records_heading};
        for (int id : headings) {
            LinearLayout heading = findViewById(id);
            heading.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                float density = getResources().getDisplayMetrics().density;
                boolean stacked = (right - left) / density < 300f
                        || getResources().getConfiguration().fontScale > 1.25f;
                int orientation = stacked
                        ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
                if (heading.getOrientation() == orientation) return;
                heading.setOrientation(orientation);
                // Only the first child changes: full width when stacked, or the remaining width by
                // weight beside the others.
                LinearLayout.LayoutParams title = (LinearLayout.LayoutParams)
                        heading.getChildAt(0).getLayoutParams();
                title.width = stacked ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
                title.weight = stacked ? 0 : 1;
                heading.getChildAt(0).setLayoutParams(title);
            });
        }
    }

    /**
     * Places children row-major with fixed pixel widths. With width 1000, gap 20 and firstWeight
     * 25/45, available is 980, the first cell is round(544.4) = 544 and the others 436; with one
     * column every cell gets the full width and a top gap.
     */
    private static void layoutGrid(GridLayout layout, int width, int columns,
                                   float firstWeight, int gap) {
        if (width <= 0) return;
        // The tag stores the last applied width, columns and weight, so repeated layout passes
        // with the same inputs do nothing instead of re-setting params and laying out again.
        String signature = width + ":" + columns + ":" + firstWeight;
        if (signature.equals(layout.getTag())) return;
        // Widen the grid first so the new column specs fit.
        if (layout.getColumnCount() < columns) {
            layout.setColumnCount(columns);
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / columns), GridLayout.spec(i % columns));
            int available = width - gap;
            int leadingWidth = Math.round(available * firstWeight);
            int itemWidth = columns == 1 ? width
                    : i == 0 ? leadingWidth : available - leadingWidth;
            params.width = itemWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
            // The only horizontal gap sits after the first cell, and the vertical gaps apply only
            // in single-column mode.
            params.setMarginEnd(columns > 1 && i == 0 ? gap : 0);
            params.topMargin = columns == 1 && i > 0 ? gap : 0;
            layout.getChildAt(i).setLayoutParams(params);
        }
        // Narrowing happens here, after every child's spec fits the new count.
        layout.setColumnCount(columns);
        layout.setTag(signature);
    }

    /**
     * Fits as many cells of at least 48dp, scaled up by font scale, as the width allows, capped
     * like onCreate's count. For example, 600px at density 2 with scale 1 and an 8px gap gives
     * (600+8)/(96+8) = 5 columns.
     */
    private void updateSpanCount(RecyclerView calendar, int width) {
        if (width <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        float fontScale = getResources().getConfiguration().fontScale;
        int maxColumns = getResources().getConfiguration().screenWidthDp >= 600 ? 6 : 5;
        if (fontScale > 1.25f) maxColumns -= 2;
        int gap = getDimenPixels(R.dimen.zz_gc_coin_day_gap);
        int minimumTarget = Math.round(48f * density * Math.max(1f, fontScale));
        int columns = Math.max(1, Math.min(maxColumns, (width + gap) / (minimumTarget + gap)));
        GridLayoutManager manager = (GridLayoutManager) calendar.getLayoutManager();
        if (manager.getSpanCount() == columns) return;
        manager.setSpanCount(columns);
        // Item offsets depend on the span count, so the decorations must be recomputed.
        calendar.invalidateItemDecorations();
    }

    private int getDimenPixels(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    private static String formatDate(String pattern, Calendar calendar) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.CHINA);
        formatter.setTimeZone(shanghaiZone);
        return formatter.format(calendar.getTime());
    }

    private static String todayString() {
        Calendar today = Calendar.getInstance(shanghaiZone, Locale.CHINA);
        return formatDate("yyyy-MM-dd", today);
    }

    /**
     * Integer with Chinese-locale grouping, for example 12345 becomes "12,345".
     */
    static String formatAmount(long value) {
        return NumberFormat.getIntegerInstance(Locale.CHINA).format(value);
    }

    /**
     * Null lists give an empty map. Null entries and null labels are skipped, negative amounts
     * become 0, and for a duplicate label the later entry wins.
     */
    private static Map<String, Long> toTotalsMap(java.util.List<StatsResponse.StatsEntry> entries) {
        Map<String, Long> totals = new HashMap<>();
        if (entries == null) return totals;
        for (StatsResponse.StatsEntry entry : entries) {
            if (entry != null && entry.label != null) {
                totals.put(entry.label, Math.max(0L, entry.amount));
            }
        }
        return totals;
    }

    /**
     * Both callbacks hop to the UI thread and act only for the current request, and only once,
     * through the shared completed flag. The static helpers write the activity's private state
     * directly.
     */
    private static final class CoinReportListener implements HttpModuleHandleListener {
        private final ZzCoinReportActivity activity;
        private final int requestId;
        private final String identity;
        private final AtomicBoolean completed;

        CoinReportListener(ZzCoinReportActivity activity, int requestId, String identity,
                           AtomicBoolean completed) {
            this.activity = activity;
            this.requestId = requestId;
            this.identity = identity;
            this.completed = completed;
        }

        @Override
        public void onComplete(Object module, Object response) {
            activity.runOnUiThread(() -> {
                if (!isCurrentRequest(activity, requestId, identity)
                        || !completed.compareAndSet(false, true)) {
                    return;
                }
                setLoading(activity, false);
                // A reply that is not a StatsResponse, or whose code is not 200, counts as a
                // failure.
                if (!(response instanceof StatsResponse)
                        || ((StatsResponse) response).getCode() != 200) {
                    activity.showError();
                    return;
                }
                StatsResponse report = (StatsResponse) response;
                // Monthly totals are stored before the daily check, so the months dialog works
                // even when only the daily list is missing.
                setMonthsLoaded(activity, report.monthly != null);
                setMonthTotals(activity, toTotalsMap(report.monthly));
                if (report.daily == null) {
                    activity.showError();
                    return;
                }
                // Binding replaces the list content, so the scroll position is captured first and
                // restored below.
                int oldScrollY = getScrollView(activity).getScrollY();
                activity.bindReport(report);
                // From now on, loads are refreshes that keep this content visible.
                setRefreshing(activity, true);
                activity.showContent();
                // Posting waits until the rebound views have laid out; the check skips the restore
                // if a newer request has started meanwhile.
                getScrollView(activity).post(() -> {
                    if (isCurrentRequest(activity, requestId, identity)) {
                        getScrollView(activity).scrollTo(0, oldScrollY);
                    }
                });
            });
        }

        @Override
        public void onFail(Object module, String reason) {
            activity.runOnUiThread(() -> {
                if (isCurrentRequest(activity, requestId, identity)
                        && completed.compareAndSet(false, true)) {
                    setLoading(activity, false);
                    activity.showError();
                }
            });
        }

        private static boolean isCurrentRequest(ZzCoinReportActivity activity,
                                                int requestId, String identity) {
            return activity.isRequestValid(requestId, identity);
        }

        private static NestedScrollView getScrollView(ZzCoinReportActivity activity) {
            return activity.scrollView;
        }

        private static void setLoading(ZzCoinReportActivity activity, boolean value) {
            activity.loading = value;
        }

        private static void setRefreshing(ZzCoinReportActivity activity, boolean value) {
            activity.refreshing = value;
        }

        private static void setMonthsLoaded(ZzCoinReportActivity activity, boolean value) {
            activity.monthsLoaded = value;
        }

        private static void setMonthTotals(ZzCoinReportActivity activity,
                                           Map<String, Long> totals) {
            activity.monthTotals = totals;
        }
    }

    /**
     * Splits the gap so that every column loses the same width. With spacing 12 and 3 columns, the
     * left/right offsets are 0/8, 4/4 and 8/0, which totals 8 per cell with a 12px gap between
     * neighbours.
     */
    private static final class GridSpacingDecoration
            extends RecyclerView.ItemDecoration {
        private final int spacing;

        GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) return;
            int columns = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int column = position % columns;
            outRect.left = column * spacing / columns;
            outRect.right = spacing - (column + 1) * spacing / columns;
            // The first row gets no top gap; every later row gets the full spacing above it.
            outRect.top = position < columns ? 0 : spacing;
        }
    }
}
