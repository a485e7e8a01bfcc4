/*
 * Shows a municipality's organisation structure as a drillable list, with a stack of levels where
 * only the top level is displayed. setRootData resets the stack to one root level, which holds the
 * given units plus fixed contact entries built in the constructor. Tapping a unit row pushes its
 * children and items as a new level, and goBack pops one. Every push or pop goes through
 * structureChanged, which reports depth and title to the listener before refreshing the list. Rows
 * are bound in one of three layouts, chosen per position by getItemViewType and remembered in the
 * ViewHolder so binding can branch on it.
 */
package com.dallador.zlepseme_cesko.Municipality.Info.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.municipality_info.OrganizationStructure.MnichovoHradisteRole;
import com.dallador.zlepseme_cesko.manager.municipality_info.OrganizationStructure.MunicipalityOrganizationUnit;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

import lt.neworld.spanner.Span;
import lt.neworld.spanner.SpanBuilder;
import lt.neworld.spanner.Spanner;
import lt.neworld.spanner.Spans;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

/**
 * Package-private adapter, so it is meant to be created by the fragments in this package.
 */
class OrganizationUnitAdapter extends RecyclerView.Adapter<OrganizationUnitAdapter.ViewHolder> {

    /**
     * These three distinct ints are matched against ViewHolder.viewType in both onCreateViewHolder
     * and onBindViewHolder.
     */
    private final int UNIT_VIEW_TYPE = 1;
    private final int PERSON_VIEW_TYPE = 2;
    private final int CUSTOM_VIEW_TYPE = 3;

    LayoutInflater inflater;

    /**
     * Navigation stack. The last element is the level on screen and index 0 is the root.
     */
    private ArrayList<OrganizationUnitAdapterDatasource> _data;
    /**
     * Appended to the root level on every setRootData call, so these entries appear only at the
     * top level, after the supplied units.
     */
    private ArrayList<MunicipalityOrganizationUnit> _customData;
    private OrganizationUnitAdapterListener mListener;
    private ActivityBase mActivity;

    public OrganizationUnitAdapter(ActivityBase activity, OrganizationUnitAdapterListener listener) {
        super();

        _data = new ArrayList<>();
        _customData = new ArrayList<>();
        mActivity = activity;
        mListener = listener;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Title plus HTML content, rendered by the custom branch of onBindViewHolder through
        // HtmlText.
        _customData.add(new MunicipalityOrganizationUnit("Kontaktní poštovní adresa", "<p>Obec Vzorov<br />Ulice Příkladová 1<br />000 00 Vzorov<br /><br />IČ: 00000000<br />DIČ: CZ00000000<br /><br />Telefon: +420 000 000 000<br />Fax: +420 000 000 001<br />E-mail: <a href=\"mailto:posta@vzorov.example\">posta@vzorov.example</a><br />ID datové schránky: xxxxxxx</p>"));
    }

    @Override
    public int getItemViewType(int position) {
        // The custom check comes first, so an entry flagged custom gets the custom layout even if
        // it also reports itself as a person.
        if (getCurrentData().get(position).isCustom()) {
            return CUSTOM_VIEW_TYPE;
        } else {
            return getCurrentData().get(position).isPerson() ? PERSON_VIEW_TYPE : UNIT_VIEW_TYPE;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Nested choice: UNIT gets the unit layout, CUSTOM gets the info layout, and anything
        // else, meaning PERSON, gets the person layout.
        View itemView = viewType == UNIT_VIEW_TYPE ? inflater.inflate(R.layout.item_municipality_organization_structure_unit, parent, false) : viewType == CUSTOM_VIEW_TYPE ? inflater.inflate(R.layout.item_municipality_info, parent, false) : inflater.inflate(R.layout.item_municipality_organization_structure_person, parent, false);

        // The view type is stored in the holder because onBindViewHolder branches on
        // holder.viewType rather than asking for the type again.
        return new ViewHolder(itemView, parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item is read from the top stack level, the same list getItemCount sizes, so
        // positions stay consistent with the displayed level.
        MunicipalityOrganizationUnit item = getCurrentData().get(position);

        if (holder.viewType == CUSTOM_VIEW_TYPE) {
            ((ImageView) holder.view.findViewById(R.id.icon_iv)).setImageResource(R.drawable.ic_municipality_building);

            ((TextView) holder.view.findViewById(R.id.name_tv)).setText(item.getTitle());
            // Renders the HTML content into content_tv. Link taps open in the device browser
            // through ActivityBase, and image taps do nothing.
            HtmlText.from(item.getContent())
                    .setOnTagClickListener(new OnTagClickListener() {
                        @Override
                        public void onLinkClick(Context context, String url) {
                            ActivityBase.openDeviceBrowserFor(mActivity, url, true);
                        }

                        @Override
                        public void onImageClick(Context context, List<String> imageUrlList, int position) {

                        }
                    })
                    .after(new HtmlText.After() {

                        // Trim trailing newlines left by the HTML conversion
                        @Override
                        public CharSequence after(SpannableStringBuilder str) {
                            // Each pass removes one final character while the text still ends in a
                            // newline. For example, "Fax\n\n" becomes "Fax" after two passes,
                            // which avoids blank space under the card.
                            while (str.toString().endsWith("\n")) {
                                str.replace(str.toString().length() - 1, str.toString().length(), "");
                            }
                            return str;
                        }
                    })
                    .into(((TextView) holder.view.findViewById(R.id.content_tv)));
            ((TextView) holder.view.findViewById(R.id.content_tv)).setLinkTextColor(Color.parseColor("#20A7DA"));
            ((TextView) holder.view.findViewById(R.id.content_tv)).setMovementMethod(LinkMovementMethod.getInstance());

            // The shared info layout has a more_tv view that is hidden for these entries.
            holder.view.findViewById(R.id.more_tv).setVisibility(View.GONE);

        } else if (holder.viewType == UNIT_VIEW_TYPE) {
            ((TextView)holder.view.findViewById(R.id.unit_tv)).setText(item.getTitle());

            // Tints the arrow with the account-configured accessory colour on every bind, so
            // recycled rows pick up the current setting.
            UtilRes.setImageTint(((ImageView)holder.view.findViewById(R.id.arrow_iv)), AccountConfigManager.sharedManager().getAdapterAccessoryColor());

            // A new listener is set on each bind, replacing whatever a recycled holder had, so the
            // tap always drills into the item bound now.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The next level lists child units first, then the unit's items. Null or empty
                    // lists add nothing, so a unit with neither pushes an empty level.
                    List<MunicipalityOrganizationUnit> subData = new ArrayList<>();
                    if (item.getChilds() != null && item.getChilds().size() > 0) {
                        subData.addAll(item.getChilds());
                    }
                    if (item.getItems() != null && item.getItems().size() > 0) {
                        subData.addAll(item.getItems());
                    }
                    goToData(subData, item.getTitle());
                }
            });

        } else {

            // Holders are recycled, so an unfinished photo load from the previous item is cleared.
            // Otherwise it could finish into this row's ImageView.
            if (holder.imageRequest != null) {
                holder.imageRequest.clear();
                holder.imageRequest = null;
            }

            ((TextView) holder.view.findViewById(R.id.name_tv)).setText(item.getFullNane("\n"));
            // The photo view is made visible first because a recycled holder may have hidden it
            // after a failed load or a photo-less item.
            if (item.getPhoto() != null) {
                holder.view.findViewById(R.id.photo_iv).setVisibility(View.VISIBLE);
                // Loads through the application context with no memory caching and a source disk
                // cache. The request is kept in the holder so a later bind can clear it.
                holder.imageRequest = Glide.with(ApplicationMobileRadio.appContext).load(item.getPhoto()).fitCenter().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(new RequestListener<String, GlideDrawable>() {
                    // On failure the photo view is hidden. Returning false leaves Glide's normal
                    // failure handling in place.
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        holder.view.findViewById(R.id.photo_iv).setVisibility(View.GONE);
                        return false;
                    }

                    // A finished load no longer needs clearing, so the reference is dropped.
                    // Returning false lets Glide set the drawable into the view.
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        holder.imageRequest = null;
                        return false;
                    }

                })
                        .into(((ImageView) holder.view.findViewById(R.id.photo_iv))).getRequest();

            } else {
                holder.view.findViewById(R.id.photo_iv).setVisibility(View.GONE);
            }

            // The contact text is assembled in a Spanner, with one line per non-null field and a
            // trailing newline on each line.
            TextView contentTv = (TextView) holder.view.findViewById(R.id.content_tv);
            // The builder returns the TextView's current typeface. This span is passed with every
            // labelled append below.
            Span headerSpan = Spans.custom(new SpanBuilder() {
                @Override
                public Object build() {
                    return contentTv.getTypeface();
                }
            });

            Spanner spanner = new Spanner("");
            String spaceBetweenItems = "\n";

            // Each role contributes a localised label and value block for its name and for its
            // description, each only when non-null.
            if (item.getRoles() != null && item.getRoles().size() > 0) {
                for (MnichovoHradisteRole role : item.getRoles()) {
                    boolean isApended = false;
                    String workActivityTitle = role.getName();
                    if (workActivityTitle != null) {
                        isApended = true;
                        spanner.append(LocaleHelper.getString(R.string.municipality_tab_contacts_title_work_actity)+"\n"+workActivityTitle+"\n", headerSpan, Spans.foreground(contentTv.getCurrentTextColor()));
                    }

                    String workActivityDescription = role.getDescription();
                    if (workActivityDescription != null) {
                        isApended = true;
                        spanner.append(LocaleHelper.getString(R.string.municipality_tab_contacts_description_work_activity)+"\n"+workActivityDescription+"\n", headerSpan, Spans.foreground(contentTv.getCurrentTextColor()));
                    }

                    // The blank separator line follows only roles that appended something. A role
                    // whose name and description are both null leaves no gap.
                    if (isApended) {
                        spanner.append(spaceBetweenItems);
                    }
                }
            }

            String phone = item.getTelephoneNumber();
            if (phone != null) {
                spanner.append(LocaleHelper.getString(R.string.municipality_tab_contacts_phone)+phone+"\n", headerSpan, Spans.foreground(contentTv.getCurrentTextColor()));
            }

            String mobilePhone = item.getMobile();
            if (mobilePhone != null) {
                spanner.append(LocaleHelper.getString(R.string.municipality_tab_contacts_cellphone)+mobilePhone+"\n", headerSpan, Spans.foreground(contentTv.getCurrentTextColor()));
            }

            String email = item.getEmail();
            if (email != null) {
                // The label keeps the normal colour, while the address itself is underlined,
                // coloured and clickable.
                spanner.append(LocaleHelper.getString(R.string.municipality_tab_contacts_email), headerSpan, Spans.foreground(contentTv.getCurrentTextColor()))
                        .append(email+"\n", Spans.click(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The address is read again from the item at click time and sent
                                // as a mailto view intent.
                                final String cardEmail = item.getEmail();

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.fromParts("mailto", cardEmail, null));
                                // Without an app that handles mailto, startActivity throws
                                // ActivityNotFoundException. It is caught and printed, so the tap
                                // does nothing instead of crashing.
                                try {
                                    mActivity.startActivity(intent);
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    anfe.printStackTrace();
                                }
                            }
                        }), headerSpan, Spans.underline(), Spans.foreground(Color.parseColor("#20A7DA")));
            }

            String buildingName = item.getBuildingName();
            if (buildingName != null) {
                spanner.append(LocaleHelper.getString(R.string.municipality_tab_contacts_place)+buildingName+"\n", headerSpan, Spans.foreground(contentTv.getCurrentTextColor()));
            }

            String floor = item.getFloor();
            if (floor != null) {
                spanner.append(LocaleHelper.getString(R.string.municipality_tab_contacts_floor)+floor+"\n", headerSpan, Spans.foreground(contentTv.getCurrentTextColor()));
            }

            String officeNumber = item.getRoomNumber();
            if (officeNumber != null) {
                spanner.append(LocaleHelper.getString(R.string.municipality_tab_contacts_office)+officeNumber+"\n", headerSpan, Spans.foreground(contentTv.getCurrentTextColor()));
            }

            contentTv.setText(spanner);
            // LinkMovementMethod is required for the click span on the email address to receive
            // touches.
            contentTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public int getItemCount() {
        return getCurrentData().size();
    }


    /**
     * Returns a fresh empty list when the stack is empty, for example before setRootData, so the
     * list shows zero rows.
     */
    private List<MunicipalityOrganizationUnit> getCurrentData() {
        if (_data.size() > 0) {
            return _data.get(_data.size() - 1).data;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Clears any drilled-down levels and pushes a single root level with a null title. A null
     * section still yields a root holding only the custom entries.
     */
    public void setRootData(List<MunicipalityOrganizationUnit> section) {
        _data.clear();
        ArrayList<MunicipalityOrganizationUnit> sectionData = new ArrayList<>();
        if (section != null) {
            sectionData.addAll(section);
        }
        if (_customData != null) {
            sectionData.addAll(_customData);
        }
        _data.add(new OrganizationUnitAdapterDatasource(null, sectionData));
        structureChanged();
    }

    /**
     * Pushes the given list as the top level under the tapped unit's title.
     */
    private void goToData(List<MunicipalityOrganizationUnit> section, String title) {
        _data.add(new OrganizationUnitAdapterDatasource(title, section));
        structureChanged();
    }

    /**
     * Returns false at the root without changing anything, so the caller can handle the back
     * action itself.
     */
    public boolean goBack() {
        if (_data.size() > 1) {
            _data.remove(_data.size() - 1);
            structureChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callers always leave at least one level on the stack before calling, so reading the top
     * entry is safe. The first argument is true whenever a level below the root is shown.
     */
    private void structureChanged() {
        mListener.onStructureChanged(_data.size() > 1, _data.get(_data.size()-1).title);
        this.notifyDataSetChanged();
    }

    /**
     * One navigation level: the title reported to the listener (null for the root) and the rows
     * shown for it.
     */
    protected class OrganizationUnitAdapterDatasource {
        public String title;
        public List<MunicipalityOrganizationUnit> data;

        public OrganizationUnitAdapterDatasource(String aTitle, List<MunicipalityOrganizationUnit> aData) {
            this.title = aTitle;
            this.data = aData;
        }
    }

    /**
     * Besides the row view, the holder keeps its layout type for binding and any photo request
     * still in flight.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ViewGroup parent;
        int viewType;
        Request imageRequest;

        public ViewHolder(View v, ViewGroup p, int t) {
            super(v);
            view = v;
            parent = p;
            viewType = t;
        }
    }

    /**
     * Notified after every push, pop or reset, with whether more than one level is stacked and the
     * top level's title.
     */
    interface OrganizationUnitAdapterListener {
        void onStructureChanged(boolean isRoot, String title);
    }
}
