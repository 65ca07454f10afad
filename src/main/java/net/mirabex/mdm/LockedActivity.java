/*
 * Builds a full-screen notice in code that names the blocked app. It sends the user to the home
 * screen when OK is tapped or Back is pressed, and after four seconds when a package was named.
 * The handler holds that delayed return, and both home() and onDestroy clear it so it cannot fire
 * after the notice is gone.
 */
package net.mirabex.mdm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// Full-screen notice shown over a locked app.
public final class LockedActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    String pkg = getIntent().getStringExtra("pkg");
    if (pkg == null) pkg = "com.android.vending"; // no package given: name the Play Store
    // The label starts as the package name and stays that way if the lookup throws, for example
    // for a package that is not on the phone.
    String label = pkg;
    try {
      PackageManager pm = getPackageManager();
      label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)).toString();
    } catch (Exception ignored) {
    }
    // Sizes are dp times density; at density 2.75, the 24 dp padding becomes 66 px.
    float density = getResources().getDisplayMetrics().density;
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding((int) (24 * density), (int) (24 * density), (int) (24 * density), (int) (24 * density));
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{0xFF0B2A5B, 0xFF1652C4}));

    ImageView icon = new ImageView(this);
    icon.setImageResource(getApplicationInfo().icon);
    GradientDrawable tile = new GradientDrawable();
    tile.setColor(0xFFFFFFFF);
    tile.setCornerRadius(16 * density);
    icon.setBackground(tile);
    int pad = (int) (8 * density);
    icon.setPadding(pad, pad, pad, pad);
    root.addView(icon, new LinearLayout.LayoutParams((int) (64 * density), (int) (64 * density)));

    TextView title = new TextView(this);
    title.setText(label + " is unavailable");
    title.setTextColor(0xFFFFFFFF);
    title.setTextSize(21);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, (int) (16 * density), 0, (int) (6 * density));
    title.setTypeface(Typeface.DEFAULT_BOLD);
    root.addView(title);

    TextView body = new TextView(this);
    // Reads the raw extra again because pkg was already given a default, so only a missing extra
    // picks the first message.
    body.setText(getIntent().getStringExtra("pkg") == null
      ? "Play Store links are unavailable on this phone."
      : "This app is unavailable on this phone.");
    body.setTextColor(0xFFDBE6FF);
    body.setTextSize(15);
    body.setGravity(Gravity.CENTER);
    root.addView(body);

    Button ok = new Button(this);
    ok.setText("OK");
    ok.setAllCaps(false);
    ok.setTextSize(16);
    ok.setTextColor(0xFF0B2A5B);
    GradientDrawable pill = new GradientDrawable();
    pill.setColor(0xFFFFFFFF);
    pill.setCornerRadius(10 * density);
    // The stroke exists from the start but is transparent and as wide as the focus stroke, so
    // gaining focus only changes its color to the orange outline.
    pill.setStroke((int) (3 * density), 0x00000000);
    ok.setBackground(pill);
    ok.setOnFocusChangeListener((view, focused) ->
      pill.setStroke((int) (3 * density), focused ? 0xFFFFB020 : 0x00000000));
    LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
      (int) (180 * density), (int) (48 * density));
    okParams.topMargin = (int) (22 * density);
    root.addView(ok, okParams);
    ok.setOnClickListener(tap -> home());

    setContentView(root);
    // Focus is requested after the view is set, so the focus outline shows on OK and key
    // navigation starts there.
    ok.requestFocus();
    // When a specific app was blocked, go home on its own after a short delay.
    if (getIntent().getStringExtra("pkg") != null) handler.postDelayed(this::home, 4000);
  }

  @Override
  public boolean onKeyDown(int code, KeyEvent event) {
    // Back is consumed and goes home rather than just finishing, which would reveal whatever task
    // lies beneath.
    if (code == KeyEvent.KEYCODE_BACK) {
      home();
      return true;
    }
    return super.onKeyDown(code, event);
  }

  private void home() {
    // Pending callbacks are cleared first so the four-second return cannot run again after a
    // manual one.
    handler.removeCallbacksAndMessages(null);
    try {
      startActivity(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception ignored) {
    }
    finish();
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
