/*
 * Reward reply holding a code, streak, bonus, coin and exp totals, a day string and a daily flag.
 */
package com.bravavia.zanzan.data;

public class RewardStatus {
    public int code;

    public int bonus;
    public boolean dailyLoopRewardedToday;

    public long earned;
    public int streak;
    public long coins;
    public String day;
    public long exp;
    public int getCode() {
        return code;
    }
}
