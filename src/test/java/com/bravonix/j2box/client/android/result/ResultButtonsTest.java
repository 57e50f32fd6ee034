/*
 * Drives the product and text handlers' buttons with no phone permission, so a scan only shows its
 * result; product buttons open after the notice is okayed, text buttons open at once.
 */
package com.bravonix.j2box.client.android.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bravonix.j2box.BarcodeFormat;
import com.bravonix.j2box.client.android.Phone;
import com.bravonix.j2box.client.android.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The result buttons, with no phone permission granted: no lookup, no store dialog. */
@RunWith(RobolectricTestRunner.class)
public class ResultButtonsTest {

  private final Phone phone = new Phone();

  private void setCustomSearch(String url) {
    // commit writes synchronously, so the next scan's handler already reads the new value.
    PreferenceManager.getDefaultSharedPreferences(phone.screen()).edit()
        .putString(PreferencesActivity.KEY_CUSTOM_PRODUCT_SEARCH, url).commit();
  }

  @Test
  public void productButtonsSearchOnlyAfterTheNoticeIsOkayed() {
    phone.scan(BarcodeFormat.EAN_13, "8801234567893");
    // Drops what the scan opened, so lastOpened below refers to the presses.
    phone.opened.clear();
    phone.press(0);
    // Cancel on the notice runs nothing.
    phone.tap(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(0, phone.opened.size());

    phone.press(0);
    phone.tap(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Intent.ACTION_WEB_SEARCH, phone.lastOpened().getAction());
    assertEquals("8801234567893", phone.lastOpened().getStringExtra(SearchManager.QUERY));

    // Second product button: the shopping search with the code appended.
    phone.press(1);
    phone.tap(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Intent.ACTION_VIEW, phone.lastOpened().getAction());
    assertEquals("https://www.google.com/search?tbm=shop&q=8801234567893",
        phone.lastOpened().getDataString());
  }

  @Test
  public void customSearchButtonComesWithTheSettingAndFillsInTheCode() {
    setCustomSearch("https://search.example/find?q=%s&from=app");
    phone.scan(BarcodeFormat.UPC_A, "036000291452");
    // The custom button comes third, after web and product search.
    assertEquals(3, phone.buttons().length);
    phone.press(2);
    phone.tap(DialogInterface.BUTTON_POSITIVE);
    assertEquals("https://search.example/find?q=036000291452&from=app",
        phone.lastOpened().getDataString());

    // The text handler puts it fourth and opens it without a notice, the text URL-encoded into the
    // %s slot.
    phone.scan(BarcodeFormat.QR_CODE, "밥 & 국");
    assertEquals(4, phone.buttons().length);
    assertEquals("https://search.example/find?q=%EB%B0%A5+%26+%EA%B5%AD&from=app",
        phone.press(3).getDataString());

    // Blank after trimming counts as unset, so the text handler is back to three buttons.
    setCustomSearch("  ");
    phone.scan(BarcodeFormat.QR_CODE, "J2-1001");
    assertEquals(3, phone.buttons().length);
  }

  @Test
  public void textButtonsSearchAndShareTheText() {
    phone.scan(BarcodeFormat.CODE_128, "J2-1001");
    // Text buttons open at once, so press returns the intent.
    Intent search = phone.press(0);
    assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
    assertEquals("J2-1001", search.getStringExtra(SearchManager.QUERY));

    Intent email = phone.press(1);
    assertEquals(Intent.ACTION_SENDTO, email.getAction());
    assertEquals("mailto:", email.getDataString());
    assertEquals("J2-1001", email.getStringExtra(Intent.EXTRA_TEXT));

    Intent sms = phone.press(2);
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:", sms.getDataString());
    assertEquals("J2-1001", sms.getStringExtra("sms_body"));
    assertNull(phone.dialog());
  }
}
