/*
 * Downloads an APK of known length and SHA-256 into a file, resuming from the bytes already on
 * disk. download calls receive in a loop; receive requests the missing range through the caller's
 * Request and either appends to the file or restarts it. The finished file is then hashed. A
 * failed attempt is retried only if it added bytes and fewer than three attempts have run, and a
 * checksum mismatch deletes the file.
 */
package cn.gartelix.collection.dev;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.IntConsumer;

/** Downloads an APK with resume support and discards it if its SHA-256 does not match. */
final class PodoApkDownload {
  static void download(File target, int length, String expectedSha256Hex, Request request,
      IntConsumer progress) throws Exception {
    // A file longer than expected cannot be resumed, so it is deleted; a missing file reads as
    // length 0.
    if (target.length() > length) discard(target);
    // The loop runs only while the file is short, so receive is only called when length is
    // positive.
    for (int attempt = 0; target.length() < length; attempt++) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
      var before = target.length();
      try {
        receive(target, length, request, progress, before);
      } catch (IOException failure) {
        // Progress is judged by file size, so a restart after a 200 reply that fails holding fewer
        // bytes than before is not retried.
        if (attempt >= 2 || target.length() <= before || Thread.currentThread().isInterrupted()) throw failure;
      }
    }

    var digest = MessageDigest.getInstance("SHA-256");
    try (var stream = new FileInputStream(target)) {
      var buffer = new byte[65536];
      for (int count; (count = stream.read(buffer)) != -1; ) digest.update(buffer, 0, count);
    }
    var actual = new StringBuilder(64);
    for (var value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    // The computed hash is lowercase hex, so the expected value must be lowercase to match.
    if (!expectedSha256Hex.contentEquals(actual)) {
      discard(target);
      throw new IOException("APK checksum mismatch");
    }
  }

  private static void receive(File target, int length, Request request, IntConsumer progress,
      long existing) throws IOException {
    var connection = request.open();
    try {
      // identity encoding keeps the bytes received equal to the bytes written to the file.
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
      boolean resumed = existing > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
      if (!resumed && connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IOException("APK unavailable");
      if (resumed) {
        // Example: 400 of 1000 bytes on disk sends Range bytes=400- and requires Content-Range
        // bytes 400-999/1000.
        var range = "bytes " + existing + "-" + (length - 1) + "/" + length;
        if (!range.equals(connection.getHeaderField("Content-Range")))
          throw new IOException("APK range mismatch");
      }
      // A full response restarts the file from the beginning.
      if (!resumed) existing = 0;
      long completed = existing;
      int percentage = (int) (completed * 100 / length);
      progress.accept(percentage);
      // The file is appended to only when resumed; a 200 reply truncates and rewrites it.
      try (var input = connection.getInputStream(); var output = new FileOutputStream(target, resumed)) {
        var buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1; ) {
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
          completed += count;
          if (completed > length) throw new IOException("APK length invalid");
          output.write(buffer, 0, count);
          int next = (int) (completed * 100 / length);
          if (next > percentage) {
            percentage = next;
            progress.accept(percentage);
          }
        }
      }
      if (completed != length) throw new EOFException("APK incomplete");
    } finally {
      connection.disconnect();
    }
  }

  private static void discard(File target) throws IOException {
    if (!target.delete() && target.exists()) throw new IOException("Unable to clear invalid APK");
  }

  /**
   * open must return a connection whose request has not been sent, because receive adds headers
   * before it reads the status.
   */
  interface Request {
    HttpURLConnection open() throws IOException;
  }
}
