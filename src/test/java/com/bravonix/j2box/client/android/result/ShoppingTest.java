/*
 * End-to-end tests of the shopping flow the handlers run once phone permissions are granted. A
 * scan's code is looked up on the shop server; the handler asks for a store on first use, then for
 * a quantity, posts the cart item, keeps the session and cart numbers in shared preferences, and
 * reopens CaptureActivity with a status line. Each test starts from a fresh Phone with permissions
 * allowed and the handlers' static cookieString cleared. saveStore skips the store dialog by
 * writing the values a chosen store would leave, and sounds are observed through the
 * ShadowMediaPlayer instances collected on creation.
 */
package com.bravonix.j2box.client.android.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.bravonix.j2box.BarcodeFormat;
import com.bravonix.j2box.client.android.Phone;
import com.bravonix.j2box.client.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/** The shopping jobs, from CaptureActivity against the shop server's stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

  // Items of stubs/products.tsv
  private static final String SNACK = "8801234567893";
  /**
   * Plays the box clip and still asks for a quantity.
   */
  private static final String BOX_ITEM = "8809876543213";
  /**
   * Plays the xx clip, shows a toast and returns to the scanner.
   */
  private static final String ONE_LETTER_NAME = "8801111111119";
  /**
   * Plays the box clip and returns to the scanner with a BOX extra instead of a dialog.
   */
  private static final String NAMED_BOX = "8802222222220";
  /**
   * Not a product format; scanned as QR_CODE it goes through the text handler.
   */
  private static final String RICE = "J2-1001";
  /**
   * Not found: the lookup toasts and reopens the scanner without a dialog.
   */
  private static final String UNLISTED = "8800000000017";

  private final Phone phone = new Phone();
  private final Context context = phone.screen();
  /**
   * Synchronized because played polls it in a loop while players are being created.
   */
  private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

  @Before
  public void setUp() {
    // A new app process holds no session yet.
    ProductResultHandler.cookieString = null;
    // Reset on both handlers, since static fields are not cleared by building a new activity.
    TextResultHandler.cookieString = null;
    phone.allowPhonePermissions();
    // Records each MediaPlayer's shadow in creation order, so played(n) looks at the n-th sound.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
  }

  private void saveStore() {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putInt("RadioG", 4).putString("Reg_key", "김해점").commit();
  }

  private String dialogTitle() {
    return shadowOf(phone.dialog()).getTitle().toString();
  }

  /** Waits for the n-th sound to start, and tells whether it is the given clip. */
  private boolean played(int n, int clip) throws InterruptedException {
    // Up to 100 polls 50 ms apart, about five seconds; false on timeout or when the n-th sound is
    // another clip.
    for (int wait = 0; wait < 100; wait++) {
      if (players.size() >= n && players.get(n - 1).getState() == ShadowMediaPlayer.State.STARTED) {
        return players.get(n - 1).getDataSource().equals(
            DataSource.toDataSource(Phone.soundUri(context.getPackageName(), clip)));
      }
      Thread.sleep(50);
    }
    return false;
  }

  private void addToCart(BarcodeFormat format, String code, String quantity) {
    phone.scan(format, code);
    // Assumes the scan raised the quantity dialog, which needs a saved store.
    phone.typeQuantity(quantity);
    phone.tapOk();
  }

  @Test
  public void storeDialogSavesTheChosenStore() {
    phone.scan(BarcodeFormat.EAN_13, SNACK);
    assertEquals("스캔쇼핑 매장 선택", dialogTitle());
    phone.tap(DialogInterface.BUTTON_NEGATIVE);
    assertNull(phone.dialog());
    // Cancel saves 0; Ok with nothing chosen saves -1 and no store name.
    assertEquals(0, ProductResultHandler.getRadioG(context));

    phone.scan(BarcodeFormat.EAN_13, SNACK);
    phone.tapOk();
    assertEquals(-1, ProductResultHandler.getRadioG(context));
    assertNull(ProductResultHandler.getReg_key(context));

    phone.scan(BarcodeFormat.QR_CODE, RICE);
    assertEquals("스캔쇼핑 매장 선택", dialogTitle());
    // Choosing by label saves 4 with the full store name, and the handler reopens the scanner
    // single-top.
    phone.chooseStore("김해");
    phone.tapOk();
    assertEquals(4, TextResultHandler.getRadioG(context));
    assertEquals("김해점", TextResultHandler.getReg_key(context));
    assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, phone.lastReopened().getFlags());
  }

  @Test
  public void itemsOfBothHandlersGoIntoOneCart() {
    saveStore();
    phone.scan(BarcodeFormat.EAN_13, SNACK);
    assertEquals("김해점 - " + SNACK, dialogTitle());
    // The message starts with the item name and two more lines from the item's entry.
    assertTrue(shadowOf(phone.dialog()).getMessage().toString().startsWith("새우과자 90g\n:개\n:1500"));
    phone.typeQuantity("2");
    phone.tapOk();
    // Cart number from the first post; the text handler must reuse it, so both handlers share one
    // cart.
    String cart = ProductResultHandler.getOR_NO_key(context);
    assertNotNull(cart);
    // Item count with a trailing newline: 1 after the first post, 2 after the second.
    assertEquals("1\n", ProductResultHandler.getTM_NO_key(context));
    assertTrue(ProductResultHandler.getCOO_key(context).startsWith("J2SESSID="));
    // Status after posting: title line, item name, then the quantity typed.
    assertEquals("김해점 - " + SNACK + "\n새우과자 90g\n장바구니 수량: 2", phone.text(R.id.status_view));

    phone.scan(BarcodeFormat.QR_CODE, RICE);
    assertEquals("김해점 - " + RICE, dialogTitle());
    phone.typeQuantity("1");
    phone.tapOk();
    assertEquals(cart, TextResultHandler.getOR_NO_key(context));
    assertEquals("2\n", TextResultHandler.getTM_NO_key(context));
    assertEquals("김해점 - " + RICE + "\n즉석밥 210g\n장바구니 수량: 1", phone.text(R.id.status_view));
  }

  @Test
  public void onlyTheFirstEnterOrOkPostsAndCancelPostsNothing() {
    saveStore();
    phone.scan(BarcodeFormat.EAN_13, SNACK);
    phone.typeQuantity("3");
    // Enter down and up, then Ok, still post one item only, so the count stays 1.
    phone.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    phone.dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    phone.settle();
    phone.tapOk();
    assertEquals("1\n", ProductResultHandler.getTM_NO_key(context));

    phone.scan(BarcodeFormat.QR_CODE, RICE);
    // Cancel posts nothing and reopens without PDTEXT, so the default status returns.
    phone.tap(DialogInterface.BUTTON_NEGATIVE);
    assertEquals("1\n", TextResultHandler.getTM_NO_key(context));
    assertNull(phone.lastReopened().getStringExtra("PDTEXT"));
  }

  /** Adds to the cart while no connection reaches the server: a TLS context that trusts nothing. */
  private void addToCartOffline(BarcodeFormat format, String code) throws Exception {
    phone.scan(format, code);
    phone.typeQuantity("1");
    // Saved to restore in finally; the default factory is JVM-wide and would otherwise stay in
    // place for later HTTPS calls.
    SSLSocketFactory network = HttpsURLConnection.getDefaultSSLSocketFactory();
    SSLContext down = SSLContext.getInstance("TLS", "SunJSSE");
    // No trust managers, so every server certificate is rejected and the post fails.
    down.init(null, new TrustManager[0], null);
    HttpsURLConnection.setDefaultSSLSocketFactory(down.getSocketFactory());
    try {
      phone.tapOk();
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(network);
    }
    assertEquals("장바구니에 담지 못했습니다.", ShadowToast.getTextOfLatestToast());
    assertEquals(context.getString(R.string.msg_default_status), phone.text(R.id.status_view));
  }

  @Test
  public void aRefusalClearsTheSavedNumbersAndAFailedPostKeepsThem() throws Exception {
    saveStore();
    addToCart(BarcodeFormat.EAN_13, SNACK, "1");
    assertNotNull(ProductResultHandler.getOR_NO_key(context));
    addToCartOffline(BarcodeFormat.EAN_13, SNACK);
    // Failed posts keep the count at 1.
    assertEquals("1\n", ProductResultHandler.getTM_NO_key(context));
    addToCartOffline(BarcodeFormat.QR_CODE, RICE);
    assertEquals("1\n", TextResultHandler.getTM_NO_key(context));
    // An empty quantity is refused: the cart and count are cleared and the status ends with an
    // empty quantity.
    addToCart(BarcodeFormat.QR_CODE, RICE, "");
    assertNull(TextResultHandler.getOR_NO_key(context));
    assertNull(TextResultHandler.getTM_NO_key(context));
    assertEquals("김해점 - " + RICE + "\n즉석밥 210g\n장바구니 수량: ", phone.text(R.id.status_view));
  }

  @Test
  public void lookupsThatFindNoItemToBuyReturnToTheScanner() throws InterruptedException {
    saveStore();
    phone.scan(BarcodeFormat.EAN_13, UNLISTED);
    assertEquals("등록된 상품이 아닙니다.", ShadowToast.getTextOfLatestToast());
    // Each scan here reopens the scanner once, so reopened counts scans that found nothing to buy.
    assertEquals(1, phone.reopened.size());
    assertNull(phone.dialog());

    phone.scan(BarcodeFormat.EAN_13, ONE_LETTER_NAME);
    assertTrue(played(1, R.raw.xx_mp));
    assertEquals(2, ShadowToast.shownToastCount());
    assertEquals(2, phone.reopened.size());

    phone.scan(BarcodeFormat.EAN_13, NAMED_BOX);
    assertTrue(played(2, R.raw.box_mp));
    assertEquals("BOX 상품입니다.", phone.text(R.id.status_view));
    assertEquals("BOX", phone.lastReopened().getStringExtra("BOX"));
    assertNull(phone.dialog());

    // A box item also plays the box clip but, unlike the previous code, goes on to the quantity
    // dialog.
    phone.scan(BarcodeFormat.EAN_13, BOX_ITEM);
    assertTrue(played(3, R.raw.box_mp));
    assertEquals("김해점 - " + BOX_ITEM, dialogTitle());
  }

  @Test
  public void withoutPhonePermissionsAScanOnlyShowsItsResult() {
    // Denied after setup, so the state at scan time is what counts.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS,
        Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
    phone.scan(BarcodeFormat.EAN_13, SNACK);
    assertNull(phone.dialog());
    // Even a saved store raises no dialog without the permissions.
    saveStore();
    phone.scan(BarcodeFormat.QR_CODE, RICE);
    assertNull(phone.dialog());
    assertEquals(0, phone.reopened.size());
    assertEquals(RICE, phone.text(R.id.contents_text_view));
  }

  @Test
  public void phoneIdIsTheLineNumberWhenItIsLongerThanSix() {
    saveStore();
    TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
    // An eleven-digit line number goes into the end of the shop page URL as it is.
    shadowOf(telephony).setLine1Number("01012345678");
    phone.scan(BarcodeFormat.EAN_13, UNLISTED);
    assertTrue(phone.lastReopened().getStringExtra("PDTEXT_URL").endsWith("&pn=01012345678"));
    // A six-digit line number is not used; Phone.ANDROID_ID goes in its place.
    shadowOf(telephony).setLine1Number("123456");
    phone.scan(BarcodeFormat.QR_CODE, "J2-0000");
    assertTrue(phone.lastReopened().getStringExtra("PDTEXT_URL").endsWith("&pn=" + Phone.ANDROID_ID));
  }
}
