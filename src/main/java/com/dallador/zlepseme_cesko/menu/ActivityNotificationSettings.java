/*
 * Lets the signed-in user toggle per-category notifications and, for residents of one city, two
 * locally stored municipality feeds. The user comes from saved state; if none is there, it is
 * fetched from the server by the stored user's id, and then the user's city settings are loaded.
 * Each arrival calls prepareView, which binds the switches. Category toggles edit the in-memory
 * user and mark saveRequired, and finish uploads the user. Municipality toggles are written
 * straight to shared preferences.
 */
package com.dallador.zlepseme_cesko.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.view.MenuSwitch;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityNotificationSettings extends ActivityBase
{
	/**
	 * The user being edited; while null, prepareView hides the list.
	 */
	private MRUser user 								= null;
	/**
	 * Used only to decide whether the municipality section is shown.
	 */
	private List<MRCitySettings> allCitySettings		= null;
	/**
	 * Set by any category switch change and kept in saved state, so edits made before recreation
	 * are still uploaded on finish.
	 */
	private boolean saveRequired = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications_settings);

		if (savedInstanceState != null)
		{
			String userJson = savedInstanceState.getString("user");
			if(userJson != null)
				this.user = MRUser.fromGsonString(userJson);
			this.saveRequired = savedInstanceState.getBoolean("saveRequired", saveRequired);
		}

		// Fetching happens only when nothing was restored and a stored user exists; with no stored
		// user, the list stays hidden and nothing loads.
		if (this.user == null)
		{
			MRUser storedUser = ManagerUser.getInstance().user;
			if (storedUser != null)
			{
				// The list is hidden and a progress HUD is shown until a response arrives.
				findViewById(R.id.list).setVisibility(View.GONE);
				ProgressHUD.show(this);

				if (this.user == null)
				{
					ManagerUser.getInstance().userById(storedUser.getId()+"", new Callback<MRUser>() {
						@Override
						public void onResponse(Call<MRUser> call, Response<MRUser> response) {
							MRUser user = response.body();
							if (user != null)
							{
								ActivityNotificationSettings.this.user = user;
								// Switches are bound as soon as the user arrives, then bound again
								// once the city settings come back.
								prepareView();
								ManagerUser.getInstance().updateStoredUser(user, getApplicationContext());
								ManagerUser.getInstance().allUserCitySettings(ManagerUser.getInstance().user, new Callback<List<MRCitySettings>>() {
									@Override
									public void onResponse(Call<List<MRCitySettings>> call, Response<List<MRCitySettings>> response) {
										// The body can be null on an error response; prepareView
										// then skips the municipality section.
										allCitySettings = response.body();
										prepareView();
										ProgressHUD.dismiss();
									}

									@Override
									public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
										// On failure the city settings stay null, and only the
										// category switches are shown.
										t.printStackTrace();
										ProgressHUD.dismiss();
									}
								});

							} else
								onFailure(call, new Throwable("cannot load user"));
						}

						@Override
						public void onFailure(Call<MRUser> call, Throwable t) {
							// A canceled call returns before the toast and the dismissal.
							if(call.isCanceled())
								return;
							Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 60), Toast.LENGTH_SHORT).show();
							ProgressHUD.dismiss();
						}
					});
				}
			}
		}

		findViewById(R.id.navigation_left_item).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Binds immediately when the user was restored; in the fetch case the user is still null
		// here, so the list stays hidden.
		prepareView();
	}

	@Override
	protected void prepareTexts()
	{
		super.prepareTexts();

		setTextToView(R.string.menu_item_notification, R.id.navigation_title);
		setTextToView(R.string.menu_item_notification, R.id.tv_activity_title);

		setTextToView(R.string.report_category_title_2, R.id.swAnimal);
		setTextToView(R.string.report_category_title_4, R.id.swLosts);
		setTextToView(R.string.report_category_title_3, R.id.swPolice);
		setTextToView(R.string.notify_mr_news_title, R.id.swMRNews);
		setTextToView(R.string.event_calendar_title, R.id.swMunicipalityCalendar);
		setTextToView(R.string.municipality_tab_official_desk_long, R.id.swMunicipalityInfo);
		setTextToView(R.string.navigation_back, R.id.navigation_left_item);
		setTextToView(R.string.mnichovo_hradiste_settings_notification_title, R.id.tv_municipality_title);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(user != null)
			outState.putString("user", user.toGsonString());
		outState.putBoolean("saveRequired", saveRequired);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Repeats the restore done in onCreate, using the same keys.
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null)
		{
			String userJson = savedInstanceState.getString("user");
			if(userJson != null)
				this.user = MRUser.fromGsonString(userJson);
			this.saveRequired = savedInstanceState.getBoolean("saveRequired", saveRequired);
		}
	}

	@Override
	public void finish()
	{
		// Uploads only if a switch changed; the activity finishes without waiting, so the
		// callbacks use the application context.
		if(saveRequired)
		{
			ManagerUser.getInstance().updateUser(user, new Callback<MRUser>() {
				@Override
				public void onResponse(Call<MRUser> call, Response<MRUser> response) {
					MRUser user = response.body();
					if (user != null)
						ManagerUser.getInstance().updateStoredUser(user, getApplicationContext());
				}

				@Override
				public void onFailure(Call<MRUser> call, Throwable t) {
					Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 61), Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		super.finish();
	}

	private void prepareView()
	{
		// In the DE app these two switches are hidden, but their values are still bound below.
		if(ApplicationMobileRadio.isDeApp())
		{
			findViewById(R.id.swLosts).setVisibility(View.GONE);
			findViewById(R.id.swPolice).setVisibility(View.GONE);
		}

		if (user != null)
		{
			final MenuSwitch swAnimal = (MenuSwitch)findViewById(R.id.swAnimal);
			final MenuSwitch swLosts = (MenuSwitch)findViewById(R.id.swLosts);
			final MenuSwitch swPolice = (MenuSwitch)findViewById(R.id.swPolice);
			final MenuSwitch swMRNews = (MenuSwitch)findViewById(R.id.swMRNews);
			// One listener serves four switches; it finds the switch that fired by comparing it
			// with each switch and stores 2 or 1 in the matching user field. saveRequired is set
			// even when no branch matches.
			final CompoundButton.OnCheckedChangeListener saveSettingListener = new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (buttonView.equals(swAnimal.getSwitch()))
					{
						user.setSettingsAnimalDetective(isChecked ? 2 : 1);
					} else if (buttonView.equals(swLosts.getSwitch()))
					{
						user.setSettingsLostAndFound(isChecked ? 2 : 1);
					} else if(buttonView.equals(swPolice.getSwitch()))
					{
						user.setSettingsPolice(isChecked ? 2 : 1);
					} else if(buttonView.equals(swMRNews.getSwitch()))
					{
						user.setSettingsMrNews(isChecked ? 2 : 1);
					}
					saveRequired = true;
				}
			};

			// Checked states are applied before the listener is attached, so the first binding
			// does not set saveRequired.
			prepareSwitchAndRadioLayout(swAnimal, user.getSettingsAnimalDetective());
			prepareSwitchAndRadioLayout(swLosts, user.getSettingsLostAndFound());
			prepareSwitchAndRadioLayout(swPolice, user.getSettingsPolice());
			prepareSwitchAndRadioLayout(swMRNews, user.getSettingsMrNews());

			swAnimal.getSwitch().setOnCheckedChangeListener(saveSettingListener);
			swLosts.getSwitch().setOnCheckedChangeListener(saveSettingListener);
			swPolice.getSwitch().setOnCheckedChangeListener(saveSettingListener);
			swMRNews.getSwitch().setOnCheckedChangeListener(saveSettingListener);
		}

		if(allCitySettings != null)
		{
			// Extra municipality settings are shown only to residents of city 2886
			for(MRCitySettings citySettings: allCitySettings)
			{
				// Only the first matching entry is handled, because of the break below.
				if (citySettings.getCityId() == 2886 && citySettings.isResident())
				{
					findViewById(R.id.municipality_settings_ll).setVisibility(View.VISIBLE);
					final MenuSwitch swMunicipalityCalendar = (MenuSwitch) findViewById(R.id.swMunicipalityCalendar);
					final MenuSwitch swMunicipalityInfo = (MenuSwitch) findViewById(R.id.swMunicipalityInfo);
					// When no preference is stored, the info feed defaults to off and the calendar
					// feed to on.
					prepareSwitchAndRadioLayout(swMunicipalityInfo, ApplicationMobileRadio.getSharedPreferences(this).getBoolean("2886_notification_info_feed", false) ? 2 : 1);
					prepareSwitchAndRadioLayout(swMunicipalityCalendar, ApplicationMobileRadio.getSharedPreferences(this).getBoolean("2886_notification_calendar_feed", true) ? 2 : 1);
					CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if (buttonView.equals(swMunicipalityCalendar.getSwitch()))
							{
								// commit writes the preference synchronously before returning.
								ApplicationMobileRadio.getSharedPreferences(ActivityNotificationSettings.this).edit().putBoolean("2886_notification_calendar_feed", isChecked).commit();
							} else if (buttonView.equals(swMunicipalityInfo.getSwitch()))
							{
								ApplicationMobileRadio.getSharedPreferences(ActivityNotificationSettings.this).edit().putBoolean("2886_notification_info_feed", isChecked).commit();
							}
						}
					};

					swMunicipalityInfo.getSwitch().setOnCheckedChangeListener(checkListener);
					swMunicipalityCalendar.getSwitch().setOnCheckedChangeListener(checkListener);
					break;
				}
			}
		}

		// Visibility depends only on whether a user is loaded, not on the city settings.
		findViewById(R.id.list).setVisibility(user != null ? View.VISIBLE : View.GONE);
	}

	// A setting value of 2 means enabled, 1 means disabled
	private void prepareSwitchAndRadioLayout(MenuSwitch menuSwitch, int settingValue)
	{
		// Any value other than 2, including 0, leaves the switch unchecked.
		menuSwitch.setChecked(settingValue == 2);
	}
}
