/*
 * Decides whether a MiraBex Connect wake broadcast is accepted, using only plain values that
 * ConnectWakeReceiver extracts from the intent and the package manager. decide runs a fixed chain
 * of checks, in order: action, presence of a PendingIntent, creator package, Connect's signers,
 * then the pkg extra. It returns the verdict of the first check that fails. rateOk is the separate
 * time gate applied after acceptance.
 */
package net.mirabex.mdm;

import java.security.MessageDigest;
import java.util.Locale;

/** Android-free decision logic for the MiraBex Connect wake broadcast.
 *  No PackageManager / Context anywhere. */
final class ConnectWakeCore {
  static final String ACTION = "net.mirabex.connect.action.WAKE";
  static final String CONNECT_SIGNER =
      "4b13db45431ef5c468588495da6fa09d4c2f4510a18ac66032a6fa7cb59a881b";
  static final String CONNECT_PKG = "net.mirabex.connect";
  static final String EXTRA_AUTH = "auth";
  static final String EXTRA_PKG = "pkg";
  static final long MIN_GAP_MS = 10_000;

  enum Verdict { ACCEPT, WRONG_ACTION, NO_AUTH, WRONG_CREATOR, CONNECT_MISSING,
                 MULTIPLE_SIGNERS, WRONG_SIGNER, WRONG_PKG }

  /** The creator package comes from the PendingIntent passed as auth extra,
   *  which the sender cannot choose freely. */
  static Verdict decide(String action,
                        boolean pendingIntentPresent,
                        String creatorPackage,
                        String[] connectSignerSha256,    // null = package absent
                        boolean connectHasMultipleSigners,
                        String pkgExtra,
                        String ownPackage) {
    if (!ACTION.equals(action)) return Verdict.WRONG_ACTION;
    if (!pendingIntentPresent) return Verdict.NO_AUTH;
    // The creator check comes before any signer check, so signer data is ignored unless Connect
    // created the PendingIntent.
    if (!CONNECT_PKG.equals(creatorPackage)) return Verdict.WRONG_CREATOR;
    if (connectSignerSha256 == null || connectSignerSha256.length == 0)
      return Verdict.CONNECT_MISSING;
    // Exactly one signer hash is required; any other count, or the multiple-signers flag, gives
    // MULTIPLE_SIGNERS.
    if (connectHasMultipleSigners || connectSignerSha256.length != 1)
      return Verdict.MULTIPLE_SIGNERS;
    // norm removes colons, trims and lowercases, so a fingerprint written as "AB:CD" compares as
    // "abcd".
    if (!CONNECT_SIGNER.equals(norm(connectSignerSha256[0])))
      return Verdict.WRONG_SIGNER;
    // The pkg extra must equal this app's own package name, so a wake addressed to another package
    // is refused.
    if (ownPackage == null || !ownPackage.equals(pkgExtra))
      return Verdict.WRONG_PKG;
    return Verdict.ACCEPT;
  }

  static String norm(String s) { return s == null ? "" : s.replace(":", "").trim().toLowerCase(Locale.ROOT); }

  /**
   * Returns "" when hashing fails, and "" never equals CONNECT_SIGNER.
   */
  static String sha256(byte[] bytes) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(bytes);
      StringBuilder sb = new StringBuilder(64);
      for (byte x : d) sb.append(String.format("%02x", x & 255));
      return sb.toString();
    } catch (Exception e) { return ""; }
  }

  /** Receiver rate gate: at least 10s between wakes.  Backward clock jumps
   *  must not wedge the gate shut. */
  static boolean rateOk(long lastMs, long nowMs) {
    // Example: with last at 5000, a now of 14999 gives a gap of 9999 and is refused, while 15000
    // passes. A last of 0 always passes.
    if (lastMs <= 0 || nowMs < lastMs) return true;
    return nowMs - lastMs >= MIN_GAP_MS;
  }

  private ConnectWakeCore() {}
}
