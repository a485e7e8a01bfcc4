/*
 * Sets up app-wide services when the process starts and reacts each time the app returns to the
 * foreground. onCreate installs multidex, registers the foreground listener and two lifecycle
 * callbacks, logs in the campaign manager, loads the user's preferences and broadcasts
 * ACTION_APP_START. On every foreground entry, resumeFromBackground counts entries in
 * SharedPreferences and offers the phone-number dialog once a threshold is reached; it then
 * broadcasts ACTION_APP_FOREGROUND locally and either resets or schedules the notification reload,
 * which onBecameBackground unschedules again. Static helpers build and post notifications and
 * return the preferences file that the counter helpers use.
 */
package com.dallador.mobilni_rozhlas;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.dallador.zlepseme_cesko.ActivityDetail;
import com.dallador.zlepseme_cesko.ActivityNotification;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.dialog.DialogPhone;
import com.dallador.zlepseme_cesko.manager.ManagerNotificationArray;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.SpothillManager;
import com.dallador.zlepseme_cesko.util.ForegroundListener;
import com.dallador.zlepseme_cesko.util.callback.AppGcCleaner;
import com.dallador.zlepseme_cesko.util.net.UtilNet;
import com.sjl.foreground.Foreground;

public class ApplicationMobileRadio extends MultiDexApplication implements Foreground.Listener
{
    public static final String BASE_URL_SUBDOMAIN = "town-radio.example";

    public static final String BASE_URL_SPOTHILL_API = "https://campaign.town-radio.example/api/";
    public static final String BASE_URL_CAMPAIGN_INFO = "https://campaign.town-radio.example/api/campaign/";

    public static final String BASE_URL_CITY_INFO = "https://www.town-radio.example/admin/api/city-info/info.php";
    public static final String BASE_URL_OPEN_PUSH = "https://www.town-radio.example/admin/api/push/open.php";
    public static final String BASE_URL_WEATHER = "https://www.town-radio.example/admin/api/weather-widget/mr-app.php";

    /**
     * Package of this class, not necessarily the application id; getSharedPreferences uses it as
     * the preferences file name.
     */
    public static final String APP_PACKAGE = ApplicationMobileRadio.class.getPackage().getName();
    public static final String ACTION_APP_START = "ApplicationMobileRadio.APP_START";
    public static final String ACTION_APP_FOREGROUND = "ApplicationMobileRadio.APP_FOREGROUND";

    /**
     * The dialog threshold starts here and doubles after each display, giving 3, 6, 12, 24, 48,
     * then stays at 48.
     */
    private static final int DIALOG_INPUT_FOREGROUND_COUNT_MIN = 3;
    private static final int DIALOG_INPUT_FOREGROUND_COUNT_MAX = 48;
    /**
     * Preference key for the foreground entries counted since the dialog was last due; it is
     * removed, not zeroed, on reset.
     */
    private static final String KEY_DIALOG_INPUT_FOREGROUND = "displayInputForeground";
    /**
     * Preference key for the current threshold that the counter must reach.
     */
    private static final String KEY_DIALOG_INPUT_FOREGROUND_COUNT = "displayInputForegroundCount";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here rather than in onCreate so classes from secondary dex files can load
        // before any other application code runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        installLeakCanary();
        Foreground.init(this).addListener(this);
        // Calls resumeFromBackground each time an activity comes to the foreground, independently
        // of the Foreground.Listener callbacks below.
        registerActivityLifecycleCallbacks(new AppForegroundListener());
        registerActivityLifecycleCallbacks(new AppGcCleaner());

        initSpothill();
        initGcm();

        // Runs before any activity starts, so resumeFromBackground can rely on isRegistered and
        // getPhone reflecting stored state.
        ManagerUser.getInstance().preferenceLoad(this);

        // A global broadcast rather than a LocalBroadcastManager one, so receivers must use
        // Context.registerReceiver to get it.
        sendBroadcast(new Intent(ACTION_APP_START));
    }

    private void initGcm() {
        if (!UtilNet.isConnected(this)) {
            Log.w(getClass().getSimpleName(), "Cannot register gcm: no connection");
        }
    }

    protected void installLeakCanary() {
    }

    protected void initSpothill() {
        SpothillManager spothill = SpothillManager.getInstance(this);
        spothill.login(null);

        // nastaveni aktivity, ktera bude uzivateli otevrena po tapnuti na notifikaci s timto zamerenim
        spothill.setNotificationActivity(ActivityDetail.class);
    }

    @Override
    public void onBecameForeground() {
    }

    @Override
    public void onBecameBackground() {
        // Stops background reloading while the app is hidden; resumeFromBackground schedules it
        // again for registered users.
        ManagerNotificationArray.getInstance().unscheduleReload();
    }

    private class AppForegroundListener extends ForegroundListener {
        @Override
        public void onForeground(Activity activity) {
            resumeFromBackground(activity);
        }
    }

    /**
     * Ignores null and non-AppCompat activities entirely, so they trigger neither the dialog
     * logic, the broadcast nor the reload.
     */
    protected void resumeFromBackground(Activity activity) {
        if (activity != null && (activity instanceof AppCompatActivity)) {
            final AppCompatActivity compatActivity = ((AppCompatActivity) activity);
            final ManagerUser user = ManagerUser.getInstance();
            if (user.isRegistered()) {
                // zjistim, kolikrat byla aplikace pousteni v poradi
                SharedPreferences prefs = ApplicationMobileRadio.getSharedPreferences(this);
                // With no stored counter the getter yields -1, so the first entry stores 0; with
                // threshold 3 the dialog is due on the fourth entry (0, 1, 2, 3).
                int inputDialogDisplayCount = incrementDialogInputForeground(prefs);
                int inputDialogDisplayCountMax = getDialogInputForegroundCount(prefs);
                Log.d(getClass().getSimpleName(), "Incrementing input dialog display count (" + inputDialogDisplayCount + "/" + inputDialogDisplayCountMax + ")");

                // nastaveni toho, ze aplikace byla pouzita dalsi pocet (2x vice nez minule) po kterem se
                // zobrazi dialog "zadejte tel. cislo"
                if (inputDialogDisplayCount >= inputDialogDisplayCountMax)
                {
                    // resetuj pocet spusteni aplikace a pripravuj se na dalsi pocet spusteni
                    resetDialogInputForeground(prefs);
                    // Runs before the dialog is shown, so the counter and threshold advance even
                    // when the user already has a phone or the dialog fails.
                    increaseDialogInputForegroundCount(prefs);

                    // zobraz dialog, pokud uzivatel nema zadane tel. cislo
                    try
                    {
                        // Any failure while showing the dialog is only logged, so the broadcast
                        // and reload below still run.
                        FragmentManager fm = compatActivity.getSupportFragmentManager();
                        if (user.getPhone() == null) {
                            new DialogPhone().show(fm);
                        }
                    }
                    catch (Throwable ex)
                    {
                        Log.w(getClass().getSimpleName(), "Failed to display input dialog: " + ex);
                    }
                }
            }

            // oznam aplikaci spusteny stav aplikace
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_APP_FOREGROUND));

            // a spust reload
            ManagerNotificationArray notificationArray = ManagerNotificationArray.getInstance(user);
            // The notification screen itself gets an emptied array instead of a scheduled
            // background reload.
            if (compatActivity instanceof ActivityNotification) {
                notificationArray.reset(); // reset pole
            } else {
                if (user.isRegistered()) {
                    // pokud je to mozne spust reload zpráv na pozadí
                    notificationArray.scheduleReload();
                }
            }
        }
    }

    protected static int getDialogInputForeground(SharedPreferences prefs) {
        // Returns -1 both for null prefs and for a missing key, which makes the next increment
        // store 0.
        return prefs == null ? -1 : prefs.getInt(KEY_DIALOG_INPUT_FOREGROUND, -1);
    }

    protected static int incrementDialogInputForeground(SharedPreferences prefs) {
        int currentForeground = getDialogInputForeground(prefs);
        // Without prefs nothing is stored and -1 is returned, which never reaches the threshold of
        // at least 3.
        if (prefs == null) {
            return currentForeground;
        }
        int newForeground = currentForeground + 1;
        prefs.edit().putInt(KEY_DIALOG_INPUT_FOREGROUND, newForeground).apply();
        return newForeground;
    }

    protected static void resetDialogInputForeground(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        // After removal the next increment starts again from 0.
        prefs.edit().remove(KEY_DIALOG_INPUT_FOREGROUND).apply();
    }

    protected static int getDialogInputForegroundCount(SharedPreferences prefs) {
        // Falls back to the minimum 3 when prefs is null or no threshold has been stored yet.
        return prefs == null ? DIALOG_INPUT_FOREGROUND_COUNT_MIN : prefs.getInt(KEY_DIALOG_INPUT_FOREGROUND_COUNT, DIALOG_INPUT_FOREGROUND_COUNT_MIN);
    }

    protected static int increaseDialogInputForegroundCount(SharedPreferences prefs) {
        int currentValue = getDialogInputForegroundCount(prefs);
        if (prefs == null) {
            return currentValue;
        }
        // Doubling is capped: 24 becomes 48, and 48 stays 48 because min(96, 48) is 48.
        int newValue = Math.min(2 * currentValue, DIALOG_INPUT_FOREGROUND_COUNT_MAX);
        prefs.edit().putInt(KEY_DIALOG_INPUT_FOREGROUND_COUNT, newValue).apply();
        return newValue;
    }

    /**
     * Returns an unbuilt builder so callers can add options before calling build; a null context
     * yields null.
     */
    public static NotificationCompat.Builder createNotification(Context activity, CharSequence title, CharSequence text, PendingIntent intent) {
        if (activity == null) {
            return null;
        }

        // Chooses the notification icon on API 21 and newer and the launcher icon below that.
        final int notificationIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.mipmap.ic_notification : R.mipmap.ic_launcher; // Android 5 a novejsi => ikona pro notifikace

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
        builder.setSmallIcon(notificationIcon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setShowWhen(true);
        // The notification disappears once the user taps it and the content intent fires.
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); // nastav vychozi notifikany zvuk
        builder.setContentIntent(intent);

        return builder;
    }
    /**
     * Returns the NotificationManager used, or null when an argument is null or posting throws;
     * the exception is only logged.
     */
    public static NotificationManager showNotification(Context activity, Notification notification, int notificationId) {
        if (activity == null || notification == null) {
            return null;
        }

        // zobraz notifikaci
        try {
            NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notificationId, notification);

            return nm;
        } catch (Throwable ex) {
            Log.e("ApplicationMobileRadio", "Failed to display notification (Context=" + activity + ", Notification=" + notification + "): " + ex);
        }

        return null;
    }
    public static final SharedPreferences getSharedPreferences(Context activity) {
        // Uses the application context so every caller, whatever activity it comes from, reads the
        // same private file; a null context gives null, which the counter helpers handle.
        return activity == null ? null : activity.getApplicationContext().getSharedPreferences(APP_PACKAGE, MODE_PRIVATE);
    }

}
