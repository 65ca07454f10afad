/*
 * Runs an install sequence through the Steps hooks, so the cleanup order can be tested without
 * Android: lift first, then create, write and commit inside one guarded block.
 */
package net.mirabex.mdm;

// The own-install steps without Android types, so the cleanup on failure can be tested.
final class OwnInstallCore {
  private OwnInstallCore() {
  }

  static final long LIFT_WINDOW_MS = 180_000;

  interface Steps {
    void lift();

    void create() throws Exception;

    void write() throws Exception;

    void commit() throws Exception;

    void abandon();

    void restore();

    void close();
  }

  // Runs the steps. On failure abandon, restore and close run best-effort (a throwing hook
  // does not stop the ones after it) and the failure is rethrown; on success only close runs.
  static void run(Steps steps) throws Exception {
    // lift runs outside the guard, so if it throws, no other hook runs, not even close.
    steps.lift();
    try {
      steps.create();
      steps.write();
      steps.commit();
    } catch (Throwable failure) {
      try {
        steps.abandon();
      } catch (Exception ignored) {
      }
      try {
        steps.restore();
      } catch (Exception ignored) {
      }
      try {
        steps.close();
      } catch (Exception ignored) {
      }
      throw failure;
    }
    try {
      steps.close();
    } catch (Exception ignored) {
    }
  }

  // True while until lies after now and no more than LIFT_WINDOW_MS ahead of it.
  static boolean liftActive(long now, long until) {
    // An until more than 180 s ahead counts as inactive: now 0 with until 200000 gives false.
    return until > 0L && now < until && until - now <= LIFT_WINDOW_MS;
  }
}
