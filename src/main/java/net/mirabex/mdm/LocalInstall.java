/*
 * Receives an APK from the store app over a file descriptor. It copies the APK into no-backup
 * storage while hashing it, gathers facts about the archive and any installed copy into a
 * LocalInstallCore.Request, and lets LocalInstallCore.decide accept or refuse it. An accepted
 * request is registered in the shared synchronized RUNNING, CALLBACKS and IN_FLIGHT collections,
 * keyed by request id and package. The install then runs on a new thread through
 * Policy.ownInstall, with a PendingIntent aimed at InstallResultReceiver. finished clears that
 * shared state, deletes the copy and reports the outcome, while event sends one-way progress to
 * the store's binder and record and flushEvents queue outcomes in preferences and post them to the
 * server.
 */
package net.mirabex.mdm;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/// LocalInstall — installs an APK handed over by MiraBex Store on this phone. The APK
/// arrives as a ParcelFileDescriptor; it is copied into no-backup storage, checked by
/// LocalInstallCore.decide, then installed through Policy.ownInstall. Progress goes back
/// to the Store over the binder callback it passed in.
final class LocalInstall {
    private LocalInstall() {}

    /**
     * Cap on the local_events array kept by record; when it overflows, the oldest entries are
     * dropped first.
     */
    static final int MAX_EVENTS = 50;

    /// Apps whose install has started and not finished: requestId -> { package, versionCode }.
    private static final Map<String, String[]> RUNNING = Collections.synchronizedMap(new HashMap<>());

    /// The Store's per-request binder callback; removed when the install finishes.
    private static final Map<String, IBinder> CALLBACKS = Collections.synchronizedMap(new HashMap<>());

    /// Packages with an install started and not yet finished.
    private static final Set<String> IN_FLIGHT = Collections.synchronizedSet(new HashSet<>());

    /**
     * Returns this app's versionName, or an empty string when the package lookup throws.
     */
    static String version(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; } catch (Exception e) { return ""; }
    }

    /**
     * True only when the DevicePolicyManager service exists and reports this package as device
     * owner; decide refuses every request otherwise.
     */
    static boolean deviceOwner(Context c) {
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(c.getPackageName());
    }

    /**
     * Used in start's finally block, where the descriptor may already have been closed through the
     * AutoCloseInputStream, so close errors are swallowed.
     */
    static void closeQuietly(ParcelFileDescriptor fd) {
        if (fd != null) try { fd.close(); } catch (Exception ignored) {}
    }

    /**
     * Two lowercase hex digits per byte; b & 0xff turns a negative byte into 0..255, so -1 becomes
     * ff rather than a sign-extended value.
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Returns the 64-character hex SHA-256 of one certificate's encoded bytes, or an empty string
     * if the digest can't be created.
     */
    static String sha256(byte[] certificate) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(certificate)); }
        catch (Exception e) { return ""; }
    }

    /**
     * Maps each signer to its digest in array order; a null array yields an empty list, not null.
     */
    static List<String> shas(Signature[] signers) {
        List<String> out = new ArrayList<>();
        if (signers != null) for (Signature signer : signers) out.add(sha256(signer.toByteArray()));
        return out;
    }

    /// The caller gate: null when the calling UID is MiraBex Store with the pinned
    /// certificate, else the refusal reason.
    static String callerRefusal(Context c, int uid) {
        try {
            // The release check comes first, so after release every caller is refused before any
            // package lookup.
            if (Release.released(c)) return "released";
            PackageManager pm = c.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            // A UID shared by several packages, or one with no packages (null), is refused;
            // LocalInstallCore supplies the exact wording.
            if (packages == null || packages.length != 1) return LocalInstallCore.callerRefusal(packages, false, null);
            android.content.pm.PackageInfo info = pm.getPackageInfo(packages[0], PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return LocalInstallCore.callerRefusal(packages, false, null);
            // When this is true the core check refuses on it alone, whatever digests are collected
            // below.
            boolean multiple = info.signingInfo.hasMultipleSigners();
            List<String> signers = new ArrayList<>();
            if (multiple) signers = shas(info.signingInfo.getApkContentsSigners());
            else {
                // A single signer is identified by the newest certificate in its history.
                Signature[] history = info.signingInfo.getSigningCertificateHistory();
                // A null or empty history leaves signers empty, which the core check refuses as
                // unexpected signers.
                if (history != null && history.length > 0) signers.add(sha256(history[history.length - 1].toByteArray()));
            }
            return LocalInstallCore.callerRefusal(packages, multiple, signers);
        } catch (Exception e) { return "caller not allowed"; }
    }

    /**
     * Creates no-backup/local-install on demand; the mkdirs result is ignored, so a failure shows
     * up later when the FileOutputStream opens.
     */
    private static File dir(Context c) {
        File directory = new File(c.getNoBackupFilesDir(), "local-install");
        directory.mkdirs();
        return directory;
    }

    /// Copies and checks the handed-over APK, then starts the install on its own thread.
    /// Returns null when an install was accepted, else the refusal reason.
    static String start(final Context c, String req, String pkg, long expectedVersionCode,
                        String expectedSha256, String expectedSigner, ParcelFileDescriptor pfd, IBinder callback) {
        // file is non-null only while this method owns the copy; the catch block deletes it only
        // in that state.
        File file = null;
        try {
            LocalInstallCore.Request request = new LocalInstallCore.Request();
            request.requestId = req;
            request.pkg = pkg;
            request.expectedVersionCode = expectedVersionCode;
            request.expectedSha256 = expectedSha256;
            request.expectedSigner = expectedSigner;
            // Device facts are captured up front so decide can report them before any reason based
            // on the file.
            request.released = Release.released(c);
            request.deviceOwner = deviceOwner(c);
            // A null descriptor is refused and recorded; the finally block still runs
            // closeQuietly, which ignores null.
            if (pfd == null) return refuse(c, req, pkg, expectedVersionCode, "No APK file was handed over");

            // Our own copy: the digest covers exactly the bytes we install, and we can
            // delete it the moment the install finishes.
            if (req == null || !req.matches(LocalInstallCore.REQ_RE)) return "bad request";
            // req has already matched REQ_RE (letters, digits and hyphens only), so the file name
            // can't contain a path separator.
            file = new File(dir(c), req + ".apk");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                 OutputStream fileStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    copied += count;
                    // The running total is raised before the cap test, so an oversized stream
                    // stops once it first passes MAX_APK_BYTES; that last chunk is neither hashed
                    // nor written, and decide then refuses with "APK over 200 MB".
                    if (copied > LocalInstallCore.MAX_APK_BYTES) break;
                    digest.update(buffer, 0, count); fileStream.write(buffer, 0, count);
                }
            }
            // bytes is the count read, which can exceed the cap by up to one 64 KiB buffer when
            // the loop stopped early.
            request.bytes = copied;
            request.actualSha256 = hex(digest.digest());

            PackageManager pm = c.getPackageManager();
            // The archive is parsed only when its size is within 512..MAX_APK_BYTES; otherwise
            // apkPkg stays null, but decide's size checks run before its "could not read" check.
            android.content.pm.PackageInfo apk = copied >= 512 && copied <= LocalInstallCore.MAX_APK_BYTES
                ? pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES) : null;
            if (apk != null) {
                request.apkPkg = apk.packageName;
                request.apkVersionCode = apk.getLongVersionCode();
                // A single-signer APK keeps only the newest certificate of its history through
                // last, matching how callerRefusal identifies a single signer; decide needs
                // exactly one entry.
                if (apk.signingInfo != null) request.apkSigners = apk.signingInfo.hasMultipleSigners()
                    ? shas(apk.signingInfo.getApkContentsSigners())
                    : last(shas(apk.signingInfo.getSigningCertificateHistory()));
            }
            // Facts about the installed app are gathered only for a well-formed package name;
            // otherwise decide refuses at its package-name check.
            if (pkg != null && pkg.matches(LocalInstallCore.PKG_RE)) {
                try {
                    // MATCH_UNINSTALLED_PACKAGES lets a package that is present but not installed
                    // for this user still be found; the flag test below decides whether it counts.
                    android.content.pm.PackageInfo installed = pm.getPackageInfo(pkg,
                        PackageManager.GET_SIGNING_CERTIFICATES
                            | PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    // Count the app as installed when it is installed, or hidden by us.
                    if (installed.applicationInfo != null
                        && ((installed.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_INSTALLED) != 0
                            || hiddenByUs(c, pkg))) {
                        // For a single signer the whole history is kept here, unlike apkSigners,
                        // so decide accepts an APK whose signer appears anywhere in the installed
                        // app's certificate history. When the app doesn't count as installed,
                        // installedSigners stays null and decide skips its replacement checks.
                        request.installedVersionCode = installed.getLongVersionCode();
                        request.installedSigners = installed.signingInfo == null
                            ? new ArrayList<String>()
                            : installed.signingInfo.hasMultipleSigners()
                                ? shas(installed.signingInfo.getApkContentsSigners())
                                : shas(installed.signingInfo.getSigningCertificateHistory());
                    }
                } catch (PackageManager.NameNotFoundException ignored) {}
                // Set independently of the installed test, so a package hidden by policy is
                // refused as unavailable even when it counts as installed.
                request.removedByAdmin = hiddenByUs(c, pkg);
                // Packages in Apps.NEVER are protected, except this app and the store app, which
                // can still be replaced this way.
                request.protectedTarget = Apps.NEVER.contains(pkg)
                    && !"net.mirabex.mdm".equals(pkg) && !LocalInstallCore.STORE_PKG.equals(pkg);
                // Makes decide refuse a second request for a package whose install has not yet
                // reached finished.
                request.inFlight = IN_FLIGHT.contains(pkg);
            }
            String refusal = LocalInstallCore.decide(request);
            // A refused copy is deleted at once; refuse records the reason and returns it to the
            // caller.
            if (refusal != null) { file.delete(); return refuse(c, req, pkg, expectedVersionCode, refusal); }

            // One install per app at a time; add is the test that holds when two requests for the
            // same package pass decide together.
            if (!IN_FLIGHT.add(pkg)) { file.delete(); return refuse(c, req, pkg, expectedVersionCode, LocalInstallCore.ALREADY_INSTALLING); }
            // Without a callback, event finds nothing in CALLBACKS and no progress is sent.
            if (callback != null) CALLBACKS.put(req, callback);
            // The version is stored as text and parsed back in finished; it is the APK's own
            // version code, not the expected one.
            RUNNING.put(req, new String[] { pkg, String.valueOf(request.apkVersionCode) });
            final File apkFile = file;
            // Ownership of the copy passes to the install thread; clearing file keeps the catch
            // block from deleting a file in use.
            file = null;
            final long version = request.apkVersionCode;
            // The install runs on its own thread so this call returns to the binder caller at
            // once; null means accepted.
            new Thread(() -> install(c, req, pkg, version, apkFile), "mirabex-local-install").start();
            return null;
        } catch (Exception e) {
            // Any exception while this method still owns the copy deletes it and records the
            // message as a refusal.
            if (file != null) file.delete();
            return refuse(c, req, pkg, expectedVersionCode, "Couldn't read the file: " + e.getMessage());
        } finally {
            // Runs on every exit, including the early returns.
            closeQuietly(pfd);
        }
    }

    /**
     * Keeps only the final element in a new one-element list, so [a, b, c] gives [c]; null or
     * empty lists pass through unchanged.
     */
    private static List<String> last(List<String> values) {
        return values == null || values.isEmpty() ? values : new ArrayList<>(Collections.singletonList(values.get(values.size() - 1)));
    }

    /**
     * Combines the stored app policy (removed or hidden flag) with the live hidden state on the
     * device.
     */
    static boolean hiddenByUs(Context c, String packageName) {
        JSONObject policy = Apps.policy(c).optJSONObject(packageName);
        boolean removed = policy != null && policy.optBoolean("removed", false);
        boolean hidden = policy != null && policy.optBoolean("hidden", false);
        return LocalInstallCore.removedByAdmin(removed, hidden, isHidden(c, packageName));
    }

    /// Whether the package is hidden on the device by this device owner.
    static boolean isHidden(Context c, String packageName) {
        // Returns false when this app is not device owner, since isApplicationHidden needs the
        // admin component; any error also counts as not hidden.
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (!dpm.isDeviceOwnerApp(c.getPackageName())) return false;
            return dpm.isApplicationHidden(new ComponentName(c, MiraBexAdminReceiver.class), packageName);
        } catch (Exception e) { return false; }
    }

    /// Records the refusal and hands the reason back.
    private static String refuse(Context c, String req, String pkg, long ver, String reason) {
        record(c, req, pkg, ver, "refused", reason);
        return reason;
    }

    /// Streams the copied APK into a Policy.ownInstall session. Runs off the binder thread.
    private static void install(final Context c, String req, String pkg, final long ver, final File fileApk) {
        // An exception while starting the session goes straight to finished; otherwise the outcome
        // arrives later through the PendingIntent built by callback.
        try {
            // The lambda writes the whole copy into the session as store.apk with its exact
            // length, then fsyncs before the streams close.
            Policy.ownInstall(c, callback(c, req, pkg), session -> {
                try (InputStream in = new FileInputStream(fileApk);
                     OutputStream out = session.openWrite("store.apk", 0, fileApk.length())) {
                    byte[] buffer = new byte[1 << 16]; for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
                    session.fsync(out);
                }
            });
            // The installing event is sent only after ownInstall returns without throwing.
            event(req, "installing", "Installing…");
        } catch (Exception e) {
            finished(c, req, false, "Couldn't start the install: " + e.getMessage());
        }
    }

    /// The install result broadcast, sent to InstallResultReceiver with the request id and
    /// package as extras.
    static PendingIntent callback(Context c, String req, String pkg) {
        // The action embeds req so each request gets a distinct intent; the extras carry the
        // request id and package.
        Intent intent = new Intent(c, InstallResultReceiver.class)
            .setAction("net.mirabex.mdm.LOCAL_RESULT." + req)
            .putExtra("localReq", req).putExtra("localPkg", pkg);
        // With req.hashCode() as the request code and FLAG_UPDATE_CURRENT, a matching
        // PendingIntent is updated rather than duplicated. From API 31, FLAG_MUTABLE lets the
        // installer fill in its result extras.
        return PendingIntent.getBroadcast(c, req.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /// Terminal: drop the in-flight entry, delete the local file, tell the Store,
    /// drop its callback and record the outcome.
    static void finished(Context c, String req, boolean success, String message) {
        // RUNNING.remove means a repeat call for the same req finds nothing: pkg becomes null and
        // ver -1, IN_FLIGHT is left alone, and the record gets an empty package.
        String[] running = RUNNING.remove(req);
        String pkg = running == null ? null : running[0];
        // ver stays -1 when the entry is missing or its stored text isn't a number.
        long ver = -1; try { ver = running == null ? -1 : Long.parseLong(running[1]); } catch (Exception ignored) {}
        if (pkg != null) IN_FLIGHT.remove(pkg);
        // The copy is deleted by a path built from req, whether or not a RUNNING entry existed.
        new File(dir(c), req + ".apk").delete();
        // The result event is sent before CALLBACKS.remove because event needs the binder still
        // registered.
        event(req, success ? "success" : "failed", success ? "Installed" : message);
        CALLBACKS.remove(req);
        record(c, req, pkg, ver, success ? "success" : "failed", message);
    }

    /**
     * Sends one one-way transaction carrying the interface token, then req, status and message
     * (null becomes empty); transport errors are ignored and the Parcel is always recycled.
     */
    private static void event(String req, String status, String message) {
        IBinder callback = CALLBACKS.get(req); if (callback == null) return;
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(LocalInstallCore.CALLBACK_DESCRIPTOR);
            data.writeString(req); data.writeString(status); data.writeString(message == null ? "" : message);
            callback.transact(LocalInstallCore.CB_EVENT, data, null, IBinder.FLAG_ONEWAY);
        } catch (Exception ignored) {
        } finally { data.recycle(); }
    }

    /// Queues the event for the server (newest MAX_EVENTS kept) and stores the latest
    /// outcome under local_op_result.
    static void record(Context c, String req, String pkg, long ver, String status, String message) {
        // Holding SyncJob.LOCK keeps this read-modify-write of local_events from interleaving with
        // other code that holds the same lock.
        synchronized (SyncJob.LOCK) {
            try {
                SharedPreferences p = SyncJob.prefs(c);
                JSONArray queue = new JSONArray(p.getString("local_events", "[]"));
                // Messages are cut to 500 characters, and a null request id or package is stored
                // as an empty string.
                JSONObject event = new JSONObject()
                    .put("type", "local_install").put("requestId", req == null ? "" : req)
                    .put("packageName", pkg == null ? "" : pkg).put("versionCode", ver)
                    .put("status", status).put("message", message == null ? "" : message.substring(0, Math.min(500, message.length())))
                    .put("by", "store").put("at", LocalPolicy.now(c));
                // Trim example: with 51 entries the copy starts at index 1, keeping the newest 50.
                queue.put(event); if (queue.length() > MAX_EVENTS) { JSONArray kept = new JSONArray(); for (int i = queue.length() - MAX_EVENTS; i < queue.length(); i++) kept.put(queue.get(i)); queue = kept; }
                // commit writes synchronously; local_op_result reads like "fail:pkg: reason", and
                // the package part is left out when pkg is null.
                p.edit().putString("local_events", queue.toString())
                    .putString("local_op_result", ("success".equals(status) ? "ok:" : "fail:")
                        + (pkg == null ? "" : pkg + ": ") + (message == null ? "" : message))
                    .putLong("local_op_at", System.currentTimeMillis()).commit();
            } catch (Exception ignored) {}
        }
    }

    /// Sends the queued events to the server; clears them on success, or when the
    /// endpoint is missing (404).
    static void flushEvents(Context c) {
        try {
            SharedPreferences p = SyncJob.prefs(c);
            JSONArray events = new JSONArray(p.getString("local_events", "[]"));
            // An empty queue skips the network call.
            if (events.length() == 0) return;
            try {
                // Any error whose message doesn't contain 404 returns here, and the queue is kept
                // for a later flush.
                Api.json("POST", "/api/device/events", new JSONObject().put("events", events));
            } catch (Exception e) { if (!String.valueOf(e.getMessage()).contains("404")) return; } // keep the queue
            p.edit().remove("local_events").commit();
        } catch (Exception ignored) {}
    }
}
