/*
 * Asks Google Play whether a newer version of the app exists and, if one is available, shows a
 * dialog whose positive button opens the app's store page. Builder creates one shared instance,
 * and callers may set a CheckingStrategy before calling create. create runs the check either every
 * time or at most once per 24 hours, using a timestamp kept in shared preferences. Each successful
 * lookup stores the current time before its result is examined. The activity is held through a
 * weak reference, so create throws if it has already been garbage-collected.
 */
package com.dallador.zlepseme_cesko.classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class InAppUpdateManager {
    private static final String TAG = InAppUpdateManager.class.getCanonicalName();
    /**
     * Held weakly so the static instance does not keep the activity alive. It is read in create
     * and again just before the dialog is shown.
     */
    private final WeakReference<Activity> activityWeakReference;
    private final AppUpdateManager appUpdateManager;
    private CheckingStrategy strategy = CheckingStrategy.ALWAYS;
    private final SharedPreferences sharedPreferences;
    @SuppressLint("StaticFieldLeak")
    private static InAppUpdateManager instance;
    /**
     * Preference key holding the epoch milliseconds of the last successful update lookup.
     */
    private static final String IN_APP_UPDATE_MANAGER_TIME = "IN_APP_UPDATE_MANAGER_TIME";

    /**
     * Only the first call creates the instance. Later calls return it unchanged and ignore their
     * activity argument, so the strategy and the held activity carry over between callers.
     */
    public static InAppUpdateManager Builder(@NonNull AppCompatActivity activity) {
        if (instance == null) {
            instance = new InAppUpdateManager(activity);
        }
        return instance;
    }

    private InAppUpdateManager(@NonNull Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
        appUpdateManager = AppUpdateManagerFactory.create(activity);
        sharedPreferences = ApplicationMobileRadio.getSharedPreferences(activity);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so later
     * reads in this process see the new time immediately.
     */
    private void saveCurrentDate() {
        sharedPreferences.edit()
            .putLong(IN_APP_UPDATE_MANAGER_TIME, new Date().getTime())
            .apply();
    }

    private long provideLastCheckTime() {
        // Returns 0 when nothing has been saved, so the first ONE_PER_DAY check always passes the
        // one-day test.
        return sharedPreferences.getLong(IN_APP_UPDATE_MANAGER_TIME, 0);
    }

    private void checkForUpdate(@NonNull Activity activity) {
        // Only a success listener is attached, so a failed lookup saves no time and the next
        // ONE_PER_DAY create tries again.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // Saved before the result is examined, so a check that finds no update still
                // starts a new one-day wait.
                saveCurrentDate();

                // Only UPDATE_AVAILABLE leads to the dialog. UPDATE_NOT_AVAILABLE is only logged,
                // and any other availability value does nothing.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    LayoutInflater layoutInflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    if (layoutInflator != null) {
                        /**
                         * Customize update dialog view
                         */
                        View view = layoutInflator.inflate(R.layout.dialog_in_app_update, null);
                        ((TextView) view.findViewById(R.id.tvVersionCode)).setText(LocaleHelper.getString(R.string.app_name) + ": " + appUpdateInfo.availableVersionCode());
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(LocaleHelper.getString(R.string.in_app_updates_dialog_header))
                            .setView(view)
                            .setPositiveButton(LocaleHelper.getString(R.string.in_app_updates_dialog_positive), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // Opens the store listing for this package in whatever app
                                        // handles a VIEW intent for that URL.
                                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException exception) {
                                        // If no app handles the intent, the error is rethrown from
                                        // the click handler as an IllegalStateException.
                                        throw new IllegalStateException(exception.getMessage());
                                    }
                                }
                            })
                            .setNegativeButton(LocaleHelper.getString(R.string.in_app_updates_dialog_negative), null)
                            .create();

                        // The dialog is shown only while the weakly held activity is not
                        // finishing. Otherwise the stack trace of a new exception is printed and
                        // nothing is shown.
                        if (activityWeakReference.get().isFinishing()) {
                            new IllegalStateException("Activity is not running for InAppUpdateManager context").printStackTrace();
                        } else {
                            dialog.show();
                        }
                    }

                    Log.d(TAG, "checkForUpdate(): Update available. Version Code: " + appUpdateInfo.availableVersionCode());
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                    Log.d(TAG, "checkForUpdate(): No Update available. Code: " + appUpdateInfo.updateAvailability());
                    // Also written to the Crashlytics log, together with the device SDK level.
                    FirebaseCrashlytics.getInstance().log("checkForUpdate(): No Update available. SDK: " + Build.VERSION.SDK_INT);
                }
            }
        });
    }

    public void create() {
        Activity activity = activityWeakReference.get();

        // A null here means the activity from the first Builder call has been garbage-collected.
        if (activity == null) {
            throw new IllegalStateException("Activity cannot be null for InAppUpdateManager context");
        }

        switch (strategy) {
            case ALWAYS:
                checkForUpdate(activity);
                break;
            case ONE_PER_DAY:
                long lastCheckTime = provideLastCheckTime();

                // Example: with the last check at time T and the current time T + 23 h, the
                // difference is 82,800,000 ms, below the 86,400,000 ms in one day, so no check
                // runs. At T + 24 h the check runs.
                if ((new Date().getTime() - lastCheckTime) >= TimeUnit.DAYS.toMillis(1)) {
                    checkForUpdate(activity);
                }
            default:
                break;
        }
    }

    public InAppUpdateManager setCheckingStrategy(CheckingStrategy strategy) {
        // Writes through the static instance, which is the same object as this once Builder has
        // run. Returns this so create can be chained.
        instance.strategy = strategy;
        return this;
    }

    public enum CheckingStrategy {
        ALWAYS,
        ONE_PER_DAY
    }
}
