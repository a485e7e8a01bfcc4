/*
 * Shows one timeline post, or one notification, full-screen inside a dialog by filling a shared
 * detail layout with title, text, images, action buttons, attachments, poll and comments. A caller
 * constructs the dialog and then calls a public prepareFor with a listener, which supplies the
 * context and title and receives share, delete and update events. When only an id is given, the
 * post is fetched first, together with its city's account mode when it has a city, and then
 * rendered through the same path. Comments arrive page by page into mComments through a single
 * in-flight request kept in commentsRequest. Any comment create, edit or delete sets
 * processUpdateCallback, and dismiss then reports postWasUpdated to the listener.
 */
package com.dallador.zlepseme_cesko.detail.detail_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityHamburgerMenu;
import com.dallador.zlepseme_cesko.ActivitySettings;
import com.dallador.zlepseme_cesko.ActivityTimelineDetail;
import com.dallador.zlepseme_cesko.ActivityTimelineMessage;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid.CityDetailData;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.ImageDetailActivity;
import com.dallador.zlepseme_cesko.detail.header.CityHeaderView;
import com.dallador.zlepseme_cesko.detail.post_bottom_dialog.PostBottomDialog;
import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostComment;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostCommentResponse;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostFile;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostPoll;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePostPollOption;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.menu.ActivityNotificationSettings;
import com.dallador.zlepseme_cesko.notification.manager.response.MRNotification;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.listener.OnSwipeTouchListener;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.image.OrientedImageView;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A plain Dialog whose content is dialog_report_detail; every render method looks its views up by
 * id inside R.id.detail_item, so the same views are refilled on each render rather than recreated.
 */
public class PostDetailDialog extends Dialog {

    /**
     * The comments page request currently in flight. While it is non-null, loadComments refuses to
     * start another one, and dismiss cancels it.
     */
    private Call<TimelinePostCommentResponse> commentsRequest;

    /**
     * Supplied by the host. getContext is used for toasts, inflaters, starting activities and as
     * the parent of nested dialogs, and some paths cast it to Activity or AppCompatActivity, so it
     * must be an activity context that lives as long as the dialog.
     */
    public interface PostDetailDialogListener {
        Context getContext();
        String getDialogTitle();
        void onSharePost(TimelinePost post);
        void onDeletePost();
        void postWasUpdated();
    }

    /**
     * -1 means no id. If prepareFor receives both -1 and a null detail, it dismisses immediately.
     */
    private int mDetailId = -1;
    /**
     * The post being shown. loadComments returns early while it is null, and comment creation
     * re-renders from it.
     */
    private TimelinePost mDetail = null;
    private MRNotification mNotification = null;
    /**
     * Passed to TimelinePost.buttons as the flag accountMode == 0. It is replaced by the city's
     * privateAccountMode when a fetched post has a city.
     */
    private int accountMode = 0;

    /**
     * All loaded comment pages in order, plus newly created comments inserted at the front. The
     * list is shared by reference with prepareCommentsView, whose callbacks add and remove items
     * in place.
     */
    private ArrayList<TimelinePostComment> mComments = new ArrayList<>();
    private PostDetailDialogListener mListener = null;

    /**
     * Stays false until a comment is created, edited or deleted successfully. Once it is true,
     * dismiss calls postWasUpdated so the host can refresh its own list.
     */
    private boolean processUpdateCallback = false;

    /**
     * showerBackButton only chooses the label of the left navigation item; either label closes the
     * dialog.
     */
    public PostDetailDialog(Context context, boolean showerBackButton) {
        super(context);
        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_report_detail);

        TextView navigateLeftButton = findViewById(R.id.navigation_left_item);
        navigateLeftButton.setText(LocaleHelper.getString(showerBackButton ? R.string.navigation_back : R.string.navigation_close));
        navigateLeftButton.setOnClickListener(older -> {
            dismiss();
        });
    }


    /**
     * Defaults to the back label.
     */
    public PostDetailDialog(Context context) {
        this(context, true);
    }

    @Override
    public void show() {
        // The size is applied after super.show so that it takes effect on the window that show has
        // just set up. MATCH_PARENT in both directions makes the dialog full-screen, and the
        // transparent background removes the default dialog frame so only the layout's own
        // backgrounds show.
        super.show();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    public void dismiss() {
        // Cancelling first means a pending comments call fails as cancelled, so its failure
        // handler shows no error toast.
        clearCommentsRequest();

        if (processUpdateCallback && mListener != null) {
            mListener.postWasUpdated();
        }
        // Also hides any progress HUD left open by a fetch, a comment load or a comment send.
        ProgressHUD.dismiss();
        super.dismiss();
    }

    /**
     * The notification and listener are stored before rendering because the private overload reads
     * the listener's title and context.
     */
    public void prepareFor(MRNotification report, PostDetailDialogListener listener) {
        mNotification = report;
        mListener = listener;
        prepareFor(report);
        dismiss();
    }

    /**
     * This method has three paths. With a detail, it renders that detail and loads comments when
     * they are enabled and there is at least one. With a null detail and an id, it fetches the
     * post and re-enters here with it. With neither, it dismisses. A null mode becomes 0.
     */
    public void prepareFor(int reportId, TimelinePost detail, Integer mode, PostDetailDialogListener listener) {
        mDetail = detail;
        accountMode = mode != null ? mode.intValue() : 0;
        mDetailId = reportId;
        mListener = listener;

        // The title is set first so that it is already visible while the fetch runs.
        TextView titleTextView = findViewById(R.id.navigation_title);
        titleTextView.setText(mListener.getDialogTitle());

        if (mDetail == null) {
            if (mDetailId != -1) {
                // The detail item is hidden while loading so the empty layout does not show. It is
                // made visible again just before the re-entrant render.
                findViewById(R.id.detail_item).setVisibility(View.INVISIBLE);

                ProgressHUD.show(mListener.getContext());
                // Re-entering prepareFor with the fetched post leads into the non-null detail
                // branch, which renders the post and may start loading comments.
                ManagerTimeline.getInstance().postById(mDetailId, new Callback<TimelineResponse>() {
                    @Override
                    public void onResponse(Call<TimelineResponse> call, Response<TimelineResponse> response) {
                        // Only the first returned post is used. A null body or an empty list
                        // leaves the item hidden and only hides the HUD.
                        if (response.body() != null && response.body().getPosts().size() > 0) {
                            TimelinePost post = response.body().getPosts().get(0);

                            if (post.hasCityId()) {
                                // The city detail is fetched before rendering so that the action
                                // buttons are built with the city's account mode.
                                ApiManager.getInstance().cityDetail(post.getCityId(), null, true, new Callback<CityDetailData>() {
                                    @Override
                                    public void onResponse(Call<CityDetailData> call, Response<CityDetailData> response) {
                                        if (response.body() != null) {
                                            done(response.body().data.privateAccountMode);
                                        }
                                        else {
                                            done(null);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<CityDetailData> call, Throwable t) {
                                        t.printStackTrace();
                                        done(null);
                                    }

                                    // Reached from both the success and the failure handler. The
                                    // re-entrant prepareFor assigns accountMode again from mode,
                                    // so a null mode ends up as 0 there.
                                    private void done(Integer mode) {
                                        if (mode != null) {
                                            accountMode = mode;
                                        }

                                        findViewById(R.id.detail_item).setVisibility(View.VISIBLE);
                                        prepareFor(post.getId(), post, mode, mListener);

                                        // The re-entrant call may already have started page 1.
                                        // loadComments returns early while commentsRequest is set,
                                        // so this call does not issue a parallel request once that
                                        // call is registered.
                                        if (post.isCommentsEnabled() && post.getCommentsCount() > 0) {
                                            loadComments();
                                        }

                                        ProgressHUD.dismiss();
                                    }
                                });
                            }
                            else {
                                findViewById(R.id.detail_item).setVisibility(View.VISIBLE);
                                prepareFor(post.getId(), post, accountMode, mListener);

                                if (post.isCommentsEnabled() && post.getCommentsCount() > 0) {
                                    loadComments();
                                }
                            }
                        }

                        // This runs for every post response, including the city branch whose
                        // second request is still pending, so the HUD can disappear before the
                        // city detail arrives.
                        ProgressHUD.dismiss();
                    }

                    @Override
                    public void onFailure(Call<TimelineResponse> call, Throwable t) {
                        // The error code argument is passed straight through to
                        // ApplicationMobileRadio.apiError. The dialog then closes because there is
                        // nothing to show.
                        Toast.makeText(mListener.getContext(), ApplicationMobileRadio.apiError(t, 45), Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                });
            }
            else
                dismiss();
        }
        else {
            prepareFor(mDetail);

            if (mDetail.isCommentsEnabled() && mDetail.getCommentsCount() > 0) {
                loadComments();
            }
        }
    }

    /**
     * Renders a notification in the post layout. It fills the title, date, icon and HTML text, and
     * hides or clears every view that only a post uses, so nothing from an earlier post render
     * stays visible.
     */
    private void prepareFor(MRNotification item) {
        TextView dialogTitleTextView = (TextView)findViewById(R.id.navigation_title);
        dialogTitleTextView.setText(mListener.getDialogTitle());

        View detailItemView = findViewById(R.id.detail_item);
        TextView datumTextView = (TextView)detailItemView.findViewById(R.id.datum);
        TextView placeTextView = (TextView)detailItemView.findViewById(R.id.place);
        TextView titleTextView = (TextView) detailItemView.findViewById(R.id.tvNadpis);
        TextView likesTextView = (TextView) detailItemView.findViewById(R.id.likes);
        TextView statesTextView = (TextView) detailItemView.findViewById(R.id.states);
        TextView obsahTextView = (TextView)detailItemView.findViewById(R.id.tvObsah);
        OrientedImageView obrazek = (OrientedImageView)detailItemView.findViewById(R.id.ivImage);
        RelativeLayout obrazekContainer = detailItemView.findViewById(R.id.image_container_view);
        ImageView typIV = (ImageView)detailItemView.findViewById(R.id.ivIcon);
        LinearLayout buttonsLayout = ((LinearLayout)detailItemView.findViewById(R.id.llButtons));

        titleTextView.setText(item.title);
        datumTextView.setText(TimelinePost.publishedString(mListener.getContext(), item.sentAt));
        // Notifications have no place, so any earlier place text is cleared.
        placeTextView.setText(null);

        // The icon is cleared before the asynchronous load so that a previous icon does not stay
        // while loading, or when this item has no icon.
        typIV.setImageResource(android.R.color.transparent);
        if (item.icon != null) {
            // Glide is bound to the application context, so the load is not tied to this dialog.
            // SOURCE caches the original downloaded data on disk, and the memory cache is skipped.
            Glide.with(ApplicationMobileRadio.appContext).load(item.icon).fitCenter().skipMemoryCache( true ).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(typIV);
        }

        String loadText = item.text;
        // HtmlText turns the HTML into spans. The tag listener decides where each tapped link
        // goes.
        HtmlText.from(loadText).setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onLinkClick(Context context, String href) {
                // Links using the app: scheme are handled inside the app and never reach the
                // browser. An app: link that matches none of the branches does nothing, because of
                // the return below.
                if (href.startsWith("app:")) {
                    if (href.startsWith("app:timeline/")) {
                        // For example, "app:timeline/42" becomes "42" and then 42. A non-numeric
                        // suffix makes parseInt throw NumberFormatException.
                        String sNotifyId = href.replace("app:timeline/", "");
                        Integer id = Integer.parseInt(sNotifyId);
                        if (id != null && mListener != null && mListener.getContext() != null) {
                            // The nested dialog forwards every listener call to this dialog's
                            // listener, so the host also receives share, delete and update events
                            // from posts opened through links.
                            PostDetailDialog dialog = new PostDetailDialog(mListener.getContext());
                            dialog.prepareFor(id, null, null, new PostDetailDialogListener() {
                                @Override
                                public Context getContext() {
                                    return mListener.getContext();
                                }

                                @Override
                                public String getDialogTitle() {
                                    return mListener.getDialogTitle();
                                }

                                @Override
                                public void onSharePost(TimelinePost post) {
                                    mListener.onSharePost(post);
                                }

                                @Override
                                public void onDeletePost() {
                                    mListener.onDeletePost();
                                }

                                @Override
                                public void postWasUpdated() {
                                    mListener.postWasUpdated();
                                }
                            });

                            // BadTokenException is thrown when the host window token is no longer
                            // valid. In that case this dialog is closed as well.
                            try {
                                dialog.show();
                            }
                            catch (WindowManager.BadTokenException e) {
                                dismiss();
                            }
                        }
                    }
                    else if (href.endsWith("app:settings-notifications")) {
                        ActivityTimelineDetail.handleContentClick(href, mListener.getContext());
                    } else if (href.startsWith("app:settings-subscriptions-edit/")) {
                        // For example, "app:settings-subscriptions-edit/7" selects city 7.
                        // Settings open only if the signed-in user's city list contains that id,
                        // and the context must be an Activity because of the cast.
                        String sCityId = href.replace("app:settings-subscriptions-edit/", "");
                        int cityId = Integer.parseInt(sCityId);
                        if (ManagerUser.getInstance().user != null) {
                            for (final MRCitySettings city : ManagerUser.getInstance().user.getCities()) {
                                if (city.getCityId() == cityId) {
                                    ActivitySettings.showCitySettings(city, false, (Activity)mListener.getContext());
                                    break;
                                }
                            }
                        }
                    }

                    return;
                }

                // Links outside the app: scheme open in the device browser.
                ActivityBase.openDeviceBrowserFor(mListener.getContext(), href, true);
            }

            @Override
            public void onImageClick(Context context, List<String> imageUrlList, int position) {
            }
        }).after(new HtmlText.After() {
            @Override
            public CharSequence after(SpannableStringBuilder spannable) {
                // HTML block elements leave trailing newlines that would add blank space under the
                // text. For example, "Hello\n\n" is trimmed one character at a time to "Hello".
                while (spannable.toString().endsWith("\n")) {
                    spannable.replace(spannable.toString().length() - 1, spannable.toString().length(), "");
                }
                return spannable;
            }
        }).into(obsahTextView);
        obsahTextView.setLinkTextColor(Color.parseColor("#20A7DA"));
        obsahTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The body view is hidden when the rendered text is empty, so no blank gap is left in the
        // card.
        if (obsahTextView.getText().toString() == null || obsahTextView.getText().toString().isEmpty()) {
            obsahTextView.setVisibility(View.GONE);
        } else {
            obsahTextView.setVisibility(View.VISIBLE);
        }

        // A tap on the container around the detail item closes the dialog.
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        detailItemView.findViewById(R.id.link_button_space).setVisibility(View.GONE);
        detailItemView.findViewById(R.id.linkLL).setVisibility(View.GONE);
        obrazekContainer.setVisibility(View.GONE);
        detailItemView.findViewById(R.id.leftCv).setVisibility(View.GONE);
        detailItemView.findViewById(R.id.rightCv).setVisibility(View.GONE);
        likesTextView.setVisibility(View.GONE);
        statesTextView.setVisibility(View.GONE);
        buttonsLayout.removeAllViews();
        detailItemView.findViewById(R.id.post_buttons_container).setVisibility(View.GONE);
        detailItemView.findViewById(R.id.collapseLl).setVisibility(View.GONE);
        detailItemView.findViewById(R.id.showMoreView).setVisibility(View.GONE);
        detailItemView.findViewById(R.id.image_source_view).setVisibility(View.GONE);

        // Passing a null poll hides the poll area and removes any options left from an earlier
        // render.
        preparePollView(detailItemView, null, (LayoutInflater)mListener.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // Attachments are cleared because the shared layout may still hold a previous post's
        // files.
        LinearLayout attachmentsLayout = (LinearLayout)detailItemView.findViewById(R.id.button_attachments_ll);
        attachmentsLayout.removeAllViews();
        attachmentsLayout.setVisibility(View.GONE);
    }

    /**
     * Renders a post into the shared layout. It is called again after a new comment is posted,
     * which refreshes the counts and the comment list together.
     */
    private void prepareFor(TimelinePost report) {
        View detailItemView = findViewById(R.id.detail_item);

        TextView datumTextView = (TextView)detailItemView.findViewById(R.id.datum);
        TextView placeTextView = (TextView)detailItemView.findViewById(R.id.place);
        TextView titleTextView = (TextView) detailItemView.findViewById(R.id.tvNadpis);
        TextView likesTextView = (TextView) detailItemView.findViewById(R.id.likes);
        TextView statesTextView = (TextView) detailItemView.findViewById(R.id.states);
        TextView obsahTextView = (TextView)detailItemView.findViewById(R.id.tvObsah);
        OrientedImageView obrazek = (OrientedImageView)detailItemView.findViewById(R.id.ivImage);
        RelativeLayout obrazekContainer = detailItemView.findViewById(R.id.image_container_view);
        ImageView typIV = (ImageView)detailItemView.findViewById(R.id.ivIcon);
        LinearLayout buttonsLayout = ((LinearLayout)detailItemView.findViewById(R.id.llButtons));

        titleTextView.setText(report.getTitle());

        String loadText = report.getDescription();
        // Plain text is shown at first. HtmlText replaces it with the rendered HTML further down.
        obsahTextView.setText(loadText);

        // The URL card is only a candidate when canOpenDetailUrl accepts the link and the post
        // also has a URL title to show on it.
        boolean showUrlButton = canOpenDetailUrl(report.getUrlLink()) && report.getUrlTitle() != null;
        // A post counts as having images only when its first image has a path. Later images are
        // not checked here.
        boolean showImageContainer = report.getImages() != null && report.getImages().size() > 0 && report.getImages().get(0).getPath() != null;
        // An RSS post without an image gets a spacer view where the URL card can sit instead of
        // over an image.
        boolean showUrlSpaceButton = "rss".equalsIgnoreCase(report.getMessageType()) && !showImageContainer;

        detailItemView.findViewById(R.id.link_button_space).setVisibility(showUrlSpaceButton ? View.VISIBLE : View.GONE);
        // The URL card sits either over the image or in the RSS spacer. A URL on a post with
        // neither is not shown here. For example, an RSS post with a URL and title but no images
        // shows both the spacer and the card.
        if (showUrlButton && (showImageContainer || showUrlSpaceButton)) {
            detailItemView.findViewById(R.id.linkLL).setVisibility(View.VISIBLE);
            detailItemView.findViewById(R.id.linkIv).setVisibility(View.VISIBLE);
            ((TextView)detailItemView.findViewById(R.id.linkTV)).setText(report.getUrlTitle());
            detailItemView.findViewById(R.id.linkLL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityBase.openDeviceBrowserFor(mListener.getContext(), report.getUrlLink(), true);
                }
            });
        }
        else
            detailItemView.findViewById(R.id.linkLL).setVisibility(View.GONE);

        boolean showMultipleImages = false;
        if (showImageContainer) {
            // The tag holds the index of the image on screen. The swipe, arrow and tap handlers
            // read and update it, and every render resets it to 0.
            obrazekContainer.setTag(0);
            obrazekContainer.setVisibility(View.VISIBLE);

            //without a url button, the link button shows the image counter
            showMultipleImages = !showUrlButton && report.getImages().size() > 1;

            if (showMultipleImages) {
                detailItemView.findViewById(R.id.linkIv).setVisibility(View.GONE);
                detailItemView.findViewById(R.id.linkLL).setVisibility(View.VISIBLE);
                ((TextView)detailItemView.findViewById(R.id.linkTV)).setText(String.format("1/%d", report.getImages().size()));
            }

            detailItemView.findViewById(R.id.leftCv).setVisibility(showMultipleImages ? View.VISIBLE : View.GONE);
            detailItemView.findViewById(R.id.rightCv).setVisibility(showMultipleImages ? View.VISIBLE : View.GONE);

            // Only the first image uses this listener. Its result fixes the view's aspect ratio,
            // and its failure hides the image area.
            Glide.with(ApplicationMobileRadio.appContext).load(report.getImages().get(0).getPath()).skipMemoryCache( true ).diskCacheStrategy(DiskCacheStrategy.RESULT).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    // On failure the image container and the card on top of it are hidden.
                    // Returning false lets Glide carry on with its default error handling.
                    obrazekContainer.setVisibility(View.GONE);
                    detailItemView.findViewById(R.id.linkLL).setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // The intrinsic size gives the ratio, for example 1200 by 800 gives 1.5, so
                    // the view's height follows the image. forceLayout marks the view to be
                    // measured again.
                    obrazek.setFixedRatio(((float) resource.getIntrinsicWidth()) / resource.getIntrinsicHeight());
                    obrazek.forceLayout();
                    return false;
                }
            }).into(obrazek);

            // Final copies so the anonymous listener can capture the values.
            final boolean postContainImage = showImageContainer;
            final boolean finaleReplaceButtonWithImagesCount = showMultipleImages;
            // A right swipe goes to the previous image and a left swipe to the next. A tap opens
            // the image at the current tag index full-screen.
            OnSwipeTouchListener swipeListener = new OnSwipeTouchListener(mListener.getContext()) {
                @Override
                public void onSwipeRight() {
                    loadImage(false);
                }

                @Override
                public void onSwipeLeft() {
                    loadImage(true);
                }

                @Override
                public void onClick() {
                    if (postContainImage) {
                        ImageDetailActivity.showForImage(report.getImages().get((int)obrazekContainer.getTag()).getPath(), mListener.getContext());
                    }
                }

                // The index wraps around. With 3 images, going back from 0 gives 2, and going
                // forward from 2 gives 0. The counter shows the index plus one.
                private void loadImage(boolean next) {
                    int newLoadId = (int)obrazekContainer.getTag() + (next ? 1 : -1);

                    if (newLoadId < 0)
                        newLoadId = report.getImages().size() - 1;
                    else if (newLoadId >= report.getImages().size())
                        newLoadId = 0;

                    obrazekContainer.setTag(newLoadId);
                    // Later images are loaded with fitCenter and without the listener, so the
                    // ratio set from the first image is kept.
                    Glide.with(ApplicationMobileRadio.appContext).load(report.getImages().get(newLoadId).getPath()).fitCenter().skipMemoryCache( true ).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(obrazek);

                    if (finaleReplaceButtonWithImagesCount) {
                        ((TextView)detailItemView.findViewById(R.id.linkTV)).setText(String.format("%d/%d", newLoadId + 1, report.getImages().size()));
                    }
                }
            };

            // The arrow cards reuse the swipe logic, the left arrow going back and the right arrow
            // going forward.
            detailItemView.findViewById(R.id.leftCv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    swipeListener.onSwipeRight();
                }
            });
            detailItemView.findViewById(R.id.rightCv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    swipeListener.onSwipeLeft();
                }
            });

            // One touch listener on the container handles both swipes and taps.
            obrazekContainer.setOnTouchListener(swipeListener);
        }
        else {
            obrazekContainer.setVisibility(View.GONE);
            detailItemView.findViewById(R.id.leftCv).setVisibility(View.GONE);
            detailItemView.findViewById(R.id.rightCv).setVisibility(View.GONE);
        }

        // Builds the count line. For example, 3 likes, 0 shares and 2 comments give the likes
        // text, three spaces and the comments text. With all counts at 0 the text is set to null,
        // and the view shows nothing.
        String count = null;
        if (report.getLikesCount() > 0) {
            count = String.format(LocaleHelper.getString(R.string.likes_count), report.getLikesCount());
        }

        if (report.getSharedCount() > 0) {
            count = (count == null ? "" : count + "   ") + String.format(LocaleHelper.getString(R.string.share_count), report.getSharedCount());
        }

        likesTextView.setText(report.getCommentsCount() > 0 ? (count == null ? "" : count + "   ") + String.format(LocaleHelper.getString(R.string.comments_count), report.getCommentsCount()) : count);

        // Placed after the button and image setup. The place is cleared first so a post without a
        // place or GPS shows nothing there.
        datumTextView.setText(report.publishedString(mListener.getContext()));
        placeTextView.setText(null);
        // For example, a place with GPS becomes the place name, a space and "(navigate)" as a link
        // built by Util.navigatioString. GPS without a place gives only the link.
        if (report.getPlace() != null || report.hasGps()) {
            String text = "";
            if (report.getPlace() != null) text = report.getPlace() + " ";
            if (report.hasGps()) {
                text += "(<a href=\"" + Util.navigatioString(report.getGpsLat(), report.getGpsLong()) + "\">" + LocaleHelper.getString(R.string.navigate_title).toLowerCase() + "</a>)";
            }

            // Html.fromHtml with a flags argument exists only from API 24 (N). Older devices use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                placeTextView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
            }
            else {
                placeTextView.setText(Html.fromHtml(text));
            }


            placeTextView.setLinkTextColor(Color.parseColor("#20A7DA"));
            // LinkMovementMethod makes the navigation link tappable.
            placeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The status text is built with this view's own typeface and color, so styled parts match
        // the rest of the line.
        statesTextView.setText(TimelinePost.messageTypeString(mListener.getContext(), report.getMessageType(), report.getStatus(), statesTextView.getTypeface(), statesTextView.getCurrentTextColor()));

        typIV.setImageResource(android.R.color.transparent);
        if (report.getIconPath() != null) {
            Glide.with(ApplicationMobileRadio.appContext).load(report.getIconPath()).fitCenter().skipMemoryCache( true ).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(typIV);
        }

        // Inactive buttons use a fixed gray. Active ones, such as a liked like button, use the
        // account's accessory color.
        int normalTextColor = Color.parseColor("#888888");
        int activeTextColor = AccountConfigManager.sharedManager().getAdapterAccessoryColor();

        LayoutInflater inflater = (LayoutInflater)mListener.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        buttonsLayout.removeAllViews();
        // Each entry is a label at index 0 and a type at index 1. The type chooses the icon and
        // the click action below.
        final ArrayList<ArrayList<String>> buttons = report.buttons(mListener.getContext(), true, accountMode == 0);
        for (int i = 0; i < buttons.size(); i++) {
            final ArrayList<String> button = buttons.get(i);
            final String type = button.get(1);

            View view = inflater.inflate(R.layout.list_item_timeline_button, buttonsLayout, false);
            final TextView tvButton = (TextView)view.findViewById(R.id.button_tv);
            tvButton.setText(button.get(0));
            // The button's view id is set to its index in the row.
            view.setId(i);
            // Equal weights share the row evenly. The 1-pixel left margin on every button after
            // the first lets the background show through as a divider.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            if (i != 0) {
                params.setMargins(1, 0, 0, 0);
            }
            params.weight = 1;

            // The notify button shows only its icon, at a fixed 41 dp width and zero weight, so
            // the other buttons share the rest of the row.
            if ("notify".equals(type)) {
                params.weight = 0;
                params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, tvButton.getResources().getDisplayMetrics());
                tvButton.setVisibility(View.GONE);
            }

            buttonsLayout.addView(view);
            // These params are set after addView, so they replace whatever the inflation produced.
            view.setLayoutParams(params);

            tvButton.setTextColor(normalTextColor);
            if ("like".equals(button.get(1)) && report.isLiked()) {
                tvButton.setTextColor(activeTextColor);
            }

            final ImageView icon = view.findViewById(R.id.button_iv);
            // -1 means no icon. Types without an icon, such as city_news, hide the icon view
            // entirely.
            int iconId = -1;
            if (type != null) {
                if ("like".equals(type)) {
                    iconId = report.isLiked() ? R.drawable.post_like_icon_active : R.drawable.post_like_icon;
                }
                else if ("share".equals(type)) {
                    iconId = R.drawable.post_share_icon;
                }
                else if ("contact_author".equals(type) || "contact_police".equals(type)) {
                    iconId = R.drawable.post_contact_icon;
                }
                else if ("notify".equals(type)) {
                    iconId = R.drawable.post_notify_icon;
                }
            }

            if (iconId != -1) {
                icon.setImageResource(iconId);
                // Only the active like icon gets the accent tint. The other icons keep their
                // drawable colors.
                if (iconId == R.drawable.post_like_icon_active) {
                    UtilRes.setImageTint(icon, activeTextColor);
                }
            }
            else {
                view.findViewById(R.id.button_icon_view).setVisibility(View.GONE);
            }

            final int finalActiveTextColor = activeTextColor;
            final int finalNormalTextColor = normalTextColor;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ("like".equals(type)) {
                        // Every like action first passes
                        // ActivityHamburgerMenu.checkUserActionPossible.
                        if (ActivityHamburgerMenu.checkUserActionPossible(mListener.getContext())) {
                            ManagerTimeline.getInstance().likePost(report, new Callback<JSONObject>() {
                                @Override
                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                    // The count change reads the liked state from before the
                                    // toggle. For example, 5 likes while liked gives 4; while not
                                    // liked it gives 6.
                                    report.setLikesCount(report.getLikesCount() + (report.isLiked() ? -1 : 1));

                                    String countStr = null;
                                    if (report.getLikesCount() > 0) {
                                        countStr = String.format(LocaleHelper.getString(R.string.likes_count), report.getLikesCount());
                                    }

                                    if (report.getSharedCount() > 0) {
                                        countStr = (countStr == null ? "" : countStr + "   ") + String.format(LocaleHelper.getString(R.string.share_count), report.getSharedCount());
                                    }

                                    likesTextView.setText(countStr);

                                    // The flag flips only after the count change, because that
                                    // change depends on the old value.
                                    report.setLiked(!report.isLiked());
                                    tvButton.setTextColor(report.isLiked() ? finalActiveTextColor : finalNormalTextColor);
                                    icon.setImageResource(report.isLiked() ? R.drawable.post_like_icon_active : R.drawable.post_like_icon);
                                    if (report.isLiked()) {
                                        UtilRes.setImageTint(icon, finalActiveTextColor);
                                    }
                                }

                                @Override
                                public void onFailure(Call<JSONObject> call, Throwable t) {
                                    t.printStackTrace();
                                }
                            });
                        }
                    }
                    else if ("share".equals(type)) {
                        // The text is the post's title and plain description followed by its share
                        // URL. Without a share URL, the store page of this app's package is used
                        // instead.
                        String shareBody = "";
                        if (report.getTitle() != null) {
                            shareBody += (report.getTitle() + "\n");
                        }
                        String desc = report.plainDescription();
                        if (desc != null) {
                            shareBody = (desc + "\n");
                        }

                        if (report.getShareUrl() != null)
                            shareBody += report.getShareUrl();
                        else
                            shareBody += "https://play.google.com/store/apps/details?id=" + mListener.getContext().getPackageName();

                        // A plain-text ACTION_SEND shown through a chooser, with the title as
                        // subject when there is one.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        if (report.getTitle() != null) {
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, report.getTitle());
                        }
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        mListener.getContext().startActivity(Intent.createChooser(sharingIntent, "Share using"));

                        // The share is reported to the server as soon as the chooser starts,
                        // whatever the user picks there. On success the local count goes up by
                        // one, the dialog closes, and the listener gets the post.
                        ManagerTimeline.getInstance().sharePost(report, new Callback<JSONObject>() {
                            @Override
                            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                report.setSharedCount(report.getSharedCount() + 1);
                                dismiss();

                                mListener.onSharePost(report);
                            }

                            @Override
                            public void onFailure(Call<JSONObject> call, Throwable t) {
                                t.printStackTrace();
                            }
                        });
                    }
                    else if ("contact_author".equals(type)) {
                        // Both contact types open the same message screen for this post.
                        mListener.getContext().startActivity(ActivityTimelineMessage.createActivityIntent(report, mListener.getContext()));
                    }
                    else if ("contact_police".equals(type)) {
                        mListener.getContext().startActivity(ActivityTimelineMessage.createActivityIntent(report, mListener.getContext()));
                    }
                    else if ("city_news".equals(type)) {
                        // The city_news button opens the settings screen.
                        mListener.getContext().startActivity(new Intent(mListener.getContext(), ActivitySettings.class));
                    }
                    else if ("notify".equals(type)) {
                        // The notify button opens notification settings, but only after the same
                        // user-action check as like.
                        if (ActivityHamburgerMenu.checkUserActionPossible(mListener.getContext())) {
                            mListener.getContext().startActivity(new Intent(mListener.getContext(), ActivityNotificationSettings.class));
                        }
                    }
                }
            });
        }

        // The button row is hidden entirely when the post has no buttons.
        detailItemView.findViewById(R.id.post_buttons_container).setVisibility(buttons.size() == 0 ? View.GONE : View.VISIBLE);
        detailItemView.findViewById(R.id.collapseLl).setVisibility(View.GONE);

        // Renders the description as HTML over the plain text set earlier. The link routing
        // matches the notification renderer.
        HtmlText.from(report.getDescription()).setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onLinkClick(Context context, String href) {
                // App links are handled here and the method returns. An unmatched app: link does
                // nothing.
                if (href.startsWith("app:")) {
                    if (href.startsWith("app:timeline/")) {
                        // For example, "app:timeline/42" opens post 42 in a nested dialog. A
                        // non-numeric suffix makes parseInt throw.
                        String sNotifyId = href.replace("app:timeline/", "");
                        Integer id = Integer.parseInt(sNotifyId);
                        if (id != null && mListener != null && mListener.getContext() != null) {
                            PostDetailDialog dialog = new PostDetailDialog(mListener.getContext());
                            dialog.prepareFor(id, null, null, new PostDetailDialogListener() {
                                @Override
                                public Context getContext() {
                                    return mListener.getContext();
                                }

                                @Override
                                public String getDialogTitle() {
                                    return mListener.getDialogTitle();
                                }

                                @Override
                                public void onSharePost(TimelinePost post) {
                                    mListener.onSharePost(post);
                                }

                                @Override
                                public void onDeletePost() {
                                    mListener.onDeletePost();
                                }

                                @Override
                                public void postWasUpdated() {
                                    mListener.postWasUpdated();
                                }
                            });

                            // If the host window token is gone, showing the nested dialog fails
                            // and this one is closed too.
                            try {
                                dialog.show();
                            }
                            catch (WindowManager.BadTokenException e) {
                                dismiss();
                            }
                        }
                    }
                    else if (href.endsWith("app:settings-notifications")) {
                        ActivityTimelineDetail.handleContentClick(href, mListener.getContext());
                    } else if (href.startsWith("app:settings-subscriptions-edit/")) {
                        // The city settings open only if the user has subscribed to the city with
                        // the parsed id.
                        String sCityId = href.replace("app:settings-subscriptions-edit/", "");
                        int cityId = Integer.parseInt(sCityId);
                        if (ManagerUser.getInstance().user != null) {
                            for (final MRCitySettings city : ManagerUser.getInstance().user.getCities()) {
                                if (city.getCityId() == cityId) {
                                    ActivitySettings.showCitySettings(city, false, (Activity)mListener.getContext());
                                    break;
                                }
                            }
                        }
                    }

                    return;
                }

                // Any other link opens in the device browser.
                ActivityBase.openDeviceBrowserFor(mListener.getContext(), href, true);
            }

            @Override
            public void onImageClick(Context context, List<String> imageUrlList, int position) {
            }
        }).after(new HtmlText.After() {
            @Override
            public CharSequence after(SpannableStringBuilder spannable) {
                // Trailing newlines left by HTML blocks are removed, for example "Text\n" becomes
                // "Text".
                while (spannable.toString().endsWith("\n")) {
                    spannable.replace(spannable.toString().length() - 1, spannable.toString().length(), "");
                }
                return spannable;
            }
        }).into(obsahTextView);
        obsahTextView.setLinkTextColor(Color.parseColor("#20A7DA"));
        obsahTextView.setMovementMethod(LinkMovementMethod.getInstance());

        detailItemView.findViewById(R.id.showMoreView).setVisibility(View.GONE);
        detailItemView.findViewById(R.id.image_source_view).setVisibility(View.GONE);

        // The body is hidden when the HTML renders to nothing.
        if (obsahTextView.getText().toString() == null || obsahTextView.getText().toString().isEmpty()) {
            obsahTextView.setVisibility(View.GONE);
        } else {
            obsahTextView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Attachment cards are rebuilt on each render. Files with a null URL are skipped, but the
        // area stays visible if the file list is non-empty.
        LinearLayout attachmentsLayout = (LinearLayout)detailItemView.findViewById(R.id.button_attachments_ll);
        attachmentsLayout.removeAllViews();
        if (report.getFiles().size() > 0) {
            attachmentsLayout.setVisibility(View.VISIBLE);
            for (TimelinePostFile file : report.getFiles()) {
                final String link = file.getUrl();
                if (link != null) {
                    CardView view = (CardView)inflater.inflate(R.layout.button_timeline_item_attachment, attachmentsLayout, false);
                    ((TextView)view.findViewById(R.id.name_tv)).setText(file.getName());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityBase.openDeviceBrowserFor(mListener.getContext(), link, true);
                        }
                    });
                    attachmentsLayout.addView(view);
                }
            }
        }
        else {
            attachmentsLayout.setVisibility(View.GONE);
        }


        // Passing the poll, or null, always rebuilds or hides the poll area, so it matches this
        // post.
        preparePollView(detailItemView, report.getPoll(), inflater);

        // On the first render mComments may still be empty. loadComments fills it later and
        // redraws only the comments area.
        if (report.isCommentsEnabled()) {
            prepareCommentsView(detailItemView, inflater, report, null, mComments);
        }

        ((CardView)detailItemView.findViewById(R.id.linkLL)).setCardBackgroundColor(showMultipleImages ? Color.WHITE : AccountConfigManager.sharedManager().getPostImageButtonColor());
        ((TextView)detailItemView.findViewById(R.id.linkTV)).setTextColor(showMultipleImages ? Color.parseColor("#222222") : AccountConfigManager.sharedManager().getPostImageButtonTextColor());
        // In counter mode the card is white with dark text, so it reads like a page indicator;
        // otherwise it uses the account's button colors. The arrows always take the button color.
        UtilRes.setImageTint((ImageView)detailItemView.findViewById(R.id.leftIv), AccountConfigManager.sharedManager().getPostImageButtonColor());
        UtilRes.setImageTint((ImageView)detailItemView.findViewById(R.id.rightIv), AccountConfigManager.sharedManager().getPostImageButtonColor());
    }

    /**
     * Rebuilds the poll area from scratch, one row per option followed by a validity line. A null
     * poll only hides the area. It calls itself again after a vote so the new counts are drawn.
     */
    private void preparePollView(View detailItemView, TimelinePostPoll poll, LayoutInflater inflater) {
        LinearLayout pollLayout = (LinearLayout)detailItemView.findViewById(R.id.pollLayout);
        pollLayout.removeAllViews();

        if (poll != null) {
            pollLayout.setVisibility(View.VISIBLE);

            for (final TimelinePostPollOption option : poll.getOptions()) {
                // Expired polls are drawn in gray and cannot be clicked.
                int color = poll.isInPast() ? Color.GRAY : AccountConfigManager.sharedManager().getAdapterAccessoryColor();

                ConstraintLayout view = (ConstraintLayout)inflater.inflate(R.layout.item_timeline_poll_option, pollLayout, false);
                ((TextView)view.findViewById(R.id.titleTv)).setText(option.getTitle());

                // Counts are shown when results are public, or public-when-expired and the poll
                // has ended. Otherwise the count is hidden.
                if (TimelinePostPoll.ResultMode._public.equals(poll.getResultMode()) || (TimelinePostPoll.ResultMode._publicWhenExpired.equals(poll.getResultMode()) && poll.isInPast())) {
                    view.findViewById(R.id.countTv).setVisibility(View.VISIBLE);
                    ((TextView)view.findViewById(R.id.countTv)).setText(String.format("%dx", option.getAnswers()));
                }
                else {
                    view.findViewById(R.id.countTv).setVisibility(View.GONE);
                }

                // The bar's fill fraction. With counts hidden, it is 1 for the selected option and
                // 0 for the others. With counts shown and at least one answer, it is answers
                // divided by total, for example 3 of 12 gives 0.25.
                float percents = option.isSelected() ? 1 : 0;
                if (view.findViewById(R.id.countTv).getVisibility() == View.VISIBLE && option.getAnswers() > 0) {
                    percents = ((float)option.getAnswers()) / poll.getTotalAnswers();
                }

                if (option.isSelected()) {
                    ((ImageView)view.findViewById(R.id.checkmarkIv)).setImageDrawable(UtilRes.setTint(getContext().getResources().getDrawable(R.drawable.ic_checked_radio), Color.WHITE));
                }
                else {
                    ((ImageView)view.findViewById(R.id.checkmarkIv)).setImageDrawable(UtilRes.setTint(getContext().getResources().getDrawable(R.drawable.ic_empty_radio), color));
                }

                ((CardView)view.findViewById(R.id.backgroundCv)).setCardBackgroundColor(color);
                // The background card is a 20% alpha band across the whole row. The progress card
                // on top shows the fill, solid when selected and at 40% alpha otherwise.
                view.findViewById(R.id.backgroundCv).setAlpha(0.2f);

                ((CardView)view.findViewById(R.id.progressCv)).setCardBackgroundColor(color);
                view.findViewById(R.id.progressCv).setAlpha(option.isSelected() ? 1 : 0.4f);
                ((TextView)view.findViewById(R.id.titleTv)).setTextColor(option.isSelected() ? Color.WHITE : color);
                ((TextView)view.findViewById(R.id.countTv)).setTextColor(option.isSelected() && percents > 0.9f ? Color.WHITE : color);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)view.findViewById(R.id.progressCv).getLayoutParams();
                // matchConstraintPercentWidth sizes the progress card as this fraction of its
                // constrained width.
                params.matchConstraintPercentWidth = percents == 1 ? 0.99999f : percents;
                view.findViewById(R.id.progressCv).setLayoutParams(params);

                // Only open polls with option ids take clicks. The id is stored in the tag and
                // read back in the click handler.
                if (!poll.isInPast() && option.getId() != null) {
                    view.setTag(option.getId());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!ActivityHamburgerMenu.checkUserActionPossible(mListener.getContext())) {
                                return;
                            }

                            // While browsing a city the user is not subscribed to, voting is
                            // refused with a toast.
                            if (CityHeaderView.isBrowsingCity) {
                                Toast.makeText(mListener.getContext(), LocaleHelper.getString(R.string.post_poll_not_subscribed_error), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Finds the current choice. Tapping the option that is already chosen
                            // does nothing.
                            TimelinePostPollOption lastSelected = null;
                            for (TimelinePostPollOption opt : poll.getOptions()) {
                                if (opt.isSelected()) {
                                    lastSelected = opt;
                                    break;
                                }
                            }

                            final int answerId = ((Integer)view.getTag()).intValue();
                            if (lastSelected != null && lastSelected.getId().equals(answerId)) {
                                return;
                            }

                            final TimelinePostPollOption finalLastSelected = lastSelected;
                            // The local counts change only after the server accepts the vote.
                            ManagerTimeline.getInstance().updatePollAnswer(poll, answerId, new Callback<JSONObject>() {
                                @Override
                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                    // For example, moving from A with 5 votes to B with 2 gives A
                                    // 4 and B 3. The selection moves to the option whose id
                                    // matches answerId.
                                    for (TimelinePostPollOption opt : poll.getOptions()) {
                                        if (finalLastSelected != null && finalLastSelected.getId().equals(opt.getId())) {
                                            opt.setAnswers(opt.getAnswers() - 1);
                                        }

                                        opt.setSelected(opt.getId().equals(answerId));

                                        if (opt.isSelected()) {
                                            opt.setAnswers(opt.getAnswers() + 1);
                                        }
                                    }

                                    // The total is reset after the changes, so the next percent
                                    // calculation uses the new counts, and then the poll is
                                    // redrawn.
                                    poll.resetTotalAnswers();
                                    preparePollView(detailItemView, poll, inflater);
                                }

                                @Override
                                public void onFailure(Call<JSONObject> call, Throwable t) {
                                    t.printStackTrace();
                                }
                            });
                        }
                    });
                }

                pollLayout.addView(view);
            }

            // A small light-gray line under the options, 11 sp, because setTextSize without a unit
            // uses scaled pixels.
            TextView validityView = new TextView(getContext());
            validityView.setTextColor(Color.LTGRAY);
            validityView.setTextSize(11);
            // A null end means no limit. An ended poll shows the ended text. Otherwise the end
            // date and time are filled into the "until" string.
            if (poll.getValid() != null) {
                if (poll.isInPast()) {
                    validityView.setText(LocaleHelper.getString(R.string.post_poll_validity_ends));
                }
                else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(poll.getValid());
                    validityView.setText(String.format(LocaleHelper.getString(R.string.post_poll_validity_until), TimelinePost.getDateString(calendar) + " " + TimelinePost.getTimeString(calendar)));
                }
            }
            else {
                validityView.setText(LocaleHelper.getString(R.string.post_poll_validity_no_limited));
            }

            pollLayout.addView(validityView);
        }
        else {
            pollLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the comments area. A non-null comment shows only that one comment and skips the
     * composer setup; otherwise every item of comments is shown. The composer and row callbacks
     * change comments in place and redraw.
     */
    private void prepareCommentsView(View detailItemView, LayoutInflater inflater, TimelinePost report, TimelinePostComment comment, List<TimelinePostComment> comments) {
        // Callbacks pass a null inflater, so one is fetched from the listener's context instead.
        LayoutInflater commentsInflater = inflater != null ? inflater : (LayoutInflater)mListener.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int bubbleColor = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
        LinearLayout commentsLayout = (LinearLayout)detailItemView.findViewById(R.id.commentsLayout);
        commentsLayout.removeAllViews();

        boolean showSingleComment = comment != null;
        ArrayList<TimelinePostComment> fillComments = new ArrayList<>();
        if (showSingleComment)
            fillComments.add(comment);
        else if (comments != null) {
            fillComments.addAll(comments);
        }

        // The composer is set up only for the full list, when not browsing a city, and when the
        // user-action check passes.
        if (!showSingleComment && !CityHeaderView.isBrowsingCity && ActivityHamburgerMenu.checkUserActionPossible(getContext(), false)) {
            CardView makeCommentCv = (CardView)detailItemView.findViewById(R.id.makeCommentCv);
            makeCommentCv.setVisibility(View.VISIBLE);
            ((EditText)makeCommentCv.findViewById(R.id.makeCommentEt)).setHint(LocaleHelper.getString(R.string.make_comment_hint));

            makeCommentCv.findViewById(R.id.sendCommentCv).setOnClickListener(older -> {
                String statusText = ((EditText)makeCommentCv.findViewById(R.id.makeCommentEt)).getText() != null ? ((EditText)makeCommentCv.findViewById(R.id.makeCommentEt)).getText().toString() : "";
                // A comment needs at least 4 characters. For example, "ok!" has length 3 and gets
                // the length error, which is filled with 4.
                if (statusText.length() > 3) {
                    ProgressHUD.show(getContext());
                    ManagerTimeline.getInstance().makePostComment(report, statusText, new Callback<TimelinePostCommentResponse>() {
                        @Override
                        public void onResponse(Call<TimelinePostCommentResponse> call, Response<TimelinePostCommentResponse> response) {
                            ProgressHUD.dismiss();

                            // The server's new comment is inserted at the front of the shared list
                            // and the post's comment count goes up. The whole post is then
                            // rendered again, which refreshes the counts and the list, and the
                            // input is cleared.
                            if (comments != null && response.body() != null && response.body().getComments().size() > 0) {
                                comments.add(0, response.body().getComments().get(0));
                                mDetail.incrementCommentsCount();
                                prepareFor(mDetail);
                                ((EditText)makeCommentCv.findViewById(R.id.makeCommentEt)).setText(null);

                                processUpdateCallback = true;

                            }
                        }

                        @Override
                        public void onFailure(Call<TimelinePostCommentResponse> call, Throwable t) {
                            ProgressHUD.dismiss();
                            Toast.makeText(mListener.getContext(), ApplicationMobileRadio.apiError(t, 96), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    Toast.makeText(mListener.getContext(), String.format(LocaleHelper.getString(R.string.make_comment_length_error), 4), Toast.LENGTH_SHORT).show();
                }
            });


            // Alpha 25 of 255 gives a faint tint of the accent color behind the composer. The send
            // button gets the full color.
            makeCommentCv.setCardBackgroundColor(ColorUtils.setAlphaComponent(bubbleColor, 25));
            ((CardView)makeCommentCv.findViewById(R.id.sendCommentCv)).setCardBackgroundColor(bubbleColor);
        }

        commentsLayout.removeAllViews();
        for (final TimelinePostComment singleComment : fillComments) {
            // Each row has an initials bubble, the author's signature, a relative time, the text,
            // and a hidden inline editor prefilled with the same text.
            RelativeLayout view = (RelativeLayout)commentsInflater.inflate(R.layout.item_timeline_post_comment, commentsLayout, false);
            ((CardView)view.findViewById(R.id.inicialsCv)).setCardBackgroundColor(ColorUtils.setAlphaComponent(bubbleColor, 25));
            ((TextView)view.findViewById(R.id.inicialsTv)).setTextColor(bubbleColor);
            ((TextView)view.findViewById(R.id.inicialsTv)).setText(singleComment.getInicials());
            ((TextView)view.findViewById(R.id.commenterTv)).setText(singleComment.getUserSignature());
            ((TextView)view.findViewById(R.id.commentedTv)).setText(Util.convertDateDifferentToString(singleComment.getCreatedAt()));
            ((TextView)view.findViewById(R.id.commentTv)).setText(singleComment.getText());
            ((TextView)view.findViewById(R.id.makeCommentEt)).setText(singleComment.getText());

            CardView backView = (CardView)view.findViewById(R.id.makeCommentCv);
            backView.setCardBackgroundColor(ColorUtils.setAlphaComponent(bubbleColor, 25));
            ((CardView)backView.findViewById(R.id.sendCommentCv)).setCardBackgroundColor(bubbleColor);

            // The menu for editing and deleting is shown only on comments whose author id equals
            // the signed-in user's CM id.
            if (singleComment.getAuthor() != null && ManagerUser.getInstance().user != null && singleComment.getAuthor().intValue() == ManagerUser.getInstance().user.getCmId()) {
                view.findViewById(R.id.collapseLl).setVisibility(View.VISIBLE);
                view.findViewById(R.id.collapseLl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        // The post bottom sheet is reused for comments. Edit toggles the inline
                        // editor, delete asks for confirmation, and canEditDelete always returns
                        // true.
                        PostBottomDialog postBottomDialog = new PostBottomDialog(report.getPlace(), report.getCityId(), new PostBottomDialog.PostBottomDialogListener() {
                            @Override
                            public void editPost() {
                                // Editing is active when the text view is hidden. Each call swaps
                                // the text and the editor, so a second edit closes the editor
                                // again.
                                boolean isEditing = view.findViewById(R.id.commentTv).getVisibility() == View.GONE;
                                view.findViewById(R.id.commentTv).setVisibility(isEditing ? View.VISIBLE : View.GONE);
                                view.findViewById(R.id.makeCommentCv).setVisibility(isEditing ? View.GONE : View.VISIBLE);
                            }

                            @Override
                            public void deletePost() {
                                // Deletion runs only from the positive button. On success the
                                // comment is removed from the list and only the comments area is
                                // redrawn, so the count line keeps its old value.
                                new android.app.AlertDialog.Builder(mListener.getContext())
                                        .setTitle(LocaleHelper.getString(R.string.post_delete_title))
                                        .setMessage(LocaleHelper.getString(R.string.comment_delete_subtitle))
                                        .setNegativeButton(LocaleHelper.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .setPositiveButton(LocaleHelper.getString(R.string.post_delete_title), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                ManagerTimeline.getInstance().deletePostComment(singleComment.getId(), new Callback<JSONObject>() {
                                                    @Override
                                                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                                        processUpdateCallback = true;
                                                        comments.remove(singleComment);
                                                        prepareCommentsView(detailItemView, null, mDetail, null, mComments);
                                                    }

                                                    @Override
                                                    public void onFailure(Call<JSONObject> call, Throwable t) {
                                                        t.printStackTrace();
                                                        Toast.makeText(mListener.getContext(), ApplicationMobileRadio.apiError(t, 101), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        })
                                        .create()
                                        .show();
                            }

                            @Override
                            public boolean canEditDelete() {
                                return true;
                            }

                            @Override
                            public void changeSubscription(boolean isOn) {
                            }
                        }, false, false);

                        // Requires the listener's context to be an AppCompatActivity for its
                        // fragment manager.
                        postBottomDialog.show(((AppCompatActivity)mListener.getContext()).getSupportFragmentManager(), "post_bottom_dialog");
                    }
                });

                final RelativeLayout layout = view;
                // Saves an inline edit with the same 4-character minimum. On success the local
                // text is replaced and the comments are redrawn, which also closes the editor.
                view.findViewById(R.id.sendCommentCv).setOnClickListener(newView -> {
                    String statusText = ((TextView)layout.findViewById(R.id.makeCommentEt)).getText() != null ? ((TextView)layout.findViewById(R.id.makeCommentEt)).getText().toString() : "";
                    if (statusText.length() > 3) {
                        ProgressHUD.show(getContext());
                        ManagerTimeline.getInstance().updatePostComment(singleComment.getId(), statusText, new Callback<JSONObject>() {
                            @Override
                            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                processUpdateCallback = true;
                                singleComment.setText(statusText);
                                prepareCommentsView(detailItemView, null, mDetail, null, mComments);
                                ProgressHUD.dismiss();
                            }

                            @Override
                            public void onFailure(Call<JSONObject> call, Throwable t) {
                                ProgressHUD.dismiss();
                                Toast.makeText(mListener.getContext(), ApplicationMobileRadio.apiError(t, 102), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else {
                        Toast.makeText(mListener.getContext(), String.format(LocaleHelper.getString(R.string.make_comment_length_error), 4), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else
                view.findViewById(R.id.collapseLl).setVisibility(View.GONE);

            commentsLayout.addView(view);
        }
    }

    /**
     * Cancels any pending page request; used by dismiss.
     */
    private void clearCommentsRequest() {
        clearCommentsRequest(true);
    }

    /**
     * With cancel false, the finished request is only released, so the next page can start.
     */
    private void clearCommentsRequest(boolean cancel) {
        if (cancel && commentsRequest != null)
            commentsRequest.cancel();

        commentsRequest = null;
    }

    private void loadComments() {
        loadComments(1);
    }

    /**
     * Does nothing while there is no post or a page is in flight. The HUD shows only for page 1,
     * so later pages load quietly.
     */
    private void loadComments(final int page) {
        if (mDetail == null || commentsRequest != null) return;

        if (page == 1) {
            ProgressHUD.show(mListener.getContext());
        }

        ManagerTimeline.getInstance().postComments(mDetail, page, new ManagerBase.CallClosure() {
            @Override
            public <T> void onExec(Call<T> call) {
                // The manager hands over the actual Call, which is stored so that dismiss can
                // cancel it and the guard can see it.
                commentsRequest = (Call<TimelinePostCommentResponse>)call;
            }
        }, new Callback<TimelinePostCommentResponse>() {
            @Override
            public void onResponse(Call<TimelinePostCommentResponse> call, Response<TimelinePostCommentResponse> response) {
                ProgressHUD.dismiss();

                // Each page is appended in order, and the area is redrawn with everything loaded
                // so far.
                mComments.addAll(response.body().getComments());
                prepareCommentsView(findViewById(R.id.detail_item), null ,mDetail, null, mComments);

                // The slot is cleared before asking for the next page. Otherwise the guard at the
                // top would stop that request. For example, pages 1 and 2 with a next page lead to
                // page 3, until hasNextPage is false.
                clearCommentsRequest(false);

                if (response.body().hasNextPage()) {
                    loadComments(page + 1);
                }
            }

            @Override
            public void onFailure(Call<TimelinePostCommentResponse> call, Throwable t) {
                ProgressHUD.dismiss();
                // A request cancelled by dismiss ends here without a toast, and the slot is
                // cleared either way.
                if (!call.isCanceled())
                    Toast.makeText(mListener.getContext(), ApplicationMobileRadio.apiError(t, 95), Toast.LENGTH_SHORT).show();
                clearCommentsRequest(false);
            }
        });
    }

    /**
     * For the isDeApp build, the URL must be non-empty and must not contain
     * "civic-reports.example/". For other builds a non-empty URL is enough. A null or empty URL
     * gives false either way.
     */
    public static boolean canOpenDetailUrl(String url) {
        return ApplicationMobileRadio.isDeApp() && url != null && !url.isEmpty() ? !url.contains("civic-reports.example/") : url != null && !url.isEmpty();
    }
}
