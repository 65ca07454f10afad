/*
 * Receives the PackageInstaller result broadcast for an install session, turns its status and
 * message into an outcome, and routes it by origin: a local request, a server command by id, or a
 * fallback preference entry. The work runs on a new thread under goAsync, so the broadcast stays
 * pending until pending.finish runs in the finally block. After routing, it ends the own-install
 * marker and reapplies app policy. On success it also runs the browser and store follow-ups, and
 * it always reschedules sync.
 */
package net.mirabex.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Android reports the outcome of an install session here. */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        if (Release.released(ctx)) return;
        // A missing commandId reads as -1, and only ids above zero count as server commands.
        long id = intent.getLongExtra("commandId", -1);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (message == null) message = "Android status " + status;
        // Pending user action replaces any system message, so the stored text says why no silent
        // install happened.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
            message = "Silent installation unavailable; Android requested user action";
        final String finalMessage = message;
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                // Installs started locally carry a localReq extra.
                String localReq = intent.getStringExtra("localReq");
                if (localReq != null) {
                    LocalInstall.finished(ctx, localReq, status == PackageInstaller.STATUS_SUCCESS, finalMessage);
                } else if (id > 0) {
                    SyncJob.recordResult(ctx, id, status == PackageInstaller.STATUS_SUCCESS, finalMessage);
                    // The in-flight marker and its timestamp are removed only when they belong to
                    // this command, so a result for an older command leaves a newer in-flight one
                    // in place.
                    if (SyncJob.prefs(ctx).getLong("inflight", 0) == id)
                        SyncJob.prefs(ctx).edit().remove("inflight")
                                .remove("inflight_at").commit();
                } else {
                    // Neither a local request nor a server command: keep the
                    // outcome in the local preferences.
                    SyncJob.prefs(ctx).edit()
                            .putString("local_op_result",
                                    (status == PackageInstaller.STATUS_SUCCESS ? "ok:" : "fail:") + finalMessage)
                            .putLong("local_op_at", System.currentTimeMillis())
                            .commit();
                }
                // Any result ends the app's own pending install.
                LocalPolicy.endOwnInstall(ctx);
                Apps.reapply(ctx);
                // This is the same STATUS_SUCCESS test as above, so this branch runs exactly when the
                // outcome was recorded as a success.
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    Policy.protectBrowser(ctx);
                    BrowserLink.push(ctx, true);
                    BrowserKick.kick(ctx, true);
                    StoreWake.wakeIfPending(ctx);
                }
                SyncJob.schedule(ctx);
            } finally {
                pending.finish();
            }
        }, "contoso-install-callback").start();
    }
}
