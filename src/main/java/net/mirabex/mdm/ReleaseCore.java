/*
 * Sequences a release from the six callbacks in Steps and returns the step tokens in the order
 * they ran, so a plain-JVM test can check both the calls and their order. run lifts restrictions,
 * reports success, sets the released latch, then clears ownership. Only on a successful clear does
 * it stop everything, retry a failed report and show the success screen. A failed clear unsets the
 * latch and shows the failure message instead.
 */
package net.mirabex.mdm;

import java.util.ArrayList;
import java.util.List;

// Pure decisions for "give up management", kept free of Android so they can be
// tested on a plain JVM. The ORDER of the steps in run() is itself the contract.
final class ReleaseCore {
    private ReleaseCore() {}

    // Step tokens, recorded in run()'s returned list once per step executed.
    static final String
            UNDO = "undo", REPORT = "report", MARK = "mark_released",
            CLEAR = "clear_owner", STOP = "stop", UNMARK = "unmark_released",
            REPORT_AGAIN = "report_again", SHOW = "show_final";

    static final String REFUSED_NO_CONFIRM =
            "Refused: release_mdm needs confirm:true (nothing was changed)";

    /**
     * Accepts a Boolean true or the exact lowercase string "true"; null, "TRUE" and every other
     * value are refused.
     */
    static boolean confirmed(Object v) {
        return Boolean.TRUE.equals(v) || "true".equals(v);
    }

    static String successMessage(String undoneBy) {
        return "Released: " + undoneBy + "; giving up device owner now."
                + " MDM can then be uninstalled in Settings \u2192 Apps.";
    }

    interface Steps {
        String undo();                       // lift restrictions, return what was undone
        boolean report(String message);      // flush the result to the hub
        void markReleased(boolean on);       // on = committed this run; off = undoing
        void clearOwner() throws Exception;  // the Android call that can fail
        void stopEverything();
        void showFinal(boolean ok, String message);
    }

    // Success is reported and the released latch is set BEFORE the owner is
    // cleared; a failed report is retried after teardown. A failed owner-clear
    // unwinds the latch.
    static List<String> run(Steps s) {
        List<String> notes = new ArrayList<>();
        notes.add(UNDO);
        String undoneBy = s.undo();
        notes.add(REPORT);
        // The report is sent while the app is still owner, and its result only decides whether a
        // second report follows teardown.
        boolean reported = s.report(successMessage(undoneBy));
        notes.add(MARK);
        s.markReleased(true);
        notes.add(CLEAR);
        try {
            s.clearOwner();
        } catch (Exception e) {
            notes.add(UNMARK);
            s.markReleased(false);
            notes.add(SHOW);
            // stopEverything is skipped on this path, so jobs and components stay as they were.
            s.showFinal(false, "Android refused to release this phone: "
                    + e.getMessage() + ". Restrictions were lifted; try again.");
            return notes;
        }
        notes.add(STOP);
        s.stopEverything();
        if (!reported) {
            notes.add(REPORT_AGAIN);
            // The retry's result is ignored, and the success screen follows either way.
            s.report(successMessage(undoneBy));
        }
        notes.add(SHOW);
        s.showFinal(true, "This phone is no longer managed. You can uninstall MDM"
                + " in Settings \u2192 Apps.");
        return notes;
    }
}
