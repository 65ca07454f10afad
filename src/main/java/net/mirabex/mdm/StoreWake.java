/*
 * Sends an explicit broadcast to the store package, either unconditionally or only when the
 * store's managed config holds a non-blank enrollment code; every failure is swallowed.
 */
package net.mirabex.mdm;

import android.content.Context;
import android.content.Intent;

// Poke the store so it picks up its managed config now. Best-effort: failures
// are ignored.
final class StoreWake {
    static final String ACTION = "net.mirabex.store.action.MANAGED_CONFIG";

    private StoreWake() {}

    static void wake(Context c) {
        try {
            // setPackage limits delivery to that one package, and FLAG_INCLUDE_STOPPED_PACKAGES
            // lets it reach the store even while the store is in the stopped state.
            c.sendBroadcast(new Intent(ACTION).setPackage("net.mirabex.store")
                    .addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
        } catch (Exception ignored) {}
    }

    // Wakes the store only when its managed config carries a non-blank
    // enrollment code.
    static void wakeIfPending(Context c) {
        try {
            String code = AppConfig.bundle(c, "net.mirabex.store").getString("enrollment_code");
            // trim makes a whitespace-only code count as blank; any exception while reading,
            // including one from a null bundle, sends nothing.
            if (code != null && !code.trim().isEmpty()) wake(c);
        } catch (Exception ignored) {}
    }
}
