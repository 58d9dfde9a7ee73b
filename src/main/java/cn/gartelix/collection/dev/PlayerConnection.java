/*
 * Routes the app's JSON API calls to one of several player-service hosts and checks the shape of
 * signed package links. choose probes the endpoints in parallel with check and caches the first
 * one that passes for two minutes. request sends through requestAt, and when a GET or HEAD fails
 * with an IOException it clears that cache and retries once on another endpoint. requestAt
 * forwards only two strictly shaped cookies from the WebView CookieManager and stores reply
 * cookies through applyCookie only when their attributes pass. The selected endpoint and its
 * expiry are shared under the object's lock, and close stops the probe threads.
 */
package cn.gartelix.collection.dev;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PlayerConnection implements AutoCloseable {
  /**
   * Byte cap of 1,048,576 (1 MiB) for request bodies and for API response text read by requestAt.
   */
  static final int LIMIT = 1_048_576;
  private static final String PRIMARY = "https://app.service.example";
  private static final String HONG_KONG = "https://api.service.example";
  private static final String DIRECT = "https://direct.service.example:8443";
  private static final String EDGE = "https://route.service.example";
  private static final String PAGES = "https://downloads.service.example";
  private static final String R2_HOST = "YOUR_ACCOUNT_ID.r2.cloudflarestorage.com";
  /**
   * Probe candidates run concurrently, so the first to pass check wins, not the first listed.
   */
  private static final String[] ENDPOINTS = {HONG_KONG, PRIMARY, DIRECT, EDGE, PAGES};
  private static final String SESSION_COOKIE = "__Host-box_sqlite_player_session";
  private static final String REMEMBER_COOKIE = "__Host-box_sqlite_player_remember";
  /**
   * One thread per endpoint, so every probe in a choose round can run at the same time.
   */
  private final ExecutorService probes = Executors.newFixedThreadPool(ENDPOINTS.length);
  private final String deviceListTag;
  /**
   * Last endpoint that passed check, or null after a failed round; read and written only under
   * this object's lock.
   */
  private String selected;
  /**
   * Elapsed-realtime deadline for selected: 120 seconds after a success, 1.5 seconds after a
   * failed round, or 0 to force a new probe.
   */
  private long selectionExpires;

  PlayerConnection(Context context) {
    // Computed once; null turns off the device-tag header in requestAt.
    deviceListTag = readDeviceListTag(context);
  }

  private static String readDeviceListTag(Context context) {
    try {
      var id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      // Only 1 to 16 hex digits that are not all zeros are accepted, so a missing, malformed or
      // zero ID gives no tag.
      if (id == null || !id.matches("[0-9A-Fa-f]{1,16}") || id.matches("0+")) return null;
      // The ID is lowercased, so "ABC" and "abc" give the same tag; the package name ties the tag
      // to this app.
      var input = "podo-device-list-v1:" + context.getPackageName() + ":" + id.toLowerCase(Locale.ROOT);
      var digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
      var tag = new StringBuilder(64);
      // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character tag.
      for (var value : digest) tag.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return tag.toString();
    } catch (NoSuchAlgorithmException | RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Allows only these API prefixes: /api/v1/auth/session and /api/v1/v31/releases/abc/ match,
   * while /api/v1/users or a segment containing a dot such as .. does not.
   */
  static boolean apiPath(String path) {
    return path.matches("/api/v1/(?:auth|games|v31/(?:releases|membership))(?:/[A-Za-z0-9_-]+)*/?");
  }

  /**
   * Accepts only two URL shapes: a signed package-file link on the two API hosts, or a presigned
   * object-storage link on R2_HOST; anything else, or any runtime exception while checking, yields
   * false.
   */
  static boolean packageUrl(Uri url) {
    try {
      // An explicit port, user info, a fragment or a length over 4096 characters rejects both
      // shapes.
      if (!"https".equals(url.getScheme()) || url.getPort() != -1
          || url.getUserInfo() != null || url.getFragment() != null || url.toString().length() > 4096)
        return false;
      if ("api.service.example".equals(url.getHost()) || "app.service.example".equals(url.getHost())) {
        // The path must end in exactly 64 lowercase hex digits.
        if (!url.getEncodedPath().matches("/api/v1/v31/releases/package-files/[a-f0-9]{64}"))
          return false;
        var names = url.getQueryParameterNames();
        // Exactly two query names, each present once: expires as 10 digits and signature as 64
        // lowercase hex; an extra or repeated parameter fails.
        return names.size() == 2 && url.getQueryParameters("expires").size() == 1
            && url.getQueryParameter("expires").matches("[0-9]{10}")
            && url.getQueryParameters("signature").size() == 1
            && url.getQueryParameter("signature").matches("[a-f0-9]{64}");
      }
      // Any other host must be R2_HOST, with the object key, a 64-hex name, under
      // /podo-game-packages.
      if (!R2_HOST.equals(url.getHost())
          || !url.getEncodedPath().matches("/podo-game-packages(?:/[a-zA-Z0-9_-]+)*/[a-f0-9]{64}"))
        return false;
      String[] names = {"X-Amz-Algorithm", "X-Amz-Credential", "X-Amz-Date",
          "X-Amz-Expires", "X-Amz-Signature", "X-Amz-SignedHeaders"};
      // The query must hold exactly these six names, each once, so extras or duplicates fail
      // before any value is checked.
      if (url.getQueryParameterNames().size() != names.length) return false;
      for (var name : names) if (url.getQueryParameters(name).size() != 1) return false;
      // The expiry in names[3] accepts only 1 to 60: 7 and 45 pass, while 0, 61 and 075 fail;
      // SignedHeaders must be exactly host.
      return "AWS4-HMAC-SHA256".equals(url.getQueryParameter(names[0]))
          && url.getQueryParameter(names[1]).matches("[a-zA-Z0-9]+/\\d{8}/auto/s3/aws4_request")
          && url.getQueryParameter(names[2]).matches("\\d{8}T\\d{6}Z")
          && url.getQueryParameter(names[3]).matches("(?:[1-9]|[1-5]\\d|60)")
          && url.getQueryParameter(names[4]).matches("[a-f0-9]{64}")
          && "host".equals(url.getQueryParameter(names[5]));
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Builds a connection without sending it, so callers can still set the method and headers before
   * the first response call.
   */
  private static HttpsURLConnection connect(String endpoint, String path, int timeout)
      throws IOException {
    var connection = (HttpsURLConnection) new URL(endpoint + path).openConnection();
    connection.setConnectTimeout(timeout);
    connection.setReadTimeout(timeout);
    // Redirects are not followed, so a 3xx reaches the caller as a status, which requestAt
    // rejects.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Origin", ClientConfig.ORIGIN);
    connection.setRequestProperty("Accept", "application/json");
    return connection;
  }

  private static String read(InputStream input, int limit) throws IOException {
    // A null stream, which getErrorStream can return, reads as empty text.
    if (input == null) return "";
    try (input; var buffer = new ByteArrayOutputStream()) {
      var bytes = new byte[8192];
      for (int count; (count = input.read(bytes)) != -1; ) {
        // The size is checked before writing, so with limit 8192 a body of 8192 bytes passes and
        // one of 8193 bytes throws.
        if (buffer.size() + count > limit) throw new IOException("Response exceeds limit");
        buffer.write(bytes, 0, count);
      }
      return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Returns endpoint only if GET /health/client answers 200 with protocol 1, the expected
   * service_id and audience player, and /api/v1/auth/config then answers 200 with audience player;
   * any other reply or exception gives null.
   */
  private String check(String endpoint) {
    try {
      var health = connect(endpoint, "/health/client", 3000);
      try {
        if (health.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        var healthData = new JSONObject(read(health.getInputStream(), 8192));
        if (healthData.optInt("protocol") != 1
            || !"podo-windows-player".equals(healthData.optString("service_id"))) return null;
        if (!"player".equals(healthData.optString("audience"))) return null;
      } finally {
        // Disconnecting in finally releases the health connection even when its reply is rejected,
        // before the config probe starts.
        health.disconnect();
      }
      var config = connect(endpoint, "/api/v1/auth/config", 3000);
      try {
        if (config.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        var configData = new JSONObject(read(config.getInputStream(), 8192));
        if (!"player".equals(configData.optString("audience"))) return null;
        return endpoint;
      } finally {
        config.disconnect();
      }
    } catch (Exception ignored) {
      return null;
    }
  }

  /** Probes all endpoints in parallel and caches the first one that identifies as the player service. */
  private synchronized String choose(String excluded) throws Exception {
    // A cached route is reused until it expires unless it is the excluded one, in which case a
    // fresh round probes the rest.
    long now = SystemClock.elapsedRealtime();
    if (selected != null && !selected.equals(excluded) && now < selectionExpires) return selected;
    // After a failed round, callers with nothing excluded fail fast for 1.5 seconds instead of
    // probing again; a retry that excludes an endpoint skips this wait.
    if (selected == null && excluded == null && now < selectionExpires)
      throw new IOException("No available route");
    var executor = new ExecutorCompletionService<String>(probes);
    var futures = new ArrayList<Future<String>>();
    for (var endpoint : ENDPOINTS)
      if (!endpoint.equals(excluded)) futures.add(executor.submit(() -> check(endpoint)));
    // One 5.5-second budget covers the whole round, not each poll.
    var deadline = now + 5500;
    try {
      for (int index = 0; index < futures.size(); index++) {
        // poll yields probes in completion order, so the first non-null result wins even if a
        // slower endpoint listed earlier would also pass.
        var done = executor.poll(
            Math.max(0, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
        // The budget ran out with probes still pending, so the round counts as failed.
        if (done == null) {
          selected = null;
          selectionExpires = SystemClock.elapsedRealtime() + 1500;
          throw new IOException("No available route");
        }
        var endpoint = done.get();
        if (endpoint != null) {
          selected = endpoint;
          selectionExpires = SystemClock.elapsedRealtime() + 120_000;
          return selected;
        }
      }
      // Every probe returned null.
      selected = null;
      selectionExpires = SystemClock.elapsedRealtime() + 1500;
      throw new IOException("No available route");
    } finally {
      // Remaining probes are cancelled with interruption on every exit, success included, so they
      // stop tying up the shared pool.
      for (var future : futures) future.cancel(true);
    }
  }

  JSONObject request(JSONObject payload, String userAgent, BooleanSupplier active)
      throws Exception {
    // payload must hold string method and path; getString throws JSONException otherwise.
    var method = payload.getString("method");
    var path = payload.getString("path");
    // The path, query included, must be at most 2048 characters, start with /api/v1/, have an
    // encoded path that passes apiPath and contain no fragment; the method must be one of five
    // verbs.
    if (path.length() > 2048 || !path.startsWith("/api/v1/")
        || !apiPath(Uri.parse(path).getEncodedPath()) || path.indexOf('#') != -1
        || !(method.equals("GET") || method.equals("POST") || method.equals("PUT")
        || method.equals("DELETE") || method.equals("HEAD"))) throw new IOException("Invalid request");
    // If choose finds no route it throws, and that error reaches the caller without a retry.
    var first = choose(null);
    try {
      return requestAt(first, method, path, payload, userAgent, active);
    } catch (IOException firstError) {
      synchronized (this) {
        // The cache is cleared only if it still points at the failed endpoint, so a route another
        // call chose in the meantime is kept.
        if (first.equals(selected)) {
          selected = null;
          selectionExpires = 0;
        }
      }
      // Only idempotent GET and HEAD are retried, and only while the caller is still active.
      if (!active.getAsBoolean() || !(method.equals("GET") || method.equals("HEAD"))) throw firstError;
      // The retry excludes the failed endpoint, so choose returns a different cached route or
      // probes the other four, and its result or error goes straight to the caller.
      return requestAt(choose(first), method, path, payload, userAgent, active);
    }
  }

  private JSONObject requestAt(String base, String method, String path,
      JSONObject payload, String userAgent, BooleanSupplier active) throws Exception {
    // active is checked before connecting and again after the response, so a cancelled caller
    // neither starts a request nor gets cookies stored.
    if (!active.getAsBoolean()) throw new IOException("Request cancelled");
    var csrf = payload.optString("csrf");
    var accept = payload.optString("accept");
    var connection = connect(base, path, 9000);
    try {
      connection.setRequestMethod(method);
      connection.setRequestProperty("User-Agent", userAgent);
      // The device tag is sent only on POST to these two exact auth paths, and only when one could
      // be computed.
      if (deviceListTag != null && method.equals("POST")
          && (path.equals("/api/v1/auth/installations")
          || path.equals("/api/v1/auth/local-context/check")))
        connection.setRequestProperty("X-Podo-Android-Device-Tag", deviceListTag);
      // connect's default JSON Accept is replaced only for this one download media type.
      if ("application/vnd.podo.download+json".equals(accept))
        connection.setRequestProperty("Accept", accept);
      // A CSRF token that is not 1 to 128 URL-safe characters is left out rather than sent.
      if (csrf.matches("[A-Za-z0-9_-]{1,128}")) connection.setRequestProperty("X-CSRF-Token", csrf);
      if (!payload.optBoolean("omitCookies")) {
        // Only the session and remember cookies with 43-character tokens are forwarded; every
        // other cookie for the origin is left out.
        var value = CookieManager.getInstance().getCookie(ClientConfig.ORIGIN);
        var cookies = new ArrayList<String>();
        if (value != null) for (var part : value.split(";")) {
          var item = part.trim();
          if (item.matches(SESSION_COOKIE + "=[A-Za-z0-9_-]{43}|" + REMEMBER_COOKIE + "=[A-Za-z0-9_-]{43}")) cookies.add(item);
        }
        if (!cookies.isEmpty()) connection.setRequestProperty("Cookie", String.join("; ", cookies));
      }
      // DELETE on these two auth paths always sends an empty JSON object, even when payload has no
      // body.
      boolean deleteWithoutBody = method.equals("DELETE") && (path.equals("/api/v1/auth/session")
          || path.equals("/api/v1/auth/remembered-login"));
      if (!payload.isNull("body") || deleteWithoutBody) {
        var body = (deleteWithoutBody ? "{}" : payload.getString("body")).getBytes(StandardCharsets.UTF_8);
        // A body with GET, HEAD or any other DELETE, or one over LIMIT bytes, fails; fixed-length
        // mode sends it with a Content-Length header.
        if (!(method.equals("POST") || method.equals("PUT") || deleteWithoutBody)
            || body.length > LIMIT) throw new IOException("Invalid JSON body");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        try (var output = connection.getOutputStream()) {
          output.write(body);
        }
      }
      var status = connection.getResponseCode();
      // Informational and redirect statuses are errors, while 4xx and 5xx go back to the caller
      // with their body.
      if (status < 200 || (status >= 300 && status < 400))
        throw new IOException("Unexpected response status");
      var responseType = connection.getContentType();
      // HEAD, 204 and 205 have no body; error statuses are read from the error stream, and both
      // streams are capped at LIMIT.
      var responseText = method.equals("HEAD") || status == 204 || status == 205 ? ""
          : read(status >= 400 ? connection.getErrorStream() : connection.getInputStream(), LIMIT);
      // Non-JSON replies are accepted only when their body is empty and the status is below 500.
      if (responseType != null && responseType.startsWith("application/json")) {
        // For GET or HEAD, a JSON 5xx that is empty or has error.code CONNECTION_UNAVAILABLE
        // becomes an IOException, which lets request retry elsewhere; other 5xx bodies are
        // returned.
        if (status >= 500 && (method.equals("GET") || method.equals("HEAD"))) {
          var parsed = responseText.isEmpty() ? null : new JSONObject(responseText);
          var error = parsed == null ? null : parsed.optJSONObject("error");
          if (responseText.isEmpty()
              || (error != null && "CONNECTION_UNAVAILABLE".equals(error.optString("code"))))
            throw new IOException("Connection unavailable");
        }
      } else if (!responseText.isEmpty() || status >= 500)
        throw new IOException("Unexpected response type");
      if (!active.getAsBoolean()) throw new IOException("Request cancelled");
      // Reply cookies are stored only when the request itself sent cookies.
      if (!payload.optBoolean("omitCookies")) applyCookie(connection.getHeaderFields());
      // org.json drops a key put with null, so retryAfter is absent when the reply has no
      // Retry-After header.
      return new JSONObject().put("status", status).put("body", responseText)
          .put("retryAfter", connection.getHeaderField("Retry-After"));
    } finally {
      connection.disconnect();
    }
  }

  /** Stores only session cookies with strict attributes and a bounded lifetime. */
  private static void applyCookie(Map<String, List<String>> headers) {
    // Header names are compared ignoring case, and the null status-line key never matches.
    for (var entry : headers.entrySet()) {
      if (!"Set-Cookie".equalsIgnoreCase(entry.getKey())) continue;
      for (var value : entry.getValue()) {
        var parts = value.split(";");
        // Only the two known names pass, with either a 43-character token or an empty value, which
        // means deletion.
        if (!parts[0].matches(SESSION_COOKIE + "=(?:[A-Za-z0-9_-]{43})?|"
            + REMEMBER_COOKIE + "=(?:[A-Za-z0-9_-]{43})?")) continue;
        // Lifetime cap in seconds: 2592000 (30 days) for the remember cookie and 604800 (7 days)
        // for the session cookie.
        int maximum = parts[0].startsWith(REMEMBER_COOKIE + "=") ? 2592000 : 604800;
        // MIN_VALUE stands for a missing Max-Age and fails the age > 0 test below.
        long age = Long.MIN_VALUE;
        boolean domain = false, secure = false, httpOnly = false, sameSite = false, path = false;
        for (int index = 1; index < parts.length; index++) {
          var item = parts[index].trim().toLowerCase(Locale.ROOT);
          if (item.startsWith("domain=")) domain = true;
          if (item.startsWith("max-age="))
            try {
              age = Long.parseLong(item.substring(8));
            } catch (NumberFormatException ignored) {
              // An unparsable Max-Age sets the domain flag, which blocks storing.
              domain = true;
            }
          secure |= item.equals("secure");
          httpOnly |= item.equals("httponly");
          sameSite |= item.equals("samesite=strict");
          path |= item.equals("path=/");
        }
        boolean deletion = parts[0].endsWith("=");
        // Example: a session cookie with Secure, HttpOnly, SameSite=Strict, Path=/ and
        // Max-Age=3600 is stored; Max-Age=604801, any Domain or no Path=/ drops it, while an
        // empty-value deletion needs the four flags but no Max-Age.
        if (secure && httpOnly && sameSite && path && !domain
            && (deletion || (age > 0 && age <= maximum))) {
          CookieManager.getInstance().setCookie(ClientConfig.ORIGIN, value);
          // Flushing after each stored cookie writes it to persistent storage right away.
          CookieManager.getInstance().flush();
        }
      }
    }
  }

  @Override
  public void close() {
    // Interrupts running probes; the pool accepts no new tasks afterwards, so choose can no longer
    // probe.
    probes.shutdownNow();
  }
}
