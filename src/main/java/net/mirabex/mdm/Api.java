/*
 * The device's client for the MDM server. init loads the stored server base, device id and token
 * from the "mirabex" SharedPreferences; enroll registers with a server and stores them. json and
 * openArtifact send the device's identity (X-Device-Id, X-Device-Token) and go through
 * MdmFailover: requests use its selected origin, a due probe tries the primary first, retryable
 * statuses and transport errors count as failures, any 2xx counts as a success and verifies an
 * active fallback, and a 401/403 from a fallback rejects it. Replies may deliver fallback URLs
 * ("fallbackUrls") and a wanted new primary ("moveTo"). A non-2xx reply throws an IOException
 * whose message starts with "HTTP <code>".
 */
package net.mirabex.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    private Api() {}

    private static Context app;
    private static volatile String base = "", deviceId = "", token = "";

    /** Loads the stored base and identity; cheap, so every entry point calls it. */
    static synchronized void init(Context c) {
        app = c.getApplicationContext();
        SharedPreferences p = SyncJob.prefs(app);
        base = p.getString("server_base", "");
        deviceId = p.getString("device_id", "");
        token = p.getString("device_token", "");
    }

    /** "" until enrolled. */
    static String deviceId() { return deviceId; }

    static String base() { return base; }

    /** Registers with the server at base and stores base, device id and token once it answers. */
    static synchronized JSONObject enroll(Context c, String serverBase, String code) throws Exception {
        init(c);
        JSONObject req = new JSONObject().put("code", code).put("model", Build.MODEL)
                .put("version", EnrollProvider.versionName(c));
        HttpURLConnection h = send(serverBase, "POST", "/api/device/enroll", req, "", "");
        JSONObject res;
        try { res = parse(h); } finally { h.disconnect(); }
        String id = res.optString("deviceId", "");
        if (id.isEmpty()) throw new IOException("server gave no deviceId");
        // A new server starts with a fresh failover state and no move history.
        SyncJob.prefs(c).edit().putString("server_base", serverBase).putString("device_id", id)
                .putString("device_token", res.optString("token", ""))
                .remove("mdm_fb1").remove("mdm_fb2").remove("mdm_active").remove("mdm_failures")
                .remove("mdm_fail_at").remove("mdm_probe_at").remove("mdm_move_to").remove("mdm_move_at")
                .commit();
        init(c);
        return res;
    }

    /** One JSON call; a null body sends none. */
    static JSONObject json(String method, String path, JSONObject body) throws IOException {
        String[] origin = new String[1];
        HttpURLConnection h = open(method, path, body, origin);
        JSONObject res;
        try { res = parse(h); } finally { h.disconnect(); }
        steer(res, origin[0]);
        return res;
    }

    /** The artifact's bytes as a stream; the caller closes it. */
    static InputStream openArtifact(String artifactId) throws IOException {
        return open("GET", "/api/device/artifacts/" + URLEncoder.encode(artifactId, "UTF-8"), null,
                new String[1]).getInputStream();
    }

    private static final Pattern HTTP = Pattern.compile("HTTP (\\d{3})");

    /** The status carried by an error from this class, or -1 (transport errors and the like). */
    static int httpCode(Exception e) {
        Matcher m = HTTP.matcher(String.valueOf(e.getMessage()));
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Sends through the failover state and returns the answered 2xx connection. */
    private static HttpURLConnection open(String method, String path, JSONObject body, String[] used) throws IOException {
        synchronized (Api.class) { if (app == null) throw new IOException("Api not initialised"); }
        long now = System.currentTimeMillis();
        MdmFailover f = failover();
        try {
            // While on a fallback, a due probe tries the primary first; its success ends the failover.
            if (f.shouldProbe(now)) {
                try {
                    HttpURLConnection h = send(f.primary(), method, path, body, deviceId, token);
                    f.succeeded(f.primary());
                    used[0] = f.primary();
                    return h;
                } catch (IOException e) {
                    f.probeFailed(now);
                }
            }
            String origin = f.selected();
            used[0] = origin;
            try {
                HttpURLConnection h = send(origin, method, path, body, deviceId, token);
                if (f.fallbackNeedsVerification()) f.verified();
                f.succeeded(origin);
                return h;
            } catch (IOException e) {
                int code = httpCode(e);
                if (code < 0 ? MdmFailover.retryableTransport(e) : MdmFailover.retryableStatus(code)) f.failed(origin, now);
                else if ((code == 401 || code == 403) && !origin.equals(f.primary())) f.rejectedFallback();
                throw e;
            }
        } finally {
            save(f);
        }
    }

    /** Adopts delivered fallbacks and acts on a wanted move reported by origin. */
    private static void steer(JSONObject res, String origin) {
        try {
            MdmFailover f = failover();
            JSONArray fb = res.optJSONArray("fallbackUrls");
            if (fb != null) { f.delivered(fb.optString(0, ""), fb.optString(1, "")); save(f); }
            String target = f.moveTarget(res.optString("moveTo", null), origin);
            SharedPreferences p = SyncJob.prefs(app);
            long now = System.currentTimeMillis();
            if (!MdmFailover.moveDue(target, p.getString("mdm_move_to", null), p.getLong("mdm_move_at", -1L), now)) return;
            p.edit().putString("mdm_move_to", target).putLong("mdm_move_at", now).commit();
            // The move happens only once the target answers for this device.
            send(target, "GET", "/api/device/pulse", null, deviceId, token).disconnect();
            p.edit().putString("server_base", target).putString("mdm_fb1", f.fallback1())
                    .putString("mdm_fb2", f.fallback2()).putInt("mdm_active", 0).putInt("mdm_failures", 0)
                    .putLong("mdm_fail_at", -1L).putLong("mdm_probe_at", 0L).commit();
            init(app);
        } catch (Exception ignored) {
            // A failed move keeps the current server; moveDue retries it later.
        }
    }

    private static MdmFailover failover() {
        SharedPreferences p = SyncJob.prefs(app);
        return new MdmFailover(base, p.getString("mdm_fb1", null), p.getString("mdm_fb2", null),
                p.getInt("mdm_active", 0), p.getInt("mdm_failures", 0),
                p.getLong("mdm_fail_at", -1L), p.getLong("mdm_probe_at", 0L));
    }

    private static void save(MdmFailover f) {
        SyncJob.prefs(app).edit().putString("mdm_fb1", f.fallback1()).putString("mdm_fb2", f.fallback2())
                .putInt("mdm_active", f.active()).putInt("mdm_failures", f.failures())
                .putLong("mdm_fail_at", f.firstFailureAt()).putLong("mdm_probe_at", f.nextProbeAt()).commit();
    }

    /** One request to origin + path; a non-2xx answer throws "HTTP <code> ...". */
    private static HttpURLConnection send(String origin, String method, String path, JSONObject body,
                                          String id, String tok) throws IOException {
        if (origin == null || origin.isEmpty()) throw new IOException("no server");
        HttpURLConnection h = (HttpURLConnection) new URL(origin + path).openConnection();
        h.setConnectTimeout(15_000);
        h.setReadTimeout(30_000);
        h.setRequestMethod(method);
        h.setRequestProperty("Accept", "application/json");
        if (!id.isEmpty()) { h.setRequestProperty("X-Device-Id", id); h.setRequestProperty("X-Device-Token", tok); }
        if (body != null) {
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = h.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = h.getResponseCode();
        if (code < 200 || code > 299) {
            String detail = "";
            try (InputStream err = h.getErrorStream()) { if (err != null) detail = read(err); } catch (IOException ignored) {}
            h.disconnect();
            throw new IOException("HTTP " + code + " on " + method + " " + path
                    + (detail.isEmpty() ? "" : ": " + detail.substring(0, Math.min(200, detail.length()))));
        }
        return h;
    }

    private static JSONObject parse(HttpURLConnection h) throws IOException {
        String text;
        try (InputStream in = h.getInputStream()) { text = read(in).trim(); }
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw new IOException("bad JSON from server: " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }
}
