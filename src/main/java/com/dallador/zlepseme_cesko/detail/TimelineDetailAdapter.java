/*
 * Builds one RecyclerView list for the timeline detail screen out of many row kinds: a shared
 * header, a private-account unlock form, an issue-management card, submenu breadcrumbs and
 * entries, an embedded web page, filter chips, an info and warning box, a "no posts" text, a
 * create-post card and the post cards themselves. getItemViewType and getItemCount work out the
 * row layout from the mode fields (webViewItem, postsPageItem, issueManagementItem), the shared
 * DetailGridAdapter data and the warning flags, and fixPosition maps adapter positions back to
 * indexes in posts, so the three must always agree. onBindViewHolder fills each row. Its click
 * handlers call back into ActivityTimelineDetail or ManagerTimeline and then refresh the list with
 * notifyDataSetChanged. The warning flags are static, so a local broadcast sent by
 * warningDataSetChanged makes each adapter registered for it redraw.
 */
package com.dallador.zlepseme_cesko.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityHamburgerMenu;
import com.dallador.zlepseme_cesko.ActivityNewPost;
import com.dallador.zlepseme_cesko.ActivityNotification;
import com.dallador.zlepseme_cesko.ActivitySettings;
import com.dallador.zlepseme_cesko.ActivityTimelineDetail;
import com.dallador.zlepseme_cesko.ActivityTimelineMessage;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityGrid;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.TimelineFilter;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.detail_dialog.PostDetailDialog;
import com.dallador.zlepseme_cesko.detail.header.CityHeaderView;
import com.dallador.zlepseme_cesko.detail.header.TimelineDetailHeader;
import com.dallador.zlepseme_cesko.detail.post_bottom_dialog.PostBottomDialog;
import com.dallador.zlepseme_cesko.detail_grid.DetailGridAdapter;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostComment;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostFile;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostPoll;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostPollOption;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.menu.ActivityNotificationSettings;
import com.dallador.zlepseme_cesko.report.ActivityAccountPhotoreport;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.listener.OnSwipeTouchListener;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.image.OrientedImageView;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lt.neworld.spanner.Spanner;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Row order, top to bottom: the header always comes first. Then come either the special single
 * rows (private account, issue management) or the mode rows (breadcrumb, submenu entries, web page
 * or create-post card, filter row, info row), then the posts, then the optional bottom pair. Any
 * change to this order must be made in getItemViewType, getItemCount and fixPosition together.
 */
public class TimelineDetailAdapter extends RecyclerView.Adapter<TimelineDetailAdapter.ViewHolder>
{
    /**
     * Owning activity. It supplies loading state, filters, GPS ids and the reload entry points
     * that the row handlers drive.
     */
    private ActivityTimelineDetail mActivity;
    /**
     * May be null. The header is then left unprepared and the private-account authorize button has
     * nothing to notify.
     */
    private CityHeaderView.CityHeaderViewListener mHeaderListener;
    /**
     * Created lazily in onCreateViewHolder and then reused, so every header holder wraps this
     * single view.
     */
    private TimelineDetailHeader mHeaderView;
    /**
     * Backing list for post rows only. Adapter positions reach it through fixPosition, and it is
     * mutated in place by delete and reload callbacks.
     */
    public ArrayList<TimelinePost> posts = new ArrayList<>();
    /**
     * Static, so the flag is shared by all adapter instances. It starts as true, so the info row
     * is counted until closeLoginWarning clears it.
     */
    public static boolean warningLoginRequired = true;
    /**
     * Static, like the login flag. When true it adds the info row and shows the incomplete-profile
     * warning inside it.
     */
    public static boolean warningProfileRequired;
    /**
     * One warning entry per city in this static list. closeCityWarning removes entries by equals,
     * and the info row stays counted while any entry remains.
     */
    public static ArrayList<MRCitySettings> warningCitiesReqired = new ArrayList<>();

    /**
     * View type ids. They are compared with == in onCreateViewHolder and onBindViewHolder through
     * holder.viewType, so each value must stay distinct. The public ones can be read from outside
     * the class.
     */
    private static int HEADER_VIEW_TYPE = 1;
    private static int INFO_TEXT_VIEW_TYPE = 2;
    private static int INFO_VIEW_TYPE = 3;
    private static int POST_VIEW_TYPE = 4;
    public static int WEB_VIEW_TYPE = 5;
    private static int FILTER_TYPE = 6;
    public static int SUBMENU_HISTORY_TYPE = 7;
    public static int SUBMENU_TYPE = 8;
    private static int PRIVATE_ACCOUNT_TYPE = 9;
    private static int ISSUE_MANAGEMENT_TYPE = 10;
    public static int CREATE_POST_TYPE = 11;

    /**
     * Web-page mode selector. When it is non-null and has a link, the rows after the header are
     * breadcrumb, submenu entries and one web page. changeTimelineSubmenu replaces it when the
     * user moves into a submenu.
     */
    public CityGrid.CityGridItem webViewItem;
    /**
     * Current filter group. It decides which chips the filter row shows and which group the filter
     * info box opens, falling back to NEWS when null.
     */
    public TimelineFilter.FilterGroup filterType;
    /**
     * Posts-page mode selector. When non-null, the filter row and info rows are dropped and the
     * breadcrumb, submenu entries and optional create-post card sit before the posts. fixPosition
     * subtracts exactly these rows.
     */
    public CityGrid.CityGridItem postsPageItem;
    /**
     * When non-null, getItemCount returns 2 and every row after the header is the issue-management
     * card, unless private-account mode takes over first.
     */
    public CityGrid.CityGridItem issueManagementItem;
    /**
     * Breadcrumb stack of the submenu items visited. The last element mirrors the current
     * webViewItem or postsPageItem. A non-empty stack adds one breadcrumb row and enables the
     * submenu rows.
     */
    public ArrayList<CityGrid.CityGridItem> submenuHistory = new ArrayList<>();
    /**
     * Together with filterInfoRequired and the static warnings, this adds the top info row in the
     * normal timeline. Both are cleared by the info-box buttons.
     */
    public boolean gpsInfoRequired = false;
    public boolean filterInfoRequired = false;

    /**
     * Registers the broadcast receiver under the same action string that warningDataSetChanged
     * sends. A change to static warning state made elsewhere therefore redraws this adapter.
     */
    public TimelineDetailAdapter(ActivityTimelineDetail activity, CityHeaderView.CityHeaderViewListener headerListener)
    {
        this.mActivity = activity;
        this.mHeaderListener = headerListener;
        ActivityBase.registerLocalReciever(activity, mWarningDataSetChangedReceiver, "mWarningDataSetChangedReceiver");
    }

    /**
     * The order of the checks matters: private account, then web mode, then posts page, then issue
     * management, then the normal timeline. For example, in web mode with a history of one entry
     * and three submenu items, the count is 6: position 0 is the header, 1 the breadcrumb, 2 to 4
     * are submenu entries (position minus 2 is below 3) and 5 is the web page.
     */
    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
        {
            return HEADER_VIEW_TYPE;
        }
        else
        {
            // Private-account mode overrides every other mode. getItemCount returns 2 here, so
            // only position 1 reaches this return.
            if (DetailGridAdapter.sharedInstance().data.isPrivateAccountVisualRequired())
            {
                return PRIVATE_ACCOUNT_TYPE;
            }

            // Web mode applies only while postsPageItem is null, so a posts page wins when both
            // are set.
            if (isWebViewLink() && postsPageItem == null)
            {
                // Submenu entries are emitted only when the history is non-empty. Without history,
                // every row after the header is reported as the web page type.
                if (submenuHistory != null && submenuHistory.size() > 0)
                {
                    if (position == 1)
                    {
                        return SUBMENU_HISTORY_TYPE;
                    }

                    // The nested items list may be missing at either level, in which case the
                    // submenu count is treated as 0.
                    int submenuItemsCount = webViewItem.items != null && webViewItem.items.items != null ? webViewItem.items.items.size() : 0;
                    if (position - 2 < submenuItemsCount)
                    {
                        return SUBMENU_TYPE;
                    }
                }

                return WEB_VIEW_TYPE;
            }

            // Posts-page layout. For example, with one history entry, two submenu items and user
            // posts allowed: 0 is the header, 1 the breadcrumb, 2 and 3 are submenu entries, 4 is
            // the create-post card because fixPosition(4) = 4 - 1 - 1 - 2 - 1 = -1, and 5 maps to
            // posts[0].
            if (postsPageItem != null)
            {
                if (submenuHistory != null && submenuHistory.size() > 0)
                {
                    if (position == 1)
                    {
                        return SUBMENU_HISTORY_TYPE;
                    }

                    int submenuItemsCount = postsPageItem.items != null && postsPageItem.items.items != null ? postsPageItem.items.items.size() : 0;
                    if (position - 2 < submenuItemsCount)
                    {
                        return SUBMENU_TYPE;
                    }
                }

                // In posts-page mode fixPosition goes negative only for the slots before the first
                // post. After the submenu checks, that leaves the create-post card slot.
                if (postsPageItem.hasUserPostsAllowed && fixPosition(position) < 0)
                {
                    return CREATE_POST_TYPE;
                }
            }

            // Issue-management mode reports every remaining position as the card. getItemCount
            // limits it to one such row.
            if (issueManagementItem != null)
            {
                return ISSUE_MANAGEMENT_TYPE;
            }
            else
            {
                // In the normal timeline, position 1 is always the filter chip row.
                if (position == 1 && this.postsPageItem == null)
                {
                    return FILTER_TYPE;
                }
                else
                {
                    int modified_position = fixPosition(position);

                    // The bottom pair occupies the last two positions. For example, with 3 posts,
                    // no warnings and bottom info: the count is 3 + 2 + 2 = 7, positions 2 to 4
                    // are posts, 5 is the "no posts" text and 6 is the filter info box.
                    boolean filterBottomRequired = postsPageItem == null && hasFilterBottomInfo() && position >= getItemCount() - 2;

                    // The second-to-last row of the bottom pair is a plain text row, not the info
                    // box.
                    if (filterBottomRequired && position == getItemCount() - 2)
                    {
                        return INFO_TEXT_VIEW_TYPE;
                    }

                    // The top info row sits at post index -1, directly after the filter row. With
                    // warnings and 3 posts: 0 is the header, 1 the filter, 2 the info box (2 - 2 -
                    // 1 = -1) and 3 to 5 are posts.
                    if (
                            (
                                    (this.gpsInfoRequired
                                            || this.filterInfoRequired
                                            || warningProfileRequired
                                            || warningLoginRequired
                                            || warningCitiesReqired.size() > 0) && modified_position == -1
                            ) || filterBottomRequired
                    )
                    {
                        return INFO_VIEW_TYPE;
                    }

                    // Everything else is a post. getItem resolves it with the same fixPosition
                    // arithmetic.
                    return POST_VIEW_TYPE;
                }
            }
        }
    }

    /**
     * Must return the number of positions that getItemViewType and fixPosition expect. For
     * example, a posts page with 4 posts, one history entry, two submenu items and create allowed
     * gives 4 + 1 + 1 + 2 + 1 = 9.
     */
    @Override
    public int getItemCount()
    {
        // Private-account mode shows only the header and the unlock form, whatever posts are
        // loaded.
        if (DetailGridAdapter.sharedInstance().data.isPrivateAccountVisualRequired())
        {
            return 2;
        }

        if (issueManagementItem != null)
        {
            return 2;
        }

        // Web mode count is the submenu items, plus the header and the page, plus one breadcrumb
        // row when history exists. With 3 items and history this is 6.
        if (isWebViewLink())
        {
            return (webViewItem.items != null && webViewItem.items.items != null ? webViewItem.items.items.size() : 0) + 2 + (submenuHistory != null && submenuHistory.size() > 0 ? 1 : 0);
        }
        else
        {
            int size = posts != null ? posts.size() : 0;

            // The single top info row counts only in the normal timeline. fixPosition applies the
            // same condition, so their offsets match.
            if (postsPageItem == null && (this.gpsInfoRequired
                    || this.filterInfoRequired
                    || warningProfileRequired
                    || warningLoginRequired
                    || warningCitiesReqired.size() > 0))
            {
                size++;
            }

            // Adds the "no posts" text and the bottom filter box once hasFilterBottomInfo reports
            // that the end of the list has been reached.
            if (postsPageItem == null && hasFilterBottomInfo())
            {
                size += 2;
            }

            if (postsPageItem != null)
            {
                // Posts page adds the header, the optional breadcrumb, the submenu entries and,
                // when user posts are allowed, the create-post card.
                size += 1 + (submenuHistory != null && submenuHistory.size() > 0 ? 1 : 0) + (postsPageItem.items != null && postsPageItem.items.items != null ? postsPageItem.items.items.size() : 0);

                if (postsPageItem.hasUserPostsAllowed)
                {
                    size++;
                }
            }
            else
            {
                // The normal timeline adds the header and the filter row.
                size += 2;
            }

            return size;
        }
    }

    /**
     * Only INFO_TEXT_VIEW_TYPE is built in code. Every other type is inflated from a layout, and
     * unknown types fall through to the post card layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        if (viewType == INFO_TEXT_VIEW_TYPE)
        {
            TextView view = new TextView(mActivity);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setTextColor(Color.BLACK);
            view.setTextSize(18);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            // Padding values are raw pixels, and the text size 18 is in sp, the TextView default
            // unit.
            view.setPadding(0, 20, 0, 20);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }

        LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (viewType == CREATE_POST_TYPE)
        {
            View view = layoutInflater.inflate(R.layout.item_create_post, parent, false);
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }
        else if (viewType == PRIVATE_ACCOUNT_TYPE)
        {
            View view = layoutInflater.inflate(R.layout.item_private_account, parent, false);
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }
        else if (viewType == ISSUE_MANAGEMENT_TYPE)
        {
            View view = layoutInflater.inflate(R.layout.item_issue_management, parent, false);
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }
        else if (viewType == INFO_VIEW_TYPE)
        {
            View view = layoutInflater.inflate(R.layout.list_item_timeline_info, parent, false);
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }
        else if (viewType == HEADER_VIEW_TYPE)
        {
            // Reuses the cached header, so header state survives holder re-creation and only one
            // header view instance exists.
            mHeaderView = mHeaderView != null ? mHeaderView : new TimelineDetailHeader(parent.getContext());
            ViewHolder viewHolder = new ViewHolder(mHeaderView, parent, viewType);
            return viewHolder;
        }
        else if (viewType == SUBMENU_HISTORY_TYPE)
        {
            View view = layoutInflater.inflate(R.layout.item_submenu_history_view, parent, false);
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.historyScrollView);
            // Returning true consumes every touch, so the user cannot scroll the breadcrumb by
            // hand. Binding scrolls it to the right end instead.
            horizontalScrollView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }
        else if (viewType == SUBMENU_TYPE)
        {
            View view = layoutInflater.inflate(R.layout.item_submenu_view, parent, false);
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }
        else if (viewType == WEB_VIEW_TYPE)
        {
            View view = layoutInflater.inflate(R.layout.item_web_view, parent, false);
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }
        else if (viewType == FILTER_TYPE)
        {
            View view = layoutInflater.inflate(R.layout.item_filter_view, parent, false);
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }
        else
        {
            // Fallback for POST_VIEW_TYPE and any unmatched type.
            View view = layoutInflater.inflate(R.layout.list_item_timeline, parent, false);
            ViewHolder viewHolder = new ViewHolder(view, parent, viewType);
            return viewHolder;
        }
    }

    /**
     * position is the index into posts. positionNotFiltered is kept for row-relative lookups such
     * as submenu indexes, getItem and notifyItemChanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int positionNotFiltered)
    {
        final int position = fixPosition(positionNotFiltered);
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (holder.viewType == HEADER_VIEW_TYPE)
        {
            // The header only prepares itself when a listener exists. Without one it keeps
            // whatever state it had.
            if (mHeaderListener != null)
            {
                TimelineDetailHeader header = (TimelineDetailHeader) (holder.view);
                header.prepareView(mHeaderListener);
            }
        }
        else
        {
            if (holder.viewType == PRIVATE_ACCOUNT_TYPE)
            {
                // Modes handled below: 1 shows only a request note; 2 shows the code field and
                // authorize; 3 shows the id field, the code field and authorize; the not-logged-in
                // value shows a login button plus login info. Any other value shows only
                // authorize.
                mActivity.stopLoading();
                // -100 stands for a user who cannot act yet (not logged in)
                Integer privateAccountMode = ActivityHamburgerMenu.checkUserActionPossible(mActivity, false) ? DetailGridAdapter.sharedInstance().data.privateAccountMode.intValue() : -100;
                ((TextView) (holder.itemView.findViewById(R.id.title_tv))).setText(LocaleHelper.getString(R.string.private_account_title));
                ((TextView) (holder.itemView.findViewById(R.id.info_tv))).setText(String.format(LocaleHelper.getString(R.string.private_account_info), DetailGridAdapter.sharedInstance().data.title));

                // One boolean is reused for each control. Each block sets a control's visibility
                // from the mode and fills its text only when it is visible.
                boolean idHidden = privateAccountMode != 1;
                holder.itemView.findViewById(R.id.request_tv).setVisibility(idHidden ? View.GONE : View.VISIBLE);
                if (!idHidden)
                {
                    ((TextView) (holder.itemView.findViewById(R.id.request_tv))).setText(LocaleHelper.getString(R.string.private_account_request_access));
                }

                idHidden = privateAccountMode != 3;
                holder.itemView.findViewById(R.id.id_layout).setVisibility(idHidden ? View.GONE : View.VISIBLE);
                if (!idHidden)
                {
                    ((TextView) (holder.itemView.findViewById(R.id.id_tv))).setText(LocaleHelper.getString(R.string.private_account_id));
                    ((EditText) (holder.itemView.findViewById(R.id.id_et))).setHint(LocaleHelper.getString(R.string.private_account_id_hint));
                }

                idHidden = (privateAccountMode != 2 && privateAccountMode != 3);
                holder.itemView.findViewById(R.id.code_layout).setVisibility(idHidden ? View.GONE : View.VISIBLE);
                if (!idHidden)
                {
                    ((TextView) (holder.itemView.findViewById(R.id.code_tv))).setText(LocaleHelper.getString(R.string.private_account_code));
                    ((EditText) (holder.itemView.findViewById(R.id.code_et))).setHint(LocaleHelper.getString(R.string.private_account_code_hint));
                }

                // Authorize is hidden only for mode 1 and the not-logged-in case, so it also
                // appears for unknown mode values.
                idHidden = privateAccountMode == 1 || privateAccountMode == -100;
                holder.itemView.findViewById(R.id.authorize_tv).setVisibility(idHidden ? View.GONE : View.VISIBLE);
                if (!idHidden)
                {
                    ((TextView) (holder.itemView.findViewById(R.id.authorize_tv))).setText(LocaleHelper.getString(R.string.private_account_authorize));
                    // Validation reads the current visibility of the id and code layouts, so the
                    // required fields always follow the mode logic above. An empty visible field
                    // shows a toast and stops before the keyboard is hidden or the listener is
                    // called.
                    holder.itemView.findViewById(R.id.authorize_tv).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            String id = null, code = null;
                            EditText idEt = (EditText) holder.itemView.findViewById(R.id.id_et);
                            boolean idRequired = holder.itemView.findViewById(R.id.id_layout).getVisibility() == View.VISIBLE;
                            if (idRequired)
                            {
                                if (idEt.getText() == null || idEt.getText().length() == 0)
                                {
                                    Toast.makeText(mActivity, LocaleHelper.getString(R.string.private_account_authorize_id_length), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                id = idEt.getText().toString();
                            }

                            EditText codeEt = (EditText) holder.itemView.findViewById(R.id.code_et);
                            boolean codeRequired = holder.itemView.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE;
                            if (codeRequired)
                            {
                                if (codeEt.getText() == null || codeEt.getText().length() == 0)
                                {
                                    Toast.makeText(mActivity, LocaleHelper.getString(R.string.private_account_authorize_code_length), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                code = codeEt.getText().toString();
                            }

                            Util.hideSoftInput((EditText) (holder.itemView.findViewById(R.id.id_et)), 0);
                            Util.hideSoftInput((EditText) (holder.itemView.findViewById(R.id.code_et)), 0);

                            if (mHeaderListener != null)
                            {
                                // Arguments go in (code, id) order, and each is null when its
                                // field was not shown.
                                mHeaderListener.onClickRightIconInTitle(code, id);
                            }
                        }
                    });
                }

                idHidden = privateAccountMode != -100;
                holder.itemView.findViewById(R.id.login_tv).setVisibility(idHidden ? View.GONE : View.VISIBLE);
                if (!idHidden)
                {
                    ((TextView) (holder.itemView.findViewById(R.id.login_tv))).setText(LocaleHelper.getString(R.string.login_dialog_phone_btn));
                    holder.itemView.findViewById(R.id.login_tv).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Delegates to the one-argument checkUserActionPossible overload; its
                            // result is not used here.
                            ActivityHamburgerMenu.checkUserActionPossible(mActivity);
                        }
                    });
                    // Reuses the request note, which the mode check above hid for this case, to
                    // show login info under the login button.
                    holder.itemView.findViewById(R.id.request_tv).setVisibility(View.VISIBLE);
                    ((TextView) (holder.itemView.findViewById(R.id.request_tv))).setText(LocaleHelper.getString(R.string.login_dialog_info));
                }

                // Tapping the card background only dismisses the soft keyboard from both fields.
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Util.hideSoftInput((EditText) (holder.itemView.findViewById(R.id.id_et)), 0);
                        Util.hideSoftInput((EditText) (holder.itemView.findViewById(R.id.code_et)), 0);
                    }
                });
            }
            else if (holder.viewType == ISSUE_MANAGEMENT_TYPE)
            {
                // A non-null issueSystemUri selects the first set of colour, icons and texts.
                // Otherwise the alternative set is used throughout the card.
                boolean isProtocolOn = DetailGridAdapter.sharedInstance().data.issueSystemUri != null;

                holder.itemView.findViewById(R.id.headerLL).setBackgroundColor(Color.parseColor(isProtocolOn ? "#0136A6" : "#EB0F38"));
                ((ImageView) holder.itemView.findViewById(R.id.headerIV)).setImageResource(isProtocolOn ? R.drawable.issue_lock : R.drawable.issue_warning);
                ((TextView) holder.itemView.findViewById(R.id.headerTV)).setText(isProtocolOn ? R.string.issue_management_own_title : R.string.issue_management_dont_have_title);

                // Falls back to "_" so that both the format call and the later indexOf always
                // receive a non-null name.
                String cityName = DetailGridAdapter.sharedInstance().data.title != null ? DetailGridAdapter.sharedInstance().data.title : "_";
                // Copies the TextView's typeface and colour across the whole text, then bolds the
                // first occurrence of the city name inside the formatted sentence.
                Spanner spanner = new Spanner(String.format(LocaleHelper.getString(isProtocolOn ? R.string.issue_management_own_text : R.string.issue_management_dont_have_text), cityName));
                spanner.setSpan(((TextView) holder.itemView.findViewById(R.id.textTV)).getTypeface(), 0, spanner.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanner.setSpan(new ForegroundColorSpan(((TextView) holder.itemView.findViewById(R.id.textTV)).getCurrentTextColor()), 0, spanner.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int start = spanner.toString().indexOf(cityName);
                spanner.setSpan(new StyleSpan(Typeface.BOLD), start, start + cityName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ((TextView) holder.itemView.findViewById(R.id.textTV)).setText(spanner);

                ((TextView) holder.itemView.findViewById(R.id.infoTV)).setText(isProtocolOn ? R.string.issue_management_own_info : R.string.issue_management_dont_have_info);

                ((ImageView) holder.itemView.findViewById(R.id.buttonIV)).setImageResource(isProtocolOn ? R.drawable.issue_link : R.drawable.issue_search);
                ((TextView) holder.itemView.findViewById(R.id.buttonTV)).setText(isProtocolOn ? R.string.issue_management_own_button : R.string.issue_management_dont_have_button);

                // Re-reads issueSystemUri at click time rather than using the bound flag. Without
                // the URI it opens the photo-report screen, but only after checkUserActionPossible
                // allows it.
                holder.itemView.findViewById(R.id.buttonCV).setOnClickListener((v) ->
                {
                    if (DetailGridAdapter.sharedInstance().data.issueSystemUri != null)
                    {
                        ActivityBase.openDeviceBrowserFor(mActivity, DetailGridAdapter.sharedInstance().data.issueSystemUri);
                    }
                    else
                    {
                        if (ActivityHamburgerMenu.checkUserActionPossible(mActivity)) {
                            mActivity.startActivity(new Intent(mActivity, ActivityAccountPhotoreport.class));
                        }
                    }
                });
            }
            else if (holder.viewType == FILTER_TYPE)
            {
                // Chip visibility by filterType: null or NEWS shows only the news chip. REPORT
                // shows only the reports chip. Any other group shows both chips and the spacer
                // between them.
                boolean isReportFilter = this.filterType != null && this.filterType.equals(TimelineFilter.FilterGroup.REPORT);

                ((TextView) holder.itemView.findViewById(R.id.news_type_tv)).setText(LocaleHelper.getString(R.string.timeline_filter_type_news));
                holder.itemView.findViewById(R.id.news_type_Ll).setVisibility(isReportFilter ? View.GONE : View.VISIBLE);
                holder.itemView.findViewById(R.id.first_space_view).setVisibility(isReportFilter ? View.GONE : View.VISIBLE);

                // True for any non-null group other than NEWS. It controls the reports chip and,
                // when false, also removes the spacer.
                boolean isNewsRequired = this.filterType != null && !this.filterType.equals(TimelineFilter.FilterGroup.NEWS);
                holder.itemView.findViewById(R.id.reports_type_Ll).setVisibility(isNewsRequired ? View.VISIBLE : View.GONE);
                if (!isNewsRequired) {
                    holder.itemView.findViewById(R.id.first_space_view).setVisibility(View.GONE);
                }

                holder.itemView.findViewById(R.id.news_type_Ll).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        mActivity.showFilterFor(TimelineFilter.FilterGroup.NEWS);
                    }
                });

                ((TextView) holder.itemView.findViewById(R.id.reports_type_tv)).setText(LocaleHelper.getString(R.string.timeline_filter_type_reports));
                holder.itemView.findViewById(R.id.reports_type_Ll).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        mActivity.showFilterFor(TimelineFilter.FilterGroup.REPORT);
                    }
                });

                ((TextView) holder.itemView.findViewById(R.id.region_tv)).setText(LocaleHelper.getString(R.string.timeline_filter_type_region));
                // The region chip is given its text but is always hidden, and its click listener
                // does nothing.
                holder.itemView.findViewById(R.id.region_Ll).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.region_Ll).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                    }
                });
            }
            else if (holder.viewType == SUBMENU_TYPE)
            {
                // Submenu entries come from whichever mode item is active. positionNotFiltered
                // minus 2 skips the header and the breadcrumb, so position 3 maps to the second
                // child item.
                CityGrid.CityGridItem item = postsPageItem == null ? webViewItem : postsPageItem;
                final CityGrid.CityGridItem finalItem = item.items.items.get(positionNotFiltered - 2);

                ((TextView) holder.itemView.findViewById(R.id.titleTextView)).setText(finalItem.title);
                // Minimal page that stretches the inline SVG to fill the WebView with no margin,
                // scrolling or zoom. The {svg-tag} placeholder is replaced with the item's SVG
                // markup.
                String svgTagTemplate = "<!DOCTYPE html><html><head>    <style>        html, body {margin: 0; height: 100%; overflow: hidden}        svg {            width: 100% !important;            height: 100% !important;        }    </style><meta name=\"viewport\" content=\"width=device-width,height=device-height, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/></head><body>    {svg-tag}</body></html>";
                String html = svgTagTemplate.replace("{svg-tag}", finalItem.icon.data.svg);
                WebView webView = (WebView) holder.itemView.findViewById(R.id.webView);
                // A null base URL means the SVG is rendered from the string alone.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                webView.setBackgroundColor(Color.TRANSPARENT);
                // Software rendering and a transparent background let the icon draw over the row.
                // It stays invisible until onPageFinished shows it.
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                webView.setVisibility(View.INVISIBLE);
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                });

                UtilRes.setImageTint((ImageView) holder.itemView.findViewById(R.id.detailImageView), AccountConfigManager.sharedManager().getAdapterAccessoryColor());

                // Tapping an entry passes the child item to changeTimelineSubmenu, which opens it,
                // pushes it on the history or redirects according to its type.
                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        changeTimelineSubmenu(finalItem);
                    }
                });
            }
            else if (holder.viewType == SUBMENU_HISTORY_TYPE)
            {
                // Clears the activity's loading state whenever the breadcrumb is bound, for
                // example after changeTimelineSubmenu started loading.
                mActivity.stopLoading();

                LinearLayout historyLinearLayout = (LinearLayout) holder.itemView.findViewById(R.id.historyLinearLayout);
                // Rebuilt on each bind, so a recycled row never keeps old crumbs.
                historyLinearLayout.removeAllViews();

                int count = 0;
                for (CityGrid.CityGridItem item : submenuHistory)
                {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = UtilRes.dpToPxInt(10, null);
                    params.gravity = Gravity.CENTER_VERTICAL;

                    // An arrow goes before every crumb except the first, so history [A, B, C]
                    // yields five views: A, arrow, B, arrow, C.
                    if (count > 0)
                    {
                        ImageView imageView = new ImageView(mActivity);
                        imageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.web_view_submenu_history_arrow_right));
                        imageView.setLayoutParams(params);
                        historyLinearLayout.addView(imageView);
                    }

                    TextView textView = new TextView(mActivity);
                    textView.setText(item.title);
                    textView.setTextColor(Color.parseColor("#222222"));
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setTextSize(14);
                    textView.setLayoutParams(params);
                    count++;
                    historyLinearLayout.addView(textView);
                }

                final HorizontalScrollView scrollView = (HorizontalScrollView) holder.itemView.findViewById(R.id.historyScrollView);
                // Posted so the scroll runs after layout has measured the crumbs, keeping the
                // newest crumb in view.
                scrollView.post(new Runnable()
                {
                    public void run()
                    {
                        scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                    }
                });

                UtilRes.setImageTint((ImageView) holder.itemView.findViewById(R.id.backImageView), AccountConfigManager.sharedManager().getAdapterAccessoryColor());
                // The back button pops one level through changeTimelineSubmenuBack.
                holder.itemView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        changeTimelineSubmenuBack();
                    }
                });
            }
            else if (holder.viewType == CREATE_POST_TYPE)
            {
                ((TextView) holder.itemView.findViewById(R.id.textView)).setText(LocaleHelper.getString(R.string.add_post_title));
                // City id is the detail data id, or ManagerDetail's current city when that is
                // null. The post group ids come from the current posts page, and the null post
                // starts a new post rather than an edit.
                holder.itemView.findViewById(R.id.cardView).setOnClickListener(v -> ActivityNewPost.start(mActivity, DetailGridAdapter.sharedInstance().data.id != null ? DetailGridAdapter.sharedInstance().data.id : ManagerDetail.getInstance().currentCityId, postsPageItem.postGroupIds, null));

                ((CardView) holder.itemView.findViewById(R.id.cardView)).setCardBackgroundColor(AccountConfigManager.sharedManager().getGridItemColor());
                ((TextView) holder.itemView.findViewById(R.id.textView)).setTextColor(AccountConfigManager.sharedManager().getTextColor());
                // The icon is tinted with the same text colour as the label, so both follow the
                // account theme.
                UtilRes.setImageTint((ImageView) holder.itemView.findViewById(R.id.imageView), AccountConfigManager.sharedManager().getTextColor());
            }
            else if (holder.viewType == WEB_VIEW_TYPE)
            {
                // The page stays invisible, and the loading state stays on, until the WebView
                // reports full progress.
                WebView webView = (WebView) holder.itemView.findViewById(R.id.web_view);
                webView.setVisibility(View.INVISIBLE);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        // onPageFinished can fire before progress reaches 100. Only the call at
                        // 100 stops loading and reveals the page.
                        if (webView.getProgress() == 100)
                        {
                            mActivity.stopLoading();
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Only URLs containing "webView=1" load inside the WebView. Any other
                        // navigation is handed to the device browser and cancelled here by
                        // returning true.
                        if (url.contains("webView=1"))
                        {
                            return false;
                        }
                        else
                        {
                            ActivityBase.openDeviceBrowserFor(mActivity, url, true);
                            return true;
                        }
                    }
                });
                // For matching hosts the page is loaded with token headers supplied asynchronously
                // by ApiManager. If loading with headers throws, the page is loaded again without
                // headers.
                if (isMunipolisHost(webViewItem.link))
                {
                    ApiManager.getInstance().getTokenHeader(
                            headers -> {
                                try
                                {
                                    webView.loadUrl(webViewItem.link, headers);
                                }
                                catch (Throwable e)
                                {
                                    e.printStackTrace();
                                    webView.loadUrl(webViewItem.link);
                                }
                            }
                    );
                }
                else
                {
                    webView.loadUrl(webViewItem.link);
                }
            }
            else if (holder.viewType == INFO_TEXT_VIEW_TYPE)
            {
                // Shows the "no other posts" text when some posts are loaded and the "no posts"
                // text when the list is empty.
                TextView noPostsTextView = (TextView) holder.view;
                noPostsTextView.setText(LocaleHelper.getString(posts != null && posts.size() > 0 ? R.string.timeline_no_other_posts : R.string.timeline_no_posts));
            }
            else if (holder.viewType == INFO_VIEW_TYPE)
            {
                // Recomputes whether this is the bottom row. If it is, only the filter box shows
                // and the GPS box and warnings are suppressed. If it is the top row, every section
                // whose flag is set appears.
                final boolean filterBottomRequired = hasFilterBottomInfo() && positionNotFiltered >= getItemCount() - 2;
                final View infoView = holder.view;
                infoView.findViewById(R.id.llGPS).setVisibility(gpsInfoRequired && !filterBottomRequired ? View.VISIBLE : View.GONE);
                infoView.findViewById(R.id.llFilter).setVisibility(filterInfoRequired || filterBottomRequired ? View.VISIBLE : View.GONE);
                infoView.findViewById(R.id.warningLogin).setVisibility(warningLoginRequired && !filterBottomRequired ? View.VISIBLE : View.GONE);
                infoView.findViewById(R.id.warningProfile).setVisibility(warningProfileRequired && !filterBottomRequired ? View.VISIBLE : View.GONE);
                infoView.findViewById(R.id.warningCities).setVisibility(warningCitiesReqired.size() > 0 && !filterBottomRequired ? View.VISIBLE : View.GONE);

                if (gpsInfoRequired && !filterBottomRequired)
                {
                    ((TextView) infoView.findViewById(R.id.tvGPSLeft)).setText(R.string.info_box_tip_left);
                    ((TextView) infoView.findViewById(R.id.tvGPSRight)).setText(R.string.info_box_tip_right);
                    ((TextView) infoView.findViewById(R.id.tvGPSMessage)).setText(LocaleHelper.getString(R.string.info_box_tip_title) + " " + LocaleHelper.getString(R.string.info_box_tip_message));
                    // Left button drops the GPS filter: it clears both id lists, disables the
                    // filter, detaches both listeners so a second tap does nothing, and asks the
                    // activity for a fresh load.
                    infoView.findViewById(R.id.tvGPSLeft).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            gpsInfoRequired = false;
                            mActivity.gpsLocationIds.clear();
                            mActivity.gpsNewLocationIds.clear();
                            mActivity.gpsFilterEnabled = false;
                            infoView.findViewById(R.id.tvGPSLeft).setOnClickListener(null);
                            infoView.findViewById(R.id.tvGPSRight).setOnClickListener(null);
                            mActivity.updateData(true);
                        }
                    });
                    // Right button adopts the newly found location ids as the active set. The
                    // order clear, addAll, clear matters, because clearing gpsNewLocationIds first
                    // would leave the filter empty.
                    infoView.findViewById(R.id.tvGPSRight).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            gpsInfoRequired = false;
                            mActivity.gpsLocationIds.clear();
                            mActivity.gpsLocationIds.addAll(mActivity.gpsNewLocationIds);
                            mActivity.gpsNewLocationIds.clear();
                            mActivity.gpsFilterEnabled = true;
                            infoView.findViewById(R.id.tvGPSLeft).setOnClickListener(null);
                            infoView.findViewById(R.id.tvGPSRight).setOnClickListener(null);
                            mActivity.updateData(true);
                        }
                    });
                }

                if (filterInfoRequired || filterBottomRequired)
                {
                    // Joins the selected filter titles with ", ", so filters A and B give "A, B"
                    // inside the info message. No filters selects the no-filter text instead.
                    String type = "";
                    for (TimelineFilter filter : mActivity.getFilters())
                    {
                        type += (!type.isEmpty() ? ", " : "") + filter.title;
                    }
                    type = type.isEmpty() ? LocaleHelper.getString(R.string.info_box_info_no_filter) : String.format(LocaleHelper.getString(R.string.info_box_info_message), type);
                    ((TextView) infoView.findViewById(R.id.tvFilterMessage)).setText(LocaleHelper.getString(R.string.info_box_info_title) + " " + type + " " + LocaleHelper.getString(R.string.info_box_info_message_part_2));
                    ((TextView) infoView.findViewById(R.id.tvFilterLeft)).setText(LocaleHelper.getString(R.string.info_box_info_left));
                    ((TextView) infoView.findViewById(R.id.tvFilterRight)).setText(LocaleHelper.getString(R.string.info_box_info_right));
                    // Left button hides the filter box, redraws, then opens the filter picker for
                    // the current group or NEWS.
                    infoView.findViewById(R.id.tvFilterLeft).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            filterInfoRequired = false;
                            infoView.findViewById(R.id.tvFilterLeft).setOnClickListener(null);
                            infoView.findViewById(R.id.tvFilterRight).setOnClickListener(null);
                            notifyDataSetChanged();
                            mActivity.showFilterFor(TimelineDetailAdapter.this.filterType != null ? TimelineDetailAdapter.this.filterType : TimelineFilter.FilterGroup.NEWS);
                        }
                    });
                    // Right button resets every filter and reloads data instead of opening the
                    // picker.
                    infoView.findViewById(R.id.tvFilterRight).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            filterInfoRequired = false;
                            mActivity.resetFilter();
                            infoView.findViewById(R.id.tvFilterLeft).setOnClickListener(null);
                            infoView.findViewById(R.id.tvFilterRight).setOnClickListener(null);
                            mActivity.updateData(true);
                        }
                    });
                }

                // The whole login sentence is underlined and clickable. LinkMovementMethod is what
                // delivers taps to the ClickableSpan.
                if (warningLoginRequired && !filterBottomRequired)
                {
                    final RelativeLayout warning = (RelativeLayout) infoView.findViewById(R.id.warningLogin);
                    TextView tvWarning = (TextView) warning.findViewById(R.id.tvWarning);
                    String phrase1 = LocaleHelper.getString(R.string.warning_log_in_part_1);
                    String phrase2 = LocaleHelper.getString(R.string.warning_log_in_part_2);
                    SpannableString spannableString = new SpannableString(phrase1 + phrase2);
                    spannableString.setSpan(tvWarning.getTypeface(), 0, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.toString().length(), 0);
                    spannableString.setSpan(new ClickableSpan()
                    {
                        @Override
                        public void onClick(View widget)
                        {
                            closeLoginWarning(true);
                        }
                    }, 0, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(tvWarning.getCurrentTextColor()), 0, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvWarning.setText(spannableString);
                    tvWarning.setMovementMethod(LinkMovementMethod.getInstance());

                    // The close icon detaches itself first, so repeated taps cannot call
                    // closeLoginWarning twice.
                    warning.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            warning.findViewById(R.id.ivClose).setOnClickListener(null);
                            closeLoginWarning(false);
                        }
                    });
                }

                // Unlike the login warning, only the first phrase is underlined and clickable. The
                // rest is plain text in the same colour.
                if (warningProfileRequired && !filterBottomRequired)
                {
                    final RelativeLayout warning = (RelativeLayout) infoView.findViewById(R.id.warningProfile);
                    TextView tvWarning = (TextView) warning.findViewById(R.id.tvWarning);
                    String phrase1 = LocaleHelper.getString(R.string.warning_uncomplete_profile_part_1);
                    String phrase2 = LocaleHelper.getString(R.string.warning_uncomplete_profile_part_2);
                    SpannableString spannableString = new SpannableString(phrase1 + phrase2);
                    spannableString.setSpan(tvWarning.getTypeface(), 0, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new UnderlineSpan(), 0, phrase1.length(), 0);
                    spannableString.setSpan(new ClickableSpan()
                    {
                        @Override
                        public void onClick(View widget)
                        {
                            closeProfileWarning(true);
                        }
                    }, 0, phrase1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(tvWarning.getCurrentTextColor()), 0, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvWarning.setText(spannableString);
                    tvWarning.setMovementMethod(LinkMovementMethod.getInstance());

                    warning.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            warning.findViewById(R.id.ivClose).setOnClickListener(null);
                            closeProfileWarning(false);
                        }
                    });
                }

                ((ViewGroup) infoView.findViewById(R.id.warningCities)).removeAllViews();
                // The container is emptied just above on every bind, so recycled rows never
                // accumulate warnings. One warning view is inflated per city, with attachToRoot
                // false and then added explicitly.
                if (warningCitiesReqired.size() > 0 && !filterBottomRequired)
                {
                    for (final MRCitySettings city : warningCitiesReqired)
                    {
                        final RelativeLayout warning = (RelativeLayout) layoutInflater.inflate(R.layout.timeline_warning_item, (ViewGroup) infoView.findViewById(R.id.warningCities), false);
                        TextView tvWarning = (TextView) warning.findViewById(R.id.tvWarning);
                        String phrase1 = LocaleHelper.getString(R.string.warning_city_missing_street_part_1);
                        // The second phrase carries the city name. The clickable first phrase is
                        // identical for every city, so the city is told apart by the captured
                        // MRCitySettings.
                        String phrase2 = String.format(LocaleHelper.getString(R.string.warning_city_missing_street_part_2), city.getCityName());
                        SpannableString spannableString = new SpannableString(phrase1 + phrase2);
                        spannableString.setSpan(tvWarning.getTypeface(), 0, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new UnderlineSpan(), 0, phrase1.length(), 0);
                        spannableString.setSpan(new ClickableSpan()
                        {
                            @Override
                            public void onClick(View widget)
                            {
                                TimelineDetailAdapter.this.closeCityWarning(true, city);
                            }
                        }, 0, phrase1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(tvWarning.getCurrentTextColor()), 0, spannableString.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvWarning.setText(spannableString);
                        tvWarning.setMovementMethod(LinkMovementMethod.getInstance());

                        warning.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                warning.findViewById(R.id.ivClose).setOnClickListener(null);
                                closeCityWarning(false, city);
                            }
                        });

                        ((ViewGroup) infoView.findViewById(R.id.warningCities)).addView(warning);
                    }
                }
            }
            else
            {
                // Post card binding. Every reused subview is reset or rebuilt here because the
                // holder may have shown a different post before.
                View v = holder.view;

                TextView datumTv = (TextView) v.findViewById(R.id.datum);
                TextView placeTv = (TextView) v.findViewById(R.id.place);
                TextView nadpisTv = (TextView) v.findViewById(R.id.tvNadpis);
                TextView likesTv = (TextView) v.findViewById(R.id.likes);
                TextView statesTv = (TextView) v.findViewById(R.id.states);
                TextView contentTv = (TextView) v.findViewById(R.id.tvObsah);
                OrientedImageView imageView = (OrientedImageView) v.findViewById(R.id.ivImage);
                final RelativeLayout imageContainerView = (RelativeLayout) v.findViewById(R.id.image_container_view);
                ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
                LinearLayout buttonsLL = (LinearLayout) v.findViewById(R.id.llButtons);

                // getItem applies fixPosition itself, so it receives the raw adapter position.
                // Passing the already fixed index would shift twice.
                final TimelinePost post = getItem(positionNotFiltered);

                nadpisTv.setText(post.getTitle());
                // Due to operator precedence this reads (openable URL with a title) OR (an issue
                // id present).
                final boolean linkButtonRequired = PostDetailDialog.canOpenDetailUrl(post.getUrlLink()) && (post.getUrlTitle() != null) || post.getIssueId() != null;
                final boolean postContainImage = post.getImages() != null && post.getImages().size() > 0 && post.getImages().get(0).getPath() != null;
                final boolean isRss = "rss".equalsIgnoreCase(post.getMessageType());

                // The spacer appears only for RSS posts without an image.
                v.findViewById(R.id.link_button_space).setVisibility(isRss && !postContainImage ? View.VISIBLE : View.GONE);

                // The link chip shows only for posts with an image or RSS posts. An issue id
                // replaces the URL title with the report-detail label.
                if (linkButtonRequired && (postContainImage || isRss))
                {
                    v.findViewById(R.id.linkLL).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.linkIv).setVisibility(View.VISIBLE);
                    ((TextView) (v.findViewById(R.id.linkTV))).setText(post.getUrlTitle());
                    if (post.getIssueId() != null)
                    {
                        ((TextView) (v.findViewById(R.id.linkTV))).setText(LocaleHelper.getString(R.string.my_reports_report_detail));
                    }
                    v.findViewById(R.id.linkLL).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The URL takes precedence. The issue detail opens only when there is
                            // no URL, with a progress HUD shown before the request.
                            if (post.getUrlLink() != null)
                            {
                                ActivityBase.openDeviceBrowserFor(mActivity, post.getUrlLink(), true);
                            }
                            else
                            {
                                if (post.getIssueId() != null)
                                {
                                    ProgressHUD.show(mActivity);
                                    ActivityNotification.showIssueDetail(post.getIssueId(), mActivity);
                                }
                            }
                        }
                    });
                } else {
                    v.findViewById(R.id.linkLL).setVisibility(View.GONE);
                }

                boolean finaleReplaceButtonWithImagesCount = false;
                if (postContainImage)
                {
                    // The container's tag stores the current image index as a boxed int. It is
                    // reset to 0 on each bind and read by the swipe and click handlers.
                    imageContainerView.setTag(0);
                    imageContainerView.setVisibility(View.VISIBLE);
                    // With more than one image and no link button, the link chip becomes an image
                    // counter starting at "1/N" and the arrow buttons appear.
                    finaleReplaceButtonWithImagesCount = !linkButtonRequired && post.getImages().size() > 1;
                    if (finaleReplaceButtonWithImagesCount)
                    {
                        v.findViewById(R.id.linkIv).setVisibility(View.GONE);
                        v.findViewById(R.id.linkLL).setVisibility(View.VISIBLE);
                        ((TextView) (v.findViewById(R.id.linkTV))).setText(String.format("1/%d", post.getImages().size()));
                    }

                    v.findViewById(R.id.leftCv).setVisibility(finaleReplaceButtonWithImagesCount ? View.VISIBLE : View.GONE);
                    v.findViewById(R.id.rightCv).setVisibility(finaleReplaceButtonWithImagesCount ? View.VISIBLE : View.GONE);

                    // Clears a still-running request left from the holder's previous post, so a
                    // late result cannot land in this post's image.
                    if (holder.imageRequest != null && !holder.imageRequest.isComplete())
                    {
                        holder.imageRequest.clear();
                        holder.imageRequest = null;
                    }
                    holder.imageRequest = Glide.with(ApplicationMobileRadio.appContext).load(post.getImages().get(0).getPath())
                            .fitCenter()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .listener(new RequestListener<String, GlideDrawable>()
                            {
                                // Returning false in both callbacks lets Glide continue its normal
                                // handling. Here they only adjust layout on failure or success.
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
                                {
                                    // On load failure the image area and the link chip are both
                                    // hidden, so no empty frame remains.
                                    imageContainerView.setVisibility(View.GONE);
                                    v.findViewById(R.id.linkLL).setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                                {
                                    // The aspect ratio is computed once per post and cached. For
                                    // example, a 1200 by 800 image gives 1.5, reused on later
                                    // binds.
                                    if (post != null && post.cachedImageFixedRatio == 0)
                                    {
                                        post.cachedImageFixedRatio = (float) resource.getIntrinsicWidth() / resource.getIntrinsicHeight();
                                    }

                                    imageView.setFixedRatio(post.cachedImageFixedRatio);
                                    imageView.forceLayout();

                                    return false;
                                }
                            }).into(imageView).getRequest();

                    final boolean showImagesCount = finaleReplaceButtonWithImagesCount;
                    // Swipe right goes to the previous image and swipe left to the next. The index
                    // wraps, so with 3 images index 0 goes to 2 on a right swipe and index 2 goes
                    // to 0 on a left swipe.
                    final OnSwipeTouchListener listener = new OnSwipeTouchListener(mActivity)
                    {
                        @Override
                        public void onSwipeRight()
                        {
                            loadImage(false);
                        }

                        @Override
                        public void onSwipeLeft()
                        {
                            loadImage(true);
                        }

                        @Override
                        public void onClick()
                        {
                            // Opens the full-screen viewer for whichever image index the container
                            // tag currently holds.
                            if (postContainImage)
                            {
                                ImageDetailActivity.showForImage(post.getImages().get((int) imageContainerView.getTag()).getPath(), mActivity);
                            }
                        }

                        private void loadImage(boolean increment)
                        {
                            int newIndex = ((int) imageContainerView.getTag()) + (increment ? 1 : -1);
                            if (newIndex < 0)
                            {
                                newIndex = post.getImages().size() - 1;
                            }
                            else
                            {
                                if (newIndex >= post.getImages().size())
                                {
                                    newIndex = 0;
                                }
                            }
                            imageContainerView.setTag(newIndex);
                            // Later images are loaded directly into the same view without a
                            // listener, so the cached ratio from the first image keeps the frame
                            // size.
                            Glide.with(ApplicationMobileRadio.appContext).load(post.getImages().get(newIndex).getPath())
                                    .fitCenter()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(imageView);

                            // Only counter mode rewrites the chip, for example to "3/3" after
                            // wrapping back to the last image.
                            if (showImagesCount)
                            {
                                ((TextView) v.findViewById(R.id.linkTV)).setText(String.format("%d/%d", newIndex + 1, post.getImages().size()));
                            }
                        }
                    };

                    // The left arrow reuses the right-swipe path (previous image) and the right
                    // arrow the left-swipe path (next image).
                    v.findViewById(R.id.leftCv).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            listener.onSwipeRight();
                        }
                    });

                    v.findViewById(R.id.rightCv).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            listener.onSwipeLeft();
                        }
                    });

                    imageContainerView.setOnTouchListener(listener);

                    // Applying the cached ratio right away gives the view its final size before
                    // Glide finishes loading.
                    if (post.cachedImageFixedRatio != 0)
                    {
                        imageView.setFixedRatio(post.cachedImageFixedRatio);
                        imageView.forceLayout();
                    }
                }
                else
                {
                    // No usable first image: the image area and both arrows are hidden.
                    imageContainerView.setVisibility(View.GONE);
                    v.findViewById(R.id.leftCv).setVisibility(View.GONE);
                    v.findViewById(R.id.rightCv).setVisibility(View.GONE);
                }

                // Builds up to three parts joined by three spaces and skips zero counts. Likes 0,
                // shares 1, comments 2 gives the share text, the spacing, then the comments text;
                // all zero leaves null.
                String likesText = post.getLikesCount() > 0 ? String.format(LocaleHelper.getString(R.string.likes_count), post.getLikesCount()) : null;
                likesText = post.getSharedCount() > 0 ? (likesText == null ? "" : likesText + "   ") + String.format(LocaleHelper.getString(R.string.share_count), post.getSharedCount()) : likesText;
                likesText = post.getCommentsCount() > 0 ? (likesText == null ? "" : likesText + "   ") + String.format(LocaleHelper.getString(R.string.comments_count), post.getCommentsCount()) : likesText;
                likesTv.setText(likesText);

                datumTv.setText(post.publishedString(mActivity));

                // Cleared first so a recycled row without place or GPS shows nothing.
                placeTv.setText(null);
                if (post.getPlace() != null || post.hasGps())
                {
                    String placeString = "";

                    if (post.getPlace() != null)
                    {
                        placeString += post.getPlace() + " ";
                    }

                    if (post.hasGps())
                    {
                        // Appends a maps directions anchor built from the latitude and longitude.
                        // The string is parsed as HTML, in compact mode on Android N and later.
                        String url = "http://maps.google.com/maps?daddr=" + post.getGpsLat() + "," + post.getGpsLong();
                        placeString += "(<a href=\"" + url + "\">" + LocaleHelper.getString(R.string.navigate_title).toLowerCase() + "</a>)";
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        placeTv.setText(Html.fromHtml(placeString, Html.FROM_HTML_MODE_COMPACT));
                    }
                    else
                    {
                        placeTv.setText(Html.fromHtml(placeString));
                    }
                    placeTv.setLinkTextColor(Color.parseColor("#20A7DA"));
                    placeTv.setMovementMethod(LinkMovementMethod.getInstance()); // this makes the links clickable
                }

                statesTv.setText(TimelinePost.messageTypeString(mActivity, post.getMessageType(), post.getStatus(), statesTv.getTypeface(), statesTv.getCurrentTextColor()));

                // The icon is blanked before the asynchronous load, so a recycled row never
                // briefly shows the previous post's icon.
                ivIcon.setImageResource(android.R.color.transparent);
                if (post.getIconPath() != null)
                {
                    Glide.with(ApplicationMobileRadio.appContext).load(post.getIconPath())
                            .centerCrop()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(ivIcon);
                }

                // Paging trigger: binding one of the last two posts (index above size minus 3)
                // loads the next page, unless a load is running or the last response has no next
                // page. With 20 posts, indexes 18 and 19 trigger it.
                if (!mActivity.loading && position > posts.size() - 3 &&
                        ActivityTimelineDetail.lastResponse != null && ActivityTimelineDetail.lastResponse.hasNextPage())
                {
                    mActivity.loadItems(true);
                }

                int buttonNormalColor = Color.parseColor("#666666");
                int buttonActiveColor = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
                // Buttons are rebuilt on each bind. Each entry from post.buttons is a list whose
                // element 0 is the title and element 1 is the type.
                buttonsLL.removeAllViews();

                final ArrayList<ArrayList<String>> postButtons = post.buttons(mActivity, true, !DetailGridAdapter.sharedInstance().data.isPrivateAccountMode(), true);
                for (int i = 0; i < postButtons.size(); i++)
                {
                    final ArrayList<String> button = postButtons.get(i);
                    String type = button.get(1);
                    final View buttonLayout = layoutInflater.inflate(R.layout.list_item_timeline_button, holder.parent, false);
                    final TextView buttonTitleTv = (TextView) buttonLayout.findViewById(R.id.button_tv);
                    buttonTitleTv.setText(button.get(0));
                    // The button view's id is set to its index in the row.
                    buttonLayout.setId(i);
                    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

                    if (i != 0)
                    {
                        // Buttons after the first get a 1 px left margin, since setMargins takes
                        // pixels.
                        buttonLayoutParams.setMargins(1, 0, 0, 0);
                    }

                    buttonLayoutParams.weight = 1;

                    if ("notify".equals(type))
                    {
                        // The notify button is a fixed 41 dp icon-only button. The others share
                        // the remaining width through weight 1.
                        buttonLayoutParams.weight = 0;
                        buttonLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, buttonTitleTv.getResources().getDisplayMetrics());
                        buttonTitleTv.setVisibility(View.GONE);
                    }

                    buttonsLL.addView(buttonLayout);
                    // Setting params after addView replaces the default params that addView
                    // assigned.
                    buttonLayout.setLayoutParams(buttonLayoutParams);
                    final ImageView buttonIconIv = (ImageView) buttonLayout.findViewById(R.id.button_iv);
                    buttonTitleTv.setTextColor(buttonNormalColor);

                    if ("like".equals(button.get(1)) && post.isLiked())
                    {
                        buttonTitleTv.setTextColor(buttonActiveColor);
                    }

                    if (type != null)
                    {
                        // Maps the type to an icon. city_news and unknown types keep -1, which
                        // hides the icon area. Only the active like icon is tinted with the accent
                        // colour.
                        int icon = -1;
                        if ("like".equals(type))
                        {
                            icon = post.isLiked() ? R.drawable.post_like_icon_active : R.drawable.post_like_icon;
                        }
                        else
                        {
                            if ("share".equals(type))
                            {
                                icon = R.drawable.post_share_icon;
                            }
                            else
                            {
                                if ("contact_author".equals(type) || "contact_police".equals(type))
                                {
                                    icon = R.drawable.post_contact_icon;
                                }
                                else
                                {
                                    if ("city_news".equals(type))
                                    {
                                        icon = -1;
                                    }
                                    else
                                    {
                                        if ("notify".equals(type))
                                        {
                                            icon = R.drawable.post_notify_icon;
                                        }
                                        else
                                        {
                                            if ("comment".equals(type))
                                            {
                                                icon = R.drawable.post_comment_icon;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (icon != -1)
                        {
                            buttonIconIv.setImageResource(icon);

                            if (icon == R.drawable.post_like_icon_active)
                            {
                                UtilRes.setImageTint(buttonIconIv, buttonActiveColor);
                            }
                        }
                        else
                        {
                            buttonLayout.findViewById(R.id.button_icon_view).setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        buttonLayout.findViewById(R.id.button_icon_view).setVisibility(View.GONE);
                    }

                    buttonLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Like requires checkUserActionPossible. On server success the count
                            // changes by the old state (unliked with 3 likes becomes 4), then the
                            // flag flips and the button is restyled without a full rebind.
                            if ("like".equals(type))
                            {
                                if (ActivityHamburgerMenu.checkUserActionPossible(mActivity)) {
                                    ManagerTimeline.getInstance().likePost(post, new Callback<JSONObject>()
                                    {
                                        @Override
                                        public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
                                        {
                                            post.setLikesCount(post.getLikesCount() + (post.isLiked() ? -1 : 1));

                                            String likesText = post.getLikesCount() > 0 ? String.format(LocaleHelper.getString(R.string.likes_count), post.getLikesCount()) : null;
                                            likesText = post.getSharedCount() > 0 ? (likesText == null ? "" : likesText + "   ") + String.format(LocaleHelper.getString(R.string.share_count), post.getSharedCount()) : likesText;
                                            likesTv.setText(likesText);
                                            post.setLiked(!post.isLiked());

                                            buttonTitleTv.setTextColor(post.isLiked() ? buttonActiveColor : buttonNormalColor);
                                            buttonIconIv.setImageResource(post.isLiked() ? R.drawable.post_like_icon_active : R.drawable.post_like_icon);
                                            if (post.isLiked())
                                            {
                                                UtilRes.setImageTint(buttonIconIv, buttonActiveColor);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<JSONObject> call, Throwable t)
                                        {
                                            t.printStackTrace();
                                        }
                                    });
                                }
                            }
                            else
                            {
                                if ("share".equals(type))
                                {
                                    // Share text starts as the title line but is replaced by the
                                    // plain description when there is one. The post's share URL,
                                    // or the store link built from the package name, is appended.
                                    String shareString = (post.getTitle() != null ? post.getTitle() + "\n" : "");
                                    String descr = post.plainDescription();
                                    shareString = descr != null ? descr + "\n" : shareString;
                                    shareString = shareString + (post.getShareUrl() != null ? post.getShareUrl() : "https://play.google.com/store/apps/details?id=" + mActivity.getPackageName());

                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    if (post.getTitle() != null)
                                    {
                                        share.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
                                    }
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, shareString);
                                    mActivity.startActivity(Intent.createChooser(share, "Share using"));

                                    // The share is reported to the server right after the chooser
                                    // opens. On success the shared count rises by one and only
                                    // this row is rebound.
                                    ManagerTimeline.getInstance().sharePost(post, new Callback<JSONObject>()
                                    {
                                        @Override
                                        public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
                                        {
                                            post.setSharedCount(post.getSharedCount() + 1);
                                            notifyItemChanged(positionNotFiltered);
                                        }

                                        @Override
                                        public void onFailure(Call<JSONObject> call, Throwable t)
                                        {
                                            t.printStackTrace();
                                        }
                                    });
                                }
                                else
                                {
                                    // Contacting the author and contacting the police both open
                                    // the same message screen for the post.
                                    if ("contact_author".equals(type))
                                    {
                                        mActivity.startActivity(ActivityTimelineMessage.createActivityIntent(post, mActivity));
                                    }
                                    else
                                    {
                                        if ("contact_police".equals(type))
                                        {
                                            mActivity.startActivity(ActivityTimelineMessage.createActivityIntent(post, mActivity));
                                        }
                                        else
                                        {
                                            if ("city_news".equals(type))
                                            {
                                                mActivity.startActivity(new Intent(mActivity, ActivitySettings.class));
                                            }
                                            else
                                            {
                                                if ("notify".equals(type))
                                                {
                                                    if (ActivityHamburgerMenu.checkUserActionPossible(mActivity)) {
                                                        mActivity.startActivity(new Intent(mActivity, ActivityNotificationSettings.class));
                                                    }
                                                }
                                                else
                                                {
                                                    if ("comment".equals(type))
                                                    {
                                                        // Commenting is refused with a toast while a city is
                                                        // only being browsed. Otherwise the post detail
                                                        // dialog opens.
                                                        if (CityHeaderView.isBrowsingCity)
                                                        {
                                                            Toast.makeText(mActivity, LocaleHelper.getString(R.string.post_make_comment_not_subscribed_error), Toast.LENGTH_LONG).show();
                                                        }
                                                        else
                                                        {
                                                            showReportDetail(post);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                // The whole button bar collapses when post.buttons returns no entries.
                v.findViewById(R.id.post_buttons_container).setVisibility(postButtons.size() == 0 ? View.GONE : View.VISIBLE);

                v.findViewById(R.id.collapseLl).setVisibility(post.isPostMenuPossible() ? View.VISIBLE : View.GONE);

                if (post.isPostMenuPossible())
                {
                    v.findViewById(R.id.collapseLl).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // The post menu needs checkUserActionPossible. Edit and delete are
                            // offered only when the post's author id equals the current user's id.
                            if (ActivityHamburgerMenu.checkUserActionPossible(mActivity)) {
                                PostBottomDialog.PostBottomDialogListener listener = new PostBottomDialog.PostBottomDialogListener()
                                {
                                    @Override
                                    public boolean canEditDelete()
                                    {
                                        return post.getAuthor() != null && post.getAuthor().intValue() == ManagerUser.getInstance().user.getCmId();
                                    }

                                    @Override
                                    public void editPost()
                                    {
                                        // Edit reuses the new-post screen with the existing post.
                                        // The city comes from ManagerDetail, and the group ids
                                        // come from postsPageItem.
                                        ActivityNewPost.start(mActivity, ManagerDetail.getInstance().currentCityId, postsPageItem.postGroupIds, post);
                                    }

                                    @Override
                                    public void deletePost()
                                    {
                                        new AlertDialog.Builder(mActivity).setTitle(LocaleHelper.getString(R.string.post_delete_title))
                                                .setMessage(LocaleHelper.getString(R.string.post_delete_subtitle))
                                                .setNegativeButton(LocaleHelper.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i)
                                                    {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                                .setPositiveButton(LocaleHelper.getString(R.string.post_delete_title), new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i)
                                                    {
                                                        dialogInterface.dismiss();

                                                        ManagerTimeline.getInstance().deletePost(post, new Callback<JSONObject>()
                                                        {
                                                            @Override
                                                            public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
                                                            {
                                                                // After a confirmed delete succeeds, the post is
                                                                // removed by identity and the whole list is redrawn,
                                                                // because positions below it shift.
                                                                posts.remove(post);
                                                                notifyDataSetChanged();
                                                            }

                                                            @Override
                                                            public void onFailure(Call<JSONObject> call, Throwable t)
                                                            {
                                                                t.printStackTrace();
                                                                Toast.makeText(mActivity, ApplicationMobileRadio.apiError(t, 71), Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                }).create().show();
                                    }

                                    @Override
                                    public void changeSubscription(boolean value)
                                    {
                                        // The post's subscribed flag changes only after the server
                                        // confirms. A failure shows a toast and leaves the flag
                                        // unchanged.
                                        if (value)
                                        {
                                            ManagerTimeline.getInstance().subscribePost(post.getId(), new Callback<JSONObject>()
                                            {
                                                @Override
                                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
                                                {
                                                    post.setSubscribed(value);
                                                }

                                                @Override
                                                public void onFailure(Call<JSONObject> call, Throwable t)
                                                {
                                                    t.printStackTrace();
                                                    Toast.makeText(mActivity, ApplicationMobileRadio.apiError(t, 104), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                        else
                                        {
                                            ManagerTimeline.getInstance().unsubscribePost(post.getId(), new Callback<JSONObject>()
                                            {
                                                @Override
                                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
                                                {
                                                    post.setSubscribed(value);
                                                }

                                                @Override
                                                public void onFailure(Call<JSONObject> call, Throwable t)
                                                {
                                                    t.printStackTrace();
                                                    Toast.makeText(mActivity, ApplicationMobileRadio.apiError(t, 103), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                };

                                // The subscription value is passed only when comments are enabled.
                                // Otherwise null is passed.
                                PostBottomDialog postBottomDialog = new PostBottomDialog(post.getPlace(), post.getCityId(), listener, true, post.isCommentsEnabled() ? Boolean.valueOf(post.isSubscribed()) : null);
                                postBottomDialog.show(mActivity.getSupportFragmentManager(), "post_bottom_dialog");
                            }
                        }
                    });
                }

                // The description is rendered as HTML. Links using the app: scheme are routed
                // inside the app, and all other links open in the device browser.
                HtmlText text = HtmlText.from(post.getDescription()).setOnTagClickListener(new OnTagClickListener()
                {
                    @Override
                    public void onLinkClick(Context context, String href)
                    {
                        if (href.startsWith("app:"))
                        {
                            // The post id is taken from the text after the prefix, so
                            // "app:timeline/42" opens post 42 in a detail dialog.
                            if (href.startsWith("app:timeline/"))
                            {
                                Integer postId = Integer.parseInt(href.replace("app:timeline/", ""));
                                if (postId != null)
                                {
                                    showPostDetail(postId, null);
                                }
                            }
                            else if (href.endsWith("app:settings-notifications"))
                            {
                                ActivityTimelineDetail.handleContentClick(href, mActivity);
                            }
                            else if (href.startsWith("app:settings-subscriptions-edit/"))
                            {
                                // Opens the settings of the user's subscribed city whose id
                                // matches the link. Nothing happens when there is no user or no
                                // matching city.
                                int cityId = Integer.parseInt(href.replace("app:settings-subscriptions-edit/", ""));
                                if (ManagerUser.getInstance().user != null)
                                {
                                    for (MRCitySettings citySettings : ManagerUser.getInstance().user.getCities())
                                    {
                                        if (citySettings.getCityId() == cityId)
                                        {
                                            ActivitySettings.showCitySettings(citySettings, false, mActivity);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Any app: link, handled or not, stops here and never reaches the
                            // browser.
                            return;
                        }

                        ActivityBase.openDeviceBrowserFor(mActivity, href, true);
                    }

                    // Sharing from the dialog opens another dialog for the shared post. An update
                    // inside it reloads that post in this list by id.
                    private void showPostDetail(final int postId, TimelinePost post)
                    {
                        PostDetailDialog report = new PostDetailDialog(mActivity);
                        report.prepareFor(postId, null, null, new PostDetailDialog.PostDetailDialogListener()
                        {
                            @Override
                            public Context getContext()
                            {
                                return mActivity;
                            }

                            @Override
                            public void onSharePost(TimelinePost post)
                            {
                                showPostDetail(post.getId(), null);
                            }

                            @Override
                            public void postWasUpdated()
                            {
                                reloadPostById(postId);
                            }

                            @Override
                            public String getDialogTitle()
                            {
                                return null;
                            }

                            @Override
                            public void onDeletePost()
                            {
                            }
                        });
                        report.show();
                    }

                    @Override
                    public void onImageClick(Context context, List<String> imageUrls, int position)
                    {
                    }
                });

                final TextView ftvObsah = contentTv;
                text.after(new HtmlText.After()
                {
                    @Override
                    public CharSequence after(SpannableStringBuilder html)
                    {
                        SpannableStringBuilder data = new SpannableStringBuilder(html);
                        try
                        {
                            // Strips trailing newlines from the rendered text in place, so
                            // "text\n\n" becomes "text". If anything throws, the copy taken before
                            // trimming is returned.
                            while (html.toString().endsWith("\n"))
                            {
                                html.replace(html.toString().length() - 1, html.toString().length(), "");
                            }
                            return html;
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                            return data;
                        }
                    }
                }).into(ftvObsah);

                final RelativeLayout showMoreView = (RelativeLayout) v.findViewById(R.id.showMoreView);
                final TextView showMore = (TextView) v.findViewById(R.id.showMore);
                showMore.setText(LocaleHelper.getString(R.string.post_button_show_more));

                // Measured after layout through post(), because the line count is only known once
                // the text is laid out. More than 4 lines caps the text at 4 and shows the "show
                // more" control.
                if (!post.moreTextRequired)
                {
                    contentTv.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ftvObsah.getText().toString();
                            if (ftvObsah.getLineCount() > 4)
                            {
                                showMoreView.setVisibility(View.VISIBLE);
                                ftvObsah.setMaxLines(4);

                                showMore.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        showMoreView.setVisibility(View.GONE);
                                        ftvObsah.setMaxLines(Integer.MAX_VALUE);
                                        // Recording the expanded state on the post keeps it
                                        // expanded when the row is rebound later.
                                        post.moreTextRequired = true;
                                    }
                                });
                            }
                            else
                            {
                                showMoreView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                else
                {
                    showMoreView.setVisibility(View.GONE);
                    ftvObsah.setMaxLines(Integer.MAX_VALUE);
                }

                // The content view is hidden when the rendered text is empty, so a post without a
                // description leaves no blank line.
                if (ftvObsah.getText().toString() == null || ftvObsah.getText().toString().isEmpty())
                {
                    ftvObsah.setVisibility(View.GONE);
                }
                else
                {
                    ftvObsah.setVisibility(View.VISIBLE);
                }

                // Attachments are rebuilt on each bind. Files with a null URL are skipped, and
                // each remaining card opens its link in the browser.
                final LinearLayout buttonAttachmentsLL = (LinearLayout) (holder.itemView.findViewById(R.id.button_attachments_ll));
                buttonAttachmentsLL.removeAllViews();
                if (post.getFiles().size() > 0)
                {
                    buttonAttachmentsLL.setVisibility(View.VISIBLE);
                    for (final TimelinePostFile attachment : post.getFiles())
                    {
                        final String link = attachment.getUrl();
                        if (link != null)
                        {
                            final CardView buttonLayout = (CardView) layoutInflater.inflate(R.layout.button_timeline_item_attachment, buttonAttachmentsLL, false);
                            ((TextView) buttonLayout.findViewById(R.id.name_tv)).setText(attachment.getName());
                            buttonLayout.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    ActivityBase.openDeviceBrowserFor(mActivity, link, true);
                                }
                            });
                            buttonLayout.setCardBackgroundColor(AccountConfigManager.sharedManager().getPostAttachmentColor());
                            ((TextView) buttonLayout.findViewById(R.id.name_tv)).setTextColor(AccountConfigManager.sharedManager().getPostAttachmentTextColor());
                            buttonAttachmentsLL.addView(buttonLayout);
                        }
                    }
                }
                else
                {
                    buttonAttachmentsLL.setVisibility(View.GONE);
                }

                // The poll section is always rebuilt. Comments show the latest one only when
                // comments are enabled; otherwise the comments layout is emptied.
                preparePollView(holder, post.getPoll(), layoutInflater);
                if (post.isCommentsEnabled())
                {
                    prepareCommentsView(holder, layoutInflater, post, post.getLastComment(), null);
                }
                else
                {
                    ((LinearLayout) holder.itemView.findViewById(R.id.commentsLayout)).removeAllViews();
                }

                showMore.setTextColor(AccountConfigManager.sharedManager().getPostLinksColor());
                contentTv.setLinkTextColor(AccountConfigManager.sharedManager().getPostLinksColor());
                contentTv.setMovementMethod(LinkMovementMethod.getInstance());

                ((CardView) v.findViewById(R.id.linkLL)).setCardBackgroundColor(finaleReplaceButtonWithImagesCount ? Color.WHITE : AccountConfigManager.sharedManager().getPostImageButtonColor());
                ((TextView) v.findViewById(R.id.linkTV)).setTextColor(finaleReplaceButtonWithImagesCount ? Color.parseColor("#222222") : AccountConfigManager.sharedManager().getPostImageButtonTextColor());
                UtilRes.setImageTint((ImageView) v.findViewById(R.id.leftIv), AccountConfigManager.sharedManager().getPostImageButtonColor());
                UtilRes.setImageTint((ImageView) v.findViewById(R.id.rightIv), AccountConfigManager.sharedManager().getPostImageButtonColor());
            }
        }
    }

    /**
     * Returns null for non-post rows, where fixPosition is negative, and for positions past the
     * end. In the normal timeline with an info row, position 3 maps to posts[0].
     */
    public TimelinePost getItem(int i)
    {
        int fixedPosition = fixPosition(i);

        if (fixedPosition < 0)
        {
            return null;
        }

        return posts != null && fixedPosition < posts.size() ? posts.get(fixedPosition) : null;
    }

    /**
     * Looks up the first post with this id. Nothing is requested when it is absent. On success,
     * the first post in the response replaces the one at the index found before the call.
     */
    public void reloadPostById(final int postId)
    {
        Integer replacingIndex = null;
        for (int i = 0; i < posts.size(); i++)
        {
            if (posts.get(i).getId() == postId)
            {
                replacingIndex = i;
                break;
            }
        }

        if (replacingIndex != null)
        {
            final int replaceIndex = replacingIndex;
            ManagerTimeline.getInstance().postById(postId, new Callback<TimelineResponse>()
            {
                @Override
                public void onResponse(Call<TimelineResponse> call, Response<TimelineResponse> response)
                {
                    if (response.body() != null && !response.body().getPosts().isEmpty())
                    {
                        posts.set(replaceIndex, response.body().getPosts().get(0));
                        notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(Call<TimelineResponse> call, Throwable t)
                {
                    t.printStackTrace();
                }
            });
        }
    }

    // Converts an adapter position into an index into posts
    private int fixPosition(int i)
    {
        int fixedPosition;

        if (postsPageItem != null)
        {
            // For example, with one history entry, three submenu items and create allowed, the
            // result is i - 6, so the first post sits at adapter position 6.
            fixedPosition = i - 1 - (submenuHistory != null && submenuHistory.size() > 0 ? 1 : 0) - (postsPageItem.items != null && postsPageItem.items.items != null ? postsPageItem.items.items.size() : 0)
                                   - (postsPageItem.hasUserPostsAllowed ? 1 : 0);
        }
        else
        {
            fixedPosition = i - 2;
        }

        return postsPageItem == null && (this.gpsInfoRequired
                || this.filterInfoRequired
                || warningProfileRequired
                || warningLoginRequired
                || warningCitiesReqired.size() > 0) ? fixedPosition - 1 : fixedPosition;
    }

    /**
     * True when no filter is selected or any filter is not of the news type, and loading has
     * finished, the filter box is not already shown and the last response has no next page.
     * Filters [news, news] give false; [news, other] give true.
     */
    private boolean hasFilterBottomInfo()
    {
        if (mActivity == null)
        {
            return false;
        }

        List<TimelineFilter> filters = ActivityTimelineDetail.filters;
        boolean bottomInfoRequired = filters.size() == 0;
        for (int i = 0; i < filters.size(); i++)
        {
            if (filters.get(i).type != TimelineFilter.FilterType.news)
            {
                bottomInfoRequired = true;
            }
        }
        return bottomInfoRequired && !mActivity.loading && !filterInfoRequired && ActivityTimelineDetail.lastResponse != null && !ActivityTimelineDetail.lastResponse.hasNextPage();
    }

    /**
     * Clears the shared static flag and redraws this adapter. The activity is then told whether
     * the link was followed or the warning dismissed, with true marking the login warning.
     */
    private void closeLoginWarning(boolean shouldOpenLink)
    {
        warningLoginRequired = false;
        notifyDataSetChanged();
        if (mActivity != null)
        {
            if (shouldOpenLink)
            {
                mActivity.warningLinkClicked(null, true);
            }
            else
            {
                mActivity.warningClosed(null, true);
            }
        }
    }

    /**
     * Same flow as the login warning, but for the profile flag, with false as the second activity
     * argument.
     */
    private void closeProfileWarning(boolean shouldOpenLink)
    {
        warningProfileRequired = false;
        notifyDataSetChanged();
        if (mActivity != null)
        {
            if (shouldOpenLink)
            {
                mActivity.warningLinkClicked(null, false);
            }
            else
            {
                mActivity.warningClosed(null, false);
            }
        }
    }

    /**
     * Removes only this city's entry by equals. The info row remains while other city warnings
     * exist.
     */
    private void closeCityWarning(boolean shouldOpenLink, MRCitySettings citySettings)
    {
        warningCitiesReqired.remove(citySettings);
        notifyDataSetChanged();
        if (mActivity != null)
        {
            if (shouldOpenLink)
            {
                mActivity.warningLinkClicked(citySettings, false);
            }
            else
            {
                mActivity.warningClosed(citySettings, false);
            }
        }
    }

    /**
     * Call this after changing the static warning fields elsewhere. The action string matches the
     * constructor's registration, so each registered adapter runs notifyDataSetChanged.
     */
    public static void warningDataSetChanged(Context context)
    {
        Intent intent = new Intent("mWarningDataSetChangedReceiver");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Recounts and rebinds every row, since warning changes can add or remove the info row and
     * shift all post positions.
     */
    private final BroadcastReceiver mWarningDataSetChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            notifyDataSetChanged();
        }
    };

    /**
     * Keeps the view type so binding can dispatch without recomputing it, the parent for inflating
     * button rows, and the image request so a recycled holder can clear a pending load.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder
    {
        View view;
        Request imageRequest = null;
        int viewType;
        ViewGroup parent;

        public ViewHolder(View view, ViewGroup parent, int viewType)
        {
            super(view);

            this.view = view;
            this.viewType = viewType;
            this.parent = parent;
        }
    }

    /**
     * Web mode needs both an item and a link. isWebViewItem alone also covers link-less items.
     */
    public boolean isWebViewLink()
    {
        return isWebViewItem() && webViewItem.link != null;
    }

    /**
     * Ignored unless a submenu mode is active. Issue items with a category open the reports screen
     * and browser items with a link open the device browser; neither touches the history.
     */
    private void changeTimelineSubmenu(CityGrid.CityGridItem newItem)
    {
        if (this.webViewItem == null && this.postsPageItem == null)
        {
            return;
        }

        if (newItem.isIssueManagementType() && newItem.categoryId != null)
        {
            ActivityAccountPhotoreport.openReportsFor(mActivity, DetailGridAdapter.sharedInstance().data.accountId, DetailGridAdapter.sharedInstance().data.title, newItem.categoryId);
        }
        else
        {
            if (newItem.isBrowserType() && newItem.link != null)
            {
                ActivityBase.openDeviceBrowserFor(mActivity, newItem.link, true);
            }
            else
            {
                // Pushes the item onto the history and makes it current. Web mode only redraws,
                // since the page loads on bind, while posts mode asks the activity to reload
                // posts.
                submenuHistory.add(newItem);
                if (this.webViewItem != null)
                {
                    this.webViewItem = newItem;
                    mActivity.startLoading();
                    notifyDataSetChanged();
                }
                else
                {
                    this.postsPageItem = newItem;
                    mActivity.startLoading();
                    mActivity.updateData(true);
                }
            }
        }
    }

    /**
     * Pops only when more than one entry exists, making the new top item current. With [Root, A,
     * B], back leaves [Root, A] and shows A.
     */
    private void changeTimelineSubmenuBack()
    {
        if (submenuHistory.size() > 1)
        {
            submenuHistory.remove(submenuHistory.size() - 1);

            if (this.webViewItem != null)
            {
                this.webViewItem = submenuHistory.get(submenuHistory.size() - 1);
                mActivity.startLoading();
                notifyDataSetChanged();
            }
            else
            {
                this.postsPageItem = submenuHistory.get(submenuHistory.size() - 1);
                mActivity.startLoading();
                mActivity.updateData(true);
            }
        }
        else
        {
            // At the first level, web mode clears the history and returns to the grid's root item.
            // A posts page at that level does nothing.
            if (this.webViewItem != null)
            {
                submenuHistory.removeAll(submenuHistory);
                DetailGridAdapter.sharedInstance().showRootItem();
            }
        }
    }

    /**
     * Rebuilds all option rows and the validity line on every call, including the re-render after
     * voting. Options of expired polls are grey and not clickable.
     */
    private void preparePollView(final ViewHolder holder, final TimelinePostPoll poll, LayoutInflater layoutInflater)
    {
        final LinearLayout pollLayout = (LinearLayout) holder.itemView.findViewById(R.id.pollLayout);
        pollLayout.removeAllViews();

        if (poll != null)
        {
            pollLayout.setVisibility(View.VISIBLE);
            for (final TimelinePostPollOption option : poll.getOptions())
            {
                int color = poll.isInPast() ? Color.GRAY : AccountConfigManager.sharedManager().getAdapterAccessoryColor();
                final ConstraintLayout buttonLayout = (ConstraintLayout) layoutInflater.inflate(R.layout.item_timeline_poll_option, pollLayout, false);

                ((TextView) buttonLayout.findViewById(R.id.titleTv)).setText(option.getTitle());
                // Counts are visible for public results, or for results public once expired after
                // the poll has ended.
                if (TimelinePostPoll.ResultMode._public.equals(poll.getResultMode()) || (TimelinePostPoll.ResultMode._publicWhenExpired.equals(poll.getResultMode()) && poll.isInPast()))
                {
                    buttonLayout.findViewById(R.id.countTv).setVisibility(View.VISIBLE);
                    ((TextView) buttonLayout.findViewById(R.id.countTv)).setText(String.format("%dx", option.getAnswers()));
                }
                else
                {
                    buttonLayout.findViewById(R.id.countTv).setVisibility(View.GONE);
                }

                // Bar width is 1 for the selected option and 0 otherwise when counts are hidden.
                // With counts shown and answers above 0 it is the share of answers: 3 of 12 gives
                // 0.25.
                float progress = option.isSelected() ? 1 : 0;
                if (buttonLayout.findViewById(R.id.countTv).getVisibility() == View.VISIBLE && option.getAnswers() > 0)
                {
                    progress = ((float) option.getAnswers()) / (float) poll.getTotalAnswers();
                }

                if (option.isSelected())
                {
                    ((ImageView) buttonLayout.findViewById(R.id.checkmarkIv)).setImageDrawable(UtilRes.setTint(mActivity.getResources().getDrawable(R.drawable.ic_checked_radio), Color.WHITE));
                }
                else
                {
                    ((ImageView) buttonLayout.findViewById(R.id.checkmarkIv)).setImageDrawable(UtilRes.setTint(mActivity.getResources().getDrawable(R.drawable.ic_empty_radio), color));
                }

                ((CardView) buttonLayout.findViewById(R.id.backgroundCv)).setCardBackgroundColor(color);
                buttonLayout.findViewById(R.id.backgroundCv).setAlpha(0.2f);
                ((CardView) buttonLayout.findViewById(R.id.progressCv)).setCardBackgroundColor(color);
                buttonLayout.findViewById(R.id.progressCv).setAlpha(option.isSelected() ? 1 : 0.4f);
                ((TextView) buttonLayout.findViewById(R.id.titleTv)).setTextColor(option.isSelected() ? Color.WHITE : color);
                ((TextView) buttonLayout.findViewById(R.id.countTv)).setTextColor(option.isSelected() && progress > 0.9f ? Color.WHITE : color);

                final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) buttonLayout.findViewById(R.id.progressCv).getLayoutParams();
                // A full bar is set as 0.99999 instead of 1, and every other fraction is used as
                // is.
                layoutParams.matchConstraintPercentWidth = progress == 1 ? 0.99999f : progress;
                buttonLayout.findViewById(R.id.progressCv).setLayoutParams(layoutParams);
                // Only open polls with an option id get a click handler. The id is stored in the
                // row's tag and read back on click.
                if (!poll.isInPast() && option.getId() != null)
                {
                    buttonLayout.setTag(option.getId());
                    buttonLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Voting requires checkUserActionPossible, refuses with a toast while
                            // browsing a city, and does nothing when the tapped option is already
                            // selected.
                            if (!ActivityHamburgerMenu.checkUserActionPossible(mActivity)) {
                                return;
                            }

                            if (CityHeaderView.isBrowsingCity)
                            {
                                Toast.makeText(mActivity, LocaleHelper.getString(R.string.post_poll_not_subscribed_error), Toast.LENGTH_LONG).show();
                                return;
                            }

                            TimelinePostPollOption lastSelected = null;
                            for (TimelinePostPollOption iterateOption : poll.getOptions())
                            {
                                if (iterateOption.isSelected())
                                {
                                    lastSelected = iterateOption;
                                    break;
                                }
                            }

                            final Integer answerId = (Integer) v.getTag();
                            if (lastSelected != null && lastSelected.getId().equals(answerId))
                            {
                                return;
                            }

                            final TimelinePostPollOption finalLastSelected = lastSelected;
                            ManagerTimeline.getInstance().updatePollAnswer(poll, answerId, new Callback<JSONObject>()
                            {
                                @Override
                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response)
                                {
                                    // After the server accepts the vote, the counts are adjusted
                                    // locally. With A at 5 votes and selected and B at 2, choosing
                                    // B gives A 4 and B 3, then the totals are reset and the view
                                    // is rebuilt.
                                    for (TimelinePostPollOption option : poll.getOptions())
                                    {
                                        if (finalLastSelected != null && finalLastSelected.getId().equals(option.getId()))
                                        {
                                            option.setAnswers(option.getAnswers() - 1);
                                        }
                                        option.setSelected(option.getId().equals(answerId));
                                        if (option.isSelected())
                                        {
                                            option.setAnswers(option.getAnswers() + 1);
                                        }
                                    }
                                    poll.resetTotalAnswers();
                                    preparePollView(holder, poll, layoutInflater);
                                }

                                @Override
                                public void onFailure(Call<JSONObject> call, Throwable t)
                                {
                                    t.printStackTrace();
                                }
                            });
                        }
                    });
                }

                pollLayout.addView(buttonLayout);
            }

            // The validity line is added after the options: an "ended" text for past polls, an end
            // date and time for open ones, and a no-limit text when no end is set.
            final TextView validityTv = new TextView(mActivity);
            validityTv.setTextColor(Color.LTGRAY);
            validityTv.setTextSize(11);
            if (poll.getValid() != null)
            {
                if (poll.isInPast())
                {
                    validityTv.setText(LocaleHelper.getString(R.string.post_poll_validity_ends));
                }
                else
                {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(poll.getValid());

                    validityTv.setText(String.format(LocaleHelper.getString(R.string.post_poll_validity_until), TimelinePost.getDateString(calendar) + " " + TimelinePost.getTimeString(calendar)));
                }
            }
            else
            {
                validityTv.setText(LocaleHelper.getString(R.string.post_poll_validity_no_limited));
            }

            pollLayout.addView(validityTv);
        }
        else
        {
            pollLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A non-null last comment shows only that comment plus a "show all comments" button. Otherwise
     * restOfComments is listed, and nothing is listed when it is null. The only call here passes
     * null for it.
     */
    private void prepareCommentsView(ViewHolder holder, LayoutInflater layoutInflater, final TimelinePost post, TimelinePostComment lastComment, List<TimelinePostComment> restOfComments)
    {
        final LinearLayout commentsLayout = (LinearLayout) holder.itemView.findViewById(R.id.commentsLayout);
        commentsLayout.removeAllViews();
        final boolean showMoreCommentsButton = lastComment != null;

        ArrayList<TimelinePostComment> comments = new ArrayList<>();

        if (showMoreCommentsButton)
        {
            comments.add(lastComment);
        }
        else
        {
            if (restOfComments != null)
            {
                comments.addAll(restOfComments);
            }
        }


        int color = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
        for (TimelinePostComment comment : comments)
        {
            // The initials badge uses the accent colour at alpha 25 of 255 behind initials drawn
            // in the full accent colour.
            final RelativeLayout buttonLayout = (RelativeLayout) layoutInflater.inflate(R.layout.item_timeline_post_comment, commentsLayout, false);

            ((CardView) buttonLayout.findViewById(R.id.inicialsCv)).setCardBackgroundColor(ColorUtils.setAlphaComponent(color, 25));
            ((TextView) buttonLayout.findViewById(R.id.inicialsTv)).setTextColor(color);
            ((TextView) buttonLayout.findViewById(R.id.inicialsTv)).setText(comment.getInicials());
            ((TextView) buttonLayout.findViewById(R.id.commenterTv)).setText(comment.getUserSignature());
            ((TextView) buttonLayout.findViewById(R.id.commentedTv)).setText(Util.convertDateDifferentToString(comment.getCreatedAt()));
            ((TextView) buttonLayout.findViewById(R.id.commentTv)).setText(comment.getText());
            commentsLayout.addView(buttonLayout);
        }

        if (showMoreCommentsButton)
        {
            final TextView showAllCommentsTv = new TextView(mActivity);
            int borderSize = UtilRes.dpToPxInt(10, null);
            showAllCommentsTv.setPadding(borderSize, borderSize, borderSize, borderSize);
            showAllCommentsTv.setTextColor(Color.parseColor("#222222"));
            showAllCommentsTv.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            showAllCommentsTv.setText(LocaleHelper.getString(R.string.post_button_show_all_comments));
            showAllCommentsTv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // "Show all comments" opens the post detail dialog, which is where the full
                    // comment list is shown.
                    showReportDetail(post);
                }
            });

            commentsLayout.addView(showAllCommentsTv);
        }
    }

    /**
     * Opens the post detail dialog for this post. A share inside it opens another dialog for the
     * shared post, and an update reloads this post in the list by id.
     */
    private void showReportDetail(final TimelinePost post)
    {
        PostDetailDialog report = new PostDetailDialog(mActivity, false);
        report.prepareFor(post.getId(), null, null, new PostDetailDialog.PostDetailDialogListener()
        {
            @Override
            public Context getContext()
            {
                return mActivity;
            }

            @Override
            public void onSharePost(TimelinePost post)
            {
                showReportDetail(post);
            }

            @Override
            public void postWasUpdated()
            {
                reloadPostById(post.getId());
            }

            @Override
            public String getDialogTitle()
            {
                return null;
            }

            @Override
            public void onDeletePost()
            {
            }
        });
        report.show();
    }

    /**
     * True whenever a web item is set, even one without a link. isWebViewLink also requires the
     * link.
     */
    public boolean isWebViewItem()
    {
        return this.webViewItem != null;
    }

    /**
     * Takes the second-to-last label of the lower-cased host and compares it with a fixed label,
     * so "x.sample.org" compares "sample". A link without a host, or a host with one label, gives
     * false.
     */
    private static boolean isMunipolisHost(String link)
    {
        String host = Uri.parse(link).getHost();
        if (host == null)
        {
            return false;
        }
        String[] labels = host.toLowerCase(Locale.ROOT).split("\\.");
        return labels.length >= 2 && "munipolis".equals(labels[labels.length - 2]);
    }
}
