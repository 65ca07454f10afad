/*
 * Keeps a catalogue of device-owner settings, stores each one's value and timestamp as JSON in
 * SharedPreferences, and pushes them onto Android through DevicePolicyManager. Phone edits go
 * through setLocal, which stamps a time newer than the stored one, marks the key pending and runs
 * applyAll. Server snapshots go through fromServer, where pending keys survive unless listed for
 * clearing and a strictly newer local timestamp beats the server. applyAll walks DEFS, turning
 * each into user restrictions or a direct policy call, and gathers refusal notes. An own-install
 * lift clears install restrictions for three minutes; applyAll leaves them off meanwhile, and
 * enforceQuick ends an expired lift by re-running applyAll.
 */
package net.mirabex.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** The enforced settings model: each setting carries a value and the time it was last set,
 *  and a pending list guards unsynced phone edits. */
final class LocalPolicy {

    private LocalPolicy() {}

    /**
     * One catalogue entry: key is the stored setting name, minSdk gates support, def is the value
     * used while nothing is stored, and group, label, help and warn are display text.
     */
    static final class Def {
        final String key, group, label, help, warn;
        final int minSdk;
        final boolean def;
        /**
         * Android user restriction names; when present applyAll sets every one of them, while
         * actual reads back only the first. An entry with none is enforced only through a matching
         * case in applyAll's switch.
         */
        final String[] ur;
        Def(String key, String group, int minSdk, boolean def, String label, String help, String warn, String... r) {
            this.key = key; this.group = group; this.minSdk = minSdk; this.def = def; this.label = label;
            this.help = help; this.warn = warn; this.ur = r;
        }
    }

    /**
     * applyAll and actual both walk this array in order, so a new entry needs either restriction
     * names or a case in their switches.
     */
    static final Def[] DEFS = {
        new Def("blockFactoryReset", "Protection", 21, true, "Block factory reset",
            "Nobody can reset the phone from Settings. A hardware/recovery reset can't be blocked by any app.", null, "no_factory_reset"),
        new Def("blockSafeBoot", "Protection", 23, true, "Block safe mode",
            "Safe mode would start the phone without MiraBex.", null, "no_safe_boot"),
        new Def("protectMiraBexApps", "Protection", 24, true, "Protect MiraBex apps",
            "Every MiraBex app (Browser, Store, Tracker, Launcher, Admin, Remote, Connect, Files, PDF, Gallery and new ones) "
            + "can't be uninstalled, force-stopped or cleared. The dashboard can still uninstall them.", null),
        new Def("blockUsbDebugging", "Protection", 21, false, "Block USB debugging",
            "USB and wireless debugging are switched off; if someone turns them on, MiraBex turns them off again within about a minute. Developer options stay usable.",
            "The web installer (USB) can't reach this phone while this is on."),
        new Def("blockDebugging", "Protection", 21, false, "Block Developer options",
            "Developer options can't be opened. Android also turns USB debugging off and keeps it off with it; that part can't be separated.",
            "The web installer (USB) can't reach this phone while this is on.", "no_debugging_features"),
        new Def("blockUsbFileTransfer", "Protection", 21, false, "Block USB file transfer",
            "Files can't be copied to or from a computer over USB.", null, "no_usb_file_transfer"),
        new Def("blockAddUser", "Protection", 21, false, "Block adding users",
            "No new users, guests or work profiles.", null, "no_add_user", "no_user_switch", "no_add_managed_profile"),
        new Def("blockAddAccounts", "Protection", 21, false, "Block adding accounts",
            "No Google or other accounts can be added or removed.", null, "no_modify_accounts"),
        new Def("blockNetworkReset", "Protection", 23, false, "Block network reset",
            "Settings can't reset Wi-Fi, mobile and Bluetooth settings.", null, "no_network_reset"),
        new Def("blockUnknownApps", "Apps", 29, false, "Block unknown apps",
            "Apps can't be installed from files or other app stores. MiraBex still installs.", null,
            "no_install_unknown_sources", "no_install_unknown_sources_globally"),
        new Def("blockInstallApps", "Apps", 21, false, "Block all app installs",
            "No installs at all, Play Store included. MiraBex still installs.", null, "no_install_apps"),
        new Def("blockUninstallApps", "Apps", 21, false, "Block uninstalling apps",
            "The user can't uninstall any app.", null, "no_uninstall_apps"),
        new Def("blockAppsControl", "Apps", 21, false, "Lock app settings",
            "Clear data, force stop and disable are locked for every app in Settings.", null, "no_control_apps"),
        new Def("allowOnlyListedApps", "Apps", 24, false, "Allow only listed apps",
            "Every app not on the allowed list is blocked (greyed out). Phone, messages and Settings stay usable.", null),
        new Def("mirabexDefaultBrowser", "Apps", 24, false, "MiraBex Browser is the default",
            "All web links open in MiraBex Browser. Locking the choice in Settings needs Android 14.", null),
        new Def("blockCamera", "Device", 21, false, "Block camera",
            "The camera can't be used by any app.", null),
        new Def("blockScreenCapture", "Device", 21, false, "Block screenshots",
            "Screenshots and screen recording are blocked.", null),
        new Def("blockStatusBar", "Device", 23, false, "Block status bar",
            "Notifications and quick settings can't be pulled down. Android refuses this while a screen lock PIN is set.", null),
        new Def("disableLockScreen", "Device", 23, false, "Turn off the lock screen",
            "No swipe or lock screen. Android refuses this while a screen lock PIN is set.", null),
        new Def("blockWifiConfig", "Network", 21, false, "Lock Wi-Fi settings",
            "Wi-Fi networks can't be added or changed.", null, "no_config_wifi"),
        new Def("blockTethering", "Network", 21, false, "Block hotspot & tethering",
            "No Wi-Fi hotspot, USB or Bluetooth tethering.", null, "no_config_tethering"),
        new Def("blockBluetooth", "Network", 26, false, "Block Bluetooth",
            "Bluetooth is off and can't be turned on.", null, "no_bluetooth"),
        new Def("blockBluetoothConfig", "Network", 21, false, "Lock Bluetooth settings",
            "No new Bluetooth pairing or changes.", null, "no_config_bluetooth"),
        new Def("blockMobileNetworkConfig", "Network", 21, false, "Lock mobile network settings",
            "Mobile data and APN settings can't be changed.", null, "no_config_mobile_networks"),
        new Def("blockVpnConfig", "Network", 21, false, "Lock VPN settings",
            "VPNs can't be added or changed.", null, "no_config_vpn"),
        new Def("forceTrackerLocation", "Device", 30, true, "Force Tracker location (grant + keep Location on)",
            "When the verified Tracker app is installed, grant all-the-time location, turn Location on and lock the device Location switch. Other apps keep their own permission choices.", null),
        new Def("blockLocationConfig", "Device", 28, false, "Lock location setting",
            "Location can't be turned on or off.", null, "no_config_location"),
        new Def("blockDateTime", "Device", 28, false, "Lock date & time",
            "Date, time and time zone can't be changed.", null, "no_config_date_time"),
        new Def("blockSdCard", "Device", 21, false, "Block SD card & USB storage",
            "External storage can't be mounted.", null, "no_physical_media"),
        new Def("blockDefaultAppsConfig", "Apps", 34, false, "Lock default apps",
            "The user can't change default apps (browser, phone, SMS).", null, "disallow_config_default_apps"),
        new Def("blockPrivateSpace", "Protection", 35, false, "Block private space",
            "No hidden private space.", null, "no_add_private_profile"),
    };

    /** Restrictions cleared while the app installs its own packages. */
    static final String[] OWN_INSTALL_LIFTS = {"no_install_apps", "no_uninstall_apps",
        "no_install_unknown_sources", "no_install_unknown_sources_globally"};

    /**
     * Linear search; null means unknown, which setLocal and fromServer use to reject keys, so
     * "allowedApps" (not in DEFS) is special-cased there.
     */
    static Def def(String key) {
        for (Def d : DEFS) if (d.key.equals(key)) return d;
        return null;
    }

    /**
     * Compared against the running platform level, e.g. blockPrivateSpace (35) is unsupported on
     * API 34.
     */
    static boolean supported(Def d) {
        return Build.VERSION.SDK_INT >= d.minSdk;
    }

    /**
     * Levels not listed fall back to the raw number, e.g. 24 gives "API 24".
     */
    static String sdkName(int sdk) {
        switch (sdk) {
            case 26: return "Android 8";
            case 28: return "Android 9";
            case 29: return "Android 10";
            case 30: return "Android 11";
            case 31: return "Android 12";
            case 33: return "Android 13";
            case 34: return "Android 14";
            case 35: return "Android 15";
            default: return "API " + sdk;
        }
    }

    /**
     * Same string as the restriction name of the blockPrivateSpace entry.
     */
    static final String PRIVATE_PROFILE = "no_add_private_profile";

    // ---------------------------------------------------------------- model

    static SharedPreferences prefs(Context c) {
        // One store holds lp_values, lp_pending, lp_notes, lp_migrated, own_install_until,
        // clock_offset and the legacy mdm_* keys.
        return c.getSharedPreferences("mirabex", Context.MODE_PRIVATE);
    }

    /**
     * Adds the stored clock_offset (milliseconds, 0 when absent) to the wall clock; setting
     * timestamps use this, while the own-install deadline uses the plain clock.
     */
    static long now(Context c) {
        return System.currentTimeMillis() + prefs(c).getLong("clock_offset", 0);
    }

    /** {key: {v, at, src}} */
    static synchronized JSONObject values(Context c) {
        // Parses afresh on every call, so callers edit a private object and must save it;
        // unreadable JSON yields an empty object, which the next save writes back.
        try { return new JSONObject(prefs(c).getString("lp_values", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Maps key to the timestamp of a phone edit the server has not yet confirmed.
     */
    static synchronized JSONObject pending(Context c) {
        try { return new JSONObject(prefs(c).getString("lp_pending", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Both JSON strings go into one synchronous commit so values and pending stay consistent; all
     * callers are synchronized on the class.
     */
    private static void save(Context c, JSONObject values, JSONObject pending) {
        prefs(c).edit().putString("lp_values", values.toString())
            .putString("lp_pending", pending.toString()).commit();
    }

    /** One-time translation of the old flat prefs; browser lock controls turned off become protectMiraBexApps=false. */
    static synchronized void migrate(Context c) {
        // The flag is checked first so translation runs once, and the catch below also sets it so
        // a broken legacy store is not retried on every start.
        SharedPreferences p = prefs(c);
        if (p.getBoolean("lp_migrated", false)) return;
        try {
            JSONObject vals = values(c);
            JSONObject oldSettings = new JSONObject(p.getString("mdm_settings", "{}"));
            JSONObject oldSrc = new JSONObject(p.getString("mdm_source", "{}"));
            for (String k : new String[] {"blockDebugging", "blockUsbFileTransfer", "blockAddUser"}) {
                // Skips keys absent from the old settings, whose old source was "default" or
                // missing, or that already have a new value; migrated values get at=1 so any real
                // server timestamp wins.
                if (!oldSettings.has(k) || "default".equals(oldSrc.optString(k, "default")) || vals.has(k)) continue;
                vals.put(k, new JSONObject().put("v", oldSettings.optBoolean(k)).put("at", 1));
            }
            JSONObject oldPending = new JSONObject(p.getString("mdm_pending", "{}"));
            JSONObject pend = pending(c);
            // All old pending edits share one changedAt, falling back to the current corrected
            // time.
            long at = oldPending.optLong("changedAt", now(c));
            for (String k : new String[] {"blockDebugging", "blockUsbFileTransfer", "blockAddUser"}) {
                if (!oldPending.has(k)) continue;
                // An old pending edit overrides the old setting value and is marked pending again
                // with the same time.
                vals.put(k, new JSONObject().put("v", oldPending.optBoolean(k)).put("at", at));
                pend.put(k, at);
            }
            // Reads the separate Policy store; browser_lock_controls counts as on when absent, so
            // only an explicit false is carried over.
            if (!Policy.prefs(c).getBoolean("browser_lock_controls", true) && !vals.has("protectMiraBexApps")) {
                vals.put("protectMiraBexApps", new JSONObject().put("v", false).put("at", 1));
            }
            save(c, vals, pend);
            // Only mdm_pending is removed; mdm_settings and mdm_source stay in the store.
            p.edit().remove("mdm_pending").putBoolean("lp_migrated", true).commit();
        } catch (Exception e) {
            p.edit().putBoolean("lp_migrated", true).commit();
        }
    }

    /**
     * A stored value wins, else the catalogue default, e.g. an untouched blockFactoryReset reads
     * true; an unknown key without a value reads false.
     */
    static boolean bool(Context c, String key) {
        JSONObject e = values(c).optJSONObject(key);
        Def d = def(key);
        if (e != null && e.has("v")) return e.optBoolean("v");
        return d != null && d.def;
    }

    /**
     * The allowed list lives outside DEFS; a missing entry or a non-array value gives an empty
     * array.
     */
    static JSONArray allowedApps(Context c) {
        JSONObject e = values(c).optJSONObject("allowedApps");
        JSONArray a = e == null ? null : e.optJSONArray("v");
        return a == null ? new JSONArray() : a;
    }

    /**
     * Any stored entry counts, whatever its source.
     */
    static boolean isSet(Context c, String key) {
        return values(c).has(key);
    }

    /** A phone-side edit: stored with a newer timestamp and marked pending, then enforced. */
    static synchronized String setLocal(Context c, String key, Object value) throws Exception {
        // allowedApps is the only key accepted without a catalogue entry.
        if (!"allowedApps".equals(key) && def(key) == null) throw new Exception("Unknown setting");
        JSONObject vals = values(c);
        JSONObject pend = pending(c);
        // The new time is at least one past the stored one, e.g. stored at=5000 with now=4000
        // gives 5001, so the edit always outranks what it replaces.
        long at = Math.max(now(c), vals.optJSONObject(key) == null ? 0 : vals.optJSONObject(key).optLong("at") + 1);
        vals.put(key, new JSONObject().put("v", value).put("at", at).put("src", "phone"));
        // Pending records the same time as the value.
        pend.put(key, at);
        save(c, vals, pend);
        // Enforces every setting, not just this one, and returns this key's note or "" when there
        // is none.
        return applyAll(c).optString(key, "");
    }

    /** Server snapshot: per key the newer value wins against the local one and records its source;
     *  keys with source "default" are skipped, pending keys are kept unless listed in clearPending. */
    static synchronized void fromServer(Context c, JSONObject values, JSONObject sources,
            JSONObject changedAt, long changedAtAll, Set<String> clearPending) {
        // A null snapshot changes nothing.
        if (values == null) return;
        try {
            JSONObject vals = values(c);
            JSONObject pend = pending(c);
            Iterator<String> it = values.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (!"allowedApps".equals(key) && def(key) == null) continue;
                String src = sources == null ? "" : sources.optString(key, "");
                // Keys the server reports as "default" leave the local entry untouched.
                if ("default".equals(src)) continue;
                // A per-key time takes precedence over the snapshot-wide changedAtAll.
                long at = changedAt != null && changedAt.has(key) ? changedAt.optLong(key) : changedAtAll;
                JSONObject local = vals.optJSONObject(key);
                if (pend.has(key)) {
                    // A pending phone edit is only dropped when the server lists it for clearing
                    if (clearPending == null || !clearPending.contains(key)) continue;
                    pend.remove(key);
                }
                Object sv = values.get(key);
                // Only a strictly newer local time keeps the local value; equal times let the
                // server win, e.g. local 2000 against server 1500 is kept even after its pending
                // mark was cleared.
                if (local != null && local.optLong("at") > at && !pend.has(key)) continue; // local value is newer
                // The time is floored to 1 so a snapshot time of 0 still stores a positive stamp;
                // an empty source is recorded as "server".
                vals.put(key, new JSONObject().put("v", sv).put("at", Math.max(at, 1)).put("src",
                        src.isEmpty() ? "server" : src));
            }
            // Saving only at the end means an exception anywhere in the loop leaves both stored
            // objects unchanged.
            save(c, vals, pend);
        } catch (Exception ignored) {}
    }

    /** Phone-side application of one server override: value, timestamp, confirmed (clears pending). */
    static synchronized void setFromServer(Context c, String key, Object value) {
        try {
            JSONObject vals = values(c);
            JSONObject pend = pending(c);
            // Same bump as setLocal, so this value outranks the stored one; it is not enforced
            // here, so applyAll has to run afterwards.
            long at = Math.max(now(c), vals.optJSONObject(key) == null ? 0 : vals.optJSONObject(key).optLong("at") + 1);
            vals.put(key, new JSONObject().put("v", value).put("at", at).put("src", "server"));
            pend.remove(key);
            save(c, vals, pend);
        } catch (Exception ignored) {}
    }

    // ---------------------------------------------------------------- enforcement

    static DevicePolicyManager dpm(Context c) {
        return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The admin component named in every DevicePolicyManager call below.
     */
    static ComponentName who(Context c) {
        return new ComponentName(c, MiraBexAdminReceiver.class);
    }

    /** Enforce every set key; failures are collected with the reason (e.g. status bar while a PIN is set). */
    static synchronized JSONObject applyAll(Context c) {
        // Maps setting key to a human-readable failure or status message.
        JSONObject notes = new JSONObject();
        DevicePolicyManager dpm = dpm(c);
        // Without device ownership nothing is enforced and the empty notes are returned without
        // touching lp_notes.
        if (!dpm.isDeviceOwnerApp(c.getPackageName())) return notes;
        ComponentName who = who(c);
        UserManager um = (UserManager) c.getSystemService(Context.USER_SERVICE);

        for (Def d : DEFS) {
            if (!supported(d)) continue;
            // Location config is always evaluated: a trusted Tracker with forceTrackerLocation also locks it.
            if (!isSet(c, d.key) && !d.def && !"blockLocationConfig".equals(d.key)) continue;
            boolean v = bool(c, d.key);
            // The location lock is on if set directly or forced by the Tracker conditions together
            // with forceTrackerLocation.
            if ("blockLocationConfig".equals(d.key))
                v = v || (TrackerLocation.installed(c) && TrackerLocation.trusted(c)
                    && bool(c, "forceTrackerLocation"));
            try {
                if (d.ur.length > 0) {
                    for (String r : d.ur) {
                        // While an own-install lift is active, the lifted restrictions are not re-added
                        if (v && ownInstallLifted(c, r)) continue;
                        // Compares with the current state so unchanged restrictions are not
                        // rewritten.
                        if (um.hasUserRestriction(r) != v) {
                            if (v) dpm.addUserRestriction(who, r);
                            else dpm.clearUserRestriction(who, r);
                        }
                    }
                } else switch (d.key) {
                    case "blockCamera":
                        if (dpm.getCameraDisabled(who) != v) dpm.setCameraDisabled(who, v);
                        break;
                    case "blockScreenCapture":
                        if (dpm.getScreenCaptureDisabled(who) != v) dpm.setScreenCaptureDisabled(who, v);
                        break;
                    case "blockStatusBar":
                        // A false return means Android refused; a refusal is only noted when
                        // enabling.
                        if (!dpm.setStatusBarDisabled(who, v) && v) notes.put(d.key, "Android refused (a screen lock PIN is set?)");
                        break;
                    case "disableLockScreen":
                        if (!dpm.setKeyguardDisabled(who, v) && v) notes.put(d.key, "Android refused (a screen lock PIN is set?)");
                        break;
                    case "blockUsbDebugging":
                        // Only acts when the value is true; switching the setting off does not
                        // turn debugging back on.
                        if (v) { String enforceNote = enforceAdbOff(c); if (enforceNote != null) notes.put(d.key, enforceNote); }
                        break;
                    case "protectMiraBexApps":
                        // With org.json a null result removes the key, so only a returned message
                        // becomes a note.
                        notes.put(d.key, Apps.protectMiraBex(c, v));
                        break;
                    case "mirabexDefaultBrowser":
                        notes.put(d.key, Apps.defaultBrowser(c, v));
                        break;
                    case "allowOnlyListedApps":
                        notes.put(d.key, Apps.enforceAllowList(c, v));
                        break;
                }
            } catch (Exception e) {
                // Each setting has its own catch so one refusal does not stop the rest of the
                // loop.
                try { notes.put(d.key, "Android refused: " + e.getMessage()); } catch (Exception ignored) {}
            }
        }
        try {
            // The support messages shown by Settings follow the install and uninstall toggles,
            // falling back to a generic line when neither is on.
            boolean install = bool(c, "blockInstallApps") || bool(c, "blockUnknownApps");
            boolean uninstall = bool(c, "blockUninstallApps");
            String msg = install && uninstall ? "Installing and uninstalling apps is not allowed on this phone."
                : install ? "Installations are not allowed on this phone."
                : uninstall ? "Uninstalling apps is not allowed on this phone." : "This is managed by MiraBex.";
            dpm.setShortSupportMessage(who, msg);
            dpm.setLongSupportMessage(who, "This phone is managed with MiraBex MDM. " + msg);
        } catch (Exception ignored) {}
        // Notes are stored only when non-empty, so a fully successful pass leaves earlier notes in
        // place.
        try { if (notes.length() > 0) prefs(c).edit().putString("lp_notes", notes.toString()).commit(); } catch (Exception ignored) {}
        return notes;
    }

    /** Switches USB and wireless debugging off: null on success or when not device owner, else the reason. */
    static String enforceAdbOff(Context c) {
        try {
            DevicePolicyManager dpm = dpm(c);
            // Not being device owner counts as success here.
            if (!dpm.isDeviceOwnerApp(c.getPackageName())) return null;
            ComponentName who = who(c);
            // Writes only when debugging is currently on.
            if (adbOn(c)) dpm.setGlobalSetting(who, Settings.Global.ADB_ENABLED, "0");
            try {
                // Wireless debugging has its own setting; failures to read or write it are ignored
                // so the USB result is still reported.
                if (Settings.Global.getInt(c.getContentResolver(), "adb_wifi_enabled", 0) == 1)
                    dpm.setGlobalSetting(who, "adb_wifi_enabled", "0");
            } catch (Exception ignored) {}
            // Re-reads the setting to report whether the write actually took effect.
            return adbOn(c) ? "Android didn't let MiraBex switch USB debugging off on this phone; use Block Developer options instead" : null;
        } catch (Exception e) {
            return "Android refused: " + e.getMessage() + " (use Block Developer options instead)";
        }
    }

    static boolean adbOn(Context c) {
        // An unreadable setting counts as off.
        try { return Settings.Global.getInt(c.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1; }
        catch (Exception e) { return false; }
    }

    /** Quick checks: USB debugging kept off and an expired own-install lift ended. */
    static void enforceQuick(Context c) {
        // Only rewrites when the setting is on and debugging has come back on.
        if (bool(c, "blockUsbDebugging") && adbOn(c)) enforceAdbOff(c);
        // An expired own-install lift re-applies the restrictions.
        long lastUntil = prefs(c).getLong("own_install_until", 0);
        // Uses the plain clock like the deadline itself; the deadline is removed before applyAll
        // runs, and the lastUntil > 0 check then stops the lift being ended twice.
        if (lastUntil > 0 && !OwnInstallCore.liftActive(System.currentTimeMillis(), lastUntil)) endOwnInstall(c);
    }

    /** Clears the install restrictions for the app's own installs and records until when (3 minutes). */
    static void liftForOwnInstall(Context c) {
        // Each restriction is cleared in its own try so one failure does not stop the others;
        // device ownership is not checked first.
        try {
            DevicePolicyManager dpm = dpm(c);
            ComponentName who = who(c);
            for (String r : OWN_INSTALL_LIFTS) {
                try { dpm.clearUserRestriction(who, r); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        // LIFT_WINDOW_MS is three minutes from the plain clock, written even if clearing failed; the
        // restrictions stay off until enforceQuick finds the deadline passed.
        prefs(c).edit().putLong("own_install_until", System.currentTimeMillis() + OwnInstallCore.LIFT_WINDOW_MS).commit();
    }

    static void endOwnInstall(Context c) {
        // The deadline goes first so the applyAll below re-adds the install restrictions.
        prefs(c).edit().remove("own_install_until").commit();
        applyAll(c);
    }

    /** True only while a fresh own-install lift is active and the key is one it cleared. */
    static boolean ownInstallLifted(Context c, String restriction) {
        // OwnInstallCore decides from the plain clock and the stored deadline whether the lift
        // still holds.
        if (!OwnInstallCore.liftActive(System.currentTimeMillis(),
                prefs(c).getLong("own_install_until", 0))) return false;
        for (String r : OWN_INSTALL_LIFTS) if (r.equals(restriction)) return true;
        return false;
    }

    /** Current enforced state per toggle: JSONObject.NULL where this Android version doesn't support it,
     *  the stored value where the state can't be read back. */
    static JSONObject actual(Context c) {
        JSONObject out = new JSONObject();
        try {
            DevicePolicyManager dpm = dpm(c);
            ComponentName who = who(c);
            UserManager um = (UserManager) c.getSystemService(Context.USER_SERVICE);
            boolean owner = dpm.isDeviceOwnerApp(c.getPackageName());
            for (Def d : DEFS) {
                // Unsupported settings report JSONObject.NULL rather than false.
                if (!supported(d)) { out.put(d.key, JSONObject.NULL); continue; }
                if (d.ur.length > 0) {
                    // Only the first restriction is read, e.g. blockAddUser reports no_add_user
                    // alone; this is read without checking device ownership.
                    out.put(d.key, um.hasUserRestriction(d.ur[0]));
                } else switch (d.key) {
                    case "blockCamera": out.put(d.key, owner && dpm.getCameraDisabled(who)); break;
                    case "blockScreenCapture": out.put(d.key, owner && dpm.getScreenCaptureDisabled(who)); break;
                    // Reports true whenever debugging is off, whatever the stored setting.
                    case "blockUsbDebugging": out.put(d.key, !adbOn(c)); break;
                    // Settings without a readable state report the stored value or catalogue
                    // default.
                    default: out.put(d.key, bool(c, d.key));
                }
            }
        } catch (Exception ignored) {}
        // An exception stops filling, so the result may list only the entries before the failure.
        return out;
    }
}
