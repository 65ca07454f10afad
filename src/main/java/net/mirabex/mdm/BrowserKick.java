/*
 * Wakes the managed browser with an explicit broadcast so it re-reads its managed config now,
 * like StoreWake does for the store. needsKick compares a fingerprint of the browser's current
 * restrictions bundle with the one stored at the last kick, so a kick is due only when browser
 * policy changed since then; kick(c, true) skips that test. Every failure is swallowed.
 */
package net.mirabex.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.TreeSet;

final class BrowserKick {
    static final String ACTION = "net.mirabex.browser.action.MANAGED_CONFIG";
    /** Preference ("mirabex") holding the bundle fingerprint the browser was last kicked for. */
    static final String KEY = "browser_kick_sig";

    private BrowserKick() {}

    static void kick(Context c, boolean force) {
        try {
            if (!force && !needsKick(c)) return;
            c.sendBroadcast(new Intent(ACTION).setPackage(Policy.BROWSER_PKG)
                    .addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
            BrowserLink.prefs(c).edit().putString(KEY, signature(c)).commit();
        } catch (Exception ignored) {}
    }

    /** True when the browser is installed and its restrictions differ from the last kicked ones. */
    static boolean needsKick(Context c) {
        try {
            return Policy.browserInstalled(c)
                    && !signature(c).equals(BrowserLink.prefs(c).getString(KEY, null));
        } catch (Exception e) {
            return false;
        }
    }

    /** Sorted key=value text of the browser's restrictions bundle (empty when none). */
    static String signature(Context c) throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Bundle b = dpm.getApplicationRestrictions(new ComponentName(c, MiraBexAdminReceiver.class), Policy.BROWSER_PKG);
        StringBuilder out = new StringBuilder();
        if (b != null) for (String k : new TreeSet<>(b.keySet())) out.append(k).append('=').append(b.get(k)).append('\n');
        return BrowserLink.sha256(out.toString().getBytes("UTF-8"));
    }
}
