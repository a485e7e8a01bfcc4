/*
 * Builds a navigation bar with a city title and a remote city logo, plus an optional left item,
 * right text item and arrow. init runs from the base constructors: after the base background is
 * inflated, it inflates its own layout, caches the child views, applies the XML flags that decide
 * which items show, and colors them from the account config. Callers then fill in the city through
 * setCityLogoTitle or the separate setters, and attach one click listener to the title area.
 */
package com.dallador.zlepseme_cesko.view.navigationBar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilRes;

public class NavigationBarCityLogo extends BaseNavigationBar {

    /**
     * These fields are assigned in init while the super constructor is still running; they have no
     * initializers, so Java keeps those values when the subclass constructor resumes.
     */
    private TextView leftItem;
    private TextView rightItem;
    private TextView title;
    private ImageView arrowImage;
    private ImageView cityLogo;


    public NavigationBarCityLogo(Context context) {
        super(context);
    }

    public NavigationBarCityLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationBarCityLogo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.navigation_bar_city_logo, this);
        this.leftItem = (TextView) findViewById(R.id.navigation_left_item);
        this.rightItem = (TextView) findViewById(R.id.navigation_right_text_item);
        this.title = (TextView) findViewById(R.id.navigation_title);
        this.cityLogo = (ImageView) findViewById(R.id.navigation_city_logo);
        this.arrowImage = (ImageView) findViewById(R.id.navigation_arrow);

        // Only XML inflation supplies attrs; a bar built in code keeps the layout's own visibility
        // and arrow image.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.navigationBar);
            // Missing flags count as false. Hidden side items become INVISIBLE and keep their
            // space, while a hidden arrow below is GONE.
            leftItem.setVisibility(a.getBoolean(R.styleable.navigationBar_haveLeftItem, false)?View.VISIBLE:View.INVISIBLE);
            rightItem.setVisibility(a.getBoolean(R.styleable.navigationBar_haveRightTxtItem, false)?View.VISIBLE:View.INVISIBLE);
            // Down wins when both arrow flags are set; with neither, the arrow is removed.
            if (a.getBoolean(R.styleable.navigationBar_haveArrowDown, false)) {
                arrowImage.setImageResource(R.drawable.ic_arrow_down);
            } else if (a.getBoolean(R.styleable.navigationBar_haveArrowUp, false)) {
                arrowImage.setImageResource(R.drawable.ic_arrow_up);
            } else {
                arrowImage.setVisibility(View.GONE);
            }
            a.recycle();
        }

        int themeColor = AccountConfigManager.sharedManager().getNavigationItemColor();


        UtilRes.setImageTint(arrowImage, themeColor);
        leftItem.setTextColor(themeColor);
        UtilRes.setStroke(leftItem.getBackground(), 1.0f, themeColor);
        rightItem.setTextColor(AccountConfigManager.sharedManager().getTextColor());
        UtilRes.setBackgroundDrawableTint(rightItem, AccountConfigManager.sharedManager().getConfirmColor());
    }

    /**
     * A null settings object leaves the current title and logo unchanged.
     */
    public void setCityLogoTitle(Context context, MRCitySettings citySettings) {
        if (citySettings != null) {
            this.setCityTitle(citySettings.getCityName());
            this.setCityLogo(context, citySettings.getCityLogo());
        }
    }

    public void setClickOnTitle(View.OnClickListener onClickListener){
        title.setOnClickListener(onClickListener);
        cityLogo.setOnClickListener(onClickListener);
        arrowImage.setOnClickListener(onClickListener);
    }

    public void setCityTitle(CharSequence title) {
        this.title.setText(title);
    }

    /**
     * Null hides the logo. Any other string, even an empty one, makes the logo visible and starts
     * a Glide load that bypasses the memory cache and keeps the source data in the disk cache.
     */
    public void setCityLogo(Context context, String url) {
        if (url == null) {
            this.cityLogo.setVisibility(View.GONE);
        } else {
            this.cityLogo.setVisibility(View.VISIBLE);
            Glide.with(context).load(url).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(this.cityLogo);
        }
    }

    public void setCityLogoVisible(int visibility) {
        cityLogo.setVisibility(visibility);
    }


}
