/*
 * Base activity for the city detail screens. It keeps the selected city in ManagerDetail, together
 * with a static cityFilter of fake city ids, and asks the shared DetailGridAdapter to reload the
 * city detail whenever the selection or account configuration changes. Incoming intents are
 * checked on creation and in onNewIntent for a photo report response, a campaign id and an
 * offline-save flag. The static isNeedReloadHeader and isRemovedCity are read and cleared in
 * onResume. Selecting a city applies its AccountConfig, stores its id in shared preferences and
 * then reloads, in that order.
 */
package com.dallador.zlepseme_cesko;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.classes.AppIcon;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfig;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.header.CityHeaderView;
import com.dallador.zlepseme_cesko.detail_grid.ActivityDetailGrid;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.dialog.DialogReportSuccess;
import com.dallador.zlepseme_cesko.dialog.LoadingDialog;
import com.dallador.zlepseme_cesko.listeners.CityDetailLoadedListener;
import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.login.ActivityLoginSelect;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.SpothillManager;
import com.dallador.zlepseme_cesko.manager.city.City;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.ConnectionStateReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityDetailBase extends ActivityCity implements View.OnClickListener {

	/**
	 * Ids of removed cities. If the current city id is among them, onResume falls back to another
	 * city, then replaces this list with an empty one.
	 */
	public static List<Integer> isRemovedCity = new ArrayList<>();
	/**
	 * When true, the next onResume refreshes the texts and reloads the city detail once, then
	 * clears the flag.
	 */
	public static boolean isNeedReloadHeader = false;

	/**
	 * Fake city ids of the cities whose content is shown. Each selection path assigns a new list
	 * rather than clearing this one, so a reference taken earlier keeps the old contents.
	 */
	public static List<Long> cityFilter = new ArrayList<>();

	/**
	 * Created on the first reloadCityDetail and registered for the app-foreground action, then
	 * unregistered in onDestroy.
	 */
	private ConnectionStateReceiver mCityLoadForegroundReceiver = null;
	/**
	 * Bundle keys for the id and pid of a campaign that is still waiting for the Spothill login.
	 */
	private static final String INSTANCE_STATE_START_CAMPAIGN_ID = ActivityDetailBase.class.getName() + ".INSTANCE_STATE_START_CAMPAIGN_ID";
	private static final String INSTANCE_STATE_START_PID = ActivityDetailBase.class.getName() + ".INSTANCE_STATE_START_PID";
	/**
	 * Set only when startCampaignInfo has to wait for a Spothill login. It holds the campaign id
	 * and pid until then.
	 */
	private ActivityWebInfo.StartCampaignInfoReceiver mStartCampaignReceiver = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 100 comes from actionToggledRightIconInHeader launching ActivityCitySelect.
		// The returned City is passed on with a null browsing flag.
		switch(requestCode) {
			case 100:
				if (data != null) {

					newCitySelected((City) data.getSerializableExtra(ActivityLoginSelect.EXTRA_RESULT), null);

					return;
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState, boolean isNewInstance) {
		// A recreated instance only runs the base setup. Intent handling runs once per new
		// instance, so a report dialog or campaign is not triggered again after recreation.
		if(!isNewInstance) {
			super.onCreate(savedInstanceState,isNewInstance);
			return;
		}
		super.onCreate(savedInstanceState, isNewInstance);

		Intent intent = getIntent();

		handleIntent(intent);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isNeedReloadHeader) {
			isNeedReloadHeader = false;
			prepareTexts();
			reloadCityDetail(null);
		}
		if (!isRemovedCity.isEmpty()) {
			// Acts only when the shown city was removed. The replacement is the user's main city,
			// or the whole-country city when there is none, and the filter is reset to that city's
			// fake id.
			if (isRemovedCity.contains(ManagerDetail.getInstance().currentCityId)) {
				MRCitySettings defaultCity = null;
				if (ManagerUser.getInstance().user.mainCity(false) != null) {
					defaultCity = ManagerUser.getInstance().user.mainCity(false);

				} else {
					defaultCity = MRCitySettings.createWholeCountry(false);
				}

				ManagerDetail.getInstance().setCurrentCity(defaultCity);
				cityFilter = new ArrayList<>();
				cityFilter.add(defaultCity.getFakeCityId());
				reloadCityDetail(null);
			}
			// Cleared whether or not the current city was affected, so each removal is handled
			// once.
			isRemovedCity = new ArrayList<>();
		}
	}

	protected void prepareAccountConfigurationVisual() {
		prepareStatusBarView();
	}

	protected void reloadCityDetail(CityDetailLoadedListener listener) {

		// Keeps the receiver from being registered again on later reloads.
		if(mCityLoadForegroundReceiver == null) {
			mCityLoadForegroundReceiver = new DetailGridAdapter.ConnectionReceiverCityDetail();
			registerLocalReciever(mCityLoadForegroundReceiver,ApplicationMobileRadio.ACTION_APP_FOREGROUND);
		}

		// The listener may be null. Every caller in this class except newCitySelected passes null.
		DetailGridAdapter.sharedInstance().reloadCityDetail(1, listener);
	}

	@Override
	protected void onDestroy() {

		// mCityLoadForegroundReceiver is still null if no reload happened, and
		// mStartCampaignReceiver if no login was awaited.
		unregisterLocalReceiver(mCityLoadForegroundReceiver);
		unregisterLocalReceiver(mStartCampaignReceiver);
		mStartCampaignReceiver = null;

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The campaign id and pid are saved only while a login-wait receiver exists.
		if (mStartCampaignReceiver != null) {
			outState.putString(INSTANCE_STATE_START_CAMPAIGN_ID, mStartCampaignReceiver.getCampaignId());
			outState.putString(INSTANCE_STATE_START_PID, mStartCampaignReceiver.getPid());
		}
	}

	@Override
	public boolean setContentView() {
		return super.setContentView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		intent = handleIntent(intent);

	}

	/**
	 * Returns the intent it was given, or null for null input. The three extras are checked
	 * independently, so one intent can trigger the report dialog, a campaign and the offline toast
	 * together.
	 */
	protected Intent handleIntent(Intent intent) {
		if (null == intent)
			return intent;

		String photoReportResponse = intent.getStringExtra(ActivityPhoto.EXTRA_INFO_PHOTO_REPORT_RESPONSE);
		if (null != photoReportResponse) {
			DialogReportSuccess successDialog = ActivityPhoto.createPhotoReportSuccess();

			// The report id comes first from a JSON "id" field, then from the whole string as an
			// integer. For example, {"id":42} gives 42, "42" gives 42, and "ok" leaves -1.
			int id = -1;
			try {
				JSONObject resp = new JSONObject(photoReportResponse);
				id = resp.getInt("id");
			} catch (Throwable t) {
				Log.w(getClass().getSimpleName(), "Failed to get report id from photo report reponse: " + t);
			}

			if (id == -1) {
				try {
					id = Integer.parseInt(photoReportResponse);
				} catch (NumberFormatException e) {
					Log.w(getClass().getSimpleName(), "Failed to get report id from photo report reponse: " + e);
				}
			}

			// The report is linked to the user only when both a user and an id exist. The success
			// dialog is shown either way, just without an id.
			if (ManagerUser.getInstance().user != null && id != -1) {
				successDialog.setReportId(id);

				// The server response is ignored and failures are only logged, so nothing is
				// retried or shown to the user.
				ManagerUser.getInstance().addReportToUser("" + ManagerUser.getInstance().user.getId(),
						"" + id, new Callback<Void>() {
							@Override
							public void onResponse(Call<Void> call, Response<Void> response) {

							}

							@Override
							public void onFailure(Call<Void> call, Throwable t) {
								t.printStackTrace();
							}
						});
			}


			// The pending photo report is reset before the dialog is shown, whether or not linking
			// was attempted.
			ManagerPhotoReport.getInstance().reset();
			successDialog.show(getSupportFragmentManager());

		}

		// handle SpotHill notifications
		if (intent.hasExtra("id")) {
			// An "id" extra of another type reads as the default 0, which is still passed on as
			// campaign "0".
			int campaign_id = intent.getIntExtra("id", 0);
			Log.d(getClass().getSimpleName(), "Spothill campaign id: "+campaign_id);
			startCampaignInfo(campaign_id + "", null);
		}

		if (intent.getBooleanExtra(ActivityPhoto.EXTRA_INFO_PHOTO_REPORT_OFFLINE_SAVED, false)) {
			Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.photo_report_offline_save), Toast.LENGTH_LONG).show();
		}

		return intent;
	}

	/**
	 * Returns false only for a null campaign id. Without a Spothill login it shows a loading
	 * dialog that is dismissed by the login action, keeps a receiver holding the id and pid, and
	 * starts the login. Otherwise it opens the campaign web page at once.
	 */
	@Deprecated
	protected boolean startCampaignInfo(String campaignId, String pid) {
		if (campaignId == null)
			return false;

		SpothillManager sm = SpothillManager.getInstance();
		if (!sm.isLogged()) {
			LoadingDialog dialog = new LoadingDialog().setTitle(LocaleHelper.getString(R.string.updating_user_data));
			dialog.setDismissActions(SpothillManager.ACTION_SPOTHILL_USER_LOGIN);
			dialog.show(getSupportFragmentManager());

			// Keeping the receiver in the field lets onDestroy unregister it and
			// onSaveInstanceState save its ids.
			sm.registerUserLoginReceiver(mStartCampaignReceiver = new ActivityWebInfo.StartCampaignInfoReceiver(campaignId, pid));
			sm.login(null);
			return true;
		}

		ActivityWebInfo.startWebInfo(this, ActivityWebInfo.campaignInfoUrl(campaignId, pid), true);

		return true;
	}

	public static void startDetail(Context context) {
		startDetail(context, null);
	}

	public static void startDetail(Context context, City newCitySelected) {
		startDetail(context, newCitySelected, false);
	}

	/**
	 * Starts no activity itself. It broadcasts the close action and leaves the city and browsing
	 * flag in static fields of ActivityTimelineDetail. The shorter overloads pass null and false.
	 */
	public static void startDetail(Context context, City newCitySelected, Boolean newCityBrowsingCity) {
		context.sendBroadcast(new Intent("Mobilni_Rozhlas.base.close"));

		ActivityTimelineDetail.newCitySelected = newCitySelected;
		ActivityTimelineDetail.newCityBrowsingCity = newCityBrowsingCity;
	}

	@Override
	protected void didSelectCity(MRCitySettings city) {
		super.didSelectCity(city);
		// A null city skips the manager update, but the detail is still reloaded.
		if (city != null) {
			ManagerDetail.getInstance().setCurrentCity(city);
			ManagerDetail.getInstance().setCurrentCityId(city.getCityId());
		}
		reloadCityDetail(null);
	}
	
	public void selectedCity(final MRCitySettings city){
		// Choosing the current city id again does nothing: no config change, splash or reload.
		if(ManagerDetail.getInstance().currentCityId == city.getCityId())
			return;

		applyConfig(city, true);

		cityFilter = new ArrayList<>();

		// For -200 the filter gets the fake ids of all the user's cities, so a user with two
		// cities gets two entries. For -2 it gets -2 itself, and any other city adds its own fake
		// id.
		if (city.getCityId() == -200) {
			List<MRCitySettings> userCities = ManagerUser.getInstance().user.getCities();
			if (userCities != null) {
				for (MRCitySettings item : userCities) {
					cityFilter.add(item.getFakeCityId());
				}
			}

		} else if (city.getCityId() == -2) {
			cityFilter.add((long) -2);
		} else {
			cityFilter.add(city.getFakeCityId());
		}
		ManagerDetail.getInstance().setCurrentCity(city);
		// The id is stored before the reload, and browsing mode is cleared.
		commitSelectedCity(city, this);
		CityHeaderView.isBrowsingCity = false;
		reloadCityDetail(null);
	}

	/**
	 * commit writes synchronously, so the id is stored by the time this returns.
	 */
	public static void commitSelectedCity(MRCitySettings city, Context context) {
		SharedPreferences.Editor editor = ApplicationMobileRadio.getSharedPreferences(context).edit();
		editor.putInt("selectedDefaultCity", city.getCityId());
		editor.commit();
	}

	/**
	 * The change check compares references: changed is true only if the manager's custom config
	 * object is a different one after setNewConfig. The result goes into the static flags of both
	 * detail activities, and the status bar is restyled only on a change.
	 */
	protected void applyConfig(AccountConfig config, boolean animate) {

		AccountConfig old = AccountConfigManager.sharedManager().getCustomConfig();
		AccountConfigManager.sharedManager().setNewConfig(config,animate);

		boolean changed = old != AccountConfigManager.sharedManager().getCustomConfig();

		ActivityDetailGrid.isChangedAccountConfiguration = changed;
		ActivityTimelineDetail.isChangedAccountConfiguration = changed;

		if (changed)
			prepareAccountConfigurationVisual();

		if (AccountConfigManager.sharedManager().getCustomConfig() != null && AccountConfigManager.sharedManager().getCustomConfig().getSplashImageLink() != null) {
			Glide.with(getApplicationContext())
					.load(AccountConfigManager.sharedManager().getCustomConfig().getSplashImageLink())
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.RESULT);

		}

	}

	protected void applyConfig(MRCitySettings city, boolean animate) {

		applyConfig(city.config, animate);


		// The splash gets the city only when no custom config is active. The app icon changes only
		// for cities that have an account id.
		showSplash(true, true, false, 2000, AccountConfigManager.sharedManager().getCustomConfig() != null ? null : city);

		if (city != null && city.accountId != null)
			AppIcon.icon = AppIcon.getIcon(city.accountId);
	}

	public void actionToggledRightIconInHeader(String campaignId, String pid) {
		final MRCitySettings city = ManagerDetail.getInstance().currentCity;
		// In browsing mode, the icon offers to add the shown city if the user may act. Otherwise a
		// city in the filter opens its settings, and anything else, including -200 and -2, opens
		// city selection with request code 100.
		if (CityHeaderView.isBrowsingCity) {
			if (ActivityHamburgerMenu.checkUserActionPossible(this)) {
				ActivitySettings.showAddNewCity(city, this, campaignId, pid);
			}
		} else {
			if (cityFilter.contains((Object)city.getFakeCityId()) && city.getCityId() != -200 && city.getFakeCityId() != -2) {
				ActivitySettings.showCitySettings(city, false, this);
			} else {
				startActivityForResult(new Intent(getApplicationContext(), ActivityCitySelect.class), 100);
			}
		}

	}

	/**
	 * A city counts as new unless the user already has one with its provider id. A match is
	 * skipped when both are aliases with differing codes, and browsing mode forces the new-city
	 * path even for an existing city. A new city becomes an MRCitySettings with subscriptionType 2
	 * and a single-entry filter. After its detail loads, any custom color scheme is applied
	 * without animation.
	 */
	public void newCitySelected(City city, Boolean newCityBrowsingCity) {
		if (city != null) {
			boolean challengedCity = true;

			List<MRCitySettings> cities = ManagerUser.getInstance().user.getCities();
			for (MRCitySettings citySettings : cities) {
				if (city.getProviderId() == citySettings.getCityId()) {
					if (citySettings.isAlias && city.isAlias && city.code != citySettings.gdprCode) {

					} else {
						challengedCity = false;
						break;
					}
				}
			}
			if (!challengedCity && newCityBrowsingCity != null && newCityBrowsingCity) {
				challengedCity = true;
			}

			if (challengedCity) {
				final MRCitySettings newCitySettings = new MRCitySettings(city, false);
				newCitySettings.subscriptionType = 2;
				ManagerDetail.getInstance().setCurrentCity(newCitySettings);
				cityFilter = new ArrayList<>();
				cityFilter.add(newCitySettings.getFakeCityId());
				// A null browsing flag, as passed from onActivityResult, means browsing.
				CityHeaderView.isBrowsingCity = newCityBrowsingCity != null ? newCityBrowsingCity : true;

				reloadCityDetail(new CityDetailLoadedListener() {
					@Override
					public void onLoaded(CityDetailData cityDetailData) {
						if (cityDetailData != null && cityDetailData.data != null) {
							if (cityDetailData.data.customColorScheme != null) {
								newCitySettings.config = cityDetailData.data.customColorScheme.getConfig();
								newCitySettings.config.logo = cityDetailData.data.logo;
								applyConfig(newCitySettings, false);
								// Only the grid activity opens home, and only when the private
								// account mode requires it. A missing mode counts as 0.
								if (ActivityDetailBase.this instanceof ActivityDetailGrid &&
										CityGrid.isPrivateAccountVisualRequired(cityDetailData.data.privateAccountMode != null ? cityDetailData.data.privateAccountMode : 0)) {
									ActivityDetailBase.this.openHome();
								}

							}
						}
					}
				});

			} else {
				Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.new_city_already_exists), Toast.LENGTH_LONG).show();
			}

		}

	}

}
