/*
 * One shared adapter feeds two RecyclerViews, a horizontal header strip and a grid, from the same
 * CityGrid item list. reloadCityDetail sends a city-detail request and a grid-item request and
 * clears the current data in between; CityDetailLoadRunnable waits for both replies before it
 * refreshes the views and selects an item. Taps on items go through handleClick, which opens the
 * device browser, starts an activity, or passes the item to registered listeners. Listeners are
 * filtered by the marker interface they implement. Failed loads retry after a growing delay, or
 * wait for connectivity through a broadcast receiver. mContext comes from the first setContext
 * call and is used by clicks, toasts, broadcasts and retries.
 */
package com.dallador.zlepseme_cesko.detail_grid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityDetailBase;
import com.dallador.zlepseme_cesko.ActivityHamburgerMenu;
import com.dallador.zlepseme_cesko.ActivityTimelineDetail;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.Municipality.Contacts.MunicipalityContactsTabsActivity;
import com.dallador.zlepseme_cesko.Municipality.Info.MunicipalityInfoTabsActivity;
import com.dallador.zlepseme_cesko.Municipality.MunicipalityCalendarActivity;
import com.dallador.zlepseme_cesko.Municipality.MunicipalityLifeSituationsActivity;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.Font.MyriadPro;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.header.CityHeaderView;
import com.dallador.zlepseme_cesko.listeners.CityDetailLoadedListener;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.report.ActivityAccountPhotoreport;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.net.ConnectionStateReceiver;
import com.dallador.zlepseme_cesko.util.net.UtilNet;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DetailGridAdapter extends RecyclerView.Adapter<DetailGridAdapter.ViewHolder> {

    /**
     * Singleton returned by sharedInstance; ConnectionReceiverCityDetail and the issue-management
     * branch of handleClick reach the adapter through it.
     */
    private static DetailGridAdapter _instance;
    /**
     * Values stored in ViewHolder.parent. GRID_RECYCLER_HEADER marks grid position 0 when a GRID
     * listener supplied its own header view instead of the inflated cell.
     */
    private final int HEADER_RECYCLER = 0;
    private final int GRID_RECYCLER = 1;
    private final int GRID_RECYCLER_HEADER = 2;
    private final List<DetailGridAdapterBaseListener> mListeners;
    private Context mContext;
    /**
     * Set by callers. onCreateViewHolder compares a parent's hashCode with gridRecyclerView to
     * tell the grid apart; any other parent is treated as the header strip.
     */
    public RecyclerView headerRecyclerView = null;
    public RecyclerView gridRecyclerView = null;
    public CityGrid data = new CityGrid();
    /**
     * True while the selected item shows something other than the timeline; resetGridData sets it
     * back to false.
     */
    public boolean isResidentForItemDifferentTheTimeline = false;
    /**
     * Link or type string to select after the next successful load; it is cleared as soon as that
     * load finishes, whether or not an item matched.
     */
    public String selectOnceAsRoot = null;
    /**
     * HTML page used for each item icon: {svg-tag} is replaced by the item's SVG markup, and the
     * styles stretch the SVG over the whole WebView with scrolling hidden.
     */
    public static final String ICON_HTML = "<!DOCTYPE html><html><head>" +
            "    <style>" +
            "        html, body {margin: 0; height: 100%; overflow: hidden}" +
            "        svg {" +
            "            width: 100% !important;" +
            "            height: 100% !important;" +
            "        }" +
            "    </style>" +
            "<meta name=\"viewport\" content=\"width=device-width,height=device-height, " +
            "initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
            "</head>" +
            "<body>" +
            "    {svg-tag}" +
            "</body></html>";
    /**
     * Position highlighted in the header strip; it starts at 0, the root item.
     */
    private int selectedIndex = 0;
    /**
     * Receiver registered while offline; reLoadDetail unregisters the previous one before it
     * registers another, so at most one is held.
     */
    private ConnectionStateReceiver connectionStateReceiver;

    public DetailGridAdapter() {
        mListeners = new ArrayList<>();
    }

    /**
     * Creates the adapter on the first call; every later call returns that same object.
     */
    public static DetailGridAdapter sharedInstance() {
        if (_instance == null) {
            _instance = new DetailGridAdapter();
        }
        return _instance;
    }

    /**
     * Ignores null and already registered listeners, so a listener never receives the same event
     * twice.
     */
    public void setListener(DetailGridAdapterBaseListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListenerFromList(DetailGridAdapterBaseListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    private void listenerActionByType(ListenerActionType type, ListenerActionType.ListenerAction action) {
        for (DetailGridAdapterBaseListener listener : listenerActionByType(type)) {
            action.action(listener);
        }
    }

    /**
     * Returns the first listener of the given type, or null when none matches; onCreateViewHolder
     * uses it to get the grid header view.
     */
    private DetailGridAdapterBaseListener firstListenerActionByType(ListenerActionType type) {
        for (DetailGridAdapterBaseListener listener : listenerActionByType(type)) {
            return listener;
        }
        return null;
    }

    /**
     * TIMELINE keeps TimelineDetailGridAdapterListener implementers and GRID keeps
     * GridDetailGridAdapterListener implementers. ALL returns mListeners itself rather than a
     * copy, so a listener that implements neither marker interface is reached only through ALL.
     */
    private List<DetailGridAdapterBaseListener> listenerActionByType(ListenerActionType type) {
        List<DetailGridAdapterBaseListener> tmpListeners = new ArrayList<>();
        if (!type.equals(ListenerActionType.ALL)) {
            for (DetailGridAdapterBaseListener listener : mListeners) {
                if (type.equals(ListenerActionType.TIMELINE) && listener instanceof TimelineDetailGridAdapterListener) {
                    tmpListeners.add(listener);
                } else if (type.equals(ListenerActionType.GRID) && listener instanceof GridDetailGridAdapterListener) {
                    tmpListeners.add(listener);
                }
            }
        } else {
            tmpListeners = mListeners;
        }

        return tmpListeners;
    }

    /**
     * Returns the adapter to its empty state: selection back to 0, flag cleared, items dropped and
     * both lists scheduled for a refresh. Every listener then gets cleanedContent.
     */
    private void resetGridData() {
        selectedIndex = 0;
        isResidentForItemDifferentTheTimeline = false;
        data.clearData(false);
        reloadRecyclerViews();

        listenerActionByType(ListenerActionType.ALL, new ListenerActionType.ListenerAction() {
            @Override
            public void action(DetailGridAdapterBaseListener listener) {
                listener.cleanedContent();
            }
        });
    }

    /**
     * Each refresh is posted to its view's queue rather than run immediately. Clearing the
     * recycled-view pool makes the recycler build new holders through onCreateViewHolder instead
     * of reusing cached ones, so the parent type and the grid header view are chosen again.
     */
    private void reloadRecyclerViews() {
        if (headerRecyclerView != null && headerRecyclerView.getAdapter() != null)
            headerRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    headerRecyclerView.getRecycledViewPool().clear();
                    headerRecyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        if (gridRecyclerView != null && gridRecyclerView.getAdapter() != null)
            gridRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    gridRecyclerView.getRecycledViewPool().clear();
                    gridRecyclerView.getAdapter().notifyDataSetChanged();
                }
            });
    }

    /**
     * Gives every cell a height of 120dp. Header cells get a fixed width of 90dp. Grid cells keep
     * their width, which is the view's current width when no params exist, and get 8dp margins
     * around the icon.
     */
    private void setLayout(ViewHolder viewHolder) {
        boolean isHeaderRecycler = (viewHolder.parent == HEADER_RECYCLER);
        setMargin(isHeaderRecycler, viewHolder.itemView.findViewById(R.id.cardView));

        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
        int itemViewHeight = UtilRes.dpToPxInt(120, null);
        int itemViewWidth = viewHolder.itemView.getWidth();
        if (layoutParams == null) {
            layoutParams = new RecyclerView.LayoutParams(itemViewWidth, itemViewHeight);
        }
        if (isHeaderRecycler) {
            layoutParams.width = UtilRes.dpToPxInt(90, null);
        } else {
            setWebViewLayoutForGrid(viewHolder);
        }
        layoutParams.height = itemViewHeight;
        viewHolder.itemView.setLayoutParams(layoutParams);
    }

    /**
     * Header cards keep their top, right and bottom margins. Grid cards get zero margins except a
     * bottom margin of -2dp. The left margin is 0 in both cases.
     */
    private void setMargin(boolean isHeaderRecycler, View cardView) {
        ViewGroup.MarginLayoutParams cardViewLayoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        int cardCiewHeight = cardView.getHeight();
        int cardViewWidth = cardView.getWidth();

        if (cardViewLayoutParams == null) {
            cardViewLayoutParams = new RecyclerView.LayoutParams(cardViewWidth, cardCiewHeight);
        }
        int marginTop = isHeaderRecycler ? cardViewLayoutParams.topMargin : 0;
        int marginRight = isHeaderRecycler ? cardViewLayoutParams.rightMargin : 0;
        int marginLeft = 0;
        int marginBottom = isHeaderRecycler ? cardViewLayoutParams.bottomMargin : UtilRes.dpToPxInt(-2f, null);

        cardViewLayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
    }

    /**
     * Puts an 8dp margin on all four sides of the icon WebView and reapplies the params so the
     * change takes effect.
     */
    private void setWebViewLayoutForGrid(ViewHolder viewHolder) {
        WebView webView = viewHolder.itemView.findViewById(R.id.webView);

        ViewGroup.MarginLayoutParams webViewLayoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        int webViewWidth = webView.getWidth();
        int webViewHeight = webView.getHeight();

        if (webViewLayoutParams == null) {
            webViewLayoutParams = new ViewGroup.MarginLayoutParams(webViewWidth, webViewHeight);
        }

        int margin = UtilRes.dpToPxInt(8, null);
        webViewLayoutParams.setMargins(margin, margin, margin, margin);
        webView.setLayoutParams(webViewLayoutParams);
    }

    /**
     * Does nothing when the index is unchanged. Otherwise both the old and the new header
     * positions are rebound so their highlight is redrawn. The field is updated after the notify
     * calls; the rebinds only run on the next layout pass, when selectedIndex already holds the
     * new value.
     */
    private void updateSelected(int selectedIndexMew) {
        if (this.selectedIndex == selectedIndexMew)
            return;
        if (headerRecyclerView != null && headerRecyclerView.getAdapter() != null) {
            headerRecyclerView.getAdapter().notifyItemChanged(selectedIndex); // Old deselected
            headerRecyclerView.getAdapter().notifyItemChanged(selectedIndexMew); // New selected
            headerRecyclerView.scrollToPosition(selectedIndexMew);
        }
        this.selectedIndex = selectedIndexMew;
    }

    public void showRootItem() {
        showRootItem(false);
    }

    /**
     * Selects item 0 when items exist. showRelatedTimeline is passed as true, so the click is not
     * ignored when item 0 is already selected.
     */
    public void showRootItem(boolean isGridClick) {
        if (data != null && data.items != null && data.items.size() > 0) {
            handleClick(isGridClick, 0, true);
        }
    }

    /**
     * Inflates item_detail_grid for every cell except grid position 0 (view type 0). For that
     * position, a non-null header view from the first GRID listener is used instead, and its
     * holder is marked GRID_RECYCLER_HEADER.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View headerView = null;
        int parentType = (gridRecyclerView != null && parent.hashCode() == gridRecyclerView.hashCode())
                ? GRID_RECYCLER : HEADER_RECYCLER;
        if (parentType == GRID_RECYCLER && viewType == 0) {
            DetailGridAdapterBaseListener firstListener = firstListenerActionByType(ListenerActionType.GRID);
            headerView = firstListener != null ? firstListener.getHeaderView() : null;
            if (headerView != null) {
                parentType = GRID_RECYCLER_HEADER;
            }
        }
        if (headerView == null) {
            headerView = layoutInflater.inflate(R.layout.item_detail_grid, parent, false);
        }
        return new ViewHolder(headerView, parentType, viewType);
    }

    /**
     * Both a tap on the card and a finger lifted from the icon WebView call handleClick.
     * isGridRecycler is passed both as the grid flag and as showRelatedTimeline, so a grid tap on
     * the selected item still goes through, while a header tap on the selected item is ignored.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        CityGrid.CityGridItem model = data.items.get(position);
        final boolean isGridRecycler = viewHolder.parent == GRID_RECYCLER;

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleClick(isGridRecycler, position, isGridRecycler);
            }
        });
        setLayout(viewHolder);

        TextView content = viewHolder.itemView.findViewById(R.id.tv_content);
        content.setText(model.getTitle(false));
        // Header cells use regular MyriadPro at 18sp; grid cells keep the layout's font.
        if (!isGridRecycler) {
            ((TextView) viewHolder.itemView.findViewById(R.id.tv_content)).setTypeface(MyriadPro.Font.regular.getTypeFace(mContext));
            ((TextView) viewHolder.itemView.findViewById(R.id.tv_content)).setTextSize(18);
        }
        // Only the header strip shows a highlight; grid cells are always drawn unselected.
        boolean isSelectedItem = (selectedIndex == position && viewHolder.parent == HEADER_RECYCLER);
        viewHolder.setViewHolderHighlight(isSelectedItem);

        String svgTag = model.icon.data.svg;
        // A non-null result from SvgIcon.getMnichovoHradisteIcon replaces the item's own SVG.
        String mnichovoHradistTag = SvgIcon.getMnichovoHradisteIcon(svgTag);
        svgTag = mnichovoHradistTag != null ? mnichovoHradistTag : svgTag;
        // This local variable shadows the data field for the rest of the method.
        String data = ICON_HTML.replace("{svg-tag}", svgTag);

        WebView webViewIcon = viewHolder.itemView.findViewById(R.id.webView);
        webViewIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handleClick(isGridRecycler, position, isGridRecycler);
                }
                // Returning false leaves the event to the WebView's own handling; the click is
                // triggered on every ACTION_UP.
                return false;
            }
        });
        webViewIcon.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        webViewIcon.setBackgroundColor(Color.TRANSPARENT);
        webViewIcon.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        // The icon stays hidden until onPageFinished makes it visible, so the page is not shown
        // while it is still loading.
        webViewIcon.setVisibility(View.INVISIBLE);

        webViewIcon.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String urlx) {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Both recyclers read this same list, so the header strip and the grid always have the
        // same number of cells.
        return (data.items.size());
    }

    /**
     * Ignores an empty list, an out-of-range position, and a repeated click on the selected item
     * unless showRelatedTimeline is set. For example, with selectedIndex 2, a header click on 2
     * (showRelatedTimeline false) returns here, while a grid click on 2 continues.
     */
    private void handleClick(boolean isGridRecycler, final int position, final boolean showRelatedTimeline) {

        if (data.items.isEmpty()
                || data.items.size() <= position
                || selectedIndex == position && !showRelatedTimeline
                || position < 0
                || position >= data.items.toArray().length) {
            return;
        }

        CityGrid.CityGridItem cityGridItem = data.items.get(position);

        // Browser-type items open the device browser and stop here.
        if (!shouldHandleClick(cityGridItem))
            return;

        // Posts pages and links that are not "__in-app" start the detail activity and are then
        // handled again as header clicks, which updates the selection and the listeners.
        // Web-in-app items only notify GRID listeners and leave the selection unchanged. Only
        // "__in-app" grid items fall through.
        if (isGridRecycler) {

            if (cityGridItem.isPostsPage()) {
                ActivityDetailBase.startDetail(mContext);
                handleClick(false, position, showRelatedTimeline);
                return;
            }

            if (cityGridItem.isWebInAppType()) {
                listenerActionByType(ListenerActionType.GRID, listener -> listener.changeTimeline(cityGridItem));
                return;
            }


            if (!cityGridItem.linkType.contains("__in-app")) {
                ActivityDetailBase.startDetail(mContext);
                handleClick(false, position, showRelatedTimeline);
                return;
            }
        }

        if (isGridRecycler && !cityGridItem.linkType.contains("__in-app")) {
            ActivityDetailBase.startDetail(mContext);
            handleClick(false, position, showRelatedTimeline);
            return;
        }

        // Maps fixed link strings to municipality activities; an unrecognised link does nothing.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
        if (cityGridItem.linkType.contains("__in-app")) {

            Intent intent = null;
            if (cityGridItem.link.equals("mnichovo_hradiste.info_tab")) {
                intent = new Intent(mContext, MunicipalityInfoTabsActivity.class);

            } else if (cityGridItem.link.equals("mnichovo_hradiste.calendar")) {
                intent = new Intent(mContext, MunicipalityCalendarActivity.class);
            } else if (cityGridItem.link.equals("life_situation")) {
                intent = new Intent(mContext, MunicipalityLifeSituationsActivity.class);
            } else if (cityGridItem.link.equals("mnichovo_hradiste.contacts_tab")) {
                intent = new Intent(mContext, MunicipalityContactsTabsActivity.class);
            }

            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        } else if (cityGridItem.isTimelineType() || cityGridItem.isWebInAppType() || cityGridItem.isIssuesType() || cityGridItem.isIssueManagementType()) {
            // Issue-management items first require that a user action is possible. When the city
            // has the issue module, they open the photo-report list for the account and category
            // and return without changing the selection.
            if (cityGridItem.isIssueManagementType()) {
                if (!ActivityHamburgerMenu.checkUserActionPossible(mContext)) {
                    return;
                }

                if (data.issueModule) {
                    ActivityAccountPhotoreport.openReportsFor(mContext, sharedInstance().data.accountId, sharedInstance().data.title, cityGridItem.categoryId);
                    return;
                }
            }
// Remember whether the selected item shows something other than the timeline
            updateSelected(position);
            isResidentForItemDifferentTheTimeline = !cityGridItem.isTimelineType();

            ListenerActionType.ListenerAction action = listener -> listener.changeTimeline(cityGridItem);

            // Web-in-app items and posts pages (the latter arrive here through the re-entry from a
            // grid click) go only to TIMELINE listeners; every other type goes to all listeners.
            listenerActionByType(cityGridItem.isWebInAppType() || cityGridItem.isPostsPage() ? ListenerActionType.TIMELINE : ListenerActionType.ALL, action);

        } else {
            // Any other type is handed to ActivityTimelineDetail.handleContentClick with the
            // item's link.
            ActivityTimelineDetail.handleContentClick(cityGridItem.link, mContext);
        }
    }

    /**
     * Returns false only for browser-type items with a non-null link, after opening them; a
     * browser-type item with a null link is handled like any other.
     */
    private boolean shouldHandleClick(CityGrid.CityGridItem cityGridItem) {
        if (cityGridItem.link != null && cityGridItem.isBrowserType()) {
            ActivityBase.openDeviceBrowserFor(mContext, cityGridItem.link, true);
            return false;
        }
        return true;
    }

    final int getApiCityId() {
        int mGeneralMunicipalityId = ManagerDetail.getInstance().currentCityId;

        // When no user action is possible, every id except -2 is returned unchanged, including
        // -200. For example, -200 yields the main city's id only when user actions are possible
        // and a main city exists; otherwise it stays -200.
        if (!ActivityHamburgerMenu.checkUserActionPossible(ApplicationMobileRadio.appContext, false) && mGeneralMunicipalityId != -2) {
            return mGeneralMunicipalityId;
        }
        // Special ids: -2 is sent as city 1, -200 as the user's main city
        if (mGeneralMunicipalityId == -2) {
            return 1;
        }
        if (ManagerUser.getInstance().user.mainCity(false) != null && mGeneralMunicipalityId == -200) {
            return ManagerUser.getInstance().user.mainCity(false).getCityId();
        }
        return mGeneralMunicipalityId;
    }

    /**
     * Returns without any request when no current city is set. The detail request is sent, the
     * grid is reset, and then the grid-item request is sent. Each reply sets its own flag on
     * onResponse, and the shared continuation runs only after both flags are set.
     */
    public void reloadCityDetail(final int cycleCount, final CityDetailLoadedListener completion) {
        if (ManagerDetail.getInstance().currentCity == null) {
            return;
        }
        final int api_city_id = getApiCityId();

        // Runs once both replies are in. It refreshes the lists, broadcasts a header reload, then
        // selects an item. The loop does not stop at the first match, so the last item whose link
        // or type equals selectOnceAsRoot wins: matches at 1 and 4 select 4. With no match, the
        // root item is selected.
        final CityDetailLoadRunnable onResponse = new CityDetailLoadRunnable(new Runnable() {
            @Override
            public void run() {
                reloadRecyclerViews();
                mContext.sendBroadcast(new Intent(CityHeaderView.CITY_HEADER_VIEW_RELOAD));

                int selectItemIndex = 0;
                if (selectOnceAsRoot != null) {
                    Integer index = null;
                    if (data.items != null && !data.items.isEmpty()) {
                        for (int position = 0; position < data.items.size(); position++) {
                            CityGrid.CityGridItem gridItem = data.items.get(position);
                            if (selectOnceAsRoot.equals(gridItem.link) || selectOnceAsRoot.equals(gridItem.type)) {
                                index = position;
                            }
                        }
                    }
                    selectOnceAsRoot = null;
                    if (index != null) {
                        selectItemIndex = index;
                        handleClick(false, selectItemIndex, true);
                    } else {
                        showRootItem();
                    }
                } else {
                    showRootItem();
                }
            }
        });
        // Shared by both requests. triedToUpdateData lets only the first failure within one reload
        // schedule a retry, even when both requests fail.
        final Runnable onFailure = new Runnable() {
            private boolean triedToUpdateData = false;

            @Override
            public void run() {
                if (!triedToUpdateData) {
                    triedToUpdateData = true;
                    reLoadDetail(cycleCount);
                }
            }
        };

        // gdprCode is parsed with Integer.valueOf, which throws NumberFormatException for a
        // non-numeric code.
        ApiManager.getInstance().cityDetail(api_city_id, Integer.valueOf(ManagerDetail.getInstance().currentCity.gdprCode), new Callback<CityDetailData>() {
            @Override
            public void onResponse(Call<CityDetailData> call, Response<CityDetailData> response) {
                if (response.body() != null) {
                    CityDetailData.CityDetailResponse data = response.body().data;
                    // DetailGridAdapter.this is needed because the local variable data shadows the
                    // field.
                    DetailGridAdapter.this.data.fillProperties(data);

                    if (completion != null) {
                        completion.onLoaded(response.body());
                    }
                }
                // The flag is set even when the body is null, so the pair still completes with
                // whatever data is present.
                onResponse.loadedDetail = true;
                onResponse.run();
            }

            @Override
            public void onFailure(Call<CityDetailData> call, Throwable t) {
                // Cancelled calls neither show a toast nor retry.
                if (call.isCanceled())
                    return;
                Toast.makeText(mContext, ApplicationMobileRadio.apiError(t, 77), Toast.LENGTH_SHORT).show();
                t.printStackTrace();
                onFailure.run();
            }
        });

        resetGridData();

        // For city id -2, the grid list is requested without a city id, while the detail request
        // used 1.
        boolean withoutCityId = ManagerDetail.getInstance().currentCityId == -2;
        ApiManager.getInstance().detailGridItemList(withoutCityId ? null : Integer.valueOf(api_city_id), new Callback<CityGrid>() {
            @Override
            public void onResponse(Call<CityGrid> call, Response<CityGrid> response) {
                if (response.body() != null) {
                    data.addGridItems(response.body().items, api_city_id);
                }
                onResponse.loadedGridItems = true;
                onResponse.run();

            }

            @Override
            public void onFailure(Call<CityGrid> call, Throwable t) {
                if (call.isCanceled())
                    return;
                Toast.makeText(mContext, ApplicationMobileRadio.apiError(t, 78), Toast.LENGTH_SHORT).show();
                t.printStackTrace();
                onFailure.run();
            }
        });
    }

    /**
     * When connected, retries after cycleCount × 5000 ms with cycleCount + 1; for example,
     * cycleCount 1 waits 5 s and the next failure waits 10 s. When offline, any held receiver is
     * replaced with a new ConnectionReceiverCityDetail, which reloads once the connection returns.
     */
    private void reLoadDetail(final int cycleCount) {
        if (UtilNet.isConnected(mContext)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadCityDetail(cycleCount + 1, null);
                }
            }, cycleCount * 5000);
        } else {
            if (connectionStateReceiver != null) {
                mContext.unregisterReceiver(connectionStateReceiver);
                connectionStateReceiver = null;
            }
            ConnectionReceiverCityDetail connectionReceiverCityDetail = new ConnectionReceiverCityDetail();
            connectionStateReceiver = connectionReceiverCityDetail.register(mContext);
        }
    }

    /**
     * Position 0 gets view type 0, which lets onCreateViewHolder use a listener's header view in
     * the grid; all other positions get type 1.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    public int getSelected() {
        return selectedIndex;
    }

    /**
     * Only the call made while mContext is still null takes effect; later contexts are ignored.
     */
    public void setContext(Context context) {
        if (mContext == null) {
            mContext = context;
        }
    }

    /**
     * changeTimeline receives the chosen item, cleanedContent follows a reset, and getHeaderView
     * may return a view for grid position 0, or null to keep the default cell.
     */
    public interface DetailGridAdapterBaseListener {
        void changeTimeline(CityGrid.CityGridItem items);

        void cleanedContent();

        View getHeaderView();
    }

    enum ListenerActionType {
        TIMELINE, GRID, ALL;

        public interface ListenerAction {
            void action(DetailGridAdapterBaseListener listener);
        }
    }


    /**
     * Marker interface without methods; implementing it puts a listener in the TIMELINE group.
     */
    public interface TimelineDetailGridAdapterListener extends DetailGridAdapterBaseListener {
    }


    /**
     * Marker interface without methods; implementing it puts a listener in the GRID group and
     * makes it a candidate for supplying the grid header view.
     */
    public interface GridDetailGridAdapterListener extends DetailGridAdapterBaseListener {
    }

    /**
     * Runs the wrapped Runnable only once both flags are true. Each reply calls run after setting
     * its flag, so the first call does nothing and the second passes it on.
     */
    private static class CityDetailLoadRunnable implements Runnable {
        public boolean loadedDetail = false;
        public boolean loadedGridItems = false;
        private final Runnable run;

        public CityDetailLoadRunnable(Runnable run) {

            this.run = run;
        }

        @Override
        public void run() {
            if (loadedDetail && loadedGridItems)
                run.run();
        }
    }

    /**
     * parent records which recycler, or grid header, the holder belongs to; onBindViewHolder uses
     * it for layout and highlighting.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        int parent;
        int viewType;

        public ViewHolder(View itemView, int parent, int viewType) {
            super(itemView);
            this.viewType = viewType;
            this.parent = parent;
        }

        /**
         * Selected cells take the card and text colours from AccountConfigManager and show
         * circle_view. Unselected cells are white with #222222 text and the circle hidden but
         * still taking up space.
         */
        void setViewHolderHighlight(boolean selected) {
            int cardColor = selected ? AccountConfigManager.sharedManager().getGridItemColor() : Color.parseColor("#FFFFFF");
            ((CardView) itemView.findViewById(R.id.cardView)).setCardBackgroundColor(cardColor);

            int textColor = selected ? AccountConfigManager.sharedManager().getTextColor() : Color.parseColor("#222222");
            ((TextView) itemView.findViewById(R.id.tv_content)).setTextColor(textColor);

            itemView.findViewById(R.id.circle_view).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static class ConnectionReceiverCityDetail extends ConnectionStateReceiver {

        /**
         * Starts true, so a reload happens only on a change from disconnected to connected. A
         * first report of "connected" does nothing.
         */
        private boolean lastState = true;

        @Override
        public void onStateChange(Context context, Intent intent, boolean state) {
            if (state && !lastState) {
                // Restarts loading through the shared adapter with cycleCount 1, so a later
                // failure retries after 5 s.
                sharedInstance().reloadCityDetail(1, null);
            }
            lastState = state;
        }
    }
}
