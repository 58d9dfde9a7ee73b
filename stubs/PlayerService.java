// Stand-in for the player service that the app's PlayerConnection talks to: HTTPS on
// 127.0.0.1:443 with the key that stubs/run makes, players and sessions kept in memory, the games
// from stubs/games.json and one Android release from the APK file named by APK (APK_CODE,
// APK_NAME). Run by stubs/run; it is not part of the app.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlayerService {
  static final String SESSION = "__Host-box_sqlite_player_session", REMEMBER = "__Host-box_sqlite_player_remember";
  static final String ATTRIBUTES = "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=";
  static final Pattern PACKAGE = Pattern.compile("/api/v1/v31/releases/package-files/([a-f0-9]{64})");
  static final SecureRandom random = new SecureRandom();
  static final byte[] key = new byte[32];
  static final Map<String, String> passwords = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>(),
      remembered = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    random.nextBytes(key);
    var store = KeyStore.getInstance("PKCS12");
    try (var input = new FileInputStream(args[0])) { store.load(input, "changeit".toCharArray()); }
    var keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(store, "changeit".toCharArray());
    var tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      try (exchange) { handle(exchange); }
      catch (Exception error) { error.printStackTrace(); }
    });
    server.start();
  }

  static void handle(HttpExchange exchange) throws Exception {
    var method = exchange.getRequestMethod();
    var path = exchange.getRequestURI().getPath();
    var route = method + " " + path;
    var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher file = PACKAGE.matcher(path);
    switch (route) {
      case "GET /health/client" ->
          json(exchange, 200, "{\"protocol\":1,\"service_id\":\"podo-windows-player\",\"audience\":\"player\"}");
      case "GET /api/v1/auth/config" -> json(exchange, 200, "{\"audience\":\"player\"}");
      case "POST /api/v1/auth/session" -> signIn(exchange, body);
      case "GET /api/v1/auth/session" -> {
        var name = player(exchange);
        if (name == null) json(exchange, 401, error("UNAUTHENTICATED", "请先登录。"));
        else json(exchange, 200, "{\"player\":{\"name\":" + quote(name) + "}}");
      }
      case "DELETE /api/v1/auth/session", "DELETE /api/v1/auth/remembered-login" -> {
        sessions.remove(cookie(exchange, SESSION));
        remembered.remove(cookie(exchange, REMEMBER));
        exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + ATTRIBUTES + "0");
        exchange.getResponseHeaders().add("Set-Cookie", REMEMBER + "=" + ATTRIBUTES + "0");
        exchange.sendResponseHeaders(204, -1);
      }
      case "POST /api/v1/auth/installations" -> {
        var tag = exchange.getRequestHeaders().getFirst("X-Podo-Android-Device-Tag");
        json(exchange, 200, "{\"tagged\":" + (tag != null && tag.matches("[0-9a-f]{64}")) + "}");
      }
      case "GET /api/v1/games" -> json(exchange, 200, Files.readString(Path.of("stubs/games.json")));
      case "GET /api/v1/v31/releases/android/latest" -> latest(exchange);
      default -> {
        if (method.equals("GET") && file.matches()) packageFile(exchange, file.group(1));
        else json(exchange, 404, error("NOT_FOUND", "未找到。"));
      }
    }
  }

  static void signIn(HttpExchange exchange, String body) throws Exception {
    var name = field(body, "name");
    var password = field(body, "password");
    if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
      json(exchange, 400, error("INVALID_INPUT", "请填写名字和密码。"));
      return;
    }
    var hash = sha256((name + ":" + password).getBytes(StandardCharsets.UTF_8));
    if (!passwords.computeIfAbsent(name, ignored -> hash).equals(hash)) {
      json(exchange, 401, error("INVALID_CREDENTIALS", "名字或密码不正确。"));
      return;
    }
    var token = token();
    sessions.put(token, name);
    exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + token + ATTRIBUTES + "604800");
    if (body.matches("(?s).*\"remember\"\\s*:\\s*true.*")) {
      var remember = token();
      remembered.put(remember, name);
      exchange.getResponseHeaders().add("Set-Cookie", REMEMBER + "=" + remember + ATTRIBUTES + "2592000");
    }
    json(exchange, 200, "{\"player\":{\"name\":" + quote(name) + "}}");
  }

  static void latest(HttpExchange exchange) throws Exception {
    var apk = System.getenv("APK");
    if (apk == null || apk.isEmpty() || !Files.isRegularFile(Path.of(apk))) {
      json(exchange, 404, error("NOT_FOUND", "暂无安卓版本。"));
      return;
    }
    var bytes = Files.readAllBytes(Path.of(apk));
    var sha256 = sha256(bytes);
    var expires = String.valueOf(System.currentTimeMillis() / 1000 + 600);
    var url = "https://app.service.example/api/v1/v31/releases/package-files/" + sha256
        + "?expires=" + expires + "&signature=" + sign(sha256, expires);
    json(exchange, 200, "{\"version_code\":" + System.getenv().getOrDefault("APK_CODE", "2")
        + ",\"version_name\":" + quote(System.getenv().getOrDefault("APK_NAME", "2.0"))
        + ",\"size\":" + bytes.length + ",\"sha256\":\"" + sha256 + "\",\"url\":" + quote(url) + "}");
  }

  static void packageFile(HttpExchange exchange, String sha256) throws Exception {
    var query = exchange.getRequestURI().getRawQuery();
    var signed = query == null ? null
        : Pattern.compile("expires=([0-9]{10})&signature=([a-f0-9]{64})").matcher(query);
    var apk = System.getenv("APK");
    if (signed == null || !signed.matches() || !signed.group(2).equals(sign(sha256, signed.group(1)))
        || Long.parseLong(signed.group(1)) < System.currentTimeMillis() / 1000 || apk == null) {
      json(exchange, 403, error("FORBIDDEN", "下载链接无效或已过期。"));
      return;
    }
    var bytes = Files.readAllBytes(Path.of(apk));
    if (!sha256(bytes).equals(sha256)) {
      json(exchange, 404, error("NOT_FOUND", "未找到。"));
      return;
    }
    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
    var range = exchange.getRequestHeaders().getFirst("Range");
    int start = range != null && range.matches("bytes=[0-9]{1,9}-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
    if (start >= bytes.length) {
      exchange.sendResponseHeaders(416, -1);
      return;
    }
    if (start > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (bytes.length - 1) + "/" + bytes.length);
    exchange.sendResponseHeaders(start > 0 ? 206 : 200, bytes.length - start);
    exchange.getResponseBody().write(bytes, start, bytes.length - start);
  }

  static String sign(String sha256, String expires) throws Exception {
    var mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return hex(mac.doFinal((sha256 + ":" + expires).getBytes(StandardCharsets.UTF_8)));
  }

  static String player(HttpExchange exchange) {
    var session = cookie(exchange, SESSION);
    var name = session == null ? null : sessions.get(session);
    if (name != null) return name;
    var remember = cookie(exchange, REMEMBER);
    return remember == null ? null : remembered.get(remember);
  }

  static String cookie(HttpExchange exchange, String name) {
    var header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header != null) for (var part : header.split(";")) {
      var item = part.trim();
      if (item.startsWith(name + "=")) return item.substring(name.length() + 1);
    }
    return null;
  }

  /** Reads one string field of a flat JSON object. */
  static String field(String body, String name) {
    var match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
    return match.find() ? match.group(1).replaceAll("\\\\(.)", "$1") : null;
  }

  static String token() {
    var bytes = new byte[32];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static String hex(byte[] bytes) { return HexFormat.of().formatHex(bytes); }

  static String sha256(byte[] bytes) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static String error(String code, String message) {
    return "{\"error\":{\"code\":\"" + code + "\",\"message\":" + quote(message) + "}}";
  }

  static void json(HttpExchange exchange, int status, String text) throws IOException {
    var bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
