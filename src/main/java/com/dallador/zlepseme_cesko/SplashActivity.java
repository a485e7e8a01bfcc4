/*
 * Overlays a splash view on the activity's own layout the first time onStart runs in the process,
 * choosing a branded splash when a custom account config is active and a default splash otherwise.
 * onStart derives three flags from the stored target and from whether the region can change, may
 * start an update check, and then calls the showSplash chain, whose overloads fill in a 2000 ms
 * delay and no city settings. The splash is removed by a tap, by a delayed Handler callback, or
 * when a target selection restarts it. The static isAppStart and isSplashDismissed flags are
 * shared by every instance and read across activity recreations.
 */
package com.dallador.zlepseme_cesko;

import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityTotalStatistics;
import com.dallador.zlepseme_cesko.classes.InAppUpdateManager;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.target.ViewTargetSelect;

public class SplashActivity extends AppCompatActivity {
    /**
     * Static, so it survives activity recreation within the process; onStart clears it on first
     * use, and only prepareForReset sets it back to true.
     */
    public static boolean isAppStart = true;
    /**
     * Set to true by splashDismissed; nothing in this class sets it back to false.
     */
    public static boolean isSplashDismissed = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Guards against a second overlay, since onStart runs again every time the activity
        // returns from the background.
        if(isAppStart){
            isAppStart = false;
            AppTarget selectedTarget = AppTarget.targetFromPreferences(this, null);
            boolean showSplash = false;
            boolean dismissSplash = false;
            boolean showSelect = false;
            // A stored target gives splash, tap dismissal and no selector. With no stored target
            // the flags become false, false, true, so the splash has neither tap nor timer
            // dismissal and stays until a target is chosen.
            if(selectedTarget != null){
                showSplash = true;
                dismissSplash = true;
            }
            showSelect = selectedTarget == null;

            // When the region cannot change, the selector is suppressed and the splash closes by
            // itself even with no stored target.
            if(!ActivityHamburgerMenu.changeRegionPossible()) {
                dismissSplash = showSplash = true;
                showSelect = false;
            }

            // The update check runs only when the splash will close by itself and shows no
            // selector. An IllegalStateException from the builder is printed so startup continues.
            if (showSplash && dismissSplash && !showSelect){
                try {
                    InAppUpdateManager.Builder(this)
                            .setCheckingStrategy(InAppUpdateManager.CheckingStrategy.ONE_PER_DAY)
                            .create();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // Argument order matters: showSplash maps to autodismiss, dismissSplash to
            // dismissable, and showSelect to addTarget.
            showSplash(showSplash, dismissSplash, showSelect);
        }
    }

    protected void showSplash(final boolean autodismiss, final boolean dismissable, final boolean addTarget){
        showSplash(autodismiss, dismissable, addTarget,2000);
    }

    protected void showSplash(final boolean autodismiss, final boolean dismissable, final boolean addTarget, long miliseconds){
        showSplash(autodismiss, dismissable, addTarget, miliseconds, null);
    }


    /**
     * Builds one of two layouts, wires the dismissal paths and adds the result over the root view.
     * A null citySettings falls back to the user's main city.
     */
    protected void showSplash(final boolean autodismiss, final boolean dismissable, final boolean addTarget, long miliseconds, MRCitySettings citySettings){

        // vg is the first child of the window's content frame, which is the activity's root
        // layout. It must be a ViewGroup, and it is the parent that both removal paths detach the
        // splash from.
        final ViewGroup vg = ((ViewGroup)((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        final View splash;
        // In the custom-config branch, addTarget and citySettings are not used; only the
        // configured colour and optional remote image are applied.
        if (!AccountConfigManager.sharedManager().isDefaultConfig()) {
            String imageLink = AccountConfigManager.sharedManager().getCustomConfig().getSplashImageLink();
            splash = getLayoutInflater().inflate(R.layout.config_splash, null);
            LinearLayout layout = (LinearLayout) splash.findViewById(R.id.main_linear_layout);
            layout.setBackgroundColor(AccountConfigManager.sharedManager().getSplashColor());
            if (imageLink != null) {
                final ImageView imageView = (ImageView) splash.findViewById(R.id.splash_image);

                // Loads the image at its original size, skips the memory cache and keeps only the
                // source data on disk.
                Glide.with(this)
                        .load(imageLink)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .override( Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide's default
                                // behaviour.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                // keep the image's aspect ratio at the view's width
                                double scale = (double)resource.getIntrinsicHeight() / (double)resource.getIntrinsicWidth();

                                LinearLayout.LayoutParams params =
                                        (LinearLayout.LayoutParams) imageView.getLayoutParams();
                                // Example: a 1000×500 image gives a scale of 0.5, so a view 720 px
                                // wide becomes 360 px tall. The width is read at the moment the
                                // resource arrives.
                                params.height = (int)((double)imageView.getWidth() * scale);
                                imageView.setLayoutParams(params);

                                // Returning false lets Glide still place the drawable into
                                // imageView after the height change.
                                return false;
                            }
                        })

                        .into(imageView);
            }
        } else {
            splash = getLayoutInflater().inflate(R.layout.splash, null);
            // The selector container is visible only when the caller asks for target selection.
            splash.findViewById(R.id.target_select_ll).setVisibility(addTarget ? View.VISIBLE : View.GONE);

            ((ImageView) splash.findViewById(R.id.splashCityLogo)).setImageDrawable(LocaleHelper.getDrawable(R.drawable.app_flag_erb, ApplicationMobileRadio.mCountryTarget));

            ((TextView) splash.findViewById(R.id.headerSplash)).setText(String.format(LocaleHelper.getString(R.string.splash_info_message), CityTotalStatistics.getMunicipalityCount()));

            // On tablets the header image has no padding. On phones, its left padding is derived
            // from the screen width and differs between small and normal screens.
            if (getResources().getBoolean(R.bool.isTablet)) {
                (splash.findViewById(R.id.top_munipolis_image)).setPadding(0, 0, 0, 0);
            } else {

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // A phone counts as small when its pixel height is at or below the resource
                // threshold. The percent sizes come from dimen resources, which are read as floats
                // through TypedValue.
                if (metrics.heightPixels <= getResources().getInteger(R.integer.resolution_height_small_device)) {
                    TypedValue floatValue = new TypedValue();

                    ImageView munipolisImage = ((ImageView) splash.findViewById(R.id.top_munipolis_image));
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) munipolisImage.getLayoutParams();
                    getResources().getValue(R.dimen.splash_header_image_height_percent_small_device, floatValue, true);
                    params.matchConstraintPercentHeight = floatValue.getFloat();
                    // The params object is changed in place rather than set again, so
                    // requestLayout is needed for the new percentages to take effect.
                    munipolisImage.requestLayout();

                    RelativeLayout contentForLogo = (RelativeLayout) splash.findViewById(R.id.contentForLogo);
                    ConstraintLayout.LayoutParams containerParams = (ConstraintLayout.LayoutParams) contentForLogo.getLayoutParams();
                    getResources().getValue(R.dimen.splash_header_content_flag_height_percent_small_device, floatValue, true);
                    containerParams.matchConstraintPercentHeight = floatValue.getFloat();
                    getResources().getValue(R.dimen.splash_header_content_flag_width_percent_small_device, floatValue, true);
                    containerParams.matchConstraintPercentWidth = floatValue.getFloat();
                    contentForLogo.requestLayout();


                    (splash.findViewById(R.id.top_munipolis_image))
                            .setPadding(
                                    metrics.widthPixels - getResources().getInteger(R.integer.splash_munipolis_image_padding_small_deivce),
                                    0,
                                    0,
                                    0);
                } else {
                    (splash.findViewById(R.id.top_munipolis_image))
                            .setPadding(
                                    metrics.widthPixels + getResources().getInteger(R.integer.splash_munipolis_image_padding),
                                    0,
                                    0,
                                    0);
                }
            }

            ViewGroup.MarginLayoutParams paramsFooter = (ViewGroup.MarginLayoutParams) splash.findViewById(R.id.splash_footer).getLayoutParams();
            // The footer's top margin, given in pixels, is 0 for the de and hu targets and 10 for
            // every other target.
            paramsFooter.setMargins(0, ApplicationMobileRadio.mAppTarget.equals(AppTarget.de) || ApplicationMobileRadio.mAppTarget.equals(AppTarget.hu) ? 0 : 10 ,0,0);
            splash.findViewById(R.id.splash_footer).setLayoutParams(paramsFooter);
            ((TextView) splash.findViewById(R.id.splash_footer)).setText(LocaleHelper.getString(R.string.splash_info_footer));

            ((ImageView) splash.findViewById(R.id.zcLogo)).setImageDrawable(LocaleHelper.getDrawable(R.drawable.welcome_mr_logo));

            if (addTarget) {
                ViewTargetSelect targetSelect = splash.findViewById(R.id.target_select);
                targetSelect.prepareView(true, this, new ViewTargetSelect.ViewTargetSelectListener() {
                    @Override
                    public void onTargetChanged(AppTarget selectedTarget, boolean restarting) {
                        // On restart, the current splash is detached and a fresh one is built with
                        // the same flags. Because the three-argument overload is used, it falls
                        // back to the 2000 ms delay and no city settings.
                        if (restarting) {
                            vg.removeView(splash);
                            showSplash(autodismiss, dismissable, addTarget);
                        } else {
                            // Otherwise, isAppStart is reset so the next onStart shows the splash
                            // again. This activity then finishes and ActivityTimelineDetail is
                            // started.
                            prepareForReset();
                            finish();
                            startActivity(new Intent(ApplicationMobileRadio.appContext, ActivityTimelineDetail.class));
                        }
                    }
                });
            }
            // Choice order: explicit citySettings first, then the logged-in user's main city, then
            // null when no user exists.
            MRCitySettings targetCity = citySettings == null ? (ManagerUser.getInstance().user == null ? null : ManagerUser.getInstance().user.mainCity(false)) : citySettings;


            // The city logo replaces the flag set earlier only for a logged-in user who is not a
            // demo user. In every other case, the country string is shown as the name.
            if(targetCity != null && ManagerUser.getInstance().user != null && !ManagerUser.getInstance().user.demoUser) {
                ImageView splashImg = ((ImageView) splash.findViewById(R.id.splashCityLogo));
                Glide.with(ApplicationMobileRadio.appContext).load(targetCity.getCityLogo()).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(splashImg);
                ((TextView) splash.findViewById(R.id.city_name)).setText(targetCity.getCityName());
            }else{
                ((TextView) splash.findViewById(R.id.city_name)).setText(ApplicationMobileRadio.mCountryTarget.getCountryLangString(true));
            }
        }

        // When both tap and timer dismissal are enabled, splashDismissed can run twice. The second
        // run only sets the same flag again.
        if(dismissable){
            splash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vg.removeView(splash);
                    splashDismissed();
                }
            });

        }

        if(autodismiss){
            // The Handler is created in onStart's thread, which is the main thread. The callback
            // is not cancelled when the user taps first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    vg.removeView(splash);
                    splashDismissed();
                }
            }, miliseconds);
        }

        // MATCH_PARENT makes the splash cover the whole root. Because it is added last, it is
        // drawn above the existing children.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vg.addView(splash, layoutParams);
    }

    /**
     * Lets the next onStart treat the launch as a fresh start and show the splash again.
     */
    protected void prepareForReset(){
        isAppStart = true;
    }

    /**
     * Called from both dismissal paths after the splash view has been detached.
     */
    protected void splashDismissed(){
        isSplashDismissed = true;
    }


}
