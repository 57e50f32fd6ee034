/*
 * Wraps a Robolectric-built CaptureActivity for tests. AsyncTask work is sent to one real
 * background thread and tracked as futures; settle then alternates between idling the main looper
 * and waiting on those futures until none remain. It finally routes each started intent either
 * back into the activity through newIntent or into the opened list. The dialog helpers read the
 * latest AlertDialog and assume the first child of its custom view is a radio group or an
 * EditText.
 */
package com.bravonix.j2box.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bravonix.j2box.BarcodeFormat;
import com.bravonix.j2box.Result;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The phone's part around the app, under Robolectric: it starts CaptureActivity, hands it scans
 * as the camera's decoder would, lets background work finish, brings CaptureActivity back when the
 * app reopens it, and answers dialogs as the user would.
 */
public final class Phone {

  /**
   * Written into Settings.Secure.ANDROID_ID by the constructor, so ShoppingTest can expect it in
   * the reopening URL when the line number is not used.
   */
  public static final String ANDROID_ID = "5f3a9c0e12d4b7a8";

  public final ActivityController<CaptureActivity> controller;
  /** The intents that reopened CaptureActivity, and those that went to other apps. */
  public final List<Intent> reopened = new ArrayList<>();
  /**
   * Filled by settle; tests and RunApp clear it to look at one action's intents.
   */
  public final List<Intent> opened = new ArrayList<>();

  /** The app's background work runs on a thread of its own, as on a phone. */
  private final ExecutorService background = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "background");
    // Daemon, so an unfinished task cannot keep the JVM from exiting.
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Futures of submitted AsyncTask work, added on the main thread and drained by settle.
   */
  private final List<Future<?>> pending = new ArrayList<>();

  public Phone() {
    // Sends every AsyncTask body to the background thread and keeps its future so settle can wait
    // for it; completion callbacks still come through the main looper.
    ShadowPausedAsyncTask.overrideExecutor(task -> pending.add(background.submit(task)));
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, ANDROID_ID);
    String packageName = RuntimeEnvironment.getApplication().getPackageName();
    // Registers both raw clips with ShadowMediaPlayer, 300 ms long with no preparation delay,
    // since the shadow needs media info for a data source before it can play it.
    for (int clip : new int[] {R.raw.box_mp, R.raw.xx_mp}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(soundUri(packageName, clip)),
          new ShadowMediaPlayer.MediaInfo(300, 0));
    }
    // setup runs create, start and resume, so the permission request has already been made.
    controller = Robolectric.buildActivity(CaptureActivity.class).setup();
    // Drains what onCreate queued before a test looks at the screen.
    settle();
  }

  public static String soundUri(String packageName, int clip) {
    // Builds the android.resource form that ShoppingTest compares with each player's data source.
    return "android.resource://" + packageName + "/" + clip;
  }

  public CaptureActivity screen() {
    return controller.get();
  }

  public void allowPhonePermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
        Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE);
  }

  public void scan(BarcodeFormat format, String text) {
    screen().handleDecode(new Result(text, format));
    // Settles so lookups, dialogs and reopenings are done before the caller asserts.
    settle();
  }

  /**
   * Lets the background work finish, runs what waits on the main thread, and delivers the intents
   * that the app started.
   */
  public void settle() {
    // Idles first, then repeats while futures are pending, because a callback run on the main
    // looper after one task may submit another.
    for (shadowOf(Looper.getMainLooper()).idle(); !pending.isEmpty(); ) {
      try {
        for (Future<?> task : pending) {
          task.get();
        }
      } catch (Exception e) {
        // A failed or interrupted task fails the test instead of being ignored.
        throw new IllegalStateException(e);
      }
      pending.clear();
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Intents aimed at CaptureActivity go back through newIntent, as a single-top restart would;
    // all others are only recorded.
    for (Intent intent; (intent = shadowOf(screen()).getNextStartedActivity()) != null; ) {
      if (intent.getComponent() != null
          && intent.getComponent().getClassName().equals(CaptureActivity.class.getName())) {
        reopened.add(intent);
        controller.newIntent(intent);
      } else {
        opened.add(intent);
      }
    }
    // Runs the work that onNewIntent posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  public Intent lastOpened() {
    // Throws IndexOutOfBoundsException when nothing was opened.
    return opened.get(opened.size() - 1);
  }

  public Intent lastReopened() {
    return reopened.get(reopened.size() - 1);
  }

  /** The labels of the result handler's buttons. */
  public String[] buttons() {
    // Labels in row order, which is the handler's button index order.
    ViewGroup row = (ViewGroup) screen().findViewById(R.id.result_button_view);
    String[] labels = new String[row.getChildCount()];
    for (int i = 0; i < labels.length; i++) {
      labels[i] = ((TextView) row.getChildAt(i)).getText().toString();
    }
    return labels;
  }

  /** Presses a result button, and gives what it opened, or null where it opened nothing. */
  public Intent press(int index) {
    int before = opened.size();
    ((ViewGroup) screen().findViewById(R.id.result_button_view)).getChildAt(index).performClick();
    settle();
    // Null when the press only showed a dialog, as product buttons do before Ok.
    return opened.size() > before ? lastOpened() : null;
  }

  public String text(int id) {
    return ((TextView) screen().findViewById(id)).getText().toString();
  }

  /** The dialog on screen, or null. */
  public AlertDialog dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The latest dialog counts only while showing, so one closed by Ok or cancel yields null.
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  public void chooseStore(String name) {
    // Only the radio whose label equals name stays checked, so an unknown name leaves none
    // checked.
    ViewGroup radios = (ViewGroup) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
    for (int i = 0; i < radios.getChildCount(); i++) {
      RadioButton radio = (RadioButton) radios.getChildAt(i);
      radio.setChecked(radio.getText().toString().equals(name));
    }
  }

  public void typeQuantity(String quantity) {
    ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0)).setText(quantity);
  }

  public void tap(int button) {
    // Throws NullPointerException when no dialog is showing.
    dialog().getButton(button).performClick();
    // Settles so the button's background post and any reopening finish before the caller checks.
    settle();
  }

  public void tapOk() {
    tap(DialogInterface.BUTTON_POSITIVE);
  }
}
