/*
 * Stand-in for the maker's update server, which can't be had here. Serves latest.json and the APK
 * over HTTPS on localhost, with the self-signed certificate that the build makes with keytool
 * (target/update-server.p12, password changeit). The SHA-256 and length are taken from the file
 * as it is at each request.
 *
 *   java [-Dport=8443] [-Dkeystore=target/update-server.p12] [-DapkUrl=update.apk] \
 *       stubs/UpdateServer.java APK VERSION_CODE [VERSION_NAME] [NOTES]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
  public static void main(String[] args) throws Exception {
    Path apk = Path.of(args[0]);
    long versionCode = Long.parseLong(args[1]);
    String versionName = args.length > 2 ? args[2] : "", notes = args.length > 3 ? args[3] : "";
    // Relative by default, so the app resolves it against the manifest URL, on the same host.
    String apkUrl = System.getProperty("apkUrl", "update.apk");
    int port = Integer.getInteger("port", 8443);
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(Path.of(System.getProperty("keystore", "target/update-server.p12")))) { keys.load(input, password); }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/latest.json", exchange -> {
      String json = "{\"versionCode\":" + versionCode + ",\"versionName\":" + quote(versionName) + ",\"releaseNotes\":" + quote(notes)
          + ",\"apkUrl\":" + quote(apkUrl) + ",\"sha256\":\"" + sha256(Files.readAllBytes(apk)) + "\"}";
      send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/update.apk", exchange -> send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
    server.start();
    System.out.println("Update server: https://localhost:" + port + "/latest.json");
  }

  /** Sends the whole body with its Content-Length, which the app requires. */
  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }

  private static String sha256(byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", item));
      return hex.toString();
    } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
  }

  private static String quote(String text) {
    StringBuilder json = new StringBuilder("\"");
    for (char item : text.toCharArray()) {
      if (item == '"' || item == '\\') json.append('\\').append(item);
      else if (item < ' ') json.append(String.format("\\u%04x", (int) item));
      else json.append(item);
    }
    return json.append('"').toString();
  }
}
