/*
 * Robolectric tests of CaptureActivity driven through Phone: the launch permission request and
 * reopening extras, which handler a scan gets, UPC-E expansion reaching the search, and the
 * settings menu.
 */
package com.bravonix.j2box.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.bravonix.j2box.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

  /**
   * JUnit builds a new instance per test, so each test starts its own activity.
   */
  private final Phone phone = new Phone();

  @Test
  public void startAsksForPhonePermissionsAndShowsWhatAHandlerReopensItWith() {
    // Same order as PHONE_PERMISSIONS, since assertArrayEquals compares position by position.
    assertArrayEquals(new String[] {Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE},
        shadowOf(phone.screen()).getLastRequestedPermission().requestedPermissions);
    // The launch intent has no PDTEXT_URL, so the web button starts disabled.
    assertFalse(phone.screen().findViewById(R.id.web_button).isEnabled());

    Intent reopen = new Intent(phone.screen(), CaptureActivity.class)
        .putExtra("PDTEXT", "김해점 - 8801234567893")
        .putExtra("PDTEXT_URL", "https://shop.example/app/app_shop.php?mob=mob");
    // Goes through onNewIntent, as a handler's reopening does.
    phone.controller.newIntent(reopen);
    assertEquals("김해점 - 8801234567893", phone.text(R.id.status_view));
    phone.screen().findViewById(R.id.web_button).performClick();
    // Settle moves the started view intent into the opened list for lastOpened.
    phone.settle();
    Intent page = phone.lastOpened();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertEquals("https://shop.example/app/app_shop.php?mob=mob", page.getDataString());
  }

  @Test
  public void productScanAndTextScanEachShowTheirHandler() {
    phone.scan(BarcodeFormat.EAN_8, "96385074");
    assertEquals("상품", phone.text(R.id.result_title));
    assertEquals("96385074", phone.text(R.id.contents_text_view));
    // Without a custom search setting the product handler shows two buttons and the text handler
    // three.
    assertArrayEquals(new String[] {"웹 검색", "상품 검색"}, phone.buttons());

    phone.scan(BarcodeFormat.CODE_128, "J2-1001");
    assertEquals("텍스트", phone.text(R.id.result_title));
    assertEquals("J2-1001", phone.text(R.id.contents_text_view));
    assertArrayEquals(new String[] {"웹 검색", "이메일로 공유", "문자로 공유"}, phone.buttons());
  }

  @Test
  public void upcEScanIsSearchedAsItsUpcADigits() {
    // The contents keep the eight scanned digits; only the search uses the expansion.
    phone.scan(BarcodeFormat.UPC_E, "04252614");
    assertEquals("04252614", phone.text(R.id.contents_text_view));
    phone.press(0);
    // The first product button shows the notice dialog; Ok runs the web search.
    phone.tap(DialogInterface.BUTTON_POSITIVE);
    Intent search = phone.lastOpened();
    assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
    assertEquals("042100005264", search.getStringExtra(SearchManager.QUERY));
  }

  @Test
  public void settingsMenuOpensTheCustomSearchSetting() {
    // onCreateOptionsMenu has put the settings item under Menu.FIRST.
    MenuItem item = shadowOf(phone.screen()).getOptionsMenu().findItem(Menu.FIRST);
    assertEquals("설정", item.getTitle().toString());
    phone.screen().onOptionsItemSelected(item);
    Intent settings = shadowOf(phone.screen()).getNextStartedActivity();
    assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
    // Building the settings screen from the started intent shows R.xml.preferences carries the
    // custom search key.
    PreferenceActivity screen =
        Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
    assertNotNull(screen.findPreference(PreferencesActivity.KEY_CUSTOM_PRODUCT_SEARCH));
  }
}
