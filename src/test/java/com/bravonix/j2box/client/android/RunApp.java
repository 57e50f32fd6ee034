/*
 * Prints a transcript of a run: after the start, each scan and each dialog answer, show writes the
 * status, the web button's target, the result, the buttons, any dialog, the newest toast and every
 * intent opened since the step before. Each scan may raise one dialog, which answerDialog answers
 * from the system properties.
 */
package com.bravonix.j2box.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bravonix.j2box.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as the phone: it opens CaptureActivity, allows the phone
 * permissions, hands it each scan of -Dscans (FORMAT:text, comma-separated), picks the store
 * -Dstore and types the quantity -Dquantity where a dialog asks for them, and prints what the
 * screen shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

  private Phone phone;
  /**
   * Toasts already printed, so show reports only a newer one.
   */
  private int toasts;

  @Test
  public void run() {
    phone = new Phone();
    phone.allowPhonePermissions();
    show("start");
    // With scans unset, splitting the empty string yields one empty entry, which is skipped.
    for (String scan : System.getProperty("scans", "").split(",")) {
      if (!scan.isEmpty()) {
        // Limit 2 keeps colons inside the text; QR_CODE:J2-1001 gives format QR_CODE and text
        // J2-1001, while an entry without a colon has no second part.
        String[] formatAndText = scan.split(":", 2);
        phone.scan(BarcodeFormat.valueOf(formatAndText[0]), formatAndText[1]);
        show("scan " + scan);
        answerDialog();
      }
    }
  }

  private void answerDialog() {
    if (phone.dialog() == null) {
      return;
    }
    // The store dialog holds radio buttons and the quantity dialog an EditText, so the first child
    // tells them apart.
    boolean asksQuantity =
        ((ViewGroup) shadowOf(phone.dialog()).getView()).getChildAt(0) instanceof EditText;
    String answer = System.getProperty(asksQuantity ? "quantity" : "store");
    // Without a matching property the dialog is left open.
    if (answer != null) {
      if (asksQuantity) {
        phone.typeQuantity(answer);
      } else {
        phone.chooseStore(answer);
      }
      phone.tapOk();
      show("Ok with " + answer);
    }
  }

  private void show(String step) {
    System.out.println("== " + step);
    System.out.println("status: " + phone.text(R.id.status_view));
    Button web = (Button) phone.screen().findViewById(R.id.web_button);
    if (web.isEnabled()) {
      // Clicking reveals the target; the intent is removed so the opened list printed below shows
      // only what the step itself opened.
      web.performClick();
      phone.settle();
      System.out.println("web button: " + phone.lastOpened().getData());
      phone.opened.remove(phone.opened.size() - 1);
    }
    System.out.println("result: " + phone.text(R.id.result_title) + " / "
        + phone.text(R.id.contents_text_view));
    for (String button : phone.buttons()) {
      System.out.println("button: " + button);
    }
    AlertDialog dialog = phone.dialog();
    if (dialog != null) {
      System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
          + shadowOf(dialog).getMessage());
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    for (android.content.Intent intent : phone.opened) {
      System.out.println("opened: " + intent.toUri(0));
    }
    // Cleared so the next step prints only its own intents.
    phone.opened.clear();
  }
}
