/*
 * A compound view that lets the user pick a language target and a country target from two
 * spinners, showing each one with a flag and a label and saving choices through AppTarget.
 * prepareView must be called before use: it sets the listener and splash mode, seeds both values
 * from ApplicationMobileRadio, and only then builds the spinners, which read those values for
 * their starting selection. A spinner pick updates the shown value at once with initial true,
 * while the select button commits both values with initial false. Whether a value is written to
 * preferences depends on that flag and on splash mode.
 */
package com.dallador.zlepseme_cesko.view.target;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.AppTarget;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ViewTargetSelect extends LinearLayout {

    private ImageView country_flag_iv;
    private TextView country_tv;
    private Spinner country_spinner;
    private ImageView language_flag_iv;
    private TextView language_tv;
    private Spinner language_spinner;

    /**
     * Current country and language selections. Both are null until prepareView runs, and
     * prepareSpinner dereferences them.
     */
    private AppTarget mCountry;
    private AppTarget mTarget;

    private ViewTargetSelectListener mListener;

    /**
     * When true, every change is stored to preferences, including the seeding in prepareView and
     * plain spinner picks.
     */
    private boolean isSplash;

    public ViewTargetSelect(Context context) {
        super(context);
        init(context);
    }

    public ViewTargetSelect(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewTargetSelect(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.view_target_select, this);

        country_flag_iv = findViewById(R.id.country_flag_iv);
        country_tv = findViewById(R.id.country_tv);
        country_spinner = findViewById(R.id.country_spinner);

        language_flag_iv = findViewById(R.id.language_flag_iv);
        language_tv = findViewById(R.id.language_tv);
        language_spinner = findViewById(R.id.language_spinner);

        // Tapping anywhere on the row opens the spinner's dropdown, so the whole row acts as the
        // spinner's visible face.
        findViewById(R.id.country_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                country_spinner.performClick();
            }
        });

        findViewById(R.id.language_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                language_spinner.performClick();
            }
        });

        findViewById(R.id.btn_select).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits both values with initial false. Both are stored, and the listener is
                // called once, after the second.
                changeTarget(mTarget, false, true);
                changeCountry(mCountry, false, false);
            }
        });

        prepareTexts();

        // The tint colors come from the shared account config and are read once, when the view is
        // built.
        int adapterAccessoryColor = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
        UtilRes.setBackgroundDrawableTint(findViewById(R.id.country_ll), adapterAccessoryColor);
        UtilRes.setBackgroundDrawableTint(findViewById(R.id.language_ll), adapterAccessoryColor);
        UtilRes.setImageTint((ImageView) findViewById(R.id.country_arrow_iv), adapterAccessoryColor);
        UtilRes.setImageTint((ImageView) findViewById(R.id.language_arrow_iv), adapterAccessoryColor);

        UtilRes.setBackgroundDrawableTint(findViewById(R.id.btn_select), AccountConfigManager.sharedManager().getConfirmColor());
    }

    private void prepareTexts() {
        ((TextView) findViewById(R.id.country_title_tv)).setText(LocaleHelper.getString(R.string.location_settings_title));
        ((TextView) findViewById(R.id.language_title_tv)).setText(LocaleHelper.getString(R.string.language_settings_title));
        ((TextView) findViewById(R.id.btn_select)).setText(LocaleHelper.getString(R.string.location_settings_button_text));
    }

    private void prepareSpinner(Context context, Spinner spinner, boolean country) {
        // Copied into a new list so that the adapter, the indexOf lookup and the position lookup
        // in the callback all index the same list.
        List<String> values = new ArrayList<>(country ? AppTarget.getCountryList() : AppTarget.getLanguageList());

        ArrayAdapter adapter = new ArrayAdapter<>(
                context,
                android.R.layout.simple_spinner_item,
                values
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // The starting position is found by matching the current target's string in the list.
        // Country spinners match getCountryLangString(true) and language spinners match
        // getCountryLangString(false), which mirrors the flag passed to targetForCountryLang
        // below.
        spinner.setSelection(values.indexOf(country ? mCountry.getCountryLangString(true) : mTarget.getCountryLangString(false)));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each spinner gets its own listener instance and therefore its own counter, so each
            // one skips only its own first callback.
            int count = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // the first callback comes from the initial selection, not from the user
                if (count++ >= 1) {
                    // Maps the picked string back to an AppTarget. A null result is ignored, which
                    // leaves the shown value unchanged.
                    AppTarget target = AppTarget.targetForCountryLang(values.get(position), country);
                    if (target != null) {
                        if (country) {
                            changeCountry(target);
                        } else {
                            changeTarget(target);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    public void prepareView(Boolean isSplash, Context context, @Nonnull ViewTargetSelectListener listener) {
        mListener = listener;
        this.isSplash = isSplash;

        prepareTexts();

        // Seeds both values with skipListener true, so the caller is not notified of the starting
        // state. In splash mode these calls still store the values.
        changeTarget(ApplicationMobileRadio.mAppTarget, true, true);
        changeCountry(ApplicationMobileRadio.mCountryTarget, true, true);

        // Must come after the two calls above, because the spinners read mTarget and mCountry for
        // their first selection.
        prepareSpinner(context, language_spinner, false);
        prepareSpinner(context, country_spinner, true);

        if (isSplash) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) findViewById(R.id.country_ll).getLayoutParams();
            // setMargins takes pixels, so this top margin of 14 is not scaled by screen density.
            lp.setMargins(0, 14, 0, 0);
            findViewById(R.id.country_ll).setLayoutParams(lp);

            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) findViewById(R.id.btn_select).getLayoutParams();
            lp2.setMargins(0, 14, 0, 0);
            findViewById(R.id.btn_select).setLayoutParams(lp2);
        }
    }

    protected void changeTarget(AppTarget target) {
        changeTarget(target, true, false);
    }

    /**
     * initial false marks a committed user choice. skipListener lets the select button store a
     * value without triggering a second callback.
     */
    protected void changeTarget(AppTarget target, boolean initial, boolean skipListener) {
        mTarget = target;

        language_flag_iv.setImageResource(target.getFlag(true));
        language_tv.setText(LocaleHelper.getString(target.getCountryLang(false)));

        // store target on user change, or always on the splash screen
        if (!initial || isSplash) {
            AppTarget.storeTargetToPreferences(ApplicationMobileRadio.appContext, target);
        }

        // Country and language changes report through the same callback, so the listener can tell
        // them apart only from the AppTarget it receives.
        if (mListener != null && !skipListener) {
            mListener.onTargetChanged(target, initial);
        }
    }

    protected void changeCountry(AppTarget target) {
        changeCountry(target, true, false);
    }

    protected void changeCountry(AppTarget target, boolean initial, boolean skipListener) {
        mCountry = target;

        country_flag_iv.setImageResource(target.getFlag(false));
        country_tv.setText(LocaleHelper.getString(target.getCountryLang(true)));

        // store country on user change, or always on the splash screen
        if (!initial || isSplash) {
            AppTarget.storeCountryTargetToPreferences(ApplicationMobileRadio.appContext, target);
        }

        if (mListener != null && !skipListener) {
            mListener.onTargetChanged(target, initial);
        }
    }

    /**
     * Receives both language and country changes. initial is true for spinner picks and false when
     * the select button commits.
     */
    public interface ViewTargetSelectListener {
        public void onTargetChanged(AppTarget target, boolean initial);
    }

}
