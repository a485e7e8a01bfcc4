/*
 * Shows the grid detail screen for a city. It inflates its layout only when the base activity
 * agrees, and it can show a splash driven by intent extras. It wires the city header's callbacks
 * to city selection, settings and header actions. It registers a listener on the shared
 * `DetailGridAdapter` singleton, which opens web items and toggles a progress HUD, and removes
 * that listener on `finish` and `onDestroy`. A static flag lets other code request a toolbar and
 * configuration refresh on the next resume.
 */
package com.dallador.zlepseme_cesko.detail_grid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityDetailBase;
import com.dallador.zlepseme_cesko.ActivitySettings;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.header.CityHeaderView;
import com.dallador.zlepseme_cesko.detail_grid.web.ActivityDetailGridWebView;
import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

public class ActivityDetailGrid extends ActivityDetailBase implements View.OnClickListener {

    /**
     * When this extra is true, `onCreate` calls `showSplash` with the `autodismiss`, `dismissable`
     * and `addTarget` extras, each defaulting to false.
     */
    public static final String SHOW_SPLASH_ON_START = "show_splash";

    private CityHeaderView cityHeaderView;


    private RecyclerView gridRecyclerView;
    private DetailGridAdapter.GridDetailGridAdapterListener mListener;

    /**
     * Shared by all instances. `onResume` checks it and `prepareAccountConfigurationVisual` clears
     * it.
     */
    public static boolean isChangedAccountConfiguration = false;

    @Override
    public boolean setContentView() {
        // If the base refuses, false goes back to the caller and this layout is not inflated.
        if (!super.setContentView()) {
            return false;
        }

        this.setContentView(R.layout.activity_detail_grid);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean doOnResume) {
        super.onCreate(savedInstanceState, doOnResume);
        // With `doOnResume` false, only the base setup runs: no splash, header callbacks or
        // adapter listener.
        if (!doOnResume) return;

        if (getIntent().getBooleanExtra(SHOW_SPLASH_ON_START, false)) {
            showSplash(getIntent().getBooleanExtra("autodismiss", false), getIntent().getBooleanExtra("dismissable", false), getIntent().getBooleanExtra("addTarget", false));
        }

        setSelectGridToolbarItem();

        this.cityHeaderView = findViewById(R.id.city_header_view);
        this.cityHeaderView.prepareView(false, new CityHeaderView.CityHeaderViewListener() {
            @Override
            public void onClickSearchButton() {
                Intent intent = new Intent(getApplicationContext(), ActivityCitySelect.class);
                // Opens city selection and expects its result under request code 100.
                startActivityForResult(intent, 100);
            }

            @Override
            public void onClickAdapter(MRCitySettings citySettings) {
                selectedCity(citySettings);
            }

            @Override
            public void onClickRightIconOnAdapter(MRCitySettings citySettings) {
                ActivitySettings.showCitySettings(citySettings, false, ActivityDetailGrid.this);
            }

            @Override
            public void onClickRightIconInTitle(String action, String barName) {
                actionToggledRightIconInHeader(action, barName);
            }

            @Override
            public void onClickedCityTitleLogo(Intent intent) {
                startActivity(intent);
            }
        }, false);

        // Stored in a field so that the same instance can later be removed from the shared
        // adapter.
        mListener = new DetailGridAdapter.GridDetailGridAdapterListener() {
            @Override
            public View getHeaderView() {
              return null;
            }
            @Override
            public void changeTimeline(CityGrid.CityGridItem gridItem) {
                // The HUD is dismissed for every item, but only web-in-app items open a new
                // screen.
                ProgressHUD.dismiss();
                if (gridItem.isWebInAppType()) {
                    // The item goes to the web view through a static field, so it must be set
                    // before `startActivity`.
                    ActivityDetailGridWebView.item = gridItem;
                    startActivity(new Intent(getApplicationContext(), ActivityDetailGridWebView.class));
                }
            }

            @Override
            public void cleanedContent() {
                // The HUD appears on content clearing only under the default account
                // configuration.
                if (AccountConfigManager.sharedManager().isDefaultConfig()) {
                    ProgressHUD.show(ActivityDetailGrid.this);
                }
            }
        };
        // The singleton adapter keeps this activity as its context and listener until removal in
        // `finish` or `onDestroy`.
        DetailGridAdapter.sharedInstance().setContext(this);
        DetailGridAdapter.sharedInstance().setListener(mListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isChangedAccountConfiguration) {
            prepareAccountConfigurationVisual();
        }
    }

    @Override
    protected void prepareAccountConfigurationVisual() {
        super.prepareAccountConfigurationVisual();
        // Cleared before re-selecting the toolbar item so that the next resume does not repeat the
        // refresh.
        isChangedAccountConfiguration = false;
        setSelectGridToolbarItem();
    }

    @Override
    public void finish() {
        // Removed early when finishing. `onDestroy` repeats the removal for destruction that
        // happens without `finish`.
        DetailGridAdapter.sharedInstance().removeListenerFromList(mListener);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissed so that a HUD shown by `cleanedContent` does not stay up after this activity.
        ProgressHUD.dismiss();
        DetailGridAdapter.sharedInstance().removeListenerFromList(mListener);
        super.onDestroy();
    }
}
