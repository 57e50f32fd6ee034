/*
 * Looks up a scanned code on a shop server and lets the user put the item in a server-side cart.
 * The constructor picks a device number, loads the saved store choice, and either starts httpTask
 * or opens the store-choice dialog. httpTask posts the code in the background and parses the reply
 * into shared fields, then on the UI thread plays a sound, opens stock_Dialog or returns to
 * CaptureActivity. stock_Dialog reads a quantity and starts httpTask2, which posts the fields set
 * by the lookup, saves the returned order numbers in default SharedPreferences and relaunches
 * CaptureActivity with extras.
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public final class TextResultHandler extends ResultHandler {
    /**
     * Button label resources in display order; handleButtonPress maps each index to this same
     * order, so the two must change together.
     */
    private static final int[] buttons = { R.string.button_web_search, R.string.button_share_by_email, R.string.button_share_by_sms,R.string.button_custom_product_search};
    /**
     * Public and static, so every handler instance shares one value; it is passed to
     * CaptureActivity as the PDTEXT_URL extra.
     */
    public static String BUTN_TEXT=null;
    /**
     * The activity that made this handler.
     */
    Context mContext;
    /**
     * Device number sent to the server: the line-1 phone number when usable, otherwise ANDROID_ID.
     * It is static, so a later handler overwrites it for all instances.
     */
    static String myNum;
    /**
     * Session cookie text sent by HttpPost2 and written by saveCookie. It is static and shared
     * across handler instances.
     */
    static String cookieString=null;
    private String R_URL =null;
    private String it_name =null;
    private String it_code =null;
    private String mart_id =null;
    private String PDTEXT = null;
    private String PDTEXT2 = null;
    /**
     * Saved store id. 0 means no store has been chosen; 2 to 5 match the radio button ids set in
     * RDialog.
     */
    private int RadioG =0;
    /**
     * Store name saved under Reg_key. It also becomes the mart_id sent in the lookup and appears
     * in the stock dialog title.
     */
    String  radio_t=null;
    private String box_s_name=null;
    private String UNIT = null;
    private String PRICE= null;
    /**
     * Default SharedPreferences holding Reg_key, RadioG, COO_key, OR_NO_key and TM_NO_key.
     */
    SharedPreferences prefs;
    boolean m_session=false;
    /** Set when a request to the server fails, so that the failure is not shown as a result. */
    private boolean net_error=false;
    /**
     * Order numbers parsed from the cart-post reply and forwarded to CaptureActivity as extras.
     */
    private String OR_NO=null;
    private String TM_NO = null;
    String no_name = null;


    public TextResultHandler(Activity activity, ParsedResult result) {
        super(activity, result);
        mContext = activity;

        try {
            // The fallback applies only when all three phone permissions are denied; if any one is
            // granted, getLine1Number is tried.
            TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext,Manifest.permission.READ_PHONE_NUMBERS)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(mContext,Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED
                    ){
                myNum = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Returning here ends the constructor early, so prefs, the store fields, the
                // lookup task and the cookie load are all skipped.
                return;
            } else {
                String tmpPhoneNumber = telManager.getLine1Number();
                // A number of 6 characters or fewer, or a null one, is not used and ANDROID_ID is
                // taken instead. For example, "12345" falls back.
                if(tmpPhoneNumber!=null&&tmpPhoneNumber.length()>6){
                    myNum = tmpPhoneNumber;
                }else{
                    myNum = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }

        }catch (Exception e){
            myNum = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        //저장된 매장 선택값 불러오기
        if(this.getRadioG(mContext)!=0) {
            RadioG = this.getRadioG(mContext);
        }

        if(this.getReg_key(mContext)!=null) {
            radio_t = this.getReg_key(mContext);
        }

        // A saved store name is required for the lookup. With one, the scanned text, the store
        // name and "AR" go to httpTask; without one, the store dialog opens and no lookup runs.
        if(this.getReg_key(mContext)!=null) {
            if(result.toString()!=null)
                new httpTask().execute(result.toString(), this.getReg_key(mContext),"AR");
            BUTN_TEXT = "https://store.example/app/app_shop.php?mob=mob&pref="+this.getReg_key(mContext)+"&pn="+myNum;
        }else{
            RDialog("str");
        }
        Log.e("TextResultHandler", "웹전송 com.oh.j2box.client.android.result.TextResultHandler 비번 설정은 웹에서 pref 값으로 받기");
        Log.e("TextResultHandler", result.toString()+"@@@@@@@@@@ / getReg_key="+this.getReg_key(mContext));
        //쿠키값 불러오기
        if(this.getCOO_key(mContext)!=null) {
            cookieString =this.getCOO_key(mContext);
        }

    }



    /**
     * hasCustomProductSearch comes from ResultHandler. When it is false, the last entry (custom
     * product search) is left out, so index 3 is never offered.
     */
    @Override
    public int getButtonCount() {
        return hasCustomProductSearch() ? buttons.length : buttons.length - 1;
    }

    @Override
    public int getButtonText(int index) {
        return buttons[index];
    }

    @Override
    public void handleButtonPress(int index) {
        String text = getResult().getDisplayResult();
        switch (index) {
            case 0:
                webSearch(text);
                break;
            case 1:
                shareByEmail(text);
                break;
            case 2:
                shareBySMS(text);
                break;
            case 3:
                openURL(fillInCustomSearchURL(text));
                break;
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_text;
    }


    /**
     * Builds the store-choice dialog. Its radio button ids 2 to 5 double as the RadioG values that
     * are saved.
     */
    public void RDialog(final String str){
        final RadioGroup radioGroup;
        final RadioButton radio2,radio3,radio4,radio5;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle("스캔쇼핑 매장 선택");
        builder.setMessage("쇼핑할 매장을 지정해 주세요.");

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        radio2 =  new RadioButton(mContext);
        radio2.setId(2);
        radio2.setText("창원");
        if(RadioG==2)radio2.setTextColor(Color.RED);

        radio3 =  new RadioButton(mContext);
        radio3.setId(3);
        radio3.setText("장유");
        if(RadioG==3)radio3.setTextColor(Color.RED);

        radio4 =  new RadioButton(mContext);
        radio4.setId(4);
        radio4.setText("김해");
        if(RadioG==4)radio4.setTextColor(Color.RED);

        radio5 =  new RadioButton(mContext);
        radio5.setId(5);
        radio5.setText("마산");
        if(RadioG==5)radio5.setTextColor(Color.RED);


        // RadioGroup을 만들고 RadioButton들을 RadioGroup에 넣습니다.
        // 또한 orientation은 horizontal입니다.
        radioGroup =  new RadioGroup(mContext);
        radioGroup.addView(radio2);
        radioGroup.addView(radio3);
        radioGroup.addView(radio4);
        radioGroup.addView(radio5);
        // A RadioG of 0 maps to -1, which clears the selection, so no button is preselected before
        // a store is saved.
        radioGroup.check(RadioG == 0 ? -1 : RadioG);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        layout.addView(radioGroup);

        // RadioGroup 체크 변화에 따라 선택된 radioButton 글자색을 변경합니다.
        radioGroup.setOnCheckedChangeListener ( new RadioGroup.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged (RadioGroup group, int checkedId ) {
                if (checkedId == radio2.getId())
                {
                    radio2.setTextColor(Color.RED);
                    radio3.setTextColor(Color.WHITE);
                    radio4.setTextColor(Color.WHITE);
                    radio5.setTextColor(Color.WHITE);
                }
                else if (checkedId == radio3.getId())
                {
                    radio2.setTextColor(Color.WHITE);
                    radio3.setTextColor(Color.RED);
                    radio4.setTextColor(Color.WHITE);
                    radio5.setTextColor(Color.WHITE);
                }
                else if (checkedId == radio4.getId())
                {
                    radio2.setTextColor(Color.WHITE);
                    radio3.setTextColor(Color.WHITE);
                    radio4.setTextColor(Color.RED);
                    radio5.setTextColor(Color.WHITE);
                }
                else if (checkedId == radio5.getId())
                {
                    radio2.setTextColor(Color.WHITE);
                    radio3.setTextColor(Color.WHITE);
                    radio4.setTextColor(Color.WHITE);
                    radio5.setTextColor(Color.RED);
                }
            }
        });

        builder.setView(layout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // With nothing checked this returns -1. None of the ifs below match, so radio_t
                // keeps its earlier value while -1 is saved as RadioG.
                RadioG = radioGroup.getCheckedRadioButtonId();
                if(RadioG==2)radio_t = "창원점";
                if(RadioG==3)radio_t = "장유점";
                if(RadioG==4)radio_t = "김해점";
                if(RadioG==5)radio_t = "마산점";
                RadioG = radioGroup.getCheckedRadioButtonId();
                // saving the values in pref
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("RadioG", RadioG);
                editor.putString("Reg_key", radio_t);
                // commit writes synchronously, so the next handler created after the relaunch
                // reads the new store from prefs.
                editor.commit(); // commit changes
                Intent intent  = new Intent(mContext, CaptureActivity.class);
                // SINGLE_TOP reuses CaptureActivity when it is already on top, returning the user
                // to scanning.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()	{
            public void onClick(DialogInterface dialog, int whichButton){
                dialog.dismiss();
            }
        });
        builder.show();

    }


    //프레퍼런스에 저장된 값의 읽기
    public static String getReg_key(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString("Reg_key", null);
    }

    public static int getRadioG(Context c){
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getInt("RadioG", 0);
    }

    /**
     * Written only by saveCookie after a cart post; null before the first one.
     */
    public static String getCOO_key(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString("COO_key", null);
    }

    public static String getOR_NO_key(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString("OR_NO_key", null);
    }

    public static String getTM_NO_key(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString("TM_NO_key", null);
    }

    /**
     * String.valueOf turns null into the text "null", so a null field is sent as that word rather
     * than throwing.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Runs on the AsyncTask worker thread. It fills R_URL, it_name, it_code, mart_id, UNIT, PRICE
     * and box_s_name for httpTask.onPostExecute to read.
     */
    public void HttpPost(final String it_code, final String mart_id,final String ar) {

        // Any network or parsing exception is caught below and sets net_error; onPostExecute then
        // sees whatever fields are still null and tells that the server was not reached.
        HttpURLConnection conn = null;
        try{
            URL url = new URL("https://store.example/app/barcode_j2mart.php");

            conn = (HttpURLConnection) url.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            StringBuffer buffer = new StringBuffer();
            // Example body for code 880123 at store S: b_code=880123&at=S&mode=SHOP&ar=AR, with
            // the values URL-encoded.
            buffer.append("b_code").append("=").append(encode(it_code)).append("&");
            buffer.append("at").append("=").append(encode(mart_id)).append("&");
            buffer.append("mode").append("=").append("SHOP").append("&");
            buffer.append("ar").append("=").append(encode(ar));

            OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            PrintWriter writer = new PrintWriter(outStream);
            writer.write(buffer.toString());
            writer.flush();

            InputStreamReader tmp = new InputStreamReader(conn.getInputStream(), "UTF-8");

            BufferedReader reader = new BufferedReader(tmp);
            StringBuilder builder = new StringBuilder();

            String str;
            while ((str = reader.readLine()) != null) {
                // A newline is appended after every line, so the last reply segment ends with
                // "\n".
                builder.append(str + "\n");
            }
            String myResult = builder.toString();

            Log.e("connect", "바코드 넘버 = " + it_code);
            Log.w("Result@@@@@@@@@", myResult);
            boolean containsBname;
            try{ containsBname = myResult.contains("##b_name"); }catch(NullPointerException e){containsBname=false;}

            String b_name="";
            if(containsBname){
                // The reply is split on ##b_name. For
                // "EA##b_nameApple##b_name@BOX@##b_name1200\n", segment 0 is the unit EA, 1 is the
                // name Apple, 2 holds the box flag, and 3 is the price "1200\n".
                try{  b_name=myResult.split("##b_name")[1];}catch(ArrayIndexOutOfBoundsException e){ b_name=null; }
            }

            // These are cleared before the name check, so a reply without a name leaves R_URL
            // null. onPostExecute then takes its last branch.
            R_URL=null;
            it_name=null;
            this.it_code=null;
            this.mart_id=null;

            // Only a non-empty name sets R_URL and the item fields, and replaces BUTN_TEXT with
            // the item page link that CaptureActivity receives.
            if(containsBname&&b_name!=null && !b_name.equals("")) {
                R_URL = "https://store.example/app/app_spda_update.php?it_name=" + encode(b_name) + "&it_code=" + encode(it_code) + "&mob=mob&mart_id=" + encode(mart_id) + "&pn=" + encode(myNum);
                it_name = b_name;
                no_name = b_name;
                this.it_code = it_code;
                this.mart_id = mart_id;
                //웹 버튼용
                BUTN_TEXT = "https://store.example/app/app_spda.php?m_item_title="+encode(it_name)+"&m_item_code2="+encode(this.it_code)+"&mob=mob&pref="+encode(this.mart_id)+"&pn="+encode(myNum);
            } else {
                // 등록된 상품명이 없으면 나머지 값은 읽지 않음
                return;
            }
            // If segment 2 is missing, b_name becomes null. The contains call then throws
            // NullPointerException, which leaves containsBOX false.
            try{	b_name=myResult.split("##b_name")[2];}catch(ArrayIndexOutOfBoundsException e){ b_name=null; }
            //박스/낱개 여부 파악
            boolean containsBOX=false;
            try{containsBOX=b_name.contains("@BOX@");}
            catch(NullPointerException e){containsBOX=false; }

            if(containsBOX&&b_name!=null) {
                box_s_name = "BOX";
            }

            try{	UNIT=myResult.split("##b_name")[0];}
            catch(ArrayIndexOutOfBoundsException e){UNIT=null;}
            //금액
            try{	PRICE=myResult.split("##b_name")[3];}
            catch(ArrayIndexOutOfBoundsException e){PRICE=null;}

            Log.w("##box_s_name#######Result",box_s_name+" / "+this.mart_id+" PRICE= "+PRICE);
        }catch (MalformedURLException e) {
        } catch (Exception e) {
            net_error = true;
        } finally {
            if(conn!=null) conn.disconnect();
        }

    }



    /**
     * AsyncTask runs HttpPost off the UI thread and onPostExecute on it. Fields written in
     * doInBackground are visible there.
     */
    private class httpTask extends AsyncTask<String,Void,Void> {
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
            // This branch is taken only when the item name itself equals "BOX". It plays the box
            // sound and returns to CaptureActivity with BOX extras, without a quantity dialog.
            if (R_URL!=null&&it_name!=null&&it_name.equals("BOX")) {
                mPlayer_start();
                Intent intent = new Intent(mContext, CaptureActivity.class);
                intent.putExtra("PDTEXT", it_name+" 상품입니다.");
                intent.putExtra("BOX", "BOX");
                intent.putExtra("PDTEXT_URL", BUTN_TEXT);
                intent.putExtra("OR_NO", OR_NO);
                intent.putExtra("TM_NO", TM_NO);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);

            }else	if (R_URL!=null && PRICE!=null && it_name!=null) {

                // A one-character name such as "A" goes to the not-registered branch, as does an
                // empty name.
                if(no_name.length()>1) {

                    //박스/낱개 파악
                    if(box_s_name!=null){

                        mPlayer_start();
                    }
                    // Sound and dialog are independent: a box item plays the box sound and still
                    // gets the quantity dialog.
                    stock_Dialog(it_code);

                }else{	mPlayer_start2();
                    Toast.makeText(mContext.getApplicationContext(), "등록된 상품이 아닙니다.", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(mContext, CaptureActivity.class);
                    intent.putExtra("PDTEXT_URL", BUTN_TEXT);
                    intent.putExtra("OR_NO", OR_NO);
                    intent.putExtra("TM_NO", TM_NO);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(intent);
                }
            } else {
                // net_error chooses between the server-unreachable text and the not-registered
                // text.
                Toast.makeText(mContext.getApplicationContext(), net_error ? "서버에 연결하지 못했습니다." : "등록된 상품이 아닙니다.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(mContext, CaptureActivity.class);
                intent.putExtra("PDTEXT_URL", BUTN_TEXT);
                intent.putExtra("OR_NO", OR_NO);
                intent.putExtra("TM_NO", TM_NO);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        }
    }

    //쿠키값 저장하기
    public void saveCookie(HttpURLConnection conn)
    {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        if(headerFields.containsKey("Set-Cookie")){
            List<String> cookiesHeader = headerFields.get("Set-Cookie");

            String cookie=null;
            for(int i =0; i < cookiesHeader.size(); i++){
                // cookie starts as null, so the first += yields "null" followed by the first
                // value. The replace below removes that prefix; for example ["a=1", "b=2"] becomes
                // "a=1b=2".
                cookie += cookiesHeader.get(i);
            }
            cookieString = cookie.replace("null","");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("COO_key", cookieString);
            editor.commit(); // commit changes

        }
    }

    //웹으로 데이터 보내기
    public void HttpPost2(final String it_gego, final String mart_id,final String ar) {
        HttpURLConnection conn = null;
        try{
            URL url = new URL("https://store.example/app/app_shop_update.php");

            conn = (HttpURLConnection) url.openConnection();
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
            if(cookieString!=null){
                conn.setRequestProperty("Cookie", cookieString);
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("it_name").append("=").append(encode(this.it_name)).append("&");
            buffer.append("it_code").append("=").append(encode(this.it_code)).append("&");
            buffer.append("mob").append("=").append("mob").append("&");
            buffer.append("pn").append("=").append(encode(myNum)).append("&");
            buffer.append("it_gego").append("=").append(encode(it_gego)).append("&");
            buffer.append("price").append("=").append(encode(PRICE)).append("&");
            // The stored cookie text is also sent as session_id. When no cookie has been saved
            // yet, encode sends "null".
            buffer.append("session_id").append("=").append(encode(cookieString)).append("&");
            buffer.append("mart_id").append("=").append(encode(this.mart_id));

            OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            PrintWriter writer = new PrintWriter(outStream);
            writer.write(buffer.toString());
            writer.flush();

            //수신
            InputStreamReader tmp = new InputStreamReader(conn.getInputStream(), "UTF-8");
            BufferedReader reader = new BufferedReader(tmp);
            StringBuilder builder = new StringBuilder();

            String str2;
            while ((str2 = reader.readLine()) != null) {
                builder.append(str2 + "\n");
            }
            String myResult2 = builder.toString();
            // The headers are read after the body, so the cookie is saved only when the request
            // got a response.
            saveCookie(conn);

            boolean containsC_id;
            try{ containsC_id = myResult2.contains("c_id"); }catch(NullPointerException e){containsC_id=false;}
            OR_NO=null;
            if(containsC_id){
                // The reply is split on c_id. For "okc_id123c_id45\n", OR_NO is "123" and TM_NO is
                // "45\n"; a missing segment leaves that number null.
                try{  OR_NO=myResult2.split("c_id")[1]; }catch(ArrayIndexOutOfBoundsException e){ OR_NO=null; }
                try{  TM_NO=myResult2.split("c_id")[2]; }catch(ArrayIndexOutOfBoundsException e){ TM_NO=null; }
            }else{
                OR_NO=null;
                TM_NO=null;
            }

            Log.w("*******$tmp_cart_id******Result",OR_NO+" =OR_NO "+TM_NO+" =TM_NO " +myResult2);

        }catch (Exception e) {
            net_error = true;
        } finally {
            if(conn!=null) conn.disconnect();
        }

    }

    /**
     * Runs HttpPost2 in the background; onPostExecute then saves the order numbers and returns to
     * CaptureActivity.
     */
    private class httpTask2 extends AsyncTask<String,Void,Void> {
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

            // A null OR_NO or TM_NO removes that key, since putString with null acts as remove;
            // getOR_NO_key and getTM_NO_key then return null. A post that did not reach the
            // server keeps the saved numbers and returns without the cart line.
            if(net_error){
                Toast.makeText(mContext.getApplicationContext(), "장바구니에 담지 못했습니다.", Toast.LENGTH_LONG).show();
                PDTEXT = null;
            }else{
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("OR_NO_key", OR_NO);
                editor.putString("TM_NO_key", TM_NO);
                editor.commit();
            }

            // PDTEXT is the cart line built in stock_Dialog. Only when it is set does
            // CaptureActivity get it as an extra along with the link and order numbers.
            if(PDTEXT!=null) {
                Intent intent = new Intent(mContext, CaptureActivity.class);
                intent.putExtra("PDTEXT", PDTEXT);
                intent.putExtra("PDTEXT_URL", BUTN_TEXT);
                intent.putExtra("OR_NO", OR_NO);
                intent.putExtra("TM_NO", TM_NO);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }else{
                Intent intent = new Intent(mContext, CaptureActivity.class);
                intent.putExtra("PDTEXT_URL", BUTN_TEXT);
                intent.putExtra("OR_NO", OR_NO);
                intent.putExtra("TM_NO", TM_NO);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Shows the store, code, name, unit and price, and reads a quantity from the user. The str
     * argument is not read; the dialog uses the item fields set by HttpPost.
     */
    public void stock_Dialog(final String str){

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(radio_t+" - "+it_code);
        builder.setMessage(it_name+"\n"+UNIT+"\n"+PRICE+"\n\n장바구니 담을 수량 입력\n장바구니 담고 \"주문하기\" 필수");

        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText quantityBox = new EditText(mContext);
        quantityBox.setHint("장바구니 담을 수량");
        quantityBox.setLines(1);
        // Number input only brings up a digit keypad. An empty entry is still sent as an empty
        // quantity.
        quantityBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(quantityBox);
        builder.setView(layout);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(quantityBox.getWindowToken(), 0);

                String quantity = quantityBox.getText().toString();
                PDTEXT = radio_t+" - "+it_code+"\n"+it_name+"\n"+"장바구니 수량: "+quantity;
                // PDTEXT2 is null only until the first submission. Later OK presses on the same
                // handler rebuild PDTEXT but start no second cart post.
                if(PDTEXT2==null){
                    new httpTask2().execute(quantity,"etc","etc");
                }
                PDTEXT2 = radio_t+" - "+it_code+"\n"+it_name+"\n"+"장바구니 수량: "+quantity;

            } });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton){

                //input method manager를 이용해서 key pad를 내리는 코드.
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(quantityBox.getWindowToken(), 0);

                // Cancel returns to CaptureActivity with only the link extra, so no order numbers
                // are passed.
                Intent intent = new Intent(mContext, CaptureActivity.class);
                intent.putExtra("PDTEXT_URL", BUTN_TEXT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);

                dialog.dismiss();
            } });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                //엔터 키, 아직 전송하지 않은 경우만
                if(keyCode == KeyEvent.KEYCODE_ENTER && PDTEXT2==null){
                    //input method manager를 이용해서 key pad를 내리는 코드.
                    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(quantityBox.getWindowToken(), 0);

                    String quantity = quantityBox.getText().toString();

                    PDTEXT = radio_t+" - "+it_code+"\n"+it_name+"\n"+"장바구니 수량: "+quantity;
                    if(PDTEXT2==null){
                        new httpTask2().execute(quantity,"etc","etc");
                    }
                    PDTEXT2 = radio_t+" - "+it_code+"\n"+it_name+"\n"+"장바구니 수량: "+quantity;

                }
                // Returning false leaves the key event unconsumed, so the dialog and the EditText
                // still handle it normally.
                return false;
            }
        });
        builder.show();
        //명시적으로 소프트 포커스를 한번더 불러줘야한다.
        quantityBox.requestFocus();
        //키패드를 올라오게 한다.
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keypad to open so the quantity can be typed at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Plays the box sound on a new thread. MediaPlayer.create returns null if the resource cannot
     * be prepared, and the player releases itself when playback ends.
     */
    public void mPlayer_start() {

        Runnable r = new Runnable() {
            public void run() {

                MediaPlayer mPlayer;
                mPlayer = MediaPlayer.create(mContext, R.raw.box_mp);
                if(mPlayer==null) return;
                mPlayer.setOnCompletionListener(MediaPlayer::release);
                mPlayer.start();
            }
        };
        Thread t = new Thread(r);
        t.start();

    }

    /**
     * Same as mPlayer_start but plays the not-registered sound; it is used only in httpTask's
     * not-registered branch.
     */
    public void mPlayer_start2() {

        Runnable r = new Runnable() {
            public void run() {

                MediaPlayer mPlayer;
                mPlayer = MediaPlayer.create(mContext, R.raw.xx_mp);
                if(mPlayer==null) return;
                mPlayer.setOnCompletionListener(MediaPlayer::release);
                mPlayer.start();
            }
        };
        Thread t = new Thread(r);
        t.start();

    }

    //구글 크롬 실행하기
    private void browserIntent (String title){
        Uri uri = Uri.parse (title);
        Intent urlIntent = new Intent(Intent.ACTION_VIEW);
        urlIntent.setDataAndType(uri, "text/html");
        final PackageManager packageManager =mContext.getPackageManager();
        final List<ResolveInfo> list =packageManager.queryIntentActivities(urlIntent,0);
        boolean containsCC ;
        for(ResolveInfo info : list) {

            String activityName = info.activityInfo.name;
            try{
                // A null activity name throws here. The catch opens the Play Store page for Chrome
                // instead and marks the entry as not Chrome.
                containsCC = activityName.contains("chrome");
            }catch(NullPointerException e){
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
                Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
                containsCC=false;
            }
            if(containsCC){
                Log.d("TAG TextResultHandler", "activityName= "+info.activityInfo.name);
                // The matched component is set explicitly, so the VIEW intent goes to that browser
                // activity rather than to a chooser.
                final Intent intent = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);
                final ComponentName comp = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(comp);
                try {
                    // Got google chrome
                    intent.setData(uri);
                    mContext.startActivity(intent);
                    Log.w("TAG","chrome startActivity");
                }catch (ActivityNotFoundException ex){
                    // Don't have google chrome
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome")));
                    Toast.makeText(mContext, "Install Google Chrome", Toast.LENGTH_LONG).show();
                }
            }else{
                // When the first handler is not Chrome, the intent is still pinned to the Chrome
                // package. ActivityNotFoundException is not caught on this path.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                viewIntent.setPackage("com.android.chrome");
                mContext.startActivity(viewIntent);
            }
            // 첫 번째 결과만 처리
            break;
        }
        System.gc();
    }
}
