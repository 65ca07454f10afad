/*
 * Pure app-list rules, no Android calls: the label fallback, launcher visibility from the
 * component and package enabled states, the "drawer seen" merge, the disabled test and drawer
 * membership. Info gathers one app's flags, and filters and tags both read that one Info, so an
 * app's filter names and its tags always agree.
 */
package net.mirabex.mdm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** App list rules shared by Apps.list and Policy.inventory. */
final class AppFilterCore {
    // PackageManager.COMPONENT_ENABLED_STATE_* values, kept here so the rules stay pure.
    static final int DEFAULT = 0, ENABLED = 1;

    /** The filter chip names: every app is in "all", then in each filter whose flag it has. */
    static final String ALL = "all", LAUNCHER = "launcher", USER = "user", SYSTEM = "system",
            HIDDEN = "hidden", DISABLED = "disabled", SUSPENDED = "suspended", LOCKED = "locked",
            CONFIG = "config";

    private AppFilterCore() {}

    /** The label, or the package name when the label is null or blank. */
    static String label(String label, String pkg) {
        return label == null || label.trim().isEmpty() ? pkg : label;
    }

    /**
     * A launcher activity is visible when both the package and the component are on. An explicit
     * ENABLED setting wins over the manifest; DEFAULT falls back to the manifest flag (enabled for
     * the component, usable for the application); any disabled state hides it.
     */
    static boolean launcherVisible(int componentState, boolean enabled, boolean usable, int packageState) {
        boolean pkgOn = packageState == ENABLED || (packageState == DEFAULT && usable);
        boolean compOn = componentState == ENABLED || (componentState == DEFAULT && enabled);
        return pkgOn && compOn;
    }

    /**
     * The stored seen set plus the launchers visible now. A set stored before format version 2 is
     * dropped and rebuilt from the visible launchers.
     */
    static Set<String> mergeSeen(Set<String> before, int version, Set<String> launchers) {
        Set<String> after = version < 2 || before == null ? new HashSet<>() : new HashSet<>(before);
        if (launchers != null) after.addAll(launchers);
        return after;
    }

    /** Turned off: any disabled setting, or the manifest flag off while the setting is default. */
    static boolean disabled(boolean enabled, int state) {
        return state == DEFAULT ? !enabled : state != ENABLED;
    }

    /**
     * In the app drawer: at the launcher now, or seen there before and gone only because it is
     * hidden or turned off.
     */
    static boolean inDrawer(boolean atLauncher, boolean hidden, boolean disabled, boolean seen) {
        return atLauncher || ((hidden || disabled) && seen);
    }

    /** One app's flags, set in a chain. */
    static final class Info {
        boolean systemFlag, updated, drawer, hidden, disabled, suspended, locked, config;

        Info sys(boolean v) { systemFlag = v; return this; }
        Info upd(boolean v) { updated = v; return this; }
        Info drawer(boolean v) { drawer = v; return this; }
        Info hid(boolean v) { hidden = v; return this; }
        Info dis(boolean v) { disabled = v; return this; }
        Info sus(boolean v) { suspended = v; return this; }
        Info lock(boolean v) { locked = v; return this; }
        Info cfg(boolean v) { config = v; return this; }

        /** Built in, or an update of a built-in app. */
        boolean system() { return systemFlag || updated; }
    }

    /** The filter names the app belongs to, "all" first. */
    static List<String> filters(Info f) {
        List<String> in = new ArrayList<>();
        in.add(ALL);
        if (f.drawer) in.add(LAUNCHER);
        in.add(f.system() ? SYSTEM : USER);
        if (f.hidden) in.add(HIDDEN);
        if (f.disabled) in.add(DISABLED);
        if (f.suspended) in.add(SUSPENDED);
        if (f.locked) in.add(LOCKED);
        if (f.config) in.add(CONFIG);
        return in;
    }

    /** The tags shown on the app's row, one for each flag filters() reads except drawer and user. */
    static List<String> tags(Info f) {
        List<String> tags = new ArrayList<>();
        if (f.system()) tags.add(f.updated ? "Updated system app" : "System app");
        if (f.hidden) tags.add("Hidden");
        if (f.disabled) tags.add("Turned off");
        if (f.suspended) tags.add("Suspended");
        if (f.locked) tags.add("Locked");
        if (f.config) tags.add("App settings");
        return tags;
    }
}
