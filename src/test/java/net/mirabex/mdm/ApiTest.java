/*
 * Exercises enrollment, check-in, result delivery and server failover against a local MdmServer
 * bound to a free loopback port. Each test starts as device owner with a fresh server that accepts
 * only one enrollment code. Tests drive the server through its /stub/ control paths to queue
 * commands, make paths answer 404 or add members to every reply. They then read back what the
 * device posted, or the stored preferences, to check the outcome.
 */
package net.mirabex.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  Context ctx;
  MdmServer server;
  /**
   * Loopback URL of the running server, without a trailing slash; tests compare stored server
   * addresses against it.
   */
  String base;

  @Before public void start() throws Exception {
    ctx = RuntimeEnvironment.getApplication();
    DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    shadowOf(dpm).setDeviceOwner(new ComponentName(ctx, MiraBexAdminReceiver.class));
    // Port 0 lets the system pick a free port, read back through port(); "123456" is the only code
    // the server's enroll path accepts, and a null artifact directory makes artifact downloads
    // answer 404.
    server = new MdmServer(0, "123456", null);
    base = "http://127.0.0.1:" + server.port();
  }

  @After public void stop() { server.stop(); }

  /**
   * Sends a request and returns the reply body as UTF-8. A body turns on output before the stream
   * is opened. An error status makes getInputStream throw, so a failed stub call fails the test.
   */
  static String http(String method, String url, String body) throws IOException {
    HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
    h.setRequestMethod(method);
    if (body != null) {
      h.setDoOutput(true);
      try (OutputStream o = h.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
    }
    try (InputStream in = h.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  /**
   * The server returns every post as {"path","device","body"} in arrival order; this keeps only
   * the entries for one path and preserves that order.
   */
  JSONArray posted(String path) throws Exception {
    JSONArray all = new JSONArray(http("GET", base + "/stub/posted", null)), out = new JSONArray();
    for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("path").equals(path)) out.put(all.get(i));
    return out;
  }

  /**
   * Binds an ephemeral port and closes it at once, so the returned number usually has no listener
   * and connections to it are refused.
   */
  static int closedPort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  @Test public void enrollThenStatus() throws Exception {
    EnrollProvider p = Robolectric.setupContentProvider(EnrollProvider.class);
    // A wrong code makes the server answer 403, which the provider reports as an error string
    // starting with the status.
    Bundle bad = p.call("enroll", "999," + base, null);
    assertTrue(bad.getString("error").startsWith("HTTP 403"));

    // Dashes and spaces in the code and a trailing slash on the URL are accepted. The status below
    // reports the base without the slash. The id is dev-1 because the rejected call above added no
    // token.
    Bundle out = p.call("enroll", "12-34 56," + base + "/", null);
    assertTrue(out.getString("error"), out.getBoolean("ok"));
    assertEquals("dev-1", out.getString("deviceId"));
    Bundle status = p.call("status", null, null);
    assertTrue(status.getBoolean("enrolled"));
    assertEquals("dev-1", status.getString("deviceId"));
    assertEquals(base, status.getString("server"));
    // The first sync runs on its own thread and reaches the server with the new identity.
    for (int i = 0; i < 100 && posted("/api/device/inventory").length() == 0; i++) Thread.sleep(100);
    assertEquals("dev-1", posted("/api/device/inventory").getJSONObject(0).getString("device"));
    // Taking the sync lock blocks until the background sync releases it, so it cannot still be
    // running when stop() closes the server.
    synchronized (SyncJob.LOCK) { /* let it finish */ }
  }

  @Test public void checkInAppliesQueuedCommandAndPostsResult() throws Exception {
    Api.enroll(ctx, base, "123456");
    // The first queued command gets id 1, which the result check below expects; the mixed-case
    // host checks that stored hosts are lowercased.
    http("POST", base + "/stub/commands", "{\"action\":\"set_browser_allowlist\",\"hosts\":[\"Example.COM\"]}");

    String r = SyncJob.perform(ctx);
    assertTrue(r, r.startsWith("Checked in: 1 new commands"));
    assertEquals("[\"example.com\"]", SyncJob.prefs(ctx).getString("browser_hosts", ""));
    JSONObject res = posted("/api/device/results").getJSONObject(0).getJSONObject("body");
    assertEquals(1, res.getLong("commandId"));
    assertTrue(res.getBoolean("success"));
    // An empty outbox shows the result row was removed once the server accepted it.
    assertEquals("[]", SyncJob.prefs(ctx).getString("outbox", ""));
  }

  @Test public void notFoundPaths() throws Exception {
    Api.enroll(ctx, base, "123456");
    // Each body names a path the server answers with 404 from then on.
    http("POST", base + "/stub/missing", "/api/device/pulse");
    http("POST", base + "/stub/missing", "/api/device/results");

    // A server without pulse is marked, and the next pulses stop early.
    assertTrue(SyncJob.pulse(ctx).startsWith("pulse failed: HTTP 404"));
    assertTrue(SyncJob.prefs(ctx).getLong("pulse_unsupported_until", 0) > System.currentTimeMillis());
    assertEquals("server has no pulse; next full check later", SyncJob.pulse(ctx));

    // A 404 on results drops the row; a transport error keeps it.
    SyncJob.recordResult(ctx, 5, true, "done");
    SyncJob.flush(ctx);
    assertEquals("[]", SyncJob.prefs(ctx).getString("outbox", ""));
    // With the server stopped, connections are refused; flush propagates the ConnectException and
    // row 6 stays queued.
    server.stop();
    SyncJob.recordResult(ctx, 6, true, "done");
    try { SyncJob.flush(ctx); fail(); } catch (ConnectException expected) {}
    assertEquals(1, new JSONArray(SyncJob.prefs(ctx).getString("outbox", "")).length());
  }

  @Test public void failoverDeliveryMoveAndRetryRules() throws Exception {
    // Both addresses use closed ports, so neither the fallback nor the move target can answer.
    String fallback = "https://127.0.0.1:" + closedPort(), move = "https://127.0.0.1:" + closedPort();
    Api.enroll(ctx, base, "123456");
    // Every device reply now carries these members. The fallback has a trailing slash, and the
    // stored mdm_fb1 below is expected without it.
    http("POST", base + "/stub/extra", "{\"fallbackUrls\":[\"" + fallback + "/\"],\"moveTo\":\"" + move + "\"}");
    SharedPreferences p = SyncJob.prefs(ctx);

    // The primary delivers a fallback and asks for a move; the target does not answer, so the
    // base stays and the same move waits MOVE_RETRY_MS.
    Api.json("GET", "/api/device/pulse", null);
    assertEquals(fallback, p.getString("mdm_fb1", null));
    assertEquals(base, Api.base());
    long movedAt = p.getLong("mdm_move_at", -1);
    assertTrue(movedAt > 0);
    Api.json("GET", "/api/device/pulse", null);
    // An unchanged timestamp means the second pulse did not try the move again inside the retry
    // window.
    assertEquals(movedAt, p.getLong("mdm_move_at", -1));

    // A 404 is not retryable, so it does not count toward a switch.
    http("POST", base + "/stub/missing", "/api/device/events");
    try { Api.json("POST", "/api/device/events", new JSONObject()); fail(); }
    catch (IOException e) { assertEquals(404, Api.httpCode(e)); }
    // A 404 leaves the failure counter at 0, so it cannot start a switch.
    assertEquals(0, p.getInt("mdm_failures", -1));

    // Connection failures spanning 30 s move requests to the fallback.
    server.stop();
    try { Api.json("GET", "/api/device/pulse", null); fail(); } catch (ConnectException expected) {}
    // One refused connection alone leaves the active index at 0.
    assertEquals(0, p.getInt("mdm_active", -1));
    // Backdating the first failure by SUSTAINED_MS plus 1 ms makes the next failure exceed the
    // window without waiting in real time.
    p.edit().putLong("mdm_fail_at", System.currentTimeMillis() - MdmFailover.SUSTAINED_MS - 1).commit();
    try { Api.json("GET", "/api/device/pulse", null); fail(); } catch (ConnectException expected) {}
    assertEquals(1, p.getInt("mdm_active", -1));
  }
}
