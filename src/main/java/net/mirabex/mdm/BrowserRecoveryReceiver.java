/*
 * Stamps "browser_recovery_at" before starting any work, so repeat broadcasts during a recovery
 * hit the two-minute gate. Policy.recoverBrowser then runs on a background thread while goAsync
 * keeps the broadcast open, and its message is logged and stored under "browser_recovery_result".
 */
package net.mirabex.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Handles MiraBex Browser's broadcast asking to be enrolled again.  Acts only
 * while this device has not been released.  There is no caller check here; the
 * broadcast only triggers a browser recovery, at most once every two minutes.
 */
public final class BrowserRecoveryReceiver extends BroadcastReceiver {
  static final String ACTION = "net.mirabex.mdm.action.BROWSER_NEEDS_ENROLLMENT";

  @Override public void onReceive(Context c, Intent in) {
    if (!ACTION.equals(in.getAction())) return;
    if (Release.released(c)) return;
    SharedPreferences p = Policy.prefs(c);
    long now = System.currentTimeMillis(), last = p.getLong("browser_recovery_at", 0);
    // The now >= last test reopens the gate when the clock has moved backwards, instead of
    // blocking until it catches up.
    if (now - last < 120000 && now >= last) return;     // at most one recovery per two minutes
    p.edit().putLong("browser_recovery_at", now).commit();
    final PendingResult pr = goAsync();
    new Thread(() -> {
      String result;
      try { result = Policy.recoverBrowser(c); }
      catch (Exception e) { result = "Browser recovery failed: " + e.getMessage(); }
      Log.i("MiraBex", result);
      p.edit().putString("browser_recovery_result", result).commit();
      // Ends the async broadcast; it is reached on both the success and failure paths.
      pr.finish();
    }, "mirabex-browser-recovery").start();
  }
}
