/*
 * Applies the tracking location rules: when tracking is active and the app is trusted, it grants
 * each missing location permission through Ops and turns location on. trusted compares a signer
 * digest with the constant without regard to case.
 */
package net.mirabex.mdm;

/** Decides when tracking owns the three GPS permissions and phone GPS state. */
final class TrackerGrantCore {
    interface Ops {
        boolean isGranted(String permission);
        /** True only after the grant is accepted. */
        boolean grant(String permission) throws Exception;
        boolean locationOn();
        void enableLocation() throws Exception;
    }
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    static final String COARSE = "android.permission.ACCESS_COARSE_LOCATION";
    static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";
    /** Digest of the signing certificate that may receive all three. */
    static final String SIGNER = "27b70da7605bae124c9263061bfa24752e9974b993b764ca4006a06e9c53c9a8";

    /** Grants missing location permissions and turns location on; returns the number of grants. */
    static int apply(boolean active, boolean miraBexSigned, Ops ops) throws Exception {
        // Example: active with FINE already granted → COARSE and BACKGROUND are granted and 2 is
        // returned.
        if (!active || !miraBexSigned) return 0; // inactive or untrusted: touch nothing
        int changed = 0;
        for (String permission : new String[]{FINE, COARSE, BACKGROUND}) {
            if (!ops.isGranted(permission)) {
                if (!ops.grant(permission)) {
                    // The first refusal aborts; grants already made stay, and location is not
                    // turned on.
                    throw new IllegalStateException("Android refused " + permission);
                }
                changed++;
            }
        }
        if (!ops.locationOn()) {
            ops.enableLocation();
        }
        return changed;
    }

    static boolean trusted(String signerDigest) {
        return SIGNER.equalsIgnoreCase(signerDigest);
    }
}
