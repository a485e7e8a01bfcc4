/*
 * Schedules exact wake-up alarms that fire the nested Receiver. The Receiver starts the services
 * and sends the broadcast actions stored in the alarm intent's extras and, when a repeat interval
 * is present, schedules the same intent again. Callers fill a Bundle with setServices and
 * setBroadcasts, then pass it to repeat with an interval and an initial delay; cancel removes the
 * pending alarm. Every schedule uses request code 0 and an intent aimed at Receiver, so a new
 * schedule replaces the previous one and its extras instead of adding a second alarm.
 */
package com.dallador.zlepseme_cesko.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class AlarmRepeaterManager {

    /**
     * Keys are prefixed with the class name so they do not clash with other extras carried in the
     * same intent.
     */
    public static final String EXTRA_REPEAT_INTERVAL = AlarmRepeaterManager.class.getName() + ".EXTRA_REPEAT_INTERVAL";
    public static final String EXTRA_SERVICE_ARRAY = AlarmRepeaterManager.class.getName() + ".EXTRA_SERVICE_ARRAY";
    public static final String EXTRA_BROADCAST_ARRAY = AlarmRepeaterManager.class.getName() + ".EXTRA_BROADCAST_ARRAY";

    private static AlarmRepeaterManager  sInstance = null;

    private Context mContext = null;
    private AlarmManager mAlarmManager = null;

    private final Map<String, Receiver> mReceiverMap = new HashMap<>();

    private AlarmRepeaterManager(){
    }

    /**
     * Lazily creates the shared instance. The outer null check skips locking once it exists, and
     * the inner check stops two threads that both passed the outer one from creating two
     * instances.
     */
    public static AlarmRepeaterManager getInstance(){
        if (sInstance == null){
            synchronized (AlarmRepeaterManager.class){
                if (sInstance == null){
                    sInstance = new AlarmRepeaterManager();
                }

            }
        }

        return sInstance;
    }

    /**
     * Points the shared instance at the given context, replacing any context and AlarmManager set
     * earlier.
     */
    public static AlarmRepeaterManager getInstance(Context context){
        AlarmRepeaterManager instance = getInstance();
        instance.setContext(context);
        return instance;
    }

    /**
     * Returns null for a null context, which the callers treat as nothing to schedule or cancel.
     */
    protected static AlarmManager getAlarmManager(Context context){
        if (context != null){
            return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        }
        return null;
    }

    public static void setServices(Bundle bundle, Intent... services){
        if (bundle == null){
            return;
        }
        // Receiver starts each of these intents as a service when the alarm fires.
        bundle.putParcelableArray(EXTRA_SERVICE_ARRAY, services);
    }

    public static void setBroadcasts(Bundle bundle, String... broadcasts){
        if (bundle == null){
            return;
        }
        // Receiver sends each action string as a new broadcast intent that carries only that
        // action.
        bundle.putStringArray(EXTRA_BROADCAST_ARRAY, broadcasts);
    }

    protected static Intent getRepeatIntent(Context context){
        // Intent equality ignores extras, so this bare intent matches any alarm scheduled here,
        // and cancel relies on that to find it.
        return new Intent(context, Receiver.class);
    }

    protected static void repeat(Context context, Intent repeatIntent, long delay){
        AlarmManager alarmManager = getAlarmManager(context);
        if (alarmManager == null || repeatIntent == null){
            return;
        }
        // FLAG_UPDATE_CURRENT swaps in the new extras if a matching PendingIntent already exists.
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setExact fires once, counted on the elapsed-realtime clock, which ignores wall-clock
        // changes, and wakes the device if it is asleep; a delay of 0 fires as soon as possible.
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    public static void repeat(Context context, Bundle parameters, long interval, long delay){
        Intent repeatIntent = getRepeatIntent(context);
        if (parameters != null){
            repeatIntent.putExtras(parameters);
        }
        // An interval of 0 or less leaves the extra out, so Receiver acts once and does not
        // reschedule.
        if (interval > 0){
            repeatIntent.putExtra(EXTRA_REPEAT_INTERVAL, interval);
        }
        repeat(context, repeatIntent, delay);
    }

    public static void cancel(Context context){
        AlarmManager alarmManager = getAlarmManager(context);
        if (alarmManager != null){
            // Builds the same request code and intent as repeat, so it cancels whichever alarm is
            // pending.
            alarmManager.cancel(PendingIntent.getBroadcast(context, 0, getRepeatIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public void setContext(Context context) {
        mContext = context;
        mAlarmManager = getAlarmManager(context);
    }

    public AlarmManager getAlarmManager(){
        return mAlarmManager;
    }

    public Context getContext() {
        return mContext;
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                return;
            }
            // Entries that are not Intents are skipped.
            Parcelable[] services = intent.getParcelableArrayExtra(EXTRA_SERVICE_ARRAY);
            if (services != null) {
                for (Parcelable service : services) {
                    if (service instanceof Intent) {
                        context.startService((Intent)service);
                    }
                }
            }
            String[] broadcasts = intent.getStringArrayExtra(EXTRA_BROADCAST_ARRAY);
            if (broadcasts != null){
                for (String action : broadcasts){
                    context.sendBroadcast(new Intent(action));
                }
            }
            long repeatInterval = intent.getLongExtra(EXTRA_REPEAT_INTERVAL, 0);

            if (repeatInterval > 0){
                // Reschedules with the received intent itself, so the services, broadcasts and
                // interval carry over; for example, an interval of 60000 fires again every minute
                // until cancel is called.
                repeat(context, intent, repeatInterval);
            }
        }
    }

}
