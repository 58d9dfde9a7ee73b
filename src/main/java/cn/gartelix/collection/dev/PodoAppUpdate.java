/*
 * Asks the player service through PlayerConnection for the latest Android release and compares its
 * version_code with the installed one. If it is newer, a dialog on the main thread offers it;
 * accepting downloads the package with PodoApkDownload and commits it to a PackageInstaller
 * session. check and download each run on one worker thread and post their result back through the
 * main-looper Handler, and busy() refuses a new job while that thread lives. Without install
 * rights the file waits in pending until permissionResult, and close sets closed, which every
 * posted callback checks.
 */
package cn.gartelix.collection.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Checks the player service for a newer Android release, downloads it with PodoApkDownload and
 * hands it to the package installer. One check or download runs at a time, off the main thread.
 */
final class PodoAppUpdate implements AutoCloseable {
  private static final String LATEST = "/api/v1/v31/releases/android/latest";
  /**
   * install passes this request code to startActivityForResult for the unknown-sources screen;
   * permissionResult resumes the pending install once that screen returns.
   */
  static final int INSTALL_PERMISSION = 46;
  private final Activity activity;
  private final BooleanSupplier allowed;
  private final PlayerConnection connection;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final String action;
  private Thread worker;
  /**
   * Set by every check, manual or not, so automatic checks run at most once per instance.
   */
  private boolean checked;
  /**
   * The APK left waiting for install permission; set in install and cleared once a session is
   * attempted.
   */
  private File pending;
  private BroadcastReceiver receiver;
  /**
   * Volatile because the worker thread reads it through the request's keep-going supplier while
   * the main thread sets it.
   */
  private volatile boolean closed;

  PodoAppUpdate(Activity activity, BooleanSupplier allowed) {
    this.activity = activity;
    this.allowed = allowed;
    connection = new PlayerConnection(activity);
    // Package-scoped action shared by the status PendingIntent and the receiver's filter; if they
    // differed, the installer's answer would never be heard.
    action = activity.getPackageName() + ".INSTALL_STATUS";
  }

  /** A manual check reports every outcome; an automatic one runs once and speaks only of an offer. */
  void check(boolean manual) {
    if (closed || !allowed.getAsBoolean() || busy() || (!manual && checked)) return;
    checked = true;
    run(() -> {
      JSONObject release = null;
      boolean failed = false;
      try {
        var answer = connection.request(new JSONObject().put("method", "GET").put("path", LATEST),
            "PODOAndroid", () -> !closed);
        int status = answer.getInt("status");
        // A 200 with a higher version_code yields an offer. A 200 with an equal or lower one, or a
        // 404, means up to date, and any other status or an exception is a failure. A manual check
        // that gets 404 therefore toasts that the app is current.
        if (status == 200) {
          var body = new JSONObject(answer.getString("body"));
          if (body.getInt("version_code") > installedVersion()) release = body;
        } else failed = status != 404;
      } catch (Exception error) {
        failed = true;
      }
      JSONObject offer = release;
      boolean failure = failed;
      main.post(() -> {
        // Results are dropped after close, since the activity may already be gone.
        if (closed) return;
        if (offer != null) offer(offer);
        else if (manual) toast(failure ? "检查更新失败，请稍后重试。" : "已是最新版本。");
      });
    });
  }

  void permissionResult() {
    if (pending == null || closed) return;
    if (canInstall()) install(pending);
    else toast("安装更新需要允许安装未知应用。");
  }

  @Override
  public void close() {
    closed = true;
    if (worker != null) worker.interrupt();
    connection.close();
    if (receiver != null) activity.unregisterReceiver(receiver);
    receiver = null;
  }

  private boolean busy() { return worker != null && worker.isAlive(); }

  private void run(Runnable task) {
    worker = new Thread(task, "podo-update");
    worker.start();
  }

  @SuppressWarnings("deprecation")
  private long installedVersion() throws Exception {
    return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
  }

  private void offer(JSONObject release) {
    // allowed is read again because it may have changed while the request ran.
    if (!allowed.getAsBoolean() || activity.isFinishing()) return;
    new AlertDialog.Builder(activity)
        .setTitle("发现新版本 " + release.optString("version_name"))
        .setMessage("更新包大小 " + release.optLong("size") / 1024 + " KB。")
        .setPositiveButton("更新", (dialog, which) -> download(release))
        .setNegativeButton("稍后", null)
        .show();
  }

  private void download(JSONObject release) {
    var url = release.optString("url");
    var sha256 = release.optString("sha256");
    int size = release.optInt("size");
    if (busy() || closed) return;
    // Nothing is downloaded unless the url passes PlayerConnection.packageUrl, size is positive
    // and sha256 is exactly 64 lowercase hex digits.
    if (!PlayerConnection.packageUrl(Uri.parse(url)) || size <= 0 || !sha256.matches("[a-f0-9]{64}")) {
      toast("更新包地址无效。");
      return;
    }
    // The file is named by its digest in the cache folder, so retrying the same release finds the
    // kept file again, and PodoApkDownload can resume it.
    var file = new File(activity.getCacheDir(), sha256 + ".apk");
    var progress = new AlertDialog.Builder(activity).setTitle("正在下载更新")
        .setMessage("0%").setCancelable(false).show();
    run(() -> {
      String failure = null;
      try {
        PodoApkDownload.download(file, size, sha256, () -> {
          var request = (HttpURLConnection) new URL(url).openConnection();
          request.setConnectTimeout(9000);
          request.setReadTimeout(9000);
          // Redirects are not followed, so bytes come only from the checked url.
          request.setInstanceFollowRedirects(false);
          return request;
        }, percentage -> main.post(() -> progress.setMessage(percentage + "%")));
      } catch (Exception error) {
        // Only an exception whose message is exactly the checksum text gets the re-download toast;
        // every other failure gets the generic one.
        failure = "APK checksum mismatch".equals(error.getMessage())
            ? "更新包校验失败，请重新下载。" : "下载更新失败，请稍后重试。";
      }
      String message = failure;
      main.post(() -> {
        progress.dismiss();
        if (closed) return;
        if (message != null) toast(message);
        else install(file);
      });
    });
  }

  private boolean canInstall() {
    // Before API 26 there is no per-app install permission to check.
    return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
  }

  private void install(File file) {
    if (!canInstall()) {
      pending = file;
      activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
      return;
    }
    pending = null;
    var installer = activity.getPackageManager().getPackageInstaller();
    try {
      int id = installer.createSession(
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
      try (var session = installer.openSession(id)) {
        try (var input = new FileInputStream(file);
            OutputStream output = session.openWrite("podo.apk", 0, file.length())) {
          input.transferTo(output);
          session.fsync(output);
        }
        // The receiver is registered before commit so that the status broadcast cannot arrive
        // unheard.
        listen();
        var status = new Intent(action).setPackage(activity.getPackageName());
        // Using the session id as the request code keeps each session's PendingIntent distinct. It
        // is mutable so the installer can add its status extras.
        session.commit(PendingIntent.getBroadcast(activity, id, status,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
      }
    } catch (Exception error) {
      toast("安装更新失败。");
    }
  }

  /** The installer answers on a broadcast; a confirmation it asks for is shown to the user. */
  private void listen() {
    if (receiver != null) return;
    receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0);
        Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The installer's confirmation screen is started in a new task, and every status other
        // than success is reported as a failure.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null)
          activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        else if (status != PackageInstaller.STATUS_SUCCESS) toast("安装更新失败。");
      }
    };
    var filter = new IntentFilter(action);
    // From API 33 a receiver must declare its export state; this one takes only the app's own
    // broadcasts.
    if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else activity.registerReceiver(receiver, filter);
  }

  private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show(); }
}
