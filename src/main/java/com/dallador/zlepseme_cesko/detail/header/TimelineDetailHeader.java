/*
 * Wraps a CityHeaderView in a list header whose look depends on private-account mode. prepareView
 * opens the city header with the given listener. It then hides the top line and picks a taller or
 * shorter height dimension for private accounts, treating missing grid data as a regular account.
 */
package com.dallador.zlepseme_cesko.detail.header;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;

public class TimelineDetailHeader extends RelativeLayout {

    public TimelineDetailHeader(Context context) {
        super(context);
        init(context, null);
    }

    public TimelineDetailHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TimelineDetailHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.item_timeline_detail_header, this);
    }

    public void prepareView(CityHeaderView.CityHeaderViewListener listener) {
        CityHeaderView cityHeaderView = findViewById(R.id.city_header_view);
        cityHeaderView.prepareView(true, listener);

        boolean isPrivateAccount = DetailGridAdapter.sharedInstance().data != null && DetailGridAdapter.sharedInstance().data.isPrivateAccountVisualRequired();
        // INVISIBLE, unlike GONE, keeps the line's space in the layout.
        findViewById(R.id.top_line).setVisibility(isPrivateAccount ? INVISIBLE : VISIBLE);
        try {
            // The cast assumes the header is a RecyclerView child; any other or missing layout
            // params end in the catch and leave the height unchanged.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) getLayoutParams();
            layoutParams.height = ApplicationMobileRadio.appContext.getResources().getDimensionPixelSize(isPrivateAccount ? R.dimen.item_timeline_detail_header_private_account_height : R.dimen.item_timeline_detail_header_height);
            setLayoutParams(layoutParams);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
