/*
 * Manages the optional admin PIN, stored as a salted PBKDF2-SHA256 string in the shared "mirabex"
 * preferences together with a timestamp and a source. validate screens a new PIN, set stores a
 * local hash, and fromServer adopts the server's hash only when it is newer. check first asks
 * lockedForMs whether a lock is running, then verifies through PhoneSettings.verify; fail counts
 * misses and sets an escalating lock. The keys pin_fails, pin_lock_until and pin_lock_set link
 * these methods.
 */
package net.mirabex.mdm;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The optional admin PIN: hashing, adopting the server's hash, and the
 * lockout after repeated failures.
 */
final class Pin {

    private Pin() {}

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("mirabex", Context.MODE_PRIVATE);
    }

    static boolean has(Context c) {
        // Only the presence of a hash counts; its format is not checked here.
        return p(c).getString("pin_hash", null) != null;
    }

    /** Rejects only obvious patterns; null when the PIN is acceptable. */
    static String validate(String pin) {
        if (pin == null || !pin.matches("[0-9]{4,12}")) {
            return "Use 4 to 12 digits";
        }
        // Rejects one repeated digit such as "1111"; "1212" passes.
        if (pin.matches("(\\d)\\1+")) {
            return "Too easy: don't repeat one digit";
        }
        // Rejects any ascending or descending run of 4 or more, such as "3456" or "8765"; runs do
        // not wrap, so "9012" passes.
        if ("0123456789".contains(pin) || "9876543210".contains(pin)) {
            return "Too easy: not a straight run of digits";
        }
        return null;
    }

    static final int ITER = 20000;

    /**
     * Stored as {@code pbkdf2-sha256$ITER$salt_b64$hash_b64}, the same
     * format {@link #fromServer} accepts.
     */
    static String hash(String pin) {
        try {
            // A fresh random salt each time, so hashing the same PIN twice gives different
            // strings.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            javax.crypto.SecretKeyFactory f = javax.crypto.SecretKeyFactory
                    .getInstance("PBKDF2WithHmacSHA256");
            javax.crypto.spec.PBEKeySpec spec = new javax.crypto.spec.PBEKeySpec(
                    pin.toCharArray(), salt, ITER, 256);
            byte[] dk = f.generateSecret(spec).getEncoded();
            return "pbkdf2-sha256$" + ITER + "$"
                    + android.util.Base64.encodeToString(salt, android.util.Base64.NO_WRAP)
                    + "$" + android.util.Base64.encodeToString(dk, android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            // Crypto failures surface to the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /** Store a locally chosen PIN; stamps pin_at so an older server hash loses to it. */
    static void set(Context c, String pin, long atMs) {
        // pin_at is the caller's atMs, not the current clock.
        p(c).edit().putString("pin_hash", hash(pin)).putLong("pin_at", atMs)
                .putString("pin_src", "phone").commit();
    }

    /**
     * Adopt the server's hash when it is newer than ours (or we have none).
     * Equal timestamps: a tie goes to the local value.
     */
    static void fromServer(Context c, String hash, long atMs) {
        if (hash == null || !hash.startsWith("pbkdf2-sha256$")) return;
        long ours = p(c).getLong("pin_at", 0);
        // With a local hash, a server stamp that is equal or older is ignored; with none, any
        // well-prefixed server hash is adopted.
        if (atMs <= ours && has(c)) return;
        p(c).edit().putString("pin_hash", hash).putLong("pin_at", atMs)
                .putLong("pin_synced_at", atMs)
                .putString("pin_src", "dashboard").commit();
    }

    /** Milliseconds of enforced lock remaining, 0 when open to entry. */
    static long lockedForMs(Context c) {
        long now = System.currentTimeMillis();
        long until = p(c).getLong("pin_lock_until", 0);
        long set = p(c).getLong("pin_lock_set", 0);
        if (until <= 0) return 0;
        // Example: set 1000, until 61000, now 500 rewrites the lock as 500 to 60500 and returns
        // 60000.
        if (now < set) {
            // Clock moved backwards: don't strand the deadline in the future.
            long keep = until - set;
            p(c).edit().putLong("pin_lock_set", now).putLong("pin_lock_until", now + keep).commit();
            return keep;
        }
        // Returns 0 once the deadline has passed; the stored deadline is left in place.
        return Math.max(0, until - now);
    }

    /**
     * Check a PIN against the stored hash: null on success (the failure
     * count is reset), otherwise the message to show.
     */
    static String check(Context c, String pin) {
        long locked = lockedForMs(c);
        if (locked > 0) {
            return "Locked. Try again in " + fmt(locked);
        }
        String stored = p(c).getString("pin_hash", null);
        boolean ok = stored != null
                && PhoneSettings.verify(pin == null ? "" : pin, stored);
        if (ok) {
            // pin_lock_set stays behind, but with no pin_lock_until lockedForMs returns 0.
            p(c).edit().putInt("pin_fails", 0).remove("pin_lock_until").commit();
            return null; // null = success
        } else {
            return fail(c, "Wrong PIN");
        }
    }

    /** Count a failure and return the user-facing message, escalating the lock. */
    static String fail(Context c, String base) {
        int fails = p(c).getInt("pin_fails", 0) + 1;
        SharedPreferences.Editor ed = p(c).edit().putInt("pin_fails", fails);
        String msg;
        if (fails >= 5) {
            // The lock doubles from the fifth miss: 5 gives 1 min, 6 gives 2 min, and 11 would
            // give 64 min but is capped at 60, which also holds for every later miss.
            long lock = Math.min(3600000L, 60000L << Math.min(6, fails - 5));
            long now = System.currentTimeMillis();
            ed.putLong("pin_lock_until", now + lock).putLong("pin_lock_set", now);
            msg = base + ". Locked for " + fmt(lock);
        } else {
            int left = 5 - fails;
            // Example: the fourth miss gives "Wrong PIN (1 try left)".
            msg = base + " (" + left + " tr" + (left == 1 ? "y" : "ies") + " left)";
        }
        // The count and any lock are written in one commit.
        ed.commit();
        return msg;
    }

    static String fmt(long ms) {
        // Rounds up at both steps: 1500 ms gives "2 s", 60000 gives "1 min", 61000 gives "2 min".
        long sec = (ms + 999) / 1000;
        return sec >= 60 ? (sec + 59) / 60 + " min" : sec + " s";
    }
}
