/*
 * Shows a city header as a RelativeLayout in one of two modes: a compact header with a horizontal
 * list over the shared DetailGridAdapter, or a full view with a 3-column grid, its own title bar,
 * a darkening gradient and a horizontal carousel of the city's timeline posts ending in a "show
 * more" tile. The host must call prepareView, which binds the adapter's data, fixes the mode and
 * runs loadedData. loadedData applies everything to the views, and it runs again each time a
 * broadcast with CITY_HEADER_VIEW_RELOAD arrives, until the view is detached. Title and right-icon
 * clicks pass through internal listeners that open or close the dropdown activity and forward
 * events to the host's CityHeaderViewListener. The nested PostsAdapter reads postsResponse
 * straight from the enclosing view.
 */
package com.dallador.zlepseme_cesko.detail.header;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.DotsIndicatorDecoration;
import com.dallador.zlepseme_cesko.classes.TimelineFilter;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.TimelineLayoutManager;
import com.dallador.zlepseme_cesko.detail.detail_dialog.PostDetailDialog;
import com.dallador.zlepseme_cesko.detail_grid.ActivityDetailGrid;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CityHeaderView extends RelativeLayout
{

    /**
     * Starts as an empty CityGrid rather than null, so a reload broadcast that arrives before
     * prepareView still has an object to read; prepareView replaces it with the shared adapter's
     * data.
     */
    private          CityGrid                      data                                   = new CityGrid();
    private          RecyclerView                  mViewPager;
    private          RecyclerView                  postsRecyclerView;
    private          boolean                       isHeader                               = false;
    private          ImageView                     cityLandscapeIV;
    private          CitySelectView                citySelectView;
    private          ProgressBar                   landscapeProgressBar;
    /**
     * Static, so one value is seen by every header instance; getRightIcon checks it before
     * anything else.
     */
    public           static boolean                isBrowsingCity                         = false;
    private          String                        storedBackgroundImageUrl;
    private          CityHeaderViewListener        mListener;
    private          ActivityCitySelectedDropdown.ActivityCitySelectedDropdownListener mCitySelectedDropdownListener;
    private          CitySelectView.CitySelectViewListener     mCitySelectViewListener;
    private          Context                       mContext;
    private          BroadcastReceiver             mReloadDataReceiver;
    /**
     * Any intent with this action re-runs loadedData on every header whose receiver is still
     * registered.
     */
    public static    String                        CITY_HEADER_VIEW_RELOAD                = "city_header_view_reload";
    /**
     * Null until a timeline request returns a body, and set back to null at the start of each
     * full-mode loadedData pass; PostsAdapter derives its item count and view types from it.
     */
    private TimelineResponse postsResponse                                                = null;

    public CityHeaderView( Context context )
    {
        super( context);
        init( context, null );
    }

    public CityHeaderView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init( context, attrs );
    }

    public CityHeaderView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init( context, attrs );
    }

    /**
     * Runs from every constructor, before prepareView, so isHeader is still its default false
     * here.
     */
    private void init( Context context, AttributeSet set )
    {
        // The layout is inflated into this view, so the findViewById lookups below resolve its
        // children.
        inflate( context, R.layout.item_city_header, this );
        cityLandscapeIV = findViewById( R.id.city_landscape_image_view );
        citySelectView = findViewById( R.id.city_select );
        landscapeProgressBar = findViewById( R.id.city_landscape_progress_bar );
        mViewPager = findViewById( R.id.pager );
        postsRecyclerView = findViewById( R.id.postsRecyclerView );
        mContext = context;

        // Only the grid button is wired here; setViewPagerLayout hides it again in full mode.
        findViewById( R.id.btn_grid ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if ( mContext != null )
                {
                    mContext.startActivity( new Intent( mContext, ActivityDetailGrid.class ) );
                }
            }
        } );
        setListeners();

        // Registered in init only; onDetachedFromWindow unregisters it, after which reattaching
        // the view does not restore reload handling.
        mReloadDataReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                loadedData();
            }
        };

        // From API 33 the overload taking an export flag is used; older releases only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver( mReloadDataReceiver, new IntentFilter( CITY_HEADER_VIEW_RELOAD ), Context.RECEIVER_EXPORTED );
        } else {
            context.registerReceiver( mReloadDataReceiver, new IntentFilter( CITY_HEADER_VIEW_RELOAD ) );
        }

        // Always true at this point, because isHeader is only set later by prepareView, so the
        // carousel is configured for every instance even when it is later hidden in header mode.
        if ( !isHeader )
        {
            // set up posts recycler view
            int dotsWidth = UtilRes.dpToPxInt( 5, null);
            // The values are 5dp dots, a 15dp indicator strip (dot plus 10dp) and spacing of four
            // dot widths, which is 20dp.
            int indicatorHeight = dotsWidth + UtilRes.dpToPxInt( 10, null);
            int indicatorItemPadding = dotsWidth * 4;
            DotsIndicatorDecoration decoration = new DotsIndicatorDecoration(dotsWidth, indicatorItemPadding, indicatorHeight, 1, Color.parseColor( "#80FFFFFF" ), Color.WHITE );
            postsRecyclerView.addItemDecoration(decoration);

            PagerSnapHelper snapHelper = new PagerSnapHelper()
            {
                // The "show more" tile sits at adapter position getCount() because posts fill 0 to
                // count-1, so with 3 posts the tile is position 3 and, once fully visible, becomes
                // the snap target instead of the default choice.
                @Override
                public View findSnapView(RecyclerView.LayoutManager layoutManager)
                {
                    // snap to the trailing "show more" item once it is fully visible
                    int pos = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
                    if (postsResponse != null && postsResponse.getCount() == pos) {
                        return layoutManager.getChildAt(pos);
                    }
                    return super.findSnapView(layoutManager);
                }
            };
            snapHelper.attachToRecyclerView( postsRecyclerView );
            // Nested scrolling is disabled so horizontal swipes in the carousel are not passed on
            // to an enclosing scrolling parent.
            postsRecyclerView.setNestedScrollingEnabled( false );
            postsRecyclerView.setLayoutManager( new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false) );
            postsRecyclerView.setHasFixedSize( true );
            // The adapter is created before any posts exist, so at first it reports one item, the
            // "show more" tile.
            postsRecyclerView.setAdapter( new PostsAdapter( this ) );
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The receiver was registered on mContext, so it is unregistered there too; the null
        // assignment stops a second unregister call on a later detach.
        super.onDetachedFromWindow();

        if ( mReloadDataReceiver != null )
        {
            mContext.unregisterReceiver( mReloadDataReceiver );
            mReloadDataReceiver = null;
        }
    }

    /**
     * Convenience overload that leaves nested scrolling of the grid list enabled.
     */
    public void prepareView( boolean isHeader, CityHeaderViewListener listener )
    {
        this.prepareView( isHeader, listener, true );
    }

    /**
     * data and isHeader must be set before loadedData, since it reads both to choose the layout
     * manager and the visible parts. Each call adds another scroll listener.
     */
    public void prepareView( boolean isHeader, CityHeaderViewListener listener, boolean isNestedScrollingEnabled )
    {
        mListener = listener;
        this.data  = DetailGridAdapter.sharedInstance().data;
        this.isHeader = isHeader;
        this.getViewPager().setNestedScrollingEnabled( isNestedScrollingEnabled );
        this.getViewPager().setAdapter( DetailGridAdapter.sharedInstance() );

        // When scrolling stops, the edge gradient is shown only while the list can still scroll
        // horizontally in the direction passed.
        this.getViewPager().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                CityHeaderView.this.findViewById(R.id.gradient_layout)
                        .setVisibility(recyclerView.canScrollHorizontally(View.SCROLL_AXIS_HORIZONTAL) ? VISIBLE : GONE);
            }
        });

        loadedData();

        ImageView cityHeaderSearchButtonIcon = this.findViewById(R.id.grid_iv);
        UtilRes.setImageTint(cityHeaderSearchButtonIcon, AccountConfigManager.sharedManager().getCityHeaderElementColor());

        // Hides the grid button block when the data asks for the private-account look.
        this.findViewById(R.id.grid_Ll).setVisibility(this.data.isPrivateAccountVisualRequired() ? GONE : VISIBLE);

        // The custom title bar buttons use the same listener as CitySelectView, so both header
        // styles open the same dropdown and settings actions.
        this.findViewById(R.id.customHeaderSearchButton).setOnClickListener(view -> {
            if (this.mCitySelectViewListener != null) {
                this.mCitySelectViewListener.onClickCityTitleLogo();
            }
        });

        this.findViewById(R.id.customHeaderSettingsButton).setOnClickListener(view -> {
            if (this.mCitySelectViewListener != null) {
                this.mCitySelectViewListener.onClickRightIcon();
            }
        });
    }

    /**
     * Called both from prepareView and from the reload receiver; each step re-applies state, so
     * repeated calls are expected.
     */
    private void loadedData()
    {
        // Creates the layout manager only once; later calls just refresh the grid span count.
        setViewPagerLayout( isHeader );
        setCityBackground();

        citySelectView.prepareView( data.getTitleSubtitleLogo(), getRightIcon(), true, mCitySelectViewListener );
        // INVISIBLE rather than GONE keeps the hidden header's space in the layout, so switching
        // modes does not move the views around it.
        citySelectView.setVisibility(isHeader ? VISIBLE : INVISIBLE );
        findViewById( R.id.customHeaderView ).setVisibility(isHeader ? INVISIBLE : VISIBLE );
        if (!isHeader) {
            ImageView customHeaderSearchButtonIcon = findViewById(R.id.customHeaderSearchButtonIv);
            UtilRes.setImageTint(customHeaderSearchButtonIcon, AccountConfigManager.sharedManager().getCityHeaderElementColor());

            ImageView customHeaderSettingsButtonIcon = findViewById(R.id.customHeaderSettingsButtonIv);
            UtilRes.setImageTint(customHeaderSettingsButtonIcon, AccountConfigManager.sharedManager().getCityHeaderElementColor());
            // The context must be an Activity for this cast; the logo is not loaded once that
            // activity is finishing or when there is no logo URL.
            if (!((Activity) mContext).isFinishing() && this.data.getTitleSubtitleLogo() != null && this.data.getTitleSubtitleLogo().logo != null) {
                Glide.with(mContext)
                        .load(this.data.getTitleSubtitleLogo().logo)
                        .fitCenter()
                        .skipMemoryCache(true)
                        .diskCacheStrategy( DiskCacheStrategy.SOURCE)
                        .into((ImageView) findViewById(R.id.customHeaderIV));
            }

            // Get background gradient
            Drawable gradient = getBackgroundGradient();
            // Below API 29 getBackgroundGradient returns null, so this clears the background while
            // the view still becomes visible.
            this.findViewById(R.id.city_landscape_image_gradient).setBackground(gradient);
            this.findViewById(R.id.city_landscape_image_gradient).setVisibility(VISIBLE);

            // Prepare and set title
            this.findViewById(R.id.postsView).setVisibility(VISIBLE);

            ((TextView) this.findViewById(R.id.postsViewTextView)).setText(this.data.getTitleSubtitleLogo() != null ? this.data.getTitleSubtitleLogo().title : null);

            // Clearing the old posts and notifying first makes the carousel drop to only the "show
            // more" tile while the new request is in flight.
            postsResponse = null;
            postsRecyclerView.getAdapter().notifyDataSetChanged();
            // Without a city id no posts are requested and the carousel keeps only the tile.
            if (data != null && data.id != null) {
                ArrayList<String> types = new ArrayList<>();
                // Every known filter type is requested, so the carousel is not narrowed by type.
                for (TimelineFilter filter : TimelineFilter.allFilters()) {
                    types.add(filter.type.name);
                }

                ArrayList<Integer> cityIds = new ArrayList<>();
                cityIds.add(data.id);

                ManagerTimeline.getInstance().loadTimelinePosts(types, cityIds, new ArrayList<Integer>(), false, null, 1, 3, new Callback<TimelineResponse>() {
                    @Override
                    public void onResponse(Call<TimelineResponse> call, Response<TimelineResponse> response) {
                        // body() is null for an unsuccessful HTTP response, which again leaves
                        // only the tile; a network failure in onFailure leaves postsResponse null
                        // in the same way.
                        postsResponse = response.body();
                        if (postsRecyclerView != null && postsRecyclerView.getAdapter() != null)
                            postsRecyclerView.getAdapter().notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<TimelineResponse> call, Throwable t) {
                    }
                });
            }
        } else {
            // Header mode hides the carousel and removes the gradient entirely.
            this.findViewById(R.id.postsView).setVisibility(GONE);
            this.findViewById(R.id.city_landscape_image_gradient).setBackground(null);
            this.findViewById(R.id.city_landscape_image_gradient).setVisibility(GONE);
        }

        RelativeLayout layout = findViewById( R.id.city_landscape_image );
        LayoutParams params = (LayoutParams) layout.getLayoutParams();
        // The landscape area is 120dp tall in header mode and 200dp in full mode.
        params.height = UtilRes.dpToPxInt( (isHeader ? 120 : 200), null );
        layout.setLayoutParams( params );

    }

    /**
     * Builds a top-to-bottom fade from fully transparent black to black with alpha 76 of 255,
     * about 30 percent, or returns null below API 29.
     */
    private Drawable getBackgroundGradient()
    {
        int[] colors = new int[2];
        colors[0] = ColorUtils.setAlphaComponent(Color.BLACK, 0);
        colors[1] = ColorUtils.setAlphaComponent(Color.BLACK, 76);
        GradientDrawable gradient = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        }
        return gradient;
    }

    /**
     * The first call fixes which kind of layout manager the list gets. Header mode registers the
     * list as the shared adapter's headerRecyclerView. Full mode registers it as gridRecyclerView,
     * pins the grid button block to the bottom and hides btn_grid. Later calls in full mode expect
     * the existing manager to be a GridLayoutManager.
     */
    private void setViewPagerLayout( boolean isHeader )
    {
        if ( getViewPager().getLayoutManager() == null )
        {
            LinearLayoutManager layoutManager = null;
            if ( isHeader )
            {
                DetailGridAdapter.sharedInstance().headerRecyclerView = getViewPager();
                layoutManager = new TimelineLayoutManager( mContext, RecyclerView.HORIZONTAL, false );
            }
            else
            {
                LinearLayout gridLayout = findViewById( R.id.grid_Ll );
                RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) gridLayout.getLayoutParams();
                gridParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );
                gridLayout.setLayoutParams( gridParams );

                layoutManager = new GridLayoutManager( mContext, getGridColumnsCount() );
                DetailGridAdapter.sharedInstance().gridRecyclerView = getViewPager();
                findViewById( R.id.btn_grid ).setVisibility( GONE );
            }
            getViewPager().setLayoutManager( layoutManager );
        }
        else if ( !isHeader )
        {
            GridLayoutManager layoutManager = (GridLayoutManager) getViewPager().getLayoutManager();
            // The span count is reapplied on each reload, and requestLayout makes the new count
            // take effect.
            layoutManager.setSpanCount( getGridColumnsCount() );
            layoutManager.requestLayout();
        }
    }

    /**
     * The browsing flag wins over the city id checks, and currentCity must be non-null whenever
     * that flag is false.
     */
    private int getRightIcon()
    {
        MRCitySettings city = ManagerDetail.getInstance().currentCity;
        if ( isBrowsingCity ){
            return com.dallador.zlepseme_cesko.R.drawable.ic_plus_green_rounded;
        } else if ( city.getCityId() == -200 || city.getCityId() == -2 ){
            // special city ids get the search icon instead of settings
            return R.drawable.ic_search_blue;
        } else {
            return com.dallador.zlepseme_cesko.R.drawable.ic_settings_fill_blue;
        }
    }

    private void setCityBackground()
    {
        // The spinner is hidden first, so it stays hidden when the URL is unchanged or absent.
        this.landscapeProgressBar.setVisibility(GONE);

        String cityBackgroungURL = this.data.getBackgroundImage();
        if ( cityBackgroungURL != null )
        {
            // When the URL matches the last one requested, the method returns without a new
            // request, so repeated reload broadcasts do not reload or flash the image.
            if (storedBackgroundImageUrl != null && storedBackgroundImageUrl.equals(cityBackgroungURL)) {
                return;
            }
            storedBackgroundImageUrl = cityBackgroungURL;
            landscapeProgressBar.setVisibility(VISIBLE);
            // The application context ties the Glide request to the app lifecycle rather than to
            // this view's activity.
            Glide.with( ApplicationMobileRadio.appContext )
                    .load( storedBackgroundImageUrl )
                    .fitCenter()
                    .skipMemoryCache(true)
                    .diskCacheStrategy( DiskCacheStrategy.SOURCE)
                    .listener( new RequestListener<String, GlideDrawable>()
                    {
                        @Override
                        public boolean onResourceReady( GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource )
                        {
                            landscapeProgressBar.setVisibility(GONE);
                            // Returning false lets Glide put the image into the target itself; the
                            // listener only hides the spinner.
                            return false;
                        }

                        @Override
                        public boolean onException( Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource )
                        {
                            return false;
                        }
                    } )
                    .into( cityLandscapeIV );
        }
        else
        {
            // Forgetting the stored URL makes the next non-null URL load even if it equals an
            // earlier one.
            storedBackgroundImageUrl = null;
            this.cityLandscapeIV.setImageDrawable( LocaleHelper.getDrawable(R.drawable.default_header_landscape) );
        }
    }

    private void setListeners()
    {
        // Both listeners call mListener without a null check, so prepareView must have supplied a
        // listener before any click reaches them.
        mCitySelectViewListener = new CitySelectView.CitySelectViewListener() {
            @Override
            public void onClickCityTitleLogo()
            {
                // Acts as a toggle: the dropdown activity is started when none is open and
                // finished when one is.
                if ( ActivityCitySelectedDropdown.mActivity == null )
                {
                    Rect cardRect = new Rect();
                    CityHeaderView.this.findViewById(R.id.city_select).findViewById(R.id.card_view).getGlobalVisibleRect(cardRect);

                    Resources resources = CityHeaderView.this.getResources();
                    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                    int statusBarHeight = 0;
                    if (resourceId > 0) {
                        statusBarHeight = resources.getDimensionPixelSize(resourceId);
                    }

                    // The card position is made relative to the area below the status bar, so a
                    // card top of 300px with a 72px status bar gives 228px. When the framework
                    // dimension is not found, the height stays 0 and no shift is applied.
                    cardRect.top -= statusBarHeight;
                    Intent intent = ActivityCitySelectedDropdown.getActivity(mContext, data.getTitleSubtitleLogo(), getRightIcon(), cardRect.top, mCitySelectViewListener, mCitySelectedDropdownListener);
                    // The intent is handed to the host to start, so the view never starts the
                    // dropdown itself.
                    mListener.onClickedCityTitleLogo(intent);
                }
                else
                {
                    ActivityCitySelectedDropdown.mActivity.finish();
                }
            }

            @Override
            public void onClickRightIcon()
            {
                // Any open dropdown is closed first, then the host is told with null title and
                // logo.
                if ( ActivityCitySelectedDropdown.mActivity != null )
                {
                    ActivityCitySelectedDropdown.mActivity.finish();
                }
                mListener.onClickRightIconInTitle(null, null);
            }
        } ;

        // Passed into the dropdown intent so its clicks come back here and go on to the host
        // listener unchanged.
        mCitySelectedDropdownListener = new ActivityCitySelectedDropdown.ActivityCitySelectedDropdownListener()
        {

            @Override
            public void onClickSearchButton()
            {
                mListener.onClickSearchButton();
            }

            @Override
            public void onClickAdapter( MRCitySettings city )
            {
                mListener.onClickAdapter( city );

            }

            @Override
            public void onClickRightIconOnAdapter( MRCitySettings city )
            {
                mListener.onClickRightIconOnAdapter( city );
            }
        };
    }

    /**
     * Fixed at 3 and used both when the grid manager is created and on each refresh.
     */
    private int getGridColumnsCount()
    {
        return 3;
    }

    /**
     * Despite the name, this returns the RecyclerView that shows the shared DetailGridAdapter.
     */
    public RecyclerView getViewPager()
    {
        return mViewPager;
    }

    /**
     * Implemented by the host to receive the header's click events and the dropdown intent to
     * start.
     */
    public interface CityHeaderViewListener
    {
        void onClickSearchButton();
        void onClickAdapter( MRCitySettings city );
        void onClickRightIconOnAdapter( MRCitySettings city );
        void onClickedCityTitleLogo( Intent intent );
        void onClickRightIconInTitle(String title, String logoURL);
    }

    /**
     * Holds the enclosing header, under the name mContext, to read its postsResponse and its
     * Context. It always reports the posts plus one trailing "show more" tile.
     */
    static class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder>
    {
        private static final int      ITEM_TYPE = 0;
        private static final int      ALL_TYPE = 1;
        private              CityHeaderView mContext;
        /**
         * Item widths are computed when holders are created and shared by all holders of that
         * type, then applied in onBindViewHolder.
         */
        int viewWidth;
        int allViewWidth;

        public PostsAdapter( CityHeaderView context )
        {
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from( context );
            View view = null;
            if ( viewType == ALL_TYPE )
            {
                view = inflater.inflate( R.layout.city_header_all_post_item, parent, false );
                allViewWidth = UtilRes.dpToPxInt(140, null);
            }
            else
            {
                view = inflater.inflate( R.layout.city_header_post_item, parent, false );
                // Each post card is the list's measured width minus 40dp, leaving a 40dp strip in
                // which the next item shows.
                viewWidth = parent.getMeasuredWidth() - UtilRes.dpToPxInt(40, null);
            }

            return new ViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder( ViewHolder viewHolder, final int position)
        {
            // Width is set on the existing params and written back at the end of binding, so
            // recycled holders also get the width of their type.
            ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
            if ( viewHolder.type == ALL_TYPE )
            {
                layoutParams.width = allViewWidth;
                ImageView imageView = viewHolder.itemView.findViewById(R.id.imageView);
                UtilRes.setImageTint(imageView, AccountConfigManager.sharedManager().getCityHeaderElementColor());

                ((TextView) viewHolder.itemView.findViewById(R.id.postTitleTextView)).setText(LocaleHelper.getString(R.string.posts_show_more));

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tile asks the shared grid adapter to show its root item instead of
                        // opening a new screen.
                        DetailGridAdapter.sharedInstance().showRootItem(true);
                    }
                });
            }

            if ( viewHolder.type == ITEM_TYPE )
            {
                layoutParams.width = viewWidth;

                if (mContext.postsResponse != null) {
                    // Relies on getPosts holding at least getCount entries, since positions below
                    // the count come from it.
                    final TimelinePost post = mContext.postsResponse.getPosts().get(position);
                    if (post.getImages() != null && post.getImages().size() > 0) {
                        View itemView = viewHolder.itemView;
                        itemView.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                        // Only the first image of a post is shown; posts without images hide the
                        // image view.
                        Glide.with(this.mContext.mContext)
                                .load(post.getImages().get(0).getPath())
                                .into((ImageView) viewHolder.itemView.findViewById(R.id.imageView));
                    } else {
                        View itemView = viewHolder.itemView;
                        itemView.findViewById(R.id.imageView).setVisibility(View.GONE);
                    }

                    ((TextView) viewHolder.itemView.findViewById(R.id.postTitleTextView)).setText(post.getTitle());
                    ((TextView) viewHolder.itemView.findViewById(R.id.postDateTextView)).setText(post.publishedString(this.mContext.mContext));

                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showPostDetail(post, post.getId());
                        }
                    });
                }
            }
            viewHolder.itemView.setLayoutParams( layoutParams );
        }

        @Override
        public int getItemCount()
        {
            int postsCount = 0;
            if (mContext.postsResponse != null) {
                postsCount = mContext.postsResponse.getCount();
            }
            // With 3 posts this gives 4 items (posts at 0 to 2, tile at 3); with no response it
            // gives 1, the tile alone.
            return postsCount + 1;
        }

        @Override
        public int getItemViewType( int position )
        {
            int type = ALL_TYPE;
            if (mContext.postsResponse != null) {
                int postsCount = mContext.postsResponse.getCount();
                // Positions at or past the count, and every position when the count is 0, get the
                // tile type.
                if (postsCount > 0 && position < postsCount) {
                    type = ITEM_TYPE;
                }
            }
            return type;
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            int type;
            public ViewHolder( View itemView, int type )
            {
                super( itemView );
                this.type = type;
            }
        }

        /**
         * Opens the post detail dialog with the header's Context. Deleting or updating a post does
         * nothing here, and sharing opens a new dialog with only the post id.
         */
        private void showPostDetail(TimelinePost post, int postId) {
            PostDetailDialog dialog = new PostDetailDialog(mContext.mContext);
            dialog.prepareFor(postId, post, null, new PostDetailDialog.PostDetailDialogListener() {
                @Override
                public Context getContext() {
                    return mContext.mContext;
                }

                @Override
                public void onDeletePost() {

                }

                @Override
                public void onSharePost(TimelinePost post) {
                    showPostDetail(null, post.getId());
                }

                @Override
                public void postWasUpdated() {

                }

                @Override
                public String getDialogTitle() {
                    return null;
                }
            });
            dialog.show();
        }
    }

}
