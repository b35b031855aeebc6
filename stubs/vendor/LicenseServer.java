package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's licence server (https://licenca.example), which can't be had here: a
 * small HTTPS server on 127.0.0.1:443 with the self-signed certificate from -Dlicenca.keystore
 * (the build makes it; the test JVM's hosts file and trust store point the name here). It always
 * refuses a licence and never issues a token; it keeps the suggestions it gets, per device.
 */
public final class LicenseServer {
  /** Suggestions received, by device code. */
  public static final Map<String, JSONArray> SUGGESTIONS = new ConcurrentHashMap<>();
  private static HttpsServer server;

  private LicenseServer() {}

  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] pass = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("licenca.keystore"))) {
      ks.load(in, pass);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    // Under Robolectric the first provider is Conscrypt, as for the app's own connections.
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.createContext("/v1", LicenseServer::handle);
    s.start();
    server = s;
  }

  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
  }

  private static void handle(HttpExchange ex) {
    JSONObject reply = new JSONObject();
    try (ex) {
      String path = ex.getRequestURI().getPath();
      if ("GET".equals(ex.getRequestMethod()) && "/v1".equals(path)) {
        String device = param(ex.getRequestURI().getRawQuery(), "device");
        reply.put("ok", false).put("error",
            "Nenhuma licença ativa para o aparelho " + device + ". Fale com o fornecedor.");
      } else if ("POST".equals(ex.getRequestMethod()) && "/v1/sugestoes".equals(path)) {
        try {
          JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
          JSONArray kept = SUGGESTIONS.computeIfAbsent(body.optString("device"), d -> new JSONArray());
          JSONArray items = body.optJSONArray("items");
          for (int i = 0; items != null && i < items.length(); i++) kept.put(items.get(i));
          reply.put("ok", true).put("replies", new JSONArray());
        } catch (Exception e) {
          reply.put("ok", false).put("error", "JSON inválido.");
        }
      } else {
        reply.put("ok", false).put("error", "Rota desconhecida.");
      }
      byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      ex.sendResponseHeaders(200, out.length);
      try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    } catch (Exception ignored) {
    }
  }

  private static String param(String query, String name) {
    for (String pair : query == null ? new String[0] : query.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv[0].equals(name)) return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
    }
    return "";
  }
}
