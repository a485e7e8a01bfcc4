/*
 * Base fragment for the report map screens: it wires the add-new-report button, listens for the
 * report-list broadcast so it can redraw, and builds a full-screen filter dialog. All filter state
 * lives on the ReportListManager singleton, not in the fragment. Dialog handlers change that state
 * and set filterChanged, and only when the dialog is closed does willHideDialog reload this
 * fragment and one sibling tab. Subclasses assign view before calling prepareView, and prepareView
 * must have run before onDestroyView, which unregisters the receiver registered there.
 */
package com.dallador.zlepseme_cesko.reports_map;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dallador.zlepseme_cesko.ActivityPhoto;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.HelperIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryGroup;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.BaseIssue;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;
import com.dallador.zlepseme_cesko.report.ActivityReport;
import com.dallador.zlepseme_cesko.report.CategoryExpandableAdapter;
import com.dallador.zlepseme_cesko.report.ReportListManager;
import com.dallador.zlepseme_cesko.report.ReportManager;
import com.dallador.zlepseme_cesko.reports_map.view.ReportsFilterView;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.MenuCheckBox;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseReportsMapFragment extends Fragment {

    /**
     * Created and registered in prepareView, unregistered in onDestroyView; the same instance must
     * reach both calls.
     */
    private BroadcastReceiver didReceiveReports;

    /**
     * When non-null, setFilterView hides the category card of the filter view.
     */
    public Integer categoryId;
    protected LinearLayout mAddNewReport = null;
    protected View view;
    /**
     * Refreshed with prepareTexts each time the filter dialog closes, so its labels match the new
     * filter.
     */
    protected ReportsFilterView mFilterView = null;
    /**
     * These two flags choose which section the category dialog fills; rightNavigationItemActionFor
     * sets them and willHideDialog resets both to false.
     */
    protected boolean showCategory = false;
    protected boolean showState = false;

    public BaseReportsMapFragment() {

    }

    /**
     * Reads from view, so the layout must already be inflated and stored in view before this runs.
     */
    protected void prepareView(Bundle savedInstanceState) {
        mAddNewReport = view.findViewById(R.id.add_new_report);

        // Not every layout has the add button, so the text and listener are set only when it
        // exists.
        if (mAddNewReport != null) {
            UtilText.setTextToView(view, R.string.reports_maps_add_new_report, R.id.tv_add_new_report);
            mAddNewReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addNewReport();
                }
            });
        }

        // The broadcast carries no data used here; the receiver redraws from the singleton's
        // current reports and canZoom values.
        didReceiveReports = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                renderReports(ReportListManager.getInstance().reports, ReportListManager.getInstance().canZoom);
            }
        };
        // With no host activity nothing is registered, and onDestroyView likewise skips
        // unregistering.
        if(getActivity() != null){
            // From API 33, registerReceiver needs an explicit export flag, so the flagged overload
            // is used there and the old one below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(didReceiveReports, new IntentFilter(ReportListManager.REPORT_LIST_GET_REPORTS_NOTIFICATION), Context.RECEIVER_EXPORTED);
            } else {
                getActivity().registerReceiver(didReceiveReports, new IntentFilter(ReportListManager.REPORT_LIST_GET_REPORTS_NOTIFICATION));
            }

        }
    }

    /**
     * With a city account it prepares an issue only if none is pending, then opens the report form
     * only when categories are loaded; with empty categories the tap does nothing. Without a city
     * account it goes to the photo report flow.
     */
    protected void addNewReport() {
        if (ReportListManager.getInstance().mCityAccountId != null) {
            if (ReportManager.getInstance().issue == null) {
                ReportManager.getInstance().prepareNewIssue(getActivity());
            }
            if (!ReportListManager.getInstance().categoryDataSource.isEmpty()) {
                ActivityReport.startReport(getActivity(), ReportListManager.getInstance().mCityAccountId,
                        ReportListManager.getInstance().mCityTitle);
            }
        } else {
            ActivityPhoto.startPhotoReport(getActivity(), null);
        }
    }

   @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(getActivity() != null){
            getActivity().unregisterReceiver(didReceiveReports);
        }
    }

    /**
     * Called when the filter dialog is dismissed. Only after a change does it reload this fragment
     * with a HUD. It then looks for the first tab of the other kind in ActivityReportsTab: a
     * MyReportsFragment reloads a map tab without a HUD, and a map tab asks the MyReportsFragment
     * to update. The break means only one sibling is refreshed. The host activity must be an
     * ActivityReportsTab for the cast.
     */
    protected void willHideDialog(Context context) {
        if (ReportListManager.getInstance().filterChanged) {
            loadData(ReportListManager.getInstance().lastLoadLocation, true, context);
            List<Fragment> f = ((ActivityReportsTab) getActivity()).getFragments();

            for (Fragment item : f) {
                if (this instanceof MyReportsFragment && !(item instanceof MyReportsFragment)) {
                    ((BaseReportsMapFragment) item).loadData(ReportListManager.getInstance().lastLoadLocation, false, context);
                    break;
                } else if (!(this instanceof MyReportsFragment) && item instanceof MyReportsFragment) {
                    ((MyReportsFragment) item).updateData();
                    break;
                }        
            }
        }

        // Cleared even when nothing changed, so the next dialog starts from a clean state.
        ReportListManager.getInstance().filterChanged = false;
        if(ReportListManager.getInstance().mCityAccountId!=null) {
            // Category sub-step state exists only in the city-account flow, so it is reset only
            // there.
            ReportManager.getInstance().resetCategoriesSubStep();
        }
        showCategory = false;
        showState = false;
        if (mFilterView != null) {
            mFilterView.prepareTexts();
        }
    }

    /**
     * Only records the choice; the reload waits until the dialog closes.
     */
    protected void changedFilterSegment(boolean selectFirst) {
        ReportListManager.getInstance().filterTypeSolved = selectFirst;
        ReportListManager.getInstance().filterChanged = true;
    }

    /**
     * Toggles the "all categories" flag and rebuilds the filter from scratch. Turning it on fills
     * the filter with every leaf category id as a string, for example leaves 4, 7 and 9 give
     * ["4","7","9"]. Turning it off leaves the filter empty.
     */
    protected void selectedAllCategories(Context context, RadioButton allFilters) {
        ReportListManager.getInstance().selectedAllFilters = !ReportListManager.getInstance().selectedAllFilters;
        selectAllButton(context, ReportListManager.getInstance().selectedAllFilters, allFilters);
        ReportListManager.getInstance().filter.clear();

        if (ReportListManager.getInstance().selectedAllFilters) {
            List<BaseIssueCategory> items = HelperIssueCategory.getCategoryItems(ReportListManager.getInstance().categoryDataSource);
            for (BaseIssueCategory item : items) {
                ReportListManager.getInstance().filter.add(String.valueOf(item.id));
            }
        }
        ReportListManager.getInstance().filterChanged = true;
    }

    /**
     * Receives the adapter's full list of checked ids. The "all" flag is cleared first, then set
     * again only if the count matches categoryItemCount. For example, with 5 leaf categories, a
     * list of 5 ids turns the radio back on and a list of 4 leaves it off. The list object itself
     * becomes the new filter.
     */
    protected void selectedFilter(Context context, List<String> ifilter, RadioButton allFilters) {
        if (ReportListManager.getInstance().selectedAllFilters) {
            ReportListManager.getInstance().selectedAllFilters = false;
            selectAllButton(context, false, allFilters);
        }

        if (ifilter.size() == ReportListManager.getInstance().categoryItemCount) {
            ReportListManager.getInstance().selectedAllFilters = true;
            selectAllButton(context, true, allFilters);

        }
        ReportListManager.getInstance().filterChanged = true;
        ReportListManager.getInstance().filter = ifilter;
    }

    protected boolean isSolvedFilter() {
        return ReportListManager.getInstance().filterTypeSolved;
    }

    protected boolean isSelectedAllFilters() {
        return ReportListManager.getInstance().selectedAllFilters;
    }

    protected List<String> getFilter() {
        return ReportListManager.getInstance().filter;
    }

    /**
     * Toggles the tag for the tapped checkbox in the filter and mirrors the result in its checked
     * state. The view must be a MenuCheckBox whose id filterArrayForId knows.
     */
    protected void zmapujtoFilterSelected(View iview) {
        ReportListManager.getInstance().filterChanged = true;

        String tag = filterArrayForId(iview.getId());

        if (ReportListManager.getInstance().filter.contains(tag)) {
            ReportListManager.getInstance().filter.remove(tag);
            ((MenuCheckBox) iview).setChecked(false);
        } else {
            ReportListManager.getInstance().filter.add(tag);
            ((MenuCheckBox) iview).setChecked(true);
        }
    }

    /**
     * If index matches neither tag, both flags end up false and the category dialog shows only its
     * header and close area.
     */
    protected void rightNavigationItemActionFor(int index, Context context) {
        showCategory = (index == ReportsFilterView.CATEGORY_TAG);
        showState = (index == ReportsFilterView.STATE_TAG);
        rightNavigationItemAction(context);
    }

    /**
     * Builds a full-screen filter dialog. Without a city account it shows fixed type checkboxes
     * plus a solved/unsolved segment. With one it shows either the category tree or the two state
     * toggles, chosen by showCategory and showState. Every change goes straight into
     * ReportListManager, and tapping the container calls willHideDialog before dismissing.
     */
    protected void rightNavigationItemAction(final Context context) {
        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // No city account means the global map, so the fixed type filter is shown instead of city
        // categories.
        if (ReportListManager.getInstance().mCityAccountId == null) {
            // In the DE app the police and lost-and-found boxes are hidden and never get a click
            // listener.
            boolean iisDeApp = ApplicationMobileRadio.isDeApp();
            dlg.setContentView(R.layout.dialog_map_report_filter);
            UtilText.setTextToView(dlg, R.string.dialog_close, R.id.navigation_left_item);
            UtilText.setTextToView(dlg, R.string.reports_maps_filter_title, R.id.navigation_title);
            UtilText.setTextToView(dlg, R.string.reports_maps_filter_status_reported, R.id.swUnsolved);
            UtilText.setTextToView(dlg, R.string.reports_maps_filter_status_solved, R.id.swSolved);
            final TextView unsolvedView = (TextView) dlg.findViewById(R.id.swUnsolved);
            final TextView solvedView = (TextView) dlg.findViewById(R.id.swSolved);
            UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbZmapujto), R.string.reports_maps_filter_zmapujto, R.string.reports_maps_filter_zmapujto_subtitle);
            UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbAnimal), R.string.filter_animal, R.string.filter_animal_subtitle);
            UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbLost), R.string.filter_lostAndFound, R.string.filter_lostAndFound_subtitle);
            UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbLike), R.string.filter_praise, R.string.filter_praise_subtitle);
            UtilText.setTextToMenuCheckBox((MenuCheckBox) dlg.findViewById(R.id.mcbPolice), R.string.filter_police, R.string.filter_police_subtitle);

            // All boxes start unchecked and are then re-checked from the current filter below.
            setSegmentsBackground(unsolvedView, solvedView, isSolvedFilter());
            ((MenuCheckBox) dlg.findViewById(R.id.mcbZmapujto)).setChecked(false);
            ((MenuCheckBox) dlg.findViewById(R.id.mcbAnimal)).setChecked(false);
            ((MenuCheckBox) dlg.findViewById(R.id.mcbLike)).setChecked(false);
            if (!iisDeApp) {
                ((MenuCheckBox) dlg.findViewById(R.id.mcbPolice)).setChecked(false);
                ((MenuCheckBox) dlg.findViewById(R.id.mcbLost)).setChecked(false);
            } else {
                dlg.findViewById(R.id.mcbPolice).setVisibility(View.GONE);
                dlg.findViewById(R.id.mcbLost).setVisibility(View.GONE);
            }

            // Each filter entry is matched by its position in allFilter, and positions 0 to 4 map
            // to the five boxes in order. An entry at position 3, for example, checks mcbLike.
            // Entries not in allFilter give -1 and match no case.
            for (int i = 0; i < getFilter().size(); i++) {
                int index = ReportListManager.getInstance().allFilter.indexOf(getFilter().get(i));
                switch (index) {
                    case 0:
                        ((MenuCheckBox) dlg.findViewById(R.id.mcbZmapujto)).setChecked(true);
                        break;
                    case 1:
                        ((MenuCheckBox) dlg.findViewById(R.id.mcbAnimal)).setChecked(true);
                        break;
                    case 2:
                        ((MenuCheckBox) dlg.findViewById(R.id.mcbLost)).setChecked(true);
                        break;
                    case 3:
                        ((MenuCheckBox) dlg.findViewById(R.id.mcbLike)).setChecked(true);
                        break;
                    case 4:
                        ((MenuCheckBox) dlg.findViewById(R.id.mcbPolice)).setChecked(true);
                        break;
                }
            }


            solvedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSegmentsBackground(unsolvedView, solvedView, true);
                    changedFilterSegment(true);
                }
            });

            unsolvedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSegmentsBackground(unsolvedView, solvedView, false);
                    changedFilterSegment(false);
                }
            });

            // One listener serves every checkbox; filterArrayForId tells them apart by view id.
            View.OnClickListener chboxClicker = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    zmapujtoFilterSelected(v);
                }
            };

            dlg.findViewById(R.id.mcbZmapujto).setOnClickListener(chboxClicker);
            dlg.findViewById(R.id.mcbAnimal).setOnClickListener(chboxClicker);
            dlg.findViewById(R.id.mcbLike).setOnClickListener(chboxClicker);
            if (!iisDeApp) {
                dlg.findViewById(R.id.mcbLost).setOnClickListener(chboxClicker);
                dlg.findViewById(R.id.mcbPolice).setOnClickListener(chboxClicker);
            }

            // Tapping the container is the close action, so willHideDialog runs before the dialog
            // goes away.
            dlg.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    willHideDialog(context);
                    dlg.dismiss();
                }
            });

            // On Lollipop and later the window draws the system bar background itself; before that
            // the placeholder status bar view is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                if (dlg.findViewById(R.id.statusBarView) != null) {
                    dlg.findViewById(R.id.statusBarView).setVisibility(View.GONE);
                }

            }

            // When the placeholder exists it takes the account theme colour.
            if (dlg.findViewById(R.id.statusBarView) != null) {
                dlg.findViewById(R.id.statusBarView).setBackgroundColor(AccountConfigManager.sharedManager().getThemeColor());
            }
        } else {
            // City-account branch: category layout with a select-all radio button at the top.
            dlg.setContentView(R.layout.dialog_map_report_category);
            UtilText.setTextToView(dlg, R.string.dialog_close, R.id.navigation_left_item);
            final RadioButton selectAllButton = (RadioButton) dlg.findViewById(R.id.radio_button);
            selectAllButton.setText(LocaleHelper.getString(R.string.reports_maps_filter_select_all_categories));
            UtilText.setTextToView(dlg, R.string.reports_maps_filter_title, R.id.navigation_title);

            dlg.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    willHideDialog(context);
                    dlg.dismiss();
                }
            });

            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // A copied list, so the adapter's group list is separate from categoryDataSource.
            List<BaseIssueCategory> groups = new ArrayList<>(ReportListManager.getInstance().categoryDataSource);

            // Every group maps to its list of children; categories that are not IssueCategoryGroup
            // map to an empty list, so each group has an entry.
            final Map<BaseIssueCategory, List<BaseIssueCategory>> childItems = new HashMap<>();

            if (showCategory) {
                for (BaseIssueCategory itemx : groups) {
                    List<BaseIssueCategory> items = new ArrayList<>();
                    if (itemx instanceof IssueCategoryGroup) {
                        items.addAll(((IssueCategoryGroup) itemx).subCategories);
                    }
                    childItems.put(itemx, items);
                }

                final ExpandableListView expandableListView = (ExpandableListView) dlg.findViewById(R.id.expand_list_view);

                // Checked-id changes go through selectedFilter, and expand and collapse requests
                // go back to the list view.
                CategoryExpandableAdapter.CategoryExpandableAdapterListener listener = new CategoryExpandableAdapter.CategoryExpandableAdapterListener() {

                    @Override
                    public void selectedChildItem(BaseIssueCategory child) {

                    }

                    @Override
                    public void selectedChildItemIds(List<String> elements) {
                        selectedFilter(context, elements, selectAllButton);
                    }

                    @Override
                    public void expandGroup(int groupPosition) {
                        expandableListView.expandGroup(groupPosition);
                    }

                    @Override
                    public void collapseGroup(int groupPosition) {
                        expandableListView.collapseGroup(groupPosition);
                    }
                };

                // The adapter starts from the current filter list to show which categories are
                // checked.
                expandableListView.setAdapter(new CategoryExpandableAdapter(context, childItems,
                        groups, getFilter(), listener));
                // Syncs the select-all radio with the stored flag before the user touches it.
                selectAllButton(context, isSelectedAllFilters(), selectAllButton);
                selectAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Select-all rewrites the whole filter, so every visible row is redrawn.
                        selectedAllCategories(context, (RadioButton) view);
                        expandableListView.invalidateViews();
                    }
                });
            } else if (showState) {
                // Row 0 is the solved toggle and row 1 the reported toggle; in icons, index 0 is
                // the checked image and index 1 the empty one.
                int name[] = new int[]{R.string.reports_maps_filter_status_solved, R.string.reports_maps_filter_status_reported};
                int  icons[] = new int[]{R.drawable.ic_checked_radio, R.drawable.ic_empty_radio};
                // The select-all row has no meaning for the two state toggles, so it is hidden.
                dlg.findViewById(R.id.all_ll).setVisibility(View.GONE);
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout state_ll = (LinearLayout)dlg.findViewById(R.id.state_ll);
                for (int i = 0; i<2; i++) {
                    boolean solved = (i==0);

                    // Reuses the group row layout with its symbol and title hidden, leaving only
                    // the radio button.
                    LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_expand_group, state_ll, false);
                    view.findViewById(R.id.category_symbol_iv).setVisibility(View.GONE);
                    view.findViewById(R.id.title_tv).setVisibility(View.GONE);
                    RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio_button);
                    radioButton.setText(LocaleHelper.getString(name[i]));
                    if (solved) {
                        radioButton.setChecked(ReportListManager.getInstance().filterTypeSolved);
                    }
                    if (!solved) {
                        radioButton.setChecked(ReportListManager.getInstance().filterTypeReported);
                    }
                    // The icon is picked from the checked state just set, so it matches the stored
                    // flag.
                    radioButton.setButtonDrawable(UtilRes.setTint(context.getResources().getDrawable((icons[(radioButton.isChecked() ? 0 : 1)])), AccountConfigManager.sharedManager().getAdapterAccessoryColor()));
                    // Each row flips only its own flag, so both, one or neither may be on. The
                    // icon is drawn from the new flag value rather than from the button's checked
                    // state.
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            ReportListManager.getInstance().filterChanged = true;
                            boolean selectedButton = false;
                            if (solved) {
                                ReportListManager.getInstance().filterTypeSolved = !ReportListManager.getInstance().filterTypeSolved;
                                selectedButton = ReportListManager.getInstance().filterTypeSolved;
                            } else {
                                ReportListManager.getInstance().filterTypeReported = !ReportListManager.getInstance().filterTypeReported;
                                selectedButton = ReportListManager.getInstance().filterTypeReported;
                            }
                            Drawable drawable = context.getResources().getDrawable((icons[selectedButton?0:1]));
                            radioButton.setButtonDrawable(UtilRes.setTint(drawable, AccountConfigManager.sharedManager().getAdapterAccessoryColor()));
                        }
                    });
                    state_ll.addView(view);
                }
            }
        }
        // Width and height are changed after show, on a copy of the window's current attributes,
        // so only the size changes and the dialog fills the screen.
        dlg.show();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dlg.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dlg.getWindow().setAttributes(params);
        //to remove black border from dialog
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Sets the radio state and its tinted checked or empty icon; getDrawable is called with the
     * resource id for that state.
     */
    private void selectAllButton(Context context, boolean selectAll, RadioButton button) {
        button.setChecked(selectAll);
        button.setButtonDrawable(UtilRes.setTint(context.getResources().getDrawable((button.isChecked() ? R.drawable.ic_checked_radio : R.drawable.ic_empty_radio)), AccountConfigManager.sharedManager().getAdapterAccessoryColor()));
    }

    /**
     * Colours the solved and unsolved texts and moves member instantly (duration 0) to x=0 for
     * unsolved or to the given x for solved.
     */
    private void setSegments(TextView unsolvedView, TextView solvedView, boolean solved, View member, float x) {
        int selectedColor = AccountConfigManager.sharedManager().getCitySelectBackgroundColor();
        int unsolvedColor = AccountConfigManager.sharedManager().getSegmentUnSelectedTextColor();
        solvedView.setTextColor(solved ? selectedColor : unsolvedColor);
        unsolvedView.setTextColor(solved ? unsolvedColor : selectedColor);
        member.animate().x(!solved ? 0 : x).setDuration(0).start();
    }

    /**
     * The selected segment gets the selected background tint and main text colour; the other gets
     * a white background and the unselected text colour.
     */
    private void setSegmentsBackground(TextView unsolvedView, TextView solvedView, boolean solved) {
        int selectedColor = AccountConfigManager.sharedManager().getSegmentSelectedBackgroundColor();
        int unsolvedColor = AccountConfigManager.sharedManager().getSegmentUnSelectedTextColor();
        int selectedTextColor = AccountConfigManager.sharedManager().getTextColor();

        solvedView.setTextColor(solved ? selectedTextColor : unsolvedColor);
        unsolvedView.setTextColor(solved ? unsolvedColor : selectedTextColor);

        UtilRes.setBackgroundDrawableTint(solvedView, solved?selectedColor : Color.WHITE);
        UtilRes.setBackgroundDrawableTint(unsolvedView, solved?Color.WHITE:selectedColor);
    }


    /**
     * Stores the filter view; for a fragment with a fixed categoryId the category selector is
     * hidden.
     */
    public void setFilterView(ReportsFilterView ifilter) {
        mFilterView = ifilter;
        if (mFilterView != null && categoryId != null) {
            mFilterView.findViewById(R.id.category_cv).setVisibility(View.GONE);
        }
    }

    /**
     * Maps the checkbox ids to allFilter positions 1 to 4. Any other id, mcbZmapujto included,
     * returns position 0, so allFilter needs at least five entries.
     */
    private String filterArrayForId(int id) {
        switch (id) {
            case R.id.mcbAnimal:
                return ReportListManager.getInstance().allFilter.get(1);
            case R.id.mcbLost:
                return ReportListManager.getInstance().allFilter.get(2);
            case R.id.mcbLike:
                return ReportListManager.getInstance().allFilter.get(3);
            case R.id.mcbPolice:
                return ReportListManager.getInstance().allFilter.get(4);
        }

        return ReportListManager.getInstance().allFilter.get(0);
    }

    /**
     * A null context falls back to the application context. The HUD is shown here whatever showHUD
     * is, and that flag is only passed on to the manager. The HUD is later dismissed in
     * renderReports when the report broadcast arrives.
     */
    protected void loadData(Location location, boolean showHUD, Context icontext) {
        Context context = icontext==null?ApplicationMobileRadio.appContext:icontext;
        ProgressHUD.show(context);
        ReportListManager.getInstance().loadData(context, location, showHUD);
    }

    /**
     * In this class it only dismisses the HUD shown by loadData.
     */
    public void renderReports(ArrayList<BaseIssue> objects, boolean canZoom) {
        ProgressHUD.dismiss();
    }

    /**
     * Opens the detail screen for the given issue from the host activity.
     */
    protected void showReportDetail(BaseIssue id) {
        ActivityReportDetail.show(getActivity(), id);
    }

}
