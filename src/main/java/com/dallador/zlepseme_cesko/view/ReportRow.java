/*
 * Builds one list row from item_report_row that shows a title and an arrow tinted with the
 * account's accessory color. Each row is set up through one of the prepare methods, which store
 * the city and listener that onClick uses later. A tap either shows the excluded-location alert
 * for the city's account or hands the city to the listener.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.photo.ExcludedReportLocation;
import com.dallador.zlepseme_cesko.util.UtilRes;

public class ReportRow extends LinearLayout implements View.OnClickListener {

    /**
     * Both fields are set together by prepare; mCity stays null for predefined and empty rows, so
     * their listener receives null.
     */
    private ReportRowListener mListener = null;
    private MRCitySettings mCity = null;

    public ReportRow(Context context) {
        super(context);

        init(context, null);
    }

    public ReportRow(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public ReportRow(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.item_report_row, this);
    }

    /**
     * A null city leaves the row untouched.
     */
    public void prepareItem(MRCitySettings city, ReportRowListener listener) {
        if (city != null) {
            prepare(city.getCityName(), city, listener);
        }
    }

    public void preparePredefineItem(String title, ReportRowListener listener) {
        prepare(title, null, listener);
    }

    /**
     * No listener is passed, so no click handler is attached and this greyed row with its hidden
     * arrow ignores taps.
     */
    public void prepareEmptyItem(String title) {
        prepare(title, null, null);

        ((TextView)findViewById(R.id.text_view)).setTextColor(Color.parseColor("#747474"));
        findViewById(R.id.arrow_iv).setVisibility(INVISIBLE);
    }

    private void prepare(String title, MRCitySettings city, ReportRowListener listener) {
        mCity = city;
        mListener = listener;

        if (listener != null) {
            // The handler goes on the inner main_linear_layout rather than on this row.
            findViewById(R.id.main_linear_layout).setOnClickListener(this);
        }

        ((TextView)findViewById(R.id.text_view)).setText(title);
        UtilRes.setImageTint((ImageView)findViewById(R.id.arrow_iv), AccountConfigManager.sharedManager().getAdapterAccessoryColor());
    }

    /*
    *   Click to row
    * */

    @Override
    public void onClick(View v) {
        // A row is locked only when it has a city with an accountId and ManagerPhotoReport returns
        // an excluded location for that account, so rows without a city are never locked.
        boolean isLocked = false;
        ExcludedReportLocation location = null;

        if (mCity != null) {
            if (mCity.accountId != null) {
                location = ManagerPhotoReport.getInstance().checkExcludedMatchForAccount(mCity.accountId);
                if (location != null) {
                    isLocked = true;
                }
            }
        }

        if (isLocked && location != null) {
            // The listener supplies the Context for the alert, and toggledRow is skipped.
            location.showExcludedAlert(mListener.getContext());
        } else {
            mListener.toggledRow(mCity);
        }
    }

    /*
    *   Listener
    * */

    public interface ReportRowListener {
        public Context getContext();
        public void toggledRow(MRCitySettings city);
    }
}
