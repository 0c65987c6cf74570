/*
 * Static hooks over an EarlySortView.EarlySortHost: three return their input or true unchanged,
 * and checkAnswer picks one host check.
 */
package com.bravavia.zanzan.ui;

import org.json.JSONArray;

public final class ItemRules {

    public static boolean alwaysAllowed(EarlySortView.EarlySortHost host, int row, int index) {
        return true;
    }

    public static int keepRank(EarlySortView.EarlySortHost host, int rank) {
        return rank;
    }

    public static int keepScore(EarlySortView.EarlySortHost host, int score) {
        return score;
    }

    /**
     * Compares JSON text: when the host's values serialize exactly like the answer, only the two
     * picks are checked with isAllowed; otherwise the answer goes to tryCommit.
     */
    public static boolean checkAnswer(EarlySortView.EarlySortHost host, JSONArray answer, int firstPick, int secondPick) {
        return host.values().toString().equals(answer.toString())
                ? host.isAllowed(firstPick, secondPick) : host.tryCommit(answer);
    }
}
