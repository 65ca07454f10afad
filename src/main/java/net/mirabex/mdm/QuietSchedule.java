/*
 * Computes the pulse delay, the watchdog deadline and whether a network pass is due, each from the
 * base interval, the possibly longer interval and the last touch stamp. A touch stamp of 0 or one
 * in the future counts as no elapsed time.
 */
package net.mirabex.mdm;

/**
 * Pure decisions of the adaptive pulse schedule — the rules that decide
 * when a network pass is due and how far the round may stretch — so they
 * are testable apart from the alarm scheduling that consumes them.
 */
final class QuietSchedule {

    private QuietSchedule() {}

    /**
     * Delay to the next pulse: the base, or, for a longer interval outside
     * manage mode, what is left of it since touchedMs, kept between the two.
     */
    static long pulseDelayMs(
        long base,
        long stretchedInterval,
        long touchedMs,
        long now,
        boolean inManageMode
    ) {
        if (stretchedInterval <= base || inManageMode) return base;
        // Example: base 60000, stretched 3600000, touched 3000000 ms ago leaves 600000; a stamp of
        // 0 or in the future gives the base.
        long remaining = touchedMs > 0 && touchedMs <= now
            ? stretchedInterval - (now - touchedMs)
            : base;
        return Math.max(base, Math.min(stretchedInterval, remaining));
    }

    /** Watchdog staleness floor: three intervals at or below the base, else the interval plus 15 minutes. */
    static long deadlineMs(long base, long intervalMs) {
        // Example: base and interval 60000 give 180000; an interval of 3600000 gives 4500000.
        return intervalMs <= base ? intervalMs * 3 : intervalMs + 15 * 60 * 1000;
    }

    /**
     * Whether a network pass is due. At or below the base interval it
     * always is; above it, not while the last touch lies less than one
     * interval back.
     */
    static boolean networkDue(long base, long intervalMs, long touchedMs, long now) {
        if (intervalMs <= base) return true;
        // a stamp in the future counts nothing as elapsed: the pass is due
        if (touchedMs > 0 && touchedMs <= now && now - touchedMs < intervalMs) {
            return false;
        }
        return true;
    }
}
