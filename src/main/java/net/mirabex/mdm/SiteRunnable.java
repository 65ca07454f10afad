/*
 * Keeps an activity, two inputs, a flag and an output view, and when run passes the last four in
 * that order to one MainActivity method, so the call can be queued as a Runnable.
 */
package net.mirabex.mdm;

import android.widget.EditText;
import android.widget.TextView;

public final class SiteRunnable implements Runnable {
  public final MainActivity activity;
  public final EditText site;
  public final boolean block;
  public final EditText reason;
  public final TextView output;

  public SiteRunnable(MainActivity activity, EditText site, boolean block, EditText reason, TextView output) {
    this.activity = activity;
    this.site = site;
    this.block = block;
    this.reason = reason;
    this.output = output;
  }

  @Override
  public final void run() {
    activity.editSite(site, block, reason, output);
  }
}
