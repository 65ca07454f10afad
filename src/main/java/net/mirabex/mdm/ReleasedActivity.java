/*
 * Picks one of two screens from stored state. Fully released means the latch is set and the
 * platform no longer lists this package as device owner; that screen shows the released text and a
 * button to the app's details in Settings. Otherwise, if there is a latch or a stored message, it
 * shows the failure title with the message Release stored, and the button returns to MainActivity.
 * With neither, it forwards straight to MainActivity. The views form a vertical column inside a
 * ScrollView, and the button's background comes from buttonBg.
 */
package net.mirabex.mdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// Shows the outcome of a release: the released state with a way to App info, or
// the failure message with a way back to the main screen.
//
// Views are built in code.
public final class ReleasedActivity extends Activity {
    static final int BG = 0xffeef2f8, NAVY = 0xff0b2a5b, BLUE = 0xff1652c4,
            RED = 0xffc62828, INK = 0xff152033, MUTE = 0xff5d6b80;

    /**
     * Converts density-independent pixels to rounded pixels; at a density factor of 2, dp(20)
     * returns 40.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        // Fully released = latched as released and no longer device owner. With no
        // released state and no stored message there is nothing to show, so go to
        // the main screen.
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // A missing DevicePolicyManager is treated as not owner.
        boolean stillOwner = dpm != null && dpm.isDeviceOwnerApp(getPackageName());
        boolean fullyReleased = Release.released(this) && !stillOwner;
        // A failed release unsets the latch but keeps the stored message, so that case lands on
        // the failure screen. The failure branch is also shown when the latch is set but ownership
        // remains.
        if (!fullyReleased && !Release.released(this)
                && Release.lastMessage(this).isEmpty()) {
            // finish removes this screen, so Back from the main screen does not return here.
            startActivity(new Intent(this, MainActivity.class)); finish(); return;
        }

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(20), dp(28), dp(20), dp(20));

        // Brand mark on a white, corner-rounded background.
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.mirabex);
        GradientDrawable logoBg = new GradientDrawable();
        logoBg.setColor(Color.WHITE);
        logoBg.setCornerRadius(dp(16));
        logo.setBackground(logoBg);
        logo.setPadding(dp(6), dp(6), dp(6), dp(6));
        logo.setContentDescription(getString(R.string.released_logo));
        col.addView(logo, new LinearLayout.LayoutParams(dp(60), dp(60)));

        TextView check = new TextView(this);
        check.setText(fullyReleased ? R.string.released_check : R.string.released_warn);
        check.setTextSize(28);
        // Green when fully released and RED otherwise; the same flag picks the text and the action
        // of every view below.
        check.setTextColor(fullyReleased ? 0xff16804a : RED);
        check.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(10);
        col.addView(check, lp);

        TextView head = new TextView(this);
        head.setText(fullyReleased ? R.string.released_title : R.string.released_failed_title);
        head.setTextSize(20);
        head.setTextColor(INK);
        head.setGravity(Gravity.CENTER);
        head.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        // MATCH_PARENT makes the heading span the column and its centered gravity centers the
        // text. A fresh params object is made for each view because a view keeps the params it is
        // added with.
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        col.addView(head, lp);

        TextView body = new TextView(this);
        body.setTextSize(15);
        body.setTextColor(MUTE);
        body.setGravity(Gravity.CENTER);
        if (fullyReleased) body.setText(R.string.released_body);
        else body.setText(Release.lastMessage(this));  // the stored release message
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        col.addView(body, lp);

        // Released: open MDM's App info so the user can uninstall it.
        // Otherwise: back to the main screen.
        Button btn = new Button(this);
        btn.setText(fullyReleased ? R.string.released_open : R.string.released_back);
        btn.setAllCaps(false);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(16);
        btn.setBackground(buttonBg());   // filled button with a visible focus ring
        btn.setMinHeight(dp(48));
        // The lambda captures fullyReleased as computed in onCreate, so the button's action does
        // not follow ownership changes made while the screen is open.
        btn.setOnClickListener(v -> {
            if (fullyReleased) openAppInfo();
            else { startActivity(new Intent(this, MainActivity.class)); finish(); }
        });
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(22);
        col.addView(btn, lp);

        if (fullyReleased) {
            TextView tip = new TextView(this);
            tip.setText(R.string.released_steps);
            tip.setTextSize(13); tip.setTextColor(MUTE); tip.setGravity(Gravity.CENTER);
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10);
            col.addView(tip, lp);
        }

        ScrollView sv = new ScrollView(this);   // content can overflow a small viewport
        sv.setFillViewport(true);
        sv.setBackgroundColor(BG);
        // The column wraps its content; with setFillViewport the column still stretches to the full viewport
        // height when it is shorter.
        sv.addView(col, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(sv);
        btn.requestFocus();   // D-pad focus lands on the button
    }

    // A visible focus ring (3dp stroke around the filled button) instead of the
    // default tint swap.
    private StateListDrawable buttonBg() {
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(BLUE); normal.setCornerRadius(dp(10));
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(NAVY); focused.setCornerRadius(dp(10));
        focused.setStroke(dp(3), 0xff93b4f5);   // focus ring
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(NAVY); pressed.setCornerRadius(dp(10));
        // StateListDrawable uses the first entry whose states match, so pressed wins over focused.
        // The empty state set matches anything, so it must come last.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sld.addState(new int[]{android.R.attr.state_focused}, focused);
        sld.addState(new int[]{}, normal);
        return sld;
    }

    private void openAppInfo() {
        try {
            // Opens this package's details page. If that cannot be started, the general app list
            // is tried instead, and a second failure is ignored.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            try { startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception ignored) {}
        }
    }
}
