package us.elririo.newlocservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import us.elririo.system.Utils;

/**
 * Gets the repeating location alarm and starts UpdateLocation for each tick.
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "AlertUsAlarmReceiver";
    private static final long INTERVAL = 2 * Utils.MINUTE;

    private static AlarmManagerBroadcastReceiver sInstance;

    public static synchronized AlarmManagerBroadcastReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new AlarmManagerBroadcastReceiver();
        }
        return sInstance;
    }

    /**
     * Sets the repeating alarm, first due now, that asks for the device's location.
     */
    public void setForegroundAlarm(Context context) {
        Context app = context.getApplicationContext();
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(app, AlarmManagerBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, UpdateLocation.class));
    }
}
