/*
 * Sets up the profile screen: tapping the preview opens a route intent for "rest", and two
 * spinners show the age-tier and language options. The age tier is written through SessionManager.
 * The language is kept in the "zz_world" shared preferences under a key built from the current
 * user and baby ids, and loadSavedLanguage reads it back with that same key.
 */
package com.bravavia.zanzan.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.data.SessionManager;

import java.util.Arrays;

public final class ContextUtil {

  public static String getPreferenceKey() {
    return buildPreferenceKey();
  }

  public static void setupProfileScreen(Activity activity) {
    activity.findViewById(R.id.zz_world_rest_preview)
        .setOnClickListener(v -> activity.startActivity(
            ZzWorldActivity.routeIntent(activity, "rest")));
    setupSpinner(activity, R.id.zz_world_profile_age, R.array.zz_world_ages,
        SessionManager.getCurrentAgeTier(), true);
    String savedLanguage = loadSavedLanguage(activity);
    setupSpinner(activity, R.id.zz_world_profile_language, R.array.zz_world_languages,
        savedLanguage, false);
  }

  public static void setupSpinner(Activity activity, int spinnerId, int optionsId,
      String value, boolean persistSessionValue) {
    Spinner spinner = activity.findViewById(spinnerId);
    if (spinner == null) {
      return;
    }
    String[] options = activity.getResources().getStringArray(optionsId);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.zz_world_spinner_item,
        options);
    adapter.setDropDownViewResource(R.layout.zz_world_spinner_dropdown);
    spinner.setAdapter(adapter);
    // indexOf returns -1 when the value is not one of the options, for example an empty saved
    // language, so Math.max falls back to position 0.
    spinner.setSelection(Math.max(0, Arrays.asList(options).indexOf(value)));
    // These ids are read once at setup time so the listener below can tell whether the session has
    // changed since then.
    String currentBabyId = SessionManager.getBabyId();
    String currentUserId = SessionManager.getUserId();
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Ignore selections once the active user or baby differs from the one
        // the listener was attached for.
        if (!currentBabyId.equals(SessionManager.getBabyId())
            || !currentUserId.equals(SessionManager.getUserId())) {
          return;
        }
        // Position 0 is treated as no choice and saved as an empty string, so the first option's
        // own text is never stored.
        String selected = position == 0 ? "" : options[position];
        if (persistSessionValue) {
          SessionManager.setCurrentBabyAgeTier(selected);
        } else {
          // The key is built again when an item is selected, and the guard above makes sure it
          // uses the same ids as at setup.
          activity.getSharedPreferences("zz_world", Context.MODE_PRIVATE)
              .edit()
              .putString(getPreferenceKey(), selected)
              .apply();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * For example, user "u1" and baby "b2" give "language_u1_b2", so each user and baby pair keeps
   * its own language.
   */
  public static String buildPreferenceKey() {
    return "language_" + SessionManager.getUserId() + "_" + SessionManager.getBabyId();
  }

  public static String loadSavedLanguage(Context context) {
    return context.getSharedPreferences("zz_world", Context.MODE_PRIVATE)
        .getString(buildPreferenceKey(), "");
  }
}
