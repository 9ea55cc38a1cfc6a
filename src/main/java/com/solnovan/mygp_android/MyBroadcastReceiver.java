/*
 * Forwards every received broadcast intent to MyIntentService.runIntentInService, then sets the
 * broadcast result code to RESULT_OK with no data or extras.
 */
package com.solnovan.mygp_android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        MyIntentService.runIntentInService(context, intent);
        setResult(Activity.RESULT_OK, null, null);
    }
}
