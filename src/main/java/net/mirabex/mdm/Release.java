/*
 * Carries out giving up device management on the Android side. run takes the shared lock and skips
 * the work when the app is already released and no longer owner. Otherwise it hands ReleaseCore a
 * Steps object whose methods call undo, report, clearOwner, stopEverything and showFinal here.
 * State shared with other code lives in SyncJob's preferences under the released, released_at,
 * released_by and released_message keys, which released, lastMessage, reprovisioned and
 * ReleasedActivity read back. setQuiet disables or restores the app's own components, and
 * reprovisioned reverses a release when the app becomes device owner again.
 */
package net.mirabex.mdm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// "Give up management": lifts what MDM set, reports the result, then clears the
// device owner and latches the released state.
//
// The pure decisions (confirmation gate, result message, and the ORDER of the
// Android calls) live in ReleaseCore; this class supplies the Android steps.
final class Release {
    private Release() {}

    // Own components silenced on release. PlayLinkBlock stays disabled even when
    // the others are switched back on.
    static final String[] QUIET = {
            ".BootReceiver", ".BrowserRecoveryReceiver", ".InstallResultReceiver",
            ".LocalProvider", ".EnrollProvider", ".LockWatchService", ".LockVpnService",
            ".SyncJob", ".PlayLinkBlock"};

    // User restrictions cleared unconditionally on release, whether or not they
    // are reported as set.
    static final String[] KNOWN = {
            "no_factory_reset", "no_safe_boot", "no_debugging_features", "no_usb_file_transfer",
            "no_add_user", "no_user_switch", "no_remove_user", "no_modify_accounts", "no_network_reset",
            "no_install_unknown_sources", "no_install_unknown_sources_globally", "no_install_apps",
            "no_uninstall_apps", "no_control_apps", "no_config_wifi", "no_config_tethering",
            "no_bluetooth", "no_config_bluetooth", "no_config_mobile_networks", "no_config_vpn",
            "no_config_location", "no_config_date_time", "no_physical_media",
            "disallow_config_default_apps"};

    /**
     * Reads the latch written by markReleased; it is false when the key has never been written, so
     * a fresh install counts as not released.
     */
    static boolean released(Context c) {
        return SyncJob.prefs(c).getBoolean("released", false);
    }

    /**
     * Returns the message stored by showFinal, or an empty string when none is stored;
     * reprovisioned removes it again.
     */
    static String lastMessage(Context c) {
        return SyncJob.prefs(c).getString("released_message", "");
    }

    static DevicePolicyManager dpm(Context c) {
        return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * The admin component that every DevicePolicyManager call in this class passes as the caller.
     */
    static ComponentName who(Context c) {
        return new ComponentName(c, MiraBexAdminReceiver.class);
    }

    // Serialized against other jobs through SyncJob.LOCK.
    static String run(Context c, final long cmdId, String by) {
        synchronized (SyncJob.LOCK) {
            // Short-circuits only when the latch is set and the platform no longer lists this
            // package as device owner; a set latch while the app is still owner runs the whole
            // sequence again.
            if (released(c) && !dpm(c).isDeviceOwnerApp(c.getPackageName())) {
                return "Already released";
            }
            // Anonymous classes can capture only effectively final locals, so a one-element array
            // carries showFinal's message back out to be logged and returned; it stays empty if
            // showFinal is never reached.
            final String[] out = {""};
            List<String> diag = ReleaseCore.run(new ReleaseCore.Steps() {
                public String undo() { return Release.undo(c); }
                public boolean report(String message) {
                    return Release.report(c, cmdId, message);
                }
                public void markReleased(boolean on) {
                    // commit writes synchronously, so the latch is on disk before ReleaseCore
                    // calls clearOwner; unmarking resets released_at to 0 but still records
                    // released_by.
                    SyncJob.prefs(c).edit().putBoolean("released", on)
                            .putLong("released_at", on ? System.currentTimeMillis() : 0)
                            .putString("released_by", by).commit();
                }
                public void clearOwner() throws Exception { Release.clearOwner(c); }
                public void stopEverything() { Release.stopEverything(c); }
                public void showFinal(boolean ok, String message) {
                    out[0] = message;
                    // Stored so the in-app screen can render it later.
                    SyncJob.prefs(c).edit().putString("released_message", message).commit();
                    // Runs after the message is committed, because ReleasedActivity reads it back
                    // through lastMessage when it starts.
                    Release.showFinal(c, ok);
                }
            });
            // diag is ReleaseCore's step-token list, for example [undo, report, mark_released,
            // clear_owner, stop, show_final] on a run whose first report succeeded.
            Log.i("MiraBex", "release by " + by + ": " + diag + " → " + out[0]);
            return out[0];
        }
    }

    // Lift everything MDM set. Clears the restrictions that are actually set, then
    // the KNOWN list regardless. Returns a summary of what was undone.
    static String undo(Context c) {
        DevicePolicyManager dpm = dpm(c);
        ComponentName who = who(c);
        PackageManager pm = c.getPackageManager();
        // Counts only restrictions the platform reported as set and that were then cleared without
        // error; the KNOWN sweep below adds nothing to it. Example: a bundle with no_factory_reset
        // true and no_safe_boot false gives cleared = 1.
        int cleared = 0;
        // Collects failure texts, which are appended to the returned summary in parentheses and
        // joined by semicolons.
        List<String> notes = new ArrayList<>();
        // Stop the lock watcher and the lock VPN before lifting anything else.
        try { LockWatchService.stop(c); } catch (Exception e) { notes.add("lock watcher: " + e.getMessage()); }
        try { LockVpnService.shutdown(); } catch (Exception e) { notes.add("lock VPN: " + e.getMessage()); }
        // Drop the always-on VPN setting.
        try { dpm.setAlwaysOnVpnPackage(who, null, false); }
        catch (Exception e) { notes.add("always-on VPN: " + e.getMessage()); }
        try {
            // A failure reading the bundle skips this whole block with one note, and the KNOWN
            // sweep below still runs.
            Bundle restrictions = dpm.getUserRestrictions(who);
            for (String r : restrictions.keySet()) {
                if (restrictions.getBoolean(r)) {
                    try { dpm.clearUserRestriction(who, r); cleared++; }
                    catch (Exception e) { notes.add(r + ": " + e.getMessage()); }
                }
            }
        } catch (Exception e) { notes.add("restrictions: " + e.getMessage()); }
        // Sweep the known keys unconditionally (best-effort).
        for (String r : KNOWN) {
            try { dpm.clearUserRestriction(who, r); } catch (Exception ignored) {}
        }
        try { dpm.setStatusBarDisabled(who, false); } catch (Exception ignored) {}
        try { dpm.setKeyguardDisabled(who, false); } catch (Exception ignored) {}
        try { dpm.setCameraDisabled(who, false); } catch (Exception ignored) {}
        try { dpm.setScreenCaptureDisabled(who, false); } catch (Exception ignored) {}
        // An empty array leaves no package allowed to enter lock task mode.
        try { dpm.setLockTaskPackages(who, new String[0]); } catch (Exception ignored) {}
        // Release the protected-app list.
        try { dpm.setUserControlDisabledPackages(who, new ArrayList<>()); }
        catch (Exception e) { notes.add("protected apps: " + e.getMessage()); }
        // Passing null removes both support messages; because both calls share one try, a failure
        // in the first skips the second.
        try { dpm.setShortSupportMessage(who, null); dpm.setLongSupportMessage(who, null); }
        catch (Exception ignored) {}

        // Per-package loop: unhide, collect paused apps, remove uninstall blocks,
        // clear app configs and preferred activities. Each call runs on its own;
        // a package that refuses one still gets the others.
        int flags = PackageManager.MATCH_UNINSTALLED_PACKAGES
                | PackageManager.MATCH_DISABLED_COMPONENTS
                | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS;
        int unhidden = 0, unpaused = 0, unblocked = 0, appsCleared = 0;
        List<String> paused = new ArrayList<>();
        List<PackageInfo> pkgs;
        // Listing with these flags also returns packages that look uninstalled to the user, hidden
        // ones among them, so they can be unhidden below. A failing list leaves an empty loop and
        // adds a note.
        try { pkgs = pm.getInstalledPackages(flags); }
        catch (Exception e) { pkgs = new ArrayList<>(); notes.add("package list: " + e.getMessage()); }
        for (PackageInfo pi : pkgs) {
            String p = pi.packageName;
            try {
                // unhidden counts only packages that were hidden and for which
                // setApplicationHidden reported success.
                if (dpm.isApplicationHidden(who, p)
                        && dpm.setApplicationHidden(who, p, false)) unhidden++;
            } catch (Exception ignored) {}
            // Suspended packages are only collected here; they are lifted in one batch call after
            // the loop.
            try { if (dpm.isPackageSuspended(who, p)) paused.add(p); } catch (Exception ignored) {}
            try {
                if (dpm.isUninstallBlocked(who, p)) {
                    dpm.setUninstallBlocked(who, p, false);
                    unblocked++;
                }
            } catch (Exception ignored) {}
            try {
                // A null or empty config is left alone and not counted; any other config is
                // replaced by an empty Bundle.
                Bundle config = dpm.getApplicationRestrictions(who, p);
                if (config != null && !config.isEmpty()) {
                    dpm.setApplicationRestrictions(who, p, new Bundle());
                    appsCleared++;
                }
            } catch (Exception ignored) {}
            // Removes the persistent default-activity choices this admin set for the package,
            // which the summary reports as default apps reset.
            try { dpm.clearPackagePersistentPreferredActivities(who, p); } catch (Exception ignored) {}
        }
        if (!paused.isEmpty()) {
            try {
                // The call returns the packages it could not unsuspend. Example: 5 paused and 2
                // returned gives unpaused = 3 and the note "2 app(s) stayed paused"; a null return
                // counts all 5 as unpaused.
                String[] stillPaused = dpm.setPackagesSuspended(
                        who, paused.toArray(new String[0]), false);
                unpaused = paused.size() - (stillPaused == null ? 0 : stillPaused.length);
                if (stillPaused != null && stillPaused.length > 0) {
                    notes.add(stillPaused.length + " app(s) stayed paused");
                }
            } catch (Exception e) { notes.add("unpause: " + e.getMessage()); }
        }
        // Return the PlayLinkBlock component to its default state.
        try { pm.setComponentEnabledSetting(new ComponentName(c,
                        c.getPackageName() + ".PlayLinkBlock"),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP); }
        catch (Exception ignored) {}
        // unpaused stays 0 when nothing was suspended or when the batch call threw.
        String summary = cleared + " restrictions lifted, " + unhidden + " apps unhidden, "
                + unpaused + " unpaused, " + unblocked + " uninstall blocks removed, "
                + appsCleared + " app configs cleared, default apps reset";
        return notes.isEmpty() ? summary : summary + " (" + String.join("; ", notes) + ")";
    }

    // Record the result and try to push it up before the owner is cleared.
    // Max SyncJob.flush attempts, with a 1.5s pause between them.
    private static final int REPORT_TRIES = 3;

    /**
     * Returns true when a flush succeeded or there is no device id. It returns false when every
     * try failed, the wait was interrupted, or anything before the loop threw. A cmdId of 0 or
     * less records no command result but still flushes.
     */
    static boolean report(Context c, long cmdId, String message) {
        try {
            Api.init(c);
            if (cmdId > 0) SyncJob.recordResult(c, cmdId, true, message);
            // Deviceless installs have nothing to report to.
            if (Api.deviceId().isEmpty()) return true;
            // Sleeps after every failed try, including the last, so three failures take about 4.5
            // s before returning false; an interrupt stops the retries and restores the interrupt
            // flag.
            for (int i = 0; i < REPORT_TRIES; i++) {
                try { SyncJob.flush(c); return true; }
                catch (Exception e) {
                    try { Thread.sleep(1500); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt(); break;
                    }
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    // Clear device owner, then profile owner and the active admin (best-effort).
    // Throws iff the platform still reports us owner.
    static void clearOwner(Context c) throws Exception {
        DevicePolicyManager dpm = dpm(c);
        String pkg = c.getPackageName();
        ComponentName who = who(c);
        // Only clearDeviceOwnerApp's own exception propagates; the profile-owner and admin
        // removals below swallow theirs.
        if (dpm.isDeviceOwnerApp(pkg)) dpm.clearDeviceOwnerApp(pkg);
        try { if (dpm.isProfileOwnerApp(pkg)) dpm.clearProfileOwner(who); } catch (Exception ignored) {}
        try { if (dpm.isAdminActive(who)) dpm.removeActiveAdmin(who); } catch (Exception ignored) {}
        // This re-check decides the outcome, so ReleaseCore unwinds the latch whenever ownership
        // remains, even if no call threw.
        if (dpm.isDeviceOwnerApp(pkg)) throw new Exception("still device owner");
    }

    // Stop everything MDM itself started, so nothing runs after we're unmanaged.
    static void stopEverything(Context c) {
        // Cancels this app's scheduled jobs, so the sync job is not run again once ownership is
        // gone.
        try { ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll(); }
        catch (Exception ignored) {}
        try { LockWatchService.stop(c); } catch (Exception ignored) {}
        try { LockVpnService.shutdown(); } catch (Exception ignored) {}
        // Disables all nine QUIET components, including the two services just stopped.
        setQuiet(c, true);
    }

    // Disables the QUIET components, or restores them to default; PlayLinkBlock
    // stays disabled either way.
    static void setQuiet(Context c, boolean quiet) {
        PackageManager pm = c.getPackageManager();
        for (String cls : QUIET) {
            try {
                // With quiet true every entry is disabled; with quiet false each entry is set to
                // default except PlayLinkBlock, which is disabled. DONT_KILL_APP keeps this
                // process alive while its own components change, and a failing component does not
                // stop the rest.
                pm.setComponentEnabledSetting(new ComponentName(c, c.getPackageName() + cls),
                        !quiet && !cls.equals(".PlayLinkBlock")
                                ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception ignored) {}
        }
    }

    // Called when the app becomes device owner again: clears the released state
    // and switches the silenced components back on.
    static void reprovisioned(Context c) {
        // Does nothing unless the latch is set, so repeated onEnabled calls leave the component
        // states alone.
        if (!released(c)) return;
        SyncJob.prefs(c).edit().putBoolean("released", false).remove("released_message").commit();
        setQuiet(c, false);   // re-enable sidecars Release turned off (PlayLinkBlock stays off here)
        // setQuiet(false) left PlayLinkBlock disabled, so this explicit call is what returns it to
        // its default state on reprovisioning.
        try { c.getPackageManager().setComponentEnabledSetting(new ComponentName(c,
                c.getPackageName() + ".PlayLinkBlock"),
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP); }
        catch (Exception ignored) {}
    }

    // End state: Activity, plus a notification on success (activity launches from
    // the background can be blocked).
    static void showFinal(Context c, boolean ok) {
        // NEW_TASK is needed because c may be a non-Activity context, and CLEAR_TASK replaces any
        // task already holding the activity. The same intent also backs the notification below.
        Intent i = new Intent(c, ReleasedActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A blocked or failed launch is ignored, and on the failure path no notification is posted
        // either.
        try { c.startActivity(i); } catch (Exception ignored) {}
        if (!ok) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists does not make a duplicate, so this
            // can repeat on every successful release.
            nm.createNotificationChannel(new NotificationChannel(
                    "mirabex_release", "MDM", NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent pi = PendingIntent.getActivity(c, 0, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // A fixed notification id means a later success replaces this notification instead of
            // adding another; setAutoCancel dismisses it when it is tapped.
            nm.notify(8802, new Notification.Builder(c, "mirabex_release")
                    .setSmallIcon(c.getApplicationInfo().icon)
                    .setContentTitle("This phone is no longer managed")
                    .setContentText("Tap to uninstall MDM in Settings \u2192 Apps.")
                    .setContentIntent(pi).setAutoCancel(true).build());
        } catch (Exception ignored) {}
    }
}
