/*
 * Robolectric tests of the app's access rules, with PageShadow registered as a shadow. They cover
 * which URLs the WebView client lets the page load, which package links and API paths
 * PlayerConnection accepts, which Set-Cookie headers get stored, which request payloads are
 * refused, how a service route is chosen and retried, and when corner taps count. Each test builds
 * its own PageHost or PlayerConnection. Private members are reached through ReflectionHelpers by
 * name, so renaming selected, choose or applyCookie breaks these tests at run time rather than at
 * compile time.
 */
package cn.gartelix.collection.dev;

import static cn.gartelix.collection.dev.PageHost.request;
import static org.junit.Assert.*;

import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class RulesTest {
  /**
   * The route that the routing test requires never to be picked, neither first nor on a retry.
   */
  private static final String DIRECT = "https://direct.service.example:8443";

  /**
   * A false result from shouldOverrideUrlLoading lets the WebView load the URL itself, and true
   * keeps it out. An explicit :443, an upper-case host and a trailing slash are tolerated. An
   * extra segment after the path, the lookalike prefix "accounts", plain http, user info and port
   * 8443 are all kept out.
   */
  @Test public void onlyTheLobbyOriginAndItsClientPathsAreAllowed() {
    var host = new PageHost();
    for (var url : List.of("https://app.lobby.example:443/account/reset/", "https://APP.lobby.example/account",
        "https://app.lobby.example/app-client/"))
      assertFalse(url, host.client().shouldOverrideUrlLoading(host.web, request(url, true, false)));
    for (var url : List.of("https://app.lobby.example/account/reset/x", "https://app.lobby.example/accounts",
        "http://app.lobby.example/account/", "https://user@app.lobby.example/account/",
        "https://app.lobby.example:8443/account/", "https://app.lobby.example/app-client/x"))
      assertTrue(url, host.client().shouldOverrideUrlLoading(host.web, request(url, true, false)));
  }

  @Test public void packageLinksAndApiPaths() {
    var sha = "a".repeat(64);
    var signed = "https://api.service.example/api/v1/v31/releases/package-files/" + sha
        + "?expires=1900000000&signature=" + "b".repeat(64);
    assertTrue(PlayerConnection.packageUrl(Uri.parse(signed)));
    // A signed link must match exactly. It fails with an extra parameter, an explicit :443, a
    // 9-digit expires (1900000000 becomes 900000000), http, a fragment, or an upper-case digest.
    for (var url : List.of(signed + "&x=1", signed.replace(".example/", ".example:443/"), signed.replace("=19", "=9"),
        signed.replace("https", "http"), signed + "#f", signed.replace(sha, sha.toUpperCase())))
      assertFalse(url, PlayerConnection.packageUrl(Uri.parse(url)));
    // The storage form is accepted with X-Amz-Expires=60, and the same link with 61 is refused.
    var storage = "https://YOUR_ACCOUNT_ID.r2.cloudflarestorage.com/podo-game-packages/android/" + sha
        + "?X-Amz-Algorithm=AWS4-HMAC-SHA256&X-Amz-Credential=key/20261216/auto/s3/aws4_request"
        + "&X-Amz-Date=20261216T080000Z&X-Amz-Expires=60&X-Amz-Signature=" + sha + "&X-Amz-SignedHeaders=host";
    assertTrue(PlayerConnection.packageUrl(Uri.parse(storage)));
    assertFalse(PlayerConnection.packageUrl(Uri.parse(storage.replace("Expires=60", "Expires=61"))));
    assertTrue(PlayerConnection.apiPath("/api/v1/games/42/"));
    assertTrue(PlayerConnection.apiPath("/api/v1/v31/membership"));
    // The dot-segment path is refused even though it starts with the allowed /api/v1/games prefix.
    assertFalse(PlayerConnection.apiPath("/api/v1/games/../x"));
    assertFalse(PlayerConnection.apiPath("/api/v1/players"));
  }

  @Test public void onlyStrictSessionCookiesWithinTheirLifetimeAreStored() {
    var strict = "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=";
    var session = "__Host-box_sqlite_player_session=";
    var remember = "__Host-box_sqlite_player_remember=";
    // Each of these is refused for one reason: a Max-Age of 604801, no HttpOnly, a Domain
    // attribute, no Max-Age, a different name, or a value shorter than the 43 characters used
    // elsewhere.
    store(session + "a".repeat(43) + strict + "604801", session + "b".repeat(43) + "; Path=/; Secure; SameSite=Strict; Max-Age=60",
        session + "c".repeat(43) + strict + "60; Domain=app.service.example", session + "d".repeat(43) + "; Path=/; Secure; HttpOnly; SameSite=Strict",
        "other=" + "e".repeat(43) + strict + "60", session + "short" + strict + "60");
    // String.valueOf turns a null result (nothing stored) into the text "null", so the contains
    // checks still run.
    var stored = String.valueOf(CookieManager.getInstance().getCookie(ClientConfig.ORIGIN));
    for (var value : List.of("aaaa", "bbbb", "cccc", "dddd", "eeee", "short")) assertFalse(value, stored.contains(value));
    // A Max-Age of 604800, one below the refused 604801, is stored, and so is the remember cookie
    // with 2592000.
    store(session + "f".repeat(43) + strict + "604800", remember + "g".repeat(43) + strict + "2592000");
    stored = CookieManager.getInstance().getCookie(ClientConfig.ORIGIN);
    assertTrue(stored.contains(session + "f".repeat(43)));
    assertTrue(stored.contains(remember + "g".repeat(43)));
  }

  @Test public void requestsOutsideTheApiOrWithABodyOnGetAreRefused() throws Exception {
    var connection = new PlayerConnection(RuntimeEnvironment.getApplication());
    // Each payload is refused with an IOException: a v2 path, the PATCH method, a fragment in the
    // path, and a body on a GET.
    for (var payload : List.of("{\"method\":\"GET\",\"path\":\"/api/v2/games\"}", "{\"method\":\"PATCH\",\"path\":\"/api/v1/games\"}",
        "{\"method\":\"GET\",\"path\":\"/api/v1/games#top\"}", "{\"method\":\"GET\",\"path\":\"/api/v1/games\",\"body\":\"{}\"}"))
      assertThrows(payload, IOException.class, () -> connection.request(new JSONObject(payload), "test", () -> true));
    connection.close();
  }

  /**
   * Needs a service answering GET /api/v1/games. After the request, the private field selected
   * holds the route used. Passing that route to choose as the failed one must yield a different
   * route, and that route must not be DIRECT either.
   */
  @Test public void routeIsAnAnsweringServiceAndARetryAvoidsTheFailedOne() throws Exception {
    var connection = new PlayerConnection(RuntimeEnvironment.getApplication());
    var games = connection.request(new JSONObject("{\"method\":\"GET\",\"path\":\"/api/v1/games\"}"), "test", () -> true);
    assertEquals(200, games.getInt("status"));
    String first = ReflectionHelpers.getField(connection, "selected");
    assertNotNull(first);
    assertNotEquals(DIRECT, first);
    String other = ReflectionHelpers.callInstanceMethod(connection, "choose", ClassParameter.from(String.class, first));
    assertNotEquals(first, other);
    assertNotEquals(DIRECT, other);
    connection.close();
  }

  @Test public void cornerTapsCountOnlyQuickTapsInOneCorner() throws Exception {
    var host = new PageHost();
    host.open(PageHost.ENTRY);
    // Puts the page into active play before the taps are sent.
    host.send("{\"op\":\"play\",\"active\":true}");
    // Each row is downTime, eventTime and x, with y fixed at 2. Row three lands at x 160, outside
    // the corner, and row five lasts 500 ms instead of 50. The longest run of quick taps in the
    // corner is therefore two, and the restore script must not run.
    long[][] taps = { { 0, 50, 2 }, { 100, 150, 2 }, { 200, 250, 160 }, { 300, 350, 2 }, { 400, 900, 2 }, { 1000, 1050, 2 } };
    for (var tap : taps)
      host.activity.dispatchTouchEvent(MotionEvent.obtain(tap[0], tap[1], MotionEvent.ACTION_UP, tap[2], 2, 0));
    assertFalse(host.page.scripts.stream().anyMatch(script -> script.contains("podo-online-restore-ball")));
  }

  /**
   * Passes every string in one Set-Cookie list, in the shape of response headers, to the private
   * static applyCookie.
   */
  private static void store(String... cookies) {
    ReflectionHelpers.callStaticMethod(PlayerConnection.class, "applyCookie",
        ClassParameter.from(Map.class, Map.of("Set-Cookie", List.of(cookies))));
  }
}
