/*
 * Handles the MiraBex Connect wake broadcast. It first gets a verdict from
 * ConnectWakeCore.decide, then requires that the device is not released and has a non-empty
 * Api.deviceId() after Api.init. It then applies the 10-second gate stored as "connect_wake_at" in
 * SyncJob's preferences, and only then calls SyncJob.wakeNow. verdict turns the intent and the
 * Connect package's signing data into decide's inputs, and every failure there maps to a
 * non-ACCEPT verdict.
 */
package net.mirabex.mdm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Parcelable;

/** Single-signer gate for the MiraBex Connect wake broadcast.  The decision
 *  itself lives in ConnectWakeCore; this class only extracts the fields. */
public final class ConnectWakeReceiver extends BroadcastReceiver {
  static final String PREF_AT = "connect_wake_at";

  @Override public void onReceive(Context ctx, Intent intent) {
    try {
      // try-all: any exception is a miss, never surfaced noise
      if (verdict(ctx, intent) != ConnectWakeCore.Verdict.ACCEPT) return;
      if (Release.released(ctx)) return;
      Api.init(ctx);
      if (Api.deviceId().isEmpty()) return;   // not enrolled
      // The class lock makes read, check and stamp one step within the process, so two wakes
      // arriving together cannot both pass. apply() updates the in-memory preferences at once, so
      // the next read sees the new stamp.
      synchronized (ConnectWakeReceiver.class) {
        long now = System.currentTimeMillis();
        long last = SyncJob.prefs(ctx).getLong(PREF_AT, 0);
        if (!ConnectWakeCore.rateOk(last, now)) return;      // silent drop
        SyncJob.prefs(ctx).edit().putLong(PREF_AT, now).apply();
      }
      // Called outside the lock, once the stamp is recorded.
      SyncJob.wakeNow(ctx);
    } catch (Exception e) { /* never surfaced */ }
  }

  /** Raw verdict from the intent's extras and the Connect package's signers. */
  static ConnectWakeCore.Verdict verdict(Context ctx, Intent intent) {
    try {
    if (intent == null) return ConnectWakeCore.Verdict.WRONG_ACTION;
    Parcelable auth; String pkg;
    try {
      auth = intent.getParcelableExtra(ConnectWakeCore.EXTRA_AUTH);
      pkg = intent.getStringExtra(ConnectWakeCore.EXTRA_PKG);
    } catch (RuntimeException e) {
      // An unreadable extras parcel gives NO_AUTH.
      return ConnectWakeCore.Verdict.NO_AUTH;   // extras could not be read
    }
    // An auth extra that is not a PendingIntent counts as absent, and its creator stays null.
    boolean present = auth instanceof PendingIntent;
    String creatorPkg = present ? ((PendingIntent) auth).getCreatorPackage() : null;
    String[] signers = null; boolean multi = false;
    // The package lookup runs only when Connect is the creator. Otherwise signers stays null, and
    // decide returns WRONG_CREATOR before reading them.
    if (ConnectWakeCore.CONNECT_PKG.equals(creatorPkg)) {
      try {
        PackageInfo info = ctx.getPackageManager().getPackageInfo(
            ConnectWakeCore.CONNECT_PKG, PackageManager.GET_SIGNING_CERTIFICATES);
        SigningInfo si = info.signingInfo;
        if (si != null) {
          multi = si.hasMultipleSigners();
          // current APK signers only, not the signing lineage
          Signature[] all = si.getApkContentsSigners();
          if (all != null) {
            signers = new String[all.length];
            for (int i = 0; i < all.length; i++)
              signers[i] = ConnectWakeCore.sha256(all[i].toByteArray());
          }
        }
      } catch (PackageManager.NameNotFoundException ignored) {}
    }
    return ConnectWakeCore.decide(intent.getAction(), present, creatorPkg,
        signers, multi, pkg, ctx.getPackageName());
    } catch (Exception e) {
      // Any other unexpected exception is reported as WRONG_ACTION, so onReceive simply returns.
      return ConnectWakeCore.Verdict.WRONG_ACTION;   // any unexpected miss
    }
  }
}
