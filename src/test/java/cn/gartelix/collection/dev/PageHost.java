/*
 * Builds MainActivity through Robolectric and plays the page. It answers the activity's probe
 * scripts through PageShadow, posts bridge messages on the port the activity handed to the page,
 * and idles the main looper while waiting for replies. open and settle drive page loads, send and
 * answer carry the message channel, and finishUpdate, tapCorner and installs reach the updater,
 * the corner tap and the package installer.
 */
package cn.gartelix.collection.dev;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The host's part: builds MainActivity and plays its WebView as a page whose #root is filled. */
final class PageHost {
  static final String ENTRY = "https://app.lobby.example/app-client/";
  /**
   * setup runs the activity through create, start and resume, so the WebView exists when the
   * fields below are read.
   */
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  /**
   * The first child of the content view; the WebView is its child 0 and the overlay is child 1.
   */
  final ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  final WebView web = (WebView) root.getChildAt(0);
  final PageShadow page = Shadow.extract(web);
  /**
   * The answer settle gives to the game-detail probe.
   */
  boolean dialogOpen;

  WebViewClient client() { return page.getWebViewClient(); }

  /** Loads url and fires its start and finish, as the WebView does for a page that loads. */
  void open(String url) {
    // Reloading only a different URL lets open be used on the page the activity has already
    // loaded.
    if (!url.equals(web.getUrl())) web.loadUrl(url);
    client().onPageStarted(web, url, null);
    client().onPageFinished(web, url);
    settle();
  }

  void settle() {
    // Five rounds, because answering one script can make the activity evaluate another after the
    // looper runs, which the next round then answers.
    for (int round = 0; round < 5; round++) {
      page.answer(script -> script.contains("getElementById('root')") ? "true"
          : script.contains("podo-android-game-detail") ? String.valueOf(dialogOpen) : "null");
      idle();
    }
  }

  void idle() { shadowOf(getMainLooper()).idle(); }

  /** Waits for the updater's running check or download, then for what it posts. */
  void finishUpdate() throws InterruptedException {
    // Reads the private updater and its worker by reflection. join waits up to 20 seconds, and
    // then idle runs what the worker posted.
    Thread worker = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "updater"), "worker");
    if (worker != null) worker.join(20000);
    idle();
  }

  /** Three quick taps in the top left corner. */
  void tapCorner() {
    for (int tap = 0; tap < 3; tap++)
      activity.dispatchTouchEvent(MotionEvent.obtain(tap * 200, tap * 200 + 50, MotionEvent.ACTION_UP, 2, 2, 0));
  }

  /** Tells seen of each installer session: once created (success null), then finished. */
  void installs(BiConsumer<Integer, Boolean> seen) {
    activity.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
      @Override public void onCreated(int id) { seen.accept(id, null); }
      @Override public void onBadgingChanged(int id) { }
      @Override public void onActiveChanged(int id, boolean active) { }
      @Override public void onProgressChanged(int id, float progress) { }
      @Override public void onFinished(int id, boolean success) { seen.accept(id, success); }
    });
  }

  /**
   * The first port sent with the last message posted to the page. The tests post page messages on
   * it and read the activity's replies from its received messages.
   */
  RoboWebMessagePort port() { return (RoboWebMessagePort) page.posted.getPorts()[0]; }

  /** Idles the main thread until done says yes, for at most millis. */
  private void until(long millis, BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
      idle();
      if (done.getAsBoolean()) return;
    }
  }

  /** Posts a page message through the page's port and returns the answer with its id, if any. */
  JSONObject send(String message) throws Exception {
    // A message without an id gets -1 and waits only 200 ms; one with an id waits up to 15
    // seconds.
    int before = port().getReceivedMessages().size(), id = new JSONObject(message).optInt("id", -1);
    port().postMessage(new WebMessage(message));
    until(id < 1 ? 200 : 15000, () -> answer(before, id) != null);
    return answer(before, id);
  }

  private JSONObject answer(int from, int id) {
    var received = port().getReceivedMessages();
    // Only messages received after from are scanned, so an older reply with the same id is never
    // returned, and text that is not JSON is skipped.
    for (var text : received.subList(from, received.size())) {
      try {
        var reply = new JSONObject(text);
        if (reply.optInt("id") == id) return reply;
      } catch (JSONException ignored) { }
    }
    return null;
  }

  /** A GET request of the WebView, as its client sees it. */
  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
