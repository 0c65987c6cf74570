/*
 * Screen that loads the list of ways to earn growth experience and switches between loading,
 * failed, empty and list states. Each call to loadGrowthWays takes a new requestId and hands a
 * GrowthStateCallback to the API client; that callback reaches back through the static helpers
 * here, and onDestroy bumps requestId so late replies no longer match. The grid shows one or two
 * columns depending on the list's width and the font scale, recomputed on a posted task after its
 * width changes. The intro art is hidden when the intro row is too narrow for its text.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormevex.base.http.HttpModuleHandleListener;
import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.ZanzanApiClient;

import androidx.annotation.NonNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** 获取成长经验值 · 获取方式列表。 */
public class ZzGrowthExperienceActivity extends ZzBaseActivity {

    public RecyclerView waysList;
    public GrowthExperienceAdapter adapter;
    public View introView;
    public View introArtView;
    /**
     * True from the start of a load until its callback applies an outcome; while set, further load
     * requests, including retry taps, are ignored.
     */
    public boolean loading;
    /**
     * Incremented for each load and once more in onDestroy; only a callback holding the latest
     * value may update the screen.
     */
    public int requestId;
    /**
     * Kept as fields so the same instance can be removed before it is posted again, collapsing
     * several width changes within one frame into a single update.
     */
    public final Runnable updateColumnsTask = () -> updateColumns();
    public final Runnable updateIntroTask = () -> updateIntroVisibility();

    public static GrowthExperienceAdapter getAdapter(ZzGrowthExperienceActivity activity) {
        return activity.adapter;
    }

    public static RecyclerView getWaysList(ZzGrowthExperienceActivity activity) {
        return activity.waysList;
    }

    public static void setLoading(ZzGrowthExperienceActivity activity, boolean loading) {
        activity.loading = loading;
    }

    public static boolean isActiveRequest(ZzGrowthExperienceActivity activity, int request) {
        return activity.isCurrentRequest(request);
    }

    public static void postColumnUpdate(ZzGrowthExperienceActivity activity) {
        activity.scheduleColumnUpdate();
    }

    public static void showState(ZzGrowthExperienceActivity activity, int messageRes, boolean showLoading) {
        activity.showState(messageRes, showLoading);
    }

    public static boolean isSuccessCode(Object value) {
        return isSuccessValue(value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_growth_experience);
        applyStatusBarPadding(findViewById(R.id.header));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        waysList = findViewById(R.id.growth_experience_list);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        waysList.setLayoutManager(layoutManager);
        waysList.setItemAnimator(null);
        waysList.setNestedScrollingEnabled(false);
        adapter = new GrowthExperienceAdapter(Collections.emptyList());
        waysList.setAdapter(adapter);
        final int gap = getResources().getDimensionPixelSize(R.dimen.zz_ways_gap);
        waysList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect,
                                       @NonNull View view,
                                       @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                // Removed or not-yet-bound views report a negative position and get no offsets.
                // Each item gives up gap/spanCount of width in total: with gap 30 and two columns,
                // column 0 gets left 0 and right 15, column 1 gets left 15 and right 0.
                int position = parent.getChildAdapterPosition(view);
                if (position < 0) return;
                int spanCount = layoutManager.getSpanCount();
                int column = position % spanCount;
                outRect.left = column * gap / spanCount;
                outRect.right = gap - ((column + 1) * gap / spanCount);
                // Every row but the last gets a bottom gap: with 5 items and 2 columns the last
                // row index is (5-1)/2 = 2, so position 4 gets none while positions 0 to 3 do.
                if (position / spanCount < (adapter.getItemCount() - 1) / spanCount) {
                    outRect.bottom = gap;
                }
            }
        });
        waysList.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only a change in width can change the column count, so height-only layout changes
            // are ignored.
            if ((r - l) != (orr - ol)) scheduleColumnUpdate();
        });
        introView = findViewById(R.id.zz_ways_intro);
        introArtView = findViewById(R.id.zz_ways_intro_art);
        introView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if ((r - l) != (orr - ol)) {
                // Removing before posting keeps at most one pending intro update.
                introView.removeCallbacks(updateIntroTask);
                introView.post(updateIntroTask);
            }
        });
        findViewById(R.id.growth_ways_retry).setOnClickListener(v -> loadGrowthWays());
        applyBottomInsetPadding(findViewById(R.id.zz_ways_content));
        loadGrowthWays();
    }

    @Override
    public void onDestroy() {
        // Makes any request still in flight stale, so its callback returns without touching views
        // of a destroyed screen.
        requestId++;
        if (waysList != null) waysList.removeCallbacks(updateColumnsTask);
        if (introView != null) introView.removeCallbacks(updateIntroTask);
        super.onDestroy();
    }

    public void loadGrowthWays() {
        if (loading) return;
        loading = true;
        // The number is captured before the request starts so the callback can later tell whether
        // a newer load or onDestroy has replaced it.
        final int request = ++requestId;
        final AtomicBoolean done = new AtomicBoolean();
        showState(R.string.growth_ways_loading, true);
        HttpModuleHandleListener listener = new GrowthStateCallback(this, request, done);
        try {
            requestGrowthWays(listener);
        } catch (RuntimeException e) {
            // A synchronous failure while starting the request goes through the same failure path,
            // which clears loading and shows the retry state instead of leaving the loader
            // spinning.
            listener.onFail(null, "");
        }
    }

    public void requestGrowthWays(HttpModuleHandleListener listener) {
        ZanzanApiClient.getInstance().fetchGrowthExpWays(listener);
    }

    public final boolean isCurrentRequest(int request) {
        // Also false once the activity is finishing or destroyed, even if the number still
        // matches.
        return request==requestId&&!isFinishing()&&!isDestroyed();
    }

    public final void scheduleColumnUpdate() {
        waysList.removeCallbacks(updateColumnsTask);
        waysList.post(updateColumnsTask);
    }

    public final void updateColumns() {
        // A width of zero or less means the list has not been laid out yet; the layout listener
        // schedules another update when the width changes.
        if(isFinishing()||isDestroyed()||waysList.getWidth()<=0) return;
        GridLayoutManager manager = (GridLayoutManager) waysList.getLayoutManager();
        float availableDp = waysList.getWidth()/getResources().getDisplayMetrics().density;
        // For example, 1800 px at density 2.625 is about 686 dp, which gives two columns at font
        // scale 1.0 but one at 1.3.
        int activeColumns = availableDp >= 600f
                && getResources().getConfiguration().fontScale <= 1.25f?2:1;
        if(manager.getSpanCount()!=activeColumns){
            manager.setSpanCount(activeColumns);
            // Offsets depend on the span count, so cached decorations must be recomputed after it
            // changes.
            waysList.invalidateItemDecorations();
        }
    }

    public final void updateIntroVisibility() {
        if(isFinishing()||isDestroyed()||introView.getWidth()<=0) return;
        float dp=getResources().getDisplayMetrics().density;
        int art=getResources().getDimensionPixelSize(R.dimen.zz_ways_intro_art);
        int gap=getResources().getDimensionPixelSize(R.dimen.zz_ways_small_gap);
        // Width left for the intro text in dp, after padding, the art and the gap between them.
        float available=(introView.getWidth()-introView.getPaddingLeft()
                -introView.getPaddingRight()-art-gap)/dp;
        // The text needs 168 dp scaled by the font scale, never less than 168: at font scale 1.5
        // the art shows only with 252 dp or more to spare.
        int visibility=available>=Math.max(1f,getResources().getConfiguration().fontScale)*168f?
                View.VISIBLE:View.GONE;
        if(introArtView.getVisibility()!=visibility)
            introArtView.setVisibility(visibility);
    }

    public static boolean isSuccessValue(Object value) {
        // Accepts 200 given as a number or a string; other types, such as null or Boolean, are
        // rejected.
        if (!(value instanceof Number) && !(value instanceof String)) return false;
        try {
            // compareTo ignores scale and the input is trimmed, so "200", " 200 " and 200.0 all
            // match; text that is not a number throws and yields false.
            return new BigDecimal(String.valueOf(value).trim())
                    .compareTo(BigDecimal.valueOf(200)) == 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The message resource only chooses between the empty and failed texts: any non-loading value
     * other than growth_ways_empty shows the failed title and copy.
     */
    public final void showState(int messageRes, boolean showLoading) {
        waysList.setVisibility(View.GONE);
        findViewById(R.id.growth_ways_state).setVisibility(View.VISIBLE);
        findViewById(R.id.growth_ways_loader).setVisibility(showLoading ? View.VISIBLE : View.GONE);
        boolean empty = messageRes == R.string.growth_ways_empty;
        findViewById(R.id.zz_ways_state_art).setVisibility(
                showLoading ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.zz_ways_state_title)).setText(
                showLoading ? R.string.zz_ways_loading_title :
                        empty ? R.string.zz_ways_empty_title :
                                R.string.zz_ways_failed_title);
        ((TextView) findViewById(R.id.growth_ways_message)).setText(
                showLoading ? R.string.zz_ways_loading_copy :
                        empty ? R.string.zz_ways_empty_copy :
                                R.string.zz_ways_failed_copy);
        // Retry is offered in every non-loading state, including the empty one.
        findViewById(R.id.growth_ways_retry).setVisibility(
                showLoading ? View.GONE : View.VISIBLE);
    }
}
