/*
 * Produces the texts for the manual "Check for updates" control and decides whether a tap may run.
 * check drives one round through the caller's Steps: a settings snapshot, the sync, a second
 * snapshot only when the reply parses as a check-in, and then summary turns the reply and the
 * count into the final line. waitMs and tooSoon enforce and word the 15-second floor between taps.
 */
package net.mirabex.mdm;

/**
 * What the manual sync trigger says, and whether it should run at all.
 * Pure logic.
 */
final class QuickSyncCore {
    private QuickSyncCore() {}

    // button texts
    static final String LABEL = "Check for updates";
    static final String LABEL_OFF = "Not connected to a server";
    static final String CHECKING = "Checking\u2026";
    static final String UNREACHABLE = "Couldn't reach the server";

    /** Floor between two taps. */
    static final long MIN_GAP_MS = 15_000;

    /** Message for a tap inside the floor. */
    static String tooSoon(long remainingMs) {
        // Rounds up and never shows 0: 1 ms and 0 ms give 1 s, 14001 ms gives 15 s.
        long s = Math.max(1, (remainingMs + 999) / 1000);
        return "Just checked \u00b7 try again in " + s + " s";
    }

    /**
     * How many commands the server queued, or -1 when the summary line
     * isn't a checked-in one.
     */
    private static final java.util.regex.Pattern CHECKED_IN =
            java.util.regex.Pattern.compile("^Checked in: (\\d+) new command");

    static int commands(String summary) {
        if (summary == null) return -1;
        java.util.regex.Matcher m = CHECKED_IN.matcher(summary);
        // Example: "Checked in: 3 new commands" gives 3; a count too large for an int throws,
        // which check turns into UNREACHABLE.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** How many managed settings differ between the two snapshots. */
    static int changed(java.util.Map<String, String> before,
                       java.util.Map<String, String> after) {
        int n = 0;
        for (java.util.Map.Entry<String, String> e : after.entrySet()) {
            String old = before.get(e.getKey());
            // Example: before {a=1, b=2} and after {a=1, b=3, c=4} counts b and c; the loop below
            // then adds keys that vanished.
            if (old == null ? e.getValue() != null : !old.equals(e.getValue())) n++;
        }
        // a key that vanished counts too
        for (String k : before.keySet()) if (!after.containsKey(k)) n++;
        return n;
    }

    /** The button's terminal line. */
    static String summary(String firstLine, int changedSettings, String time) {
        // Failure, offline and release lines are checked before counting, so they never read as up
        // to date.
        if (firstLine == null || firstLine.startsWith("Sync failed")) return UNREACHABLE;
        if (firstLine.startsWith("Not connected")) return LABEL_OFF;
        if (firstLine.startsWith("Released")) return "This phone is no longer managed";
        // pulled = commands queued + settings the pull moved
        int n = Math.max(0, commands(firstLine)) + Math.max(0, changedSettings);
        return n == 0 ? "Up to date \u00b7 " + time
                : "Applied " + n + (n == 1 ? " change" : " changes") + " \u00b7 " + time;
    }

    /** The steps of one check. */
    interface Steps {
        java.util.Map<String, String> settings();
        String sync() throws Exception;
        String time();
    }

    /** One tap, end to end: snapshot → pull → summarize. */
    static String check(Steps io) {
        try {
            java.util.Map<String, String> before = io.settings();
            String line = io.sync();
            // settings are compared only after a checked-in reply
            int changed = line != null && commands(line) >= 0 ? changed(before, io.settings()) : 0;
            return summary(line, changed, io.time());
        } catch (Exception e) {
            return UNREACHABLE;
        }
    }

    /** The button's resting label. */
    static String label(boolean connected) {
        return connected ? LABEL : LABEL_OFF;
    }

    /** 0 = a tap is allowed now; otherwise how long the floor has left. */
    static long waitMs(long lastMs, long now) {
        // Example: last at 10000, now 20000 leaves 5000 ms; a first tap (0) is always allowed.
        if (lastMs <= 0 || now < lastMs) return 0; // clock moved back — never deadlock
        long left = MIN_GAP_MS - (now - lastMs);
        return left > 0 ? left : 0;
    }
}
