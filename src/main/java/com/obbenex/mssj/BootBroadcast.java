/*
 * Restarts periodic background work after the device boots: it starts AlarmReceiver's service and
 * registers a repeating alarm that broadcasts to AlarmReceiver every five minutes.
 */
package com.obbenex.mssj;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            CreateAlarmManager(context);
        }

    }

    /**
     * Because the PendingIntent has the same target, action and request code on every call,
     * calling this again replaces the existing alarm instead of adding a second one.
     */
    public static void CreateAlarmManager(Context context) {

        //启动AlarmReceiver服务
        AlarmReceiver.StartService(context);

        //创建系统定时服务
        //AlarmReceiver的周期性调用由系统的AlarmManager来进行
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        alarmIntent.setAction("com.obbenex.mssj.AlarmReceiver");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE );

        long interval = 5L * 60L * 1000L; //5 minutes

        // The elapsed-realtime wakeup clock counts time spent asleep and wakes the device; the
        // first broadcast comes 5 seconds after scheduling.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000,
                interval,
                PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
