/*
 * Holds the decision logic for the local-install binder verb in plain Java: shared constants
 * (descriptors, transaction codes, the store package and certificate pin, size and pattern
 * limits), a caller check and a request check. LocalInstall fills in the inputs from
 * PackageManager and policy facts, then callerRefusal and decide turn them into null for allowed
 * or a user-facing reason. Each check runs in a fixed order, so the first rule that fails picks
 * the message.
 */
package net.mirabex.mdm;

import java.util.List;

/// LocalInstallCore — the install verb's checks in plain Java, with no Android calls.
final class LocalInstallCore {
    private LocalInstallCore() {}

    static final String DESCRIPTOR = "net.mirabex.mdm.ILocalInstall";
    static final String CALLBACK_DESCRIPTOR = "net.mirabex.store.ILocalInstallCallback";
    static final int TX_HELLO = 1, TX_INSTALL = 2;
    static final int CB_EVENT = 1;

    static final String STORE_PKG = "net.mirabex.store";
    /**
     * Compared case-insensitively against the caller's single signer digest.
     */
    static final String STORE_CERT = "c1547b724af21e480f12fa9812b8711dbf461564e868fe6ef634afa10dd1edec"; // SHA-256 of the Store's signing certificate
    /**
     * 200 MiB, that is 209,715,200 bytes.
     */
    static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
    /**
     * Request ids are 1 to 80 letters, digits or hyphens, which also keeps them usable as file
     * names.
     */
    static final String REQ_RE = "[A-Za-z0-9-]{1,80}";
    /**
     * Needs at least two dot-separated segments, each starting with a letter or underscore; a.b
     * matches, while a single-segment name does not.
     */
    static final String PKG_RE = "[a-zA-Z_][a-zA-Z0-9_]*(\\.[a-zA-Z_][a-zA-Z0-9_]*)+";

    static final int API = 1;

    /** Refusal for a second request while the same app is still installing. */
    static final String ALREADY_INSTALLING = "Already installing this app";

    /// null = allowed; else the exact refusal reason to show the user/log.
    /// Trust is a digest pin, not package name plus "some Android certificate".
    static String callerRefusal(String[] packages, boolean multipleSigners, List<String> callerSigners) {
        // Checks go in this order: package count, package name, signer shape, then the digest pin.
        // So a store build signed with another key gets a different message from a different app.
        if (packages == null || packages.length != 1) return "caller not allowed: not a single app";
        if (!STORE_PKG.equals(packages[0])) return "caller not allowed: " + packages[0] + " is not MiraBex Store";
        if (multipleSigners || callerSigners == null || callerSigners.size() != 1) return "caller not allowed: unexpected signers";
        if (!STORE_CERT.equalsIgnoreCase(callerSigners.get(0))) return "caller not allowed: MiraBex Store signed with another key";
        return null;
    }

    /// Everything the verb knows about one request, filled from the request and
    /// PackageManager/policy facts.
    static final class Request {
        String requestId, pkg, expectedSha256, expectedSigner;
        long expectedVersionCode = -1L, apkVersionCode = -1L, installedVersionCode = -1L, bytes;
        List<String> apkSigners, installedSigners;
        boolean released, deviceOwner, removedByAdmin, protectedTarget, inFlight;
        String apkPkg, actualSha256;
    }

    /// null = the Store may install; else the exact refusal reason.
    static String decide(Request r) {
        // Device state is checked before request content, so a released or non-owner device
        // reports that whatever the file.
        if (r.released) return "MiraBex MDM is released from this phone";
        if (!r.deviceOwner) return "MiraBex MDM isn't the device owner";
        if (r.requestId == null || !r.requestId.matches(REQ_RE)) return "bad request";
        if (r.pkg == null || !r.pkg.matches(PKG_RE)) return "Invalid package name";
        // Size bounds come before the parse check because LocalInstall skips parsing outside
        // 512..MAX_APK_BYTES.
        if (r.bytes < 512) return "That file isn't an APK";
        if (r.bytes > MAX_APK_BYTES) return "APK over 200 MB";
        if (r.apkPkg == null) return "Android could not read the APK";
        if (!r.apkPkg.equals(r.pkg)) return "The file is " + r.apkPkg + ", not " + r.pkg; // no smuggling either way
        if (r.protectedTarget) return "Protected app: MiraBex MDM won't replace it";
        // The expected digest must be 64 hex characters and match the computed one ignoring case;
        // a missing or malformed expectation gets the same message as a mismatch.
        if (r.expectedSha256 == null || !r.expectedSha256.matches("[a-fA-F0-9]{64}")
            || !r.expectedSha256.equalsIgnoreCase(r.actualSha256)) return "Download could not be verified";
        // An expectedVersionCode of 0 or less skips this check, so the default -1 accepts any
        // version code.
        if (r.expectedVersionCode > 0 && r.apkVersionCode != r.expectedVersionCode)
            return "The file is version " + r.apkVersionCode + ", not " + r.expectedVersionCode;
        // The APK must have exactly one signer digest, and it must equal expectedSigner ignoring
        // case.
        if (r.apkSigners == null || r.apkSigners.size() != 1 || r.expectedSigner == null
            || !r.expectedSigner.equalsIgnoreCase(r.apkSigners.get(0))) return "Download could not be verified";
        // Non-null only when the app counts as installed. The new signer must then appear among
        // the installed digests, and the version must rise strictly: with 7 installed, 8 is
        // accepted while 7 and 6 are refused.
        if (r.installedSigners != null) {
            boolean signerMatch = false;
            for (String signer : r.installedSigners) signerMatch |= signer.equalsIgnoreCase(r.apkSigners.get(0));
            if (!signerMatch) return "This version can't replace the installed app";
            if (r.apkVersionCode < r.installedVersionCode) return "Older than the version on this phone (no downgrades)";
            if (r.apkVersionCode == r.installedVersionCode) return "This version is already installed";
        }
        // Policy removal and an install already in progress are checked last, after all file and
        // signer checks pass.
        if (r.removedByAdmin) return "This app is unavailable on this phone";
        if (r.inFlight) return ALREADY_INSTALLING;
        return null;
    }

    /// Removed or hidden by policy, and still hidden on the device.
    static boolean removedByAdmin(boolean policyRemoved, boolean policyHidden, boolean reconciledHidden) {
        // Both parts are needed: a policy with hidden=true while the package is visible on the
        // device gives false.
        return (policyRemoved || policyHidden) && reconciledHidden;
    }
}
