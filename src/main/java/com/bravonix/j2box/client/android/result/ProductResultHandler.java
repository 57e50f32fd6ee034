/*
 * Turns a scanned product barcode into a store shopping flow. The constructor picks a phone
 * identifier, then either shows the store picker in RDialog or starts httpTask. httpTask posts the
 * barcode through HttpPost and parses the reply into item fields. Back on the main thread it
 * either returns to CaptureActivity with a message or opens stock_Dialog. The first quantity
 * submitted there starts httpTask2, which posts the basket line through HttpPost2 using those same
 * fields, so the two posts must run in that order. The store choice, session cookie and order
 * numbers persist in the default SharedPreferences.
 */
package com.bravonix.j2box.client.android.result;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.bravonix.j2box.client.android.CaptureActivity;
import com.bravonix.j2box.client.android.R;
import com.bravonix.j2box.client.result.ParsedResult;
import com.bravonix.j2box.client.result.ProductParsedResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles product barcode results.
 */

public final class ProductResultHandler extends ResultHandler {

  /**
   * Button labels in the index order that handleButtonPress switches on: 0 is web search, 1 is
   * product search and 2 is custom search. getButtonCount drops the last one when no custom search
   * is set.
   */
  private static final int[] buttons = {
      R.string.button_web_search,
      R.string.button_product_search,
      R.string.button_custom_product_search,
  };

  /**
   * Shop page URL handed to CaptureActivity as the PDTEXT_URL extra. It is static, so every
   * instance sees the value from the latest handler. The constructor sets a store page, and
   * HttpPost replaces it with an item page when the lookup succeeds.
   */
  public static String BUTN_TEXT=null;
  /**
   * Non-null only after HttpPost parsed a non-empty item name, so httpTask.onPostExecute uses it
   * as the found-item flag.
   */
  private String R_URL=null;
  /**
   * it_name, it_code and mart_id are reset and then filled by HttpPost. HttpPost2 and stock_Dialog
   * read them back, so the lookup has to finish before the basket post.
   */
  private String it_name=null;
  private String it_code=null;
  private String mart_id=null;
  /**
   * Basket line shown on the scanner screen. httpTask2 clears it when the post fails, so only
   * successful posts are shown.
   */
  private String PDTEXT=null;
  /**
   * Stays null until the first quantity submission, so the Enter key and Ok handlers start
   * httpTask2 at most once per dialog.
   */
  private String PDTEXT2=null;
  Context mContext;
  /**
   * Caller identifier sent as pn: the line number when it is longer than six characters, otherwise
   * ANDROID_ID. It is static, so the value from the last constructor is shared.
   */
  static String myNum = null;
  /**
   * Selected store radio id, from 2 to 5, with 0 meaning no store chosen; it mirrors the RadioG
   * preference.
   */
  private int RadioG = 0;
  /**
   * Store name shown in dialog titles and saved as Reg_key. The constructor passes Reg_key to
   * HttpPost, which sends it as the at field.
   */
  String radio_t= null;
  private String box_s_name = null;
  /**
   * UNIT and PRICE are the first and fourth segments of the lookup reply and are shown in the
   * quantity dialog. PRICE is also posted as price.
   */
  private String UNIT = null;
  private String PRICE = null;
  boolean m_session = false;
  /** Set when a request to the server fails, so that the failure is not shown as a result. */
  private boolean net_error = false;
  /**
   * Order numbers taken from the second and third c_id segments of the basket reply. httpTask2
   * saves them as OR_NO_key and TM_NO_key.
   */
  private String OR_NO =null;
  private String TM_NO =null;
  SharedPreferences prefs;
  /**
   * Copy of the item name, which httpTask checks for a length greater than one.
   */
  String no_name = null;

  /**
   * Resolves myNum and loads the saved store, then either starts the barcode lookup or shows the
   * store picker. The lookup runs on an AsyncTask, so the constructor returns before the reply
   * arrives.
   */
  public ProductResultHandler(Activity activity, ParsedResult result, com.bravonix.j2box.Result rawResult) {
    super(activity, result, rawResult);
    mContext=activity;

    try {
      TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
      // The fallback is taken only when all three permissions are missing. Granting any one of
      // them lets getLine1Number run, and any exception it throws goes to the catch below, which
      // also uses ANDROID_ID.
      if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE )!= PackageManager.PERMISSION_GRANTED) {
        // Without phone permissions fall back to the device id and stop here
        myNum = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // This return ends the constructor, so on this path prefs, the lookup or store dialog and
        // the cookie restore below do not run.
        return;
      } else {
        String telNumber = tMgr.getLine1Number();
        // A null number, or one of six characters or fewer, is treated as unusable; for example
        // "12345" falls back to ANDROID_ID.
        if (telNumber != null && telNumber.length() > 6) {
          myNum = telNumber;
        } else {
          myNum = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
      }
    } catch(Exception se) {
      myNum = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    prefs = PreferenceManager.getDefaultSharedPreferences(mContext);


    // A stored 0 means no store has been chosen yet, which leaves RadioG at its default of 0.
    if(getRadioG(mContext) != 0 ) {
      RadioG=getRadioG(mContext);
    }
    if( getReg_key(mContext) != null ) {
      radio_t = getReg_key(mContext);
    }

    // A present Reg_key means a store was chosen earlier. The barcode text, the store name and
    // "AR" become the b_code, at and ar form fields in HttpPost.
    if( getReg_key(mContext) != null ) {
      if( result.toString() != null) {

        new httpTask().execute(result.toString(), getReg_key(mContext), "AR");
      }


      BUTN_TEXT = "https://shop.example/app/app_shop.php?mob=mob&pref="+getReg_key(mContext)+"&pn="+myNum;
    } else {
      // No store chosen yet: ask the user to pick one
      RDialog("str");
    }
    Log.e("ProductResultHandler", "웹전송 com.oh.j2box.client.android.result.ProductResultHandler 비번 설정은 웹에서 pref 값으로 받기");
    Log.e("ProductResultHandler", result.toString() + "@@@@@@@@@@"
            +rawResult.getBarcodeFormat().toString()+" / getReg_key="+getReg_key(mContext));
    // Restores the session cookie saved by saveCookie, so HttpPost2 can send it during this scan.
    if( getCOO_key(mContext) != null ) {
      cookieString = getCOO_key(mContext);
    }
  }
  /**
   * Shows the store picker with four radio buttons whose view ids, 2 to 5, double as the stored
   * RadioG value. Ok saves the choice and relaunches CaptureActivity; Cancel only dismisses the
   * dialog.
   */
  public void RDialog(String s) {
    AlertDialog.Builder b = new AlertDialog.Builder(mContext);
    b.setTitle("스캔쇼핑 매장 선택");
    b.setMessage("쇼핑할 매장을 지정해 주세요.");


    LinearLayout layout = new LinearLayout(mContext);
    layout.setOrientation(LinearLayout.VERTICAL);

    final RadioButton radio2 = new RadioButton(mContext);
    radio2.setId(2);
    radio2.setText("창원");
    if( RadioG == 2 ) radio2.setTextColor(Color.RED);

    final RadioButton radio3 = new RadioButton(mContext);
    radio3.setId(3);
    radio3.setText("장유");
    if( RadioG == 3  ) radio3.setTextColor(Color.RED);

    final RadioButton radio4 = new RadioButton(mContext);
    radio4.setId(4);
    radio4.setText("김해");
    if( RadioG == 4 ) radio4.setTextColor(Color.RED);

    final RadioButton radio5 = new RadioButton(mContext);
    radio5.setId(5);
    radio5.setText("마산");
    if( RadioG == 5 ) radio5.setTextColor(Color.RED);

    final RadioGroup radioGroup = new RadioGroup(mContext);
    radioGroup.addView(radio2);
    radioGroup.addView(radio3);
    radioGroup.addView(radio4);
    radioGroup.addView(radio5);
    // check(-1) clears the group, so with no saved store nothing is preselected.
    radioGroup.check(RadioG == 0 ? -1 : RadioG);
    radioGroup.setOrientation(RadioGroup.HORIZONTAL);


    layout.addView(radioGroup);

    // Keeps only the checked button red and turns the others white.
    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (i == 2) {
          radio2.setTextColor(Color.RED);
          radio3.setTextColor(Color.WHITE);
          radio4.setTextColor(Color.WHITE);
          radio5.setTextColor(Color.WHITE);
        } else if (i == 3) {
          radio2.setTextColor(Color.WHITE);
          radio3.setTextColor(Color.RED);
          radio4.setTextColor(Color.WHITE);
          radio5.setTextColor(Color.WHITE);
        } else if (i == 4) {
          radio2.setTextColor(Color.WHITE);
          radio3.setTextColor(Color.WHITE);
          radio4.setTextColor(Color.RED);
          radio5.setTextColor(Color.WHITE);
        } else if (i == 5) {
          radio2.setTextColor(Color.WHITE);
          radio3.setTextColor(Color.WHITE);
          radio4.setTextColor(Color.WHITE);
          radio5.setTextColor(Color.RED);
        }
      }
    });


    b.setView(layout);



    b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {


        // getCheckedRadioButtonId returns -1 when nothing is checked. In that case none of the
        // branches below match, radio_t keeps its earlier value and -1 is stored as RadioG.
        RadioG=radioGroup.getCheckedRadioButtonId();
        if(RadioG == 2) {
          radio_t = "창원점";
        }
        if(RadioG == 3) {
          radio_t = "장유점";
        }
        if(RadioG == 4) {
          radio_t = "김해점";
        }
        if(RadioG == 5) {
          radio_t = "마산점";
        }

        RadioG = radioGroup.getCheckedRadioButtonId();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RadioG", RadioG);
        // SharedPreferences treats a null value as removing the key. A still-null radio_t
        // therefore leaves Reg_key unset, and the next scan shows this dialog again.
        editor.putString("Reg_key",radio_t);
        editor.commit();

        Intent mainIntent = new Intent(mContext, CaptureActivity.class);
        // SINGLE_TOP reuses a CaptureActivity already on top instead of stacking a new one, so
        // scanning resumes with the saved store.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(mainIntent);
      }
    });



    b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    b.show();

  }
  /**
   * These static getters read the default SharedPreferences on each call, so they see values
   * committed by any instance. A missing key gives null, or 0 for RadioG.
   */
  public static String getReg_key(Context cxt){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
    return pref.getString("Reg_key",null);
  }

  public static int getRadioG(Context cxt){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
    return pref.getInt("RadioG", 0);
  }

  public static String getCOO_key(Context cxt){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
    return pref.getString("COO_key",null);
  }

  public static String getOR_NO_key(Context cxt){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
    return pref.getString("OR_NO_key",null);
  }

  public static String getTM_NO_key(Context cxt){
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt);
    return pref.getString("TM_NO_key",null);
  }

  /**
   * URL-encodes a form value as UTF-8; for example "a b&c" becomes "a+b%26c". String.valueOf turns
   * null into the text "null". The catch returns the raw text and is reached only if the charset
   * is unsupported.
   */
  private static String formValue(String value) {
    String text = String.valueOf(value);
    try {
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return text;
    }
  }

  /**
   * Blocking POST to the barcode lookup page, run from httpTask's background thread. It fills the
   * item fields from the reply and sets net_error on any failure other than a malformed URL.
   */
  public void HttpPost(String it_code, String mart_id, String ar) {
    URL url;
    HttpURLConnection connection = null;
    final String serverUrl = "https://shop.example/app/barcode_scan.php";
    String myResult;
    try {
      url = new URL(serverUrl);
      connection = (HttpURLConnection)url.openConnection();
      connection.setDefaultUseCaches(false);
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
      // The body takes the form b_code=...&at=...&mode=SHOP&ar=..., with the three caller values
      // URL-encoded.
      StringBuffer buffer = new StringBuffer();
      buffer.append("b_code").append("=").append(formValue(it_code)).append("&");
      buffer.append("at").append("=").append(formValue(mart_id)).append("&");
      buffer.append("mode").append("=").append("SHOP").append("&");
      buffer.append("ar").append("=").append(formValue(ar));

      OutputStreamWriter outStream = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
      PrintWriter writer = new PrintWriter(outStream);
      writer.write(buffer.toString());
      writer.flush();
      InputStreamReader tmp = new InputStreamReader(connection.getInputStream(), "UTF-8");
      BufferedReader reader = new BufferedReader(tmp);
      StringBuilder builder = new StringBuilder();
      String str;

      while((str = reader.readLine()) != null) builder.append(str+"\n");
      // Each line gets a trailing "\n", so the last reply segment carries it; for example a reply
      // ending in "##b_name1200" yields "1200\n".
      myResult = builder.toString();

      Log.e("connect", "바코드 넘버 = "+it_code);
      Log.w("Result@@@@@@@@@", myResult);
      boolean containsBname = false;
      try { containsBname = myResult.contains("##b_name"); } catch (NullPointerException e) { }
      String m_item=null;
      String m_item2=null;
      // split treats ##b_name as a pattern with no special characters. For the reply
      // "EA##b_nameMilk##b_name@BOX@##b_name1200" the segments are "EA", "Milk", "@BOX@" and
      // "1200\n", read as UNIT, name, box flag and PRICE.
      if(containsBname) {
        try { m_item=myResult.split("##b_name")[1]; }
        catch (ArrayIndexOutOfBoundsException e) {  }
      }
      // Cleared before parsing, so a reply without a name leaves R_URL null and httpTask shows the
      // not-registered message.
      R_URL = null;
      it_name = null;
      this.it_code = null;
      this.mart_id = null;


      if(containsBname) {
        if (m_item != null && !m_item.equals("")) {
          // Item page URL carrying the phone id. A non-null value here is what marks the lookup as
          // found.
          R_URL = "https://shop.example/app/app_spda_update.php?it_name=" + formValue(m_item) + "&it_code=" + formValue(it_code) + "&mob=mob" + "&mart_id=" + formValue(mart_id) + "&pn=" + formValue(myNum);
          it_name = m_item;
          no_name = m_item;
          // The this. prefix is needed because the parameters it_code and mart_id shadow the
          // fields of the same names.
          this.it_code = it_code;
          this.mart_id = mart_id;

          BUTN_TEXT = "https://shop.example/app/app_spda.php?m_item_title=" + formValue(it_name) + "&m_item_code2=" + formValue(this.it_code) + "&mob=mob&pref=" + formValue(this.mart_id) + "&pn=" + formValue(myNum);

          try { m_item2=myResult.split("##b_name")[2]; }
          catch (ArrayIndexOutOfBoundsException e) {  }


          boolean box_ok = false;
          // A reply with fewer than three segments leaves m_item2 null. The NullPointerException
          // is caught and box_ok stays false.
          try { box_ok = m_item2.contains("@BOX@"); } catch (NullPointerException e) { }
          if(box_ok) {
            if (m_item2!=null) {
              box_s_name = "BOX";
            }
          }

          try { UNIT=myResult.split("##b_name")[0]; }
          catch (ArrayIndexOutOfBoundsException e) { UNIT=null; }

          // With only three segments PRICE stays null, which sends httpTask to the not-registered
          // branch even though a name was found.
          try { PRICE=myResult.split("##b_name")[3]; }
          catch (ArrayIndexOutOfBoundsException e) { PRICE=null; }

          Log.w("##box_s_name#######Result", box_s_name+" / "+this.mart_id+" PRICE= "+PRICE);
        }
      }
    } catch(MalformedURLException e) { }
    catch(Exception e) { net_error = true; }
    finally { if (connection != null) connection.disconnect(); }

  }

  /**
   * Session cookie shared by all instances. The constructor restores it from COO_key, and
   * HttpPost2 sends it both as the Cookie header and as session_id.
   */
  static String cookieString=null;
  /**
   * Joins every Set-Cookie value back to back with no separator, keeps the result in cookieString
   * and commits it as COO_key. A reply without Set-Cookie leaves the previous cookie in place.
   */
  public void saveCookie(HttpURLConnection conn) {
    Map<String, List<String>> headerFields = conn.getHeaderFields();
    if (headerFields.containsKey("Set-Cookie")) {
      List<String> cookiesHeader = headerFields.get("Set-Cookie");
      String cookies = null;
      for (int i = 0; i < cookiesHeader.size(); i++) {
        cookies += cookiesHeader.get(i);
      }
      // concatenating onto null leaves a "null" prefix, strip it
      cookieString = cookies.replace("null", "");

      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("COO_key", cookieString);
      editor.commit();
    }
  }
  /**
   * Blocking POST of one basket line, run from httpTask2. The item name, code, price and store
   * come from the fields HttpPost filled, and the first argument is the quantity, sent as it_gego.
   */
  public void HttpPost2(String it_gego, String mart_id, String ar) {
    URL url;
    HttpURLConnection connection = null;
    final String serverUrl = "https://shop.example/app/app_shop_update.php";
    String myResult2;
    try {
      url = new URL(serverUrl);
      connection = (HttpURLConnection)url.openConnection();
      connection.setDefaultUseCaches(false);
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

      // This is for Cookie
      if(cookieString != null) {
        // The header is added only when a cookie exists. On a first post without a cookie,
        // session_id goes out as the encoded text "null".
        connection.setRequestProperty("Cookie", cookieString);
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append("it_name").append("=").append(formValue(it_name)).append("&");
      buffer.append("it_code").append("=").append(formValue(it_code)).append("&");
      buffer.append("mob").append("=").append("mob").append("&");
      buffer.append("pn").append("=").append(formValue(myNum)).append("&");
      buffer.append("it_gego").append("=").append(formValue(it_gego)).append("&");
      buffer.append("price").append("=").append(formValue(PRICE)).append("&");
      buffer.append("session_id").append("=").append(formValue(cookieString)).append("&");
      buffer.append("mart_id").append("=").append(formValue(this.mart_id));

      OutputStreamWriter outStream = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
      PrintWriter writer = new PrintWriter(outStream);
      writer.write(buffer.toString());
      writer.flush();
      InputStreamReader tmp = new InputStreamReader(connection.getInputStream(), "UTF-8");
      BufferedReader reader = new BufferedReader(tmp);
      StringBuilder builder = new StringBuilder();
      String str;

      while((str = reader.readLine()) != null) builder.append(str+"\n");
      myResult2 = builder.toString();
      // Called after the whole body has been read. If the connection fails earlier this call is
      // skipped, and the old cookie is kept.
      saveCookie(connection);

      boolean containsC_id = false;
      try { containsC_id = myResult2.contains("c_id"); } catch (NullPointerException e) { }
      String or_no=null;
      String tm_no=null;
      if(containsC_id) {
        // For example the reply "okc_id123c_id45" gives OR_NO "123" and TM_NO "45\n", including
        // the trailing newline. A reply without c_id clears both.
        try { or_no=myResult2.split("c_id")[1]; }
        catch (ArrayIndexOutOfBoundsException e) { or_no=null; }
        try { tm_no=myResult2.split("c_id")[2]; }
        catch (ArrayIndexOutOfBoundsException e) { tm_no=null; }
        OR_NO = or_no;
        TM_NO = tm_no;

      } else {
        OR_NO = null;
        TM_NO = null;
      }
    } catch(MalformedURLException e) { }
    catch(Exception e) { net_error = true; }
    finally { if (connection != null) connection.disconnect(); }

  }
  /**
   * Asks for the basket quantity of the found item. The first submission, by Ok or by Enter,
   * starts httpTask2; Cancel returns to the scanner with the item page URL.
   */
  public void stock_Dialog(String c_code) {

    AlertDialog.Builder b = new AlertDialog.Builder(mContext);
    b.setTitle(radio_t + " - " +it_code);
    b.setMessage(it_name + "\n:"+ UNIT +"\n:"+ PRICE +"\n\n장바구니 담을 수량 입력\n장바구니 담고 \"주문하기\" 필수");


    LinearLayout layout = new LinearLayout(mContext);
    layout.setOrientation(LinearLayout.VERTICAL);

    final EditText quantityBox = new EditText(mContext);
    quantityBox.setHint("장바구니 담을 수량");
    quantityBox.setLines(1);
    // Only the numeric keyboard is offered, but nothing rejects an empty entry, which is posted as
    // an empty it_gego.
    quantityBox.setInputType(InputType.TYPE_CLASS_NUMBER);
    layout.addView(quantityBox);


    b.setView(layout);



    b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // 키보드 내리기
        InputMethodManager imm;
        imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(quantityBox.getWindowToken(), 0);


        String quantity = quantityBox.getText().toString();

        //메인에 출력된 내용 저장하기
        PDTEXT = radio_t + " - " +it_code+"\n"+it_name+"\n장바구니 수량: "+quantity;

        // PDTEXT2 is null only on the first submission, so pressing Ok after Enter does not post
        // the line twice.
        if(PDTEXT2 == null) {
          new httpTask2().execute(quantity, "etc", "etc");
        }
        PDTEXT2 = radio_t + " - " +it_code+"\n"+it_name+"\n장바구니 수량: "+quantity;

      }
    });

    b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // 키보드 내리기
        InputMethodManager imm;
        imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(quantityBox.getWindowToken(), 0);

        Intent mainIntent = new Intent(mContext, CaptureActivity.class);
        mainIntent.putExtra("PDTEXT_URL", BUTN_TEXT);
        // CLEAR_TOP brings back an existing CaptureActivity in the task and drops the activities
        // above it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(mainIntent);

        dialog.dismiss();


      }
    });


    // onKey fires for both key down and key up. The PDTEXT2 test in the condition lets only the
    // first Enter event post.
    b.setOnKeyListener(new DialogInterface.OnKeyListener() {

      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_ENTER && PDTEXT2 == null) {
          // 키보드 내리기
          InputMethodManager imm;
          imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(quantityBox.getWindowToken(), 0);


          String quantity = quantityBox.getText().toString();

          //메인에 출력된 내용 저장하기
          PDTEXT = radio_t + " - " +it_code+"\n"+it_name+"\n장바구니 수량: "+quantity;

          if(PDTEXT2 == null) {
            new httpTask2().execute(quantity, "etc", "etc");
          }
          PDTEXT2 = radio_t + " - " +it_code+"\n"+it_name+"\n장바구니 수량: "+quantity;
        }
        // Returning false leaves the key event to the dialog's normal handling.
        return false;
      }

    });

    b.show();
    // Focus and a forced soft keyboard let the quantity be typed at once; every dialog handler
    // hides the keyboard again.
    quantityBox.requestFocus();
    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

  }
  /**
   * Runs HttpPost off the main thread. Back on the main thread, it chooses an outcome from the
   * fields HttpPost filled.
   */
  private class httpTask extends AsyncTask<String, Void, Void> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
    @Override
    protected Void doInBackground(String... params) {
      HttpPost(params[0],params[1],params[2]);
      return null;
    }
    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

        // An item literally named "BOX" plays the box sound and returns to the scanner with a BOX
        // extra instead of asking for a quantity.
        if( R_URL != null && it_name != null && it_name.equals("BOX")) {
          mPlayer_start();
          Intent mainIntent = new Intent(mContext, CaptureActivity.class);
          mainIntent.putExtra("PDTEXT", it_name+" 상품입니다.");
          mainIntent.putExtra("BOX", "BOX");
          mainIntent.putExtra("PDTEXT_URL", BUTN_TEXT);
          // Within this class, OR_NO and TM_NO are written only by HttpPost2, which runs later
          // from the quantity dialog.
          mainIntent.putExtra("OR_NO", OR_NO);
          mainIntent.putExtra("TM_NO", TM_NO);
          mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          mContext.startActivity(mainIntent);
        } else if( R_URL != null && PRICE != null && it_name != null) {

          // no_name equals it_name at this point, so a one-character name such as "X" is handled
          // as not registered.
          if(no_name.length() > 1) {
            // 스캔쇼핑 수량 받기창 팝업
            if(box_s_name != null){
              mPlayer_start();
            }
            stock_Dialog(it_code);
          } else {
            mPlayer_start2();
            Toast.makeText(mContext.getApplicationContext(), "등록된 상품이 아닙니다.", Toast.LENGTH_LONG).show();
            Intent mainIntent = new Intent(mContext, CaptureActivity.class);
            mainIntent.putExtra("PDTEXT_URL", BUTN_TEXT);
            mainIntent.putExtra("OR_NO", OR_NO);
            mainIntent.putExtra("TM_NO", TM_NO);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(mainIntent);
          }
        } else {
          //!!!!! 토스트 메시지
          Toast.makeText(mContext.getApplicationContext(), net_error ? "서버에 연결하지 못했습니다." : "등록된 상품이 아닙니다.", Toast.LENGTH_LONG).show();
          // This branch covers a reply with no parsed name, a missing PRICE or a failed
          // connection. The toast above uses net_error to tell a connection failure apart from an
          // unknown barcode.
          Intent mainIntent = new Intent(mContext, CaptureActivity.class);
          mainIntent.putExtra("PDTEXT_URL", BUTN_TEXT);
          mainIntent.putExtra("OR_NO", OR_NO);
          mainIntent.putExtra("TM_NO", TM_NO);
          mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          mContext.startActivity(mainIntent);

        }

    }
  }


  /**
   * Runs HttpPost2 off the main thread with the quantity. It then returns to CaptureActivity with
   * the order numbers and, after a successful post, the basket text.
   */
  private class httpTask2 extends AsyncTask<String, Void, Void> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }
    @Override
    protected Void doInBackground(String... params) {
      HttpPost2(params[0],params[1],params[2]);
      return null;
    }
    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

          // Saved after every basket post that reached the server so getOR_NO_key and
          // getTM_NO_key can read the numbers on later scans. A failed post keeps the saved ones
          // and returns to the scanner without the basket line.
          if(net_error) {
            Toast.makeText(mContext.getApplicationContext(), "장바구니에 담지 못했습니다.", Toast.LENGTH_LONG).show();
            PDTEXT = null;
          } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("OR_NO_key", OR_NO);
            editor.putString("TM_NO_key", TM_NO);
            editor.commit();
          }

          // PDTEXT is set by the dialog handlers before this task starts, so the first branch is
          // the usual one; a failed post takes the second.
          if(PDTEXT != null) {
            Intent mainIntent = new Intent(mContext, CaptureActivity.class);
            mainIntent.putExtra("PDTEXT",  PDTEXT);
            mainIntent.putExtra("PDTEXT_URL", BUTN_TEXT);
            mainIntent.putExtra("OR_NO", OR_NO);
            mainIntent.putExtra("TM_NO", TM_NO);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(mainIntent);
          } else {
            Intent mainIntent = new Intent(mContext, CaptureActivity.class);
            mainIntent.putExtra("PDTEXT_URL", BUTN_TEXT);
            mainIntent.putExtra("OR_NO", OR_NO);
            mainIntent.putExtra("TM_NO", TM_NO);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(mainIntent);
          }
    }
  }
  /**
   * Plays the box sound on a new thread. create returns null when no player can be built, and the
   * player is released once the sound finishes.
   */
  public void mPlayer_start() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final MediaPlayer mp = MediaPlayer.create(mContext, R.raw.box_mp);
        if (mp == null) return;
        // The method reference calls release on the finished player itself.
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
      }
    }).start();

  }

  /**
   * Same as mPlayer_start, but with the not-registered sound.
   */
  public void mPlayer_start2() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final MediaPlayer mp = MediaPlayer.create(mContext, R.raw.xx_mp);
        if (mp == null) return;
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
      }
    }).start();

  }

  /**
   * Opens a URL and prefers Chrome. It resolves VIEW handlers for text/html and looks only at the
   * first one. If that handler's class name contains "chrome" it is launched directly; otherwise a
   * VIEW intent bound to the Chrome package is sent. When no handler resolves, nothing is started.
   */
  private void browserIntent(String url) {
    boolean chrome_ok = false;
    Uri uriUrl = Uri.parse(url);
    Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
    intentBrowser.setDataAndType(uriUrl, "text/html");

    PackageManager manager = mContext.getPackageManager();
    Iterator<ResolveInfo> infos = manager.queryIntentActivities(intentBrowser, 0).iterator();
      // only the first matching activity is used
      if(infos.hasNext()){
          ResolveInfo info = infos.next();
          String activityName = info.activityInfo.name;
          try {
            chrome_ok = activityName.contains("chrome");

            Log.d("TAG", "activityName = " + activityName + "chrome_ok=" + chrome_ok);
          } catch(NullPointerException e) {
            // Reached when the activity name is null. The Play Store page opens and chrome_ok
            // stays false, so the Chrome-bound intent below is still tried.
            String url_1 = "https://play.google.com/store/apps/details?id=com.android.chrome"; //주소 스트링 만들고
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_1)));
            Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
          }
            if(chrome_ok){
                  Intent intent = manager.getLaunchIntentForPackage(info.activityInfo.packageName);
                  ComponentName cn = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                  intent.setAction(Intent.ACTION_VIEW);
                  intent.addCategory(Intent.CATEGORY_BROWSABLE);
                  // Setting the component sends the launch to exactly the resolved Chrome
                  // activity, with the URL as its data.
                  intent.setComponent(cn);

                  try {
                     intent.setData(uriUrl); //데이터 입력
                     mContext.startActivity(intent);
                    Log.w("TAG", "chrome startActivity");
                  } catch(ActivityNotFoundException e) {
                    String url_1 = "https://play.google.com/store/apps/details?id=com.android.chrome"; //주소 스트링 만들고
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_1)));
                    Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
                  }
            }else {

                  String targetPkg = "com.android.chrome";  //크롬패키지명
                  Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                  intent.setPackage(targetPkg);
                  mContext.startActivity(intent);
            }
      }
      System.gc();//사용가비지컬렉션작동
  }//브라우저실행

  @Override
  public int getButtonCount() {
    // Returns three buttons when a custom search URL is configured, otherwise two, which hides
    // index 2.
    return hasCustomProductSearch() ? buttons.length : buttons.length - 1;
  }

  @Override
  public int getButtonText(int index) {
    return buttons[index];
  }

  @Override
  public void handleButtonPress(final int index) {
    // The action runs from the listener passed to showNotOurResults. The final index captured here
    // tells the listener which button was pressed, and each search uses the normalized product id.
    showNotOurResults(index, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        ProductParsedResult productResult = (ProductParsedResult) getResult();
        switch (index) {
          case 0:
            webSearch(productResult.getNormalizedProductID());
            break;
          case 1:
            openProductSearch(productResult.getNormalizedProductID());
            break;
          case 2:
            openURL(fillInCustomSearchURL(productResult.getNormalizedProductID()));
            break;
        }
      }
    });
  }

  @Override
  public int getDisplayTitle() {
    return R.string.result_product;
  }
}
