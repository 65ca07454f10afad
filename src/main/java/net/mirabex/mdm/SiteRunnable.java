/*
 * Keeps an activity, two inputs, a flag and an output view, and when run passes the last four in
 * that order to one MainActivity method, so the call can be queued as a Runnable.
 */
package net.mirabex.mdm;

import android.widget.EditText;
import android.widget.TextView;

public final class SiteRunnable implements Runnable {
  public final MainActivity activity;
  public final EditText firstInput;
  public final boolean flag;
  public final EditText secondInput;
  public final TextView output;

  public SiteRunnable(MainActivity activity, EditText firstInput, boolean flag, EditText secondInput, TextView output) {
    this.activity = activity;
    this.firstInput = firstInput;
    this.flag = flag;
    this.secondInput = secondInput;
    this.output = output;
  }

  @Override
  public final void run() {
    activity._lambda$buildSites$86$net_mirabex_mdm_MainActivity(firstInput, flag, secondInput, output);
  }
}
