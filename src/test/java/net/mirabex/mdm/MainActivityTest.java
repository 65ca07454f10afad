/*
 * Drives the main screen through its views. It covers a policy toggle, adding a blocked site, PIN
 * gating and the release confirmation, and checks the stored local policy and device policy state
 * after each action.
 */
package net.mirabex.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context ctx;

    @Before
    public void owner() {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(ctx, MiraBexAdminReceiver.class));
    }

    private View open() {
        // setup() takes the activity through its start-up lifecycle, so the returned decor view
        // holds the built screen.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    /** The first TextView (or EditText, Button, Switch) whose text or hint is s. */
    private static TextView find(View v, String s) {
        // Searches depth first; a missing hint is compared as the string "null".
        if (v instanceof TextView && (s.equals(((TextView) v).getText().toString())
                || s.equals(String.valueOf(((TextView) v).getHint())))) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void toggleSetsLocalPolicyAndEnforcesIt() {
        find(open(), "Block camera").performClick();
        assertTrue(LocalPolicy.bool(ctx, "blockCamera"));
        // Checks the stored setting and that it was applied to the device policy manager.
        assertTrue(LocalPolicy.dpm(ctx).getCameraDisabled(LocalPolicy.who(ctx)));
    }

    @Test
    public void siteAddedThroughTheAddRowIsBlocked() throws Exception {
        View root = open();
        // Scheme, www, path and upper case are stripped, so the rule below is stored as
        // example.com.
        find(root, "Site, e.g. example.com").setText("https://www.Example.com/");
        find(root, "Reason (optional)").setText("homework");
        find(root, "Block").performClick();
        JSONArray rules = BrowserLink.view(ctx);
        assertEquals(1, rules.length());
        assertEquals("example.com", rules.getJSONObject(0).getString("domain"));
        assertEquals("block", rules.getJSONObject(0).getString("kind"));
        assertEquals("homework", rules.getJSONObject(0).getString("reason"));
        // The block list on screen shows the rule with a wildcard for subdomains.
        assertTrue(find(root, "Blocked: *.example.com") != null);
    }

    @Test
    public void wrongPinIsRefused() {
        Pin.set(ctx, "2580", 1);
        View root = open();
        // With a PIN set, the controls are not built until the screen is unlocked.
        assertNull(find(root, "Block camera"));   // gated
        find(root, "PIN").setText("1234");
        find(root, "Unlock").performClick();
        // A wrong PIN is refused, the remaining-tries text is shown and the controls stay hidden.
        assertTrue(find(root, "Wrong PIN (4 tries left)") != null);
        assertNull(find(root, "Block camera"));
    }

    @Test
    public void releaseAsksToConfirmFirst() {
        find(open(), "Release this phone").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking only opens the confirmation dialog; the phone stays unreleased and the app is
        // still device owner.
        assertTrue(dialog.isShowing());
        assertFalse(Release.released(ctx));
        assertTrue(LocalPolicy.dpm(ctx).isDeviceOwnerApp(ctx.getPackageName()));
    }
}
