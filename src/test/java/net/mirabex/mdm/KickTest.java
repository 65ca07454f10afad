/*
 * Checks that a sync sends effects outward only when they apply. Browser settings are pushed as
 * restrictions with one broadcast per change, location permissions are granted only to a tracker
 * that passes the trust check, and a boot broadcast schedules sync jobs. Tests begin without a
 * device owner and set it themselves where needed.
 */
package net.mirabex.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class KickTest {
  Context ctx;
  DevicePolicyManager dpm;
  ComponentName admin;

  @Before public void setUp() {
    ctx = RuntimeEnvironment.getApplication();
    dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    admin = new ComponentName(ctx, MiraBexAdminReceiver.class);
  }

  /**
   * Clears the trust override so later tests run the real signature check.
   */
  @After public void clear() { TrackerLocation.trustedOverride = null; }

  /**
   * Installs a package with signing info holding one fixed signature, so signature lookups on it
   * return data.
   */
  void install(String pkg) {
    PackageInfo pi = new PackageInfo();
    pi.packageName = pkg;
    pi.signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(pi.signingInfo)).setSignatures(new Signature[]{new Signature("0102")});
    shadowOf(ctx.getPackageManager()).installPackage(pi);
  }

  /**
   * Keeps only broadcasts with the browser kick action from everything the shadow application
   * recorded.
   */
  List<Intent> kicks() {
    List<Intent> out = new ArrayList<>();
    for (Intent i : shadowOf((Application) ctx).getBroadcastIntents())
      if (BrowserKick.ACTION.equals(i.getAction())) out.add(i);
    return out;
  }

  @Test public void syncThatChangesBrowserPolicyKicksBrowserOnce() throws Exception {
    install(Policy.BROWSER_PKG);
    // Written before the device owner is set; the sync below must still push it.
    BrowserLink.setting(ctx, "allowRequests", false); // not owner yet: stored, not pushed
    shadowOf(dpm).setDeviceOwner(admin);
    SyncJob.perform(ctx);
    // The pushed restriction bundle carries the setting inside its mdm_browser string.
    assertTrue(dpm.getApplicationRestrictions(admin, Policy.BROWSER_PKG).getString("mdm_browser").contains("allowRequests"));
    assertEquals(1, kicks().size());
    assertEquals(Policy.BROWSER_PKG, kicks().get(0).getPackage());
    // A sync that leaves the browser policy as it was must not broadcast again, so the count stays
    // at 1.
    SyncJob.perform(ctx); // nothing changed: no second kick
    assertEquals(1, kicks().size());
  }

  @Test public void syncGrantsLocationOnlyToTrustedTracker() {
    shadowOf(dpm).setDeviceOwner(admin);
    install(TrackerLocation.PKG);
    SyncJob.perform(ctx); // real signature check: untrusted
    // Under the real check the tracker is untrusted, so the fine-location grant stays at its
    // default.
    assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
        dpm.getPermissionGrantState(admin, TrackerLocation.PKG, TrackerGrantCore.FINE));
    TrackerLocation.trustedOverride = true;
    SyncJob.perform(ctx);
    // With the override set, each of the three location permissions is granted.
    for (String p : new String[]{TrackerGrantCore.FINE, TrackerGrantCore.COARSE, TrackerGrantCore.BACKGROUND})
      assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(admin, TrackerLocation.PKG, p));
    assertTrue(TrackerLocation.status(ctx).optBoolean("locationOn"));
  }

  @Test public void bootSchedulesSync() {
    new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
    List<JobInfo> jobs = ctx.getSystemService(JobScheduler.class).getAllPendingJobs();
    // Booting schedules exactly three jobs, and each one runs the SyncJob service.
    assertEquals(3, jobs.size());
    for (JobInfo j : jobs) assertEquals(SyncJob.class.getName(), j.getService().getClassName());
  }
}
