/*
 * Gives a device-owner admin its view of, and control over, the installed apps. list builds the
 * JSON app inventory from PackageManager and DevicePolicyManager state, and icons renders cached
 * PNG data URIs. act, controlLock, uninstall and installFromUri carry out single-app requests, and
 * protection() first refuses any package it marks "never". Per-app results are stamped into the
 * app_policy JSON in the private preferences file, and reapply later pushes them back to Android,
 * along with Lock's state and the control-lock list. The user-control-disabled list is always
 * read, edited and written back whole, so entries added by other callers survive each write.
 */
package net.mirabex.mdm;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App inventory and per-app control: the installed app list, icons, and the app actions
 * (suspend, hide, remove, allow, lock, enable, uninstall, install). Packages Android needs
 * are refused; a few sensitive ones only warn. Per-app policy is saved and re-applied.
 */
final class Apps {
    /**
     * Flags for package and activity queries that also return disabled components and packages
     * that are uninstalled for this user but whose data is kept, so hidden apps still show up.
     */
    static final int LAUNCHER_FLAGS = PackageManager.MATCH_DISABLED_COMPONENTS
            | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS;
    /**
     * Adds GET_META_DATA, so ApplicationInfo.metaData is filled for the list, which passes it to
     * AppConfig.declares.
     */
    static final int PKG_FLAGS = LAUNCHER_FLAGS | PackageManager.GET_META_DATA;
    static final String MDM = "net.mirabex.mdm", STORE = "net.mirabex.store";
    /**
     * Known package names checked by isMiraBex and probed one by one in installedMiraBex, even
     * when the prefix scan misses them.
     */
    static final String[] MIRABEX = {"net.mirabex.browser", "net.mirabex.store",
            "net.mirabex.tracker", "net.mirabex.launcher", "net.mirabex.admin"};

    // Android itself (and MDM/Store). Hiding/suspending any of these is refused.
    static final Set<String> NEVER = new HashSet<>(Arrays.asList(
            MDM, STORE,
            "android", "com.android.systemui",
            "com.android.packageinstaller", "com.google.android.packageinstaller",
            "com.android.permissioncontroller", "com.google.android.permissioncontroller",
            "com.android.providers.settings", "com.android.providers.telephony",
            "com.android.shell",
            "com.google.android.webview", "com.android.webview", "com.google.android.trichromelibrary",
            "com.android.networkstack", "com.google.android.networkstack",
            "com.android.phone", "com.android.server.telecom",
            "com.android.documentsui", "com.google.android.documentsui",
            "com.android.externalstorage", "com.android.providers.media",
            "com.google.android.ext.services"));

    private Apps() {}

    /**
     * A non-final static hook that suspend() goes through. By default it calls
     * setPackagesSuspended, which returns the packages Android could not change.
     */
    static Suspender suspender = (dpm, admin, packages, on) -> dpm.setPackagesSuspended(admin, packages, on);

    /**
     * Every key this class stores (app_policy, control_locked, drawer_seen, allowlist_suspended)
     * lives in this one private file. Each write uses commit(), so the data is on disk before the
     * caller goes on.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mirabex", Context.MODE_PRIVATE);
    }

    static DevicePolicyManager dpm(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The admin component that is passed to every DevicePolicyManager call in this class.
     */
    static ComponentName who(Context context) {
        return new ComponentName(context, MiraBexAdminReceiver.class);
    }

    /**
     * Returns true for the MDM package itself, for any name in MIRABEX, or for any package that
     * isMiraBexApp accepts by prefix.
     */
    static boolean isMiraBex(String packageName) {
        for (String app : MIRABEX) if (app.equals(packageName)) return true;
        return MDM.equals(packageName) || isMiraBexApp(packageName);
    }

    /** A MiraBex-family app other than the MDM itself. */
    static boolean isMiraBexApp(String packageName) {
        // Matching is by prefix only, so a package named "net.mirabex.anything" counts. A null
        // name returns false instead of throwing.
        return packageName != null && packageName.startsWith("net.mirabex.") && !MDM.equals(packageName);
    }

    /** MiraBex-family apps that are installed right now (prefix scan + the known five). */
    static List<String> installedMiraBex(Context context) {
        // Any failure of the full scan is swallowed, and the loop below still probes each known
        // name. Because isMiraBexApp excludes MDM, the MDM package is never in the result.
        List<String> apps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        try {
            for (PackageInfo pkg : pm.getInstalledPackages(0))
                if (isMiraBexApp(pkg.packageName)) apps.add(pkg.packageName);
        } catch (Exception ignored) {}
        for (String app : MIRABEX) {
            // Skipping names already found keeps the list free of duplicates. getPackageInfo
            // throws when a package is absent, so only installed names are added.
            if (apps.contains(app)) continue;
            try { pm.getPackageInfo(app, 0); apps.add(app); } catch (Exception ignored) {}
        }
        return apps;
    }

    /** Apps whose app controls were blocked from here. */
    static synchronized List<String> controlLocked(Context context) {
        // The list is kept as a JSON array string. A corrupt value gives back only the entries
        // parsed before the error, and possibly none at all. The method is synchronized on the
        // class, as rememberSeen is.
        List<String> apps = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(prefs(context).getString("control_locked", "[]"));
            for (int i = 0; i < stored.length(); i++) apps.add(stored.getString(i));
        } catch (Exception ignored) {}
        return apps;
    }

    /** Blocks or allows Clear storage / Force stop for one app. */
    static String controlLock(Context context, String packageName, boolean lock, String by) throws Exception {
        // Policy.owner is called before anything else, and getApplicationInfo throws for an
        // unknown package. Either failure aborts the call before the stored list is changed.
        DevicePolicyManager dpm = Policy.owner(context);
        ComponentName admin = who(context);
        context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        List<String> local = controlLocked(context);
        // Locking adds the package only once. Unlocking removes it; removing a package that is not
        // in the list does nothing.
        if (lock && !local.contains(packageName)) local.add(packageName);
        if (!lock) local.remove(packageName);
        prefs(context).edit().putString("control_locked", new JSONArray(local).toString()).commit();
        // the Android block itself: the whole user-control-disabled list, written at once
        List<String> blocked = new ArrayList<>(dpm.getUserControlDisabledPackages(admin));
        if (lock && !blocked.contains(packageName)) blocked.add(packageName);
        // MiraBex apps stay blocked while MiraBex protection is on
        if (!lock && !keptByMiraBex(context, packageName)) blocked.remove(packageName);
        dpm.setUserControlDisabledPackages(admin, blocked);
        // The live list is read again after the write. A lock counts only if Android kept it. On
        // unlock, "real" still being true means keptByMiraBex held the package in the list, and
        // that chooses the second message.
        boolean real = dpm.getUserControlDisabledPackages(admin).contains(packageName);
        // A lock that Android declined is dropped from the stored list as well.
        if (lock && !real) {
            local.remove(packageName);
            prefs(context).edit().putString("control_locked", new JSONArray(local).toString()).commit();
            throw new Exception("Android declined");
        }
        // Requests that come from the dashboard are not marked. Every other caller has the package
        // passed to PhoneWins.mark.
        if (!"dashboard".equals(by)) PhoneWins.mark(context, PhoneWinsCore.appTarget(packageName));
        return lock ? "Clear storage and Force stop blocked"
                : (real ? "Unblocked here, but it stays protected as a MiraBex app" : "Clear storage and Force stop allowed");
    }

    /** A MiraBex-family app keeps its control block while MiraBex protection is on. */
    static boolean keptByMiraBex(Context context, String packageName) {
        // Both conditions are needed: the package has to pass the prefix test, and the
        // protectMiraBexApps policy flag has to be on.
        return isMiraBexApp(packageName) && LocalPolicy.bool(context, "protectMiraBexApps");
    }

    /**
     * Resolves the current HOME activity and returns its package. Returns an empty string when
     * nothing resolves.
     */
    static String home(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolve = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolve != null && resolve.activityInfo != null ? resolve.activityInfo.packageName : "";
    }

    static String ime(Context context) {
        try {
            String current = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            // DEFAULT_INPUT_METHOD holds "package/service", so the part before the first slash is
            // the package. For example, "com.example.kb/.KbService" gives "com.example.kb". A null
            // setting or any error gives an empty string.
            return current == null ? "" : current.split("/")[0];
        } catch (Exception ignored) { return ""; }
    }

    /**
     * The rules. Format "kind:why" — "never:" is refused, "warn:" is a warning;
     * null means no restriction.
     */
    static String protection(Context context, String packageName) {
        // Checks run in order and the first match wins. Every "never" case is tested before any
        // "warn" case, so a package that is both a system app and in NEVER is refused, not just
        // warned about.
        if (MDM.equals(packageName)) return "never:MiraBex MDM itself";
        if (STORE.equals(packageName)) return "never:MiraBex Store";
        if (NEVER.contains(packageName)) return "never:Android needs this to work";
        if (packageName.equals(home(context))) return "never:the home screen app";
        if (packageName.equals(ime(context))) return "never:the keyboard in use";
        try {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // A dialer or SMS lookup that fails is skipped, so the remaining checks still run.
            if (telecom != null && packageName.equals(telecom.getDefaultDialerPackage()))
                return "warn:the phone/dialer app";
        } catch (Exception ignored) {}
        try {
            if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(context)))
                return "warn:the messages app";
        } catch (Exception ignored) {}
        if ("com.android.settings".equals(packageName))
            return "warn:Settings (you'd lose Wi-Fi and other settings screens)";
        // Never reached for MDM or STORE, because both returned "never" above. For other family
        // packages this becomes a warning only.
        if (isMiraBex(packageName)) return "warn:a MiraBex app";
        try {
            // A package that cannot be looked up falls through to null, which means no
            // restriction.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) return "warn:a system app";
        } catch (Exception ignored) {}
        return null;
    }

    /** Packages with a visible launcher icon; also recorded as seen. */
    static Set<String> launcherSet(Context context) {
        // Each package is added at most once. After the first visible launcher activity is found,
        // further activities of the same package are skipped.
        Set<String> launchers = new HashSet<>();
        PackageManager pm = context.getPackageManager();
        try {
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                    LAUNCHER_FLAGS);
            for (ResolveInfo resolve : activities) {
                ActivityInfo a = resolve.activityInfo;
                if (a == null || launchers.contains(a.packageName)) continue;
                if (launcherVisible(pm, a)) launchers.add(a.packageName);
            }
        } catch (Exception ignored) {}
        // The visible set is merged into the stored seen set on every call. This is why actInner
        // calls this method just before hiding an app.
        rememberSeen(context, launchers);
        return launchers;
    }

    static boolean launcherVisible(PackageManager pm, ActivityInfo a) {
        // If a lookup throws, the state stays at COMPONENT_ENABLED_STATE_DEFAULT, so AppFilterCore
        // decides from the manifest flags alone.
        int componentState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        try {
            componentState = pm.getComponentEnabledSetting(new ComponentName(a.packageName, a.name));
        } catch (Exception ignored) {}
        int packageState = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        try { packageState = pm.getApplicationEnabledSetting(a.packageName); } catch (Exception ignored) {}
        // When the ActivityInfo carries no ApplicationInfo, the app is treated as enabled.
        boolean usable = a.applicationInfo == null || a.applicationInfo.enabled;
        return AppFilterCore.launcherVisible(componentState, a.enabled, usable, packageState);
    }

    /** Merges the launcher-visible apps into the stored "drawer seen" set (format version 2). */
    static synchronized void rememberSeen(Context context, Set<String> launchers) {
        try {
            SharedPreferences p = prefs(context);
            // A stored version below 2 forces one write that stamps version 2, even when the
            // merged set is unchanged. After that, writes happen only when the set actually
            // changes.
            int ver = p.getInt("drawer_seen_v", 0);
            // The set from getStringSet is copied before it is compared or merged, because the set
            // SharedPreferences returns must not be modified.
            Set<String> before = new HashSet<>(p.getStringSet("drawer_seen", new HashSet<>()));
            Set<String> after = AppFilterCore.mergeSeen(before, ver, launchers);
            if (ver < 2 || !after.equals(before))
                p.edit().putStringSet("drawer_seen", after).putInt("drawer_seen_v", 2).commit();
        } catch (Exception ignored) {}
    }

    static Set<String> drawerSeen(Context context) {
        try {
            // Returns a copy, so callers can change it freely. Any error gives an empty set.
            return new HashSet<>(prefs(context).getStringSet("drawer_seen", new HashSet<>()));
        } catch (Exception ignored) { return new HashSet<>(); }
    }

    /** Whether the app is turned off, from its enabled flag and its enabled setting. */
    static boolean disabled(PackageManager pm, ApplicationInfo info) {
        int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        try { state = pm.getApplicationEnabledSetting(info.packageName); } catch (Exception ignored) {}
        // The enabled flag and the explicit enabled setting are handed to AppFilterCore together.
        // A failed lookup counts as the default state.
        return AppFilterCore.disabled(info.enabled, state);
    }

    /** The app list: launchable apps first, then by label. */
    static JSONArray list(Context context) {
        PackageManager pm = context.getPackageManager();
        DevicePolicyManager dpm = dpm(context);
        ComponentName admin = who(context);
        // Hidden, suspended and uninstall-blocked are only queried when this app is the device
        // owner. Otherwise they stay false.
        boolean owner = dpm.isDeviceOwnerApp(context.getPackageName());
        JSONArray out = new JSONArray();
        List<JSONObject> apps = new ArrayList<>();
        Set<String> launchers = launcherSet(context);
        Set<String> seen = drawerSeen(context);
        JSONArray allowed = LocalPolicy.allowedApps(context);
        Set<String> allowedSet = new HashSet<>();
        // Copied into a set so the per-package check below is a hash lookup.
        for (int i = 0; i < allowed.length(); i++) allowedSet.add(allowed.optString(i));
        JSONObject locks = Lock.all(context);
        for (PackageInfo pkg : pm.getInstalledPackages(PKG_FLAGS)) {
            ApplicationInfo info = null;
            boolean hidden = false, suspended = false, uninstallBlocked = false;
            try {
                info = pkg.applicationInfo;
                // Any exception while building one entry drops only that package, because the
                // catch sits inside the loop.
                if (info == null) continue;
                if (owner) {
                    try { hidden = dpm.isApplicationHidden(admin, pkg.packageName); } catch (Exception ignored) {}
                    try { suspended = dpm.isPackageSuspended(admin, pkg.packageName); } catch (Exception ignored) {}
                    try { uninstallBlocked = dpm.isUninstallBlocked(admin, pkg.packageName); } catch (Exception ignored) {}
                }
                // skip packages not installed for this user, unless they are hidden
                if ((info.flags & ApplicationInfo.FLAG_INSTALLED) == 0 && !hidden) continue;
                String packageName = pkg.packageName;
                String warn = protection(context, packageName);
                boolean system = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                boolean updatedSystemApp =
                        (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                boolean atLauncher = launchers.contains(pkg.packageName),
                        isDisabled = disabled(pm, info),
                        launchable = AppFilterCore.inDrawer(atLauncher, hidden, isDisabled, seen.contains(pkg.packageName));
                // A package that is only hidden lacks FLAG_INSTALLED, so it is never flagged as
                // having config, even if it declares one.
                boolean config = AppConfig.declares(info) && (info.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
                JSONObject lock = locks.optJSONObject(pkg.packageName);
                // ONE filter info drives both the tags and the filter list (in),
                // so they always agree
                AppFilterCore.Info f = new AppFilterCore.Info()
                        .sys(system).upd(updatedSystemApp).drawer(launchable).hid(hidden)
                        .dis(disabled(pm, info)).sus(suspended).lock(lock != null).cfg(config);
                JSONObject app = new JSONObject()
                        .put("pkg", pkg.packageName)
                        .put("label", AppFilterCore.label(pm.getApplicationLabel(info).toString(),
                                pkg.packageName))
                        .put("version", pkg.versionName == null ? "" : pkg.versionName)
                        .put("vc", pkg.getLongVersionCode())
                        .put("system", f.system())
                        .put("launchable", launchable)
                        .put("launcher", launchable)
                        .put("systemFlag", system)
                        .put("updatedSystemApp", updatedSystemApp)
                        .put("disabled", f.disabled)
                        .put("hidden", hidden)
                        .put("suspended", suspended)
                        .put("uninstallBlocked", uninstallBlocked)
                        .put("allowed", allowedSet.contains(pkg.packageName))
                        .put("mirabex", isMiraBex(pkg.packageName))
                        .put("config", config)
                        .put("in", new JSONArray(AppFilterCore.filters(f)))
                        .put("tags", new JSONArray(AppFilterCore.tags(f)));
                // Lock fields are added only for packages that appear in Lock.all. The mode text
                // is passed through Lock.modeLabel.
                if (lock != null) app.put("locked", true).put("lockMode", lock.optString("mode"))
                        .put("lockLabel", Lock.modeLabel(lock.optString("mode")))
                        .put("lockNote", lock.optString("note"));
                // Splits the protection string at the first colon. For example, "never:Android
                // needs this to work" gives key "never" and value "Android needs this to work". A
                // "warn:" string goes under "warn".
                if (warn != null) app.put(warn.startsWith("never") ? "never" : "warn",
                        warn.substring(warn.indexOf(':') + 1));
                apps.add(app);
            } catch (Exception ignored) {}
        }
        Collections.sort(apps, (a, b) -> {
            // The booleans are negated, so a launchable app (false after negation) sorts before a
            // non-launchable one (true). Apps in the same group are ordered by label, ignoring
            // case.
            int drawer = Boolean.compare(!a.optBoolean("launchable"), !b.optBoolean("launchable"));
            return drawer != 0 ? drawer : a.optString("label").compareToIgnoreCase(b.optString("label"));
        });
        for (JSONObject app : apps) out.put(app);
        return out;
    }

    /** App icons as data:image/png;base64, cached by package and version (at most 400, oldest out). */
    private static final Map<String, String> ICONS = new LinkedHashMap<String, String>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 400;
        }
    };

    static JSONObject icons(Context context, String csv, int px) throws Exception {
        JSONObject out = new JSONObject();
        // A null list gives an empty object. Names are comma-separated and trimmed, so "a, b" asks
        // for packages "a" and "b".
        if (csv == null) return out;
        PackageManager pm = context.getPackageManager();
        int n = 0;
        for (String pkg : csv.split(",")) {
            // Blank names are skipped without counting. Only the first 60 non-blank names are
            // rendered; the rest are passed over.
            if (pkg.trim().isEmpty() || ++n > 60) continue;
            try {
                PackageInfo info = pm.getPackageInfo(pkg.trim(), LAUNCHER_FLAGS);
                // version in the key: an upgraded app is a new entry, never a stale one
                String key = pkg.trim() + "@" + info.getLongVersionCode();
                String cached;
                synchronized (ICONS) { cached = ICONS.get(key); }
                if (cached == null) {
                    Drawable drawable = info.applicationInfo.loadIcon(pm);
                    // The icon is drawn stretched onto a square px by px ARGB bitmap and
                    // compressed to a lossless PNG. The bitmap is recycled once its bytes are in
                    // the stream.
                    Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, px, px);
                    drawable.draw(canvas);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                    bitmap.recycle();
                    cached = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
                    // Two threads that miss the cache at the same time may both render the icon.
                    // The later put simply overwrites the earlier one with an equal value.
                    synchronized (ICONS) { ICONS.put(key, cached); }
                }
                out.put(pkg.trim(), cached);
            } catch (Throwable ignored) {}    // Throwable: OOM must drop one icon, never kill the app
        }
        return out;
    }

    /** Act on one app; actions not made from the dashboard are marked for PhoneWins. */
    static String act(Context context, String packageName, String action, String by) throws Exception {
        // Marking happens only if actInner returned normally. A thrown refusal leaves PhoneWins
        // untouched.
        String report = actInner(context, packageName, action, by);
        if (!"dashboard".equals(by)) PhoneWins.mark(context, PhoneWinsCore.appTarget(packageName));
        return report;
    }

    private static String actInner(Context context, String packageName, String action, String by) throws Exception {
        // Lock and unlock are handled before the protection check below. A protected package only
        // reaches Lock.lock and Lock.unlock here.
        if ("lock".equals(action)) return Lock.lock(context, packageName, by);
        // unlock only lifts the lock; restore of a locked app lifts the lock and then unsuspends it
        if ("unlock".equals(action) || ("restore".equals(action) && Lock.isLocked(context, packageName))) {
            String done = Lock.unlock(context, packageName, by);
            if ("unlock".equals(action)) return done;
        }
        String warn = protection(context, packageName);
        // "never:" is six characters long, so substring(6) is just the reason. For example,
        // "never:the home screen app" gives "Protected: the home screen app".
        if (warn != null && warn.startsWith("never")) throw new Exception("Protected: " + warn.substring(6));
        DevicePolicyManager dpm = Policy.owner(context);
        ComponentName admin = who(context);
        // Throws for an unknown package. This happens after the owner check and before any policy
        // entry is touched.
        context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        if ("enable".equals(action)) return enableSystem(context, dpm, admin, packageName);
        // record the launcher apps as seen before one disappears from the launcher
        if ("hide".equals(action) || "remove".equals(action)) launcherSet(context);
        JSONObject policy = policy(context);
        JSONObject entry = policy.optJSONObject(packageName);
        // The package's existing entry is updated in place, so flags from earlier actions survive.
        // For example, a suspend keeps an earlier "hidden" value.
        if (entry == null) entry = new JSONObject();
        switch (action) {
            case "suspend":
            case "restore":
                boolean suspend = "suspend".equals(action);
                String[] rejected;
                try {
                    rejected = suspend(dpm, admin, new String[]{packageName}, suspend);
                } catch (Exception e) {
                    // Failing to suspend becomes a LockAskCore.Refused carrying the app label and
                    // the exception's class and message. Failing to restore rethrows the original
                    // exception.
                    if (suspend) throw new LockAskCore.Refused(label(context, packageName),
                            e.getClass().getSimpleName() + ": " + e.getMessage());
                    throw e;
                }
                // A non-empty rejected array means Android refused that package even though the
                // call did not throw.
                if (rejected != null && rejected.length > 0)
                    throw suspend ? new LockAskCore.Refused(label(context, packageName), "Android protects this app")
                            : new Exception("Android declined");
                entry.put("suspended", suspend);
                break;
            case "hide":
            case "unhide":
                boolean hide = "hide".equals(action);
                boolean applied = dpm.setApplicationHidden(admin, packageName, hide);
                // Only a failed hide is an error. An unhide that Android declines is still
                // recorded as not hidden.
                if (!applied && hide) throw new Exception("Android declined");
                entry.put("hidden", hide);
                // Unhiding also clears the "removed" mark that the remove action set.
                if (!hide) entry.remove("removed");
                break;
            case "remove":     // REMOVE also clears its persistent preferred activities and hides it
                try { dpm.clearPackagePersistentPreferredActivities(admin, packageName); } catch (Exception ignored) {}
                // A false return alone is not taken as failure. The app is also checked for
                // already being hidden, so removing a hidden app succeeds.
                if (!dpm.setApplicationHidden(admin, packageName, true)
                        && !dpm.isApplicationHidden(admin, packageName))
                    throw new Exception("Android declined");
                entry.put("hidden", true).put("removed", true);
                break;
            case "allow":
            case "disallow": {
                // drop the package from the allowed list, re-add it on allow
                JSONArray array = LocalPolicy.allowedApps(context);
                JSONArray kept = new JSONArray();
                for (int i = 0; i < array.length(); i++)
                    if (!array.optString(i).equals(packageName)) kept.put(array.optString(i));
                if ("allow".equals(action)) kept.put(packageName);
                LocalPolicy.setLocal(context, "allowedApps", kept);
                // Returns here, so allow and disallow never get the at/by stamp or a write to
                // app_policy.
                return action + " applied";
            }
            default: throw new Exception("Unknown app action");
        }
        // one stamp-and-save for the policy actions: when, by whom, then persist
        entry.put("at", LocalPolicy.now(context)).put("by", by);
        policy.put(packageName, entry);
        savePolicy(context, policy);
        return action + " applied";
    }

    /**
     * Turns a built-in app back on, then reads the live state and reports whether it
     * actually came on.
     */
    static String enableSystem(Context context, DevicePolicyManager dpm, ComponentName admin,
            String packageName) throws Exception {
        PackageManager pm = context.getPackageManager();
        // Uses PKG_FLAGS, so the package is found even while it is disabled or uninstalled for
        // this user.
        ApplicationInfo info = pm.getApplicationInfo(packageName, PKG_FLAGS);
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
            throw new Exception("Only built-in (system) apps can be turned on here");
        try {
            dpm.enableSystemApp(admin, packageName);
        } catch (Exception e) {
            // The exception's message is reported, or its class name when the message is null.
            throw new Exception("Android refused: " + (e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage()));
        }
        // The package is read again after the request, so the reply reflects Android's actual
        // state and not just that the call returned.
        if (disabled(pm, pm.getApplicationInfo(packageName, PKG_FLAGS)))
            return "Android accepted the request, but the app is still turned off (Android only lets "
                    + "MiraBex turn on apps that came switched off; one turned off in Settings can "
                    + "only be turned on there)";
        return "Turned on";
    }

    /** Returns the packages Android could not (un)suspend. */
    static String[] suspend(DevicePolicyManager dpm, ComponentName admin, String[] packages, boolean on) {
        // Delegates to the suspender hook. With the default hook, the result is Android's list of
        // packages that failed.
        return suspender.set(dpm, admin, packages, on);
    }

    /**
     * Falls back to the package name when the label cannot be loaded.
     */
    static String label(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(
                    pm.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES)));
        } catch (Exception ignored) { return packageName; }
    }

    static JSONObject policy(Context context) {
        // A missing or unparsable value gives an empty object, and the next savePolicy overwrites
        // the stored value.
        try { return new JSONObject(prefs(context).getString("app_policy", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    static void savePolicy(Context context, JSONObject policy) {
        prefs(context).edit().putString("app_policy", policy.toString()).commit();
    }

    /** Uninstall via PackageInstaller; the callback receives Android's result. */
    static String uninstall(Context context, String packageName, long id) throws Exception {
        String warn = protection(context, packageName);
        if (warn != null && warn.startsWith("never")) throw new Exception("Protected: " + warn.substring(6));
        // Restates the MDM and STORE refusal in its own words.
        if (MDM.equals(packageName) || STORE.equals(packageName))
            throw new Exception("MiraBex MDM and Store can't be uninstalled here");
        DevicePolicyManager dpm = Policy.owner(context);
        ComponentName admin = who(context);
        // Flags 0 means a package that is uninstalled for this user throws here. A built-in app
        // that has not been updated is refused.
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)
            throw new Exception("A built-in app can't be uninstalled. Hide or suspend it instead.");
        // An uninstall block is lifted only for isMiraBex packages. Any other blocked app stops
        // the call.
        if (dpm.isUninstallBlocked(admin, packageName)) {
            if (!isMiraBex(packageName)) throw new Exception("Uninstall is blocked for this app");
            dpm.setUninstallBlocked(admin, packageName, false);
        }
        // lifted for this one uninstall before submitting; ended again if the submit fails
        LocalPolicy.liftForOwnInstall(context);
        try {
            context.getPackageManager().getPackageInstaller().uninstall(
                    packageName, callback(context, id).getIntentSender());
        } catch (Exception e) { LocalPolicy.endOwnInstall(context); throw e; }
        // Only a negative id marks the package for PhoneWins.
        if (id < 0) PhoneWins.mark(context, PhoneWinsCore.appTarget(packageName));
        return "Uninstall submitted; awaiting Android result";
    }

    /**
     * Delegates to Policy.callback. The resulting PendingIntent's IntentSender receives the
     * outcome of the uninstall.
     */
    static PendingIntent callback(Context context, long id) {
        return Policy.callback(context, id);
    }

    /** Installs an APK from a content Uri through our own install session. */
    static String installFromUri(Context context, Uri uri, long id) throws Exception {
        // The result is discarded. Only what this call itself checks or throws applies.
        Policy.owner(context);
        Policy.ownInstall(context, id, session -> {
            long total = 0;
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                    OutputStream out = session.openWrite("local.apk", 0, -1)) {
                if (in == null) throw new Exception("Can't read the file");
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // The limit is 200 × 1024 × 1024 = 209,715,200 bytes. It is checked before
                    // each chunk is written, so the stream stops on the first chunk that would
                    // cross it.
                    if (total > 200L * 1024 * 1024) throw new Exception("APK over 200 MB");
                    out.write(buf, 0, n);
                }
                // fsync pushes the written bytes to storage before the stream closes.
                session.fsync(out);
            }
            // Fewer than 512 bytes read in total is rejected, which catches empty or clearly
            // truncated files. The check runs after the copy has finished.
            if (total < 512) throw new Exception("That file isn't an APK");   // sanity floor
        });
        return "Installing…";
    }

    /**
     * Protects the installed MiraBex apps: blocks their uninstall and their app controls
     * (clear storage / force stop). Per-app control locks are always kept.
     */
    static String protectMiraBex(Context context, boolean protect) {
        try {
            DevicePolicyManager dpm = Policy.owner(context);
            ComponentName admin = who(context);
            int count = 0;
            boolean changed = false;
            // The live list, the stored per-app locks and the installed family apps are all read
            // once, up front.
            List<String> locks = new ArrayList<>(dpm.getUserControlDisabledPackages(admin));
            List<String> kept = controlLocked(context);   // per-app locks survive unprotecting
            List<String> mirabex = installedMiraBex(context);
            for (String app : mirabex) {
                // Counts every installed family app, whether or not anything changed for it.
                count++;
                // The uninstall block is written only when its state differs from the one
                // requested.
                if (dpm.isUninstallBlocked(admin, app) != protect)
                    dpm.setUninstallBlocked(admin, app, protect);
                if (protect && !locks.contains(app)) { locks.add(app); changed = true; }
                // On unprotect, an app leaves the list only if it has no per-app lock of its own.
                // "changed" is set only when remove found the app.
                if (!protect && !kept.contains(app) && locks.remove(app)) changed = true;
            }
            // Re-adds every per-app control lock that is missing, whether protecting or
            // unprotecting.
            for (String app : kept)
                if (!locks.contains(app)) { locks.add(app); changed = true; }
            if (changed) dpm.setUserControlDisabledPackages(admin, locks);   // ONE write, whole list
            // Saved even when the list did not change, so the flag follows the last call.
            Policy.prefs(context).edit().putBoolean("browser_lock_controls", protect).commit();
            return protect ? count + " MiraBex app(s) protected" : "MiraBex apps unprotected";
        } catch (Exception e) {
            return "Android refused: " + e.getMessage();
        }
    }

    /** Sets or clears MiraBex Browser as the default browser, once per change. */
    static String defaultBrowser(Context context, boolean makeDefault) {
        try {
            // When the browser is missing, a request to set it only returns a note, and nothing is
            // recorded. A request to clear it returns an empty string.
            if (!Policy.browserInstalled(context))
                return makeDefault ? "MiraBex Browser isn't installed yet; applied when it is" : "";
            DevicePolicyManager dpm = Policy.owner(context);
            ComponentName admin = who(context);
            // The stored flag makes this one-shot: a request equal to the last applied state
            // returns an empty string without calling Android again.
            if (Policy.prefs(context).getBoolean("default_browser_applied", false) == makeDefault) return "";
            String result = Policy.browser(context, dpm, admin, new JSONObject()
                    .put("action", makeDefault ? "set_default_browser" : "clear_default_browser")
                    .put("config", new JSONObject()
                            .put("disallowSafeBoot", LocalPolicy.bool(context, "blockSafeBoot"))
                            .put("lockAppControls", LocalPolicy.bool(context, "protectMiraBexApps"))
                            .put("blockUninstall", LocalPolicy.bool(context, "protectMiraBexApps"))));
            // Recorded only after Policy.browser returned without throwing, so a failed attempt is
            // repeated on the next call.
            Policy.prefs(context).edit().putBoolean("default_browser_applied", makeDefault).commit();
            return result;
        } catch (Exception e) {
            return "Android refused: " + e.getMessage();
        }
    }

    /**
     * Suspends launcher apps that are not on the allowed list and unsuspends the ones it
     * suspended before that no longer need it (unless policy or a lock keeps them suspended).
     */
    static String enforceAllowList(Context context, boolean enforce) {
        try {
            DevicePolicyManager dpm = Policy.owner(context);
            ComponentName admin = who(context);
            PackageManager pm = context.getPackageManager();
            Set<String> previous = new HashSet<>(Arrays.asList(
                    prefs(context).getString("allowlist_suspended", "").split(",")));
            previous.remove("");
            JSONArray allowed = LocalPolicy.allowedApps(context);
            Set<String> allowedSet = new HashSet<>();
            for (int i = 0; i < allowed.length(); i++) allowedSet.add(allowed.optString(i));
            JSONObject policy = policy(context);
            Set<String> blocked = new HashSet<>();
            // With enforce false, nothing is blocked, so every app suspended by an earlier run
            // becomes a restore candidate.
            if (enforce) {
                for (ResolveInfo resolve : pm.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
                    String packageName = resolve.activityInfo.packageName;
                    String why = protection(context, packageName);
                    // Only launcher apps qualify. They must not be on the allowed list, must not
                    // be isMiraBex, and must have no protection or exactly the system-app
                    // warning. The dialer, messages app, Settings and the home screen are never
                    // blocked here.
                    if (!allowedSet.contains(packageName) && !isMiraBex(packageName)
                            && (why == null || "warn:a system app".equals(why)))
                        blocked.add(packageName);
                }
            }
            List<String> toSuspend = new ArrayList<>();
            List<String> toRestore = new ArrayList<>();
            for (String packageName : blocked)
                if (!previous.contains(packageName)) toSuspend.add(packageName);
            for (String packageName : previous) {
                if (blocked.contains(packageName)) continue;
                JSONObject entry = policy.optJSONObject(packageName);
                // still suspended by its own policy or a lock
                if ((entry != null && entry.optBoolean("suspended")) || Lock.isLocked(context, packageName)) continue;
                toRestore.add(packageName);
            }
            if (!toSuspend.isEmpty())
                dpm.setPackagesSuspended(admin, toSuspend.toArray(new String[0]), true);
            if (!toRestore.isEmpty())
                dpm.setPackagesSuspended(admin, toRestore.toArray(new String[0]), false);
            // Stores this run's blocked set as comma-separated text, and the next run compares
            // against it.
            prefs(context).edit().putString("allowlist_suspended", String.join(",", blocked)).commit();
            return enforce ? blocked.size() + " app(s) blocked by the allowed list" : "";
        } catch (Exception e) {
            return "Android refused: " + e.getMessage();
        }
    }

    /** Re-applies saved per-app hidden/suspended state, the locks, and the app-control locks. */
    static void reapply(Context context) {
        try {
            DevicePolicyManager dpm = Policy.owner(context);
            ComponentName admin = who(context);
            JSONObject policy = policy(context);
            Iterator<String> keys = policy.keys();
            while (keys.hasNext()) {
                String packageName = keys.next();
                JSONObject wanted = policy.optJSONObject(packageName);
                // Entries that are not JSON objects are skipped.
                if (wanted == null) continue;
                // locked apps are re-applied by Lock
                if (Lock.isLocked(context, packageName)) continue;
                try {
                    // Throws for packages no longer present. The catch below skips them, and the
                    // loop goes on to the next package.
                    context.getPackageManager().getApplicationInfo(packageName,
                            PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    try {
                        // hidden reconciled only when the policy records it
                        if (wanted.has("hidden") && dpm.isApplicationHidden(admin, packageName)
                                != wanted.optBoolean("hidden"))
                            dpm.setApplicationHidden(admin, packageName, wanted.optBoolean("hidden"));
                    } catch (Exception ignored) {}
                    // Written only when Android's current state differs from the recorded one, and
                    // only for keys the entry actually has.
                    if (wanted.has("suspended") && dpm.isPackageSuspended(admin, packageName)
                            != wanted.optBoolean("suspended"))
                        dpm.setPackagesSuspended(admin, new String[]{packageName}, wanted.optBoolean("suspended"));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        // Runs even if the per-app loop above failed as a whole.
        Lock.reapply(context);
        // Re-add the control-locked apps that are still installed, in one write.
        try {
            List<String> locked = controlLocked(context);
            if (!locked.isEmpty()) {
                DevicePolicyManager dpm = Policy.owner(context);
                ComponentName admin = who(context);
                List<String> blocked = new ArrayList<>(dpm.getUserControlDisabledPackages(admin));
                PackageManager pm = context.getPackageManager();
                boolean changed = false;
                for (String packageName : locked) {
                    boolean installed;
                    try {
                        // Flags 0: a package that is uninstalled for this user counts as not
                        // installed and is not re-added.
                        pm.getApplicationInfo(packageName, 0);
                        installed = true;
                    } catch (Exception notInstalled) {
                        installed = false;
                    }
                    if (installed && !blocked.contains(packageName)) {
                        blocked.add(packageName);
                        changed = true;
                    }
                }
                // Written once, and only when at least one package was added. Packages already on
                // Android's list are left as they are.
                if (changed) dpm.setUserControlDisabledPackages(admin, blocked);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The single method takes the packages and the requested state, and returns the packages that
     * could not be changed.
     */
    interface Suspender {
        String[] set(DevicePolicyManager dpm, ComponentName admin, String[] packages, boolean on);
    }
}
