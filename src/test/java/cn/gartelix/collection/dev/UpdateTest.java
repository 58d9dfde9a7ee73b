/*
 * Robolectric tests of the in-app updater. The first test declines the automatic offer, reopens it
 * through the page's app-update message, accepts it, and checks that installing waits for the
 * unknown-sources permission. The second raises the installed versionCode so that checks find
 * nothing newer, then feeds the updater a link in neither accepted package form. finishUpdate runs
 * before any dialog or toast is read, so pending update work has finished.
 */
package cn.gartelix.collection.dev;

import static cn.gartelix.collection.dev.PageHost.ENTRY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class UpdateTest {
  @Test public void offersDownloadsAsksForInstallPermissionAndCommits() throws Exception {
    var host = new PageHost();
    List<Boolean> finished = new ArrayList<>();
    // Records only commit outcomes (success is non-null), so the list stays empty until a session
    // is committed.
    host.installs((id, success) -> { if (success != null) finished.add(success); });
    host.open(ENTRY);
    host.controller.windowFocusChanged(true);
    var automatic = offer(host);
    automatic.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    host.send("{\"op\":\"app-update\"}");
    var manual = offer(host);
    // A distinct dialog shows that the manual request built a new offer rather than reusing the
    // declined one.
    assertNotSame(automatic, manual);
    assertEquals("发现新版本 1.1", shadowOf(manual).getTitle().toString());
    manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.finishUpdate();
    var asked = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals(46, asked.requestCode);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
    // Nothing may be committed while the permission is still missing.
    assertTrue(finished.isEmpty());
    shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    // Lets the install proceed after the permission result has been delivered.
    host.idle();
    assertEquals(List.of(true), finished);
  }

  @Test public void manualCheckSaysUpToDateAndABadPackageLinkIsRefused() throws Exception {
    var application = RuntimeEnvironment.getApplication();
    // With versionCode 9 installed, the automatic check shows nothing and the manual check reports
    // the app as up to date.
    shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).versionCode = 9;
    var host = new PageHost();
    host.open(ENTRY);
    host.controller.windowFocusChanged(true);
    host.finishUpdate();
    assertNull(ShadowToast.getTextOfLatestToast());
    host.send("{\"op\":\"app-update\"}");
    host.finishUpdate();
    assertEquals("已是最新版本。", ShadowToast.getTextOfLatestToast());
    // This link matches neither form that PlayerConnection.packageUrl accepts. Calling the private
    // download on the private updater field must end in the invalid-address toast.
    var release = new JSONObject().put("size", 20).put("sha256", "a".repeat(64))
        .put("url", "https://app.service.example/update.apk");
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(host.activity, "updater"), "download",
        ClassParameter.from(JSONObject.class, release));
    assertEquals("更新包地址无效。", ShadowToast.getTextOfLatestToast());
  }

  private static AlertDialog offer(PageHost host) throws InterruptedException {
    host.finishUpdate();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }
}
