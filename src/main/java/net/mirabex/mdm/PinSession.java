/*
 * Tracks whether the admin PIN session is open and, while it is, the uptime and wall-clock moments
 * the stream was first left. login and lock clear those stamps, leave records the first leave, and
 * resume checks it with expired, either clearing the stamps or locking. save and restore carry the
 * same state across process death as a comma-separated string, and restoring runs it back through
 * resume against the current clocks.
 */
package net.mirabex.mdm;

/**
 * The admin-PIN session and when it survives leaving the stream: an
 * absence longer than {@link #LEAVE_MS} by either clock ends it. Pure
 * logic, testable without Android.
 */
final class PinSession {

    /** Longest absence from the stream that keeps the session. */
    static final long LEAVE_MS = 60000;

    private boolean authed;
    /**
     * -1 on both means no leave is stamped.
     */
    private long leftUptime = -1, leftWall = -1;

    /**
     * Whether activating a kiosk app needs a fresh PIN session: no app
     * stored yet ({@code null}) or a different app than the stored one.
     */
    static boolean needsSession(String stored, String pkg) {
        return stored == null || !stored.equals(pkg);
    }

    boolean isAuthed() { return authed; }
    long leftUptime() { return leftUptime; }
    long leftWall() { return leftWall; }

    void login() { authed = true; leftUptime = -1; leftWall = -1; }

    /** Drop the session: manual lock and failed resumes. */
    void lock() { authed = false; leftUptime = -1; leftWall = -1; }

    /**
     * Stamp the moment of leaving the stream. Only the first leave of an
     * authed session counts; a later one does not extend it.
     */
    void leave(long uptime, long wall) {
        // Leaving while locked records nothing.
        if (authed && leftUptime < 0) { leftUptime = uptime; leftWall = wall; }
    }

    /**
     * Resume the stream. True = session still alive; false = locked,
     * re-entry needed.
     */
    boolean resume(long uptime, long wall) {
        if (!authed) return false;
        // An authed session with no leave stamp resumes at once.
        if (leftUptime >= 0 && expired(leftUptime, leftWall, uptime, wall)) {
            lock();
            return false;
        }
        leftUptime = -1; leftWall = -1;
        return true;
    }

    /**
     * Persist across process death.
     * Format: "0", or "1,leftUptime,leftWall".
     */
    String save() {
        // An authed session with no leave stamp saves as "1,-1,-1", which restore turns into a
        // locked session.
        return authed ? "1," + leftUptime + "," + leftWall : "0";
    }

    /**
     * Rebuild a saved session. Unparseable input or an authed record without
     * a leave stamp gives a locked session; a stamped one is run through
     * {@link #resume} against the given clocks.
     */
    static PinSession restore(String saved, long nowUptime, long nowWall) {
        PinSession s = new PinSession();
        if (saved == null) return s;
        try {
            if (saved.startsWith("1,")) {
                // "0" or any string not starting with "1," stays locked; fewer than three fields
                // throw and end in lock.
                String[] f = saved.split(",");
                long lu = Long.parseLong(f[1]), lw = Long.parseLong(f[2]);
                s.authed = true;
                if (lu < 0) { s.lock(); return s; }
                s.leftUptime = lu;
                s.leftWall = lw;
                // The result is not needed: on expiry resume has already locked s.
                s.resume(nowUptime, nowWall);
            }
        } catch (Exception e) {
            s.lock();
        }
        return s;
    }

    /** The screen to open: the second argument when ownerPresent, else the third. */
    static String entryScreen(boolean ownerPresent, String ownerPin, String kioskPkg) {
        return ownerPresent ? ownerPin : kioskPkg;
    }

    /**
     * Example: left at uptime 1000 and wall 5000, back at uptime 50000 and wall 40000 is still
     * alive; a lower uptime, or a wall clock more than 60 s behind, counts as expired.
     */
    static boolean expired(long leftUptime, long leftWall,
                           long nowUptime, long nowWall) {
        long up = nowUptime - leftUptime;
        long wall = nowWall - leftWall;
        if (up < 0) return true;              // reboot
        if (wall < -LEAVE_MS) return true;    // clock jumped back
        return up > LEAVE_MS || wall > LEAVE_MS;   // away longer than the window
    }
}
