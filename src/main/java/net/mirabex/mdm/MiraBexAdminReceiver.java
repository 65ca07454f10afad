/*
 * Reacts to the admin being enabled: only when the package is device owner does it reverse any
 * earlier release, add the no_factory_reset restriction and schedule the sync job.
 */
package net.mirabex.mdm;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

// Device admin receiver. When enabled as device owner it clears a previous
// release, blocks factory reset and schedules the sync job.
public final class MiraBexAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context c, Intent i) {
        DevicePolicyManager dpm = (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isDeviceOwnerApp(c.getPackageName())) {
            // Runs before scheduling, because a release disabled the SyncJob component and
            // reprovisioned sets it back to default.
            Release.reprovisioned(c);   // fresh provisioning undoes a prior release
            dpm.addUserRestriction(getWho(c), "no_factory_reset");
            SyncJob.schedule(c);
        }
    }
}
