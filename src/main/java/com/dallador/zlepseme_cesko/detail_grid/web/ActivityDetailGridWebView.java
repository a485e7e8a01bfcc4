/*
 * Shows one city grid item as a vertical list: an optional breadcrumb strip of visited sub-menus,
 * a row for each child item, and a final web view that loads the current item's link. The activity
 * reads the static item when it creates its adapter. Tapping a child row calls
 * changeTimelineSubmenu, which opens the reports screen or the device browser, or else pushes the
 * child onto the adapter's history and rebinds the list. The strip's back button calls
 * changeTimelineSubmenuBack, which pops that history or finishes the activity. Both classes read
 * and write the adapter's webViewItem and submenuHistory, and prepareTexts takes the title from
 * them.
 */
package com.dallador.zlepseme_cesko.detail_grid.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityDetailBase;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.TimelineDetailAdapter;
import com.dallador.zlepseme_cesko.detail.TimelineLayoutManager;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.report.ActivityAccountPhotoreport;
import com.dallador.zlepseme_cesko.util.UtilRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class ActivityDetailGridWebView extends ActivityDetailBase {

    /**
     * Input for this screen, read in onCreate to build the adapter; finish clears it, and
     * onDestroy clears it in most cases.
     */
    public static CityGrid.CityGridItem item = null;
    
    /**
     * Inflates this screen's layout only after the base version returns true, and passes a false
     * result straight through.
     */
    public boolean setContentView() {
        if (!super.setContentView()) {
            return false;
        }

        setContentView(R.layout.activity_detail_grid_web_view);
        return true;
    }

    private RecyclerView mRecyclerView = null;
    private Adapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean alread_downloaded) {
        super.onCreate(savedInstanceState, alread_downloaded);
        // When the flag is false the list is never set up, so mAdapter stays null and prepareTexts
        // falls back to the static item's title.
        if (!alread_downloaded) return;

        findViewById(R.id.navigation_left_item).setOnClickListener((View v) -> finish());

        mRecyclerView = findViewById(R.id.recyclerView);
        TimelineLayoutManager layoutManager = new TimelineLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // From here on the adapter keeps its own reference to the item, and sub-menu navigation
        // changes only that reference.
        mAdapter = new Adapter(this, item);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing the static field drops the item reference held beyond this activity instance.
        item = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen recreated for a configuration change shows the same item again.
        if (!isChangingConfigurations()) item = null;
    }

    protected void prepareTexts() {
        super.prepareTexts();

        // Before the adapter exists the title comes from the static item; after that it follows
        // webViewItem, which changes as the user moves through sub-menus. A null item gives an
        // empty title.
        if( mAdapter != null ){
            setTextToView(mAdapter.webViewItem!=null?mAdapter.webViewItem.title:"", R.id.navigation_title);
        } else {
            setTextToView(item!=null?item.title:"", R.id.navigation_title);
        }
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
    }

    /**
     * Does nothing when no item is current. Issue-management items with a category open the
     * reports list for the shared grid adapter's account, and browser items with a link open
     * outside this screen. Any other item, including one whose category or link is null, becomes
     * the new current item.
     */
    public void changeTimelineSubmenu(CityGrid.CityGridItem gridItem){
        if( mAdapter.webViewItem==null ) return;
        if( gridItem.isIssueManagementType() && gridItem.categoryId != null ){
            ActivityAccountPhotoreport.openReportsFor(mAdapter.mActivity, DetailGridAdapter.sharedInstance().data.accountId, DetailGridAdapter.sharedInstance().data.title, gridItem.categoryId);
        } else if( gridItem.isBrowserType() && gridItem.link != null ){
            openDeviceBrowserFor(mAdapter.mActivity, gridItem.link, true);
        } else {
            // Pushing onto the history and switching webViewItem together keeps the last history
            // entry equal to the current item, which changeTimelineSubmenuBack relies on.
            mAdapter.submenuHistory.add(gridItem);
            mAdapter.webViewItem = gridItem;
            // A full rebind is used because the number of child rows changes with the new item.
            mAdapter.notifyDataSetChanged();
            prepareTexts();
        }
    }

    /**
     * Pops one level: history [A, B, C] becomes [A, B] and B is shown again. With one entry or
     * none, the history is emptied and the activity finishes.
     */
    public void changeTimelineSubmenuBack(){
        if( mAdapter.submenuHistory.size() > 1 ){
            mAdapter.submenuHistory.remove(mAdapter.submenuHistory.size()-1);
            mAdapter.webViewItem = mAdapter.submenuHistory.get(mAdapter.submenuHistory.size()-1);
            mAdapter.notifyDataSetChanged();
            prepareTexts();
        } else {
            mAdapter.submenuHistory.removeAll(mAdapter.submenuHistory);
            finish();
        }
    }

    /**
     * Holds the list state: the current item, the stack of visited items and whether the
     * breadcrumb row is shown. showHistory is fixed in the constructor, while webViewItem and
     * submenuHistory are changed from the activity.
     */
    static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private ActivityDetailGridWebView mActivity;
        private boolean showHistory = false;
        private ArrayList<CityGrid.CityGridItem> submenuHistory = new ArrayList<>();

        public Adapter(ActivityDetailGridWebView activity, CityGrid.CityGridItem gridItem) {
            super();
            mActivity = activity;
            webViewItem = gridItem;

            // Only an item with at least one child starts the history and turns on the breadcrumb
            // row; an item without children gets only the web view row.
            if( webViewItem != null && webViewItem.items!=null && webViewItem.items.items!=null && !webViewItem.items.items.isEmpty() ){
                showHistory = true;
                submenuHistory.add(webViewItem);
            }
        }

        private CityGrid.CityGridItem webViewItem;

        @Override
        public int getItemViewType(int position) {

            // Positions run breadcrumb, children, web view. With the strip on and three children,
            // 0 is history, 1 to 3 are sub-menu rows and 4 is the web view. With the strip off,
            // every position reports the web view type.
            if( showHistory ){
                if (position == 0) {
                    return TimelineDetailAdapter.SUBMENU_HISTORY_TYPE;
                }

                if( position-1 < (webViewItem!=null&&webViewItem.items!=null&&webViewItem.items.items!=null?webViewItem.items.items.size():0) ){
                    return TimelineDetailAdapter.SUBMENU_TYPE;
                }
            }
            return TimelineDetailAdapter.WEB_VIEW_TYPE;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each type gets its own layout, and the holder records the type so onBindViewHolder
            // can branch on it.
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;

            if (viewType == TimelineDetailAdapter.SUBMENU_HISTORY_TYPE) {
                view = inflater.inflate(R.layout.item_submenu_history_view, parent, false);
                HorizontalScrollView scrollView = view.findViewById(R.id.historyScrollView);
                // the history strip is scrolled programmatically only
                scrollView.setOnTouchListener((v, event) -> true);
                ViewHolder viewHolder = new ViewHolder(view, viewType);
                return viewHolder;
            } else if( viewType==TimelineDetailAdapter.SUBMENU_TYPE ) {
                view = inflater.inflate(R.layout.item_submenu_view, parent, false);
                ViewHolder viewHolder = new ViewHolder(view, viewType);
                return viewHolder;
            } else {
                view = inflater.inflate(R.layout.item_web_view, parent, false);
                ViewHolder viewHolder = new ViewHolder(view, viewType);
                return viewHolder;
            }
        }

        protected class ViewHolder extends RecyclerView.ViewHolder {

            int viewType;
            View view;

            public ViewHolder(@NonNull View itemView, int viewType) {
                super(itemView);
                this.view = itemView;
                this.viewType = viewType;
            }
        }


        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            if( holder.viewType==TimelineDetailAdapter.SUBMENU_HISTORY_TYPE ) {
                LinearLayout linearLayout = holder.itemView.findViewById(R.id.historyLinearLayout);
                // The strip's children are rebuilt on every bind, so the old ones are removed
                // first to avoid duplicates.
                linearLayout.removeAllViews();

                int index = 0;
                Iterator<CityGrid.CityGridItem> historyItr = submenuHistory.iterator();
                while( historyItr.hasNext() ){
                    CityGrid.CityGridItem item = historyItr.next();

                    // One params object is shared by the arrow and the title added for the same
                    // history entry.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = UtilRes.dpToPxInt(10, null);
                    params.gravity = Gravity.CENTER_VERTICAL;

                    // An arrow goes between titles, never before the first: history [A, B] yields
                    // A, arrow, B.
                    if( index > 0 ){
                        ImageView imageView = new ImageView(mActivity);
                        imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.web_view_submenu_history_arrow_right));
                        imageView.setLayoutParams(params);
                        linearLayout.addView(imageView);
                    }

                    TextView textView = new TextView(mActivity);
                    textView.setText(item.title);
                    textView.setTextColor(Color.parseColor("#222222"));
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setTextSize(14);
                    textView.setLayoutParams(params);
                    linearLayout.addView(textView);

                    index++;
                }

                HorizontalScrollView scrollView = holder.itemView.findViewById(R.id.historyScrollView);
                // Posted so the scroll runs after the new children are laid out, leaving the
                // newest entry visible at the right edge.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });

                // The back arrow is tinted with the account's accessory color.
                UtilRes.setImageTint((ImageView) holder.itemView.findViewById(R.id.backImageView), AccountConfigManager.sharedManager().getAdapterAccessoryColor());

                holder.itemView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.changeTimelineSubmenuBack();
                    }
                });
            } else if( holder.viewType==TimelineDetailAdapter.SUBMENU_TYPE ) {
                ((TextView) holder.itemView.findViewById(R.id.titleTextView)).setText(webViewItem.items.items.get(position-1).title);

                // Position minus one skips the breadcrumb row. The child's SVG markup is placed
                // into a page whose styles stretch the svg to fill the web view.
                String svgDoc = "<!DOCTYPE html><html><head>    <style>        html, body {margin: 0; height: 100%; overflow: hidden}        svg {            width: 100% !important;            height: 100% !important;        }    </style><meta name=\"viewport\" content=\"width=device-width,height=device-height, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/></head><body>    {svg-tag}</body></html>".replace("{svg-tag}", webViewItem.items.items.get(position-1).icon.data.svg);
                WebView webView = holder.itemView.findViewById(R.id.webView);
                webView.loadDataWithBaseURL(null, svgDoc, "text/html", "utf-8", null);
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                // The icon stays hidden until onPageFinished makes it visible.
                webView.setVisibility(View.INVISIBLE);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        view.setVisibility(View.VISIBLE);
                    }
                });

                UtilRes.setImageTint((ImageView) holder.itemView.findViewById(R.id.detailImageView), AccountConfigManager.sharedManager().getAdapterAccessoryColor());

                // Captured on each bind so the click handler opens the child bound at this
                // position.
                CityGrid.CityGridItem item = webViewItem.items.items.get(position-1);

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.changeTimelineSubmenu(item);
                    }
                });
            } else if( holder.viewType==TimelineDetailAdapter.WEB_VIEW_TYPE ) {
                // Hidden on each bind and made visible only when loading finishes with progress at
                // 100.
                WebView webView = holder.itemView.findViewById(R.id.web_view);
                webView.setVisibility(View.INVISIBLE);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (webView.getProgress() == 100) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links without the marker webView=1 go to the device browser, and
                        // returning true stops this web view from loading them; marked links load
                        // in place.
                        if( !url.contains("webView=1") ){
                            openDeviceBrowserFor(mActivity, url, true);
                            return true;
                        }
                        return false;
                    }
                });

                // Links on the matching host are loaded with token headers delivered through the
                // callback; if that load throws, the link is loaded again without headers. Other
                // links load without headers, and a null link loads nothing.
                if( webViewItem != null && webViewItem.link != null && isMunipolisHost(webViewItem.link) ){
                    ApiManager.getInstance().getTokenHeader(headers -> {
                        try{
                            webView.loadUrl(webViewItem.link, headers);
                        } catch (Throwable th) {
                            th.printStackTrace();
                            webView.loadUrl(webViewItem.link);
                        }
                    });
                } else if( webViewItem != null && webViewItem.link != null ) {
                    webView.loadUrl(webViewItem.link);
                }
            }

        }

        /**
         * True when the host's second-to-last dot-separated label, compared in lowercase, equals
         * the fixed name. For host a.b.org the labels are a, b and org, and b is compared. A
         * single-label host or a link with no host gives false.
         */
        private static boolean isMunipolisHost(String link) {
            String host = Uri.parse(link).getHost();
            if (host == null) return false;
            String[] labels = host.toLowerCase(Locale.ROOT).split("\\.");
            return labels.length >= 2 && labels[labels.length - 2].equals("munipolis");
        }

        @Override
        public int getItemCount() {
            // Counts one breadcrumb row when the history is non-empty, one row per child of the
            // current item, and one web view row. For example, a history of two entries and three
            // children give 1 + 3 + 1 = 5.
            return (submenuHistory!=null&&submenuHistory.size()>0?1:0)+(webViewItem!=null&&webViewItem.items!=null&&webViewItem.items.items!=null?webViewItem.items.items.size():0)+1;
        }
    }

}
