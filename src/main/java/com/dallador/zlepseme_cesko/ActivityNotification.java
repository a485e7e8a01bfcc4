/*
 * Shows a swipe-to-refresh list of notifications for the current user, preceded by placeholder
 * rows for reports saved offline in Realm. The adapter reads straight from the
 * MRNotificationManager singleton (allNotifications and allResponse), and loadData asks that
 * manager for a page and redraws the list when the page arrives; rendering the second-to-last row
 * requests the next page. Tapping a row that has a detail goes to showDetail, which branches on
 * the detail type to a post dialog (sometimes after fetching the city's privateAccountMode), an
 * HTML dialog or an issue screen. ProgressHUD stays up until each branch finishes. A static field
 * lets other code queue a detail that onCreate opens.
 */
package com.dallador.zlepseme_cesko;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.BaseIssue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.Issue;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.detail_dialog.PostDetailDialog;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.my_reports.ActivityReportDetail;
import com.dallador.zlepseme_cesko.notification.NotifDetail;
import com.dallador.zlepseme_cesko.notification.manager.MRNotificationManager;
import com.dallador.zlepseme_cesko.notification.manager.response.MRNotification;
import com.dallador.zlepseme_cesko.notification.manager.response.MRNotificationResponse;
import com.dallador.zlepseme_cesko.realm.MROfflineReport.MROfflineReport;
import com.dallador.zlepseme_cesko.realm.MRRealmObject;
import com.dallador.zlepseme_cesko.report.ActivityCitySelectReport;
import com.dallador.zlepseme_cesko.report.ReportApiManager;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;
import com.dallador.zlepseme_cesko.view.ToolbarItem;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import io.realm.Realm;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityNotification extends ActivityCity implements SwipeRefreshLayout.OnRefreshListener {

    private ListView listView = null;
    private SwipeRefreshLayout mSwipeView = null;
    private TextView mEmptyText = null;

    /**
     * Holds the most recently opened detail dialog; each new dialog replaces it, and onDestroy
     * dismisses the one it holds so it does not outlive the activity.
     */
    PostDetailDialog postDetailDialog = null;

    /**
     * Stays null until prepareView finds the list view, which is why callbacks check it before
     * notifying.
     */
    private BaseAdapter mAdapter = null;
    /**
     * Number of MROfflineReport rows in Realm; these fill the first offlineItems list positions
     * and shift every notification index by that amount.
     */
    private int offlineItems = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean statusBarHeightObtained) {
        super.onCreate(savedInstanceState, statusBarHeightObtained);
        // When the flag is false, only the superclass setup runs and none of the view or data work
        // below happens.
        if (!statusBarHeightObtained) return;

        ToolbarItem item = getNotifyToolbarItem();
        if (item != null)
            item.setSelected(true);

        // The adapter must exist before the Realm count below so that its notifyDataSetChanged can
        // redraw the list with the offline rows.
        prepareView();

        MRRealmObject.getDefaultRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                offlineItems = (int) realm.where(MROfflineReport.class).count();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        });

        // Hands every notification the manager holds right now, with the current user, to the
        // manager's after-shown status update.
        MRNotificationManager.getInstance().quietlyChangeNotificationStatusesAfterShown(MRNotificationManager.getInstance().allNotifications, ManagerUser.getInstance().user, ApplicationMobileRadio.appContext);

        // A detail queued through the static field is opened once and then cleared, so a later
        // creation of this activity does not open it again.
        if (showNotificationIdDetailOnAppeared != null) {
            showDetail(showNotificationIdDetailOnAppeared);
            showNotificationIdDetailOnAppeared = null;
        }
    }

    @Override
    public boolean setContentView() {
        // When the superclass declines, no layout is set and false is passed on.
        if (!super.setContentView()) return false;
        setContentView(R.layout.activity_notfication);
        return true;
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        setTextToView(R.string.notification_list_title, R.id.navigation_title);
    }

    @Override
    protected void onDestroy() {
        if (postDetailDialog != null && postDetailDialog.isShowing()) {
            postDetailDialog.dismiss();
        }
        // A detail request may still be running when the activity goes away, so its progress
        // overlay is closed here too.
        ProgressHUD.dismiss();
        super.onDestroy();
    }


    private void prepareView() {
        listView = (ListView) findViewById(R.id.swipe_target);
        mSwipeView = (SwipeRefreshLayout) findViewById(R.id.listSwipe);
        mEmptyText = (TextView) findViewById(R.id.emptyText);
        mEmptyText.setText(LocaleHelper.getString(R.string.notification_list_empty));

        if (mSwipeView != null) {
            mSwipeView.setOnRefreshListener(this);
        }

        if (listView != null) {
            mAdapter = new BaseAdapter() {

                // offline reports are listed before the notifications
                private int fixedPosition(int position) {
                    // Example: with offlineItems = 2, positions 0 and 1 map to -2 and -1 (offline
                    // rows), and position 2 maps to notification 0.
                    return position - offlineItems;
                }

                @Override
                public int getCount() {
                    int count = MRNotificationManager.getInstance().allNotifications.size() + offlineItems;
                    // Side effect: the empty label is shown only when there are no offline reports
                    // and no notifications, and it is recomputed each time the list asks for the
                    // count.
                    mEmptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
                    return count;
                }

                @Override
                public Object getItem(int position) {
                    // For an offline row the raw position is returned boxed as an Integer, not a
                    // notification.
                    int fixedPosition = fixedPosition(position);
                    if (fixedPosition < 0)
                        return position;

                    return MRNotificationManager.getInstance().allNotifications.get(fixedPosition);
                }

                @Override
                public long getItemId(int position) {
                    // Offline rows use their position as id; notification rows use the
                    // notification's own id.
                    int fixedPosition = fixedPosition(position);
                    if (fixedPosition < 0)
                        return position;

                    return MRNotificationManager.getInstance().allNotifications.get(fixedPosition).id;

                }

                @Override
                public View getView(int position, View view, ViewGroup viewGroup) {

                    LayoutInflater mInflater = LayoutInflater.from(ActivityNotification.this);
                    // A new row is inflated on every call and the recycled view is ignored, so
                    // nothing left from an earlier row has to be reset.
                    View itemView = mInflater.inflate(R.layout.notification_item, viewGroup, false);

                    TextView tvTitle = (TextView) itemView.findViewById(R.id.notificationTitle);
                    TextView tvText = (TextView) itemView.findViewById(R.id.notificationText);
                    TextView tvDate = (TextView) itemView.findViewById(R.id.notificationDate);
                    ImageView ivIcon = (ImageView) itemView.findViewById(R.id.notificationIcon);

                    int fixedPosition = fixedPosition(position);

                    // Offline rows have no notification data: the title is hidden, a fixed
                    // saved-report text is shown in full, and the date slot holds a fixed
                    // pending-send label.
                    if (fixedPosition < 0) {
                        tvTitle.setVisibility(View.GONE);
                        tvText.setText(R.string.notification_saved_report_title);
                        tvText.setMaxLines(Integer.MAX_VALUE);
                        tvDate.setText("čeká na odeslání");
                        return itemView;
                    }

                    final MRNotification notification = (MRNotification) getItem(position);

                    if (notification.icon != null) {
                        // The icon is loaded only when a URL exists, skipping the memory cache and
                        // keeping the source on disk; a fresh row has no stale image to clear.
                        Glide.with(ApplicationMobileRadio.appContext).load(notification.icon).fitCenter().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivIcon);
                    }

                    // Text is cut to two lines unless the notification asks for its full text.
                    tvText.setMaxLines(notification.showFullText ? Integer.MAX_VALUE : 2);

                    // Only rows with a detail get the disclaimer and a click handler; other rows
                    // do nothing when tapped.
                    if (notification.hasDetail()) {
                        itemView.findViewById(R.id.detailDisclaimer).setVisibility(View.VISIBLE);
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (notification.getNotifiDetail() != null)
                                    showDetail(notification.getNotifiDetail());

                                // The first tap on an unread notification reports it to the
                                // manager, marks it read locally and redraws, which hides the
                                // unread marker.
                                if (notification.read == false) {
                                    MRNotificationManager.getInstance().quietlyChangeNotificationStatusAfterShown(notification, ManagerUser.getInstance().user, ApplicationMobileRadio.appContext);
                                    notification.read = true;
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        itemView.findViewById(R.id.detailDisclaimer).setVisibility(View.GONE);
                    }

                    itemView.findViewById(R.id.unreadView).setVisibility(notification.read ? View.GONE : View.VISIBLE);

                    CardView cardViewUnReat = (CardView) itemView.findViewById(R.id.unreadBadgeView);
                    // The unread badge takes the account's theme color.
                    cardViewUnReat.setCardBackgroundColor(AccountConfigManager.sharedManager().getThemeColor());

                    tvTitle.setText(notification.title);

                    // A null title is hidden so it leaves no empty line.
                    if (notification.title == null)
                        tvTitle.setVisibility(View.GONE);

                    if (notification.isHtmlText()) {
                        // HTML text is turned into plain text before display.
                        tvText.setText(TimelinePost.plainText(notification.text));
                    } else {
                        tvText.setText(notification.text);
                    }
                    tvDate.setText(Util.convertDateDifferentToString(notification.sentAt));

                    final MRNotificationResponse tmp = MRNotificationManager.getInstance().allResponse;

                    // load the next page when the end of the list is near
                    if (tmp != null && tmp.page < tmp.totalPages)
                        if (position + 2 == getCount()) {
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    loadData(false);
                                }
                            };
                            r.run();
                        }

                    return itemView;
                }
            };

            listView.setAdapter(mAdapter);
        }

        loadData(UtilNet.isConnected(this));
    }

    private void loadData(boolean fromNetwork) {
        MRNotificationResponse tmp = MRNotificationManager.getInstance().allResponse;
        // The page is 1 for a network load or when no response is held yet; otherwise it is the
        // held page plus one. Example: after page 3, loadData(false) asks for page 4, while
        // loadData(true) starts again at 1.
        MRNotificationManager.getInstance().loadData(true, ActivityNotification.this, ManagerUser.getInstance().user, fromNetwork, (fromNetwork || tmp == null) ? 1 : tmp.page + 1, new MRNotificationManager.NotificationCallback() {
            @Override
            public void onStartCall() {
                showListProgress(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The label is forced visible with the loading text even when rows exist;
                        // getCount sets its visibility from the item count again on the next
                        // redraw.
                        mEmptyText.setVisibility(View.VISIBLE);
                        mEmptyText.setText(LocaleHelper.getString(R.string.notification_list_loading));
                        mEmptyText.postInvalidate();
                    }
                });
            }

            @Override
            public void onFinishCall() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the empty-list text; whether it stays visible is decided again
                        // by getCount on the next redraw.
                        mEmptyText.setVisibility(View.VISIBLE);
                        mEmptyText.setText(LocaleHelper.getString(R.string.notification_list_empty));
                        mEmptyText.postInvalidate();
                    }
                });
            }

            @Override
            public void onResponse(MRNotificationResponse response) {
                // Turning off the spinner also redraws, so the rows now held by the manager
                // appear.
                showListProgress(false);
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                t.printStackTrace();
                showListProgress(false);
                // The number passed with the error (67 here, 68, 89 and 90 elsewhere) tells apart
                // which request failed.
                Toast.makeText(ApplicationMobileRadio.appContext, ApplicationMobileRadio.apiError(t, 67), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The progress overlay is shown first, and every branch must end by dismissing it: directly,
     * through done, or through onFail.
     */
    protected void showDetail(NotifDetail detail) {

        ProgressHUD.show(this);

        if (detail.type.equals(NotifDetail.NotifDetailType.POST_DETAIL)) {
            ManagerTimeline.getInstance().postById(detail.id, new Callback<TimelineResponse>() {
                @Override
                public void onResponse(Call<TimelineResponse> call, final Response<TimelineResponse> response) {
                    // If the body is missing or has no posts, nothing opens and the overlay is
                    // simply dismissed below.
                    if (response.body() != null && response.body().getPosts().size() > 0) {

                        final TimelinePost post = response.body().getPosts().get(0);
                        // A post tied to a city first needs that city's privateAccountMode; a
                        // failed or empty city response opens the dialog with a null mode instead.
                        if (post.hasCityId()) {
                            ApiManager.getInstance().cityDetail(post.getCityId(), null, true, new Callback<CityDetailData>() {
                                @Override
                                public void onResponse(Call<CityDetailData> call, Response<CityDetailData> response2) {
                                    if (response2.body() != null)
                                        done(response2.body().data.privateAccountMode);
                                    else
                                        done(null);
                                }

                                @Override
                                public void onFailure(Call<CityDetailData> call, Throwable t) {
                                    t.printStackTrace();
                                    done(null);
                                }

                                public void done(Integer mode) {
                                    showReportDetail(post, mode);
                                    ProgressHUD.dismiss();
                                }
                            });
                            // Returning here keeps the overlay up until the city request calls
                            // done, instead of dismissing it at once.
                            return;
                        } else {
                            showReportDetail(response.body().getPosts().get(0), null);
                        }
                    }
                    ProgressHUD.dismiss();
                }

                @Override
                public void onFailure(Call<TimelineResponse> call, Throwable t) {
                    onFail(t, 68, ActivityNotification.this);
                }
            });
        } else if (detail.type == NotifDetail.NotifDetailType.HTML_DETAIL) {
            showHtmlDetail(detail.notification);
            ProgressHUD.dismiss();
        } else {
            // This branch dismisses the overlay inside showIssueDetail's callbacks.
            showIssueDetail(detail.id, ActivityNotification.this);
        }
    }

    /**
     * Loads the city accounts first, then the issue. A public issue opens when its account matches
     * one of the loaded cities; otherwise it opens only if the current user wrote it. If neither
     * holds, nothing opens. Static so that other screens can call it with their own context.
     */
    public static void showIssueDetail(final int issueId, final Context context) {
        ActivityCitySelectReport.loadCityAccounts(context, new Callback<List<MRCitySettings>>() {
            @Override
            public void onResponse(Call<List<MRCitySettings>> call, final Response<List<MRCitySettings>> cityList) {
                ReportApiManager.getInstance().getReport(issueId, new Callback<Issue.GetIssue>() {
                    @Override
                    public void onResponse(Call<Issue.GetIssue> call, Response<Issue.GetIssue> response) {
                        if (response.body() != null && response.body().data.issue != null) {
                            BaseIssue issue = response.body().data.issue;
                            boolean shown = false;
                            if (!issue.isPrivate && cityList.body() != null)
                                for (MRCitySettings cs : cityList.body()) {
                                    if (cs.accountId.intValue() == issue.accountId) {
                                        ActivityReportDetail.show(context, issue);
                                        shown = true;
                                        break;
                                    }
                                }
                            // Checking for -1 stops an issue with no known author from matching a
                            // user whose id is also -1.
                            if (!shown && issue.authorId != -1 && issue.authorId == ManagerUser.getInstance().user.getCmId())
                                ActivityReportDetail.show(context, issue);
                        }
                        ProgressHUD.dismiss();
                    }

                    @Override
                    public void onFailure(Call<Issue.GetIssue> call, Throwable t) {
                        onFail(t, 90, context);
                    }
                });
            }

            @Override
            public void onFailure(Call<List<MRCitySettings>> call, Throwable t) {
                onFail(t, 89, context);
            }
        });
    }

    /**
     * Shows the error toast, catching a NullPointerException from it, then always dismisses the
     * overlay so a failed request never leaves it on screen.
     */
    private static void onFail(Throwable t, int id, Context context) {
        try {
            Toast.makeText(context, ApplicationMobileRadio.apiError(t, id), Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        ProgressHUD.dismiss();
    }

    //--------------------------------------------------------------------------------
    //  MARK : UI
    //--------------------------------------------------------------------------------


    protected void showListProgress(boolean show) {

        // Before prepareView has found the list, there is nothing to update.
        if (listView == null) {
            return;
        }

        if (mSwipeView != null) {
            mSwipeView.setRefreshing(show);
        }
        // Hiding the spinner also redraws, so rows that arrived during the load appear.
        if (!show) {

            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set by other code before this activity opens; onCreate reads it once and clears it.
     */
    public static NotifDetail showNotificationIdDetailOnAppeared = null;

    @Override
    public void onRefresh() {
        // The swipe spinner is cleared at once; loadData(true) restarts from page 1, and its
        // onStartCall turns the spinner on again.
        mSwipeView.setRefreshing(false);
        loadData(true);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    //--------------------------------------------------------------------------------
    //  MARK : Post Detail UI
    //--------------------------------------------------------------------------------

    private void showHtmlDetail(final MRNotification notification) {

        // The HTML dialog cannot be deleted, updated or shared, so those callbacks do nothing.
        postDetailDialog = new PostDetailDialog(this, false);
        postDetailDialog.prepareFor(notification, new PostDetailDialog.PostDetailDialogListener() {
            @Override
            public String getDialogTitle() {
                return LocaleHelper.getString(R.string.notification_list_title);
            }

            @Override
            public Context getContext() {
                return ActivityNotification.this;
            }

            @Override
            public void onDeletePost() {
                // not deletable
            }

            @Override
            public void postWasUpdated() {
            }

            @Override
            public void onSharePost(TimelinePost post) {

            }
        });
        postDetailDialog.show();
    }

    private void showReportDetail(TimelinePost post, final Integer mode) {

        // Each call builds a new dialog and replaces the field's reference.
        postDetailDialog = new PostDetailDialog(this, false);
        postDetailDialog.prepareFor(post.getId(), post, mode, new PostDetailDialog.PostDetailDialogListener() {
            @Override
            public String getDialogTitle() {
                return LocaleHelper.getString(R.string.notification_list_title);
            }

            @Override
            public void onSharePost(TimelinePost post) {
                // Sharing reopens a dialog for the given post with the same city mode.
                showReportDetail(post, mode);
            }

            @Override
            public void onDeletePost() {
                // After a post is deleted, the notifications are reloaded from page 1 over the
                // network so the list matches the server.
                loadData(true);
            }

            @Override
            public Context getContext() {
                return ActivityNotification.this;
            }

            @Override
            public void postWasUpdated() {
            }
        });
        postDetailDialog.show();
    }


}
