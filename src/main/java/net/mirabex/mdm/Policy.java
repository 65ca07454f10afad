/*
 * Acts as the device-owner policy layer: apply() takes one server job, checks its action and
 * package name, and routes it to one of several handlers: restriction updates, browser binding and
 * configuration, the browser allowlist, app configuration, per-package commands or an APK install.
 * inventory() builds the report the server reads back, joining each package's flags with lock
 * records, launcher evidence, restriction state and browser state. The change paths shown get
 * their DevicePolicyManager from owner(), which throws unless this app is device owner. The
 * "browser_lock_controls" preference is written by browser() and read by protectBrowser().
 * Installs stream an APK into a PackageInstaller session, check its size and SHA-256, then commit
 * with a per-command PendingIntent.
 */
package net.mirabex.mdm;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device Policy Controller. Every change requires this app to be Device Owner;
 * it reports the app inventory and applies server commands to packages,
 * user restrictions and the managed browser.
 */
public final class Policy {

  /**
   * The only package browser() accepts, and the one whose Clear storage / Force stop lock
   * protectBrowser and unprotectBrowser add and remove.
   */
  static final String BROWSER_PKG = "net.mirabex.browser";
  // Private-space user restriction key (API 35).
  static final String R_PRIVATE_PROFILE = "no_add_private_profile";

  // Browsers that may be targeted even when they are system apps.
  static final Set<String> KNOWN_BROWSERS = new HashSet<>(Arrays.asList(
    "com.android.chrome",
    "com.chrome.beta",
    "com.chrome.dev",
    "com.chrome.canary",
    "com.sec.android.app.sbrowser",
    "com.sec.android.app.sbrowser.beta",
    "com.android.browser",
    "com.mi.globalbrowser",
    "com.heytap.browser",
    "com.huawei.browser",
    "com.opera.browser",
    "com.opera.mini.native",
    "org.mozilla.firefox",
    "org.mozilla.focus",
    "com.microsoft.emmx",
    "com.brave.browser",
    "com.duckduckgo.mobile.android",
    "com.vivaldi.browser",
    "com.kiwibrowser.browser",
    "com.UCMobile.intl",
    "com.google.android.googlequicksearchbox"
  ));

  /**
   * Returns the manager only when this package is device owner and throws SecurityException
   * otherwise, so callers may use owner-only DevicePolicyManager calls after it returns.
   */
  static DevicePolicyManager owner(Context context) throws Exception {
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    if (!dpm.isDeviceOwnerApp(context.getPackageName())) throw new SecurityException("Not device owner: policy refused");
    return dpm;
  }

  /**
   * Only adds the restriction and never clears it; browser() uses it for the default-apps lock.
   */
  static void addRestriction(DevicePolicyManager d, ComponentName a, String restriction) {
    d.addUserRestriction(a, restriction);
  }

  /**
   * Complete inventory: installed (or device-owner hidden) packages with their
   * launcher, hidden, suspended, lock and protection state, plus restriction,
   * lock, app-config and browser status.
   */
  static JSONObject inventory(Context context) throws Exception {
    // Builds one JSON record per reported package, then adds device-wide sections; each optional
    // section sits in its own try so one failing source drops only its key.
    PackageManager pm = context.getPackageManager();
    JSONArray apps = new JSONArray();

    // Taken directly, not through owner(), so a device where this app is not owner still gets a
    // report; isOwner decides whether owner-only queries are tried.
    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName admin = new ComponentName(context, MiraBexAdminReceiver.class);
    boolean isOwner = dpm.isDeviceOwnerApp(context.getPackageName());
    // One snapshot of the lock records for the whole pass.
    JSONObject locks = Lock.all(context);
    // Launcher evidence, read once before the loop instead of per package.
    Set<String> launcher = Apps.launcherSet(context);
    Set<String> drawerSeen = Apps.drawerSeen(context);

    // The uninstalled-packages flag also returns packages that are not installed for this user,
    // which is why the FLAG_INSTALLED test below filters them; the disabled-component flags keep
    // disabled apps in the list.
    for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES
        | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS)) {
      boolean hidden = false;
      boolean suspended = false;
      // Hidden/suspended state is only readable as device owner.
      if (isOwner) {
        // Each query has its own try, so a failure leaves only that value at its default false and
        // the package is still reported.
        try {
          hidden = dpm.isApplicationHidden(admin, p.packageName);
        } catch (Exception ignored) {
        }
        try {
          suspended = dpm.isPackageSuspended(admin, p.packageName);
        } catch (Exception ignored) {
        }
      }
      // A null applicationInfo counts as installed; otherwise FLAG_INSTALLED must be set. A
      // package lacking the flag is still reported when the owner query found it hidden, and left
      // out when it is not hidden.
      boolean isInstalled = (p.applicationInfo == null) || ((p.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0);
      if (isInstalled || hidden) {
        JSONObject item = new JSONObject()
            .put("packageName", p.packageName)
            .put("versionName", p.versionName == null ? "" : p.versionName)
            .put("versionCode", p.getLongVersionCode());
        if (p.applicationInfo != null) {
          String appLabel = pm.getApplicationLabel(p.applicationInfo).toString();
          item.put("label", AppFilterCore.label(appLabel, p.packageName));
          // `system` covers FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP; both flags
          // are also reported on their own.
          item.put("system", (p.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
          item.put("systemFlag", (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
          item.put("updatedSystemApp", (p.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
          item.put("disabled", Apps.disabled(pm, p.applicationInfo));
        } else {
          // Without applicationInfo the label is built from the package name alone and every flag
          // is false, so the record has the same keys either way.
          item.put("label", AppFilterCore.label(null, p.packageName));
          item.put("system", false);
          item.put("systemFlag", false);
          item.put("updatedSystemApp", false);
          item.put("disabled", false);
        }
        // Launcher visibility is decided by AppFilterCore from four inputs: membership in the
        // launcher set, hidden, disabled (false when applicationInfo is null) and membership in
        // the drawer-seen set.
        item.put("launcher", AppFilterCore.inDrawer(launcher.contains(p.packageName),
            hidden, p.applicationInfo != null && Apps.disabled(pm, p.applicationInfo),
            drawerSeen.contains(p.packageName)));
        item.put("hidden", hidden)
            .put("suspended", suspended);
        // Lock records are keyed by package name; without one the locked, lockMode and lockNote
        // keys are absent.
        JSONObject lk = locks.optJSONObject(p.packageName);
        if (lk != null) {
          item.put("locked", true).put("lockMode", lk.optString("mode"));
          // The note is free text, so it is bounded in the inventory.
          String note = lk.optString("note");
          // Example: a 250-character note is reported as its first 200 characters; shorter notes
          // pass unchanged.
          if (note.length() > 200) note = note.substring(0, 200);
          item.put("lockNote", note);
        }
        // Reported only for "never" protection.
        String protection = Apps.protection(context, p.packageName);
        // protection may be null; only a value starting with "never" adds protected=true, and any
        // other value leaves the key absent.
        if (protection != null && protection.startsWith("never")) item.put("protected", true);
        apps.put(item);
      }
    }
    JSONObject j = new JSONObject().put("packages", apps).put("inventoryFlags", 1);
    // restrictions and mdmVersion share one try, so if restrictionState throws, mdmVersion is
    // missing from the report as well.
    try {
      j.put("restrictions", restrictionState(context));
      j.put("mdmVersion", context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName);
    } catch (Exception ignored) {
    }
    j.put("sdk", Build.VERSION.SDK_INT);
    j.put("trackerLocation", TrackerLocation.status(context));
    // Lock status has its own try, so its failure drops only lockStatus.
    try { j.put("lockStatus", Lock.status(context)); } catch (Exception ignored) {
    }
    // Packages whose user controls are currently locked by the device owner.
    try {
      // owner() throws for a non-owner, the catch swallows it, and controlLocked is left out of
      // the report.
      DevicePolicyManager dpmStatus = owner(context);
      if (dpmStatus.isDeviceOwnerApp(context.getPackageName())) {
        j.put("controlLocked", new JSONArray(dpmStatus.getUserControlDisabledPackages(
            new ComponentName(context, MiraBexAdminReceiver.class))));
      }
    } catch (Exception ignored) {
    }
    // AppConfig writes its own keys into the same report object.
    AppConfig.addToInventory(context, j);
    // Browser state; `enrolled` is sent only when the bridge report has it.
    try {
      // Any exception in this block, including a failed version lookup, drops the whole browser
      // key.
      JSONObject bridgeState = BrowserLink.obj(context, "browser_report");
      JSONObject browserState = new JSONObject().put("installed", browserInstalled(context));
      if (browserInstalled(context)) {
        // Looked up only when installed, because getPackageInfo throws for a missing package.
        browserState.put("version", pm.getPackageInfo(BROWSER_PKG, 0).versionName);
      }
      // enrolled is copied only when the bridge report contains the key, so an absent value is not
      // reported as false.
      if (bridgeState.has("enrolled")) browserState.put("enrolled", bridgeState.optBoolean("enrolled"));
      j.put("browser", browserState);
    } catch (Exception ignored) {
    }
    return j;
  }

  /** Current values of user restrictions managed by this policy controller. */
  static JSONObject restrictionState(Context context) throws Exception {
    // hasUserRestriction reports whether each restriction is in effect for this user, whoever set
    // it, so the values reflect the device rather than only this app's requests.
    UserManager u = (UserManager) context.getSystemService(Context.USER_SERVICE);
    JSONObject state = new JSONObject();
    state.put("debuggingBlocked", u.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES));
    state.put("usbFileTransferBlocked", u.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER));
    state.put("addUserBlocked", u.hasUserRestriction(UserManager.DISALLOW_ADD_USER));
    state.put("userSwitchBlocked", u.hasUserRestriction(UserManager.DISALLOW_USER_SWITCH));
    state.put("addManagedProfileBlocked", u.hasUserRestriction(UserManager.DISALLOW_ADD_MANAGED_PROFILE));
    // Global settings, not user restrictions; -1 means unreadable.
    int adb = -1;
    // If the setting cannot be read, adb stays -1 and adbEnabled reports false; any value other
    // than 1 also reads as false.
    try { adb = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED); } catch (Exception ignored) {}
    state.put("adbEnabled", adb == 1);
    int dev = -1;
    try { dev = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED); } catch (Exception ignored) {}
    state.put("developerOptionsOn", dev == 1);
    // Milliseconds since the epoch, marking when this snapshot was taken.
    state.put("at", System.currentTimeMillis());
    // Adds the local-policy resolver's own view next to the raw restriction flags.
    state.put("policies", LocalPolicy.actual(context));
    state.put("sdk", Build.VERSION.SDK_INT);
    state.put("trackerLocation", TrackerLocation.status(context));
    return state;
  }

  /**
   * true adds and false clears, so one config key can both set and lift a restriction.
   */
  private static void restrict(DevicePolicyManager d, ComponentName a, String key, boolean on) {
    if (on) d.addUserRestriction(a, key);
    else d.clearUserRestriction(a, key);
  }

  /**
   * Applies the user restrictions present in the config and returns the
   * resulting restriction state, with notes for anything that failed.
   */
  static String restrictions(Context context, DevicePolicyManager d, ComponentName a, JSONObject cfg) throws Exception {
    // Collects only failures that do not stop the command; any other exception from a restrict
    // call propagates and skips the steps after it.
    StringBuilder notes = new StringBuilder();
    // Absent keys leave the restriction untouched. getBoolean throws for values that are neither
    // booleans nor "true"/"false" strings, which fails the command before later keys are applied.
    if (cfg.has("blockDebugging")) restrict(d, a, UserManager.DISALLOW_DEBUGGING_FEATURES, cfg.getBoolean("blockDebugging"));
    if (cfg.has("blockUsbFileTransfer")) restrict(d, a, UserManager.DISALLOW_USB_FILE_TRANSFER, cfg.getBoolean("blockUsbFileTransfer"));
    // Blocking additional users also blocks user switching and managed/private profiles.
    if (cfg.has("blockAddUser")) {
      // One value drives user adding, user switching and managed profiles together, plus private
      // space on API 35 and above.
      boolean block = cfg.getBoolean("blockAddUser");
      restrict(d, a, UserManager.DISALLOW_ADD_USER, block);
      restrict(d, a, UserManager.DISALLOW_USER_SWITCH, block);
      restrict(d, a, UserManager.DISALLOW_ADD_MANAGED_PROFILE, block);
      if (Build.VERSION.SDK_INT >= 35) {
        try { restrict(d, a, R_PRIVATE_PROFILE, block); }
        catch (Exception e) { notes.append("private space: ").append(e.getMessage()).append("; "); }
      }
    }
    // USB debugging is only turned on when the same command does not block debugging.
    if (cfg.optBoolean("turnOnAdb", false) && !cfg.optBoolean("blockDebugging", false)) {
      try {
        // Example: {"turnOnAdb":true} sets ADB_ENABLED to "1", while
        // {"turnOnAdb":true,"blockDebugging":true} skips it. A failure here adds a note instead of
        // aborting.
        d.setGlobalSetting(a, Settings.Global.ADB_ENABLED, "1");
      } catch (Exception e) {
        notes.append("could not turn USB debugging on: ").append(e.getMessage()).append("; ");
      }
    }
    JSONObject state = restrictionState(context); // echoes what is actually set now
    // The notes key appears only when something was appended.
    if (notes.length() > 0) state.put("notes", notes.toString());
    return state.toString();
  }

  /** Targets may only be normal apps; core UI/runtime remains outside policy control. */
  static String target(Context context, String pkg) throws Exception {
    // Requires at least two dot-separated segments, each starting with a letter or underscore:
    // "com.example" passes, "example" and "1com.x" fail.
    if (pkg == null || !pkg.matches("[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*)+"))
      throw new Exception("Invalid package name");
    // This app's own package is never a valid target.
    if (pkg.equals(context.getPackageName()))
      throw new Exception("Cannot change the MiraBex device owner app");
    // Other apps depend on WebView.
    if (pkg.startsWith("com.google.android.webview") || pkg.equals("com.android.webview")) {
      // The test is a prefix match, so every package whose name starts with that string is refused
      // too.
      throw new Exception("System WebView is protected (other apps need it)");
    }
    PackageManager p = context.getPackageManager();
    // Throws NameNotFoundException for a package that is not installed, so unknown targets are
    // refused here.
    ApplicationInfo appInfo = p.getApplicationInfo(pkg, 0);
    // Apps with a system flag are refused unless listed in KNOWN_BROWSERS; a listed browser passes
    // this check but still faces the launcher, dialer and SMS checks below.
    if (!KNOWN_BROWSERS.contains(pkg) && (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
      throw new Exception("System app protected in prototype: " + pkg);
    Intent home = new Intent(Intent.ACTION_MAIN); home.addCategory(Intent.CATEGORY_HOME);
    // Resolves the current home activity so the launcher in use cannot be targeted.
    ResolveInfo launcher = p.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
    if (launcher != null && launcher.activityInfo != null && pkg.equals(launcher.activityInfo.packageName))
      throw new Exception("Default launcher protected");
    TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
    // A null TelecomManager skips the dialer check instead of failing.
    if (tm != null && pkg.equals(tm.getDefaultDialerPackage()))
      throw new Exception("Default dialer protected");
    // pkg is non-null here, so a null default SMS package simply fails the equals test.
    String sms = Telephony.Sms.getDefaultSmsPackage(context);
    if (pkg.equals(sms)) throw new Exception("Default SMS app protected");
    // Returns the name unchanged; the caller in this file uses it only as a check.
    return pkg;
  }

  static String apply(Context context, JSONObject job) throws Exception {
    // Called first, so every action, including install and malformed jobs, is refused on a
    // non-owner device before anything runs.
    DevicePolicyManager dpm = owner(context);
    ComponentName admin = new ComponentName(context, MiraBexAdminReceiver.class);
    String action = job.getString("action");
    // Dispatched before the packageName check below, because install jobs are validated by their
    // sha256 and artifactId instead.
    if ("install".equals(action)) return install(context, job);
    // release_mdm is refused here; it runs only from the command queue.
    if ("release_mdm".equals(action)) throw new Exception("release_mdm runs only from the command queue");
    if ("set_browser_allowlist".equals(action)) {
      JSONArray input = job.getJSONArray("hosts");
      // The cap counts raw entries, duplicates included: 101 copies of one host are refused.
      if (input.length() > 100) throw new Exception("Maximum 100 allowed sites");
      JSONArray normalized = new JSONArray();
      HashSet<String> seen = new HashSet<>();
      for (int i = 0; i < input.length(); i++) {
        // Example: " Example.COM " becomes "example.com".
        String host = input.getString(i).trim().toLowerCase(Locale.US);
        // Labels are letters, digits and inner hyphens, and at least one dot is needed: "a.b"
        // passes, while "localhost", "*.x.com", "x-.com" and anything with a scheme or port fail.
        // One bad host rejects the whole list, and nothing is saved.
        if (host.length() > 253 ||
            !host.matches("(?=.{1,253}$)[a-z0-9]+(?:[a-z0-9-]*[a-z0-9])?(?:\\.[a-z0-9]+(?:[a-z0-9-]*[a-z0-9])?)+")) {
          throw new Exception("Invalid exact hostname: " + host);
        }
        // Duplicates after normalising are dropped, and first-seen order is kept.
        if (seen.add(host)) normalized.put(host);
      }
      // commit() is synchronous, so a failed write is reported; the save happens before the
      // broadcast, so receivers read the new list.
      if (!context.getSharedPreferences("mirabex", Context.MODE_PRIVATE).edit()
          .putString("browser_hosts", normalized.toString()).commit())
        throw new Exception("Policy could not be saved");
      // setPackage limits delivery of the broadcast to this app's own receivers.
      context.sendBroadcast(new Intent("net.mirabex.mdm.POLICY_CHANGED").setPackage(context.getPackageName()));
      return "Browser allowlist applied: " + normalized.length() + " exact hostnames";
    }
    if ("set_default_browser".equals(action) || "clear_default_browser".equals(action)
        || "set_browser_config".equals(action))
      return browser(context, dpm, admin, job);
    if ("set_app_config".equals(action)) return AppConfig.fromServer(context, job);
    if ("report_app_config".equals(action)) return AppConfig.forceReport(context);
    if ("set_restrictions".equals(action)) {
      // A missing config becomes empty, which changes nothing and just returns the current state.
      JSONObject cfg = job.optJSONObject("config");
      if (cfg == null) cfg = new JSONObject();
      // Also records the server's values in the local-policy resolver, only for the keys present.
      String[] keys = {"blockDebugging", "blockUsbFileTransfer", "blockAddUser"};
      // Server values are recorded in the local-policy resolver before they are applied to the
      // device.
      for (String key : keys) {
        if (cfg.has(key)) LocalPolicy.setFromServer(context, key, cfg.getBoolean(key));
      }
      return restrictions(context, dpm, admin, cfg);
    }
    // getString throws when packageName is missing; the pattern is the same one target() applies.
    String pkg = job.getString("packageName");
    if (pkg == null || !pkg.matches("[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*)+"))
      throw new Exception("Invalid package name");
    switch (action) {
      // Both directions go through target(), so protected apps can be neither blocked nor
      // unblocked.
      case "block_uninstall", "allow_uninstall" -> {
        target(context, pkg);
        dpm.setUninstallBlocked(admin, pkg, action.equals("block_uninstall"));
        return action + " applied";
      }
      case "block_clear_data", "allow_clear_data" -> {
        boolean isBlock = "block_clear_data".equals(action);
        // Passes "dashboard" as the source; this path does not call target() here.
        return Apps.controlLock(context, pkg, isBlock, "dashboard");
      }
      case "uninstall" -> {
        // The job id is passed so the uninstall result can be tied to this command.
        return Apps.uninstall(context, pkg, job.getLong("id"));
      }
      case "suspend", "unhide", "unlock", "hide", "lock", "restore" -> {
        // These per-package actions are all delegated with "dashboard" as the source.
        return Apps.act(context, pkg, action, "dashboard");
      }
      default -> throw new Exception("Unknown command refused: " + action);
    }
  }

  /**
   * Default-browser binding and managed configuration, for the MiraBex
   * Browser package only. set_browser_config accepts only a fixed set of keys.
   */
  static String browser(Context context, DevicePolicyManager d, ComponentName admin, JSONObject job) throws Exception {
    String action = job.getString("action");
    // packageName defaults to the managed browser, and any other value is refused.
    String pkg = job.optString("packageName", BROWSER_PKG);
    if (!BROWSER_PKG.equals(pkg))
      throw new Exception("Only " + BROWSER_PKG + " can be managed with " + action);
    JSONObject config = job.optJSONObject("config");
    // With no config, the defaults apply: uninstall block, default-apps lock, app-controls lock
    // and safe-boot block on, and the all-apps control lock off.
    if (config == null) config = new JSONObject();
    try {
      // Only checks that the package exists; the NameNotFoundException is turned into a readable
      // error.
      context.getPackageManager().getPackageInfo(pkg, 0);
    } catch (PackageManager.NameNotFoundException missing) {
      throw new Exception("MiraBex Browser is not installed yet; queue the install command first");
    }
    ComponentName activity = new ComponentName(pkg, BROWSER_PKG + ".BrowserActivity");
    if ("set_default_browser".equals(action)) {
      // 1) The browser as a persisted default for browsable http/https links.
      IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
      // Matches VIEW intents for both http and https that are browsable and default-category.
      web.addCategory(Intent.CATEGORY_DEFAULT);
      web.addCategory(Intent.CATEGORY_BROWSABLE);
      web.addDataScheme("http");
      web.addDataScheme("https");
      // Persistent preferred activities stay in place until clear_default_browser removes them
      // with clearPackagePersistentPreferredActivities.
      d.addPersistentPreferredActivity(admin, web, activity);
      // 2) Also the default for CATEGORY_APP_BROWSER.
      IntentFilter appBrowser = new IntentFilter(Intent.ACTION_MAIN);
      // A second filter covers apps that open "the browser" through ACTION_MAIN with
      // CATEGORY_APP_BROWSER.
      appBrowser.addCategory(Intent.CATEGORY_DEFAULT);
      appBrowser.addCategory(Intent.CATEGORY_APP_BROWSER);
      d.addPersistentPreferredActivity(admin, appBrowser, activity);
      StringBuilder notes = new StringBuilder("MiraBex Browser set as the default for http/https links");
      // 3) Prevent a user from removing the managed browser.
      if (config.optBoolean("blockUninstall", true)) {
        // Blocked by default unless the config sets blockUninstall to false.
        d.setUninstallBlocked(admin, pkg, true);
        notes.append("; uninstall blocked");
      }
      // 4) Lock the default-app settings screen (API 34+); older versions
      //    report why it was not locked.
      if (config.optBoolean("lockDefaultApps", true)) {
        // DISALLOW_CONFIG_DEFAULT_APPS is applied only on API 34 and above; older devices get an
        // explanatory note and keep the preferred-activity binding.
        if (Build.VERSION.SDK_INT >= 34) {
          addRestriction(d, admin, UserManager.DISALLOW_CONFIG_DEFAULT_APPS);
          notes.append("; default-app settings locked");
        } else {
          notes.append("; default-app settings lock needs Android 14 (this phone: API ")
              .append(Build.VERSION.SDK_INT).append("), the device-owner default still applies");
        }
      }
      // 5) Lock or unlock Clear storage / Force stop for the browser and
      //    remember the choice.
      String lockNote = "";
      if (config.optBoolean("lockAppControls", true)) {
        // The preference is saved before protectBrowser runs, because protectBrowser reads it and
        // returns early when it is false.
        prefs(context).edit().putBoolean("browser_lock_controls", true).commit();
        lockNote = protectBrowser(context);
      } else {
        // Saving false also makes later protectBrowser calls return early until the lock is turned
        // back on.
        prefs(context).edit().putBoolean("browser_lock_controls", false).commit();
        lockNote = unprotectBrowser(context);
      }
      notes.append("; ").append(lockNote);
      // Block booting into safe mode.
      if (config.optBoolean("disallowSafeBoot", true)) {
        // Applied unless disallowSafeBoot is false.
        d.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT);
        notes.append("; safe mode blocked");
      }
      // Optional, off by default: locks app controls in Settings for every app.
      if (config.optBoolean("disallowAppsControl", false)) {
        // Affects app controls for every app, which is why it is applied only when set explicitly.
        d.addUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL);
        notes.append("; app controls in Settings locked for all apps");
      }
      // Report which app https links now resolve to.
      Intent check = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
      // Resolves a sample https URL to report the app that now handles links, or "(nothing)" when
      // none resolves.
      check.addCategory(Intent.CATEGORY_BROWSABLE);
      ResolveInfo resolved = context.getPackageManager().resolveActivity(check,
          PackageManager.MATCH_DEFAULT_ONLY);
      notes.append("; https links now resolve to ");
      notes.append(resolved != null && resolved.activityInfo != null ? resolved.activityInfo.packageName : "(nothing)");
      return notes.toString();
    }
    if ("clear_default_browser".equals(action)) {
      // Removes only this package's preferred-activity bindings.
      d.clearPackagePersistentPreferredActivities(admin, pkg);
      // Both unlock options default to false, so clearing the default keeps the uninstall block
      // and app-controls lock unless the job asks otherwise.
      if (config.optBoolean("unblockUninstall", false)) d.setUninstallBlocked(admin, pkg, false);
      String unlockNote = "";
      if (config.optBoolean("unlockAppControls", false)) {
        // Stores false so protectBrowser will not lock the controls again.
        prefs(context).edit().putBoolean("browser_lock_controls", false).commit();
        unlockNote = "; " + unprotectBrowser(context);
      }
      return "Default-browser policy for MiraBex Browser cleared" + unlockNote;
    }
    // set_browser_config: push the allowed keys as the browser's managed configuration.
    Bundle restrictions = new Bundle();
    // The whole bundle is built before anything is pushed, so one unknown key aborts the command
    // with nothing applied.
    Iterator<String> keys = config.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = config.get(key);
      if (!key.matches("server_url|enrollment_code|approval_mode|allowlist|admin_username|admin_password_hash|strict_resources"))
        throw new Exception("Unknown browser setting: " + key);
      // Booleans stay booleans; everything else becomes text, so 5 becomes "5" and a nested object
      // becomes its JSON string.
      if (value instanceof Boolean) restrictions.putBoolean(key, (Boolean) value);
      else restrictions.putString(key, String.valueOf(value));
    }
    // setApplicationRestrictions replaces the package's previous bundle, so keys missing from this
    // config no longer apply.
    d.setApplicationRestrictions(admin, pkg, restrictions);
    return "MiraBex Browser configuration pushed (" + restrictions.size() + " settings)";
  }

  static SharedPreferences prefs(Context context) {
    // The same "mirabex" file that holds the browser allowlist and the browser_lock_controls
    // flag.
    return context.getSharedPreferences("mirabex", Context.MODE_PRIVATE);
  }

  static boolean browserInstalled(Context context) {
    // Only NameNotFoundException means absent; other exceptions propagate to the caller.
    try {
      context.getPackageManager().getPackageInfo(BROWSER_PKG, 0);
      return true;
    } catch (PackageManager.NameNotFoundException none) {
    }
    return false;
  }

  /** Lock the managed browser's Clear storage / Force stop buttons. */
  static String protectBrowser(Context context) {
    // Every outcome, including exceptions, is returned as a message, so callers can append it to a
    // status string without a try.
    try {
      DevicePolicyManager d = owner(context);
      ComponentName admin = new ComponentName(context, MiraBexAdminReceiver.class);
      if (!d.isDeviceOwnerApp(context.getPackageName())) return "not device owner; app controls not locked";
      if (!browserInstalled(context)) return "browser not installed";
      // Defaults to true when the flag was never stored, so locking is on unless an admin turned
      // it off.
      if (!prefs(context).getBoolean("browser_lock_controls", true))
        return "app-controls lock turned off by admin";
      // Copied into an ArrayList so it can be changed; the set call replaces the full list, so
      // other packages already in it are sent back unchanged.
      List<String> locked = new ArrayList<>(d.getUserControlDisabledPackages(admin));
      // Repeat calls do not write the list again.
      if (locked.contains(BROWSER_PKG)) return "Clear storage / Force stop already locked for MiraBex Browser";
      locked.add(BROWSER_PKG);
      d.setUserControlDisabledPackages(admin, locked);
      return "Clear storage / Force stop locked for MiraBex Browser";
    } catch (Exception e) {
      return "could not lock app controls: " + e.getMessage();
    }
  }

  static String unprotectBrowser(Context context) {
    try {
      DevicePolicyManager d = owner(context);
      ComponentName admin = new ComponentName(context, MiraBexAdminReceiver.class);
      // The current list is read before the Block clear storage check below, which keeps the
      // browser locked while that per-app lock is on.
      List<String> locked = new ArrayList<>(d.getUserControlDisabledPackages(admin));
      // Keep the lock while Block clear storage is on for the browser.
      if (Apps.controlLocked(context).contains(BROWSER_PKG))
        return "Kept: Block clear storage is on for MiraBex Browser";
      // remove returns false when the browser was not in the list, and then nothing is written.
      if (locked.remove(BROWSER_PKG)) d.setUserControlDisabledPackages(admin, locked);
      return "Clear storage / Force stop unlocked for MiraBex Browser";
    } catch (Exception e) {
      return "could not unlock app controls: " + e.getMessage();
    }
  }

  /**
   * Recovery: request a recovery code from the server and push it into the
   * managed browser's enrollment code, filling in missing defaults.
   */
  static String recoverBrowser(Context context) throws Exception {
    // Returns short status strings for expected states and throws only for owner, network or
    // response errors.
    DevicePolicyManager d = owner(context);
    ComponentName admin = new ComponentName(context, MiraBexAdminReceiver.class);
    if (!d.isDeviceOwnerApp(context.getPackageName())) return "not device owner";
    if (!browserInstalled(context)) return "browser not installed";
    // Api must be initialised before deviceId() and the request below.
    Api.init(context);
    // An empty device id means the device is not enrolled, so no code is requested.
    if (Api.deviceId().isEmpty()) return "MDM not enrolled";
    // An empty JSON body is sent; the response must carry "code", or getString throws.
    JSONObject minted = Api.json("POST", "/api/device/browser/recovery-code", new JSONObject());
    String code = minted.getString("code");
    // The existing bundle is reused, so other settings survive; only enrollment_code is always
    // overwritten.
    Bundle existing = d.getApplicationRestrictions(admin, BROWSER_PKG);
    Bundle restrictions = existing == null ? new Bundle() : existing;
    restrictions.putString("enrollment_code", code);
    // server_url and approval_mode are filled only when missing or empty, so values pushed by an
    // admin are kept.
    if (restrictions.getString("server_url", "").isEmpty()) restrictions.putString("server_url", Api.base());
    if (restrictions.getString("approval_mode", "").isEmpty()) restrictions.putString("approval_mode", "remote");
    d.setApplicationRestrictions(admin, BROWSER_PKG, restrictions);
    // The server's restore flag chooses which message is returned.
    return minted.optBoolean("restore") ? "restore code pushed to MiraBex Browser" : "new enrollment code pushed to MiraBex Browser";
  }

  /**
   * Gets the opened session and must write the APK into it; any exception it throws ends the
   * install through OwnInstallCore.
   */
  interface SessionWriter {
    void write(PackageInstaller.Session session) throws Exception;
  }

  /** Bind the completion receiver to one exact command; each ID gets a separate PendingIntent. */
  static PendingIntent callback(Context context, long commandId) {
    // FLAG_UPDATE_CURRENT refreshes extras on reuse; FLAG_MUTABLE on API 31 and above lets the
    // installer add its status extras to the intent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
    // Masking keeps the low 31 bits so the request code is non-negative; the action also carries
    // the id, so id 42 gives request code 42 and action "net.mirabex.mdm.RESULT.42".
    return PendingIntent.getBroadcast(context, (int) (commandId & 0x7fffffff),
        new Intent(context, InstallResultReceiver.class)
            .setAction("net.mirabex.mdm.RESULT." + commandId)
            .putExtra("commandId", commandId), flags);
  }

  static String install(Context context, JSONObject job) throws Exception {
    // Must be exactly 64 hex digits of either case, or the job fails before any download.
    String sha = job.getString("sha256");
    if (!sha.matches("[a-fA-F0-9]{64}")) throw new Exception("Missing SHA-256 for APK");
    String artifactId = job.getString("artifactId");
    ownInstall(context, job.getLong("id"), session -> {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long total = 0;
      // Hashing and writing happen in the same loop, so the artifact is read only once.
      try (InputStream in = Api.openArtifact(artifactId);
           OutputStream out = session.openWrite("mirabex.apk", 0, -1)) {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
          total += read;
          // The limit is 52,428,800 bytes; the total is checked before the chunk is written, so
          // the chunk that crosses it never reaches the session.
          if (total > 50L * 1024 * 1024) throw new Exception("APK exceeds 50 MB");
          digest.update(buffer, 0, read);
          out.write(buffer, 0, read);
        }
        // Flushes the written bytes to storage before the stream closes and the session is
        // committed.
        session.fsync(out);
      }
      // Checked after the stream ends: an artifact under 512 bytes is rejected even if its hash
      // matches.
      if (total < 512) throw new Exception("Artifact is empty/invalid");
      StringBuilder actual = new StringBuilder();
      // Builds lowercase hex; the case-insensitive compare also accepts an uppercase expected
      // hash.
      for (byte value : digest.digest()) actual.append(String.format("%02x", value & 0xff));
      if (!actual.toString().equalsIgnoreCase(sha)) throw new Exception("APK SHA-256 mismatch");
    });
    return "Install/update submitted; awaiting Android result";
  }

  static void ownInstall(Context context, long commandId, SessionWriter writer) throws Exception {
    // Builds the command-specific callback, then uses the shared session flow.
    ownInstall(context, callback(context, commandId), writer);
  }

  static void ownInstall(Context context, PendingIntent callback, SessionWriter writer) throws Exception {
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    // A full install session replaces the whole package.
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    if (Build.VERSION.SDK_INT >= 31) {
      // On API 31 and above, no user confirmation is requested for the install.
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    // A one-element array lets the anonymous steps share the session that create() opens.
    PackageInstaller.Session[] slot = {null};
    OwnInstallCore.run(new OwnInstallCore.Steps() {
        // OwnInstallCore decides when each step runs; commit() calls liftForOwnInstall again right
        // before handing the session to the installer, and restore() calls endOwnInstall.
        @Override public void lift() { LocalPolicy.liftForOwnInstall(context); }
        @Override public void create() throws Exception {
          slot[0] = installer.openSession(installer.createSession(params));
        }
        @Override public void write() throws Exception { writer.write(slot[0]); }
        @Override public void commit() {
          LocalPolicy.liftForOwnInstall(context);
          slot[0].commit(callback.getIntentSender());
        }
        // Null checks cover a failure in create() before a session was opened.
        @Override public void abandon() { if (slot[0] != null) slot[0].abandon(); }
        @Override public void close() { if (slot[0] != null) slot[0].close(); }
        @Override public void restore() { LocalPolicy.endOwnInstall(context); }
      });
  }
}
