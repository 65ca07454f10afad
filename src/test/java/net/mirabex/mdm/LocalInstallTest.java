/*
 * Checks that a local install refuses a handed-over file whose contents are not an APK and returns
 * the user-facing refusal message.
 */
package net.mirabex.mdm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalInstallTest {
  @Test public void handedOverFileThatIsNotAnApkIsRefused() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    shadowOf(dpm).setDeviceOwner(new ComponentName(ctx, MiraBexAdminReceiver.class));
    File file = new File(ctx.getCacheDir(), "small.apk");
    // Three arbitrary bytes carry the .apk name but are not an APK, so the contents must be
    // checked rather than the file name.
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    assertEquals("That file isn't an APK",
        LocalInstall.start(ctx, "req-1", "com.example.app", 1, null, null, pfd, null));
  }
}
