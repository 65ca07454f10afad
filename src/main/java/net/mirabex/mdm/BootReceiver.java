/*
 * Reschedules the sync jobs after a reboot. Only the periodic job is persisted by JobScheduler;
 * the one-shot check-in and the pulse are not, so SyncJob.schedule puts all three back. Nothing is
 * scheduled once released (schedule checks that itself).
 */
package net.mirabex.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent in) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(in.getAction())) return;
        SyncJob.schedule(c);
    }
}
