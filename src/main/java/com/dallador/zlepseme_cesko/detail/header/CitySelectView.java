/*
 * Renders the city header row: a title, an optional subtitle, a resident badge, a collapse arrow,
 * a right-hand icon button and a city logo that is either a bundled drawable or an image fetched
 * with Glide. The constructors inflate the layout and wire the clicks once. prepareView must then
 * be called with the selected city and a listener to fill the views, and taps made before that
 * reach no one. prepareView reads shared singletons (ManagerDetail, ManagerUser,
 * AccountConfigManager, DetailGridAdapter) for the current city, the demo flag, the tint color and
 * private-account mode.
 */
package com.dallador.zlepseme_cesko.detail.header;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

public class CitySelectView extends LinearLayout {

    private Context mContext;
    private TextView cityTitleTv;
    private TextView citySubtitleTv;
    private ImageButton rightIconButton;
    private ImageView residentBatchIv;
    private ImageView cityLogoImage;
    private ProgressBar logoProgressBar;
    /**
     * Last remote logo loaded into cityLogoImage, kept so that a repeated prepareView with the
     * same logo skips a new download; it is null while a bundled drawable is shown.
     */
    private String storedLogoUrl;
    private CitySelectViewListener mListener;

    public CitySelectView(Context context) {
        super(context);
        init(context, null);
    }

    public CitySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CitySelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        inflate(context, R.layout.item_city_select, this);

        cityTitleTv = findViewById(R.id.city_select_title_tv);
        citySubtitleTv = findViewById(R.id.city_select_subtitle_tv);
        rightIconButton = findViewById(R.id.right_icon_button);
        residentBatchIv = findViewById(R.id.resident_batch_iv);
        logoProgressBar = findViewById(R.id.flag_logo_progress_bar);
        cityLogoImage = findViewById(R.id.flag_logo_iv);
        // Starts hidden; setTitleLogo shows it only while a remote logo is loading.
        logoProgressBar.setVisibility(View.GONE);

        mContext = context;

        // The title area and the logo image both report the same onClickCityTitleLogo event.
        findViewById(R.id.collapse_title_Rl).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickCityTitleLogo();
                }
            }
        });

        rightIconButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickRightIcon();
                }
            }
        });

        cityLogoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickCityTitleLogo();
                }
            }
        });
    }

    public void prepareView(CityGrid.CityGridData selectedCityData,
                            int rightButtonIcon,
                            boolean open,
                            CitySelectViewListener listener) {
        this.mListener = listener;

        ImageView collapseImage = findViewById(R.id.collapse_iv);
        // open shows the down arrow and closed shows the up arrow; the arrow is tinted with the
        // account's header element color, like the right button.
        collapseImage.setImageResource(open ? R.drawable.ic_collapse_down_blue : R.drawable.ic_collapse_up_blue);
        UtilRes.setImageTint(collapseImage, AccountConfigManager.sharedManager().getCityHeaderElementColor());

        rightIconButton.setImageResource(rightButtonIcon);
        UtilRes.setImageTint(rightIconButton, AccountConfigManager.sharedManager().getCityHeaderElementColor());

        // currentCity is dereferenced without a null check, so ManagerDetail must hold a current
        // city before this runs.
        MRCitySettings selectedCitySetting = ManagerDetail.getInstance().currentCity;
        setTitleLogo(selectedCityData);

        // The badge appears only for a resident, non-demo user whose current city name equals the
        // title being shown, so browsing another city hides it even for a resident.
        boolean residentVisibility = selectedCitySetting.isResident() &&
                !ManagerUser.getInstance().user.demoUser &&
                selectedCitySetting.getCityName().equals(selectedCityData.title);
        // Reserves 28 in the third margin argument of setMarginsWithPx while the badge is visible,
        // and 0 otherwise.
        UtilRes.setMarginsWithPx(cityTitleTv, 0, 0, residentVisibility ? 28 : 0, 0);
        residentBatchIv.setVisibility(residentVisibility ? VISIBLE : GONE);

        rightIconButton.setVisibility(DetailGridAdapter.sharedInstance().data.isPrivateAccountVisualRequired() ? GONE : VISIBLE);
        // The spacer follows the right button, so both disappear together in private-account mode.
        findViewById(R.id.spacer).setVisibility(rightIconButton.getVisibility());
    }

    private void setTitleLogo(CityGrid.CityGridData selectedCityData) {
        // City id -2 gets a smaller 17 dip title instead of 22 dip.
        cityTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ManagerDetail.getInstance().currentCityId == -2 ? 17 : 22);
        cityTitleTv.setText(selectedCityData.title);

        citySubtitleTv.setVisibility(selectedCityData.subtitle == null ? GONE : VISIBLE);
        citySubtitleTv.setText(selectedCityData.subtitle);

        // A logo string that parses as an integer, such as "5", is a bundled image id resolved for
        // the app's country target; any other string falls to the catch and is loaded as a remote
        // address.
        try {
            int logoInt = Integer.parseInt(selectedCityData.logo);
            cityLogoImage.setImageDrawable(LocaleHelper.getDrawable(logoInt, ApplicationMobileRadio.mCountryTarget));
            storedLogoUrl = null;
        } catch (NumberFormatException e) {
            // This is the same address as the last load and the image already holds it, so nothing
            // is redone.
            if (storedLogoUrl != null && storedLogoUrl.equals(selectedCityData.logo)) return;
            storedLogoUrl = selectedCityData.logo;
            logoProgressBar.setVisibility(View.VISIBLE);
            // mContext must be an Activity; a finishing one is skipped so Glide does not start a
            // load for a closing screen.
            if (!((Activity) mContext).isFinishing()) {
                // The memory cache is bypassed and the source is kept on disk, so each load
                // decodes either from the disk copy or from the network.
                Glide.with(mContext).load(storedLogoUrl)
                        .fitCenter().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                logoProgressBar.setVisibility(View.GONE);
                                // Returning false still lets Glide place the drawable into
                                // cityLogoImage after the progress bar is hidden.
                                return false;
                            }
                        })
                        .into(cityLogoImage);
            }
        }
    }

    /**
     * Implemented by the host to react to taps on the title area or the logo, and on the right
     * icon.
     */
    public static interface CitySelectViewListener {
        void onClickCityTitleLogo();

        void onClickRightIcon();
    }
}
