/*
 * Hosts one WebView that shows a game lobby from a single fixed HTTPS origin. Page and asset files
 * come from the app's assets, and other requests get an empty 403 unless they are blob, data or
 * about URLs or package URLs that PlayerConnection accepts. Once an allowed page finishes loading,
 * an injected script receives one end of a message channel, and the page uses it for network
 * requests, cancellations, play-mode changes, update checks and save backups. A generation
 * counter, bumped on every page start and on destroy, ties each async callback, reply and channel
 * to the page that created it, so stale results are dropped. The activity also switches
 * orientation and bar styling between lobby and play, and shows a retry overlay on failure or
 * after an 8-second timeout.
 */
package cn.gartelix.collection.dev;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Path of the lobby entry page; it is also the prefix stripped from asset paths, so
     * "/app-client/assets/a.js" becomes "assets/a.js".
     */
    private static final String ENTRY = "/app-client/";
    /**
     * Upper bound of 33,554,432, applied to incoming message length in characters and to backup
     * text in UTF-8 bytes.
     */
    private static final int MAX = 32 * 1024 * 1024;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult, so they must stay
     * distinct from each other.
     */
    private static final int PICK = 41;
    private static final int SAVE = 42;
    private static final int PICK_IMAGE = 43;
    private WebView web;
    private FrameLayout root;
    /**
     * Full-screen overlay that serves both as a disabled loading screen and as an enabled
     * tap-to-retry message.
     */
    private TextView error;
    /**
     * The pending failPage callback for the current load, kept so it can be cancelled when the
     * page appears or fails.
     */
    private Runnable startupTimeout;
    private ThreadPoolExecutor requests;
    private PlayerConnection connection;
    /**
     * Host end of the current page's channel; sendReply only answers on this exact port.
     */
    private WebMessagePort channel;
    /**
     * Backup bytes waiting for the save picker; while it is non-null, new backup messages are
     * ignored until onActivityResult zeroes and clears it.
     */
    private byte[] backup;
    private String agent;
    /**
     * Pending WebView file-chooser callback; every path either answers it or passes null, so the
     * page is not left waiting.
     */
    private ValueCallback<Uri[]> chooser;
    private PodoAppUpdate updater;
    private boolean playing = false, pageFailed = false;
    /**
     * Volatile because worker threads read it in the liveness check built in dispatchRequest.
     */
    private volatile int generation = 0;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Ids of requests in flight for the current page: added on dispatch, removed on reply or
     * cancel, and cleared on page start, so a cleared id fails the worker's check and sendReply
     * drops the answer.
     */
    private final Set<Integer> pendingRequests = ConcurrentHashMap.newKeySet();
    private final PodoCornerTap cornerTap = new PodoCornerTap();

    private int port(Uri uri) {
        return uri.getPort() >= 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
    }
    /**
     * True only for the lobby's scheme, its host (case-insensitive) and its effective port, with
     * no user info; null gives false.
     */
    private boolean sameOrigin(Uri uri) {
        Uri origin = Uri.parse("https://app.lobby.example");
        return uri != null && origin.getScheme().equals(uri.getScheme())
            && origin.getHost().equalsIgnoreCase(uri.getHost())
            && port(origin) == port(uri) && uri.getUserInfo() == null;
    }
    /**
     * Accepts the entry path plus "/account" and its five named subpages, each with or without a
     * trailing slash; for example "/account/reset/" passes and "/account/reset/x" fails. A null
     * URL or path throws inside the try and yields false.
     */
    private boolean allowed(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (!sameOrigin(uri)) return false;
            String path = uri.getPath();
            return ENTRY.equals(path)
                || path.matches("/account(?:/(?:support|verify|reset|storage|cloud-saves))?/?");
        } catch (Exception ignored) { return false; }
    }
    /**
     * Checks the WebView's current URL, not the URL of any request; every bridge action is gated
     * on it.
     */
    private boolean trusted() { return web != null && allowed(web.getUrl()); }
    /**
     * Setting pageFailed stops revealPage polling, and enabling the overlay lets a tap reach the
     * retry listener.
     */
    private void failPage() { pageFailed = true; if (startupTimeout != null) main.removeCallbacks(startupTimeout); error.setText("连接大厅超时。\n点击重试"); error.setEnabled(true); error.setVisibility(View.VISIBLE); }
    /**
     * Shows the disabled loading overlay and arms an 8000 ms timeout, replacing any earlier one so
     * only one timeout is pending.
     */
    private void beginPage() {
        if (startupTimeout != null) main.removeCallbacks(startupTimeout);
        error.setText("PODO\n正在打开游戏大厅…"); error.setEnabled(false); error.setVisibility(View.VISIBLE);
        startupTimeout = this::failPage; main.postDelayed(startupTimeout, 8000);
    }
    /**
     * Polls every 100 ms until #root has a child element, then cancels the timeout and hides the
     * overlay. It stops once the generation changes or the page failed. evaluateJavascript hands
     * back the JSON text of the result, hence the compare with the string "true".
     */
    private void revealPage(int epoch) {
        if (epoch != generation || pageFailed) return;
        web.evaluateJavascript("Boolean(document.getElementById('root')?.firstElementChild)", value -> {
            if (epoch != generation || pageFailed) return;
            if ("true".equals(value)) { main.removeCallbacks(startupTimeout); error.setVisibility(View.GONE); }
            else main.postDelayed(() -> revealPage(epoch), 100);
        });
    }
    /**
     * A main-frame GET to any allowed URL gets assets/player/index.html, so every account path
     * serves the same page. A null return lets the WebView fetch the request from the network as
     * usual.
     */
    private WebResourceResponse localPlayerFile(WebResourceRequest request, Uri url) {
        if (!"GET".equals(request.getMethod())) return null;
        String path = url.getEncodedPath(), type;
        if (request.isForMainFrame() && allowed(url.toString())) {
            path = "index.html"; type = "text/html";
        } else {
            // The network script is served from its own asset name outside the player/ folder.
            if ("/app-client/_android-network.js".equals(path)) {
                try { return new WebResourceResponse("text/javascript", StandardCharsets.UTF_8.name(), getAssets().open("player-network.js")); }
                catch (IOException ignored) { return null; }
            }
            // Only one path segment of letters, digits, underscore, dot or hyphen under assets is
            // served; nested paths fall through to the network.
            if (path == null || !path.matches("/app-client/assets/[A-Za-z0-9_.-]+")) return null;
            path = path.substring(ENTRY.length());
            // Any extension not listed returns null and is loaded from the network instead of from
            // assets.
            if (path.endsWith(".js")) type = "text/javascript";
            else if (path.endsWith(".css")) type = "text/css";
            else if (path.endsWith(".webmanifest")) type = "application/manifest+json";
            else if (path.endsWith(".svg")) type = "image/svg+xml";
            else if (path.endsWith(".png")) type = "image/png";
            else if (path.endsWith(".webp")) type = "image/webp";
            else return null;
        }
        // Headers turn off caching and MIME sniffing. A missing asset throws IOException and
        // returns null, which falls back to a network load.
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse(type, StandardCharsets.UTF_8.name(),
                200, "OK", headers, getAssets().open("player/" + path));
        }
        catch (IOException ignored) { return null; }
    }
    /**
     * Ids must be positive and not already in flight, so a missing id (-1) or a duplicate is
     * ignored with no reply. The worker gets a liveness check that turns false once the page
     * changes or the id is cancelled. A failed request still replies, with an empty object that
     * carries only the id.
     */
    private void dispatchRequest(WebMessagePort port, JSONObject payload, int epoch) {
        int id = payload.optInt("id", -1);
        if (id < 1 || !pendingRequests.add(id)) return;
        try {
            requests.execute(() -> {
                JSONObject response;
                try { response = connection.request(payload, agent, () -> epoch == generation
                    && pendingRequests.contains(id)); }
                catch (Exception ignored) {
                    response = new JSONObject();
                }
                JSONObject done = response;
                main.post(() -> sendReply(port, done, id, epoch));
            });
        } catch (RejectedExecutionException ignored) {
            sendReply(port, new JSONObject(), id, epoch);
        }
    }
    /**
     * Removing the id here means each id is answered at most once. The reply is dropped if the
     * page, the channel or the URL has changed since dispatch.
     */
    private void sendReply(WebMessagePort port, JSONObject response, int id, int epoch) {
        if (epoch != generation || channel != port || !trusted() || !pendingRequests.remove(id)) return;
        try { port.postMessage(new WebMessage(response.put("id", id).toString())); }
        catch (JSONException | IllegalStateException ignored) { }
    }
    private boolean usesMobileLobby() { return true; }
    /**
     * In the lobby it sets edge-to-edge light-bar flags; in play it delegates to
     * PodoDisplay.immersive. Requesting insets afterwards makes applyLobbyInsets re-pad root for
     * the new mode.
     */
    private void bars() {
        if (usesMobileLobby() && !playing) {
            // Lobby draws edge to edge behind light system bars; padding comes from applyLobbyInsets
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else PodoDisplay.immersive(getWindow());
        // root is null during the first call from onCreate, before the layout exists.
        if (usesMobileLobby() && root != null) root.requestApplyInsets();
    }
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // While playing on a trusted page, touches are fed to cornerTap, whose callback fires a
        // page event. The touch is still passed to super, so the page receives it too.
        if (playing && usesMobileLobby() && trusted()) cornerTap.track(web, event,
            () -> web.evaluateJavascript("window.dispatchEvent(new Event('podo-online-restore-ball'))", null));
        return super.dispatchTouchEvent(event);
    }
    /**
     * Does nothing when the mode is unchanged. Play locks the screen to sensor landscape and the
     * lobby releases it; corner-tap tracking restarts on each switch.
     */
    private void setPlaying(boolean active) {
        if (playing == active) return;
        playing = active; cornerTap.reset();
        if (usesMobileLobby()) setRequestedOrientation(playing
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        bars();
    }
    /**
     * Play mode uses no padding so the game fills the screen. On API 30+ the padding is the union
     * of system bars, display cutout and IME, so the keyboard shrinks the content. The insets are
     * returned unconsumed.
     */
    private WindowInsets applyLobbyInsets(WindowInsets insets) {
        if (playing) root.setPadding(0, 0, 0, 0);
        else if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); bars(); root = new FrameLayout(this); web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        error = new TextView(this); error.setTextSize(18); error.setTextColor(Color.rgb(23, 38, 56));
        error.setBackgroundColor(Color.WHITE); error.setGravity(Gravity.CENTER);
        error.setPadding(32, 32, 32, 32); error.setText("暂时无法连接本机开发服务。已确认的缓存和存档保留。\n点击重试"); error.setVisibility(View.GONE);
        // Retry reloads the entry URL; while the overlay is disabled during loading, taps do
        // nothing.
        error.setOnClickListener(view -> { web.stopLoading(); web.loadUrl("https://app.lobby.example/app-client/"); });
        root.addView(error, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        PodoDisplay.configure(getWindow(), web, " PODOAndroid", false);
        connection = new PlayerConnection(this);
        // The user agent is read after PodoDisplay.configure has run and is passed to every
        // request.
        requests = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(16)); agent = web.getSettings().getUserAgentString();
        error.setBackgroundColor(Color.rgb(246, 244, 233));
        error.setTextColor(Color.rgb(24, 54, 43));
        beginPage();
        if (usesMobileLobby()) {
            // The updater is told to act only while out of play and while the window has focus.
            updater = new PodoAppUpdate(this, () -> !playing && hasWindowFocus());
            root.setBackgroundColor(Color.rgb(246, 244, 233));
            root.setOnApplyWindowInsetsListener((view, insets) -> applyLobbyInsets(insets));
            bars();
        }
        web.setWebViewClient(new WebViewClient() {
            // Subframe navigations pass through. The lobby root and /games paths are redirected to
            // the entry page. Membership links followed by a user gesture open externally. Allowed
            // pages load in place, and anything else is blocked with a toast.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                Uri target = request.getUrl();
                if (sameOrigin(target) && ("/".equals(target.getPath()) || target.getPath()
                    .startsWith("/games"))) { view.loadUrl("https://app.lobby.example/app-client/"); return true; }
                if (request.hasGesture() && "GET".equals(request.getMethod())
                    && openMembershipLink(target)) return true;
                if (allowed(target.toString())) return false;
                Toast.makeText(MainActivity.this, "此链接不在客户端内开放。", Toast.LENGTH_SHORT).show(); return true;
            }
            // Checks run in order: package URLs for subresource GETs load normally, same-origin
            // requests go to localPlayerFile, blob/data/about load normally, and everything else
            // gets an empty 403.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl(); String scheme = url.getScheme();
                if (!request.isForMainFrame() && "GET".equals(request.getMethod())
                    && PlayerConnection.packageUrl(url)) return null;
                if (sameOrigin(url)) return localPlayerFile(request, url);
                if ("blob".equals(scheme) || "data".equals(scheme) || "about".equals(scheme)) return null;
                return new WebResourceResponse("text/plain", StandardCharsets.UTF_8.name(), 403, "Blocked",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new generation invalidates old callbacks and replies. Clearing the ids cancels
                // in-flight work, the page drops out of play mode, and the overlay and timeout
                // restart.
                generation++; pendingRequests.clear(); setPlaying(false); pageFailed = false; beginPage();
                if (channel != null) { channel.close(); channel = null; }
                if (chooser != null) { chooser.onReceiveValue(null); chooser = null; }
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Skips untrusted pages, failed loads and finish events whose URL no longer
                // matches the current one. It then starts reveal polling, updates insets, flushes
                // cookies and opens the bridge.
                if (!trusted() || pageFailed || !url.equals(view.getUrl())) return;
                revealPage(generation);
                PodoDisplay.updateInsets(web, web.getRootWindowInsets());
                CookieManager.getInstance().flush(); bridge();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource errors are ignored; only a main-frame failure shows the retry
                // overlay.
                if (!request.isForMainFrame()) return; failPage();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) failPage(); }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError sslError) {
                // SSL errors are always cancelled, but the overlay appears only when the error
                // concerns the current page URL.
                sslHandler.cancel(); if (sslError.getUrl().equals(view.getUrl())) failPage(); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Every web permission request and geolocation prompt is denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, false, false); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
                // Returning false for an untrusted page makes the WebView cancel the chooser
                // itself; an earlier pending chooser is answered with null before it is replaced.
                if (!trusted()) return false;
                if (chooser != null) { chooser.onReceiveValue(null); chooser = null; }
                String path = Uri.parse(view.getUrl()).getPath();
                boolean support = "/account/support".equals(path) || "/account/support/".equals(path);
                boolean account = "/account".equals(path) || "/account/".equals(path);
                // Each accept type is split on commas, so "image/png, text/plain" counts as an
                // image request; non-image requests open a JSON picker.
                boolean image = Arrays.stream(params.getAcceptTypes())
                    .flatMap(value -> Arrays.stream(value.split(",")))
                    .map(String::trim).anyMatch(type -> "image/png".equalsIgnoreCase(type)
                    || "image/jpeg".equalsIgnoreCase(type) || "image/webp".equalsIgnoreCase(type));
                // Image uploads are only offered on the account and support pages, one file at a time
                if (image && (!(support || account) || params.getMode() != FileChooserParams.MODE_OPEN)) {
                    callback.onReceiveValue(null); return true;
                }
                chooser = callback;
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setType(image ? "image/*" : "application/json");
                    // The account page also allows webp, while the support page allows only png
                    // and jpeg.
                    if (image) intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        account ? new String[] { "image/png", "image/jpeg", "image/webp" }
                            : new String[] { "image/png", "image/jpeg" });
                    startActivityForResult(intent, image ? PICK_IMAGE : PICK);
                } catch (Exception ignored) { chooser.onReceiveValue(null); chooser = null; }
                return true;
            }
        });
        // On API 33+ back gestures are routed through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
            .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        web.loadUrl("https://app.lobby.example/app-client/");
    }

    /**
     * Accepts only two https shapes with no user info or fragment: a fixed item page on one
     * external host at port 443 with no query, or the lobby authorize path whose whole query is
     * "ticket=" followed by exactly 43 characters from letters, digits, "_" and "-". A match
     * returns true even when no browser opens, so the WebView never loads it.
     */
    private boolean openMembershipLink(Uri target) {
        if (!"https".equals(target.getScheme()) || target.getUserInfo() != null
            || target.getFragment() != null) return false;
        boolean sponsor = "afdian.com".equalsIgnoreCase(target.getHost())
            && port(target) == 443 && target.getQuery() == null
            && "/item/AFDIAN_ITEM_ID".equals(target.getPath());
        boolean auth = sameOrigin(target)
            && "/api/v1/v31/membership/afdian/authorize".equals(target.getPath())
            && target.getQuery() != null && target.getQuery()
                .matches("ticket=[A-Za-z0-9_-]{43}");
        if (!sponsor && !auth) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException error) {
            Toast.makeText(this, "请先安装浏览器。", Toast.LENGTH_SHORT).show(); }
        return true;
    }
    /**
     * Reads the whole asset in 4 KiB chunks and decodes it as UTF-8.
     */
    private String asset(String name) throws IOException {
        try (InputStream input = getAssets().open(name);
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
    /**
     * Injects host.js with the nonce as a quoted JS string, then creates a channel. It keeps
     * ports[0] and posts ports[1] to the page with the nonce as data, targeted at the lobby
     * origin. A failure to read the asset only shows a toast.
     */
    private void bridge() {
        try {
            int epoch = generation;
            String nonce = UUID.randomUUID().toString();
            String script = asset("host.js").replace("__GAMEBOX_NONCE__", JSONObject.quote(nonce));
            web.evaluateJavascript(script, ignored -> {
                // If the page changed while the script ran, no channel is created.
                if (epoch != generation || !trusted()) return;
                WebMessagePort[] ports = web.createWebMessageChannel(); channel = ports[0];
                channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override public void onMessage(WebMessagePort port, WebMessage message) {
                        if (epoch != generation || !trusted() || message.getData() == null
                            || message.getData().length() > MAX) return;
                        // Only the message that set the pending backup may clear it.
                        byte[] pending = backup;
                        try {
                            JSONObject payload = new JSONObject(message.getData());
                            String type = payload.getString("op");
                            if (updater != null
                                && "app-update".equals(type) && !playing) updater.check(true);
                            else if ("request".equals(type)) {
                                // Request messages over 2 MiB in characters are ignored without a
                                // reply.
                                if (message.getData().length() <= 2 * 1024 * 1024)
                                    dispatchRequest(port, payload, epoch);
                            } else if ("cancel-request".equals(type))
                                pendingRequests.remove(payload.optInt("id"));
                            else if ("play".equals(type))
                                setPlaying(payload.getBoolean("active"));
                            else if ("backup".equals(type) && backup == null) {
                                // The text must parse as JSON and carry one of the two format
                                // markers, and it may be at most MAX bytes once encoded. Otherwise
                                // the method returns with no toast and backup stays null.
                                byte[] bytes = payload.getString("text").getBytes(StandardCharsets.UTF_8);
                                JSONObject parsed = new JSONObject(payload.getString("text"));
                                if (bytes.length > MAX || (!"gamebox-remake-json-backup-1"
                                    .equals(parsed.optString("format")) && !"gamebox-save-backup"
                                    .equals(parsed.optString("kind")))) return;
                                // Stored before the save picker opens; onActivityResult writes
                                // these bytes to the chosen document.
                                backup = bytes;
                                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                                    .putExtra(Intent.EXTRA_TITLE, "游戏存档备份.json");
                                startActivityForResult(intent, SAVE);
                            }
                        } catch (Exception ignored) { if (pending == null) backup = null;
                            Toast.makeText(MainActivity.this, "备份操作未完成，原存档保留。", Toast.LENGTH_SHORT).show(); }
                    }
                });
                web.postWebMessage(new WebMessage(nonce, new WebMessagePort[] { ports[1] }), Uri.parse("https://app.lobby.example"));
            });
        } catch (Exception ignored) {
            Toast.makeText(this, "客户端备份接口暂不可用，原存档保留。", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Picker results are accepted only as content URIs; a cancel or any other scheme answers the
     * chooser with null. Save results always zero and clear the backup in finally, whether it was
     * written, cancelled or failed.
     */
    @Override protected void onActivityResult(int code, int result, Intent intent) {
        super.onActivityResult(code, result, intent);
        if (code == PodoAppUpdate.INSTALL_PERMISSION && updater != null) updater.permissionResult();
        if ((code == PICK || code == PICK_IMAGE) && chooser != null) {
            Uri uri = result == RESULT_OK && intent != null ? intent.getData() : null;
            chooser.onReceiveValue(uri != null && "content".equals(uri.getScheme())
                ? new Uri[] { uri } : null);
            chooser = null;
        }
        if (code == SAVE && backup != null) { try {
            if (result == RESULT_OK && intent != null && intent.getData() != null
                && "content".equals(intent.getData().getScheme())) {
                try (OutputStream output = getContentResolver().openOutputStream(intent.getData(), "w")) {
                    // A null stream is treated as a failed write.
                    if (output == null) throw new IOException(); output.write(backup); }
                Toast.makeText(this, "备份已保存。", Toast.LENGTH_SHORT).show();
            } else Toast.makeText(this, "已取消导出，原存档保留。", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) { Toast.makeText(this, "备份保存未完成，原存档保留。", Toast.LENGTH_SHORT).show(); }
        finally { Arrays.fill(backup, (byte) 0); backup = null; } }
        bars();
    }
    /**
     * Cookies are flushed before the WebView pauses.
     */
    @Override protected void onPause() { CookieManager.getInstance().flush(); web.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); bars(); }
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused);
        // Regaining focus reapplies bar styling and, in the lobby, runs a non-forced update check.
        if (focused) { bars(); if (updater != null && !playing) updater.check(false); } }
    /**
     * Back is blocked during play. On a trusted page the script first tries to close an open game
     * detail, and only if none closed, and the page is unchanged, does it go back in history or
     * finish.
     */
    @Override public void onBackPressed() {
        if (playing) { Toast.makeText(this, "请通过圆球菜单退出游戏。", Toast.LENGTH_SHORT).show(); return; }
        if (!trusted()) { navigateBack(); return; }
        int epoch = generation;
        web.evaluateJavascript("(()=>{const detail=document.querySelector('.podo-android-game-detail[open]');"
            + "if(!detail)return false;detail.close();return true;})()", value -> {
            if (epoch == generation && !"true".equals(value)) navigateBack(); });
    }
    private void navigateBack() { if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    /**
     * Bumping the generation drops any later callback. Removing all posts cancels the timeout and
     * the reveal polling, and shutdownNow interrupts running requests.
     */
    @Override protected void onDestroy() { generation++; main.removeCallbacksAndMessages(null);
        if (updater != null) { updater.close(); } if (requests != null) requests.shutdownNow();
        if (connection != null) connection.close(); if (channel != null) channel.close();
        if (chooser != null) chooser.onReceiveValue(null); if (backup != null) {
            Arrays.fill(backup, (byte) 0); } web.destroy(); super.onDestroy(); }
}
