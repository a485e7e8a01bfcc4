/*
 * Builds a report form as a RecyclerView whose rows depend on the category chosen in the shared
 * CreateIssue: a category picker, then, once a category is chosen, description, optional photo and
 * location sections, an optional anonymity switch, and a footer. getItemCount and getItemViewType
 * both read the selected category's file, location and anonymity settings, so they always agree on
 * the row layout. Binding writes the user's input straight into the CreateIssue and forwards taps
 * to the ReportAdapterListener. Choosing a new category calls notifyDataSetChanged so the row set
 * is rebuilt, and the warning methods act on the section views remembered from the latest bind.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryGroup;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryItem;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.BaseCreateIssue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.CreateIssue;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.report.reportBackgroundView.ReportBackgroundView;
import com.dallador.zlepseme_cesko.report.view.ReportDescriptionView;
import com.dallador.zlepseme_cesko.report.view.ReportMapView;
import com.dallador.zlepseme_cesko.report.view.ReportPhotoDocumentationView;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes matched by getItemViewType and onCreateViewHolder; rows appear on screen in
     * this order, with any of the middle ones able to be absent.
     */
    static final int CATEGORY = 1;
    static final int DESCRIPTION = 2;
    static final int PHOTODOCUMENTATION = 3;
    static final int LOCATION = 4;
    static final int PERSON_DATA = 5;
    static final int FOOTER = 6;

    private final Context mContext;
    private final ReportAdapterListener mListener;
    /**
     * Issue being composed; every row reads from it and writes back into it. The constructor casts
     * to CreateIssue, so any other BaseCreateIssue subtype fails with ClassCastException.
     */
    private final CreateIssue createIssue;

    /**
     * Top-level categories in the order given to reloadedData; used as the group list of the
     * expandable category picker.
     */
    private final List<BaseIssueCategory> mCategoryGroup = new ArrayList<>();
    /**
     * Maps each top-level entry to its subcategories; entries that are not IssueCategoryGroup map
     * to an empty list.
     */
    private Map<BaseIssueCategory, List<BaseIssueCategory>> mMap = new HashMap<>();

    /**
     * Section views from the most recent bind, used by the warning methods; they stay null until
     * their row has been bound once.
     */
    private ReportDescriptionView reportDescriptionView;
    private ReportPhotoDocumentationView reportPhotoDocumentationView;
    private ReportMapView reportMapView;

    /**
     * Works out the row type from the position and the selected category. For example, with photos
     * disabled, location enabled and anonymity allowed, the count is 5: 0 category, 1 description,
     * 2 location, 3 person data, 4 footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) { //category
            return CATEGORY;
        }
        // Without a category only two rows exist, so every position other than 0 is the footer.
        if (selectedService() != null) { // selected placement type
            if (position == 1) { //description
                return DESCRIPTION;
            }
            if (!selectedService().fileRequirement.isDisable() && position == 2) { // photodocumentation
                return PHOTODOCUMENTATION;
            }
            // The location row moves up to position 2 when the photo row is absent.
            if (!selectedService().locationRequirement.isDisable() && position == (selectedService().fileRequirement.isDisable() ? 2 : 3)) {
                return LOCATION;
            }
            // Checked after location on purpose: with photos and location enabled and no anonymity
            // the count is 5, so position 3 equals count minus 2 but has already been matched as
            // LOCATION.
            if (position == getItemCount() - 2) { // person data
                return PERSON_DATA;
            }
        }
        return FOOTER;
    }

    public ReportAdapter(Context context, BaseCreateIssue createIssue, ReportAdapterListener listener) {
        mContext = context;
        mListener = listener;
        this.createIssue = (CreateIssue) createIssue;
    }

    /**
     * Records each card's top margin from the freshly inflated layout, so binding can add the
     * background offset to that original value instead of to an already adjusted one on a reused
     * view.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Stays -1 for description, photo and footer rows, whose margin is never adjusted.
        int margin = -1;
        LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (viewType == CATEGORY) {
            v = vi.inflate(R.layout.item_report_category, parent, false);
            margin = getTopMargin(v.findViewById(R.id.top_card_view));
        } else if (viewType == DESCRIPTION) {
            v = new ReportDescriptionView(parent.getContext());
        } else if (viewType == PHOTODOCUMENTATION) {
            v = new ReportPhotoDocumentationView(parent.getContext());
        } else if (viewType == LOCATION) {
            v = new ReportMapView(parent.getContext());
            // The location row needs its own holder type that manages the map, so it returns here
            // instead of building a generic ViewHolder.
            MapViewHolder holder = new MapViewHolder(mContext, v, viewType, getTopMargin(v.findViewById(R.id.address_card_view)));
            return holder;
        } else if (viewType == PERSON_DATA) {
            v = vi.inflate(R.layout.item_report_person_data, parent, false);
            margin = getTopMargin(v.findViewById(R.id.main_card_view));
        } else { // FOOTER
            v = vi.inflate(R.layout.item_report_footer, parent, false);
        }
        ViewHolder holder = new ViewHolder(v, viewType, margin);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        View itemView = holder.itemView;
        int viewType = holder.getItemViewType();

        if (viewType == LOCATION) {
            // Remembered for locationShowWarning.
            reportMapView = (ReportMapView) itemView;
            MapViewHolder mapViewHolder = (MapViewHolder) holder;
            UtilRes.setImageTint(itemView.findViewById(R.id.current_location_iv), AccountConfigManager.sharedManager().getAdapterAccessoryColor());
            // The map is touched only when the holder already has one; otherwise the mapIsReady
            // callback set below repeats the same choice once the map exists.
            if (mapViewHolder.map != null) {
                mapViewHolder.map.clear();
                // A required location with none stored triggers a current-location lookup, a
                // stored one is shown, and an optional empty one only clears the address text.
                if (createIssue.getLocation() == null && selectedService() != null && selectedService().locationRequirement.isRequired()) {
                    mapViewHolder.getCurrentLocation();
                } else if (createIssue.getLocation() != null) {
                    mapViewHolder.setMapLocation(createIssue.getLocation());
                } else if (createIssue.getLocation() == null) {
                    ((TextView) itemView.findViewById(R.id.location_address_tv)).setText("");
                }
            }
            ((ReportBackgroundView) itemView.findViewById(R.id.background_view)).prepareView(LocaleHelper.getString(R.string.report_map_location_title),
                    null, selectedService() != null && selectedService().locationRequirement.isRequired());
            // Uses the margin captured at creation, so binding the same view again does not add
            // the offset twice.
            setTopMarginByBackgroundView(itemView.findViewById(R.id.address_card_view), mapViewHolder.topMargin, (ReportBackgroundView) itemView.findViewById(R.id.background_view));

            holder.itemView.findViewById(R.id.current_location_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mapViewHolder.getCurrentLocation();
                }
            });
            // Replaced on every bind so the callbacks refer to this bind's itemView.
            mapViewHolder.setListener(new MapViewHolder.MapViewHolderListener() {
                @Override
                public void mapIsReady() {
                    if (createIssue.getLocation() == null && selectedService() != null && selectedService().locationRequirement.isRequired()) {
                        mapViewHolder.getCurrentLocation();
                    } else if (createIssue.getLocation() != null) {
                        mapViewHolder.setMapLocation(createIssue.getLocation());
                    } else if (createIssue.getLocation() == null) {
                        ((TextView) itemView.findViewById(R.id.location_address_tv)).setText("");
                    }
                }

                @Override
                public void getCurrentAddress(String address, Location location) {
                    // Stores the resolved coordinates in the issue, keeping the saved location in
                    // step with the address text shown.
                    createIssue.setLocation(location.getLatitude(), location.getLongitude());
                    ((TextView) itemView.findViewById(R.id.location_address_tv)).setText(address);
                }

            });
            // Opening the map is left to the listener.
            itemView.findViewById(R.id.click_on_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.mapClick();

                    }
                }
            });

        } else {
            ViewHolder viewHolder = (ViewHolder) holder;

            if (viewHolder.viewType == CATEGORY) {
                String category = LocaleHelper.getString(R.string.report_category_title);
                ((ReportBackgroundView) itemView.findViewById(R.id.background_view)).prepareView(category,
                        null, true);
                itemView.findViewById(R.id.photo_iv).setBackgroundColor(AccountConfigManager.sharedManager().getAdapterAccessoryColor());
                ((TextView) itemView.findViewById(R.id.title_tv)).setText(category);
                setTopMarginByBackgroundView(itemView.findViewById(R.id.top_card_view), viewHolder.topMargin, (ReportBackgroundView) itemView.findViewById(R.id.background_view));

                // Shows the chosen category's title, or a placeholder when none is chosen.
                if (selectedService() != null) {
                    ((TextView) itemView.findViewById(R.id.selected_category_tv)).setText(createIssue.issueCategory.getTitle());
                } else {
                    ((TextView) itemView.findViewById(R.id.selected_category_tv)).setText(LocaleHelper.getString(R.string.report_category_none_selected));
                }

                // Tapping the header opens the category list when it is hidden and closes it
                // otherwise.
                itemView.findViewById(R.id.main_constraint_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MaterialCardView cardView = itemView.findViewById(R.id.list_card_view);
                        showCategoryList(itemView, cardView.getVisibility() == View.GONE);
                    }
                });

                ExpandableListView expandableListView = viewHolder.itemView.findViewById(R.id.expand_list_view);
                // A new picker adapter is built on every bind over the shared mMap and
                // mCategoryGroup, with the current category passed in.
                expandableListView.setAdapter(new CategoryExpandableAdapter(mContext, mMap, mCategoryGroup, createIssue.issueCategory, new CategoryExpandableAdapter.CategoryExpandableAdapterListener() {

                    @Override
                    public void selectedChildItem(BaseIssueCategory item) {
                        // Changing the category changes the row count and types, so the list is
                        // closed and the whole adapter refreshed before the listener is told.
                        createIssue.setNewCategory(item);
                        ((TextView) itemView.findViewById(R.id.selected_category_tv)).setText(createIssue.issueCategory.getTitle());
                        showCategoryList(itemView, false);
                        notifyDataSetChanged();
                        if (mListener != null) {
                            mListener.selectedNewService();
                        }
                    }

                    // The id-list callback is not used here.
                    @Override
                    public void selectedChildItemIds(List<String> item) {

                    }

                    // The picker adapter asks the list view to expand or collapse a group by its
                    // index.
                    @Override
                    public void expandGroup(int item) {
                        expandableListView.expandGroup(item);
                    }

                    @Override
                    public void collapseGroup(int item) {
                        expandableListView.collapseGroup(item);
                    }
                }));

            } else if (viewHolder.viewType == DESCRIPTION) {
                // Remembered for isContainDescription.
                reportDescriptionView = ((ReportDescriptionView) itemView);
                reportDescriptionView.prepareView(LocaleHelper.getString(R.string.report_description_title),
                        createIssue.description, null, true, true, new ReportDescriptionView.ReportDescriptionViewListener() {
                            @Override
                            public void descriptionText(String description) {
                                // Each text change is written to the issue at once, so nothing has
                                // to be read back from the view on send.
                                createIssue.description = description;
                            }
                        });

            } else if (viewHolder.viewType == PHOTODOCUMENTATION) {
                reportPhotoDocumentationView = ((ReportPhotoDocumentationView) itemView);
                // The photo list comes from the ReportManager singleton's issue, not from
                // createIssue; the section is marked required from the category's file
                // requirement.
                reportPhotoDocumentationView.prepareView(LocaleHelper.getString(R.string.report_photodocumentation_photos),
                        ReportManager.getInstance().issue.getListFile(), null, (selectedService() != null && selectedService().fileRequirement.isRequired()),
                        new ReportPhotoDocumentationView.ReportPhotoDocumentationViewListener() {
                            @Override
                            public void photoDocumentationIconClick() {
                                if (mListener != null) {
                                    mListener.photoDocumentationIconClick();
                                }
                            }

                            @Override
                            public void photoDocumentationFileToggled(int index) {
                                if (mListener != null) {
                                    mListener.photoDocumentationFileToggled(index);
                                }
                            }
                        });

            } else if (viewHolder.viewType == PERSON_DATA) {
                ((TextView) itemView.findViewById(R.id.title_tv)).setText(LocaleHelper.getString(R.string.report_person_data_anonym));
                ((ReportBackgroundView) itemView.findViewById(R.id.background_view)).prepareView(LocaleHelper.getString(R.string.report_person_data_title),
                        null, true);
                // Same margin adjustment as the category and location cards, based on the margin
                // captured at creation.
                setTopMarginByBackgroundView(itemView.findViewById(R.id.main_card_view), viewHolder.topMargin, (ReportBackgroundView) itemView.findViewById(R.id.background_view));

                ((Switch) itemView.findViewById(R.id.allow_switch)).setChecked(createIssue.isAnonymous);
                ((Switch) itemView.findViewById(R.id.allow_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The anonymity flag follows the switch on each change.
                        createIssue.isAnonymous = b;
                    }
                });

            } else if (viewHolder.viewType == FOOTER) {
                ((TextView) itemView.findViewById(R.id.required_tv)).setText("*" + LocaleHelper.getString(R.string.report_footer_obligatory_data));
                ((TextView) itemView.findViewById(R.id.back_tv)).setText(LocaleHelper.getString(R.string.navigation_back));
                ((TextView) itemView.findViewById(R.id.send_tv)).setText(LocaleHelper.getString(R.string.report_footer_send_report));

                // With no category the footer sits at position 1 and sending is hidden, because no
                // category-dependent sections exist yet.
                itemView.findViewById(R.id.send_tv).setVisibility(selectedService() == null ? View.GONE : View.VISIBLE);
                UtilRes.setBackgroundDrawableTint(itemView.findViewById(R.id.send_tv), AccountConfigManager.sharedManager().getConfirmColor());
                itemView.findViewById(R.id.back_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.toggledBack();
                        }
                    }
                });
                itemView.findViewById(R.id.send_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.toggledSend();
                        }
                    }
                });
            }
        }
    }

    /**
     * With a category the count is category, description and footer plus each optional row. For
     * example, photos and location enabled with anonymity allowed gives 2 + 1 + 1 + 1 + 1 = 6.
     */
    @Override
    public int getItemCount() {
        if (selectedService() == null) {
            // Only the category picker and the footer.
            return 2;
        }
        return 2
                + (selectedService().locationRequirement.isDisable() ? 0 : 1)
                + (selectedService().fileRequirement.isDisable() ? 0 : 1)
                + (selectedService().isAnonymousAllowed() ? 1 : 0)
                + 1; // footer
    }

    /**
     * Holder for every row except location; keeps the row type and the card's top margin as
     * inflated, which binding builds on.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        int topMargin;
        View view;

        public ViewHolder(@NonNull View itemView, int viewType, int topMargin) {
            super(itemView);
            this.view = itemView;
            this.viewType = viewType;
            this.topMargin = topMargin;

        }
    }

    /**
     * Shows or hides the category list card and switches the header arrow to match: up when open,
     * down when closed.
     */
    private void showCategoryList(View v, boolean show) {
        MaterialCardView cardView = v.findViewById(R.id.list_card_view);
        int resource = show ? R.drawable.ic_arrow_up_white : R.drawable.ic_arrow_down_white;
        ((ImageView) v.findViewById(R.id.photo_iv)).setImageDrawable(mContext.getResources().getDrawable(resource));

        cardView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Appends to the group list and then rebuilds the map entry for every group in it; it does not
     * notify the adapter.
     */
    public void reloadedData(List<BaseIssueCategory> data) {
        mCategoryGroup.addAll(data);

        for (BaseIssueCategory group : mCategoryGroup) {
            List<BaseIssueCategory> list = new ArrayList<>();
            if (group instanceof IssueCategoryGroup)
                list.addAll(((IssueCategoryGroup) group).subCategories);
            mMap.put(group, list);

        }
    }

    /**
     * Callbacks for taps and changes the adapter cannot handle itself; every call is skipped when
     * no listener was given.
     */
    public interface ReportAdapterListener {
        void selectedNewService();

        void photoDocumentationIconClick();

        void photoDocumentationFileToggled(int position);

        void mapClick();

        void toggledBack();

        void toggledSend();
    }

    /**
     * Every row decision passes through here. A non-null category is cast to IssueCategoryItem, so
     * a category of any other type fails with ClassCastException.
     */
    private IssueCategoryItem selectedService() {
        if (createIssue.issueCategory != null) {
            return (IssueCategoryItem) createIssue.issueCategory;
        }
        return null;
    }

    /**
     * Delegates to the last bound description view and returns whatever its warning check reports;
     * that view is null until the description row has been bound.
     */
    public boolean isContainDescription() {
        return reportDescriptionView.makeVisualWarning();
    }

    /**
     * Does nothing until a photo row has been bound.
     */
    public void photodocumentationShowWarning() {
        if (reportPhotoDocumentationView != null) {
            reportPhotoDocumentationView.showWarningBoard();
        }
    }

    /**
     * Shows or hides the warning on the last bound map view, and does nothing before one has been
     * bound.
     */
    public void locationShowWarning(boolean show) {
        if (reportMapView != null) {
            if (show) {
                reportMapView.showWarningBoard();
            } else {
                reportMapView.hideWarningBoard();
            }
        }
    }

    /**
     * The new top margin is the original margin plus the background view's own offset. For
     * example, 16 plus 24 gives 40, and layout is then requested so the change is applied.
     */
    private void setTopMarginByBackgroundView(View view, int originalTopMargin, ReportBackgroundView backgroundView) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = originalTopMargin + backgroundView.getTopMargin();
        view.requestLayout();
    }

    /**
     * Reads the margin set by the inflated layout; the view's layout params must be margin params
     * or the cast fails.
     */
    private int getTopMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

}
