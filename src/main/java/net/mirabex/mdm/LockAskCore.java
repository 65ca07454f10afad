/*
 * Pure wording and decision helpers for the suspend-refused flow, tied together by the REFUSED
 * marker in message text. A Refused exception's message starts with the marker, so afterSuspend
 * sends a failed suspend whose error carries it to ASK_LOCK and any other failure to ERROR.
 * guideNeeded then decides whether the Usage access guide follows a lock choice, and afterSettings
 * picks the wording after the round-trip to Settings.
 */
package net.mirabex.mdm;

/**
 * Pure logic and wording for the "suspend refused, lock instead?" flow:
 * no android.* here.
 */
final class LockAskCore {
  private LockAskCore() {}

  static final String REFUSED = "suspend_refused";

  static String askText(String label) {
    return "Android won't let MDM suspend " + label + ". Lock it instead?\n\n"
        + "Locked apps stay installed but are hidden from the Launcher, closed when opened, and have no internet.";
  }

  /** Why Usage access is needed. */
  static String guideText(String label) {
    return "To close " + label + " when it's opened, MDM needs Usage access (one time).";
  }

  static String onText(String label) {
    return ON + "\n\n" + label + " now closes when it's opened.";
  }

  static final String ON = "Usage access is on \u2713";
  static final String STILL_OFF = "Usage access is still off. Switch on MDM in the list, then come back.";
  static final String[] STEP_LINES = {"Open Settings \u2192 Apps", "Special app access \u2192 Usage access", "MDM \u2192 Allow"};
  static final String STEPS = "Settings \u2192 Apps \u2192 Special app access \u2192 Usage access \u2192 MDM \u2192 Allow";
  static final String WARN = "Locked apps can still open \u2014 set up Usage access";

  /** The refusal message, starting with the REFUSED marker. Detail may be empty. */
  static String message(String label, String detail) {
    // message("Clock", "") gives "suspend_refused: Android won't let MDM suspend Clock"; a detail
    // "x" adds " (x)".
    return REFUSED + ": Android won't let MDM suspend " + label
        + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")");
  }

  /** True when the message carries the refusal marker. */
  static boolean isRefused(String msg) {
    // Uses contains rather than startsWith, so the marker still matches after a prefix: "Error:
    // suspend_refused: ..." gives true.
    return msg != null && msg.contains(REFUSED);
  }

  /** "lock" when the user chose to lock, else null. */
  static String answer(boolean lockChosen) {
    return lockChosen ? "lock" : null;
  }

  /** The Usage access guide is needed when locking and Usage access is off. */
  static boolean guideNeeded(boolean lockChosen, boolean usageOn) {
    return lockChosen && !usageOn;
  }

  /** Where a suspend attempt leads: done, ask to lock on a refusal, else an error. */
  enum Next { DONE, ASK_LOCK, ERROR }

  static Next afterSuspend(boolean ok, String error) {
    if (ok) return Next.DONE;
    // A failure with a null error gives ERROR.
    return isRefused(error) ? Next.ASK_LOCK : Next.ERROR;
  }

  /** Wording after the Settings round-trip. */
  static String afterSettings(boolean granted, String label) {
    return granted ? onText(label) : STILL_OFF;
  }

  static boolean warnNeeded(int locked, boolean grant) {
    // Zero locked apps never warn, whatever the grant state.
    return locked > 0 && !grant;
  }

  /** Thrown when suspend itself refused; carries the app's label. */
  static final class Refused extends Exception {
    /**
     * Kept apart from the message, which already wraps the label in the refusal wording.
     */
    final String label;
    Refused(String label, String detail) {
      super(message(label, detail));
      this.label = label;
    }
  }
}
