/*
 * Receives the repeating alarm that BootBroadcast sets and starts MessageService again, in case it
 * was stopped since the last broadcast.
 */
package com.obbenex.mssj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StartService(context);
    }

    public static void StartService(Context context) {
        context.startService(new Intent(context, MessageService.class));
    }
}
