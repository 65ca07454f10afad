/*
 * Runs the device's background check-ins with a server: it schedules jobs, pulls commands, applies
 * them and queues their results for posting. The periodic, one-shot and wake jobs call perform,
 * while the pulse job calls pulse, which fetches a cheap version tag and runs perform only when
 * that tag differs from the last one fully synced. All state lives in the "mirabex"
 * SharedPreferences: the result outbox, the per-epoch command cursors, the in-flight command mark
 * and the quiet-mode fields. Quiet mode stretches network checks unless local work is queued. LOCK
 * serializes perform and recordResult, so outbox and cursor updates never interleave.
 */
package net.mirabex.mdm;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pull engine. Runs on schedule, on wake, or on the anti-theft pulse; fetches
 * commands after the durable cursor, applies them, and posts results back.
 */
public final class SyncJob extends JobService {

    /**
     * onStartJob routes PULSE to pulse(); every other id goes to perform(), with the background
     * flag set only for PERIODIC.
     */
    private static final int PERIODIC = 7301, ONE_SHOT = 7302, PULSE = 7303, WAKE = 7304;
    /**
     * A 45 s minimum latency; schedulePulse gives each pulse a deadline three times that, 135 s.
     */
    static final long PULSE_MS = 45_000L;      // anti-theft lock gate (cheap controlled wake)
    static final long PERIODIC_MS = 15 * 60_000L;
    /**
     * Guards the read-modify-write of the outbox in recordResult and the whole of perform. flush
     * takes no lock of its own; in this class it runs only inside perform.
     */
    static final Object LOCK = new Object();

    /** (Re)schedule the periodic, one-shot and pulse jobs. */
    static void schedule(Context ctx) {
        // Once released, no job is scheduled again.
        if (Release.released(ctx)) return;
        JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
        ComponentName cn = new ComponentName(ctx, SyncJob.class);
        // Scheduling an id that is already pending replaces it, so repeated calls leave one
        // periodic job. It is persisted, so it survives a reboot.
        js.schedule(new JobInfo.Builder(PERIODIC, cn)
                .setPeriodic(PERIODIC_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
        // A single perform soon after a network is available, at least 500 ms from now.
        js.schedule(new JobInfo.Builder(ONE_SHOT, cn)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(500)
                .build());
        schedulePulse(ctx);
    }

    /**
     * Wake a full pull as soon as a network is available, unless such a wake is
     * already pending.
     */
    static void wakeNow(Context ctx) {
        if (Release.released(ctx)) return;
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // Rescheduling a pending WAKE would replace it and restart its wait, so an already-pending
        // wake is left as it is.
        if (js != null && js.getPendingJob(WAKE) == null) {
            js.schedule(new JobInfo.Builder(WAKE, new ComponentName(ctx, SyncJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        }
    }

    /**
     * Schedule the next anti-theft pulse: every PULSE_MS, stretched while quiet mode
     * is active.
     */
    static void schedulePulse(Context ctx) {
        if (Release.released(ctx)) return;
        JobScheduler js = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
        long max = prefs(ctx).getLong("pulse_unsupported_until", 0L) > System.currentTimeMillis()
                ? PERIODIC_MS : PULSE_MS;
        long wanted = Math.min(max, PULSE_MS);
        // The deadline makes JobScheduler run the pulse even if it stays idle, so the lock gate
        // keeps ticking.
        long deadline = wanted * 3L;
        long now = System.currentTimeMillis();
        long interval = quietIntervalMs(ctx, PULSE_MS, now);
        // The pulse is stretched only when the quiet interval exceeds the 45 s base. QuietSchedule
        // gets the last pulse time and whether local rules need a quick pulse.
        if (interval > PULSE_MS && wanted == PULSE_MS) {
            wanted = QuietSchedule.pulseDelayMs(PULSE_MS, interval, prefs(ctx).getLong("pulse_at", 0L),
                    now, needsQuickLocal(ctx));
            deadline = QuietSchedule.deadlineMs(PULSE_MS, wanted);
        }
        // The pulse has no network constraint; pulse() itself returns "offline" when there is no
        // active network.
        js.schedule(new JobInfo.Builder(PULSE, new ComponentName(ctx, SyncJob.class))
                .setMinimumLatency(wanted)
                .setOverrideDeadline(deadline)
                .build());
    }

    static final String Q_ACTIVE = "quiet_active", Q_AT = "quiet_at", Q_SECONDS = "quiet_s";

    /**
     * Stores the server's quiet state. A null body or a missing flag means not quiet, and the poll
     * defaults to 21,600 s (6 h). commit is synchronous, so the quietNow call right after reads
     * the new values.
     */
    static void quietRecord(Context ctx, JSONObject body) {
        boolean quietBefore = quietNow(ctx);
        prefs(ctx).edit()
                .putBoolean(Q_ACTIVE, body != null && body.optBoolean("connectActive", false))
                .putLong(Q_AT, System.currentTimeMillis())
                .putLong(Q_SECONDS, body == null ? 21_600L : body.optLong("quietPollSeconds", 21_600L))
                .commit();
        // On a quiet-to-active transition, a stretched pending pulse is brought back to the normal
        // rate.
        if (quietBefore && !quietNow(ctx)) quietEnded(ctx);
    }

    static void quietFail(Context ctx) {
        // An unproven Connect heartbeat must never stretch a lock-gate pulse.
        boolean quietBefore = quietNow(ctx);
        // Only the active flag and timestamp are reset; the poll seconds keep their last value.
        prefs(ctx).edit().putBoolean(Q_ACTIVE, false).putLong(Q_AT, System.currentTimeMillis()).commit();
        if (quietBefore) quietEnded(ctx);
    }

    /** Quiet mode ended: bring a stretched pending pulse back to the normal rate. */
    static void quietEnded(Context ctx) {
        try {
            JobScheduler js = ctx.getSystemService(JobScheduler.class);
            if (js == null) return;
            JobInfo existing = js.getPendingJob(PULSE);
            // A pending pulse with at most 45 s latency is already at normal rate and is left
            // alone; only a stretched one is replaced.
            if (existing != null && existing.getMinLatencyMillis() > PULSE_MS) {
                schedulePulse(ctx);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reports whether local work is waiting: an in-flight command, queued results or local events,
     * pending local policy, or an own-install window. QuietPolicy.intervalMs receives the result.
     */
    static boolean quietPending(Context ctx) {
        try {
            SharedPreferences p = prefs(ctx);
            if (p.getLong("inflight", 0) > 0
                    || new JSONArray(p.getString("outbox", "[]")).length() > 0
                    || new JSONArray(p.getString("local_events", "[]")).length() > 0
                    || LocalPolicy.pending(ctx).length() > 0
                    || p.getLong("own_install_until", 0L) > 0) return true;
            return false;
        } catch (Exception e) {
            return true; // a corrupted queue is real work; stay reachable
        }
    }

    static long quietIntervalMs(Context ctx, long base, long now) {
        SharedPreferences p = prefs(ctx);
        return QuietPolicy.intervalMs(base, p.getBoolean(Q_ACTIVE, false),
                p.getLong(Q_AT, 0), p.getLong(Q_SECONDS, 21_600L), now, quietPending(ctx));
    }

    static boolean quietNow(Context ctx) {
        // Quiet means the computed interval is longer than the 45 s base pulse.
        return quietIntervalMs(ctx, PULSE_MS, System.currentTimeMillis()) > PULSE_MS;
    }

    /** Local rules that must keep a low-latency pulse even while quiet. */
    static boolean needsQuickLocal(Context ctx) {
        try {
            return LocalPolicy.bool(ctx, "blockUsbDebugging")
                    || prefs(ctx).getLong("own_install_until", 0) > 0;
        } catch (Exception e) {
            // When the check fails, a quick pulse is assumed to be needed, so the pulse is not
            // stretched.
            return true;
        }
    }

    /** One cheap pulse tick; a full sync runs only when the server version changed. */
    static String pulse(Context ctx) {
        // Returns a status string; onStartJob ignores it, so failures here only show through the
        // stored prefs.
        if (Release.released(ctx)) return "released";
        try {
            Api.init(ctx);
            // Quick local enforcement runs before the enrollment check, so it applies even on an
            // unenrolled device.
            LocalPolicy.enforceQuick(ctx);
            if (Api.deviceId().isEmpty()) return "not enrolled";
            // While the server is marked as lacking the pulse endpoint, pulses in the first 15
            // minutes after the last pulse_at return early. For example, a 404 at time T sets
            // pulse_at to T and the marker to T + 6 h, so pulses before T + 15 min stop here.
            if (prefs(ctx).getLong("pulse_unsupported_until", 0L) > System.currentTimeMillis()
                    && System.currentTimeMillis()
                    - prefs(ctx).getLong("pulse_at", 0)
                    < 15 * 60_000L) {
                return "server has no pulse; next full check later";
            }
            long now = System.currentTimeMillis();
            // Even when quiet, the network is only hit once the quiet interval since the last
            // pulse has passed.
            if (!QuietSchedule.networkDue(PULSE_MS, quietIntervalMs(ctx, PULSE_MS, now),
                    prefs(ctx).getLong("pulse_at", 0), now)) {
                return "quiet: MiraBex Connect active; next safety check later";
            }
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null || cm.getActiveNetwork() == null) return "offline";

            JSONObject pulse;
            try {
                pulse = Api.json("GET", "/api/device/pulse", null);
            } catch (IOException e) {
                // Any I/O failure ends quiet mode, so the next pulse is not stretched on unproven
                // state. The exception is rethrown and becomes "pulse failed: ..." in the outer
                // catch.
                quietFail(ctx);
                if (String.valueOf(e.getMessage()).contains("HTTP 404")) {
                    prefs(ctx).edit()
                            .putLong("pulse_unsupported_until", System.currentTimeMillis() + 6 * 60 * 60_000L)
                            .putLong("pulse_at", System.currentTimeMillis()).commit();
                }
                throw e;
            }
            quietRecord(ctx, pulse);
            String version = pulse.optString("v", "");
            String done = prefs(ctx).getString("pulse_v", "");
            // pulse_at is stamped after every successful GET, including the no-change case.
            prefs(ctx).edit().putLong("pulse_at", System.currentTimeMillis()).commit();
            if (version.equals(done)) return "no changes";

            // Store the version only after a successful full sync;
            // a failed pull must force the next pulse to try the full sync again.
            String result = perform(ctx);
            // On a failed sync both pulse_v and pulse_browser_v stay unchanged, so the next pulse
            // sees the difference again and retries.
            if (result.startsWith("Sync failed")) return result;
            String browserV = prefs(ctx).getString("pulse_browser_v", "");
            String browser = pulse.optString("browser", "");
            // Runs only after a full sync that did not fail.
            if (!browser.equals(browserV)) {
                BrowserLink.push(ctx, true);
                prefs(ctx).edit().putString("pulse_browser_v", browser).commit();
            }
            prefs(ctx).edit().putString("pulse_v", version).commit();
            return result;
        } catch (Exception e) {
            return "pulse failed: " + e.getMessage();
        }
    }

    /**
     * Returning true tells JobScheduler the work goes on in the thread. jobFinished then passes
     * false, so no retry is requested.
     */
    @Override public boolean onStartJob(JobParameters params) {
        if (Release.released(this)) return false; // not running, not rescheduling
        final boolean pulse = params.getJobId() == PULSE;
        final Context ctx = this;
        new Thread(() -> {
            try {
                if (pulse) pulse(ctx);
                else perform(ctx, params.getJobId() == PERIODIC);
            }
            finally { // reschedule even on a crash so enforcement keeps running
                // The pulse is a one-shot job, so it has to schedule its own next run; the other
                // jobs are not rescheduled here.
                if (pulse) schedulePulse(ctx);
                jobFinished(params, false);
            }
        }, "mirabex-job").start();
        return true;
    }

    /**
     * Asks for a reschedule if the system stops the job. The worker thread is not interrupted and
     * keeps running.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("mirabex", MODE_PRIVATE);
    }

    /** Queue a command result, replacing any earlier result for the same command. */
    public static void recordResult(Context ctx, long id, boolean success, String message) {
        recordResult(ctx, id, success, message, null);
    }

    /**
     * Drops any earlier result for the same id and cuts the message to 500 characters. It then
     * tags the result with the current epoch and appends it. With 201 rows queued, the oldest row
     * is removed.
     */
    public static void recordResult(Context ctx, long id, boolean success, String message,
                                    String outcome) {
        synchronized (LOCK) {
            try {
                SharedPreferences p = prefs(ctx);
                JSONArray ob = new JSONArray(p.getString("outbox", "[]"));
                JSONArray keep = new JSONArray();
                for (int i = 0; i < ob.length(); i++) { // replace any earlier result for this id
                    JSONObject o = ob.getJSONObject(i);
                    if (o.optLong("commandId") != id) keep.put(o);
                }
                JSONObject output = new JSONObject().put("commandId", id)
                        .put("success", success)
                        .put("message", message == null ? "" : message.substring(0, Math.min(message.length(), 500)));
                if (outcome != null) output.put("outcome", outcome);
                // Bind the outcome to the generation that produced it.
                String epoch = p.getString("db_epoch", "");
                if (!epoch.isEmpty()) output.put("epoch", epoch);
                keep.put(output);
                while (keep.length() > 200) keep.remove(0); // cap queue growth
                p.edit().putString("outbox", keep.toString()).commit(); // commit, not apply: survive a crash
            } catch (Exception e) {
                Log.e("MiraBex", "Could not save result", e);
            }
        }
    }

    /** Per-epoch command cursors. */
    static JSONObject cursors(SharedPreferences p) {
        // A corrupt stored value yields an empty object, so cursor lookups fall back to the global
        // "last" value.
        try { return new JSONObject(p.getString("cmd_cursors", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Record a handled command id under its epoch, or in the global cursor when there is none. */
    static void saveCursor(SharedPreferences p, String epoch, long id) {
        // With no epoch, the cursor goes to the single global "last" key instead of the per-epoch
        // map.
        if (epoch == null || epoch.isEmpty()) {
            p.edit().putLong("last", id).commit();
            return;
        }
        p.edit().putString("cmd_cursors",
                PhoneWinsCore.putCursor(cursors(p), epoch, id).toString()).commit();
    }

    /**
     * Drain the result outbox in order. Results from another epoch are parked in the
     * outbox; a 404 drops the result, any other failure keeps it and the rest.
     */
    static void flush(Context ctx) throws Exception {
        // Walks the outbox in order. keep collects parked rows; once a row is sent or dropped, the
        // stored outbox becomes keep plus the unsent tail.
        SharedPreferences p = prefs(ctx);
        JSONArray ob = new JSONArray(p.getString("outbox", "[]"));
        String epoch = p.getString("db_epoch", "");
        JSONArray keep = new JSONArray();
        for (int i = 0; i < ob.length(); i++) {
            JSONObject r = ob.getJSONObject(i);
            String outcomeEpoch = r.optString("epoch", "");
            // A row is parked only when both epochs are set and differ. Rows with no epoch, or any
            // row while no epoch is stored, are posted.
            if (!outcomeEpoch.isEmpty() && !epoch.isEmpty() && !outcomeEpoch.equals(epoch)) {
                keep.put(r); // parked: flows once its generation is current again
                continue;
            }
            try {
                Api.json("POST", "/api/device/results", r);
            } catch (Exception e) {
                // A 404 counts as handled, so the row is dropped by the progress save below.
                if (Api.httpCode(e) != 404) {
                    // Keep the parked rows, this result and the rest.
                    for (int j = i; j < ob.length(); j++) keep.put(ob.get(j));
                    p.edit().putString("outbox", keep.toString()).commit();
                    throw e;
                }
            }
            // Persist progress after each result: parked rows plus the unsent tail.
            JSONArray current = new JSONArray();
            for (int j = 0; j < keep.length(); j++) current.put(keep.get(j)); // parked so far
            for (int j = i + 1; j < ob.length(); j++) current.put(ob.get(j)); // this result's tail
            p.edit().putString("outbox", current.toString()).commit();
        }
    }

    /** One check-in. Single-flight: never runs concurrently with itself. */
    static String perform(Context ctx) {
        return perform(ctx, false);
    }

    /**
     * background is true only for the PERIODIC job. It gates the server part by the quiet interval
     * measured from last_sync_ok, so manual and wake syncs always reach the server.
     */
    static String perform(Context ctx, boolean background) {
        synchronized (LOCK)
        {
            try {
                if (Release.released(ctx)) return "Released from MDM; nothing to do";
                Api.init(ctx);
                Policy.owner(ctx);
                String adoption = Policy.protectBrowser(ctx);
                // Local policy is applied before any remote command.
                LocalPolicy.migrate(ctx);
                LocalPolicy.applyAll(ctx);
                TrackerLocation.apply(ctx);
                Apps.reapply(ctx);
                BrowserLink.push(ctx);
                if (BrowserKick.needsKick(ctx)) BrowserKick.kick(ctx, false);
                // Local policy has already run, so an unenrolled device still gets its local
                // settings.
                if (Api.deviceId().isEmpty()) {
                    prefs(ctx).edit().putString("last_sync_result", "Not connected to a server (phone settings still apply)").commit();
                    return "Not connected to a server — phone settings still apply";
                }
                if (background) {
                    long now = System.currentTimeMillis();
                    long due = quietIntervalMs(ctx, PERIODIC_MS, now);
                    if (!QuietSchedule.networkDue(PERIODIC_MS, due,
                            prefs(ctx).getLong("last_sync_ok", 0), now)) {
                        return "Quiet: phone settings applied; server check waits (MiraBex Connect active); " + adoption;
                    }
                }
                SharedPreferences p = prefs(ctx);

                // Recover an in-flight command: the previous sync applied it but died
                // before posting the result. We cannot know whether it succeeded, so
                // record an honest "outcome unknown" rather than drop or replay it.
                long stuck = p.getLong("inflight", 0);
                // Only an in-flight mark older than 10 minutes is turned into an "outcome unknown"
                // result. A younger one stays set and blocks the command loop below.
                if (stuck > 0 && System.currentTimeMillis() - p.getLong("inflight_at", 0) > 10 * 60 * 1000) {
                    recordResult(ctx, stuck, false, "Outcome unknown: operation interrupted before Android confirmed it");
                    p.edit().remove("inflight").commit();
                }

                // A flush failure throws out of perform and is handled as "Sync failed".
                flush(ctx);
                LocalInstall.flushEvents(ctx);
                JSONObject inventory = Policy.inventory(ctx);
                Api.json("POST", "/api/device/inventory", inventory);
                // Mark as sent only after the POST succeeded.
                AppConfig.markSent(ctx, inventory);

                // Commands are read against the cursor saved for the current epoch.
                String epoch = p.getString("db_epoch", "");
                // The saved cursor for this epoch is used, falling back to the global "last"
                // value.
                long after = PhoneWinsCore.cursorFor(cursors(p), epoch, p.getLong("last", 0));
                JSONObject r = Api.json("GET", "/api/device/commands?after=" + after
                        + "&epoch=" + (epoch.isEmpty() ? "none" : epoch), null);
                // The server's generation tag wins: refetch under it.
                String freshEpoch = r.optString("dbEpoch", "");
                // When the server reports another epoch, it is stored and the commands are fetched
                // again from that epoch's cursor. If the server still flags a mismatch, nothing
                // runs.
                if (!freshEpoch.equals(epoch)) {
                    epoch = freshEpoch;
                    after = PhoneWinsCore.cursorFor(cursors(p), epoch, p.getLong("last", 0));
                    p.edit().putString("db_epoch", epoch).commit();
                    r = Api.json("GET", "/api/device/commands?after=" + after
                            + "&epoch=" + (epoch.isEmpty() ? "none" : epoch), null);
                    if (r.optBoolean("epochMismatch", false)) {
                        r.put("commands", new JSONArray());
                    }
                }
                // An epoch with no saved cursor is a fresh generation: only commands
                // marked to run on it are executed.
                boolean freshEpochFirstSync = !epoch.isEmpty() && !PhoneWinsCore.seen(cursors(p), epoch);
                JSONArray commands = r.getJSONArray("commands");
                quietRecord(ctx, r);
                int ran = 0;
                // There are at most 25 pages. A second page is fetched only on a fresh epoch's
                // first sync when a full page of 200 came back.
                for (int page = 0; page < 25; page++) {
                    boolean blocked = false;
                    for (int i = 0; i < commands.length(); i++) {
                        JSONObject c = commands.getJSONObject(i);
                        long id = c.getLong("id");
                        if (id <= after) continue;                 // already handled under this epoch
                        // ran also counts commands skipped as old-generation history.
                        ran++;
                        if (freshEpochFirstSync && !PhoneWinsCore.runOnFreshEpoch(c)) {
                            // Old-generation history: a coincidentally-colliding id
                            // on a fresh watermark must never execute.
                            saveCursor(p, epoch, id);
                            after = id;
                            continue;
                        }

                        // Another action is still waiting for Android's delayed result.
                        // Keep the cursor at that operation until its outcome is durable.
                        if (p.getLong("inflight", 0) > 0) {
                            blocked = true; break;
                        }

                        // Mark the command in-flight so a crash can be reported as
                        // unknown on the next wake.
                        saveCursor(p, epoch, id);
                        p.edit().putLong("inflight", id).putLong("inflight_at", System.currentTimeMillis()).commit();

                        String keptNote = null;
                        if ("release_mdm".equals(c.optString("action"))) {
                            // Release needs an explicit confirm:true.
                            if (!ReleaseCore.confirmed(c.opt("confirm"))) {
                                recordResult(ctx, id, false, "Refused: release_mdm needs confirm:true (nothing was changed)");
                                p.edit().remove("inflight").commit();
                                flush(ctx);
                                after = id;
                                continue;
                            }
                            // Terminal command: clear the in-flight mark and release.
                            p.edit().remove("inflight").commit();
                            // Returns at once: later commands, the phone settings sync and the
                            // final inventory are skipped.
                            return Release.run(ctx, id, "dashboard");
                        } else if ((keptNote = PhoneWins.check(ctx, c)) != null) {
                            // The phone's newer change wins: not executed, reported as kept.
                            recordResult(ctx, id, true, keptNote, PhoneWinsCore.OUTCOME_KEPT);
                            p.edit().remove("inflight").commit();
                            flush(ctx);
                            after = id;
                            continue;
                        } else {
                            boolean waiting = false;
                            String result;
                            try {
                                result = Policy.apply(ctx, c);
                                if (c.has("keptPhone")) {
                                    result += " · Kept the phone's newer change: " + c.optJSONArray("keptPhone").join(", ").replace("\"", "");
                                }
                                // Pending state is detected from the result text. The in-flight
                                // mark then stays set and no result is queued; the recovery step
                                // at the start of a later perform reports it once ten minutes have
                                // passed.
                                waiting = result.contains("awaiting Android result");
                                if (!waiting) {
                                    // Immediate confirmations may POST in this sync.
                                    recordResult(ctx, id, true, result); // terminal: success
                                    p.edit().remove("inflight").commit();
                                }
                            } catch (Exception ce) {
                                // A refusal reports its own message; other errors report their type.
                                recordResult(ctx, id, false,
                                    ce instanceof LockAskCore.Refused
                                        ? ce.getMessage()
                                        : ce.getClass().getSimpleName() + ": " + ce.getMessage());
                                p.edit().remove("inflight").commit();
                            }
                            // Flushing after each command posts results promptly. A failure throws
                            // out of perform with the cursor already advanced and the result kept
                            // in the outbox.
                            flush(ctx);
                            if (waiting) {
                                // Delayed work blocks every later command until its result arrives.
                                blocked = true; break;
                            }
                        }
                        after = id;
                    }
                    // A full page on a fresh epoch's first sync: fetch the next one.
                    if (!blocked && freshEpochFirstSync && commands.length() >= 200) {
                        // freshEpochFirstSync requires a non-empty epoch, so the "none"
                        // substitution is not needed here.
                        r = Api.json("GET", "/api/device/commands?after=" + after + "&epoch=" + epoch, null);
                        if (r.optBoolean("epochMismatch", false)) break;
                        commands = r.getJSONArray("commands");
                    } else break;
                }
                String pushed = PhoneSettings.sync(ctx);
                TrackerLocation.apply(ctx);

                // Fresh after-inventory regardless, so the Commands page shows the new state promptly.
                try {
                    JSONObject fresh = Policy.inventory(ctx);
                    Api.json("POST", "/api/device/inventory", fresh);
                    AppConfig.markSent(ctx, fresh);
                } catch (Exception inventoryErr) { /* best effort */ }

                // last_sync_ok is set only after a full run, and the background gate measures from
                // it.
                p.edit().putLong("last_sync_ok", System.currentTimeMillis()).putString("last_sync_result", "OK").commit();
                return "Checked in: " + ran + " new commands; inventory sent; " + pushed + "; " + adoption;
            } catch (Exception e) {
                // Any failure records its message and time and ends quiet mode, so the next pulse
                // runs at the normal rate.
                prefs(ctx).edit().putString("last_sync_result", "Failed: " + e.getMessage()).putLong("last_sync_fail", System.currentTimeMillis()).commit();
                quietFail(ctx);
                return "Sync failed: " + e.getMessage();
            }
        }
    }
}
