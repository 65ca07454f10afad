/*
 * Holds the pure "phone wins" rules and the bookkeeping helpers around them, none of which touch
 * Android state. keepPhone is the single stamp comparison PhoneWins uses; isBlock and isBlockValue
 * supply its tie-break, and the target builders make the watermark keys PhoneWins stores.
 * clearable decides which tried keys are settled from several JSON maps, and snapshot copies the
 * phone-sourced entries. cursorFor, seen, runOnFreshEpoch and putCursor read and update per-epoch
 * cursors kept as JSON objects whose key order serves as age.
 */
package net.mirabex.mdm;

import org.json.JSONObject;

/**
 * The decision "should we keep the phone's change or apply the queued
 * command?" — pure logic used by {@link PhoneWins}. Phone strictly newer,
 * or a tie on a non-blocking command: keep the phone.
 *
 * The tie biases toward blocking: a blocking command applies when in doubt.
 */
final class PhoneWinsCore {
    private PhoneWinsCore() {}

    /** Phone-edit watermark keys. */
    static String appTarget(String pkg) { return "app:" + pkg; }
    /**
     * A feature named "*" produces the same key as configAll for that package.
     */
    static String configTarget(String pkg, String feature) { return "config:" + pkg + ":" + feature; }
    static String configAll(String pkg) { return "config:" + pkg + ":*"; }

    /** Blocking actions; a tie with one goes to the command. */
    static boolean isBlock(String action) {
        if (action == null) return false;
        // A null or unlisted action is non-blocking, so a tie on it keeps the phone.
        switch (action) {
            case "suspend": case "remove": case "uninstall": case "block_uninstall":
            case "hide": case "lock": case "disallow":
                return true;
            default:
                return false;
        }
    }

    /**
     * A restriction entry is blocking when it is true, except allowedApps,
     * an allowlist where true grants the list.
     */
    static boolean isBlockValue(String key, Object value) {
        // Only a real Boolean true blocks: a key with true gives true, the same key with the
        // string "true" gives false, and allowedApps with true gives false.
        return !"allowedApps".equals(key) && Boolean.TRUE.equals(value);
    }

    /**
     * The watermark target a queued app command speaks about, or null when
     * it has none (other actions, or no package name).
     */
    static String commandTarget(JSONObject cmd) {
        String action = cmd.optString("action", "");
        String pkg = cmd.optString("packageName", "");
        // restore, unhide, unlock and install get targets but are not blocking, so a tie on them
        // keeps the phone's change.
        switch (action) {
            case "suspend": case "remove": case "uninstall": case "hide":
            case "lock": case "restore": case "unhide": case "unlock": case "install":
                return pkg.isEmpty() ? null : appTarget(pkg);
            default:
                return null;
        }
    }

    /**
     * The tried keys that count as settled: last seen at the same stamp they
     * were tried with, and then either given a settling status by the pull
     * (when pull results exist), or stamped on the phone at or after that
     * stamp, or acked with the snapshot's value (unless the ack was a default).
     */
    static java.util.Set<String> clearable(JSONObject tried, JSONObject lastSeen,
            JSONObject keyResults, JSONObject phoneAt, JSONObject lastAck,
            JSONObject ackStatus, JSONObject values) {
        java.util.Set<String> out = new java.util.HashSet<>();
        if (tried == null) return out;
        java.util.Iterator<String> it = tried.keys();
        while (it.hasNext()) {
            String k = it.next();
            // The value is the stamp the key was tried with; a non-numeric value reads as 0.
            long v = tried.optLong(k);
            // only keys last seen at the stamp they were tried with
            if (lastSeen == null || !lastSeen.has(k) || lastSeen.optLong(k) != v) continue;
            // Once keyResults is non-null, a key without a settling status stays uncleared even if
            // phoneAt or the ack would clear it.
            if (keyResults != null) {
                // with pull results present, only their status decides
                String status = keyResults.optString(k, "");
                if ("taken".equals(status) || "same".equals(status) || "older".equals(status)) {
                    out.add(k);
                }
            } else if (phoneAt != null && phoneAt.has(k) && phoneAt.optLong(k) >= v) {
                out.add(k);
            } else {
                // The local value's "v" must match the last ack, and an ack whose status is
                // "default" never clears.
                JSONObject acked = values == null ? null : values.optJSONObject(k);
                if (acked != null && lastAck != null && lastAck.has(k)
                        && same(lastAck.opt(k), acked.opt("v"))
                        && !"default".equals(ackStatus == null ? "" : ackStatus.optString(k, ""))) {
                    out.add(k);
                }
            }
        }
        return out;
    }

    /** JSON acks carry typed values: "5" and 5 are equal, 0 and false are not. */
    static boolean same(Object a, Object b) {
        // Two nulls are equal and a single null is never equal to anything; otherwise values are
        // compared as strings.
        return a == null || b == null ? a == b : String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * A copy of the phone's own entries (src "phone", with a value and a
     * positive stamp), each as {v, at}.
     */
    static JSONObject snapshot(JSONObject current) {
        JSONObject out = new JSONObject();
        if (current == null) return out;
        try {
            java.util.Iterator<String> it = current.keys();
            while (it.hasNext()) {
                String k = it.next();
                JSONObject e = current.optJSONObject(k);
                if (e != null && "phone".equals(e.optString("src", ""))
                        && e.has("v") && e.optLong("at") > 0) {
                    // Entries without "v", or with "at" missing or at most 0, are left out; an
                    // exception returns what was copied up to that point.
                    out.put(k, new JSONObject().put("v", e.get("v")).put("at", e.optLong("at")));
                }
            }
        } catch (Exception ignore) {}
        return out;
    }

    /**
     * The cursor for an epoch: the stored value (0 when absent), or the
     * floor when there is no epoch.
     */
    static long cursorFor(JSONObject current, String epoch, long floor) {
        // Example: a null epoch gives the floor, while an epoch that is not a key gives 0 rather
        // than the floor.
        if (epoch == null || epoch.isEmpty()) return floor;
        return current == null || !current.has(epoch) ? 0 : current.optLong(epoch, 0);
    }

    /** Whether the epoch is a key of lastSeen. */
    static boolean seen(JSONObject lastSeen, String epoch) {
        return epoch != null && !epoch.isEmpty()
                && lastSeen != null && lastSeen.has(epoch);
    }

    /** True when the peek carries no status or a pending one. */
    static boolean runOnFreshEpoch(JSONObject peek) {
        // peek must be non-null; a status of, for example, "done" gives false.
        return !peek.has("status") || "pending".equals(peek.optString("status"));
    }

    /**
     * Store a cursor as the newest entry, then drop the first other entries
     * until at most 8 remain.
     */
    static JSONObject putCursor(JSONObject cursors, String key, long value) {
        try {
            // Copying through toString keeps the caller's object unmodified.
            JSONObject out = cursors == null ? new JSONObject() : new JSONObject(cursors.toString());
            out.remove(key); // new insertion order: the stamped epoch is the newest
            out.put(key, value);
            while (out.length() > 8) {
                java.util.Iterator<String> it = out.keys();
                String oldest = null;
                // The key just stored is skipped, so the newest cursor is never the one dropped;
                // with 9 entries, the first other key goes.
                while (it.hasNext()) { String k = it.next(); if (!k.equals(key)) { oldest = k; break; } }
                if (oldest == null) break;
                out.remove(oldest);
            }
            return out;
        } catch (Exception e) {
            // On any exception the input comes back unchanged, including null.
            return cursors;
        }
    }

    /**
     * Whether the phone's change is kept over the command.
     * A missing stamp on either side: the command wins. Phone strictly newer:
     * the phone wins. Equal stamps: the phone wins unless the command blocks.
     */
    static boolean keepPhone(long phoneAt, long queuedAt, boolean block) {
        // Examples: (100, 100, false) is true, (100, 100, true) is false, (101, 100, true) is
        // true, and any 0 stamp is false.
        if (phoneAt <= 0 || queuedAt <= 0) return false;
        if (phoneAt > queuedAt) return true;
        if (phoneAt == queuedAt && !block) return true;
        return false;
    }

    /** This command's result was kept back, not applied. */
    static final String OUTCOME_KEPT = "kept_phone_change";
    static final String KEPT_MESSAGE = "Kept the phone's newer change";
}
