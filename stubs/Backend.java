package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the drivers' backend, written from the app's callers (Push, Watcher) alone; it is not
 * the real server. It serves on loopback:
 *   POST /push-token    with "authorization: Bearer AUTH" of a known driver: {"token":"..."} stores the
 *                       driver's push token, {"token":null} drops it, answer 200; each change is printed.
 *                       An unknown AUTH gets 401; a body that is not such JSON gets 400.
 *   GET /driver/orders  a known AUTH gets {"open":[{"id":"..."},...]}, the ids read at each request from
 *                       ORDERS_FILE, one a line; an unknown AUTH gets 401.
 * Run: java stubs/Backend.java PORT ORDERS_FILE AUTH...
 */
public class Backend {
  static final Pattern TOKEN = Pattern.compile("\\s*\\{\\s*\"token\"\\s*:\\s*(null|\"([^\"\\\\]*)\")\\s*\\}\\s*");

  final HttpServer server;
  final Path orders;
  final Set<String> drivers;
  /** The push token stored for each driver's auth. */
  public final Map<String, String> tokens = new ConcurrentHashMap<>();

  public Backend(int port, Path orders, String... drivers) throws IOException {
    this.orders = orders;
    this.drivers = new HashSet<>(Arrays.asList(drivers));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/push-token", this::pushToken);
    server.createContext("/driver/orders", this::orders);
    server.start();
  }

  public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  /** The driver that the request's bearer auth names, or null when it names none that is known. */
  String driver(HttpExchange x) {
    String h = x.getRequestHeaders().getFirst("authorization");
    String auth = h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
    return drivers.contains(auth) ? auth : null;
  }

  void pushToken(HttpExchange x) throws IOException {
    String auth = driver(x);
    Matcher m = TOKEN.matcher(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    if (auth == null) answer(x, 401, "");
    else if (!m.matches()) answer(x, 400, "");
    else {
      if (m.group(2) == null) tokens.remove(auth);
      else tokens.put(auth, m.group(2));
      System.out.println("push-token " + auth + ": " + (m.group(2) == null ? "dropped" : m.group(2)));
      answer(x, 200, "{}");
    }
  }

  void orders(HttpExchange x) throws IOException {
    if (driver(x) == null) { answer(x, 401, ""); return; }
    StringBuilder open = new StringBuilder();
    for (String id : Files.readAllLines(orders, StandardCharsets.UTF_8)) {
      if (id.trim().isEmpty()) continue;
      open.append(open.length() == 0 ? "" : ",").append("{\"id\":\"").append(id.trim()).append("\"}");
    }
    answer(x, 200, "{\"open\":[" + open + "]}");
  }

  static void answer(HttpExchange x, int code, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("content-type", "application/json");
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  public static void main(String[] a) throws IOException {
    Backend b = new Backend(Integer.parseInt(a[0]), Paths.get(a[1]), Arrays.copyOfRange(a, 2, a.length));
    System.out.println("backend stand-in on " + b.base() + ", orders from " + a[1]);
  }
}
