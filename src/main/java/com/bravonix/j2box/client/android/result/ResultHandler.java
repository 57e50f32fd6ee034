/*
 * Base for the product and text handlers. CaptureActivity asks a handler for its title, its button
 * count, each label and each press, and the subclasses act through the helpers here, which start
 * other apps through the hosting activity with web-search, view, email or SMS intents. The custom
 * search URL is read from the default shared preferences on every call, so a changed setting
 * applies from the next scan on.
 */
package com.bravonix.j2box.client.android.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bravonix.j2box.client.android.PreferencesActivity;
import com.bravonix.j2box.client.android.R;
import com.bravonix.j2box.client.result.ParsedResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The base of the result handlers: the buttons a scanned result offers, and the actions behind
 * them.
 */
public abstract class ResultHandler {

  /**
   * The encoded code follows q= directly; digits come through encoding unchanged.
   */
  private static final String PRODUCT_SEARCH_URL = "https://www.google.com/search?tbm=shop&q=";

  private final ParsedResult result;
  private final Activity activity;

  ResultHandler(Activity activity, ParsedResult result) {
    this(activity, result, null);
  }

  ResultHandler(Activity activity, ParsedResult result, com.bravonix.j2box.Result rawResult) {
    this.result = result;
    this.activity = activity;
  }

  public final ParsedResult getResult() {
    return result;
  }

  /**
   * CaptureActivity calls getButtonText and handleButtonPress only with indexes 0 to
   * getButtonCount minus one.
   */
  public abstract int getButtonCount();

  /**
   * Returns a string resource id, which Button.setText resolves; getDisplayTitle does the same.
   */
  public abstract int getButtonText(int index);

  public abstract void handleButtonPress(int index);

  public abstract int getDisplayTitle();

  /**
   * Shows that the results of the button at index come from other sites, and runs listener on Ok.
   */
  final void showNotOurResults(int index, DialogInterface.OnClickListener listener) {
    // Cancel has no listener, so only Ok runs the action; ResultButtonsTest shows a cancelled
    // search opens nothing.
    new AlertDialog.Builder(activity)
        .setMessage(R.string.msg_not_our_results)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  final void webSearch(String query) {
    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
    intent.putExtra(SearchManager.QUERY, query);
    activity.startActivity(intent);
  }

  final void openProductSearch(String upc) {
    openURL(PRODUCT_SEARCH_URL + encode(upc));
  }

  final void openURL(String url) {
    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  final void shareByEmail(String contents) {
    // mailto with no address leaves the recipient open; the text goes in EXTRA_TEXT.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_TEXT, contents);
    activity.startActivity(intent);
  }

  final void shareBySMS(String contents) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
    intent.putExtra("sms_body", contents);
    activity.startActivity(intent);
  }

  final boolean hasCustomProductSearch() {
    // Whitespace-only settings count as unset, so a setting of two spaces drops the custom button.
    return !customProductSearch().isEmpty();
  }

  /** The custom search URL with %s replaced by the URL-encoded text. */
  final String fillInCustomSearchURL(String text) {
    // Every %s is replaced, spaces encoded as +; for example 밥 & 국 becomes
    // %EB%B0%A5+%26+%EA%B5%AD.
    return customProductSearch().replace("%s", encode(text));
  }

  private String customProductSearch() {
    String url = PreferenceManager.getDefaultSharedPreferences(activity)
        .getString(PreferencesActivity.KEY_CUSTOM_PRODUCT_SEARCH, null);
    // A missing setting becomes the empty string, so callers never see null.
    return url == null ? "" : url.trim();
  }

  private static String encode(String text) {
    try {
      // Java platforms must support UTF-8, so the catch only rethrows if that ever fails.
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
