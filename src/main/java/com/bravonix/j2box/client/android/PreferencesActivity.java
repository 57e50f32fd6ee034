/*
 * Settings screen loaded from R.xml.preferences; its custom product search entry is what
 * ResultHandler reads to add a custom search button.
 */
package com.bravonix.j2box.client.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the custom search URL.
 */
public final class PreferencesActivity extends PreferenceActivity {

  /**
   * Must match the key used in R.xml.preferences; CaptureActivityTest finds the preference by it.
   */
  public static final String KEY_CUSTOM_PRODUCT_SEARCH = "preferences_custom_product_search";

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    addPreferencesFromResource(R.xml.preferences);
  }
}
