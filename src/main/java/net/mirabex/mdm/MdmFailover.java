/*
 * Tracks which of three server URLs is in use: slot 0 is the primary, and slots 1 and 2 are
 * optional fallbacks normalized by valid. Callers report outcomes through failed, succeeded,
 * verified, probeFailed and rejectedFallback. They read selected, shouldProbe and
 * fallbackNeedsVerification to decide where requests go. The constructor rebuilds the state from
 * stored values, sustained failures rotate to a fallback, and a success on the primary returns to
 * slot 0.
 */
package net.mirabex.mdm;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

// Failover state between the primary MDM URL and up to two fallback URLs. Plain Java,
// no Android types.
final class MdmFailover {
  /**
   * failed switches only once at least two failures span 30 s: failures at 0 s and 20 s do not
   * switch, but a third at 31 s does.
   */
  static final long SUSTAINED_MS = 30L * 1000L;
  /**
   * The delay after a switch or a failed probe before shouldProbe turns true.
   */
  static final long PROBE_MS = 60L * 1000L;
  // Minimum time before a move to the same target is due again.
  static final long MOVE_RETRY_MS = 10L * 60L * 1000L;

  /**
   * TLS errors return false first; connect, timeout, unknown host, no route and other socket
   * errors count as retryable, and anything else does not.
   */
  static boolean retryableTransport(Exception error) {
    if (error instanceof SSLException) return false;
    return error instanceof ConnectException
      || error instanceof SocketTimeoutException
      || error instanceof UnknownHostException
      || error instanceof NoRouteToHostException
      || error instanceof SocketException;
  }

  private final String primary;
  private String fallback1;
  private String fallback2;
  private int active;
  private int failures;
  private long firstFailureAt = -1;
  private long nextProbeAt;
  private boolean fallbackVerified;

  /**
   * fallbackVerified is not restored, so a restored active fallback must be verified again. An
   * active index that names an empty slot becomes 0, and a negative failure count becomes 0.
   */
  MdmFailover(String primary, String fallback1, String fallback2, int active, int failures, long firstFailureAt, long nextProbeAt) {
    this.primary = primary;
    this.fallback1 = valid(fallback1, primary);
    this.fallback2 = valid(fallback2, primary);
    if (this.fallback1 != null && this.fallback1.equals(this.fallback2)) this.fallback2 = null;
    if (active == 1 && this.fallback1 != null) this.active = 1;
    else if (active == 2 && this.fallback2 != null) this.active = 2;
    else this.active = 0;
    this.failures = Math.max(0, failures);
    this.firstFailureAt = firstFailureAt;
    this.nextProbeAt = nextProbeAt;
  }

  // Normalizes an https origin (no userinfo, path, query or fragment; lower-case host;
  // default port dropped). Returns null when invalid or equal to the primary.
  static String valid(String raw, String primary) {
    if (raw == null || raw.trim().isEmpty()) return null;
    try {
      URI uri = new URI(raw.trim());
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return null;
      if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) return null;
      if (uri.getPort() < -1) return null;
      String path = uri.getRawPath();
      if (path != null && !path.isEmpty() && !"/".equals(path)) return null;
      String host = uri.getHost().toLowerCase(Locale.ROOT);
      if (host.contains(":") && !host.startsWith("[")) host = "[" + host + "]";
      String origin = "https://" + host + (uri.getPort() >= 0 && uri.getPort() != 443 ? ":" + uri.getPort() : "");
      String baseline = primary == null ? "" : primary.replaceAll("/+$", "");
      return origin.equalsIgnoreCase(baseline) ? null : origin;
    } catch (Exception ignored) {
      return null;
    }
  }

  String primary() { return primary; }
  String fallback1() { return fallback1; }
  String fallback2() { return fallback2; }

  int active() { return active; }

  int failures() { return failures; }

  long firstFailureAt() { return firstFailureAt; }

  long nextProbeAt() { return nextProbeAt; }

  String selected() {
    // Any other state resolves to the primary.
    if (active == 1) return fallback1;
    if (active == 2) return fallback2;
    return primary;
  }

  // True while a fallback is active but not yet verified.
  boolean fallbackNeedsVerification() {
    return active != 0 && !fallbackVerified;
  }

  boolean shouldProbe(long now) {
    return active != 0 && now >= nextProbeAt;
  }

  // Adopts delivered fallback URLs: a blank URL clears its slot, an invalid one leaves the
  // slot unchanged. If the active fallback is cleared, the primary is selected again.
  void delivered(String fallback1Url, String fallback2Url) {
    String first = valid(fallback1Url, primary);
    String second = valid(fallback2Url, primary);
    if (fallback1Url == null || fallback1Url.trim().isEmpty() || first != null) this.fallback1 = first;
    if (fallback2Url == null || fallback2Url.trim().isEmpty() || second != null) this.fallback2 = second;
    if (this.fallback1 != null && this.fallback1.equals(this.fallback2)) this.fallback2 = null;
    if ((this.active == 1 && this.fallback1 == null) || (this.active == 2 && this.fallback2 == null))
      recovered();
    // A delivery always clears verification, so an active fallback has to be confirmed again.
    if (active != 0) fallbackVerified = false;
  }

  // The wanted URL is only accepted when the reporting URL is the primary or the verified,
  // currently selected fallback.
  String moveTarget(String wanted, String origin) {
    if (origin == null || wanted == null) return null;
    // While no fallback is active, only reports from the primary pass.
    if (!origin.equals(primary) && (active == 0 || !fallbackVerified || !origin.equals(selected())))
      return null;
    return valid(wanted, primary);
  }

  // A move is due for a new target, or for the same one once MOVE_RETRY_MS has passed
  // (or the last time is unknown or in the future).
  static boolean moveDue(String target, String lastTarget, long lastAt, long now) {
    return target != null
      && (!target.equals(lastTarget) || lastAt < 0L || now < lastAt || now - lastAt >= MOVE_RETRY_MS);
  }

  void verified() {
    fallbackVerified = true;
    // Verification also clears the failure streak, so failures before it do not count toward the
    // next switch.
    failures = 0;
    firstFailureAt = -1;
  }

  void recovered() {
    active = 0;
    failures = 0;
    firstFailureAt = -1;
    nextProbeAt = 0;
    fallbackVerified = false;
  }

  void probeFailed(long now) {
    // Only the probe time moves; the active slot is left as it is.
    nextProbeAt = now + PROBE_MS;
  }

  // A success on the primary ends any failover; elsewhere it clears the failure streak.
  void succeeded(String domain) {
    if (primary.equals(domain)) recovered();
    else {
      failures = 0;
      firstFailureAt = -1;
    }
  }

  void failed(String domain, long now) {
    // Results for a URL other than the selected one, such as a late reply after a switch, are
    // ignored.
    if (!domain.equals(selected())) return;
    // The streak restarts when it is new, unset, or the clock has gone back before its start.
    if (failures == 0 || firstFailureAt < 0 || now < firstFailureAt) firstFailureAt = now;
    failures++;
    if (failures >= 2 && now - firstFailureAt >= SUSTAINED_MS) {
      // Slot 0 moves to 1, or to 2 if 1 is empty, while 1 and 2 swap if the other exists. With no
      // other slot the index stays, but the counters still reset and a probe is scheduled.
      if (active == 0) {
        if (fallback1 != null) active = 1;
        else if (fallback2 != null) active = 2;
      } else if (active == 1 && fallback2 != null) active = 2;
      else if (active == 2 && fallback1 != null) active = 1;
      failures = 0;
      firstFailureAt = -1;
      fallbackVerified = false;
      nextProbeAt = now + PROBE_MS;
    }
  }

  // Switches to the other fallback, if there is one, when the active fallback is rejected.
  void rejectedFallback() {
    if (active == 1 && fallback2 != null) {
      active = 2;
      fallbackVerified = false;
    } else if (active == 2 && fallback1 != null) {
      active = 1;
      fallbackVerified = false;
    }
  }

  static boolean retryableStatus(int status) {
    return status >= 500 && status < 600;
  }
}
