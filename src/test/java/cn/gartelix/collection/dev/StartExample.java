/*
 * Replays the README walkthrough as a test, printing what a user would see. It opens the bundled
 * entry page and then reads each nonblank line of the file named by -Dpage. The lines "tap
 * corner", "back", "press <text>" and "allow installs" become user actions, and any other line is
 * sent to the page with its answer printed. After every step it settles the host, finishes pending
 * update work and calls show(). show() keeps the toasts and scripts counters so that each toast or
 * script is printed only once.
 */
package cn.gartelix.collection.dev;

import static cn.gartelix.collection.dev.PageHost.ENTRY;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start: MainActivity under Robolectric, its WebView played as the bundled page, each
 * line of the file named by -Dpage posted through the page's port or done as the user's action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartExample {
  private PageHost host;
  /**
   * Counts of toasts and page scripts already printed by show().
   */
  private int toasts, scripts;
  /**
   * The settings intent started with request code 46. "allow installs" does nothing until show()
   * has recorded it.
   */
  private Intent settings;

  @Test public void start() throws Exception {
    host = new PageHost();
    // A null success marks a session being created. Otherwise the session was committed, and the
    // value says whether the install worked.
    host.installs((id, success) -> System.out.println("installer: session " + id
        + (success == null ? " created" : " committed, " + (success ? "installed" : "failed"))));
    // Fetches the entry page through the client's interceptor. readAllBytes below consumes its
    // stream only to count the bytes.
    var page = host.client().shouldInterceptRequest(host.web, PageHost.request(ENTRY, true, false));
    System.out.println("served " + ENTRY + ": " + page.getStatusCode() + " " + page.getMimeType() + ", "
        + page.getData().readAllBytes().length + " bytes");
    show();
    host.open(ENTRY);
    host.controller.windowFocusChanged(true);
    host.finishUpdate();
    show();
    // Without -Dpage, System.getProperty returns null and Path.of throws before any line runs.
    for (var line : Files.readAllLines(Path.of(System.getProperty("page")))) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      if (line.equals("tap corner")) host.tapCorner();
      else if (line.equals("back")) host.activity.onBackPressed();
      else if (line.startsWith("press ")) press(line.substring(6));
      else if (line.equals("allow installs") && settings != null) {
        // Grants the install permission first and then returns RESULT_OK for the recorded intent,
        // so the activity sees the permission when it handles the result.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(host.activity).receiveResult(settings, Activity.RESULT_OK, null);
      } else {
        var answer = host.send(line);
        if (answer != null) System.out.println("answer: " + answer);
      }
      host.settle();
      host.finishUpdate();
      show();
    }
  }

  /**
   * Clicks whichever of the positive or negative buttons of the latest showing dialog has exactly
   * this text. When there is no such dialog or button, nothing happens and no error is raised.
   */
  private void press(String text) {
    var dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
      if (dialog != null && dialog.isShowing() && text.contentEquals(dialog.getButton(which).getText()))
        dialog.getButton(which).performClick();
  }

  private void show() {
    // Assumes child 1 of the root is the overlay TextView. A different layout makes this cast
    // fail.
    var overlay = (TextView) host.root.getChildAt(1);
    System.out.println("  overlay: " + (overlay.getVisibility() == View.VISIBLE
        ? overlay.getText().toString().replace('\n', ' ') : "hidden")
        + "; orientation " + host.activity.getRequestedOrientation()
        + "; bars " + Integer.toHexString(host.activity.getWindow().getDecorView().getSystemUiVisibility()));
    if (ShadowToast.shownToastCount() > toasts) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    toasts = ShadowToast.shownToastCount();
    // Drains both queues of started activities so that each launch is printed once.
    for (var started = shadowOf(host.activity).getNextStartedActivityForResult(); started != null;
        started = shadowOf(host.activity).getNextStartedActivityForResult()) {
      System.out.println("  started for result " + started.requestCode + ": " + started.intent.toUri(0));
      if (started.requestCode == 46) settings = started.intent;
    }
    for (var started = shadowOf(host.activity).getNextStartedActivity(); started != null;
        started = shadowOf(host.activity).getNextStartedActivity())
      System.out.println("  started: " + started.toUri(0));
    var dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing())
      System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
    // Looks only at scripts added since the previous call.
    for (var script : host.page.scripts.subList(scripts, host.page.scripts.size()))
      if (script.contains("podo-online-restore-ball")) System.out.println("  page ran: " + script);
    scripts = host.page.scripts.size();
  }
}
