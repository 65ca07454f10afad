/*
 * Checks how installed apps are sorted into filter groups, how per-app settings are validated and
 * written as app restrictions, and the rules that decide launcher visibility and drawer
 * membership. Packages are installed through the shadow package manager. Restriction schemas come
 * from an overridden RestrictionsManager, and the pure core methods are called directly with plain
 * values.
 */
package net.mirabex.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mirabex.mdm.AppConfigCore.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
  Context ctx;
  DevicePolicyManager dpm;

  @Before public void owner() {
    ctx = RuntimeEnvironment.getApplication();
    dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    shadowOf(dpm).setDeviceOwner(new ComponentName(ctx, MiraBexAdminReceiver.class));
  }

  /**
   * FLAG_INSTALLED is always added to the given flags. With launcher set, a Main activity with a
   * MAIN/LAUNCHER intent filter is registered so the app has a launchable entry.
   */
  void install(String pkg, int flags, boolean launcher) {
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    p.applicationInfo = new ApplicationInfo();
    p.applicationInfo.packageName = pkg;
    p.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
    shadowOf(ctx.getPackageManager()).installPackage(p);
    if (!launcher) return;
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
    f.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, f);
  }

  /**
   * Throws AssertionError when the package is absent, so a missing app fails the test with its
   * name.
   */
  static JSONObject find(JSONArray list, String pkg) throws Exception {
    for (int i = 0; i < list.length(); i++)
      if (pkg.equals(list.getJSONObject(i).getString("pkg"))) return list.getJSONObject(i);
    throw new AssertionError(pkg + " not listed");
  }

  @Test public void listPutsAppsInTheirFilters() throws Exception {
    install("com.example.notes", 0, true);
    install("com.example.sysd", ApplicationInfo.FLAG_SYSTEM, false);
    JSONArray list = Apps.list(ctx);
    JSONObject notes = find(list, "com.example.notes"), sysd = find(list, "com.example.sysd");
    // A non-system app with a launcher activity is in all, launcher and user; the system app
    // without one is in all and system only.
    assertEquals("[\"all\",\"launcher\",\"user\"]", notes.getJSONArray("in").toString());
    assertEquals("[\"all\",\"system\"]", sysd.getJSONArray("in").toString());
    assertEquals("[\"System app\"]", sysd.getJSONArray("tags").toString());
    // No label was set for the package, so the label falls back to its package name.
    assertEquals("com.example.sysd", sysd.getString("label"));
  }

  @Test public void setAppConfigWritesTheValidatedBundle() throws Exception {
    install("com.example.notes", 0, false);
    // The restrictions service is swapped on the application's base context, where its system
    // services are looked up.
    ShadowContextImpl base = Shadow.extract(((Application) ctx).getBaseContext());
    base.setSystemService(Context.RESTRICTIONS_SERVICE, new RestrictionsManager(ctx, null) {
      @Override public List<RestrictionEntry> getManifestRestrictions(String pkg) {
        // The schema declares dark as a boolean and size as an integer, so the string "3" below
        // must be converted to the int 3.
        return Arrays.asList(new RestrictionEntry("dark", false), new RestrictionEntry("size", 1));
      }
    });
    String said = Policy.apply(ctx, new JSONObject().put("action", "set_app_config")
        .put("pkg", "com.example.notes").put("values", new JSONObject().put("dark", true).put("size", "3")));
    Bundle b = dpm.getApplicationRestrictions(
        new ComponentName(ctx, MiraBexAdminReceiver.class), "com.example.notes");
    assertTrue(b.getBoolean("dark"));
    assertEquals(3, b.getInt("size"));
    // The confirmation lists each saved key in order, showing true as On.
    assertEquals("App settings for com.example.notes saved: dark=On, size=3", said);
  }

  /**
   * Builds a schema Field that repeats the key in the third argument, passes an empty string and
   * null, and uses the same option array for both list arguments.
   */
  static Field f(String key, String type, String... values) {
    return new Field(key, type, key, "", null, values, values);
  }

  /**
   * Passes only if validate throws IllegalArgumentException. The AssertionError from fail() is not
   * caught by this handler, so an accepted value fails the test.
   */
  static void rejects(String pkg, List<Field> schema, String key, Object value, String pairing) {
    Map<String, Object> req = new HashMap<>();
    req.put(key, value);
    try {
      AppConfigCore.validate(pkg, schema, req, pairing);
      fail(key + "=" + value + " accepted");
    } catch (IllegalArgumentException expected) {}
  }

  @Test public void validateRejections() {
    List<Field> s = Arrays.asList(f("on", "bool"), f("n", "integer"), f("mode", "choice", "a", "b"),
        f("tags", "multi-select", "x", "y"), f("blob", "bundle"), f("enrollment_code", "string"));
    // In order: an unknown key, a string for a bool, 1.5 for an integer, an option outside a/b, a
    // list holding z, a bundle value, and the managed code written without the store pairing.
    rejects("com.x.y", s, "nope", true, null);
    rejects("com.x.y", s, "on", "yes", null);
    rejects("com.x.y", s, "n", 1.5, null);
    rejects("com.x.y", s, "mode", "c", null);
    rejects("com.x.y", s, "tags", Arrays.asList("x", "z"), null);
    rejects("com.x.y", s, "blob", new Bundle(), null);
    rejects("net.mirabex.store", s, "enrollment_code", "1234", null);
    // the store pairing may write the managed code; null asks for the default
    Map<String, Object> ok = new HashMap<>();
    ok.put("enrollment_code", "1234");
    ok.put("n", null);
    Map<String, Object> cleaned = AppConfigCore.validate("net.mirabex.store", s, ok, "store_pair");
    assertEquals("1234", cleaned.get("enrollment_code"));
    assertTrue(cleaned.containsKey("n") && cleaned.get("n") == null);
  }

  /**
   * Each case changes one argument from a visible base. Arguments 2 and 3 must both be true unless
   * argument 1 or 4, respectively, is explicitly enabled. DISABLED_USER in argument 4 or DISABLED
   * in argument 1 hides the app even when everything else is on.
   */
  @Test public void launcherVisibilityRules() {
    int def = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, on = PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        off = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    assertTrue(AppFilterCore.launcherVisible(def, true, true, def));
    assertFalse(AppFilterCore.launcherVisible(def, false, true, def));
    assertTrue(AppFilterCore.launcherVisible(on, false, true, def));
    assertFalse(AppFilterCore.launcherVisible(def, true, false, def));
    assertTrue(AppFilterCore.launcherVisible(def, true, false, on));
    assertFalse(AppFilterCore.launcherVisible(on, true, true,
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER));
    assertFalse(AppFilterCore.launcherVisible(off, true, true, on));
    // a hidden or turned-off app stays in the drawer only if it was seen there
    assertTrue(AppFilterCore.inDrawer(false, true, false, true));
    assertFalse(AppFilterCore.inDrawer(false, true, false, false));
    assertFalse(AppFilterCore.inDrawer(false, false, false, true));
    // With 1 as the middle argument, the earlier set {a} is dropped and only the new set {b} is
    // returned.
    assertEquals(Collections.singleton("b"), AppFilterCore.mergeSeen(Collections.singleton("a"), 1,
        Collections.singleton("b")));
  }
}
