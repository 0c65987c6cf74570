/*
 * Loads subtitle text for one item off the main thread and parses it. It then posts the result
 * back through ApplyResult, together with the session counter and index the loader was created
 * with.
 */
package com.bravavia.zanzan.ui;

import com.bravavia.zanzan.data.SecureFileUtils;

public class TextLoader implements Runnable {
    public final ZzPlayerActivity activity;
    public final String url;
    public final int sessionCounter;
    public final int index;

    public TextLoader(ZzPlayerActivity activity, String url, int sessionCounter, int index) {
        this.activity = activity;
        this.url = url;
        this.sessionCounter = sessionCounter;
        this.index = index;
    }

    @Override
    public void run() {
        ParsedText track = ParsedText.EMPTY;
        try {
            String source = url.trim();
            // A trimmed source starting with '/' is read as a local file; anything else is
            // fetched.
            String text = source.startsWith("/")
                    ? SecureFileUtils.readFileText(activity, source)
                    : ZzPlayerActivity.fetchUrlContentFor(activity, source, 0);
            if (text != null && text.length() > 0) {
                // Strip a leading byte order mark
                if (text.charAt(0) == '\uFEFF') {
                    text = text.substring(1);
                }
                track = LrcUtils.loadCorrectedLyrics(activity, text.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ZzPlayerActivity.getMainHandler(activity).post(new ApplyResult(this, track));
    }
}
