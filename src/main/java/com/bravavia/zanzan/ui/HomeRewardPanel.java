/*
 * Binds the home screen's baby header and its growth and coin reward buttons inside a fragment's
 * root view. The constructor wires the click handlers. refresh fills the header and both reward
 * labels from long values cached in the "zz_reward_feedback" preferences under keys built from
 * user id, baby id and a per-reward suffix. When no baby is selected, refresh shows the login text
 * and a click opens login. When RewardFeedbackManager reports a failure and no value is cached, a
 * click forces a refresh instead of opening the reward screen. While stale is set, refresh does
 * nothing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;

import java.util.Locale;

public final class HomeRewardPanel {
    public final Fragment host;
    public final View rootView;
    /**
     * While true, refresh leaves the views as they are.
     */
    public boolean stale;

    public HomeRewardPanel(Fragment host, View rootView) {
        this.host = host;
        this.rootView = rootView;
        // The profile area opens ZzWorldActivity through routeIntent with the route "mine".
        rootView.findViewById(R.id.zz_home_profile).setOnClickListener(v ->
                host.startActivity(ZzWorldActivity.routeIntent(host.requireContext(), "mine")));
        rootView.findViewById(R.id.zz_reward_growth_button)
                .setOnClickListener(v -> openRewardScreen(true));
        rootView.findViewById(R.id.zz_reward_coins_button)
                .setOnClickListener(v -> openRewardScreen(false));
    }

    public void markStale() { stale = true; }

    public final void openRewardScreen(boolean growth) {
        // Without a selected baby, the user is sent to login instead of a reward screen.
        if (SessionManager.getBabyId().isEmpty()) {
            host.startActivity(new Intent(host.requireContext(), ZzLoginActivity.class));
            return;
        }
        // The key matches the one refresh reads, such as userId:babyId:homeExp. A failed load with
        // no cached value triggers a forced refresh and opens nothing.
        if (RewardFeedbackManager.hasFailed()
                && !host.requireContext().getSharedPreferences("zz_reward_feedback", Context.MODE_PRIVATE)
                .contains(SessionManager.getUserId() + ":" + SessionManager.getBabyId()
                        + (growth ? ":homeExp" : ":homeCoins"))) {
            RewardFeedbackManager.forceRefreshRewards();
            return;
        }
        host.startActivity(new Intent(host.requireContext(),
                growth ? ZzGrowthCenterActivity.class : ZzCoinReportActivity.class));
    }

    public void refresh() {
        // requireContext and getString need the fragment to be attached, so an unattached host is
        // skipped.
        if (!stale && host.isAdded()) {
            bindBabyHeader();
            String babyId = SessionManager.getBabyId(), userId = SessionManager.getUserId();
            SharedPreferences snapshots = host.requireContext()
                    .getSharedPreferences("zz_reward_feedback", Context.MODE_PRIVATE);
            for (boolean growth : new boolean[]{true, false}) {
                String key = userId + ":" + babyId + (growth ? ":homeExp" : ":homeCoins");
                // Priority: no baby gives the login text, a cached value gives its number, and
                // otherwise the loading text is shown.
                String value = babyId.isEmpty() ? host.getString(R.string.zz_reward_login)
                        : snapshots.contains(key)
                        ? String.valueOf(snapshots.getLong(key, 0))
                        : host.getString(R.string.zz_reward_loading);
                bindReward(growth, value);
            }
        }
    }

    public final void bindReward(boolean growth, String value) {
        int labelResource = growth ? R.string.zz_reward_growth : R.string.zz_reward_coins;
        // Built from the full value before shortening, so the content description and tooltip keep
        // the long wording.
        String description = host.getString(R.string.zz_reward_value,
                host.getString(labelResource), value);
        // Status texts are recognised by comparing with the resource strings and replaced with
        // their short forms.
        if (value.equals(host.getString(R.string.zz_reward_login)))
            value = host.getString(R.string.zz_reward_dash);
        else if (value.equals(host.getString(R.string.zz_reward_loading)))
            value = host.getString(R.string.zz_reward_short_loading);
        else if (value.equals(host.getString(R.string.zz_reward_retry)))
            value = host.getString(R.string.zz_reward_short_retry);
        else {
            // Text that is not a number, such as a status text not matched above, is shown
            // unchanged.
            try {
                long amount = Long.parseLong(value);
                // Amounts of 10000 or more are shown in units of 万 with one decimal: 123456
                // becomes "12.3万".
                if (amount >= 10000)
                    value = String.format(Locale.CHINA, "%.1f万", amount / 10000.0);
            } catch (NumberFormatException ignored) { }
        }
        TextView label = rootView.findViewById(growth ? R.id.zz_reward_growth : R.id.zz_reward_coins);
        label.setText(host.getString(labelResource) + " " + value);
        View button = rootView.findViewById(growth
                ? R.id.zz_reward_growth_button : R.id.zz_reward_coins_button);
        button.setContentDescription(description);
        TooltipCompat.setTooltipText(button, description);
    }

    public final void bindBabyHeader() {
        TextView label = rootView.findViewById(R.id.zz_home_baby);
        String babyName = SessionManager.getBabyName();
        String ageTier = SessionManager.getCurrentAgeTier();
        // Without a baby, a choose-baby prompt is shown. Otherwise the header shows the name or a
        // default, then a separator, then the age tier or a choose-age prompt.
        String text = SessionManager.getBabyId().isEmpty()
                ? host.getString(R.string.zz_home_choose_baby)
                : (babyName.isEmpty() ? host.getString(R.string.zz_home_baby_default) : babyName)
                    + "  ·  " + (ageTier.isEmpty()
                    ? host.getString(R.string.zz_home_choose_age) : ageTier);
        label.setText(text);
        // The open-profile hint is appended so that the profile control reads the header text plus
        // its action.
        rootView.findViewById(R.id.zz_home_profile)
                .setContentDescription(text + host.getString(R.string.zz_profile_open));
    }
}
