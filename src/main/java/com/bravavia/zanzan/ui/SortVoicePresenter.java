/*
 * Plays review text through a Translator in Chinese and shows a short toast when playback reports
 * failure. Each new request and each stopListening bumps a sequence counter, so a failure callback
 * arriving after a newer request or a stop stays silent.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.widget.Toast;

import com.bravavia.zanzan.R;

public final class SortVoicePresenter {
  public final Context context;
  public final Translator voice;
  public int requestSeq;

  public SortVoicePresenter(Context context) {
    this.context = context;
    voice = new Translator(context);
  }

  public void startListening(String reviewText) {
    int seq = ++requestSeq;
    voice.playVoiceWithResult(reviewText, "zh", success -> {
      // Only the latest request may report a missing voice.
      if (!success && seq == requestSeq)
        Toast.makeText(context, R.string.zz_sort_voice_missing, Toast.LENGTH_SHORT).show();
    });
  }

  public void cancel() {
    stopListening();
  }

  public void stopListening() {
    ++requestSeq;
    voice.onFocusLost();
  }
}
