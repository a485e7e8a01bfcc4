/*
 * Feeds a RecyclerView dropdown of the user's city settings, with one row per MRCitySettings
 * showing a logo, a name, a resident badge and an optional right button. The caller assigns
 * mCitySettings directly, and while it is null a single progress row is shown. Once the list is
 * set, each row's taps are passed with that row's city to the listener given to the constructor.
 * That listener must not be null, because the click handlers call it unchecked.
 */
package com.dallador.zlepseme_cesko.detail.header;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.List;

public class CitySelectedDropdownAdapter extends RecyclerView.Adapter<CitySelectedDropdownAdapter.ViewHolder> {

    /**
     * View type constants compared in onCreateViewHolder and getItemViewType, and against
     * ViewHolder.viewType.
     */
    private static int PROGRESS_VIEW_TYPE = 1;
    private static int CITY_SETTING_VIEW_TYPE = 2;
    public List<MRCitySettings> mCitySettings;
    private OpenCitySelectPickerAdapterListener mListener;

    public CitySelectedDropdownAdapter(OpenCitySelectPickerAdapterListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == PROGRESS_VIEW_TYPE) {
            View v = inflater.inflate(R.layout.list_item_progress, parent, false);
            return new CitySelectedDropdownAdapter.ViewHolder(v, viewType);
        } else {
            View v = inflater.inflate(R.layout.list_item_city_setting, parent, false);
            // Any type other than the progress type is created as a city row.
            return new CitySelectedDropdownAdapter.ViewHolder(v, CITY_SETTING_VIEW_TYPE);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if(holder.viewType == CITY_SETTING_VIEW_TYPE) {
            // With an empty but non-null list, getItemCount still reports 1 and the type is the
            // city row, so that single row stays as inflated.
            if (mCitySettings == null || mCitySettings.isEmpty()) return;
            final MRCitySettings city = mCitySettings.get(position);

            // A remote logo takes precedence; the integer logo is used only when no remote one is
            // set, and it is resolved for the app's country target.
            if (city.getCityLogo() != null)
                Glide.with(ApplicationMobileRadio.appContext)
                        .load(city.getCityLogo())
                        .fitCenter().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(((ImageView) holder.itemView.findViewById(R.id.city_logo_iv)));
            else if (city.getCityLogoInt() != null)
                ((ImageView) holder.itemView.findViewById(R.id.city_logo_iv)).setImageDrawable(
                        LocaleHelper.getDrawable(city.getCityLogoInt(), ApplicationMobileRadio.mCountryTarget));

            // Special city entries (-2, -200) have no right button
            if (city.getCityId() == -2 || city.getCityId() == -200) {
                holder.itemView.findViewById(R.id.right_image_button).setVisibility(View.GONE);
            } else {
                holder.itemView.findViewById(R.id.right_image_button).setVisibility(View.VISIBLE);
                UtilRes.setImageTint(((ImageView) holder.itemView.findViewById(R.id.right_image_button)), AccountConfigManager.sharedManager().getCityHeaderElementColor());
            }

            ((TextView) holder.itemView.findViewById(R.id.city_title_tv)).setText(city.getCityName());

            // Listeners are replaced on every bind and capture this position's final city, so a
            // recycled row reports the city it currently shows.
            holder.itemView.findViewById(R.id.logo_title_Ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.clickOnLogoTitle(city);
                }
            });

            holder.itemView.findViewById(R.id.right_image_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.clickOnRightIcon(city);
                }
            });
            holder.itemView.findViewById(R.id.resident_batch_iv).setVisibility(city.isResident() ? View.VISIBLE : View.GONE);
            // Rows without the badge get a right title margin of pxToDpInt(5.0F); requestLayout
            // makes the changed params take effect.
            if(!city.isResident()){
                ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) holder.itemView.findViewById(R.id.city_title_tv).getLayoutParams());
                layoutParams.rightMargin = UtilRes.pxToDpInt(5.0F);
                holder.itemView.findViewById(R.id.city_title_tv).requestLayout();
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list yields one row: the progress row for null, an unfilled city row for
        // empty.
        return (mCitySettings == null || mCitySettings.isEmpty()) ? 1 : mCitySettings.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only null means the list is still loading; an empty list is treated as loaded.
        if(mCitySettings == null) return PROGRESS_VIEW_TYPE;
        else return CITY_SETTING_VIEW_TYPE;
    }

    interface OpenCitySelectPickerAdapterListener{
        void clickOnLogoTitle(MRCitySettings city);
        void clickOnRightIcon(MRCitySettings city);
    }

    /**
     * Keeps the view type chosen at creation so that onBindViewHolder can skip progress rows.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder{
        int viewType;
        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }
    }
}
