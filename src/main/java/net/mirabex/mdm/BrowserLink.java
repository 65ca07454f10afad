/*
 * Keeps the device's local browser site rules, request decisions and browser settings as JSON
 * strings in the private "mirabex" preferences, and publishes them to the net.mirabex.browser
 * package as application restrictions. edit, decide and setting each commit their change and then
 * call push, which writes the restrictions bundle only when something differs or a push is forced.
 * report stores the browser's latest report, whose rule "list" and "requests" feed view, requests
 * and reportedRule. Local edits and reported rules are matched by the string from key().
 * callerIsBrowser checks that a calling uid belongs to the browser package signed with the
 * expected certificate.
 */
package net.mirabex.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import java.net.IDN;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowserLink {
  /**
   * Lowercase hex SHA-256 of a signing certificate, compared with the sha256() output for each
   * certificate in the browser's signing history in callerIsBrowser.
   */
  static final String BROWSER_CERT =
      "0b7090469781715e8101eac77049685f2826b408885abc554408575902295d53";
  private BrowserLink() {}

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("mirabex", Context.MODE_PRIVATE);
  }

  /**
   * Never returns null: a missing key reads as "{}" and unparsable stored text gives a new empty
   * object, so callers can iterate the result directly.
   */
  static JSONObject obj(Context c, String k) {
    try { return new JSONObject(prefs(c).getString(k, "{}")); }
    catch (Exception e) { return new JSONObject(); }
  }

  /**
   * Same contract as obj for arrays: a missing or unparsable value gives an empty array.
   */
  static JSONArray arr(Context c, String k) {
    try { return new JSONArray(prefs(c).getString(k, "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  /**
   * Identity string for a rule, used to match local edits with reported rules; for example domain
   * "example.com", includeSubdomains true and pathPrefix "/news" give "*.example.com/news", and a
   * JSON-null or absent pathPrefix adds nothing.
   */
  static String key(JSONObject r) {
    return (r.optBoolean("includeSubdomains") ? "*." : "") + r.optString("domain")
        + (r.isNull("pathPrefix") ? "" : r.optString("pathPrefix", ""));
  }

  static JSONObject parse(String raw) throws Exception {
    String s = (raw == null ? "" : raw.trim()).toLowerCase(Locale.ROOT);
    // A leading "*." or "." wildcard marker is dropped, because the result always sets
    // includeSubdomains.
    if (s.startsWith("*.")) s = s.substring(2);
    else if (s.startsWith(".")) s = s.substring(1);
    s = s.replaceFirst("^[a-z]+://", "");
    int slash = s.indexOf('/');
    String host = slash >= 0 ? s.substring(0, slash) : s;
    String path = slash >= 0 ? s.substring(slash) : null;
    if (path != null) {
      int q = path.indexOf('?'); if (q >= 0) path = path.substring(0, q);
      int h = path.indexOf('#'); if (h >= 0) path = path.substring(0, h);
      // An empty path, "/" or a path containing ".." becomes null, meaning the rule covers the
      // whole site.
      if (path.isEmpty() || path.equals("/") || path.contains("..")) path = null;
    }
    // colon > 0 strips a port. A host that starts with ':' keeps its colon and then fails the
    // pattern check below.
    int colon = host.indexOf(':'); if (colon > 0) host = host.substring(0, colon);
    if (host.startsWith("www.") && path == null) host = host.substring(4);
    // IDN.toASCII turns Unicode labels into their ASCII form and throws IllegalArgumentException
    // on invalid labels, which propagates to the caller. Trailing root dots are then removed.
    String domain = IDN.toASCII(host);
    while (domain.endsWith(".")) domain = domain.substring(0, domain.length() - 1);
    // Accepts at least two dot-separated labels of letters, digits, '_' and '-' that do not start
    // or end with '-', up to 253 characters, so a single-label name like "localhost" is rejected.
    if (domain.length() > 253 || !domain.matches("[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?(\\.[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?)+")) {
      throw new Exception("Not a web address: " + raw);
    }
    return new JSONObject().put("domain", domain).put("includeSubdomains", true)
        .put("pathPrefix", path == null ? JSONObject.NULL : path);
  }

  /**
   * The stored timestamp is the largest of now, the existing edit's updatedAt + 1 and the reported
   * rule's updatedAt + 1. This keeps the new edit strictly newer than both, which view needs to
   * show it as waiting. Example: now 1000 with a reported rule at 1500 gives 1501.
   */
  static synchronized void edit(Context c, JSONObject target, String kind, String reason, boolean delete) throws Exception {
    JSONObject edits = obj(c, "site_edits");
    String k = key(target); long at = LocalPolicy.now(c);
    JSONObject cur = edits.optJSONObject(k);
    if (cur != null) at = Math.max(at, cur.optLong("updatedAt") + 1);
    JSONObject rep = reportedRule(c, k);
    if (rep != null) at = Math.max(at, rep.optLong("updatedAt") + 1);
    String clean = reason == null ? "" : reason.trim();
    // The reason is capped at 300 characters and is stored only for block edits; allow edits and
    // blank reasons store JSON null.
    if (clean.length() > 300) clean = clean.substring(0, 300);
    edits.put(k, new JSONObject().put("domain", target.getString("domain"))
        .put("includeSubdomains", target.optBoolean("includeSubdomains"))
        .put("pathPrefix", target.opt("pathPrefix") == null ? JSONObject.NULL : target.opt("pathPrefix"))
        .put("kind", "block".equals(kind) ? "block" : "allow")
        .put("reason", "block".equals(kind) && !clean.isEmpty() ? clean : JSONObject.NULL)
        .put("updatedAt", at).put("deleted", delete));
    if (edits.length() > 400) {
      // keep only the 400 most recently updated edits
      List<JSONObject> rows = new ArrayList<>();
      for (Iterator<String> it = edits.keys(); it.hasNext();) rows.add(edits.getJSONObject(it.next()));
      // Sorts by updatedAt descending, so the first 400 rows are the newest.
      rows.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
      edits = new JSONObject();
      // Keys are rebuilt with key(row), which yields the same keys because each stored row carries
      // domain, includeSubdomains and pathPrefix.
      for (int i = 0; i < 400; i++) edits.put(key(rows.get(i)), rows.get(i));
    }
    // commit() writes synchronously, so push reads the new edits straight back.
    prefs(c).edit().putString("site_edits", edits.toString()).commit();
    push(c);
  }

  /**
   * Linear scan of the stored report's "list" that returns the first rule whose key matches.
   * Returns null when there is no report, no list or no match.
   */
  static JSONObject reportedRule(Context c, String k) {
    JSONArray rows = obj(c, "browser_report").optJSONArray("list");
    if (rows == null) return null;
    for (int i = 0; i < rows.length(); i++) {
      JSONObject r = rows.optJSONObject(i);
      if (r != null && k.equals(key(r))) return r;
    }
    return null;
  }

  /**
   * Reported rules are entered first. A local edit replaces one only when its updatedAt is
   * strictly greater, or when no reported rule has that key, and the replacement is a copy flagged
   * "waiting". Deleted entries are dropped only after merging, so a newer delete edit hides the
   * reported rule.
   */
  static JSONArray view(Context c) {
    Map<String, JSONObject> rules = new LinkedHashMap<>();
    JSONArray reported = obj(c, "browser_report").optJSONArray("list");
    if (reported != null) for (int i = 0; i < reported.length(); i++) {
      JSONObject r = reported.optJSONObject(i); if (r != null) rules.put(key(r), r);
    }
    JSONObject edits = obj(c, "site_edits");
    for (Iterator<String> it = edits.keys(); it.hasNext();) {
      String k = it.next(); JSONObject e = edits.optJSONObject(k); JSONObject cur = rules.get(k);
      if (cur != null && e.optLong("updatedAt") <= cur.optLong("updatedAt")) continue;
      try { JSONObject w = new JSONObject(e.toString()); w.put("waiting", true); rules.put(k, w); }
      catch (Exception ignored) {}
    }
    JSONArray out = new JSONArray();
    List<JSONObject> vals = new ArrayList<>(rules.values());
    // Negating the kind comparison puts "block" before "allow". Rules of the same kind are then
    // ordered by domain ascending.
    vals.sort((a, b) -> { int d = a.optString("kind").compareTo(b.optString("kind")); return d != 0 ? -d : a.optString("domain").compareTo(b.optString("domain")); });
    for (JSONObject r : vals) if (!r.optBoolean("deleted")) out.put(r);
    return out;
  }

  /**
   * Returns the report's requests with status "pending", "queued" or "sent" that have no local
   * decision stored under the same id. Returns an empty array when no report has requests.
   */
  static JSONArray requests(Context c) {
    JSONArray out = new JSONArray();
    JSONArray asks = obj(c, "browser_report").optJSONArray("requests");
    if (asks == null) return out;
    Set<String> handled = new HashSet<>(); JSONArray decisions = arr(c, "site_decisions");
    for (int i = 0; i < decisions.length(); i++) handled.add(decisions.optJSONObject(i).optString("id"));
    for (int i = 0; i < asks.length(); i++) {
      JSONObject r = asks.optJSONObject(i); if (r == null) continue;
      String st = r.optString("status");
      if (!handled.contains(r.optString("id")) && (st.equals("pending") || st.equals("queued") || st.equals("sent"))) out.put(r);
    }
    return out;
  }

  /**
   * Any earlier decision with the same id is removed before the new one is appended. Scope
   * defaults to "site", and the reason is trimmed, capped at 300 characters and null when blank.
   */
  static synchronized void decide(Context c, String id, boolean approve, String scope, String reason) throws Exception {
    JSONArray old = arr(c, "site_decisions"), next = new JSONArray();
    for (int i = 0; i < old.length(); i++) if (!old.optJSONObject(i).optString("id").equals(id)) next.put(old.get(i));
    String why = reason == null ? "" : reason.trim(); if (why.length() > 300) why = why.substring(0, 300);
    next.put(new JSONObject().put("id", id).put("approve", approve).put("scope", scope == null ? "site" : scope)
        .put("reason", why.isEmpty() ? JSONObject.NULL : why).put("at", LocalPolicy.now(c)));
    while (next.length() > 100) next.remove(0);
    prefs(c).edit().putString("site_decisions", next.toString()).commit();
    push(c);
  }

  static synchronized void setting(Context c, String key, Object value) throws Exception {
    // Only these three keys are accepted. Each is stored as {"v": value, "at": time} under its own
    // key in "browser_local_settings".
    if (!key.matches("allowRequests|strictResources|blockMessage")) throw new Exception("Unknown browser setting");
    JSONObject s = obj(c, "browser_local_settings"); s.put(key, new JSONObject().put("v", value).put("at", LocalPolicy.now(c)));
    prefs(c).edit().putString("browser_local_settings", s.toString()).commit();
    push(c);
  }

  /**
   * Stores the whole report stamped with receivedAt, then prunes local edits. An edit is pruned
   * when the matching reported rule is more than 86400000 ms (one day) newer: with an edit at
   * 1000, a reported rule at 86401001 removes it, while one at 86401000 keeps it. Exceptions are
   * swallowed, so pruning can be skipped after the report is already saved.
   */
  static synchronized void report(Context c, JSONObject body) {
    try {
      body.put("receivedAt", System.currentTimeMillis());
      prefs(c).edit().putString("browser_report", body.toString()).commit();
      JSONObject edits = obj(c, "site_edits"); List<String> remove = new ArrayList<>();
      for (Iterator<String> it = edits.keys(); it.hasNext();) {
        String k = it.next(); JSONObject r = reportedRule(c, k), e = edits.optJSONObject(k);
        if (r != null && r.optLong("updatedAt") >= e.optLong("updatedAt") && r.optLong("updatedAt") - e.optLong("updatedAt") > 86400000L) remove.add(k);
      }
      for (String k : remove) edits.remove(k);
      if (!remove.isEmpty()) prefs(c).edit().putString("site_edits", edits.toString()).commit();
    } catch (Exception ignored) {}
  }

  static synchronized String push(Context c) { return push(c, false); }

  /**
   * Returns a status message instead of throwing. The rules array contains every stored edit,
   * including deleted ones. Because the existing bundle is reused, its other keys are kept. When
   * not forced and all three JSON strings already equal the bundle's values, nothing is written. A
   * forced push adds a current-time "sync_nonce" so the bundle changes even when the data is
   * unchanged.
   */
  static synchronized String push(Context c, boolean force) {
    try {
      DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
      if (!dpm.isDeviceOwnerApp(c.getPackageName())) return "not device owner";
      if (!Policy.browserInstalled(c)) return "MiraBex Browser not installed";
      ComponentName admin = new ComponentName(c, MiraBexAdminReceiver.class);
      Bundle b = dpm.getApplicationRestrictions(admin, "net.mirabex.browser"); if (b == null) b = new Bundle();
      JSONArray rules = new JSONArray(); JSONObject edits = obj(c, "site_edits");
      for (Iterator<String> it = edits.keys(); it.hasNext();) rules.put(edits.get(it.next()));
      String rulesJson = rules.toString(), decisionsJson = arr(c, "site_decisions").toString(), settingsJson = obj(c, "browser_local_settings").toString();
      if (rulesJson.equals(b.getString("mdm_rules")) && decisionsJson.equals(b.getString("mdm_decisions")) && settingsJson.equals(b.getString("mdm_browser")) && !force) return "Browser up to date";
      b.putString("mdm_rules", rulesJson); b.putString("mdm_decisions", decisionsJson); b.putString("mdm_browser", settingsJson);
      if (force) b.putString("sync_nonce", Long.toString(System.currentTimeMillis()));
      dpm.setApplicationRestrictions(admin, "net.mirabex.browser", b);
      return "Browser rules pushed (" + rules.length() + " edits)";
    } catch (Exception e) { return "Browser push failed: " + e.getMessage(); }
  }

  /**
   * True only when the uid owns net.mirabex.browser, that package has a single signer, and any
   * certificate in its signing history hashes to BROWSER_CERT. The history also lists earlier
   * certificates from key rotation. Any exception yields false.
   */
  static boolean callerIsBrowser(Context c, int uid) {
    try {
      PackageManager pm = c.getPackageManager(); String[] packages = pm.getPackagesForUid(uid);
      if (packages == null) return false;
      for (String pkg : packages) { if (!"net.mirabex.browser".equals(pkg)) continue;
        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
        if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) return false;
        Signature[] sigs = info.signingInfo.getSigningCertificateHistory();
        for (Signature s : sigs) if (BROWSER_CERT.equals(sha256(s.toByteArray()))) return true;
      }
    } catch (Exception ignored) {}
    return false;
  }

  static String sha256(byte[] data) throws Exception {
    StringBuilder out = new StringBuilder();
    // b & 255 gives a value from 0 to 255, so each digest byte prints as exactly two lowercase hex
    // digits, 64 characters in all.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 255));
    return out.toString();
  }
}
