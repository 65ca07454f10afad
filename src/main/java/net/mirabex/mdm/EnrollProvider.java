/*
 * Answers ContentProvider.call requests with a Bundle about enrollment, and for "enroll" registers
 * the device with a server. call first turns away callers other than uids 2000 and 0 and the app's
 * own uid, then stops early once Release reports the app released. It next fills the version,
 * owner and enrolled fields that every later reply carries. Enrollment goes ahead only when no
 * device id exists and the app is device owner. parseArg splits the argument into code and server
 * base, Api.enroll registers under the app's own binder identity, and sync is both scheduled and
 * started once on a background thread.
 */
package net.mirabex.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import org.json.JSONObject;

/** ADB-only entry point for reading the enrollment status and for enrolling a
 *  device-owner phone with a code. Methods: "status" and "enroll" (arg is the
 *  code, optionally followed by ",<server base>"). The response carries
 *  ok, error, enrolled, deviceId, server, owner and version. */
public final class EnrollProvider extends ContentProvider {
    static final String DEFAULT_SERVER = "https://contoso.example";

    /**
     * Returning true lets the provider load; the data-access methods below do nothing, so call is
     * the only working entry.
     */
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

    /**
     * Flattens an exception message onto one line for the "error" field: a null message becomes
     * "failed", and "a\r\n\nb " becomes "a b".
     */
    static String oneLine(String s) {
        return s == null ? "failed" : s.replaceAll("[\\r\\n]+", " ").trim();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        int caller = Binder.getCallingUid();
        // The provider's own uid passes alongside the two fixed uids, so calls from inside the app
        // are not rejected.
        if (!callerAllowed(caller) && caller != android.os.Process.myUid()) {
            throw new SecurityException("Contoso Device Manager: only ADB (USB) may use this");
        }
        Context ctx = getContext();
        // Api is initialised before the release check and before deviceId and base are read below.
        Api.init(ctx);
        if (Release.released(ctx)) {
            Bundle out = new Bundle();
            out.putBoolean("ok", false);
            out.putBoolean("released", true);
            out.putString("error", "This MDM was released from the phone; uninstall it or re-provision it as device owner first");
            return out;
        }
        // Every later reply, errors included, carries version, owner and enrolled, plus deviceId
        // and server once enrolled.
        Bundle out = new Bundle();
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean owner = dpm != null && dpm.isDeviceOwnerApp(ctx.getPackageName());
        out.putString("version", versionName(ctx));
        out.putBoolean("owner", owner);
        String did = Api.deviceId();
        out.putBoolean("enrolled", !did.isEmpty());
        if (!did.isEmpty()) { out.putString("deviceId", did); out.putString("server", Api.base()); }

        if ("status".equals(method)) { out.putBoolean("ok", true); return out; }

        if (!"enroll".equals(method)) { out.putBoolean("ok", false); out.putString("error", "unknown method; use enroll or status"); return out; }
        // Checks run in this order: already being enrolled is reported before not being owner, and
        // both before the argument is parsed.
        if (!did.isEmpty()) { out.putBoolean("ok", false); out.putString("error", "already_enrolled"); return out; }
        if (!owner) { out.putBoolean("ok", false); out.putString("error", "not_device_owner"); return out; }

        // --arg "CODE" or "CODE,https://base"; a "server" extra replaces the
        // current base as the fallback.
        String server = extras == null ? "" : extras.getString("server", "");
        String[] parsed = parseArg(arg, server.isEmpty() ? Api.base() : server);
        // A blank argument or one starting with a comma leaves the code empty.
        if (parsed[0].isEmpty()) { out.putBoolean("ok", false); out.putString("error", "code_missing"); return out; }

        // Identity is cleared so enrollment and scheduling run as the app, not as the calling
        // shell; the finally block restores it even when Api.enroll throws.
        long token = Binder.clearCallingIdentity();
        try {
            JSONObject res = Api.enroll(ctx, parsed[1], parsed[0]);
            // Scheduling errors are swallowed so they cannot turn a finished enrollment into an
            // error reply, and the first sync runs on its own thread so call returns without
            // waiting.
            try { SyncJob.schedule(ctx); } catch (Exception ignored) {}
            new Thread(() -> { try { SyncJob.perform(ctx); } catch (Exception ignored) {} }, "contoso-first-sync").start();
            out.putBoolean("ok", true);
            out.putBoolean("enrolled", true);
            out.putString("deviceId", res.optString("deviceId"));
            out.putString("server", parsed[1]);
        } catch (Exception e) {
            out.putBoolean("ok", false);
            out.putString("error", oneLine(e.getMessage()));
        } finally {
            Binder.restoreCallingIdentity(token);
        }
        return out;
    }

    /** "CODE" or "CODE,https://base" -> {code, base}. */
    static String[] parseArg(String arg, String fallbackBase) {
        // Example: " 12-34 56 ,srv// " gives code "12-34 56" and base "srv//"; the trailing
        // slashes are stripped to "srv", and the code becomes "123456".
        String a = arg == null ? "" : arg.trim();
        String code = a, base = "";
        int comma = a.indexOf(',');
        if (comma >= 0) { code = a.substring(0, comma).trim(); base = a.substring(comma + 1).trim(); }
        // An empty base after the comma, or no comma at all, falls back to fallbackBase, and to
        // DEFAULT_SERVER when that is null or empty as well.
        if (base.isEmpty()) base = (fallbackBase == null || fallbackBase.isEmpty() ? DEFAULT_SERVER : fallbackBase);
        base = base.replaceAll("/+$", "");
        // Numeric codes may be typed grouped with spaces, dots or dashes.
        if (code.matches("[0-9][0-9 .-]*[0-9]")) code = code.replaceAll("[ .-]", "");
        // The grouping pattern needs a digit at both ends, so "12-34" becomes "1234" while "AB-12"
        // or "12-" keep their separators.
        return new String[]{ code, base };
    }

    static boolean callerAllowed(int uid) { return uid == 2000 || uid == 0; }

    /**
     * Any failure during the package lookup yields an empty string instead of an exception.
     */
    static String versionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

}
