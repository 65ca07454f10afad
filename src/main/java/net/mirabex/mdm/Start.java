/*
 * The start. Robolectric is the Android host here: it stands in for the device and the system
 * that would install this app, make it device owner and launch it. Start boots the app under it,
 * lets the host make MiraBexAdminReceiver device owner, enrolls through EnrollProvider with a code
 * and a server base, runs SyncJob once, opens MainActivity and prints what it did and the screen.
 * Usage (see README): Start CODE SERVER_BASE
 */
package net.mirabex.mdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public final class Start {
    public static void main(String[] args) {
        // The test below runs in Robolectric's sandbox class loader: the arguments go by property.
        System.setProperty("start.args", String.join(" ", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        Context ctx = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(ctx, MiraBexAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        new MiraBexAdminReceiver().onEnabled(ctx, new Intent("android.app.action.DEVICE_ADMIN_ENABLED"));
        System.out.println("device owner: " + dpm.isDeviceOwnerApp(ctx.getPackageName()));

        String arg = args.length > 1 ? args[0] + "," + args[1] : args[0];
        Bundle b = Robolectric.setupContentProvider(EnrollProvider.class).call("enroll", arg, null);
        System.out.println("enroll: " + b);
        System.out.println("sync: " + SyncJob.perform(ctx));

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder out = new StringBuilder();
        text(main.getWindow().getDecorView(), out);
        System.out.println("main screen:\n" + out);
    }

    static void text(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), out);
    }
}
