/*
 * Shows the user's city accounts as one ReportRow each and opens the reports screen for the chosen
 * city. The city list lives in a static field. That field is filled by show before the screen
 * starts, or by loadCityAccounts, which then broadcasts a reload so an open screen rebuilds its
 * rows through its registered receiver. The list is saved as JSON strings with the instance state
 * and parsed back on a fresh start. A tapped row, or an automatic choice made in prepareRows, goes
 * through toggledRow to startReportFor, which starts ActivityReportsTab with or without an
 * account.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.AppTarget;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.MRUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.reports_map.ActivityReportsTab;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.ReportRow;
import com.dallador.zlepseme_cesko.view.ToolbarItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCitySelectReport extends ActivityCity implements ReportRow.ReportRowListener
{
	/**
	 * Static so that show and loadCityAccounts can set it without an intent; every instance of the
	 * screen reads and sorts this same list.
	 */
	private static List<MRCitySettings> cityList = new ArrayList<>();
	private final String CITY_LIST = "CITY_LIST";

	/**
	 * Set by callers before the screen builds its rows; prepareRows reads it once and resets it to
	 * false, so it affects only the next build.
	 */
	public static boolean onCreateForceAutomaticLocation = false;

	@Override protected void onCreate(Bundle savedInstanceState, boolean freshStart)
	{
		super.onCreate(savedInstanceState, freshStart);
		if(freshStart)
		{
			if(savedInstanceState != null)
			{
				// Each saved entry is one city's JSON; an entry that fails to parse is skipped, so
				// the restored list can be shorter than the saved one.
				ArrayList<String> stringList = savedInstanceState.getStringArrayList(CITY_LIST);
				cityList = new ArrayList<>();
				if(stringList != null)
					for(String s : stringList)
						try
						{
							cityList.add(new MRCitySettings(new JSONObject(s)));
						}
						catch(JSONException e)
						{
							e.printStackTrace();
						}
			}
			ToolbarItem photoReportToolbarItem = getPhotoReportToolbarItem();
			if(photoReportToolbarItem != null)
				photoReportToolbarItem.setSelected(true);
			prepareRows();
			// The overload taking an export flag exists only from API 33, so older versions use
			// the two-argument form; the receiver is unregistered in onDestroy.
			if(Build.VERSION.SDK_INT >= 33)
				registerReceiver(mReloadCitySelectReport, new IntentFilter(RELOAD_CITY_SELECT_REPORT), RECEIVER_EXPORTED);
			else
				registerReceiver(mReloadCitySelectReport, new IntentFilter(RELOAD_CITY_SELECT_REPORT));

			// The tint overlay takes the configured background color at alpha 178 of 255, about
			// 70% opaque.
			findViewById(R.id.image_tint_view).setBackgroundColor(ColorUtils.setAlphaComponent(
					AccountConfigManager.sharedManager().getCitySelectBackgroundColor(), 178));
			UtilRes.setStroke(findViewById(R.id.city_scroll_view).getBackground(), 1.0F,
					AccountConfigManager.sharedManager().getCitySelectBoardColor());
		}
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mReloadCitySelectReport);
	}

	@Override public boolean setContentView()
	{
		// The layout is set before the base class runs its own setup, and its result is returned
		// unchanged.
		setContentView(R.layout.activity_city_select_report);
		return super.setContentView();
	}

	@Override public void onSaveInstanceState(@NonNull Bundle outState)
	{
		if(cityList != null)
		{
			// The bundle only holds strings, so each city is stored as its JSON text for onCreate
			// to parse back.
			ArrayList<String> al = new ArrayList<>();
			for(MRCitySettings a : cityList)
				al.add(a.toJSON().toString());
			outState.putStringArrayList(CITY_LIST, al);
		}
		super.onSaveInstanceState(outState);
	}

	@Override protected void prepareTexts()
	{
		super.prepareTexts();
		setTextToView(R.string.report_selection_title, R.id.navigation_title);
		setTextToView(R.string.report_selection_description, R.id.description_tv);
	}

	private void prepareRows()
	{
		((LinearLayout)findViewById(R.id.city_list_linear_layout)).removeAllViews();
		Collator collator = Collator.getInstance(new Locale(ApplicationMobileRadio.mAppTarget.code));
		Collections.sort(cityList, new Comparator<MRCitySettings>()
		{
			@Override public int compare(MRCitySettings c1, MRCitySettings c2)
			{
				return collator.compare(c1.getCityName(), c2.getCityName());
			}
		});
		// Keeps the first row added, which is only used when exactly one city exists.
		ReportRow lastInserted = null;
		int cityListSize = 0;
		if(cityList != null)
			for(MRCitySettings cs : cityList)
			{
				cityListSize++;
				ReportRow rr = insertReportRow(cs, this);
				if(lastInserted == null)
					lastInserted = rr;
			}
		if(cityListSize == 0)
			insertEmptyRow();
		// With no cities, or when automatic location was forced, the cz and sk targets start a
		// report at once with no account. Otherwise a single city is opened as if its row were
		// tapped. Example: two cities and no force flag open nothing and wait for a tap.
		if((cityListSize == 0 || onCreateForceAutomaticLocation) &&
				(ApplicationMobileRadio.isTarget(AppTarget.cz) || ApplicationMobileRadio.isTarget(AppTarget.sk)))
			toggledRow(null);
		else if(cityListSize == 1)
			lastInserted.onClick(null);
		onCreateForceAutomaticLocation = false;
	}

	private ReportRow insertReportRow(MRCitySettings citySettings, ReportRow.ReportRowListener listener)
	{
		ReportRow rr = new ReportRow(this);
		rr.prepareItem(citySettings, listener);
		rr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		((LinearLayout)findViewById(R.id.city_list_linear_layout)).addView(rr);
		return rr;
	}

	private void insertEmptyRow()
	{
		ReportRow rr = new ReportRow(this);
		rr.prepareEmptyItem(LocaleHelper.getString(R.string.report_no_supported_account));
		rr.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		((LinearLayout)findViewById(R.id.city_list_linear_layout)).addView(rr);
	}

	@Override public void toggledRow(MRCitySettings citySettings)
	{
		startReportFor(this, citySettings);
	}

	/**
	 * With an account id, ActivityReportsTab gets CITY_ACCOUNT_ID and CITY_TITLE. Without one it
	 * gets no extras, and a photo report is created first if none exists yet.
	 */
	public static void startReportFor(Context context, MRCitySettings citySettings)
	{
		Intent intent = new Intent(context, ActivityReportsTab.class);
		if(citySettings != null && citySettings.accountId != null)
		{
			// accountId was checked non-null just above, so the cast cannot hit a null.
			intent.putExtra("CITY_ACCOUNT_ID", (int) citySettings.accountId);
			intent.putExtra("CITY_TITLE", citySettings.getCityName());
		}
		else
			if(ManagerPhotoReport.getInstance().getPhotoReport() == null)
				ManagerPhotoReport.getInstance().createPhotoReport(context);
		context.startActivity(intent);
	}

	/**
	 * With no user or a demo user, the list is emptied and no request is made; the callback gets
	 * the empty list. Only cities with modulesIssueManagement set are kept, and open screens are
	 * told to rebuild their rows.
	 */
	public static void loadCityAccounts(final Context context, final Callback<List<MRCitySettings>> callback)
	{
		MRUser mruser = ManagerUser.getInstance().user;
		if(mruser != null && !mruser.demoUser)
			ManagerUser.getInstance().allUserCitySettings(mruser, new Callback<List<MRCitySettings>>()
			{
				@Override
				public void onResponse(@NonNull retrofit2.Call<List<MRCitySettings>> call, @NonNull Response<List<MRCitySettings>> response)
				{
					List<MRCitySettings> citySettingsList = response.body();
					if(citySettingsList != null)
					{
						// A new list replaces the field instead of clearing it, so a list handed
						// in earlier through show is not modified.
						ActivityCitySelectReport.cityList = new ArrayList<>();
						for(MRCitySettings settings : citySettingsList)
							if(settings.modulesIssueManagement)
								ActivityCitySelectReport.cityList.add(settings);
						// Every registered instance of this screen receives this and rebuilds its
						// rows from the new list.
						context.sendBroadcast(new Intent(RELOAD_CITY_SELECT_REPORT));
					}
					else
						onFailure(call, new Throwable("cannot load city settings"));
					if(callback != null)
						callback.onResponse(call, response);
				}

				@Override
				public void onFailure(@NonNull retrofit2.Call<List<MRCitySettings>> call, @NonNull Throwable t)
				{
					// A canceled call is passed on to the callback; any other failure shows a
					// toast and does not reach the callback.
					if(!call.isCanceled())
						Toast.makeText(context, ApplicationMobileRadio.apiError(t, 79), Toast.LENGTH_SHORT).show();
					else if(callback != null)
						callback.onFailure(call, t);
				}
			});
		else
		{
			ActivityCitySelectReport.cityList = new ArrayList<>();
			if(callback != null)
				callback.onResponse(null, Response.success(cityList));
		}
	}

	/**
	 * The list is not put into the intent; the screen reads it from the static field when it
	 * builds its rows.
	 */
	static public void show(Context context, List<MRCitySettings> cityAccounts)
	{
		ActivityCitySelectReport.cityList = cityAccounts;
		context.startActivity(new Intent(context, ActivityCitySelectReport.class));
	}

	@Override public Context getContext()
	{
		return this;
	}

	private final static String RELOAD_CITY_SELECT_REPORT = "RELOAD_CITY_SELECT_REPORT";
	/**
	 * Registered in onCreate on a fresh start, it rebuilds the rows whenever loadCityAccounts
	 * sends the reload broadcast.
	 */
	private final BroadcastReceiver mReloadCitySelectReport = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			prepareRows();
		}
	};
}
