/*
 * Sets up process-wide state when the app starts and holds static helpers that other screens call.
 * onCreate resolves the app and country targets, running one-time preference migrations between
 * the two. It then initialises Realm, registers the foreground listeners, push registration, a
 * connectivity receiver and a 60-second unread-count poll, and finally retries offline reports and
 * checks the stored user. The foreground hooks repeat part of that work, limit the server user
 * check to once an hour and show a phone-number dialog at growing intervals kept in shared
 * preferences. The remaining static helpers build API error text, check targets, look up resources
 * by name, work out per-city street warnings and add geofences that fire a broadcast on entry.
 */
package com.dallador.zlepseme_cesko;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityTotalStatistics;
import com.dallador.zlepseme_cesko.FCM.MyFirebaseMessagingService;
import com.dallador.zlepseme_cesko.detail.TimelineDetailAdapter;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.dialog.DialogPhone;
import com.dallador.zlepseme_cesko.geofence.GeofenceBroadcastReceiver;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerNotificationArray;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.manager.user.UserStreet.MRUserStreet;
import com.dallador.zlepseme_cesko.notification.manager.MRNotificationManager;
import com.dallador.zlepseme_cesko.realm.MRRealmObject;
import com.dallador.zlepseme_cesko.realm.MRRealmReportCategories.MRRealmReportCategories;
import com.dallador.zlepseme_cesko.report.ReportApiManager;
import com.dallador.zlepseme_cesko.util.ForegroundListener;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.callback.AppGcCleaner;
import com.dallador.zlepseme_cesko.util.exception.ResponseException;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.ConnectionStateReceiver;
import com.dallador.zlepseme_cesko.util.net.UtilNet;
import com.sjl.foreground.Foreground;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApplicationMobileRadio extends MultiDexApplication implements Foreground.Listener {
	public static final String BASE_URL_SUBDOMAIN = "townradio.example";

	public static final String BASE_URL_SPOTHILL_API = "https://api.townradio.example/api/";

	public static final String BASE_URL_CAMPAIGN_INFO = "https://api.townradio.example/api/campaign/";

	public static final String BASE_URL_CITY_INFO = "https://www.townradio.example/admin/api/city-info/info.php";
	public static final String BASE_URL_WEATHER = "https://www.townradio.example/admin/api/weather-widget/mr-app.php";
	public static final String BASE_URL_OPEN_PUSH = "https://www.townradio.example/admin/api/push/open.php";

	public static final String BUILD_FLAVOR_SK = "mobilny_rozhlas";

	/**
	 * HTTP status that apiError treats as the server being updated; any other code falls through
	 * to the generic error text.
	 */
	public static final int API_UPDATE_STATUS_CODE = 503;

	/**
	 * Name of the private SharedPreferences file returned by getSharedPreferences, which holds the
	 * migration version and the dialog counters.
	 */
	public static final String APP_PACKAGE = ApplicationMobileRadio.class.getPackage().getName();

	public static final String ACTION_APP_START = "ApplicationMobileRadio.APP_START";
	public static final String ACTION_APP_FOREGROUND = "ApplicationMobileRadio.APP_FOREGROUND";

	/**
	 * Counts foregrounds since the phone dialog was last due; a missing key reads as -1, so the
	 * first increment stores 0.
	 */
	private static final String KEY_DIALOG_INPUT_FOREGROUND = "displayInputForeground";
	/**
	 * Current threshold for that count; it starts at the minimum and doubles each time it is
	 * reached, up to the maximum (3, 6, 12, 24, 48).
	 */
	private static final String KEY_DIALOG_INPUT_FOREGROUND_COUNT = "displayInputForegroundCount";
	private static final int DIALOG_INPUT_FOREGROUND_COUNT_MIN = 3;
	private static final int DIALOG_INPUT_FOREGROUND_COUNT_MAX = 48;
	/**
	 * Time in epoch milliseconds of the last stored-user check; 0 makes the first canCheckUser
	 * call true. It is static, so it lasts as long as the process.
	 */
	protected static Long lastCheck = 0L;

	/**
	 * Set at the start of onCreate; the static helpers and the runnable read it and would see null
	 * before then.
	 */
	public static Context appContext;

	/**
	 * Created on the main thread together with the Application, so the unread-count runnable runs
	 * on the main looper.
	 */
	private Handler handler = new Handler();

	// Fallback values; the targets and phone prefix are replaced in onCreate.
	public static AppTarget mBundleTarget = AppTarget.cz;
	public static AppTarget mAppTarget = AppTarget.cz;
	public static AppTarget mCountryTarget = AppTarget.cz;
	public static String mPhoneDefaultValue = "+420";

	/**
	 * Created lazily by getGeofencingClient and then reused for every geofence call.
	 */
	private static GeofencingClient geofencingClient;

	/**
	 * Polls the unread notification count for a real, non-demo user, loading the user when none is
	 * in memory. It reposts itself every 60 seconds whether or not a user exists, so the loop
	 * keeps going while the process lives.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (appContext != null) {
				MRUser user = ManagerUser.getInstance().user;
				if (user == null) {
					user = ManagerUser.getInstance().loadUser(appContext);
				}
				if (user != null && !user.demoUser) {
					MRNotificationManager.getInstance().getUnreadCount(appContext, user);
				}
			}
			handler.postDelayed(this, 60000);
		}
	};

	/**
	 * MultiDex is installed here, before onCreate, so classes in secondary dex files can be loaded
	 * on older platforms.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	/**
	 * Order matters here. The targets are resolved before migrateApp, which saves the app target
	 * as the country target when none is stored, and mCountryTarget is read only after that. Realm
	 * is initialised before checkIfHasCachedReportCategories opens a transaction on it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		// For the sk bundle the target string comes from LocaleHelper, otherwise from the plain
		// resource. fromString falls back to mBundleTarget, and that result is passed to
		// targetFromPreferences with the context.
		mAppTarget = AppTarget.targetFromPreferences(appContext, AppTarget.fromString(mBundleTarget == AppTarget.sk ? LocaleHelper.getString(R.string.app_target) : getString(R.string.app_target), mBundleTarget));
		migrateApp();
		mCountryTarget = AppTarget.countryTargetFromPreferences(appContext, mAppTarget);
		mPhoneDefaultValue = LocaleHelper.getString(R.string.app_phone_prefix);

		installLeakCanary();

		// Initialize Realm
		MRRealmObject.initRealm(getApplicationContext());

		// There are two foreground hooks. Foreground calls onBecameForeground and
		// onBecameBackground for the whole app, while AppForegroundListener passes the resumed
		// activity to resumeFromBackground.
		Foreground.init(this).addListener(this);

		ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLivecycleObserver());

		registerActivityLifecycleCallbacks(new AppForegroundListener());
		registerActivityLifecycleCallbacks(new AppGcCleaner());

		// On API 33 and later the notification permission is requested first, but initGcm runs on
		// both grant and denial, so registration waits only for the answer, not for consent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Util.requestPermissions(this, null, new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					initGcm();
				}

				@Override
				public void onPermissionDenied(ArrayList<String> arrayList) {
					initGcm();
				}
			}, Manifest.permission.POST_NOTIFICATIONS);
		} else {
			initGcm();
		}

		ManagerUser.getInstance().preferenceLoad(this);

		// A global broadcast, unlike ACTION_APP_FOREGROUND, which goes through
		// LocalBroadcastManager; receivers must register with the matching mechanism.
		sendBroadcast(new Intent(ACTION_APP_START));

		// Clears any launcher badge count at start; onBecameForeground does the same on each
		// return.
		if (ShortcutBadger.isBadgeCounterSupported(getApplicationContext())) {
			ShortcutBadger.removeCount(getApplicationContext());
		}

		// On every start of the application:
		// a) retry to send the failed reports
		// b) retry to load the list of categories, if there is none cached.
		checkIfHasCachedReportCategories();

		// check and eventually send failed reports
		ManagerPhotoReport.getInstance().checkOfflineReportsToSend();

		//subscribe to network status updates
		new ConnectionStateReceiver() {

			@Override
			public void onStateChange(Context context, final Intent intent, boolean state) {
				// Only the change to connected triggers the retries; losing the connection does
				// nothing.
				if (state) {
					// send reports stored in offline mode
					ManagerPhotoReport.getInstance().checkOfflineReportsToSend();
					checkIfHasCachedReportCategories();
				}
			}

		}.register(this);

		// The first unread-count poll runs synchronously here, and the runnable then keeps
		// reposting itself.
		runnable.run();
		handler.postDelayed(runnable, 60000);
		// Called directly rather than through tryToCheckStoredUser, so the hourly limit does not
		// apply at start; it also sets lastCheck for later foregrounds.
		checkStoredUser();
		CityTotalStatistics.checkStatistics();

		ReportApiManager.getInstance().prepareManager();
	}

	private void initGcm() {

		// Without a connection the method returns before creating the channel or requesting a
		// token.
		if (!UtilNet.isConnected(this)) {
			Log.w(getClass().getSimpleName(), "Cannot register gcm: no connection");
			return;
		}
		// Notification channels exist only from API 26, so older versions skip creating one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = LocaleHelper.getString(R.string.default_notification_channel_id);
			String channelName = LocaleHelper.getString(R.string.default_notification_channel_name);
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Only success is handled, and the token goes to
		// MyFirebaseMessagingService.sendRegistrationToServer; a failed token request is neither
		// reported nor retried here.
		FirebaseMessaging.getInstance().getToken()
			.addOnSuccessListener(new OnSuccessListener<String>() {
				@Override
				public void onSuccess(String token) {
					MyFirebaseMessagingService.sendRegistrationToServer(token, ApplicationMobileRadio.this.getApplicationContext());
				}
			});

	}

	private void migrateApp() {
		// This is first migration:
		// store target country to preferences if it is missing.
		if (AppTarget.countryTargetFromPreferences(appContext, null) == null) {
			AppTarget.storeCountryTargetToPreferences(appContext, ApplicationMobileRadio.mAppTarget);
		}

		// The stored migration version (0 when absent) is compared with currentMigrationVersion,
		// which each step that runs increments. The new value is written only if a step ran, so
		// later starts skip finished steps. A further step would check for the version the
		// previous step leaves, for example 1.
		int migrationVaersion = getSharedPreferences(this).getInt("migration", 0);
		int currentMigrationVersion = migrationVaersion;

		// This is second migration:
		// delete remains of Quest.
		if (migrationVaersion == 0) {
			currentMigrationVersion++;
			SharedPreferences.Editor editor = getSharedPreferences(this).edit();
			editor.remove("quest_token");
			editor.remove("quest_token_code_verifier");
			editor.remove("quest_token_expires");
			// commit writes synchronously, so the keys are gone before onCreate continues.
			editor.commit();
		}

		if (currentMigrationVersion != migrationVaersion) { // Store current migration version to preferences.
			SharedPreferences.Editor editor = getSharedPreferences(this).edit();
			editor.putInt("migration", currentMigrationVersion);
			editor.commit();
		}
	}

	/**
	 * Runs on every return to the foreground. It clears the badge, retries offline reports, checks
	 * the stored user at most once an hour through tryToCheckStoredUser and refreshes the city
	 * statistics.
	 */
	@Override
	public void onBecameForeground() {
		if (ShortcutBadger.isBadgeCounterSupported(getApplicationContext())) {
			ShortcutBadger.removeCount(getApplicationContext());
		}
		ManagerPhotoReport.getInstance().checkOfflineReportsToSend();
		tryToCheckStoredUser();
		CityTotalStatistics.checkStatistics();
	}

	/**
	 * Pairs with scheduleReload in resumeFromBackground, so the notification reload stops while
	 * nothing is visible.
	 */
	@Override
	public void onBecameBackground() {
		ManagerNotificationArray.getInstance().unscheduleReload();
	}

	/**
	 * Activities that are not AppCompatActivity are ignored completely, including the foreground
	 * broadcast, because the dialog needs a support FragmentManager.
	 */
	protected void resumeFromBackground(Activity activity) {
		if (activity == null || !(activity instanceof AppCompatActivity))
			return;
		AppCompatActivity compatActivity = (AppCompatActivity) activity;
		final ManagerUser managerUser = ManagerUser.getInstance();
		if (managerUser.isRegistered()) {
			final SharedPreferences preferences = getSharedPreferences(this);
			// Only registered users count toward the dialog. On a fresh install the count goes 0,
			// 1, 2, 3 over the first four foregrounds, so the threshold of 3 is met on the fourth.
			// The count is then removed (it reads -1 again) and the threshold doubles to 6, so the
			// next check comes after seven more foregrounds. The counters advance even when a
			// phone is already stored and no dialog appears.
			int displayCount = incrementDialogInputForeground(preferences);
			int displayCountMax = getDialogInputForegroundCount(preferences);
			Log.d(getClass().getSimpleName(), "Incrementing input dialog display count (" + displayCount + "/" + displayCountMax + ")");
			if (displayCount >= displayCountMax) {
				resetDialogInputForeground(preferences);
				increaseDialogInputForegroundCount(preferences);

				// Any Throwable from showing the dialog is logged, and the broadcast and
				// notification steps below still run.
				try {
					final FragmentManager fragmentManager = compatActivity.getSupportFragmentManager();
					if (managerUser.getPhone() == null) {
						new DialogPhone().show(fragmentManager);
					}
				} catch (Throwable t) {
					Log.w(getClass().getSimpleName(), "Failed to display input dialog: " + t);
				}
			}
		}

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.sendBroadcast(new Intent(ACTION_APP_FOREGROUND));
		// On the notification screen itself the list is reset; on other screens a registered user
		// gets a scheduled reload, which onBecameBackground cancels.
		ManagerNotificationArray managerNotification = ManagerNotificationArray.getInstance(managerUser);
		if (compatActivity instanceof ActivityNotification) {
			managerNotification.reset();
		} else if (managerUser.isRegistered()) {
			managerNotification.scheduleReload();
		}
	}


	/**
	 * Adapts the activity-level foreground callback to resumeFromBackground; it is the only path
	 * that supplies the activity.
	 */
	private class AppForegroundListener extends ForegroundListener {

		@Override
		public void onForeground(Activity activity) {
			resumeFromBackground(activity);
		}
	}

	/**
	 * Left empty so a subclass can override it; onCreate calls it before Realm is set up.
	 */
	@SuppressWarnings("unused")
	protected void installLeakCanary() {
	}


	/**
	 * With lastCheck at 10:00, a call at 10:59 returns false and one at 11:00 returns true; with
	 * lastCheck still 0 it returns true.
	 */
	protected boolean canCheckUser() {
		Date now = new Date();
		return now.getTime() - lastCheck >= 1000 * 60 * 60; // If more than one hour.
	}

	/**
	 * lastCheck is set before the request, so a failed or slow request still blocks another check
	 * for an hour. A null or demo user ends the check without any request.
	 */
	protected void checkStoredUser() {
		lastCheck = new Date().getTime();
		MRUser user = ManagerUser.getInstance().user;
		if (user == null) {
			user = ManagerUser.getInstance().loadUser(appContext);
		}
		if (user == null || user.demoUser) {
			return;
		}

		final ApplicationMobileRadio context = this;
		ManagerUser.getInstance().userById(user.getId() + "", new Callback<MRUser>() {
			@Override
			public void onResponse(Call<MRUser> call, Response<MRUser> response) {
				// A null body skips the stored-user update, but checkStoredUserCities is still
				// called, with that null.
				MRUser responseUser = response.body();
				if (responseUser != null) {
					ManagerUser.getInstance().updateStoredUser(responseUser, context.getApplicationContext());
				}
				checkStoredUserCities(responseUser);
			}

			@Override
			public void onFailure(Call<MRUser> call, Throwable t) {
				t.printStackTrace();
				// Only an HTTP 404 wrapped in a ResponseException leads to userDoesNotExists;
				// other failures are only printed.
				if (t instanceof ResponseException && ((ResponseException)t).getResponse().code() == 404) {
					userDoesNotExists();
				}
			}
		});
	}


	/**
	 * Checks that the currently selected city is still among the user's cities. If it is not, the
	 * method switches to the whole country, saves that choice, reloads the grid and restarts the
	 * app. The two ids checked first end the method without any request, and a failed request
	 * changes nothing.
	 */
	protected void checkStoredUserCities(MRUser user) {
		final ApplicationMobileRadio context = this;
		final int currentCityId = ManagerDetail.getInstance().currentCityId;
		if (currentCityId == -200 || currentCityId == -2) {
			return;
		}
		ManagerUser.getInstance().allUserCitySettings(user, new Callback<List<MRCitySettings>>() {
			@Override
			public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
				// A null body leaves the selection unchanged.
				ArrayList<MRCitySettings> cities = (ArrayList) response.body();
				if (cities == null) {
					return;
				}
				for (MRCitySettings city : cities) {
					if (city.getCityId() == currentCityId) {
						return; // User still has current city.
					}
				}

				// Reached only when no returned city matches currentCityId; the restart below
				// exits the process.
				MRCitySettings wholeCountry = MRCitySettings.createWholeCountry(false);
				ManagerDetail.getInstance().setCurrentCity(wholeCountry);
				ActivityDetailBase.commitSelectedCity(wholeCountry, context.getApplicationContext());
				DetailGridAdapter.sharedInstance().reloadCityDetail(1, null); // Refresh recycler
				ApplicationMobileRadio.triggerRebirth(context.getApplicationContext());
			}

			@Override
			public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {

			}
		});
	}

	/**
	 * Builds a task-clearing intent for the launcher activity, starts it, then exits the process
	 * with status 0, so the new start rebuilds all static state such as mAppTarget.
	 */
	public static void triggerRebirth(Context context) {
		Intent intent = Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent());
		intent.setPackage(context.getPackageName());
		context.startActivity(intent);
		Runtime.getRuntime().exit(0);
	}

	/**
	 * Sends ActivityCity.ACTION_LOGOUT through the local broadcast manager and shows a toast; both
	 * use the static appContext, since this runs from a network callback.
	 */
	private void userDoesNotExists() {
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(ActivityCity.ACTION_LOGOUT));
		Toast.makeText(appContext, LocaleHelper.getString(R.string.user_does_not_exists_no_more), Toast.LENGTH_LONG).show();
	}

	protected void tryToCheckStoredUser() {
		boolean toCheck = canCheckUser();
		if (toCheck) {
			checkStoredUser();
		}
	}

	/**
	 * Returns null for a null context; the helpers below accept that null and fall back to
	 * defaults without writing anything.
	 */
	public final static SharedPreferences getSharedPreferences(Context context) {
		if (context == null) {
			return null;
		}
		return context.getApplicationContext().getSharedPreferences(APP_PACKAGE, Context.MODE_PRIVATE);
	}

	/**
	 * -1 means no count is stored yet, so the first increment gives 0.
	 */
	protected static int getDialogInputForeground(SharedPreferences preferences) {
		if (preferences == null) {
			return -1;
		}
		return preferences.getInt(KEY_DIALOG_INPUT_FOREGROUND, -1);
	}

	/**
	 * Reads, increments and stores with apply, so the write is asynchronous but the returned value
	 * is already the new count; with null preferences it returns -1 unchanged.
	 */
	protected static int incrementDialogInputForeground(SharedPreferences preferences) {
		int count = getDialogInputForeground(preferences);
		if (preferences == null) {
			return count;
		}
		count++;
		preferences.edit().putInt(KEY_DIALOG_INPUT_FOREGROUND, count).apply();
		return count;
	}

	protected static void resetDialogInputForeground(SharedPreferences preferences) {
		if (preferences == null) {
			return;
		}
		preferences.edit().remove(KEY_DIALOG_INPUT_FOREGROUND).apply();
	}

	/**
	 * Defaults to DIALOG_INPUT_FOREGROUND_COUNT_MIN, 3, when nothing is stored or preferences are
	 * null.
	 */
	protected static int getDialogInputForegroundCount(SharedPreferences preferences) {
		if (preferences == null) {
			return DIALOG_INPUT_FOREGROUND_COUNT_MIN;
		}
		int count = preferences.getInt(KEY_DIALOG_INPUT_FOREGROUND_COUNT, DIALOG_INPUT_FOREGROUND_COUNT_MIN);
		return count;
	}

	protected static int increaseDialogInputForegroundCount(SharedPreferences preferences) {
		int count = getDialogInputForegroundCount(preferences);
		if (preferences == null) {
			return count;
		}
		// Doubles with a cap: 3 becomes 6, then 12, 24 and 48, and 48 stays 48 because 96 is
		// reduced to the maximum.
		count = Math.min(count * 2, DIALOG_INPUT_FOREGROUND_COUNT_MAX);
		preferences.edit().putInt(KEY_DIALOG_INPUT_FOREGROUND_COUNT, count).apply();
		return count;
	}

	/**
	 * Opens a transaction on the default Realm and calls loadCategoryArray only when no
	 * MRRealmReportCategories row exists, so repeated calls do nothing once categories are cached.
	 * Realm must already be initialised, which onCreate does first.
	 */
	public static void checkIfHasCachedReportCategories() {

		MRRealmObject.getDefaultRealm().executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				MRRealmReportCategories categories = realm.where(MRRealmReportCategories.class).findFirst();
				if (categories == null) {
					// placeholder location for the categories request
					Location location = new Location("");
					location.setLatitude(1.0);
					location.setLongitude(1.0);

					// try to load categories from server
					ManagerPhotoReport.getInstance().loadCategoryArray(location, null);
				}
			}
		});

	}

	/**
	 * Builds a user-facing message. It gives the no-connection text when appContext is known and
	 * offline, or when the message is exactly "Network is unreachable"; the updating text for a
	 * 503; and otherwise the generic error with a code. For example, apiCallId 12 with a throwable
	 * that is not a ResponseException leaves error at 0 and gives the generic text followed by "
	 * (12.0.0) ". A null throwable gives the same.
	 */
	public static String apiError(Throwable t, int apiCallId) {
		int error = 0;
		if (t != null) {
			if (appContext != null && !UtilNet.isConnected(appContext) || (t != null && t.getMessage() != null && t.getMessage().equals("Network is unreachable"))) {
				return LocaleHelper.getString(R.string.no_internet_connection);
			}

			try {
				// A throwable of any other type throws ClassCastException here; it is caught, and
				// the generic message with error 0 is returned.
				ResponseException response = (ResponseException) t;
				if (response != null) {
					error = response.parseCode(0);

					// parseCode has already run, but the 503 check returns before that code is
					// used.
					if (response.getResponse() != null && response.getResponse().code() == ApplicationMobileRadio.API_UPDATE_STATUS_CODE) {
						return LocaleHelper.getString(R.string.api_server_updating);
					}
				}
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
		return LocaleHelper.getString(R.string.api_server_error) + " (" + apiCallId + "." + error + ".0) ";
	}

	/**
	 * Compares with mAppTarget as resolved in onCreate; before onCreate it holds the cz fallback.
	 */
	public static boolean isTarget(AppTarget target) {
		return mAppTarget.equals(target);
	}

	/// Is Czech app.
	public static boolean isZcApp() {
		return isTarget(AppTarget.cz);
	}

	/// Is German app.
	public static boolean isDeApp() {
		return isTarget(AppTarget.de);
	}
	/// Is English app.
	public static boolean isEnApp() {
		return isTarget(AppTarget.en);
	}

	/**
	 * Looks up a string resource by name in this package; when context is null or getIdentifier
	 * returns 0 (not found), the name itself is returned, so an unknown key is shown as it is.
	 */
	public static String getStringResourceByName(Context context, String aString) {
		if (context != null) {
			String packageName = context.getPackageName();
			int resId = context.getResources().getIdentifier(aString, "string", packageName);
			if (resId > 0) {
				return LocaleHelper.getString(resId);
			}
		}
		return aString;
	}

	/**
	 * Returns null instead of 0 when no drawable has that name; unlike the string lookup, it does
	 * not check the context for null.
	 */
	public static Integer getImageResourceIdByName(Context context, String aString) {
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(aString, "drawable", packageName);
		if (resId > 0) {
			return resId;
		}
		return null;
	}

	/**
	 * Gathers the user's cities that are not aliases and have not yet shown the warning, then
	 * passes them to checkWarningsRequiredFor. With no stored user the list stays empty and that
	 * method returns without updating anything.
	 */
	public static void checkDetailWarningsRequired() {
		ArrayList<MRCitySettings> citiesReqiredList = new ArrayList<>();

		MRUser user = ManagerUser.getInstance().loadUser(appContext);
		if (user != null) {
			for (MRCitySettings city : user.getCities()) {
				if (city.isAlias || city.warningShown()) {
					continue; // Checked alias or city we have already shown warning.
				}
				citiesReqiredList.add(city);
			}
		}
		checkWarningsRequiredFor(citiesReqiredList, user);
	}



	/**
	 * Recurses through callbacks. Each round takes the first city, removes it once its requests
	 * finish and calls itself with the rest, so requests never overlap, and the list passed in is
	 * changed in place. When the list is empty it sets warningProfileRequired and notifies the
	 * adapter. A city goes into warningCitiesReqired when the user has no streets there (or the
	 * street request failed) and the city detail is missing, lacks accountFeatures or reports
	 * hasStreets. A failed detail request adds nothing.
	 */
	private static void checkWarningsRequiredFor(final ArrayList<MRCitySettings> cities, final MRUser user) {
		if (user == null || user.demoUser) {
			return;
		}
		if (cities == null || cities.size() == 0) {
			TimelineDetailAdapter.warningProfileRequired = user.detailWarningRequired();
			TimelineDetailAdapter.warningDataSetChanged(ApplicationMobileRadio.appContext);
			return;
		}
		final MRCitySettings city = cities.get(0);

		ManagerUser.getInstance().userCityStreetsList(user, city, new Callback<List<MRUserStreet>>() {

			@Override
			public void onResponse(Call<List<MRUserStreet>> call, Response<List<MRUserStreet>> response) {
				// A null response or body is treated the same as an empty street list.
				List<MRUserStreet> streets = response != null ? response.body() : null;
				requestFinished(streets);
			}

			@Override
			public void onFailure(Call<List<MRUserStreet>> call, Throwable t) {
				t.printStackTrace();
				requestFinished(null);
			}

			private void requestFinished(List<MRUserStreet> streets) {
				if (streets == null || streets.size() == 0) {

					ApiManager.getInstance().cityDetail(city.getCityId(), null, true, new Callback<CityDetailData>() {
						@Override
						public void onResponse(Call<CityDetailData> call, Response<CityDetailData> response) {
							if (response.body() == null || response.body().data.accountFeatures == null || response.body().data.accountFeatures.hasStreets()) {
								TimelineDetailAdapter.warningCitiesReqired.add(city);
								done();
							} else {
								done();
							}
						}

						@Override
						public void onFailure(Call<CityDetailData> call, Throwable t) {
							t.printStackTrace();
							done();
						}

						private void done() {
							cities.remove(city);
							checkWarningsRequiredFor(cities, user);
						}
					});
				} else {
					// The user already has streets for this city, so there is neither a warning
					// nor a detail request.
					cities.remove(city);
					checkWarningsRequiredFor(cities, user);
				}
			}
		});
	}

	/**
	 * Get geofencing client and allow usage later
	 */
	static public GeofencingClient getGeofencingClient() {
		// Uses the static appContext, so it must not be called before onCreate has set it.
		if (geofencingClient == null) {
			geofencingClient = LocationServices.getGeofencingClient(appContext);
		}
		return geofencingClient;
	}

	/**
	 * Request location permission and prepare geofencing client
	 */
	static public void prepareGeofenceClient(Context context) {
		// The static entry point casts the application context to ApplicationMobileRadio, so it
		// relies on this class being the app's Application.
		Context appContext = context.getApplicationContext();
		if (appContext != null) {
			((ApplicationMobileRadio)appContext).prepareGeofenceClient();
		}
	}

	private void prepareGeofenceClient() {

		// Only a grant creates the client; on denial geofencingClient stays as it was, and
		// addGeofence still checks the permission itself.
		Util.requestPermissions(this, null, new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				geofencingClient = getGeofencingClient();
			}

			@Override
			public void onPermissionDenied(ArrayList<String> arrayList) {

			}
		}, Manifest.permission.ACCESS_FINE_LOCATION);
	}


	/**
	 * Called to add geofence
	 *
	 */
	static public void addGeofence(Context context, final double latitude, final double longitude, final float radius, long expirationDuration, String title, String body, final Integer timelineId) {
		final Context Context = context;
		// The request id is built from the coordinates and radius, so the same place and radius
		// always give the same id. String.format uses the default locale: 50.087, 14.421 and 100
		// give 50.087000;14.421000;100, or 50,087000;14,421000;100 in a locale that uses a decimal
		// comma.
		Geofence geofence = new Geofence.Builder()
			// Set the request ID of the geofence. This is a string to identify this
			// geofence.
			.setRequestId(String.format("%.6f;%.6f;%.0f", latitude, longitude, radius))
			.setCircularRegion(
				latitude,
				longitude,
				radius
			)
			.setExpirationDuration(expirationDuration)
			.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
			.build();

		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// INITIAL_TRIGGER_ENTER fires at once if the device is already inside the circle when the
		// geofence is added.
		builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
		builder.addGeofence(geofence);
		// Without fine location permission the method returns without adding anything and without
		// logging.
		if (ActivityCompat.checkSelfPermission(Context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// The PendingIntent request code is the hash of the request id, which ties each place
			// to its own PendingIntent.
			getGeofencingClient()
				.addGeofences(builder.build(), getGeofencePendingIntent(context, title, body, timelineId, geofence.getRequestId().hashCode()))
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void void1) {
						// Geofences added
						Log.d("ZC-GEOFENCE", "geofencingClient.addGeofences().onSuccess");
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						// Failed to add geofences
						Log.e("ZC-GEOFENCE", "geofencingClient.addGeofences().onFailure");
					}
				})
			;
		}
	}


	// Create a PendingIntent with the geofence's own request code
	static private PendingIntent getGeofencePendingIntent(Context context, String title, String body, Integer timelineId, int requestCode) {
		// The extras are optional: a null title, body or timelineId is left out of the intent.
		// FLAG_MUTABLE below lets location services add the transition data to this intent when it
		// fires.
		Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
		if (title != null) {
			intent.putExtra("title", title);
		}
		if (body != null) {
			intent.putExtra("body", body);
		}
		if (timelineId != null) {
			intent.putExtra("timelineId", timelineId);
		}
		// Each geofence's request code gives it its own PendingIntent. FLAG_UPDATE_CURRENT
		// overwrites the extras of an earlier push for the same place.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

}
