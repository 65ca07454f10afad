/*
 * Android side of TrackerGrantCore for the MiraBex Tracker app: as device owner it grants the
 * three location permissions and turns Location on, but only while the forceTrackerLocation
 * setting is on and the installed Tracker is signed with TrackerGrantCore.SIGNER. apply never
 * throws; its outcome is kept under "tracker_location_result" and reported by status.
 */
package net.mirabex.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;

import org.json.JSONObject;

final class TrackerLocation {
    static final String PKG = "net.mirabex.tracker";

    private TrackerLocation() {}

    static boolean installed(Context c) {
        try { c.getPackageManager().getPackageInfo(PKG, 0); return true; }
        catch (Exception e) { return false; }
    }

    // When set, trustedOverride replaces the signature check (no test key hashes to SIGNER).
    static Boolean trustedOverride;

    /** Single signer whose signing history holds the TrackerGrantCore certificate. */
    static boolean trusted(Context c) {
        if (trustedOverride != null) return trustedOverride;
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(PKG, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) return false;
            for (Signature s : info.signingInfo.getSigningCertificateHistory())
                if (TrackerGrantCore.trusted(BrowserLink.sha256(s.toByteArray()))) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /** Forced by the setting, on a platform that supports it, with the Tracker installed, as device owner. */
    static boolean active(Context c) {
        return LocalPolicy.supported(LocalPolicy.def("forceTrackerLocation"))
                && LocalPolicy.bool(c, "forceTrackerLocation") && installed(c)
                && dpm(c).isDeviceOwnerApp(c.getPackageName());
    }

    static String apply(Context c) {
        String result;
        try {
            DevicePolicyManager dpm = dpm(c);
            ComponentName admin = new ComponentName(c, MiraBexAdminReceiver.class);
            boolean active = active(c), trusted = active && trusted(c);
            int n = TrackerGrantCore.apply(active, trusted, new TrackerGrantCore.Ops() {
                public boolean isGranted(String p) {
                    return dpm.getPermissionGrantState(admin, PKG, p) == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
                }
                public boolean grant(String p) {
                    return dpm.setPermissionGrantState(admin, PKG, p, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
                }
                public boolean locationOn() { return locationEnabled(c); }
                public void enableLocation() { dpm.setLocationEnabled(admin, true); }
            });
            result = !active ? "inactive" : !trusted ? "untrusted Tracker: nothing granted"
                    : "ok (" + n + " granted)";
        } catch (Exception e) {
            result = "failed: " + e.getMessage();
        }
        BrowserLink.prefs(c).edit().putString("tracker_location_result", result).commit();
        return result;
    }

    static JSONObject status(Context c) {
        JSONObject s = new JSONObject();
        try {
            boolean installed = installed(c);
            s.put("installed", installed).put("trusted", installed && trusted(c))
                    .put("forced", LocalPolicy.bool(c, "forceTrackerLocation"))
                    .put("locationOn", locationEnabled(c))
                    .put("result", BrowserLink.prefs(c).getString("tracker_location_result", ""));
            if (installed) {
                JSONObject granted = new JSONObject();
                for (String p : new String[]{TrackerGrantCore.FINE, TrackerGrantCore.COARSE, TrackerGrantCore.BACKGROUND})
                    granted.put(p.substring(p.lastIndexOf('.') + 1),
                            c.getPackageManager().checkPermission(p, PKG) == PackageManager.PERMISSION_GRANTED);
                s.put("granted", granted);
            }
        } catch (Exception ignored) {}
        return s;
    }

    static boolean locationEnabled(Context c) {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isLocationEnabled();
    }

    static DevicePolicyManager dpm(Context c) {
        return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
