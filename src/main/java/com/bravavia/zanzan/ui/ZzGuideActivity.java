/*
 * First-run guide that shows a swipeable pager of intro pages built from two string arrays and,
 * when the enter button is tapped, marks the user and moves on to the login screen. Page count
 * comes from the titles array; each page shows its title, subtitle and a step label. The enter
 * button is wired only when the layout contains it.
 */
package com.bravavia.zanzan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bravavia.zanzan.R;

import login.UserProfileMan;

/** 引导页 · 手势轮播介绍页，进入后跳转登录。 */
public class ZzGuideActivity extends ZzBaseActivity {

    /**
     * Holds an inflated intro page; the adapter looks up its views on each bind.
     */
    public static class IntroViewHolder extends RecyclerView.ViewHolder {
        public IntroViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ViewPager2 pager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zz_activity_guide);
        applyBottomInsetPadding(findViewById(android.R.id.content));
        pager = findViewById(R.id.vp_guide);
        final String[] titles = getResources().getStringArray(R.array.zz_intro_titles);
        // Read by the same position as titles, so this array needs at least as many entries as
        // titles has or binding a page throws.
        final String[] subs   = getResources().getStringArray(R.array.zz_intro_subs);
        pager.setAdapter(new RecyclerView.Adapter<IntroViewHolder>() {
            @Override
            public int getItemCount() { return titles.length; }
            @Override
            public IntroViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new IntroViewHolder(getLayoutInflater().inflate(
                        R.layout.zz_item_intro, parent, false));
            }
            @Override
            public void onBindViewHolder(IntroViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(R.id.zz_intro_title))
                        .setText(titles[position]);
                ((TextView) holder.itemView.findViewById(R.id.zz_intro_sub))
                        .setText(subs[position]);
                ((TextView) holder.itemView.findViewById(R.id.zz_intro_step))
                        .setText((position + 1) + " / " + titles.length);
            }
        });
        View enter = findViewById(R.id.btn_enter);
        // The click listener is attached only when the layout contains this view.
        if (enter != null) {
            enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeOnboarding(ZzGuideActivity.this);
                }
            });
        }
    }

    public static void completeOnboarding(ZzGuideActivity activity) {
        activity.openLoginAndFinish();
    }

    /**
     * The user is marked through UserProfileMan before login starts, and finish() takes the guide
     * off the back stack so pressing back on login does not return here.
     */
    public final void openLoginAndFinish() {
        UserProfileMan.getInstance().markFirstUser();
        startActivity(new Intent(this, ZzLoginActivity.class));
        finish();
    }
}
