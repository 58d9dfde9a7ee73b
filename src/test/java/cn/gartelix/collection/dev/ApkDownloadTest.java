/*
 * Drives PodoApkDownload.download against a fake HttpURLConnection that serves the 20-byte APK
 * from a chosen offset with a chosen status and Content-Range. The tests cover resuming from a
 * kept 8-byte prefix, restarting when a 200 sends the whole body, refusing a range that does not
 * begin at the kept length, and deleting a file whose SHA-256 does not match.
 */
package cn.gartelix.collection.dev;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkDownloadTest {
  private static final byte[] APK = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test public void resumesFromTheKeptPrefix() throws Exception {
    var file = kept(8);
    // The file holds the first 8 bytes, and the 206 names bytes 8-19 of 20, matching what serve
    // sends from offset 8, so appending gives the whole APK.
    PodoApkDownload.download(file, APK.length, sha(APK), serve(206, "bytes 8-19/20", 8), percent -> { });
    assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
  }

  @Test public void restartsWhenTheServerSendsTheWholeFile() throws Exception {
    var file = kept(8);
    // A 200 sends the body from byte 0, so the kept prefix must be overwritten rather than
    // appended to.
    PodoApkDownload.download(file, APK.length, sha(APK), serve(200, null, 0), percent -> { });
    assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
  }

  @Test public void refusesAMismatchedRange() throws Exception {
    var file = kept(8);
    var error = assertThrows(IOException.class, () ->
        PodoApkDownload.download(file, APK.length, sha(APK), serve(206, "bytes 0-19/20", 8), percent -> { }));
    assertEquals("APK range mismatch", error.getMessage());
    assertEquals(8, file.length());
  }

  @Test public void discardsAFileWithTheWrongChecksum() throws Exception {
    var file = new File(folder.getRoot(), "update.apk");
    assertThrows(IOException.class, () ->
        PodoApkDownload.download(file, APK.length, sha(new byte[1]), serve(200, null, 0), percent -> { }));
    assertFalse(file.exists());
  }

  private File kept(int length) throws IOException {
    var file = new File(folder.getRoot(), "update.apk");
    Files.write(file.toPath(), java.util.Arrays.copyOf(APK, length));
    return file;
  }

  private static String sha(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  /** A connection that answers with status and range, sending APK from offset. */
  private static PodoApkDownload.Request serve(int status, String range, int offset) {
    // Only the status, Content-Range and body are overridden, and connect and disconnect do
    // nothing, so no network is used.
    return () -> new HttpURLConnection(new URL("https://app.service.example/apk")) {
      @Override public int getResponseCode() { return status; }
      @Override public String getHeaderField(String name) { return "Content-Range".equals(name) ? range : null; }
      @Override public InputStream getInputStream() {
        return new ByteArrayInputStream(APK, offset, APK.length - offset);
      }
      @Override public void connect() { }
      @Override public void disconnect() { }
      @Override public boolean usingProxy() { return false; }
    };
  }
}
