/*
 * Keeps a persisted map from each target to the time it was last changed on the phone, and holds
 * back queued commands that would undo such a change. mark stamps a target with the current
 * LocalPolicy time and at reads a stamp back. check picks a rule from the command's action: app
 * commands with a watermark target are judged whole, set_restrictions keys are judged against
 * LocalPolicy's phone-sourced entries, and set_app_config fields are judged against per-field and
 * package-wide config stamps. Kept keys are removed from the command in place, and every
 * comparison goes through PhoneWinsCore.keepPhone.
 */
package net.mirabex.mdm;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "The phone wins": decides, for a queued dashboard command, whether it
 * would undo something changed on the phone after the command was queued.
 * Such commands, or the affected keys of them, are kept back with a note.
 */
final class PhoneWins {
    private PhoneWins() {}
    /**
     * Same private "mirabex" preference file that Pin reads and writes.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("mirabex", Context.MODE_PRIVATE);
    }

    /** Persisted phone-edit watermarks: target -> epoch ms of the edit on the phone.
     *  Targets: "app:<pkg>", "config:<pkg>:<feature>", "config:<pkg>:*". */
    static synchronized JSONObject changes(Context c) {
        // A missing or unparsable "phone_changes" string gives an empty map, so every target then
        // reads as never changed.
        try {
            return new JSONObject(prefs(c).getString("phone_changes", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static synchronized void mark(Context c, String target) {
        try {
            // Read, put and write all happen under the PhoneWins class lock, which changes also
            // takes (reentrantly), so two marks in this process cannot lose each other's entry.
            JSONObject ch = changes(c);
            ch.put(target, LocalPolicy.now(c));
            // keep it small: drop the first entry
            if (ch.length() > 600) {
                java.util.Iterator<String> it = ch.keys();
                if (it.hasNext()) ch.remove(it.next());
            }
            // commit writes synchronously, so the next changes call sees this stamp; any exception
            // leaves the stored map as it was.
            prefs(c).edit().putString("phone_changes", ch.toString()).commit();
        } catch (Exception ignore) {}
    }

    /**
     * 0 for a never-marked target, which keepPhone treats as no stamp, so the command wins.
     */
    static long at(Context c, String target) {
        return changes(c).optLong(target, 0);
    }

    /**
     * Filter one queued command against the rules of "the phone wins".
     * Mutates cmd (strips the kept keys); returns a human note when the
     * phone's change would have been undone, null otherwise.
     */
    static String check(Context c, JSONObject cmd) {
        try {
            long queuedAt = cmd.optLong("createdAtMs", 0);
            if (queuedAt <= 0) return null; // no creation time: can't judge, apply
            String action = cmd.optString("action", "");
            // Only app actions that carry a packageName get a target; all other commands fall
            // through to the config branches below.
            String target = PhoneWinsCore.commandTarget(cmd);
            // commands on the manager's own package are never kept back
            if (target != null) {
                if (Apps.MDM.equals(cmd.optString("packageName", ""))) return null;
                long ph = at(c, target);
                // The tie-break comes from the action: a suspend queued at the exact stamp of the
                // phone edit applies, while a restore at the same stamp is kept back.
                if (PhoneWinsCore.keepPhone(ph, queuedAt, PhoneWinsCore.isBlock(action))) {
                    // Example: a phone stamp 90 minutes old gives "... (changed on the phone 90
                    // min ago, after this was queued)".
                    return PhoneWinsCore.KEPT_MESSAGE + " (changed on the phone "
                            + ago(c, ph) + ", after this was queued)";
                }
                return null;
            }
            if ("set_restrictions".equals(action)) {
                JSONObject cfg = cmd.optJSONObject("config");
                if (cfg == null) return null;
                JSONObject lp = LocalPolicy.values(c);
                java.util.List<String> kept = new java.util.ArrayList<>();
                java.util.Iterator<String> it = cfg.keys();
                // Keys are copied out first so that cfg can have entries removed inside the loop
                // below.
                java.util.List<String> keys = new java.util.ArrayList<>();
                while (it.hasNext()) keys.add(it.next());
                for (String k : keys) {
                    JSONObject l = lp.optJSONObject(k);
                    // Only entries whose src is "phone" can win; a true restriction wins a tie for
                    // the command, while false or allowedApps loses it to the phone.
                    if (l != null && "phone".equals(l.optString("src", ""))
                            && PhoneWinsCore.keepPhone(l.optLong("at"), queuedAt, PhoneWinsCore
                                    .isBlockValue(k, cfg.opt(k)))) {
                        cfg.remove(k);
                        kept.add(k);
                    }
                }
                // Nothing kept: the command goes on untouched. Everything kept: the note lists the
                // keys. Partly kept: the rest applies and keptPhone lists what was held back.
                if (kept.isEmpty()) return null;
                if (cfg.length() == 0) {
                    return PhoneWinsCore.KEPT_MESSAGE + " (" + String.join(", ", kept) + ")";
                }
                cmd.put("keptPhone", new JSONArray(kept));
                return null;
            }
            if ("set_app_config".equals(action)) {
                // Falls back to packageName when "pkg" is absent.
                String pkg = cmd.optString("pkg", cmd.optString("packageName", ""));
                if (pkg.isEmpty()) return null;
                // The package-wide "*" stamp; it counts for every field of the package below.
                long ph = at(c, PhoneWinsCore.configAll(pkg));
                if (cmd.optBoolean("reset", false)) {
                    // a reset touches every individual config of the package set on the phone
                    JSONObject ch = changes(c);
                    java.util.Iterator<String> it = ch.keys();
                    String pre = "config:" + pkg + ":";
                    while (it.hasNext()) {
                        String k = it.next();
                        // The prefix also matches the "*" entry. Example: config:p:* at 100 and
                        // config:p:a at 250 give ph = 250.
                        if (k.startsWith(pre)) ph = Math.max(ph, ch.optLong(k));
                    }
                    if (PhoneWinsCore.keepPhone(ph, queuedAt, false)) {
                        return PhoneWinsCore.KEPT_MESSAGE + " (app settings for " + pkg + ")";
                    }
                    return null;
                }
                JSONObject values = cmd.optJSONObject("values");
                if (values == null) return null;
                java.util.List<String> fields = new java.util.ArrayList<>();
                java.util.Iterator<String> it = values.keys();
                while (it.hasNext()) fields.add(it.next());
                java.util.List<String> kept = new java.util.ArrayList<>();
                for (String k : fields) {
                    // Each field is judged by the later of the package-wide stamp and its own
                    // stamp; config changes never block, so a tie keeps the phone.
                    long fp = Math.max(ph, at(c, PhoneWinsCore.configTarget(pkg, k)));
                    if (PhoneWinsCore.keepPhone(fp, queuedAt, false)) {
                        values.remove(k);
                        kept.add(k);
                    }
                }
                if (kept.isEmpty()) return null;
                if (values.length() == 0) {
                    return PhoneWinsCore.KEPT_MESSAGE + " (app settings for " + pkg
                            + ": " + String.join(", ", kept) + ")";
                }
                cmd.put("keptPhone", new JSONArray(kept));
                return null;
            }
        } catch (Exception ignore) {}
        return null;
    }

    static String ago(Context c, long ms) {
        // Minutes are rounded down and clamped at 0: 150 minutes gives "2 h ago", 119 gives "119
        // min ago", and a stamp in the future gives "just now".
        long min = Math.max(0, (LocalPolicy.now(c) - ms) / 60000);
        return min < 1 ? "just now" : min < 120 ? min + " min ago" : (min / 60) + " h ago";
    }
}
