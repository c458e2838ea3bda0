package us.elririo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.wildfuse.wilda.network.RequestException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import us.elririo.AlertUs;
import us.elririo.system.API;
import us.elririo.system.AlertUsDB;

/**
 * Queues the event it is started with (if any) in AlertUsDB and sends the whole queue in one
 * request. What was sent leaves the queue; after a failure everything stays for the next start,
 * which the periodic alarm provides.
 */
public class EventsSendingService extends Service {

    private static final String TAG = "AlertUsEventsSendingService";
    public static final String EXTRA_EVENT = "us.elririo.EXTRA_EVENT";
    public static final String EXTRA_PRIORITY = "us.elririo.EXTRA_PRIORITY";
    private static final long PERIOD = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /** One worker, so queue sends never overlap. */
    private ExecutorService mWorker;
    private AlertUsDB mDB;

    /**
     * Starts this service periodically (without an event) to send what is still queued.
     */
    public static void startPendingPeriodicUpdate() {
        Context ctx = AlertUs.getInstance();
        PendingIntent pi = PendingIntent.getService(ctx, 0, new Intent(ctx, EventsSendingService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + PERIOD, PERIOD, pi);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mWorker = Executors.newSingleThreadExecutor();
        mDB = new AlertUsDB(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String event = intent == null ? null : intent.getStringExtra(EXTRA_EVENT);
        final int priority = intent == null ? 0 : intent.getIntExtra(EXTRA_PRIORITY, 0);
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (event != null) {
                    Log.d(TAG, String.format("Queued event %d (priority %d)", mDB.insertPendingItem(event), priority));
                }
                sendPending();
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void sendPending() {
        AlertUs app = (AlertUs) getApplication();
        if (!app.isUserLogged()) {
            return;
        }
        AlertUsDB.PendingItem[] items = mDB.getPendingItems();
        if (items.length == 0) {
            return;
        }
        String[] events = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            events[i] = items[i].json;
        }
        try {
            API.sendEvent(app, events);
            for (AlertUsDB.PendingItem item : items) {
                mDB.deletePendingItem(item.id);
            }
            Log.d(TAG, String.format("Sent %d events", items.length));
        } catch (RequestException e) {
            Log.w(TAG, String.format("Sending %d events failed, kept for the next try", items.length), e);
        }
    }

    @Override
    public void onDestroy() {
        mWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
