/*
 * Keeps a map of locked packages in one private preferences file under "app_locks", one record per
 * package with at, by, mode, note and checked, and makes the device match it. lock and unlock edit
 * the map first and then enforce it: applyOne tries a device-policy suspend for one app and
 * records whether it ended "suspended" or fell back to "locked", and applyShared brings the
 * Launcher restrictions, the Play link redirect, the blackhole VPN and the watcher service in line
 * with the whole map. A record must be saved before applyOne runs, since applyOne re-reads it. The
 * same file holds status flags (lock_vpn, lock_launcher_notified, lock_play_links,
 * lock_usage_try), which status() reports alongside the Usage access check.
 */
package net.mirabex.mdm;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * "Lock app" — make an app unusable without uninstalling it, so it can be
 * unlocked later. A locked app is suspended; where Android refuses to suspend
 * it, it stays installed but is hidden from the Launcher, closed when opened
 * and cut off from the internet. */
final class Lock {
  private Lock() {}

  /** The mode words recorded per lock. */
  static final String MODE_SUSPENDED = "suspended";   // suspended by Android
  static final String MODE_LOCKED = "locked";         // suspend refused, blocked by the fallback

  /**
   * Nothing is cached in memory; every helper re-reads this file, so other components see changes
   * as soon as they are committed.
   */
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("mirabex", Context.MODE_PRIVATE);
  }

  /** { pkg: { at, by, mode, note, checked } } — the locks MDM has applied. */
  static JSONObject all(Context c) {
    // A missing key parses as "{}" and corrupt JSON falls back to an empty map, so callers see no
    // locks rather than an error.
    try { return new JSONObject(prefs(c).getString("app_locks", "{}")); }
    catch (Exception e) { return new JSONObject(); }
  }
  /**
   * commit() writes synchronously, so the next all() call, here or in the VPN service, already
   * sees the new map.
   */
  static void save(Context c, JSONObject o) { prefs(c).edit().putString("app_locks", o.toString()).commit(); }
  static boolean isLocked(Context c, String pkg) { return all(c).has(pkg); }
  static JSONObject get(Context c, String pkg) { return all(c).optJSONObject(pkg); }
  /**
   * A fresh set of keys; changing it does not touch the stored map.
   */
  static Set<String> locked(Context c) {
    Set<String> s = new HashSet<>();
    Iterator<String> it = all(c).keys();
    while (it.hasNext()) s.add(it.next());
    return s;
  }

  /** True when this app's lock fell back to "locked" mode (suspend refused). */
  static boolean backup(Context c, String pkg) {
    JSONObject r = get(c, pkg);
    return r != null && MODE_LOCKED.equals(r.optString("mode"));
  }
  /** How many fallback-locked apps are installed on this phone right now. */
  static int backupInstalled(Context c) {
    int n = 0;
    // Uses the same installed() test as applyShared, so this count matches the set the VPN and
    // watcher are driven by.
    for (String p : fallback(c)) if (installed(c, p)) n++;
    return n;
  }
  /** The locks in "locked" mode: exactly the apps suspend refused. */
  static Set<String> fallback(Context c) {
    Set<String> s = new HashSet<>();
    JSONObject all = all(c);
    Iterator<String> it = all.keys();
    while (it.hasNext()) {
      String pkg = it.next(); JSONObject r = all.optJSONObject(pkg);
      if (r != null && MODE_LOCKED.equals(r.optString("mode"))) s.add(pkg);
    }
    return s;
  }
  static boolean installed(Context c, String pkg) {
    // getApplicationInfo throws NameNotFoundException for an unknown package, which maps to false;
    // MATCH_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data, or are
    // installed only for another user, and FLAG_INSTALLED leaves those out.
    try { return (c.getPackageManager().getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES).flags
        & android.content.pm.ApplicationInfo.FLAG_INSTALLED) != 0; }
    catch (Exception e) { return false; }
  }
  /** Human mode for the UI: "Suspended", or "Locked: suspend refused by Android". */
  static String modeLabel(String mode) {
    // An empty or unknown mode, such as a record lock() has written before applyOne runs, gives
    // "".
    return MODE_SUSPENDED.equals(mode) ? "Suspended"
         : MODE_LOCKED.equals(mode) ? "Locked: suspend refused by Android" : "";
  }

  /** Lock an app. Never-tier protected apps and MiraBex apps can't be locked. */
  static String lock(Context c, String pkg, String by) throws Exception {
    // All three checks run before anything is written, so a refused lock leaves the map and the
    // policy untouched.
    String prot = Apps.protection(c, pkg);
    if (prot != null && prot.startsWith("never")) throw new Exception("Protected: " + prot.substring(6));
    if (Apps.isMiraBex(pkg)) throw new Exception("MiraBex apps can't be locked");
    if (!installed(c, pkg)) throw new Exception("Not installed on this phone");
    Policy.owner(c);                            // device-owner check up front
    JSONObject all = all(c);
    JSONObject r = all.optJSONObject(pkg);
    // An existing record is reused, so re-locking refreshes only at and by and keeps the earlier
    // mode, note and checked until applyOne overwrites them.
    if (r == null) r = new JSONObject();
    r.put("at", LocalPolicy.now(c)).put("by", by);
    all.put(pkg, r);
    save(c, all);
    // Drop the suspended/hidden flags from the app's policy entry.
    JSONObject pol = Apps.policy(c);
    JSONObject pe = pol.optJSONObject(pkg);
    // With the policy's suspended flag gone, a later unlock no longer finds the policy keeping the
    // app suspended and will un-suspend it.
    if (pe != null) { pe.remove("suspended"); pe.remove("hidden"); pol.put(pkg, pe); Apps.savePolicy(c, pol); }
    // Must follow save: applyOne re-reads the map and returns "" without acting when the package
    // has no record.
    String mode = applyOne(c, pkg);
    applyShared(c);
    return "Locked (" + modeLabel(mode) + ")";
  }

  /** Unlock: drop the lock and un-suspend the app, unless the policy or the
   *  suspended allowlist still keeps it suspended. */
  static String unlock(Context c, String pkg, String by) throws Exception {
    DevicePolicyManager dpm = Policy.owner(c);
    ComponentName who = Apps.who(c);
    JSONObject all = all(c);
    boolean was = all.has(pkg);
    all.remove(pkg);
    // The record is dropped and saved before the un-suspend, so the lock is gone even if
    // un-suspending fails, and applyShared below already sees the smaller set.
    save(c, all);
    JSONObject pe = Apps.policy(c).optJSONObject(pkg);
    boolean blocked = pe != null && pe.optBoolean("suspended", false);
    // An empty preference splits into [""], which matches no package; entries are compared exactly
    // without trimming, so "a, b" keeps "a" suspended but not "b".
    String[] allow = prefs(c).getString("allowlist_suspended", "").split(",");
    boolean keepSuspended = Arrays.asList(allow).contains(pkg) || blocked;
    if (installed(c, pkg) && !keepSuspended) {
      // Errors are ignored, so the result still reads "Unlocked" when the app stays suspended.
      try { dpm.setPackagesSuspended(who, new String[]{pkg}, false); } catch (Exception ignore) {}
    }
    applyShared(c);
    return was ? "Unlocked" : "Wasn't locked";
  }

  /** (Re)apply every lock to every installed locked app; only as device owner. */
  static void reapply(Context c) {
    try {
      // Not being device owner returns silently, and any exception is swallowed, so reapply never
      // throws.
      if (!Apps.dpm(c).isDeviceOwnerApp(c.getPackageName())) return;
      for (String pkg : locked(c))
        if (installed(c, pkg)) applyOne(c, pkg);
      applyShared(c);
    } catch (Exception ignored) {}
  }

  /** Apply ONE lock at its right mode and RECORD the mode it ended at. */
  static String applyOne(Context c, String pkg) {
    DevicePolicyManager dpm = Apps.dpm(c);
    ComponentName who = Apps.who(c);
    JSONObject all = all(c);
    JSONObject r = all.optJSONObject(pkg);
    if (r == null) return "";
    String issue = "";
    // Unhide first, then suspend.
    try { if (dpm.isApplicationHidden(who, pkg)) { dpm.setApplicationHidden(who, pkg, false); issue = "Unhidden (hidden apps look uninstalled and can crash apps that need them). "; } }
    catch (Exception ignore) {}
    boolean suspended = false; String reason = "";
    try {
      if (!dpm.isPackageSuspended(who, pkg)) {
        String[] refusedSusp = Apps.suspend(dpm, who, new String[]{pkg}, true);
        // Apps.suspend returns the refused packages: null or empty means success, while {pkg}
        // means refused, with the reason "Android returned it as not suspendable".
        suspended = refusedSusp == null || refusedSusp.length == 0;
        if (!suspended) reason = "Android returned it as not suspendable";
      } else suspended = true;                  // already suspended — good
    } catch (Exception e) {
      reason = e.getClass().getSimpleName() + ": " + e.getMessage();
    }
    String mode;
    if (suspended) {
      mode = MODE_SUSPENDED;
    } else {
      // Android will not suspend it: the fallback (Launcher hiding, the watcher and the VPN) holds it.
      mode = MODE_LOCKED;
      issue += "Suspend refused by Android (" + reason
          + "). Hidden from MiraBex Launcher, closed when opened, internet blocked.";
    }
    try {
      // Each run overwrites mode, note and checked; trim drops the trailing space left when only
      // the unhide note was written. checked is wall-clock millis, unlike at, which comes from
      // LocalPolicy.now.
      r.put("mode", mode).put("note", issue.trim()).put("checked", System.currentTimeMillis());
      all.put(pkg, r);
      save(c, all);
    } catch (Exception ignore) {}
    // The mode is returned even when saving failed, so the caller's label can differ from what is
    // stored.
    return mode;
  }

  /** Bring the Launcher list, the Play link block, the VPN and the watcher in
   *  line with the current locks. */
  static void applyShared(Context c) {
    pushLauncher(c);
    // The Play link block follows whether Play is locked at all, in either mode.
    playLinks(c, locked(c).contains(PLAY));
    Set<String> installedFallback = new HashSet<>();
    // Only fallback locks whose app is installed count here: locks {A suspended, B locked and
    // installed} give {B}, so the VPN covers B and the watcher runs; an empty set stops both.
    for (String p : fallback(c)) if (installed(c, p)) installedFallback.add(p);
    vpn(c, installedFallback);
    if (installedFallback.isEmpty()) LockWatchService.stop(c);
    else LockWatchService.start(c);
  }

  /** The Play Store's package; locking it also blocks Play links. */
  static final String PLAY = "com.android.vending";
  /** The managed Launcher's package; it gets the locked set as app restrictions. */
  static final String LAUNCHER = "net.mirabex.launcher";

  /** Hand the managed Launcher the sorted set of locked packages as its
   *  `locked_packages` app restriction (plus a CSV mirror). The CSV mirror
   *  detects changes: nothing is written when it's unchanged and was delivered. */
  static void pushLauncher(Context c) {
    try {
      DevicePolicyManager dpm = Apps.dpm(c);
      ComponentName who = Apps.who(c);
      // The current restrictions bundle is amended rather than replaced, so keys other than the
      // two below keep their values.
      Bundle cur = dpm.getApplicationRestrictions(who, LAUNCHER);
      if (cur == null) cur = new Bundle();
      List<String> list = new ArrayList<>(locked(c));
      // Sorting makes the CSV independent of HashSet order, e.g. {b, a} gives "a,b" every time, so
      // the equality check below is reliable.
      Collections.sort(list);
      String csv = String.join(",", list);
      // Skips only when the CSV matches and the last delivery succeeded; after a failed write the
      // flag is false, so an identical list is written again.
      if (csv.equals(cur.getString("locked_packages_csv"))
          && prefs(c).getBoolean("lock_launcher_notified", false)) return;   // unchanged, already notified
      cur.putStringArray("locked_packages", list.toArray(new String[0]));
      cur.putString("locked_packages_csv", csv);
      dpm.setApplicationRestrictions(who, LAUNCHER, cur);
      prefs(c).edit().putBoolean("lock_launcher_notified", true).commit();
    } catch (Exception e) {
      // Not delivered: the next call writes again.
      prefs(c).edit().putBoolean("lock_launcher_notified", false).commit();
    }
  }

  /** While Play is locked, route VIEWs of market:// and of play.google.com
   *  links to our PlayLinkBlock component via persistent preferred activities;
   *  undo that once Play is no longer locked. */
  static void playLinks(Context c, boolean locked) {
    try {
      DevicePolicyManager dpm = Apps.dpm(c);
      ComponentName who = Apps.who(c);
      PackageManager pm = c.getPackageManager();
      ComponentName blocker = new ComponentName(c.getPackageName(), c.getPackageName() + ".PlayLinkBlock");
      // The flag tracks whether the filters were added; with Play unlocked and nothing recorded,
      // no branch below runs.
      boolean recorded = prefs(c).getBoolean("lock_play_links", false);
      // Already in place: nothing to do.
      if (locked && recorded
          && pm.getComponentEnabledSetting(blocker) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return;
      if (locked) {
        // The component is enabled before the filters point at it; DONT_KILL_APP keeps this
        // process running through the change.
        pm.setComponentEnabledSetting(blocker, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addCategory(Intent.CATEGORY_BROWSABLE);
        market.addDataScheme("market");
        dpm.addPersistentPreferredActivity(who, market, blocker);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addCategory(Intent.CATEGORY_BROWSABLE);
        https.addDataScheme("https");
        https.addDataScheme("http");
        // The second filter matches http and https only for that host, on any port.
        https.addDataAuthority("play.google.com", null);
        dpm.addPersistentPreferredActivity(who, https, blocker);
        prefs(c).edit().putBoolean("lock_play_links", true).commit();
      } else if (recorded) {
        // This clears every persistent preferred activity set for this package, not just the two
        // added above.
        dpm.clearPackagePersistentPreferredActivities(who, c.getPackageName());
        pm.setComponentEnabledSetting(blocker, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            PackageManager.DONT_KILL_APP);
        prefs(c).edit().putBoolean("lock_play_links", false).commit();
      }
    } catch (Exception e) {
      // The flag is left as it was, so if the failure came before the flag was committed, the next
      // call with Play locked retries the whole setup.
      prefs(c).edit().putString("lock_play_links_err", String.valueOf(e.getMessage())).commit();
    }
  }

  /** Keep our always-on blackhole VPN up while any fallback-locked app is
   *  installed, and take it down when none is. A foreign always-on VPN is
   *  recorded and left untouched. */
  static void vpn(Context c, Set<String> fallback) {
    DevicePolicyManager dpm = Apps.dpm(c);
    ComponentName who = Apps.who(c);
    String me = c.getPackageName();
    try {
      // The current always-on package decides: with no installed fallback app ours is torn down, a
      // different app's always-on VPN is left alone and only recorded as "other:<package>", and
      // otherwise ours is made always-on or refreshed.
      String current = dpm.getAlwaysOnVpnPackage(who);
      boolean ours = me.equals(current);
      if (fallback.isEmpty()) {
        if (ours) dpm.setAlwaysOnVpnPackage(who, null, false);   // tear down ours
        // Runs even when another app holds always-on, stopping our service if it is running.
        LockVpnService.shutdown();
        Lock.setVpnState(c, "off");
      } else if (current != null && !ours) {
        Lock.setVpnState(c, "other:" + current);                 // foreign always-on: hands off
      } else {
        // Naming this package as the always-on VPN makes the system start the service; the state
        // then stays "starting" until configure writes "on".
        if (!ours) dpm.setAlwaysOnVpnPackage(who, me, false);
        else if (LockVpnService.running()) LockVpnService.reconfigureNow();  // running: rebuild its app set
        else {
          // Clearing and setting it again prompts the system to start the service, which it does
          // not do while the setting is unchanged.
          dpm.setAlwaysOnVpnPackage(who, null, false);            // ours but not running:
          dpm.setAlwaysOnVpnPackage(who, me, false);              // re-arm it
        }
        // An "on" state is not downgraded to "starting", so an already-running tun keeps reporting
        // "on".
        if (!"on".equals(Lock.prefs(c).getString("lock_vpn", ""))) Lock.setVpnState(c, "starting");
      }
    } catch (Exception e) {
      setVpnState(c, "failed:" + e.getClass().getSimpleName() + (e.getMessage() != null ? " " + e.getMessage() : ""));
    }
  }

  static void setVpnState(Context c, String s) {
    // States are capped at 160 chars, so a 200-char failure message keeps only its first 160.
    prefs(c).edit().putString("lock_vpn", s.length() > 160 ? s.substring(0, 160) : s).commit();
  }

  // ── Usage access ──
  // When set, usageOverride replaces the real check.
  static Boolean usageOverride;
  static boolean usageAccess(Context c) {
    if (usageOverride != null) return usageOverride;
    try {
      AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
      int mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
          android.os.Process.myUid(), c.getPackageName());
      // MODE_DEFAULT means the op defers to the permission grant, so the permission check decides;
      // any other mode is allowed only for MODE_ALLOWED.
      if (mode == AppOpsManager.MODE_DEFAULT)   // defer to the permission grant
        return c.checkSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS)
            == PackageManager.PERMISSION_GRANTED;
      return mode == AppOpsManager.MODE_ALLOWED;
    } catch (Exception e) { return false; }
  }
  // Try to grant Usage access to ourselves, through the DPM permission grant
  // and through AppOpsManager.setMode by reflection; records the outcome.
  static String tryGrantUsage(Context c) {
    // Already granted returns at once without recording anything in lock_usage_try.
    if (usageAccess(c)) return "granted";
    StringBuilder out = new StringBuilder();
    try {
      // The two attempts are independent and each catches Throwable; success is judged by
      // re-checking usageAccess afterwards, not by what either attempt reports.
      boolean set = Apps.dpm(c).setPermissionGrantState(Apps.who(c), c.getPackageName(),
          android.Manifest.permission.PACKAGE_USAGE_STATS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
      out.append("grantState=").append(set);
    } catch (Throwable e) { out.append("grantState refused (").append(e.getClass().getSimpleName()).append(")"); }
    try {
      AppOpsManager ops = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
      Method f = AppOpsManager.class.getMethod("setMode", String.class, int.class, String.class, int.class);
      f.invoke(ops, AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
          c.getPackageName(), AppOpsManager.MODE_ALLOWED);
      out.append("; appops ok");
    } catch (Throwable e) {
      // Reflection wraps the real error in InvocationTargetException; getCause unwraps it, so the
      // note names the actual refusal, e.g. SecurityException.
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      out.append("; appops refused (").append(cause.getClass().getSimpleName()).append(")");
    }
    boolean now = usageAccess(c);
    String result = now ? "granted" : ("not granted: " + out);
    prefs(c).edit().putString("lock_usage_try", result).commit();
    return result;
  }

  /** Open the Usage access settings, trying the package page, the plain list,
   *  then the app's details page. */
  static boolean openUsageSettings(Context c) {
    String[] variants = {"pkg", "plain", "details"};
    // The first variant that resolves is started; one that throws while starting moves on to the
    // next.
    for (String v : variants) {
      try {
        Intent i;
        if ("pkg".equals(v)) i = new Intent("android.settings.USAGE_ACCESS_SETTINGS", Uri.parse("package:" + c.getPackageName()));
        else if ("plain".equals(v)) i = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
        else i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + c.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null resolveActivity means no screen handles that intent; false is returned only after
        // all three fail.
        if (i.resolveActivity(c.getPackageManager()) != null) { c.startActivity(i); return true; }
      } catch (Exception ignored) {}
    }
    return false;
  }
  /**
   * Read-only snapshot: absent preferences show their defaults, and "fallback" counts fallback
   * locks whether or not their app is installed.
   */
  static JSONObject status(Context c) {
    JSONObject o = new JSONObject();
    try {
      o.put("usageAccess", usageAccess(c))
       .put("vpn", prefs(c).getString("lock_vpn", "off"))
       .put("launcherNotified", prefs(c).getBoolean("lock_launcher_notified", false))
       .put("playLinksBlocked", prefs(c).getBoolean("lock_play_links", false))
       .put("watcher", LockWatchService.state())
       .put("locked", locked(c).size())
       .put("fallback", fallback(c).size());
      String tried = prefs(c).getString("lock_usage_try", "");
      if (!tried.isEmpty()) o.put("note", "usage access self-grant: " + tried);
    } catch (Exception ignored) {}
    return o;
  }
}
