/*
 * Marked deprecated, this header stacks a horizontal list driven by the shared DetailGridAdapter
 * above filter, location and grid buttons and a filter counter. init inflates the layout, attaches
 * the adapter, sets the localized texts and wires the clicks. Button taps go straight to the
 * listener, so setListener must be called before the user can tap them. A scroll listener shows a
 * gradient overlay only while more items remain to the right.
 */
package com.dallador.zlepseme_cesko.detail.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

@Deprecated
public class DetailFloatingHeader extends LinearLayout {

    private DetailFloatingHeaderListener mListener;
    private TextView mFilterTV, mFilterCountsTV;
    private RecyclerView mViewPager;

    public DetailFloatingHeader(Context context) {
        super(context);
        init(context, null);
    }

    public DetailFloatingHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DetailFloatingHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.detail_item_head2, this);

        mViewPager = findViewById(R.id.pager);
        mFilterTV = findViewById(R.id.if_flt_tv);
        mFilterCountsTV = findViewById(R.id.if_flt_counts_tv);

        // The adapter is the singleton DetailGridAdapter instance, so this list shows whatever
        // data that shared adapter currently holds.
        setItemsAdapter(context);
        prepareTexts();

        findViewById(R.id.btn_fl_filter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickFilter();
            }
        });

        findViewById(R.id.btn_fl_location).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickLocation();
            }
        });

        findViewById(R.id.btn_grid).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickGrid();
            }
        });

        mViewPager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollHorizontally(1) checks the end direction; the gradient changes only
                // when the scroll state changes, so before any scroll it keeps the layout's
                // initial visibility.
                findViewById(R.id.gradient_layout).setVisibility(
                        recyclerView.canScrollHorizontally(1) ? View.VISIBLE : GONE);
            }
        });
    }

    /**
     * Labels come from LocaleHelper strings at init; if_flt_tv is the same view that is held in
     * mFilterTV.
     */
    private void prepareTexts() {
        ((TextView) findViewById(R.id.tvFilterTitle)).setText(LocaleHelper.getString(R.string.filter_title));
        ((TextView) findViewById(R.id.if_flt_tv)).setText(LocaleHelper.getString(R.string.filters_title));
        ((TextView) findViewById(R.id.tvLocalityTitle)).setText(LocaleHelper.getString(R.string.locality_title));
    }

    private void setItemsAdapter(Context context) {
        // false keeps the usual start-to-end item order.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mViewPager.setLayoutManager(mLayoutManager);
        mViewPager.setAdapter(DetailGridAdapter.sharedInstance());
    }

    public void updateFilterCounts(int shown, int total) {
        // Shows the counts as shown over total, so 3 and 10 become "3/10".
        mFilterCountsTV.setText(shown + "/" + total);
    }

    public void setListener(DetailFloatingHeaderListener listener) {
        mListener = listener;
    }

    public interface DetailFloatingHeaderListener {
        void onClickFilter();

        void onClickLocation();

        void onClickGrid();
    }
}
