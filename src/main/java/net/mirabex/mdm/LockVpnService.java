/*
 * Holds the single live service instance in a static field so Lock can ask whether it runs,
 * rebuild it or shut it down from outside. configure routes all IPv4 and IPv6 traffic of the
 * allowed apps into a tun, and a daemon thread reads each packet and discards it. configure and
 * close are synchronized on the instance and share tun and drain.
 */
package net.mirabex.mdm;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.util.Set;

/** Blackhole VPN for locked apps that Android refused to suspend: only those
 *  apps are routed into the tun, and whatever they send is read and dropped. */
public final class LockVpnService extends VpnService {
  private static volatile LockVpnService inst;
  private ParcelFileDescriptor tun;
  private Thread drain;

  static boolean running() { return inst != null; }

  /** The lock set changed: rebuild the running tun's app set. */
  static void reconfigureNow() {
    LockVpnService s = inst;
    if (s != null) s.configure();
  }

  /** Close the tun and stop the running service, if any. */
  static void shutdown() {
    LockVpnService s = inst;
    if (s != null) {
      s.close();
      s.stopSelf();
    }
  }

  /**
   * onDestroy clears inst only if it still points here, so a late destroy of an older instance
   * does not erase a newer one.
   */
  @Override public void onCreate() { super.onCreate(); inst = this; }

  @Override public int onStartCommand(Intent i, int f, int id) {
    // When released, START_NOT_STICKY keeps the system from restarting the service.
    if (Release.released(this)) { close(); stopSelf(); return START_NOT_STICKY; }
    configure();
    return START_STICKY;
  }
  @Override public void onRevoke() {
    // User switched the VPN off in Settings.
    Lock.setVpnState(this, "off: switched off in Settings");
    close();
    stopSelf();
  }
  @Override public void onDestroy() { close(); if (inst == this) inst = null; super.onDestroy(); }

  /** (Re)build the blackhole tun over the current fallback set. The new
   *  interface is established before the old one is closed; with no app to
   *  cover, the service stops. */
  private synchronized void configure() {
    Set<String> fallback = Lock.fallback(this);
    Builder b = new Builder()
        .setSession("MiraBex app lock")
        .setMtu(1500)
        .setBlocking(true)
        // Address and default route for both IPv4 and IPv6.
        .addAddress("10.215.173.1", 32).addRoute("0.0.0.0", 0)
        .addAddress("fd00:5f7:1ec::1", 128).addRoute("::", 0);
    int covered = 0;
    for (String p : fallback) {
      // addAllowedApplication throws for a package that is not installed; it is skipped and not
      // counted, so fallback {A installed, B removed} gives covered = 1.
      try { b.addAllowedApplication(p); ++covered; } catch (Exception ignored) {}
    }
    // A Builder with no allowed app would route every app, so with nothing to cover the service
    // stops instead.
    if (covered == 0) { close(); Lock.setVpnState(this, "off"); stopSelf(); return; }
    try { b.setMetered(false); } catch (Exception ignored) {}
    ParcelFileDescriptor fd;
    try { fd = b.establish(); }
    catch (Exception e) { Lock.setVpnState(this, "failed:" + e.getClass().getSimpleName() + " " + e.getMessage()); return; }
    // establish returns null when the VPN has not been prepared for this app; the previous tun, if
    // any, stays in use.
    if (fd == null) { Lock.setVpnState(this, "failed:Android has not allowed MiraBex's VPN"); return; }
    ParcelFileDescriptor old = tun;
    tun = fd;
    startDrain(fd);
    // The previous drain thread is not interrupted; closing the old fd makes its read fail, which
    // ends that thread.
    if (old != null) { try { old.close(); } catch (Exception ignored) {} }
    Lock.setVpnState(this, "on");
  }

  /** Read and drop everything the tun delivers, on a daemon thread that ends
   *  when interrupted or when the fd is closed. */
  private void startDrain(ParcelFileDescriptor fd) {
    drain = new Thread(() -> {
      // The buffer is far larger than the 1500 MTU, so each read takes a whole packet, and
      // blocking mode makes read wait for the next one.
      byte[] buf = new byte[32767];
      try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
        // Ends on end of stream, on an interrupt seen between reads, or on a read error once the
        // fd is closed.
        while (!Thread.currentThread().isInterrupted() && in.read(buf) >= 0) {}
      } catch (Exception ignored) {}
    }, "mirabex-vpn-drop");
    drain.setDaemon(true);
    drain.start();
  }
  private synchronized void close() {
    // An interrupt alone does not wake a thread blocked in read; closing tun below is what ends
    // it.
    if (drain != null) drain.interrupt();
    drain = null;
    if (tun != null) { try { tun.close(); } catch (Exception ignored) {} }
    tun = null;
  }
}
