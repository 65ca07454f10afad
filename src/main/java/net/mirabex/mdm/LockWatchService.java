/*
 * Runs a foreground service with one background thread that polls usage events about every half
 * second for the most recently resumed package. When that package is in the set from
 * Lock.fallback, it launches LockedActivity over it and kills the package's background processes
 * shortly after. onStartCommand posts the ongoing notification and starts the thread only if none
 * is alive. The static volatile run flag is shared by stop, onDestroy and the loop, and the loop
 * writes the static state that state() returns.
 */
package net.mirabex.mdm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Set;

// Polls usage events for the current foreground app. When a locked app comes to the front,
// LockedActivity is launched over it and the app's background processes are killed.
public final class LockWatchService extends Service {
  private static final int NOTE_ID = 8801;
  private static final String CHANNEL = "mirabex_lock";
  /**
   * Static so stop() can end a loop started by any instance, and volatile so the poll thread sees
   * the write; the loop only notices it at its next check, after the current sleep.
   */
  private static volatile boolean run;
  private static volatile String state = "off";
  private Thread thread;

  // Current state of the watcher, for the status line.
  static String state() {
    return state;
  }

  static void start(Context context) {
    // onStartCommand repeats this check, since the system can restart a sticky service without
    // going through start.
    if (Release.released(context)) return;
    try {
      context.startForegroundService(new Intent(context, LockWatchService.class));
    } catch (Exception error) {
      state = "failed:" + error.getClass().getSimpleName();
    }
  }

  static void stop(Context context) {
    run = false;
    try {
      context.stopService(new Intent(context, LockWatchService.class));
    } catch (Exception ignored) {
    }
    state = "off";
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Release.released(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      // A quiet persistent notification keeps this foreground service running.
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(new NotificationChannel(
          CHANNEL, "App lock", NotificationManager.IMPORTANCE_MIN));
      Notification note = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(getApplicationInfo().icon)
        .setContentTitle("MiraBex app lock is on")
        .setOngoing(true)
        .build();
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(NOTE_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(NOTE_ID, note);
      }
    } catch (Exception error) {
      state = "failed:" + error.getClass().getSimpleName();
    }
    // Repeated start commands reuse a live thread instead of adding a second poller; run is set
    // before start so the new loop does not exit at once.
    if (thread == null || !thread.isAlive()) {
      run = true;
      thread = new Thread(this::loop, "mirabex-lock-watch");
      thread.setDaemon(true);
      thread.start();
    }
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    run = false;
    // Ends this instance's poll thread at once, so a service started again before it wakes
    // doesn't find it still polling beside the new one.
    if (thread != null) thread.interrupt();
    super.onDestroy();
  }

  private void loop() {
    UsageStatsManager usage = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    // The first window reaches two seconds back, so an app resumed just before the service started
    // is still caught.
    long since = System.currentTimeMillis() - 2000;
    String lastKicked = "";
    long lastKickAt = 0;
    while (run) {
      try {
        if (!power.isInteractive()) {
          // Screen off: pause and drop the events of the off period.
          Thread.sleep(2000);
          since = System.currentTimeMillis() - 1000;
          continue;
        }
        // Without usage access the loop only reports the state and checks again every five
        // seconds.
        if (!Lock.usageAccess(this)) {
          state = "no usage access";
          Thread.sleep(5000);
          continue;
        }
        state = "watching";
        Set<String> locked = Lock.fallback(this);
        // An empty locked set ends the service, so it has to be started again once apps are
        // locked.
        if (locked.isEmpty()) {
          state = "off";
          stopSelf();
          return;
        }
        long now = System.currentTimeMillis();
        // The end is now + 1 so an event stamped exactly at now is inside the queried range.
        UsageEvents events = usage.queryEvents(since, now + 1);
        String foreground = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
          events.getNextEvent(event);
          // Later resumes overwrite earlier ones, so foreground ends as the newest resumed package
          // in the window.
          if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
            foreground = event.getPackageName();
          }
        }
        // The window start steps back a little so resume events that arrive late are
        // still seen by the next poll.
        since = Math.max(since, now - 1500);
        if (foreground != null && locked.contains(foreground)) {
          // One resume event stays inside the window for several polls, so the same package is
          // kicked again only after more than 1500 ms; a different package is kicked at once.
          if (!foreground.equals(lastKicked) || now - lastKickAt > 1500) {
            try {
              kick(foreground);
            } finally {
              lastKickAt = now;
              lastKicked = foreground;
            }
          }
        }
        Thread.sleep(500);
      } catch (InterruptedException interrupted) {
        return;
      } catch (Exception error) {
        // A poll error must not end the thread; it is shown through the state.
        state = "error:" + error.getClass().getSimpleName();
        try {
          Thread.sleep(3000);
        } catch (InterruptedException interrupted) {
          return;
        }
      }
    }
  }

  /**
   * Called on the poll thread. The 1200 ms wait before the kill runs on its own thread so polling
   * is not held up, and the last closed package and time are written with a synchronous commit.
   */
  private void kick(String pkg) {
    try {
      startActivity(new Intent(this, LockedActivity.class)
        .putExtra("pkg", pkg)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
          | Intent.FLAG_ACTIVITY_NO_ANIMATION
          | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    } catch (Exception ignored) {
    }
    // Give the notice a moment to show, then kill the app's background processes.
    new Thread(() -> {
      try {
        Thread.sleep(1200);
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).killBackgroundProcesses(pkg);
      } catch (Exception ignored) {
      }
    }, "mirabex-lock-kill").start();
    // Record which app was closed last and when.
    getSharedPreferences("mirabex", MODE_PRIVATE).edit()
      .putLong("lock_last_closed_at", System.currentTimeMillis())
      .putString("lock_last_closed", pkg)
      .commit();
  }
}
