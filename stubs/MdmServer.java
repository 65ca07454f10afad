/*
 * STAND-IN for the MiraBex MDM server, for local runs and tests only; the real server is a
 * separate host and is not part of this project. Listens on 127.0.0.1 only.
 *
 *   java stubs/MdmServer.java PORT CODE [artifactDir]
 *
 * Enrollment (POST /api/device/enroll) accepts only CODE and hands out a device id and token;
 * every other /api/device/ call must carry them (X-Device-Id, X-Device-Token). Control endpoints:
 *   POST /stub/commands  one command object, e.g. {"action":"..."}; gets the next id, answers {"id":N}
 *   GET  /stub/posted    everything the device posted (results, inventory, events, settings)
 *   POST /stub/missing   a path (plain text) that answers 404 from then on, like an older server
 *   POST /stub/extra     a JSON object whose members are added to every device reply
 * Bodies are kept as raw strings; the little JSON it needs is read and written by hand.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MdmServer {
  private final HttpServer http;
  private final String code;
  private final File artifacts;
  private final String epoch = "stub-" + System.currentTimeMillis();
  private final List<String> commands = new ArrayList<>();   // raw JSON, index = id - 1
  private final List<String> posted = new ArrayList<>();     // {"path":..,"body":..}
  private final Map<String, String> tokens = new HashMap<>(); // device id -> token
  private final Map<String, String> recovery = new HashMap<>(); // device id -> browser code
  private final Set<String> missing = new HashSet<>();
  private String extra = "";

  public static void main(String[] args) throws IOException {
    if (args.length < 2) { System.err.println("usage: java stubs/MdmServer.java PORT CODE [artifactDir]"); System.exit(2); }
    MdmServer s = new MdmServer(Integer.parseInt(args[0]), args[1], args.length > 2 ? new File(args[2]) : null);
    System.out.println("MDM stand-in on http://127.0.0.1:" + s.port() + " code " + args[1] + " epoch " + s.epoch);
  }

  public MdmServer(int port, String code, File artifactDir) throws IOException {
    this.code = code;
    this.artifacts = artifactDir;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", ex -> {
      try { handle(ex); } catch (Exception e) { reply(ex, 500, "{\"error\":\"" + esc(String.valueOf(e)) + "\"}"); }
    });
    http.start();
  }

  public int port() { return http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  private synchronized void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    String device = ex.getRequestHeaders().getFirst("X-Device-Id");
    String line = ex.getRequestMethod() + " " + path;
    if (line.equals("POST /stub/commands")) {
      commands.add(body);
      reply(ex, 200, "{\"id\":" + commands.size() + "}");
    } else if (line.equals("GET /stub/posted")) {
      reply(ex, 200, "[" + String.join(",", posted) + "]");
    } else if (line.equals("POST /stub/missing")) {
      missing.add(body);
      reply(ex, 200, "{}");
    } else if (line.equals("POST /stub/extra")) {
      extra = body.substring(body.indexOf('{') + 1, body.lastIndexOf('}')).trim();
      reply(ex, 200, "{}");
    } else if (missing.contains(path)) {
      reply(ex, 404, "{\"error\":\"not found\"}");
    } else if (line.equals("POST /api/device/enroll")) {
      if (!code.equals(field(body, "code"))) { reply(ex, 403, "{\"error\":\"invalid code\"}"); return; }
      String id = "dev-" + (tokens.size() + 1), token = UUID.randomUUID().toString();
      tokens.put(id, token);
      System.out.println("enrolled " + id + ": " + body);
      device(ex, "\"deviceId\":\"" + id + "\",\"token\":\"" + token + "\"");
    } else if (!path.startsWith("/api/device/")) {
      reply(ex, 404, "{\"error\":\"not found\"}");
    } else if (device == null || tokens.get(device) == null
        || !tokens.get(device).equals(ex.getRequestHeaders().getFirst("X-Device-Token"))) {
      reply(ex, 401, "{\"error\":\"unknown device\"}");
    } else if (line.equals("GET /api/device/pulse")) {
      // v moves with every queued command; browser with the device's recovery code.
      device(ex, "\"v\":\"" + commands.size() + "\",\"browser\":\"" + (recovery.containsKey(device) ? "1" : "0")
          + "\",\"connectActive\":false,\"quietPollSeconds\":21600");
    } else if (line.equals("GET /api/device/commands")) {
      long after = Long.parseLong(param(query, "after", "0"));
      String asked = param(query, "epoch", "none");
      List<String> out = new ArrayList<>();
      for (int i = (int) Math.max(0, after); i < commands.size(); i++) {
        String c = commands.get(i);
        out.add("{\"id\":" + (i + 1) + (c.replaceAll("[{}\\s]", "").isEmpty() ? "}" : "," + c.substring(c.indexOf('{') + 1)));
      }
      device(ex, "\"commands\":[" + String.join(",", out) + "],\"dbEpoch\":\"" + epoch + "\",\"epochMismatch\":"
          + (!asked.equals("none") && !asked.equals(epoch)) + ",\"connectActive\":false,\"quietPollSeconds\":21600");
    } else if (line.equals("POST /api/device/browser/recovery-code")) {
      boolean restore = recovery.containsKey(device);
      if (!restore) recovery.put(device, String.valueOf(10_000_000 + new java.util.Random().nextInt(90_000_000)));
      device(ex, "\"code\":\"" + recovery.get(device) + "\",\"restore\":" + restore);
    } else if (ex.getRequestMethod().equals("POST") && path.matches("/api/device/(results|inventory|events|settings)")) {
      String entry = "{\"path\":\"" + path + "\",\"device\":\"" + device + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}";
      posted.add(entry);
      System.out.println(entry);
      device(ex, path.endsWith("settings") ? "\"serverTimeMs\":" + System.currentTimeMillis() : "\"ok\":true");
    } else if (line.startsWith("GET /api/device/artifacts/") && artifacts != null) {
      File f = new File(artifacts, path.substring("/api/device/artifacts/".length()));
      if (!f.isFile() || !f.getParentFile().equals(artifacts)) { reply(ex, 404, "{\"error\":\"no artifact\"}"); return; }
      ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
      ex.sendResponseHeaders(200, f.length());
      try (OutputStream o = ex.getResponseBody()) { Files.copy(f.toPath(), o); }
    } else {
      reply(ex, 404, "{\"error\":\"not found\"}");
    }
  }

  /** A device reply: the given members plus any /stub/extra members. */
  private void device(HttpExchange ex, String members) throws IOException {
    reply(ex, 200, "{" + members + (extra.isEmpty() ? "" : "," + extra) + "}");
  }

  private static void reply(HttpExchange ex, int status, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream o = ex.getResponseBody()) { o.write(b); }
  }

  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  private static String param(String query, String name, String dflt) {
    if (query != null) for (String kv : query.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
    return dflt;
  }

  private static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }
}
