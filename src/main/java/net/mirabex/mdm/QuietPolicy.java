/*
 * Picks the pulse interval: the base, or a longer quiet interval when quiet mode is enabled, the
 * device is outside manage mode, and its last successful contact is at most a day old.
 * quietSeconds maps the stored choice onto one of four allowed values.
 */
package net.mirabex.mdm;

/**
 * Quiet pulls: once a device has reached its server, the pulse may use a
 * longer interval. Pure logic.
 *
 * The age comes from the last successful contact; a device that has never
 * had one (lastOk 0) never goes quiet.
 */
final class QuietPolicy {

    private QuietPolicy() {}

    /**
     * The pulse interval to use this round: the quiet one while quiet,
     * otherwise the base. The quiet interval never falls below the base.
     */
    static long intervalMs(long baseIntervalMs, boolean enabled, long lastOkMs,
                           long quietSeconds, long now, boolean inManageMode) {
        if (!quiet(enabled, lastOkMs, now, inManageMode)) return baseIntervalMs;
        // Example: base 900000 with a stored 7200 gives 21600 s, that is 21600000 ms.
        return Math.max(baseIntervalMs, quietSeconds(quietSeconds) * 1000);
    }

    /**
     * Quiet when enabled, not in manage mode, and the last successful
     * contact is not in the future and at most MAX_AGE_MS old.
     */
    static boolean quiet(boolean enabled, long lastOkMs, long now, boolean inManageMode) {
        return !inManageMode && enabled && lastOkMs > 0 && now >= lastOkMs
                && now - lastOkMs <= MAX_AGE_MS;
    }

    /** Clamp a stored quiet interval to a real option (bad input degrades to the default). */
    static long quietSeconds(long s) {
        if (s <= 0) return DEFAULT_QUIET_S;
        // Only 1, 6, 12 or 24 hours are accepted; any other value becomes 6 hours.
        return s == 3600L || s == 21600L || s == 43200L || s == 86400L ? s : DEFAULT_QUIET_S;
    }

    static final long DEFAULT_QUIET_S = 21600L;
    /** Longest age of the last successful contact that still allows quiet. */
    static final long MAX_AGE_MS = 86400000L;
}
