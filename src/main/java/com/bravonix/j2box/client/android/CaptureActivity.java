/*
 * Turns each decoded scan into a ParsedResult, expanding UPC-E codes to twelve digits on the way.
 * It then picks the product or text handler and fills the result title, the contents and one
 * button per handler action. A handler that restarts the screen reaches the same instance through
 * onNewIntent, which clears the last result and lets showExtras refresh the status line and the
 * web button's target. The view fields are found once in onCreate, so onCreate must run before
 * handleDecode or onNewIntent.
 */
package com.bravonix.j2box.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravonix.j2box.Result;
import com.bravonix.j2box.client.android.result.ProductResultHandler;
import com.bravonix.j2box.client.android.result.ResultHandler;
import com.bravonix.j2box.client.android.result.TextResultHandler;
import com.bravonix.j2box.client.result.ParsedResult;
import com.bravonix.j2box.client.result.ProductParsedResult;

/**
 * The scanner screen, and the app's start. The camera's decoder hands each scan to
 * handleDecode, which shows it through its result handler. The handlers reopen this screen with
 * a status line (PDTEXT) and a shop page for the web button (PDTEXT_URL).
 */
public final class CaptureActivity extends Activity {

  /**
   * Requested together on every creation; the shopping tests show that without them a scan only
   * shows its result, with no store or quantity dialog.
   */
  private static final String[] PHONE_PERMISSIONS = {
      Manifest.permission.READ_SMS,
      Manifest.permission.READ_PHONE_NUMBERS,
      Manifest.permission.READ_PHONE_STATE,
  };

  private TextView statusView;
  private Button webButton;
  private TextView resultTitle;
  private TextView contentsView;
  private LinearLayout buttonView;
  /**
   * Shop page from the latest PDTEXT_URL extra, or null when the intent carried none, in which
   * case the web button is disabled.
   */
  private String webUrl;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.capture);
    statusView = (TextView) findViewById(R.id.status_view);
    webButton = (Button) findViewById(R.id.web_button);
    resultTitle = (TextView) findViewById(R.id.result_title);
    contentsView = (TextView) findViewById(R.id.contents_text_view);
    buttonView = (LinearLayout) findViewById(R.id.result_button_view);
    webButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only reachable with a non-null webUrl, since showExtras disables the button otherwise.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
      }
    });
    showExtras(getIntent());
    ActivityCompat.requestPermissions(this, PHONE_PERMISSIONS, 0);
  }

  /** A handler reopens the scanner: back to scanning, with its status line and shop page. */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see the reopening extras, not the launch
    // ones.
    setIntent(intent);
    // Clears the previous scan's title, contents and buttons, so only the new status line is left
    // on screen.
    resultTitle.setText(null);
    contentsView.setText(null);
    buttonView.removeAllViews();
    showExtras(intent);
  }

  private void showExtras(Intent intent) {
    String status = intent.getStringExtra("PDTEXT");
    // A missing PDTEXT falls back to the default status text, which ShoppingTest expects after a
    // failed add to cart.
    statusView.setText(status != null ? status : getString(R.string.msg_default_status));
    webUrl = intent.getStringExtra("PDTEXT_URL");
    webButton.setEnabled(webUrl != null);
  }

  /** Called with each scan that the camera's decoder reads. */
  public void handleDecode(Result rawResult) {
    // Example: EAN_8 96385074 becomes a ProductParsedResult and gets the product handler; CODE_128
    // J2-1001 stays a plain ParsedResult and gets the text handler.
    ParsedResult result = parseResult(rawResult);
    final ResultHandler handler = result instanceof ProductParsedResult
        ? new ProductResultHandler(this, result, rawResult)
        : new TextResultHandler(this, result);
    resultTitle.setText(handler.getDisplayTitle());
    contentsView.setText(result.getDisplayResult());
    // Buttons are rebuilt per scan; without this a second scan would append to the first scan's
    // row.
    buttonView.removeAllViews();
    for (int i = 0; i < handler.getButtonCount(); i++) {
      // A final copy per pass, so each listener keeps its own button's index when it runs later.
      final int index = i;
      Button button = new Button(this);
      button.setText(handler.getButtonText(i));
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          handler.handleButtonPress(index);
        }
      });
      buttonView.addView(button);
    }
  }

  /**
   * Product formats keep the scanned text as both display and normalized id, except UPC_E, whose
   * normalized id is the twelve-digit expansion; CODE_128 and QR_CODE go to default.
   */
  private static ParsedResult parseResult(Result rawResult) {
    String text = rawResult.getText();
    switch (rawResult.getBarcodeFormat()) {
      case EAN_13:
      case EAN_8:
      case UPC_A:
        return new ProductParsedResult(text, text);
      case UPC_E:
        return new ProductParsedResult(text, expandUPCE(text));
      default:
        return new ParsedResult(text);
    }
  }

  /**
   * Expands an 8-digit UPC-E code (number system, six digits, check digit) to its 12 UPC-A
   * digits. The last of the six digits tells where the zeros go.
   */
  private static String expandUPCE(String upce) {
    // Needs at least eight characters, or substring throws; anything after the eighth is ignored.
    String digits = upce.substring(1, 7);
    char last = digits.charAt(5);
    String middle;
    switch (last) {
      case '0':
      case '1':
      case '2':
        // Example 04252614: digits 425261, last 1, middle 42 + 1 + 0000 + 526 = 4210000526.
        middle = digits.substring(0, 2) + last + "0000" + digits.substring(2, 5);
        break;
      case '3':
        middle = digits.substring(0, 3) + "00000" + digits.substring(3, 5);
        break;
      case '4':
        middle = digits.substring(0, 4) + "00000" + digits.charAt(4);
        break;
      default:
        // Last digit 5 to 9, or any other character: first five digits, four zeros, then that last
        // digit; every branch yields ten characters.
        middle = digits.substring(0, 5) + "0000" + last;
        break;
    }
    // Number system, ten middle digits, original check digit: 0 + 4210000526 + 4 gives
    // 042100005264, the query the UPC-E test expects.
    return upce.charAt(0) + middle + upce.charAt(7);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Menu.FIRST is both the id given here and the id matched in onOptionsItemSelected.
    menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.menu_settings);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == Menu.FIRST) {
      startActivity(new Intent(this, PreferencesActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
