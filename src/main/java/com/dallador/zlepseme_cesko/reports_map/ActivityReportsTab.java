/*
 * Shows a city's issue reports in three swipeable tabs (a list, a map and the user's own reports),
 * all backed by the shared ReportListManager singleton. onCreate reads the city id, title and
 * optional category from the intent extras and loads filters. When a category is given, it listens
 * once for the category broadcast so it can drop the map tab if that category disables location.
 * The navigation title and right icon follow the selected tab through changeToTileByFragmentIndex.
 * A returning new issue reloads data and defers a success dialog to onPostResume, and finish
 * resets the report managers.
 */
package com.dallador.zlepseme_cesko.reports_map;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.ActivityPhoto;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryItem;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.report.ReportListManager;
import com.dallador.zlepseme_cesko.report.ReportManager;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.ToolbarItem;
import com.dallador.zlepseme_cesko.view.navigationBar.NavigationBarTitleWithItemsView;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityReportsTab extends ActivityCity {
	/**
	 * Intent extra keys. A missing CITY_CATEGORY_ID, or a value of -1, leaves categoryId null.
	 */
	public static final String CITY_ACCOUNT_ID = "CITY_ACCOUNT_ID";
	public static final String CITY_TITLE = "CITY_TITLE";
	public static final String CITY_CATEGORY_ID = "CITY_CATEGORY_ID";
	
	private ViewPager pager = null;
	
	public Integer cityAccountId;
	public String cityTitle;
	public Integer categoryId;
	/**
	 * Set in onActivityResult and cleared in onPostResume, so the success dialog is shown once,
	 * after the activity has resumed.
	 */
	private boolean mShowDialog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState, boolean isFirstCreate) {
		super.onCreate(savedInstanceState, isFirstCreate);
		// Extras, filters, receiver and view setup run only on the first create.
		if (isFirstCreate == false){return;}
		
		ToolbarItem photoReport = getPhotoReportToolbarItem();
		if (photoReport != null) {
			photoReport.setSelected(true);
		}
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Bundle.getInt returns 0 when the key is absent, so cityAccountId becomes 0 rather
			// than null whenever any extras exist.
			cityAccountId = extras.getInt(CITY_ACCOUNT_ID);
			cityTitle = extras.getString(CITY_TITLE);
			// The sentinel -1 means no category, so categoryId stays null and no category receiver
			// is registered.
			int categoryId = extras.getInt(CITY_CATEGORY_ID, -1);
			if (categoryId != -1) {
				this.categoryId = categoryId;
			}
		}
		
		ReportListManager.getInstance().loadFilters(this, this.cityAccountId, this.cityTitle, this.categoryId);
		
		if (this.categoryId != null) {
			didReceiveCategory = new BroadcastReceiver() {

				  @Override
				  public void onReceive(Context context, Intent intent) {
				      // Unregisters itself on the first broadcast, so later category broadcasts
				      // are ignored. Nulling the field keeps a repeated delivery from
				      // unregistering twice.
				      if (didReceiveCategory != null) {
				    	  unregisterReceiver(didReceiveCategory);
				    	  didReceiveCategory = null;
				      }

				      // Categories without a location have no use for the map tab
				      if (ReportListManager.getInstance().categoryDataSource.size() > 0 && ((IssueCategoryItem) ReportListManager.getInstance().categoryDataSource.get(0)).locationRequirement.isDisable()) {
				    	  ((PagerAdapter)pager.getAdapter()).removeMapFragment();
			    	  }
				  }
			};
			
			// From API 33 (TIRAMISU) the export flag is passed explicitly, and RECEIVER_EXPORTED
			// also accepts broadcasts sent from outside the app. Older versions use the
			// two-argument overload.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(didReceiveCategory, new IntentFilter(ReportManager.ISSUE_REPORT_GET_CATEGORY));
			} else {
				registerReceiver(didReceiveCategory, new IntentFilter(ReportManager.ISSUE_REPORT_GET_CATEGORY), RECEIVER_EXPORTED);
			}
					
		}

		ProgressHUD.show(this);
		prepareView();
		
	}
	
	@Override
	public boolean setContentView() {
		// Inflates the tab layout only when the base class setup succeeds, and otherwise
		// propagates false.
		if (!super.setContentView()){ 
 			return false;
 		}
		
		this.setContentView(R.layout.activity_reports_tab);
		
		return true;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode,  data);
		
		switch(requestCode) {
		// Only request code 100 is handled. A result without NEW_ISSUE_ID yields the -100 default
		// and changes nothing.
		case 100:
			if (resultCode == RESULT_OK) {
				int issueId = data.getIntExtra("NEW_ISSUE_ID", -100);
				if (issueId != -100) {
					// Refresh all fragment list
					this.changeToTileByFragmentIndex(0);
					this.pager.setCurrentItem(0);
					ReportListManager.getInstance().loadData(ActivityReportsTab.this, ReportListManager.getInstance().userLocation, false);
					
					mShowDialog = true;
				}
			}
			break;
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if(mShowDialog){
			// Clearing the flag after showing keeps the dialog from reappearing on later resumes.
			ActivityPhoto.createPhotoReportSuccess().show(this.getSupportFragmentManager());
			mShowDialog = false;
		}
	}

	// --------------------
	// Close
	// --------------------
	
	public void finish() {
		super.finish();
		
		// Clears the shared singleton state so the next opening of this screen starts without the
		// previous issue, category or filters.
		ReportManager.getInstance().cleanIssue(this);
		ReportManager.getInstance().cleanCategory();
		ReportListManager.getInstance().resetManager();
	}
	
	// --------------------
	// Set layout
	// --------------------

	private class PagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Kept parallel with tabTitles, since removeMapFragment removes the same index from both
		 * lists.
		 */
		public ArrayList<Fragment> fragments;
		private ArrayList<String> tabTitles;
		
		public PagerAdapter(FragmentManager fm, String[] tabTitles, Fragment[] fragments) {
			super(fm);
			
			this.fragments = new ArrayList<Fragment>(Arrays.asList(fragments));
			this.tabTitles = new ArrayList<String>(Arrays.asList(tabTitles));
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = ""; 
			// A position past the titles list yields an empty title instead of throwing.
			if (position < this.tabTitles.size()) {
				title = this.tabTitles.get(position);
			}
		
			return title;
		}
		
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		/**
		 * Finds the last ReportsMapFragment. It does nothing if none is found, so a second call
		 * after removal is harmless.
		 */
		public void removeMapFragment() {
			int index = -1; 
			for(int i = 0; i < fragments.size(); i++) {
				Fragment fragment = fragments.get(i);
				if (fragment instanceof ReportsMapFragment) {
					index = i;
				}
			}
			
			if (index < 0) { return; }
			this.fragments.remove(index);
			this.tabTitles.remove(index);
			notifyDataSetChanged();
		}
		
		@Override
		public int getItemPosition(Object object) {
		    // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
		    // so the removed map page disappears instead of being kept at a stale position.
		    return POSITION_NONE;
		}
		
	}
	
	@SuppressLint("InlinedApi")
	private void prepareView() {
		// Show select header with title
		this.changeToTileByFragmentIndex(0);

		// Without a tabPager view, the adapter and tabs are skipped, but the navigation handlers
		// below are still wired.
		pager = (ViewPager)this.findViewById(R.id.tabPager);
		
		if (pager != null) {
			ReportsMapListFragment fragment1 = new ReportsMapListFragment();
			ReportsMapFragment fragment2 = new ReportsMapFragment();
			MyReportsFragment fragment3 = new MyReportsFragment();

			fragment1.categoryId = this.categoryId;
			fragment2.categoryId = this.categoryId;
			fragment3.categoryId = this.categoryId;
			
			// A limit of 2 keeps all three pages alive whichever one is current.
			pager.setOffscreenPageLimit(2);
			
			PagerAdapter pagerAdapter = new PagerAdapter(this.getSupportFragmentManager(), 
					new String[] {
						LocaleHelper.getString(R.string.reports_maps_list_title),
						LocaleHelper.getString(R.string.reports_maps_title),
						LocaleHelper.getString(R.string.reports_my_reports_title)
					},
					new Fragment[] {
						fragment1, fragment2, fragment3
					});
			
			pager.setAdapter(pagerAdapter);
			
			TabLayout tabLayout = (TabLayout)this.findViewById(R.id.tabLayout);
			tabLayout.setupWithViewPager(pager);
			tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
				
				@Override
				public void onTabUnselected(TabLayout.Tab tab) {
					
				}
				
				@Override
				public void onTabSelected(TabLayout.Tab tab) {
					int position = tab.getPosition();
					// When the map page has been removed, later pages sit one place earlier than in the initial order.
					int titleIndex = (((PagerAdapter)pager.getAdapter()).getCount() < 3 && position >= 1) ? position + 1 : position;
					ActivityReportsTab.this.changeToTileByFragmentIndex(titleIndex);

					// Casts every page to BaseReportsMapFragment and refreshes its filter view's
					// texts, if the filter view exists.
					BaseReportsMapFragment fragment = (BaseReportsMapFragment)((PagerAdapter)pager.getAdapter()).getItem(position);
					if (fragment != null) {
						if (fragment.mFilterView != null) {
							fragment.mFilterView.prepareTexts();
						}
					}
				}
				
				@Override
				public void onTabReselected(TabLayout.Tab tab) {
					
				}
			});
			
			// Indicator and selected text use the account's map tint color, and unselected text
			// uses the segment color.
			tabLayout.setSelectedTabIndicatorColor(AccountConfigManager.sharedManager().getMapReportTintColor());
			tabLayout.setTabTextColors(AccountConfigManager.sharedManager().getSegmentUnSelectedTextColor(), AccountConfigManager.sharedManager().getMapReportTintColor());
		}
		
		this.findViewById(R.id.navigation_right_icon_item).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				rightNavigationItemAction();
				
			}
		});
		
		((TextView)this.findViewById(R.id.navigation_left_item)).setText(LocaleHelper.getString(R.string.navigation_back));
		this.findViewById(R.id.navigation_left_item).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				
			}
		});
		
		// The filter icon is set only when the list manager has no city.
		if (ReportListManager.getInstance().hasCity() == false) {
			NavigationBarTitleWithItemsView navigationBar = (NavigationBarTitleWithItemsView)this.findViewById(R.id.navigation_bar);
			navigationBar.setRightIconItem(this.getResources().getDrawable(R.drawable.ic_filter));
		}
	}
	
	private void rightNavigationItemAction() {
		if (this.pager != null) {
			// Delegates the right icon action to the fragment of the currently visible page, which
			// must extend BaseReportsMapFragment.
			BaseReportsMapFragment fragment = (BaseReportsMapFragment)((PagerAdapter)pager.getAdapter()).getItem(pager.getCurrentItem());
			fragment.rightNavigationItemAction(this);
		}
	}
	
	private void changeToTileByFragmentIndex(int index) {
		// Order matches the initial tab order, and index must be 0 to 2. The tab listener remaps
		// positions once the map tab is gone.
		int[] titles = new int[] {
				R.string.reports_maps_list_title,
				R.string.reports_maps_title,
				R.string.menu_item_my_reports
		};
		
		((TextView)this.findViewById(R.id.navigation_title)).setText(LocaleHelper.getString(titles[index]));
		
		// The right icon is toggled only when the manager has no city account id, and is hidden
		// for My reports (index 2). INVISIBLE keeps its layout space.
		if (ReportListManager.getInstance().mCityAccountId == null) {
			boolean right = (index != 2);
			this.findViewById(R.id.navigation_right_icon_item).setVisibility(right ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	
	/**
	 * Non-null only from registration until the first category broadcast arrives.
	 */
	private BroadcastReceiver didReceiveCategory;
	
	/**
	 * Returns the adapter's live list, so removing the map page changes it. prepareView must have
	 * set the pager and its adapter first.
	 */
	public ArrayList<Fragment> getFragments() {
		PagerAdapter adapter = (PagerAdapter)pager.getAdapter();
		return adapter.fragments;
	}
}
