/*
 * Returns an empty string for any controller.
 */
package com.bravavia.zanzan.ui;

public final class TextStubs {
    public static String describe(StoryBoardView.StoryController controller) {
        return "";
    }

}
