/*
 * Reads an app's managed-configuration schema from its manifest, turns the device owner's
 * restrictions bundle for that app into typed maps and JSON and back, and writes validated
 * settings through DevicePolicyManager. Writes follow one sequence in apply and reset:
 * requireOwner, then requireSchema, then AppConfigCore validation and merging on a copy of the
 * live bundle, then setApplicationRestrictions, then a change stamp. Server commands reach apply
 * through fromServer, which first converts the JSON values with fromJson. Every inventory report
 * gets compact per-app state, and gets full schemas only when a fingerprint of the declaring
 * packages and the locale differs from the one markSent last stored, or when forceReport has set
 * the force flag. All persistent state lives in one private preferences file under the keys
 * appcfg_changed, appcfg_schema_sent and appcfg_schema_force.
 */
package net.mirabex.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mirabex.mdm.AppConfigCore.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading, schema, bundle conversion, device-owner calls, persistence,
 * server entry points and inventory builders for app settings; validation
 * and merging are done by [AppConfigCore].
 */
final class AppConfig {

  /**
   * Manifest meta-data name whose presence marks an app as declaring a managed configuration;
   * declares checks only that the key exists, not what it points to.
   */
  static final String META = "android.content.APP_RESTRICTIONS";

  private AppConfig() {}

  /**
   * The change stamps, the last sent schema hash and the force flag all live in this one private
   * file.
   */
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("mirabex", Context.MODE_PRIVATE);
  }

  static DevicePolicyManager dpm(Context c) {
    return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  /**
   * Admin component passed to every DevicePolicyManager restrictions call here; it identifies this
   * app as the caller.
   */
  static ComponentName who(Context c) {
    return new ComponentName(c, MiraBexAdminReceiver.class);
  }

  // --- Discovery ------------------------------------------------------

  /** Does this app declare an app-settings (managed configuration) schema? */
  static boolean declares(ApplicationInfo ai) {
    return ai != null && ai.metaData != null && ai.metaData.containsKey(META);
  }

  /**
   * Any failure, including NameNotFoundException for an uninstalled package, gives false instead
   * of propagating.
   */
  static boolean declares(Context c, String pkg) {
    try {
      return declares(c.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Parse the declared app-settings schema via getManifestRestrictions,
   * defensively - a failing lookup degrades to "no settings", never a crash.
   */
  static List<Field> schema(Context c, String pkg) {
    List<Field> out = new ArrayList<>();
    RestrictionsManager rm =
        (RestrictionsManager) c.getSystemService(Context.RESTRICTIONS_SERVICE);
    if (rm == null) return out;
    List<RestrictionEntry> entries;
    try {
      entries = rm.getManifestRestrictions(pkg);
    } catch (Exception e) {
      return out;
    }
    if (entries == null) return out;
    for (RestrictionEntry e : entries) {
      // typeName maps unknown type codes to "hidden", so those entries fall to the switch default
      // and get no default value; for example a TYPE_INTEGER entry gets e.getIntValue() and a
      // TYPE_BUNDLE entry gets null.
      String t = AppConfig.typeName(e.getType());
      // Only the value of the entry's own type is used as its default.
      Object def = null;
      switch (t) {
        case "bool": def = e.getSelectedState(); break;
        case "integer": def = e.getIntValue(); break;
        case "string":
        case "choice": def = e.getSelectedString(); break;
        case "multi-select":
          // The multi-select default is never null: an entry with nothing selected gets an empty
          // array.
          def = e.getAllSelectedStrings() == null
            ? new String[0] : e.getAllSelectedStrings();
          break;
        default: def = null;  // bundle / bundle_array / hidden have no default
      }
      out.add(new Field(e.getKey(), t, e.getTitle(), e.getDescription(), def,
        e.getChoiceEntries(), e.getChoiceValues()));
    }
    return out;
  }

  /** The current restrictions bundle for a package (empty if none). */
  static Bundle bundle(Context c, String pkg) {
    // An exception and a null result both become an empty bundle, so current() and the form then
    // see no set keys.
    Bundle b = null;
    try { b = dpm(c).getApplicationRestrictions(who(c), pkg); } catch (Exception e) {}
    return b == null ? new Bundle() : b;
  }

  /** The bundle as a flat key -> typed value map (for core + JSON). */
  static Map<String, Object> current(Context c, String pkg) {
    Bundle b = bundle(c, pkg);
    // LinkedHashMap keeps the bundle's key order; values stay as stored (Boolean, Integer,
    // String[], nested Bundle and so on).
    Map<String, Object> m = new LinkedHashMap<>();
    for (String k : b.keySet()) m.put(k, b.get(k));
    return m;
  }

  /** Map of typed values -> a restrictions Bundle for setApplicationRestrictions. */
  static Bundle toBundle(Map<String, Object> m) {
    Bundle b = new Bundle();
    for (Map.Entry<String, Object> e : m.entrySet()) {
      String k = e.getKey();
      Object v = e.getValue();
      // Each value goes through the first matching put; any other non-null type falls to the last
      // branch and is stored as text, so a Long 5L becomes the string "5" and a List becomes its
      // toString form.
      if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
      else if (v instanceof Integer) b.putInt(k, (Integer) v);
      else if (v instanceof String) b.putString(k, (String) v);
      else if (v instanceof String[]) b.putStringArray(k, (String[]) v);
      else if (v instanceof Bundle) b.putBundle(k, (Bundle) v);
      else if (v instanceof Parcelable[]) b.putParcelableArray(k, (Parcelable[]) v);
      else if (v != null) b.putString(k, String.valueOf(v));
      // null values are simply not stored (same effect as clearing the key)
    }
    return b;
  }

  // --- Device-owner writes --------------------------------------------

  static void requireOwner(Context c) throws Exception {
    // Checked before any write, so a non-owner fails with this message instead of a
    // DevicePolicyManager error.
    if (!dpm(c).isDeviceOwnerApp(c.getPackageName())) {
      throw new Exception("MiraBex MDM is not the device owner, so it can't set app settings");
    }
  }

  /** Strict package-name validation, then the installed app's schema. */
  static List<Field> requireSchema(Context c, String pkg) throws Exception {
    // Needs at least two dot-separated segments, each starting with a letter or underscore:
    // "com.example" passes, "example", "com..x" and "1a.b" fail, and null fails before matches
    // runs.
    if (pkg == null || !pkg.matches("[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*)+")) {
      throw new Exception("Invalid package name");
    }
    try {
      // Flags 0 only confirm the package is installed; the schema is read separately below.
      c.getPackageManager().getApplicationInfo(pkg, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new Exception(pkg + " is not installed on this phone");
    }
    List<Field> schema = schema(c, pkg);
    // An empty schema, including one from a failed getManifestRestrictions lookup, is rejected
    // here, so apply, reset and form never act on such an app.
    if (schema.isEmpty()) {
      throw new Exception(pkg + " has no app settings (it declares no managed configuration)");
    }
    return schema;
  }

  /**
   * Validate + merge + apply app settings.
   * @return a human summary for status messages.
   */
  static String apply(Context c, String pkg, Map<String, Object> requested,
                      boolean reset, String source) throws Exception {
    // Same as the overload below with no pairing.
    return apply(c, pkg, requested, reset, source, null);
  }

  static String apply(Context c, String pkg, Map<String, Object> requested,
                      boolean reset, String source, String pairing) throws Exception {
    requireOwner(c);
    List<Field> schema = requireSchema(c, pkg);
    Map<String, Object> cleaned;
    try {
      // The core's IllegalArgumentException is rewrapped so callers see one exception type
      // carrying the same message.
      cleaned = AppConfigCore.validate(pkg, schema, requested, pairing);
    } catch (IllegalArgumentException e) {
      throw new Exception(e.getMessage());
    }
    // An empty validated map is allowed only with reset: values {} plus reset true goes on, while
    // values {} alone throws.
    if (cleaned.isEmpty() && !reset) throw new Exception("No settings given for " + pkg);

    // The write always starts from the live bundle; reset and merge work on this copy, and the
    // result replaces the whole bundle in one setApplicationRestrictions call.
    Map<String, Object> projected = current(c, pkg);
    if (reset) projected = AppConfigCore.reset(pkg, schema, projected);
    projected = AppConfigCore.merge(projected, cleaned);
    dpm(c).setApplicationRestrictions(who(c), pkg, toBundle(projected));
    // Reached only if the write did not throw, so a failed write leaves no stamp and no phone-wins
    // marks.
    stamp(c, pkg, source);
    // Phone-wins: a phone-originated change marks exactly the keys it
    // touched (plus, for a reset, the whole app).
    if ("phone".equals(source)) {
      for (String key : cleaned.keySet()) {
        PhoneWins.mark(c, PhoneWinsCore.configTarget(pkg, key));
      }
      if (reset) PhoneWins.mark(c, PhoneWinsCore.configAll(pkg));
    }
    // Each key in cleaned is looked up here and its field used directly, so validate must return
    // only keys that are in the schema.
    Map<String, Field> byKey = AppConfigCore.index(schema);
    List<String> shown = new ArrayList<>();
    for (Map.Entry<String, Object> e : cleaned.entrySet()) {
      Field f = byKey.get(e.getKey());
      // A null value reads "default", a key for which managedWhy gives a reason reads "(set)" so
      // its value is not shown, and any other value goes through describe.
      shown.add(f.key + "=" + (e.getValue() == null ? "default" :
        AppConfigCore.managedWhy(pkg, f.key) != null
          ? "(set)" : AppConfigCore.describe(f, e.getValue())));
    }
    // A store pairing for the managed store wakes the store app.
    if ("store_pair".equals(pairing) && "net.mirabex.store".equals(pkg)) {
      StoreWake.wake(c);
    }
    // For example a reset with one value gives "App settings for com.x saved (reset first): k=..."
    // and a value-less reset ends after "(reset first)".
    return "App settings for " + pkg + " saved" + (reset ? " (reset first)" : "")
      + (shown.isEmpty() ? "" : ": " + AppConfigCore.join(shown, ", "));
  }

  /** Factory-reset an app's settings back to the app's own defaults. */
  static String reset(Context c, String pkg, String source) throws Exception {
    // Same sequence as apply but with no validation or merge step; a phone reset marks only the
    // whole-app target.
    requireOwner(c);
    List<Field> schema = requireSchema(c, pkg);
    Map<String, Object> projected =
      AppConfigCore.reset(pkg, schema, current(c, pkg));
    dpm(c).setApplicationRestrictions(who(c), pkg, toBundle(projected));
    stamp(c, pkg, source);
    if ("phone".equals(source)) PhoneWins.mark(c, PhoneWinsCore.configAll(pkg));
    return "App settings for " + pkg + " reset to the app's defaults";
  }

  /** Remember who last changed a package's settings ("phone"/"dashboard"). */
  static void stamp(Context c, String pkg, String by) {
    try {
      // appcfg_changed holds one JSON object keyed by package; each stamp replaces that package's
      // entry with {at, by}, and any failure, such as unreadable stored JSON, is swallowed so the
      // preceding write still succeeds.
      String raw = prefs(c).getString("appcfg_changed", "{}");
      JSONObject o = new JSONObject(raw);
      o.put(pkg, new JSONObject().put("at", System.currentTimeMillis()).put("by", by));
      prefs(c).edit().putString("appcfg_changed", o.toString()).commit();
    } catch (Exception e) {}
  }

  // --- Server entry point ----------------------------------------------

  /**
   * The set_app_config command body. "reset": true (alone or with
   * values) returns the package to the app's own defaults.
   */
  static String fromServer(Context c, JSONObject cmd) throws Exception {
    // "pkg" wins over "packageName"; with neither, the empty string later fails requireSchema's
    // package-name check.
    String pkg = cmd.optString("pkg", cmd.optString("packageName", ""));
    JSONObject values = cmd.optJSONObject("values");
    boolean reset = cmd.optBoolean("reset", false);
    // "reset" alone is enough: a null values object then reaches fromJson, which returns an empty
    // map.
    if (values == null && !reset) {
      throw new Exception("set_app_config needs \"values\": an object of setting keys");
    }
    // The pairing may be given top-level or inside "config".
    String pairing = cmd.optString("pairing", "");
    // A non-empty top-level pairing wins; an empty result is passed on as null.
    if (pairing.isEmpty() && cmd.optJSONObject("config") != null) {
      pairing = cmd.optJSONObject("config").optString("pairing", "");
    }
    // The "dashboard" source means no phone-wins marks are set for server changes.
    return apply(c, pkg, fromJson(values), reset, "dashboard",
      pairing.isEmpty() ? null : pairing);
  }

  // --- JSON <-> typed values -------------------------------------------

  static Map<String, Object> fromJson(JSONObject o) throws Exception {
    Map<String, Object> m = new LinkedHashMap<>();
    if (o == null) return m;
    Iterator<String> it = o.keys();
    while (it.hasNext()) {
      String k = it.next();
      Object v = o.get(k);
      // JSON null becomes Java null, which asks for the key to be cleared; an array becomes a List
      // of its raw elements, so {"a":[1,"x"],"b":null} becomes {a=[1, x], b=null}.
      if (v == JSONObject.NULL) v = null;
      else if (v instanceof JSONArray) {
        JSONArray a = (JSONArray) v;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.get(i));
        v = list;
      } else if (v instanceof JSONObject) {
        // Nested objects are passed on as an empty map.
        v = new HashMap<String, Object>();
      }
      m.put(k, v);
    }
    return m;
  }

  static Object toJson(Object v) {
    // String[] becomes a JSONArray and Boolean, Integer, String and Long pass through; anything
    // else, such as a Bundle or Parcelable[], gives null, which every caller here treats as "leave
    // it out".
    if (v instanceof String[]) {
      JSONArray a = new JSONArray();
      for (String s : (String[]) v) a.put(s);
      return a;
    }
    if (v instanceof Boolean || v instanceof Integer || v instanceof String
        || v instanceof Long) return v;
    return null;  // unsupported shapes are simply omitted
  }

  // --- Form ----------------------------------------------------------------

  /** The whole editable form for one app: current + default + set state
   *  per field, plus why a key is managed, if it is. */
  static JSONObject form(Context c, String pkg) throws Exception {
    // requireSchema runs first, so the form throws for a bad name, an uninstalled app or an app
    // with no schema; the owner flag is only reported, not required.
    List<Field> schema = requireSchema(c, pkg);
    Map<String, Object> cur = current(c, pkg);
    PackageManager pm = c.getPackageManager();
    JSONObject o = new JSONObject()
      .put("pkg", pkg)
      .put("owner", dpm(c).isDeviceOwnerApp(c.getPackageName()));
    try {
      // If the label can't be loaded, the package name stands in as the label.
      ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
      o.put("label", pm.getApplicationLabel(ai).toString());
    } catch (Exception e) {
      o.put("label", pkg);
    }
    JSONArray fields = new JSONArray();
    int editable = 0;
    for (Field f : schema) {
      String input = AppConfigCore.widget(f, pkg);
      // Fields whose widget is "none" are left out of the form and never counted as editable.
      if (input.equals("none")) continue;
      JSONObject fo = new JSONObject()
        .put("key", f.key).put("type", f.type).put("widget", input)
        .put("title", f.title).put("description", f.description);
      Object curVal = cur.get(f.key);
      // A key missing from the bundle shows the schema default with set=false: default true and no
      // bundle key give value true, set false.
      boolean isSet = curVal != null;
      Object shown = isSet ? curVal : f.def;
      Object json = toJson(shown);
      if (json != null) fo.put("value", json);
      Object defJson = toJson(f.def);
      if (defJson != null) fo.put("default", defJson);
      fo.put("set", isSet)
        .put("valueText", AppConfigCore.describe(f, shown))
        .put("defaultText", AppConfigCore.describe(f, f.def));
      if (f.entryValues.length > 0) {
        JSONArray entries = new JSONArray(), values = new JSONArray();
        // entries and entryValues always come out the same length, because a missing or null label
        // falls back to its value: entryValues ["a","b"] with entries ["Alpha"] give entries
        // ["Alpha","b"].
        for (int i = 0; i < f.entryValues.length; i++) {
          values.put(f.entryValues[i]);
          entries.put(i < f.entries.length && f.entries[i] != null
            ? f.entries[i] : f.entryValues[i]);
        }
        fo.put("entries", entries).put("entryValues", values);
      }
      // Tells the phone why a key is locked.
      String managed = AppConfigCore.managedWhy(pkg, f.key);
      if (managed != null) fo.put("managedWhy", managed);
      // editable counts only the fields the core rules editable for this package, independent of
      // whether managedWhy is set.
      if (AppConfigCore.editable(f, pkg)) editable++;
      fields.put(fo);
    }
    o.put("fields", fields).put("editable", editable);
    try {
      // changedAt and changedBy appear only once a stamp exists for the package; unreadable stored
      // JSON is ignored.
      JSONObject changed = new JSONObject(
        prefs(c).getString("appcfg_changed", "{}")).optJSONObject(pkg);
      if (changed != null) {
        o.put("changedAt", changed.optLong("at"))
         .put("changedBy", changed.optString("by"));
      }
    } catch (Exception ignored) {}
    return o;
  }

  // --- Inventory integration ---------------------------------------------

  /** Installed apps that declare app settings. */
  static List<PackageInfo> declaring(Context c) {
    List<PackageInfo> out = new ArrayList<>();
    try {
      for (PackageInfo p : c.getPackageManager()
          .getInstalledPackages(PackageManager.GET_META_DATA)) {
        // Keeps only packages that declare the meta-data key and have the FLAG_INSTALLED bit set;
        // a failing enumeration gives an empty list.
        if (declares(p.applicationInfo)
            && (p.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
          out.add(p);
        }
      }
    } catch (Exception ignored) {}
    return out;
  }

  /**
   * Adds the compact appConfigs state (every report) plus, only when the
   * schema fingerprint moved or a report was forced, the full
   * appConfigSchemas block. Best-effort: an inventory report must never
   * fail because settings could not be read.
   */
  static void addToInventory(Context c, JSONObject body) {
    try {
      List<PackageInfo> pkgs = declaring(c);
      // The fingerprint covers package identity (name, version, update
      // time) and the device locale.
      List<String> ids = new ArrayList<>();
      for (PackageInfo p : pkgs) {
        // Each id looks like "com.x:42:123" (name, long version code, last update time), so an
        // install, update or locale change moves the hash, while a change of setting values does
        // not.
        ids.add(p.packageName + ":" + p.getLongVersionCode() + ":" + p.lastUpdateTime);
      }
      ids.add("locale:" + Locale.getDefault().toLanguageTag());
      String hash = AppConfigCore.identityHash(ids);

      JSONObject compact = new JSONObject();
      for (PackageInfo p : pkgs) {
        JSONObject appSettings = new JSONObject();
        // Locally managed keys are not reported as state.
        for (Map.Entry<String, Object> kv : current(c, p.packageName).entrySet()) {
          // Managed keys are skipped, and values that toJson can't express, such as nested
          // bundles, are dropped, so the compact state may be partial.
          if (AppConfigCore.managedWhy(p.packageName, kv.getKey()) != null) continue;
          Object json = toJson(kv.getValue());
          if (json != null) appSettings.put(kv.getKey(), json);
        }
        compact.put(p.packageName, appSettings);
      }
      body.put("appConfigs", compact);
      body.put("appConfigSchemaHash", hash);
      // The stored hash changes only in markSent, so until markSent runs every report keeps
      // carrying the full schemas.
      boolean force = prefs(c).getBoolean("appcfg_schema_force", false);
      if (!hash.equals(prefs(c).getString("appcfg_schema_sent", "")) || force) {
        JSONObject schemas = new JSONObject();
        for (PackageInfo p : pkgs) {
          // Each package's schema is re-read from its manifest for this block.
          schemas.put(p.packageName, schemaJson(p.packageName, schema(c, p.packageName)));
        }
        body.put("appConfigSchemas", schemas);
      }
    } catch (Exception ignored) {}
  }

  /** The full schema JSON; hidden keys are omitted. */
  static JSONArray schemaJson(String pkg, List<Field> schema) throws Exception {
    JSONArray out = new JSONArray();
    int n = 0;
    for (Field f : schema) {
      // Hidden fields are skipped before counting, so the limit counts only fields that would be
      // sent; the 151st such field ends the loop.
      if (f.type.equals("hidden")) continue;
      if (++n > 150) break;  // at most 150 fields per app
      JSONObject o = new JSONObject().put("key", f.key).put("type", f.type)
        .put("title", f.title).put("description", f.description);
      Object def = toJson(f.def);
      if (def != null) o.put("default", def);
      if (f.entryValues.length > 0) {
        JSONArray entries = new JSONArray(), values = new JSONArray();
        for (int i = 0; i < f.entryValues.length; i++) {
          values.put(f.entryValues[i]);
          entries.put(i < f.entries.length && f.entries[i] != null
            ? f.entries[i] : f.entryValues[i]);
        }
        o.put("entries", entries).put("entryValues", values);
      }
      // Whether this key is editable on this device; a managed key is
      // additionally marked with the reason.
      o.put("editable", AppConfigCore.editable(f, pkg));
      String managed = AppConfigCore.managedWhy(pkg, f.key);
      if (managed != null) o.put("managed", true).put("managedWhy", managed);
      out.put(o);
    }
    return out;
  }

  /** Commit the schema fingerprint once the schemas have been sent. */
  static void markSent(Context c, JSONObject body) {
    // Does nothing unless this body carried schemas; the hash comes from the same body, so the
    // stored value is the one computed for that report, and the force flag is cleared with it.
    if (body == null || !body.has("appConfigSchemas")) return;
    prefs(c).edit()
      .putString("appcfg_schema_sent", body.optString("appConfigSchemaHash"))
      .putBoolean("appcfg_schema_force", false)
      .commit();
  }

  /** Force the next inventory to carry all schemas. */
  static String forceReport(Context c) {
    // commit writes synchronously, so the flag is stored before the inventory this message
    // announces is built.
    prefs(c).edit().putBoolean("appcfg_schema_force", true).commit();
    return "App settings schemas will be sent with this inventory";
  }

  // --- helpers ------------------------------------------------------------

  static String typeName(int t) {
    // TYPE_NULL and any unknown code both become "hidden", which schema() gives no default and
    // schemaJson omits.
    switch (t) {
      case RestrictionEntry.TYPE_NULL: return "hidden";
      case RestrictionEntry.TYPE_BOOLEAN: return "bool";
      case RestrictionEntry.TYPE_INTEGER: return "integer";
      case RestrictionEntry.TYPE_STRING: return "string";
      case RestrictionEntry.TYPE_CHOICE: return "choice";
      case RestrictionEntry.TYPE_MULTI_SELECT: return "multi-select";
      case RestrictionEntry.TYPE_BUNDLE: return "bundle";
      case RestrictionEntry.TYPE_BUNDLE_ARRAY: return "bundle_array";
      default: return "hidden";
    }
  }

}
