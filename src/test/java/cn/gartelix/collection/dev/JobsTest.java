/*
 * Robolectric tests of MainActivity through PageHost, which builds it with PageShadow in place of
 * the WebView's native side. Each test starts a fresh host and drives the page side through the
 * WebView client, the chrome client, the message port, and touch or back events. It then asserts
 * what the activity does: the loading overlay, which requests it serves or blocks, navigation, the
 * message bridge, play mode, backup export, image picking, back handling and release on pause and
 * destroy.
 */
package cn.gartelix.collection.dev;

import static android.os.Looper.getMainLooper;
import static cn.gartelix.collection.dev.PageHost.ENTRY;
import static cn.gartelix.collection.dev.PageHost.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebChromeClient.FileChooserParams;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class JobsTest {
  @Test public void startShowsLoadingThenTimesOutAndRetries() {
    var host = new PageHost();
    // The overlay is the root's second child, after the WebView.
    var overlay = (TextView) host.root.getChildAt(1);
    assertEquals(ENTRY, host.web.getUrl());
    assertEquals("PODO\n正在打开游戏大厅…", overlay.getText().toString());
    // open fires start and finish and answers the root probe with true, which hides the overlay.
    host.open(ENTRY);
    assertEquals(View.GONE, overlay.getVisibility());
    host.client().onPageStarted(host.web, ENTRY, null);
    // A start with no finish, after 8 seconds of main-looper time, turns the overlay into the
    // timeout prompt.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
    assertEquals("连接大厅超时。\n点击重试", overlay.getText().toString());
    host.web.loadUrl("https://app.lobby.example/account/");
    // Clicking the prompt reloads ENTRY even after the WebView has moved to another page.
    overlay.performClick();
    assertEquals(ENTRY, host.web.getUrl());
  }

  @Test public void servesBundledFilesAndBlocksOtherOrigins() throws Exception {
    var host = new PageHost();
    var client = host.client();
    // The support page, as a main-frame request, is answered with bundled HTML that carries the
    // root element.
    var page = client.shouldInterceptRequest(host.web, request("https://app.lobby.example/account/support/", true, false));
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("id=\"root\""));
    var network = client.shouldInterceptRequest(host.web, request(ENTRY + "_android-network.js", false, false));
    assertTrue(new String(network.getData().readAllBytes(), StandardCharsets.UTF_8).contains("podoApi"));
    assertEquals("text/javascript", client.shouldInterceptRequest(host.web, request(ENTRY + "assets/app.js", false, false)).getMimeType());
    // A script one folder deeper under assets is not served and is left to the WebView, as is a
    // package-file URL carrying a 64-hex digest, an expiry and a signature.
    assertNull(client.shouldInterceptRequest(host.web, request(ENTRY + "assets/x/app.js", false, false)));
    assertNull(client.shouldInterceptRequest(host.web, request("https://app.service.example/api/v1/v31/releases/package-files/"
        + "a".repeat(64) + "?expires=1900000000&signature=" + "b".repeat(64), false, false)));
    // Any other origin gets a 403, while a data URL is left alone.
    assertEquals(403, client.shouldInterceptRequest(host.web, request("https://cdn.example/x.js", false, false)).getStatusCode());
    assertNull(client.shouldInterceptRequest(host.web, request("data:text/plain,x", false, false)));
  }

  @Test public void navigationKeepsToTheClientAndOpensSponsorOnGesture() {
    var host = new PageHost();
    var client = host.client();
    host.web.loadUrl("https://app.lobby.example/account/");
    // A gesture toward a game page is caught, and the WebView is sent back to ENTRY.
    assertTrue(client.shouldOverrideUrlLoading(host.web, request("https://app.lobby.example/games/7", true, true)));
    assertEquals(ENTRY, host.web.getUrl());
    // The support page loads in the WebView itself, while another page on the same host is caught
    // with a toast.
    assertFalse(client.shouldOverrideUrlLoading(host.web, request("https://app.lobby.example/account/support/", true, true)));
    assertTrue(client.shouldOverrideUrlLoading(host.web, request("https://app.lobby.example/shop", true, true)));
    assertEquals("此链接不在客户端内开放。", ShadowToast.getTextOfLatestToast());
    var sponsor = "https://afdian.com/item/AFDIAN_ITEM_ID";
    // The sponsor link is always caught, but it leaves the app only when the tap was a gesture.
    assertTrue(client.shouldOverrideUrlLoading(host.web, request(sponsor, true, false)));
    assertNull(shadowOf(host.activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(host.web, request(sponsor, true, true)));
    assertEquals(Uri.parse(sponsor), shadowOf(host.activity).getNextStartedActivity().getData());
  }

  @Test public void bridgeAnswersRequestsThroughThePlayerService() throws Exception {
    // A fixed device id is set before the host is built.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    var host = new PageHost();
    host.open(ENTRY);
    // Finishing the page injects the bridge's ready script.
    assertTrue(host.page.scripts.stream().anyMatch(script -> script.contains("podo-android-ready")));
    var games = host.send("{\"op\":\"request\",\"id\":1,\"method\":\"GET\",\"path\":\"/api/v1/games\"}");
    assertEquals(200, games.getInt("status"));
    assertTrue(games.getString("body").contains("星光花园"));
    var signIn = host.send("{\"op\":\"request\",\"id\":2,\"method\":\"POST\",\"path\":\"/api/v1/auth/session\","
        + "\"body\":\"{\\\"name\\\":\\\"bridge\\\",\\\"password\\\":\\\"pw\\\",\\\"remember\\\":true}\"}");
    assertEquals(200, signIn.getInt("status"));
    var session = host.send("{\"op\":\"request\",\"id\":3,\"method\":\"GET\",\"path\":\"/api/v1/auth/session\"}");
    assertTrue(session.getString("body").contains("bridge"));
    var device = host.send("{\"op\":\"request\",\"id\":4,\"method\":\"POST\",\"path\":\"/api/v1/auth/installations\",\"body\":\"{}\"}");
    assertEquals("{\"tagged\":true}", device.getString("body"));
    // An unknown path is answered with only its id.
    assertEquals("{\"id\":5}", host.send("{\"op\":\"request\",\"id\":5,\"method\":\"GET\",\"path\":\"/api/v1/nope\"}").toString());
    host.port().postMessage(new WebMessage("{\"op\":\"request\",\"id\":6,\"method\":\"GET\",\"path\":\"/api/v1/games\"}"));
    // The cancel for request 6 is sent right after it. send waits its full 15 seconds for a reply
    // with id 6 and gets none.
    assertNull(host.send("{\"op\":\"cancel-request\",\"id\":6}"));
    host.send("{\"op\":\"request\",\"id\":7,\"method\":\"GET\",\"path\":\"/api/v1/games\"}");
    // Request 7 and the pause give any late answer to 6 time to arrive; none does.
    Thread.sleep(300);
    host.idle();
    assertFalse(host.port().getReceivedMessages().stream().anyMatch(message -> message.contains("\"id\":6")));
  }

  @Test public void playLocksLandscapeRefusesBackAndRestoresTheBall() throws Exception {
    var host = new PageHost();
    host.open(ENTRY);
    host.send("{\"op\":\"play\",\"active\":true}");
    // Play mode locks to sensor landscape and hides navigation through PodoDisplay.immersive.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.getRequestedOrientation());
    assertNotEquals(0, host.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    host.activity.onBackPressed();
    // Back is refused with a toast while playing.
    assertEquals("请通过圆球菜单退出游戏。", ShadowToast.getTextOfLatestToast());
    host.tapCorner();
    // Three corner taps dispatch the restore-ball event to the page.
    assertTrue(host.page.scripts.contains("window.dispatchEvent(new Event('podo-online-restore-ball'))"));
    host.send("{\"op\":\"play\",\"active\":false}");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.activity.getRequestedOrientation());
    // Leaving play releases the orientation and sets a light status bar.
    assertNotEquals(0, host.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }

  @Test public void backupIsWrittenWhereTheUserChooses() throws Exception {
    var host = new PageHost();
    host.open(ENTRY);
    var text = "{\"format\":\"gamebox-remake-json-backup-1\",\"saves\":{\"star-garden\":3}}";
    host.send("{\"op\":\"backup\",\"text\":" + JSONObject.quote("{\"saves\":{}}") + "}");
    // The first text lacks the format field and holds no saves, and no picker opens for it.
    assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    host.send("{\"op\":\"backup\",\"text\":" + JSONObject.quote(text) + "}");
    var asked = shadowOf(host.activity).getNextStartedActivityForResult();
    // A text with the format and a save opens a create-document picker with this file name.
    assertEquals("游戏存档备份.json", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
    var uri = Uri.parse("content://documents/backup.json");
    var written = new ByteArrayOutputStream();
    shadowOf(host.activity.getContentResolver()).registerOutputStream(uri, written);
    // The OK result writes the text unchanged to the chosen URI.
    shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
    assertEquals(text, written.toString(StandardCharsets.UTF_8));
    assertEquals("备份已保存。", ShadowToast.getTextOfLatestToast());
    host.send("{\"op\":\"backup\",\"text\":" + JSONObject.quote(text) + "}");
    shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    // Cancelling ends in a toast saying that the existing save is kept.
    assertEquals("已取消导出，原存档保留。", ShadowToast.getTextOfLatestToast());
  }

  @Test public void imagesArePickedOnlyOnAccountPagesAndOnlyContentReachesThePage() {
    var host = new PageHost();
    var chrome = host.page.getWebChromeClient();
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    assertTrue(chrome.onShowFileChooser(host.web, callback, chooser("image/png, image/jpeg")));
    assertEquals(1, answers.size());
    // On ENTRY an image chooser is answered with null at once.
    assertNull(answers.get(0));
    assertTrue(chrome.onShowFileChooser(host.web, callback, chooser("application/json")));
    // A JSON chooser on ENTRY opens a picker for its own type.
    assertEquals("application/json", shadowOf(host.activity).getNextStartedActivityForResult().intent.getType());
    host.web.loadUrl("https://app.lobby.example/account/");
    assertTrue(chrome.onShowFileChooser(host.web, callback, chooser("image/webp")));
    var asked = shadowOf(host.activity).getNextStartedActivityForResult();
    // On the account page an image chooser asks for three types, and a file URI result reaches the
    // page as null.
    assertEquals(3, asked.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
    shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
    assertNull(answers.get(answers.size() - 1));
    host.web.loadUrl("https://app.lobby.example/account/support/");
    assertTrue(chrome.onShowFileChooser(host.web, callback, chooser("image/png")));
    asked = shadowOf(host.activity).getNextStartedActivityForResult();
    // On the support page the chooser asks for two types, and a content URI is passed through.
    assertEquals(2, asked.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
    var picked = Uri.parse("content://media/shot.png");
    shadowOf(host.activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] { picked }, answers.get(answers.size() - 1));
  }

  @Test public void backClosesTheDialogThenHistoryThenTheApp() {
    var host = new PageHost();
    host.open(ENTRY);
    host.dialogOpen = true;
    host.activity.onBackPressed();
    host.settle();
    // With the game-detail probe answered true, back does not go back in history.
    assertEquals(0, host.page.getGoBackInvocations());
    host.dialogOpen = false;
    host.page.setCanGoBack(true);
    host.activity.onBackPressed();
    host.settle();
    assertEquals(1, host.page.getGoBackInvocations());
    // With history left, back goes back once and the activity stays open.
    assertFalse(host.activity.isFinishing());
    host.page.setCanGoBack(false);
    host.activity.onBackPressed();
    host.settle();
    // With no history and no dialog, back finishes the activity.
    assertTrue(host.activity.isFinishing());
  }

  @Test public void pauseAndDestroyReleaseTheWebViewChannelAndThreads() {
    var host = new PageHost();
    host.open(ENTRY);
    host.controller.pause();
    assertTrue(host.page.wasOnPauseCalled());
    host.controller.stop().destroy();
    // Destroy closes the page's port, destroys the WebView and shuts down the activity's request
    // executor.
    assertTrue(host.port().getConnectedPort().isClosed());
    assertTrue(host.page.wasDestroyCalled());
    assertTrue(ReflectionHelpers.<ThreadPoolExecutor>getField(host.activity, "requests").isShutdown());
  }

  /**
   * Only the mode and accept type are meaningful here. createIntent returns null, so the picker
   * intents asserted above are built by the activity itself.
   */
  private static FileChooserParams chooser(String accept) {
    return new FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] { accept }; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }
}
