/*
 * Drives the timeline list of ActivityDetail. The list has up to three regions: an optional header
 * row with GPS, filter, login, profile and city warnings, the TimelinePost rows, and a two-row
 * footer (a text line and a filter box) once every page is loaded. getItemCount, getItemViewType,
 * getItem and onBindViewHolder all use fixPosition to skip the header, and hasFilterBottomInfo to
 * decide the footer, so these must agree after any flag change. The warning flags are static, so
 * every instance shares them; warningDataSetChanged broadcasts locally to make registered adapters
 * redraw. Post rows load images with Glide, build action buttons, render HTML descriptions, and
 * ask the activity for the next page near the end of the list.
 */
package com.dallador.zlepseme_cesko.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityDetail;
import com.dallador.zlepseme_cesko.ActivityHamburgerMenu;
import com.dallador.zlepseme_cesko.ActivitySettings;
import com.dallador.zlepseme_cesko.ActivityTimelineMessage;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.TimelineFilter;
import com.dallador.zlepseme_cesko.detail.detail_dialog.PostDetailDialog;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.user.UserCity.MRCitySettings;
import com.dallador.zlepseme_cesko.menu.ActivityNotificationSettings;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.image.OrientedImageView;

import java.util.ArrayList;
import java.util.List;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.ViewHolder> {

    /**
     * View types that onCreateViewHolder and onBindViewHolder branch on: 1 is the footer sentence
     * built in code, 2 is the inflated info and warning box (header or footer), and 3 is an
     * inflated post row.
     */
    private static int INFO_TEXT_VIEW_TYPE = 1;
    private static int INFO_VIEW_TYPE = 2;
    private static int POST_VIEW_TYPE = 3;
    /**
     * Backing data; adapter position p maps to posts.get(p - 1) while the header row is present
     * and to posts.get(p) otherwise.
     */
    public ArrayList<TimelinePost> posts = new ArrayList<>();
    /**
     * When set, the header shows the GPS tip with buttons that either drop or apply the activity's
     * pending location ids.
     */
    public boolean gpsInfoRequired = false;
    /**
     * When set, the header shows the active-filter box; it also stops hasFilterBottomInfo from
     * adding the footer, so the filter box never appears twice.
     */
    public boolean filterInfoRequired = false;
    /**
     * Static, so it starts true for every adapter until closeLoginWarning clears it; while true
     * the header row is present even when no other flag is set.
     */
    public static boolean warningLoginRequired = true;
    public static boolean warningProfileRequired = false;
    /**
     * One warning line per city in this list; closeCityWarning removes entries one at a time, and
     * the header stays while any remain.
     */
    public static ArrayList<MRCitySettings> warningCitiesReqired = new ArrayList<>();
    /**
     * The owning activity; the adapter reads and changes its GPS id lists, loading flag and filter
     * state, and calls back into it for reloads and warning events.
     */
    private ActivityDetail mActivity;

    /**
     * Registers the redraw receiver with the activity under the same action string that
     * warningDataSetChanged broadcasts, so a static flag change elsewhere can refresh this list.
     */
    public DetailAdapter(ActivityDetail activityDetail) {
        super();
        this.mActivity = activityDetail;

        ActivityBase.registerLocalReciever(activityDetail, mWarningDataSetChangedReceiver, "mWarningDataSetChangedReceiver");
    }

    /**
     * Picks the row type from its position. Example with 10 posts, login warning on and the footer
     * shown: count is 13, position 0 is the header, positions 1 to 10 are posts, 11 is the footer
     * text and 12 is the footer filter box.
     */
    @Override
    public int getItemViewType(int position) {
        int pos = fixPosition(position);

        boolean filterInfo = false;
        if (hasFilterBottomInfo()) {
            // Uses the raw position, not the shifted one, because the footer always occupies the
            // last two adapter slots whatever the header does.
            if (position >= getItemCount() - 2) {
                filterInfo = true; //posledne dve polozky v zozname su textova informacia a box
                if (position == getItemCount() - 2) return INFO_TEXT_VIEW_TYPE; //vraciam textovu informaciu, ze co s prazdnym zoznamom alebo v ktorom places likli
            }
        }

        // A negative shifted position happens only for position 0 with a header flag set; the flag
        // list is repeated here so this check matches fixPosition and getItemCount.
        if ((pos < 0 && (gpsInfoRequired || filterInfoRequired || warningProfileRequired || warningLoginRequired || warningCitiesReqired.size() > 0)) || filterInfo) {

            return INFO_VIEW_TYPE;
        }

        return POST_VIEW_TYPE;
    }

    /**
     * Creates the footer text row in code, full width with centred black text, and inflates the
     * two layouts for the info box and post rows. The parent is kept in the holder because post
     * buttons are inflated against it later.
     */
    @Override
    public DetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == INFO_TEXT_VIEW_TYPE) {
            TextView textView = new TextView(mActivity);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setPadding(0, 20, 0, 20);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            textView.setLayoutParams(layoutParams);

            return new ViewHolder(textView, parent, viewType);
        }

        // Only reached for the inflated types; INFO_TEXT_VIEW_TYPE has already returned.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        if (viewType == INFO_VIEW_TYPE) {

            view = inflater.inflate(R.layout.list_item_timeline_info, parent, false);

            return new ViewHolder(view, parent, viewType);
        }

        view = inflater.inflate(R.layout.list_item_timeline, parent, false);

        return new ViewHolder(view, parent, viewType);
    }

    /**
     * Fills a row by its type. Info boxes toggle sections from the flags, while post rows set
     * text, image, icon, buttons, menu and description. Views are recycled, so every visibility,
     * listener and child list set here is reset explicitly for each bind.
     */
    @Override
    public void onBindViewHolder(DetailAdapter.ViewHolder viewHolder, final int position) {

        // Shifted index into posts; post rows use it for the near-end paging check.
        int pos = fixPosition(position);
        // Taken from the activity rather than the parent so that warning and button rows can be
        // inflated inside listeners and loops below.
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (viewHolder.viewType == INFO_TEXT_VIEW_TYPE) {

            TextView tvInfo = (TextView)viewHolder.view;
            // Picks between two sentences depending on whether any posts were loaded, so an empty
            // list and the end of a non-empty list read differently.
            tvInfo.setText(LocaleHelper.getString((posts != null && posts.size() > 0) ? R.string.timeline_no_other_posts : R.string.timeline_no_posts));
        } else if (viewHolder.viewType == INFO_VIEW_TYPE) {

            // Recomputed as in getItemViewType. The same layout serves both the header and the
            // footer box, and only the footer case hides everything except the filter section.
            boolean filterInfo = false;
            if (hasFilterBottomInfo()) {
                if (position >= getItemCount() - 2) {
                    filterInfo = true; //posledne dve polozky v zozname su textova informacia a box
                }
            }

            final View infoView = viewHolder.view;

            // Each section's visibility is set on every bind, because a recycled box may carry a
            // previous row's state; the footer box (filterInfo) forces all sections but the filter
            // one to GONE.
            infoView.findViewById(R.id.llGPS).setVisibility(!gpsInfoRequired || filterInfo ? View.GONE : View.VISIBLE);
            infoView.findViewById(R.id.llFilter).setVisibility((!filterInfoRequired && !filterInfo) ? View.GONE : View.VISIBLE);

            infoView.findViewById(R.id.warningLogin).setVisibility((!warningLoginRequired || filterInfo) ? View.GONE : View.VISIBLE);
            infoView.findViewById(R.id.warningProfile).setVisibility((!warningProfileRequired || filterInfo) ? View.GONE : View.VISIBLE);
            // The city section shows only while the shared list is non-empty and this is the
            // header, not the footer.
            infoView.findViewById(R.id.warningCities).setVisibility((warningCitiesReqired.size() <= 0 || filterInfo) ? View.GONE : View.VISIBLE);


            // GPS tip: the message joins the title and body strings with a space, and the two side
            // texts act as the choice buttons.
            if (gpsInfoRequired && !filterInfo) {

                ((TextView)infoView.findViewById(R.id.tvGPSLeft)).setText(R.string.info_box_tip_left);
                ((TextView)infoView.findViewById(R.id.tvGPSRight)).setText(R.string.info_box_tip_right);

                ((TextView)infoView.findViewById(R.id.tvGPSMessage)).setText(
                        LocaleHelper.getString(R.string.info_box_tip_title)+" "+LocaleHelper.getString(R.string.info_box_tip_message)
                );

                // Rejects the pending location ids. Both lists are cleared and the GPS filter is
                // disabled before updateData reloads, and the header flag drops so the tip row
                // disappears.
                infoView.findViewById(R.id.tvGPSLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        gpsInfoRequired = false;
                        mActivity.gpsLocationIds.clear();
                        mActivity.gpsNewLocationIds.clear();

                        mActivity.gpsFilterEnabled = false;

                        // Both listeners are detached before the reload so a second tap during the
                        // refresh cannot run either action again.
                        infoView.findViewById(R.id.tvGPSLeft).setOnClickListener(null);
                        infoView.findViewById(R.id.tvGPSRight).setOnClickListener(null);
                        mActivity.updateData();
                    }
                });
                // Accepts the pending ids. The active list is emptied, then the pending ids are
                // moved into it, which leaves exactly the new set as the GPS filter.
                infoView.findViewById(R.id.tvGPSRight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        gpsInfoRequired = false;
                        mActivity.gpsLocationIds.clear();

                        //zapnuty filter
                        mActivity.gpsLocationIds.addAll(mActivity.gpsNewLocationIds);
                        mActivity.gpsNewLocationIds.clear();
                        mActivity.gpsFilterEnabled = true;

                        infoView.findViewById(R.id.tvGPSLeft).setOnClickListener(null);
                        infoView.findViewById(R.id.tvGPSRight).setOnClickListener(null);
                        mActivity.updateData();
                    }
                });
            }

            // Filter box: shown for the header flag or as the footer box, listing the titles of
            // the activity's static filters.
            if (filterInfoRequired || filterInfo) {

                // Builds a comma list; with filters titled A and B the loop yields "", then "A",
                // then "A, B".
                String filterNames = "";
                for (TimelineFilter tFilter : ActivityDetail.filters) {
                    filterNames = filterNames+(filterNames.isEmpty() ? "" : ", ")+tFilter.title;
                }

                // With no filters a fixed sentence is used; otherwise the joined titles fill the
                // placeholder of the formatted message.
                String messageText = filterNames.isEmpty() ? LocaleHelper.getString(R.string.info_box_info_no_filter) : String.format(LocaleHelper.getString(R.string.info_box_info_message), filterNames);

                ((TextView)infoView.findViewById(R.id.tvFilterMessage)).setText(LocaleHelper.getString(R.string.info_box_info_title)+" "+messageText+" "+LocaleHelper.getString(R.string.info_box_info_message_part_2));

                ((TextView)infoView.findViewById(R.id.tvFilterLeft)).setText(LocaleHelper.getString(R.string.info_box_info_left));
                ((TextView)infoView.findViewById(R.id.tvFilterRight)).setText(LocaleHelper.getString(R.string.info_box_info_right));

                // Left choice: clears the flag and redraws first, so the box is gone before the
                // activity opens its filter picker.
                infoView.findViewById(R.id.tvFilterLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        filterInfoRequired = false;

                        infoView.findViewById(R.id.tvFilterLeft).setOnClickListener(null);
                        infoView.findViewById(R.id.tvFilterRight).setOnClickListener(null);

                        // Clearing filterInfoRequired also lets hasFilterBottomInfo show the
                        // footer again, so this refresh can change getItemCount.
                        notifyDataSetChanged(); //vypnut zobrazenie filtra
                        mActivity.filterClick();
                    }
                });
                // Right choice: resets the activity's filter and reloads; the box is not redrawn
                // here because updateData follows.
                infoView.findViewById(R.id.tvFilterRight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        filterInfoRequired = false;

                        mActivity.resetFilter();

                        infoView.findViewById(R.id.tvFilterLeft).setOnClickListener(null);
                        infoView.findViewById(R.id.tvFilterRight).setOnClickListener(null);

                        mActivity.updateData();
                    }
                });
            }

            //*** LOGIN

            if (warningLoginRequired && !filterInfo) {

                // Login warning: part1 is the clickable, underlined link text and part2 the rest;
                // tapping the link or the close icon both go through closeLoginWarning, which
                // records which one was used.
                final RelativeLayout warning = (RelativeLayout)infoView.findViewById(R.id.warningLogin);

                TextView tvWarning = (TextView)warning.findViewById(R.id.tvWarning);

                String part1 = LocaleHelper.getString(R.string.warning_log_in_part_1);
                String part2 = LocaleHelper.getString(R.string.warning_log_in_part_2);

                // Span offsets rely on part1 coming first in the combined string: 0 to
                // part1.length() covers only the link text.
                SpannableString span = new SpannableString(part1+part2);
                span.setSpan(tvWarning.getTypeface(), 0, span.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new UnderlineSpan(), 0, part1.length(), 0);
                // The clickable span fires only because LinkMovementMethod is set on the view
                // below; without it the tap is not delivered.
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {

                        closeLoginWarning(true);
                    }
                }, 0, part1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Added last over the whole text so the linked part draws in the view's current
                // text colour rather than the link colour.
                span.setSpan(new ForegroundColorSpan(tvWarning.getCurrentTextColor()), 0, span.toString().length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvWarning.setText(span);
                tvWarning.setMovementMethod(LinkMovementMethod.getInstance());


                // The close icon detaches its own listener before closing so a double tap cannot
                // report the warning closed twice.
                warning.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        warning.findViewById(R.id.ivClose).setOnClickListener(null);
                        closeLoginWarning(false);
                    }
                });
            }

            //*** PROFILE

            if (warningProfileRequired && !filterInfo) {

                // Profile warning: built the same way as the login one but routed to
                // closeProfileWarning.
                final RelativeLayout warning = (RelativeLayout)infoView.findViewById(R.id.warningProfile);

                TextView tvWarning = (TextView)warning.findViewById(R.id.tvWarning);

                String part1 = LocaleHelper.getString(R.string.warning_uncomplete_profile_part_1);
                String part2 = LocaleHelper.getString(R.string.warning_uncomplete_profile_part_2);

                SpannableString span = new SpannableString(part1+part2);
                span.setSpan(tvWarning.getTypeface(), 0, span.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new UnderlineSpan(), 0, part1.length(), 0);
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {

                        closeProfileWarning(true);
                    }
                }, 0, part1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(tvWarning.getCurrentTextColor()), 0, span.toString().length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvWarning.setText(span);
                tvWarning.setMovementMethod(LinkMovementMethod.getInstance());


                warning.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        warning.findViewById(R.id.ivClose).setOnClickListener(null);
                        closeProfileWarning(false);
                    }
                });
            }

            //*** CITIES

            ViewGroup warnings = (ViewGroup)infoView.findViewById(R.id.warningCities);
            // Always emptied first, because a recycled box may still hold city rows from an
            // earlier bind or from cities already removed.
            warnings.removeAllViews();

            // One inflated warning row per city still in the shared list; each row's link and
            // close icon capture that city for closeCityWarning.
            if (warningCitiesReqired.size() > 0 && !filterInfo) {

                for (final MRCitySettings city : warningCitiesReqired) {

                    // Inflated with attachToRoot false and added explicitly after its spans and
                    // listeners are set.
                    final RelativeLayout newWarning = (RelativeLayout)inflater.inflate(R.layout.timeline_warning_item, (ViewGroup)infoView.findViewById(R.id.warningCities), false);

                    TextView tvWarning = (TextView)newWarning.findViewById(R.id.tvWarning);

                    String part1 = LocaleHelper.getString(R.string.warning_city_missing_street_part_1);
                    // The city name fills the placeholder of part2, so each row names its own city
                    // while sharing the same link text.
                    String part2 = (String.format(LocaleHelper.getString(R.string.warning_city_missing_street_part_2), city.getCityName()));

                    SpannableString span = new SpannableString(part1+part2);
                    span.setSpan(tvWarning.getTypeface(), 0, span.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new UnderlineSpan(), 0, part1.length(), 0);
                    span.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View view) {

                            closeCityWarning(true, city);
                        }
                    }, 0, part1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new ForegroundColorSpan(tvWarning.getCurrentTextColor()), 0, span.toString().length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    tvWarning.setText(span);
                    tvWarning.setMovementMethod(LinkMovementMethod.getInstance());

                    newWarning.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            newWarning.findViewById(R.id.ivClose).setOnClickListener(null);
                            closeCityWarning(false, city);
                        }
                    });

                    // Rows are added in list order; closeCityWarning removing one entry and
                    // redrawing rebuilds the section without it.
                    warnings.addView(newWarning);
                }
            }

        } else {

            // Post row: every child view is fetched once and held final so the listeners and
            // callbacks below can update them later.
            final View postView = viewHolder.view;

            final TextView tvDate = (TextView)postView.findViewById(R.id.datum);
            final TextView tvPlace = (TextView)postView.findViewById(R.id.place);
            final TextView tvTitle = (TextView)postView.findViewById(R.id.tvNadpis);
            final TextView tvLikes = (TextView)postView.findViewById(R.id.likes);
            final TextView tvStates = (TextView)postView.findViewById(R.id.states);
            final TextView tvMessage = (TextView)postView.findViewById(R.id.tvObsah);
            final OrientedImageView profile_image = (OrientedImageView) postView.findViewById(R.id.ivImage);
            final RelativeLayout imageContainer = (RelativeLayout) postView.findViewById(R.id.image_container_view);
            final ImageView iconImage = (ImageView)postView.findViewById(R.id.ivIcon);
            final LinearLayout llButtons = (LinearLayout)postView.findViewById(R.id.llButtons);

            // getItem applies fixPosition itself, so it takes the raw adapter position.
            final TimelinePost post = getItem(position);

            tvTitle.setText(post.getTitle());

            // The link bar shows only when both the URL and its title exist; otherwise it is
            // hidden so a recycled row does not keep an old link.
            if (post.getUrlLink() != null && post.getUrlTitle() != null) {

                TextView linkTV = ((TextView)postView.findViewById(R.id.linkTV));

                linkTV.setText(post.getUrlTitle());
                postView.findViewById(R.id.linkLL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityBase.openDeviceBrowserFor(mActivity, post.getUrlLink(), true);
                    }
                });
                postView.findViewById(R.id.linkLL).setVisibility(View.VISIBLE);
            } else {
                postView.findViewById(R.id.linkLL).setVisibility(View.GONE);
            }

            // Only the first image is shown, and only when it has a path; otherwise the container
            // is hidden.
            if (post.getImages() != null && post.getImages().size()>0 && post.getImages().get(0).getPath() != null) {

                imageContainer.setVisibility(View.VISIBLE);

                // clear after recycle...

                if (viewHolder.imageRequest != null && !viewHolder.imageRequest.isComplete()) {
                    // Clearing an unfinished request stops a slow load for the row's previous post
                    // from landing in the reused image view.
                    viewHolder.imageRequest.clear();
                    viewHolder.imageRequest = null;
                }

                // Loads the first image from disk cache of the original source, bypassing the
                // memory cache, and keeps the Request in the holder so the next bind can cancel
                // it.
                viewHolder.imageRequest = Glide.with(ApplicationMobileRadio.appContext)
                        .load(post.getImages().get(0).getPath())
                        .fitCenter()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            // A failed load hides the whole image container; returning false
                            // leaves Glide's own failure handling in place.
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                imageContainer.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                // The aspect ratio is computed once per post from the loaded
                                // drawable and cached on it. For example, 1200 by 800 gives 1.5.
                                if (post != null && post.cachedImageFixedRatio == 0) {
                                    post.cachedImageFixedRatio = (float)resource.getIntrinsicWidth() / (float)resource.getIntrinsicHeight();
                                }
                                // Applied on every successful load; forceLayout makes the view
                                // measure again with the ratio.
                                profile_image.setFixedRatio(post.cachedImageFixedRatio);
                                profile_image.forceLayout();
                                return false;
                            }
                        }).into(profile_image).getRequest();

                imageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (post.getImages().size()>0 && post.getImages().get(0).getPath() != null) {
                            ImageDetailActivity.showForImage(post.getImages().get(0).getPath(), mActivity);
                        }
                    }
                });

                // When the ratio is already known from an earlier load, it is applied before the
                // new load completes, so the row has its final height right away.
                if (post.cachedImageFixedRatio != 0) {
                    profile_image.setFixedRatio(post.cachedImageFixedRatio);
                    profile_image.forceLayout();
                }
            } else {
                imageContainer.setVisibility(View.GONE);
            }

            // Builds the counters line: the likes text, three spaces, then the shares text; either
            // part is left out when its count is 0, and with both 0 the view gets null and shows
            // nothing.
            String likeString = null;

            if (post.getLikesCount() > 0) {
                likeString = String.format(LocaleHelper.getString(R.string.likes_count), post.getLikesCount());
            }

            if (post.getSharedCount() > 0) {
                likeString = (likeString == null ? "" : likeString+"   ")+String.format(LocaleHelper.getString(R.string.share_count), post.getSharedCount());
            }

            tvLikes.setText(likeString);

            tvDate.setText(post.publishedString(mActivity));

            // Cleared first so a recycled row never keeps a previous post's place when this one
            // has neither place nor GPS.
            tvPlace.setText(null);
            // The place text is HTML: the optional place name, then, with GPS, a bracketed
            // lower-case navigate link with the latitude and longitude as destination.
            if (post.getPlace() != null || post.hasGps()) {

                String str = "";
                if (post.getPlace() != null) str = post.getPlace()+" ";

                if (post.hasGps()) {
                    str = str+"(<a href=\"http://maps.google.com/maps?daddr="+post.getGpsLat()+","+post.getGpsLong()+"\">"+ LocaleHelper.getString(R.string.navigate_title).toLowerCase()+"</a>)";
                }

                // The flagged fromHtml overload exists only from API 24; older releases use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvPlace.setText(Html.fromHtml(str, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING));
                } else {
                    //noinspection deprecation
                    tvPlace.setText(Html.fromHtml(str));
                }
                tvPlace.setLinkTextColor(Color.parseColor("#20A7DA"));
                // Makes the navigate anchor tappable; without a movement method the link would
                // only be styled text.
                tvPlace.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The status line comes from TimelinePost.messageTypeString, given this view's
            // typeface and colour so the generated text matches the row styling.
            tvStates.setText(TimelinePost.messageTypeString(mActivity, post.getMessageType(), post.getStatus(), tvStates.getTypeface(), tvStates.getCurrentTextColor()));

            // Blanks the icon before any load so a recycled row does not show the previous post's
            // icon, including when this post has none.
            iconImage.setImageResource(android.R.color.transparent);

            if (post.getIconPath() != null) {
                Glide.with(ApplicationMobileRadio.appContext)
                        .load(post.getIconPath())
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(iconImage);
            }

            // load the next page when close to the end of the list
            if (!mActivity.loading && pos > posts.size()-3 && ActivityDetail.lastResponse != null && ActivityDetail.lastResponse.hasNextPage()) {
                // Triggers once the bound post is among the last two loaded; with 20 posts,
                // binding index 18 or 19 calls loadItems while nothing is loading and the last
                // response reports another page.
                mActivity.loadItems();
            }

            // LL Buttons
            int inactiveColor = Color.parseColor("#888888");
            int activeColor = Color.parseColor("#20A7DA");


            // Buttons are rebuilt on every bind because the set varies per post and the row may be
            // recycled.
            llButtons.removeAllViews();

            // Each inner list is a button: index 0 is its label and index 1 its type string, which
            // picks its icon, width and click action.
            ArrayList<ArrayList<String>> buttons = post.buttons(mActivity, true);

            for (int k=0; k < buttons.size(); k++) {

                final ArrayList<String> button = buttons.get(k);
                String type = button.get(1);

                // Inflated against the holder's parent for correct layout params, then given the
                // loop index as its id.
                final View buttonView = inflater.inflate(R.layout.list_item_timeline_button, viewHolder.parent, false);
                final TextView tvButton = (TextView)buttonView.findViewById(R.id.button_tv);
                tvButton.setText(button.get(0));
                buttonView.setId(k);

                // Buttons share the row width equally with weight 1; every button after the first
                // has a 1-pixel left margin, which separates it from its neighbour.
                LinearLayout.LayoutParams agp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                if (k != 0) {
                    agp.setMargins(1, 0, 0, 0);
                }
                agp.weight = 1.0f;

                // The notify button is icon-only: weight 0 with a fixed 41 dp width, and its label
                // hidden.
                if ("notify".equals(type)) {
                    agp.weight = 0f;
                    agp.width = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, tvButton.getResources().getDisplayMetrics()));

                    tvButton.setVisibility(View.GONE);
                }

                // The params are set after adding, so they replace whatever params addView gave
                // the child.
                llButtons.addView(buttonView);
                buttonView.setLayoutParams(agp);

                // All labels start grey, and only a like button on a post the user already liked
                // starts in the active colour.
                tvButton.setTextColor(inactiveColor);

                if ("like".equals(button.get(1)) && post.isLiked()) {

                    tvButton.setTextColor(activeColor);
                }

                final ImageView icon = (ImageView)buttonView.findViewById(R.id.button_iv);

                // -1 means no icon; types without an icon, and a null type, hide the icon
                // container so the label fills the button.
                int iconName = -1;
                if (type != null) {

                    if ("like".equals(type)) {
                        iconName = post.isLiked() ? R.drawable.post_like_icon_active : R.drawable.post_like_icon ;
                    } else if ("share".equals(type)) {
                        iconName = R.drawable.post_share_icon;
                    } else if ("contact_author".equals(type) || "contact_police".equals(type)) {
                        iconName = R.drawable.post_contact_icon;
                    } else if ("notify".equals(type)) {
                        iconName = R.drawable.post_notify_icon;
                    }

                    if (iconName != -1) {

                        icon.setImageResource(iconName);
                    } else {
                        buttonView.findViewById(R.id.button_icon_view).setVisibility(View.GONE);
                    }
                } else {
                    buttonView.findViewById(R.id.button_icon_view).setVisibility(View.GONE);
                }

                // Dispatches on the button type; an unknown type does nothing on tap.
                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if ("like".equals(type)) {

                            // Liking needs a user able to act; when checkUserActionPossible
                            // returns false the tap is dropped.
                            if (ActivityHamburgerMenu.checkUserActionPossible(mActivity) == false) return;

                            ManagerTimeline.getInstance().likePost(post, new Callback<JSONObject>() {
                                @Override
                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {

                                    // The count is changed before the liked flag is flipped: a
                                    // post with 5 likes not yet liked goes to 6 and then becomes
                                    // liked, while a liked post goes from 6 back to 5.
                                    post.setLikesCount(post.getLikesCount() + (post.isLiked() ? -1 : 1));

                                    String likeString = null;

                                    if (post.getLikesCount() > 0) {
                                        likeString = String.format(LocaleHelper.getString(R.string.likes_count), post.getLikesCount());
                                    }

                                    if (post.getSharedCount() > 0) {
                                        likeString = (likeString == null ? "" : likeString+"   ")+String.format(LocaleHelper.getString(R.string.share_count), post.getSharedCount());
                                    }

                                    tvLikes.setText(likeString);

                                    // After flipping, the label colour and icon follow the new
                                    // state; the views are the ones captured at bind time.
                                    post.setLiked(!post.isLiked());
                                    tvButton.setTextColor(post.isLiked() ? activeColor : inactiveColor);
                                    icon.setImageResource(post.isLiked() ? R.drawable.post_like_icon_active : R.drawable.post_like_icon);
                                }

                                @Override
                                public void onFailure(Call<JSONObject> call, Throwable t) {

                                    t.printStackTrace();
                                }
                            });
                        } else if ("share".equals(type)) {

                            // Share text: starts with the title line, which the plain description
                            // replaces when present, and always ends with the share URL.
                            String msgText = "";

                            if (post.getTitle() != null) {
                                msgText = post.getTitle()+"\n";
                            }

                            // the description, when present, replaces the title line; the title goes to the subject
                            String plainDescription = post.plainDescription();
                            if (plainDescription != null) {

                                msgText = plainDescription+"\n";
                            }

                            // Without a share URL, the app's store page built from the package
                            // name is shared instead.
                            String shareURL = post.getShareUrl() != null ? post.getShareUrl() : "https://play.google.com/store/apps/details?id="+mActivity.getPackageName();

                            msgText += shareURL;

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                            if (post.getTitle() != null) {
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, post.getTitle());
                            }

                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
                            // The chooser opens at once; the server call below records the share
                            // on its own, and the counter is raised only when that call succeeds.
                            mActivity.startActivity(Intent.createChooser(intent, "Share using"));

                            ManagerTimeline.getInstance().sharePost(post, new Callback<JSONObject>() {
                                @Override
                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {

                                    // Raises the local share count and rebinds the row at the
                                    // position captured at bind time, so the counters line is
                                    // rebuilt.
                                    post.setSharedCount(post.getSharedCount()+1);
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void onFailure(Call<JSONObject> call, Throwable t) {

                                    t.printStackTrace();
                                }
                            });
                        } else if ("contact_author".equals(type)) {

                            // Both contact types open the same message screen for this post.
                            mActivity.startActivity(ActivityTimelineMessage.createActivityIntent(post, mActivity));
                        } else if ("contact_police".equals(type)) {

                            mActivity.startActivity(ActivityTimelineMessage.createActivityIntent(post, mActivity));
                        } else if ("city_news".equals(type)) {

                            // The city-news button opens the settings screen.
                            mActivity.startActivity(new Intent(mActivity, ActivitySettings.class));
                        } else if ("notify".equals(type)) {

                            // Notification settings need a user able to act, the same check as for
                            // liking.
                            if (ActivityHamburgerMenu.checkUserActionPossible(mActivity) == false) return;

                            mActivity.startActivity(new Intent(mActivity, ActivityNotificationSettings.class));
                        }
                    }
                });
            }

            // The button bar is hidden entirely when the post offers no buttons.
            postView.findViewById(R.id.post_buttons_container).setVisibility(buttons.size() == 0 ? View.GONE : View.VISIBLE);

            // The overflow menu exists only for posts allowing it; tapping its handle toggles the
            // menu between GONE and VISIBLE.
            postView.findViewById(R.id.collapseLl).setVisibility(post.isPostMenuPossible() ? View.VISIBLE : View.GONE);
            if (post.isPostMenuPossible()) {

                final LinearLayout collapseMenu = (LinearLayout)postView.findViewById(R.id.collapseMenu);

                postView.findViewById(R.id.collapseLl).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapseMenu.setVisibility(collapseMenu.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    }
                });

                final TextView tvMarkAsSolved = (TextView)collapseMenu.findViewById(R.id.tvMarkAsSolved);
                final View vSeparator = collapseMenu.findViewById(R.id.vSeparator);
                final TextView tvDelete = (TextView)collapseMenu.findViewById(R.id.tvDelete);
                // The resolve and delete entries show independently, and the separator only when
                // both are visible.
                tvMarkAsSolved.setVisibility(post.isResolvePossible() ? View.VISIBLE : View.GONE);
                vSeparator.setVisibility(post.isResolvePossible() && post.isDeletePossible() ? View.VISIBLE : View.GONE);
                tvDelete.setVisibility(post.isDeletePossible() ? View.VISIBLE : View.GONE);

                if (post.isResolvePossible() == true) {

                    tvMarkAsSolved.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Success leaves the row unchanged; only failure reports, showing a
                            // toast with the message from apiError for code 43.
                            ManagerTimeline.getInstance().resolvePost(post, new Callback<JSONObject>() {
                                @Override
                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                }

                                @Override
                                public void onFailure(Call<JSONObject> call, Throwable t) {
                                    t.printStackTrace();
                                    Toast.makeText(mActivity, ApplicationMobileRadio.apiError(t, 43), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }

                if (post.isDeletePossible() == true) {

                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // On success the post is removed from the list and the whole list
                            // redrawn, since removal shifts every following position; failure
                            // shows a toast for code 44.
                            ManagerTimeline.getInstance().deletePost(post, new Callback<JSONObject>() {
                                @Override
                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {

                                    posts.remove(post);
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onFailure(Call<JSONObject> call, Throwable t) {
                                    t.printStackTrace();
                                    Toast.makeText(mActivity, ApplicationMobileRadio.apiError(t, 44), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }

            // Renders the HTML description into the message view, routing link taps by URL and
            // trimming trailing newlines after conversion.
            HtmlText ht = (HtmlText.from(post.getDescription()))
                    .setOnTagClickListener(new OnTagClickListener() {
                        @Override
                        public void onLinkClick(Context context, String url) {

                            Integer clickId = null;
                            // In-app links start with "app:". A timeline link carries a post id
                            // after "app:timeline/", which opens that post in a dialog.
                            if (url.startsWith("app:")) {

                                if (url.startsWith("app:timeline/")) { //Value is Integer

                                    // For example "app:timeline/42" yields 42 after the prefix is
                                    // removed.
                                    clickId = Integer.parseInt(url.replace("app:timeline/",""));
                                }

                                // When no id was parsed, only URLs ending in
                                // app:settings-notifications go to the activity's content handler;
                                // other app links, like all other URLs, open in the device
                                // browser.
                                if (clickId != null) {
                                    showPostDetail(clickId, null);
                                    return;
                                } else if (url.endsWith("app:settings-notifications")) {

                                    ActivityDetail.handleContentClick(url, mActivity);
                                    return;
                                }
                            }

                            ActivityBase.openDeviceBrowserFor(mActivity, url, true);
                        }

                        // Shows the post in a PostDetailDialog tied to the activity with no dialog
                        // title. The second parameter is not used, and sharing from the dialog
                        // reopens a dialog for the shared post's id.
                        private void showPostDetail(int postId, TimelinePost postNeedDisplay) {

                            PostDetailDialog dialog = new PostDetailDialog(mActivity);
                            dialog.prepareFor(postId, null, null, new PostDetailDialog.PostDetailDialogListener() {
                                @Override
                                public Context getContext() {
                                    return mActivity;
                                }

                                @Override
                                public String getDialogTitle() {
                                    return null;
                                }

                                @Override
                                public void onSharePost(TimelinePost post) {

                                    int postId = post.getId();
                                    showPostDetail(postId, null);
                                }

                                @Override
                                public void onDeletePost() {
                                }

                                @Override
                                public void postWasUpdated() {
                                }
                            });
                            dialog.show();
                        }

                        // Image taps inside the description are ignored.
                        @Override
                        public void onImageClick(Context context, List<String> imageUrls, int position) {
                        }
                    })
                    .after(new HtmlText.After() {
                        @Override
                        public CharSequence after(SpannableStringBuilder html) {
                            // Strips every trailing newline the HTML conversion leaves, so the
                            // text does not end in blank lines that would count toward the
                            // four-line limit.
                            while (html.toString().endsWith("\n")) {
                                html.replace(html.toString().length() - 1, html.toString().length(), "");
                            }
                            return html;
                        }
                    });

            ht.into(tvMessage);
            tvMessage.setLinkTextColor(Color.parseColor("#20A7DA"));
            // Needed for the anchors rendered from the description to receive taps.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

            final RelativeLayout showMoreView = (RelativeLayout) postView.findViewById(R.id.showMoreView);
            final TextView tvShowMore = (TextView) postView.findViewById(R.id.showMore);
            tvShowMore.setText(LocaleHelper.getString(R.string.post_button_show_more));

            // moreTextRequired on the post records that the user expanded it, so later binds skip
            // the clamp and show the full text.
            if (!post.moreTextRequired) {
                // Line count is only known after layout, so the check is posted to run once the
                // text view has been laid out.
                tvMessage.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("html", tvMessage.getText().toString());
                        // Text longer than four lines is clamped to four and the show-more bar
                        // appears; tapping it removes the clamp and marks the post as expanded.
                        if (tvMessage.getLineCount() > 4) {
                            showMoreView.setVisibility(View.VISIBLE);
                            tvMessage.setMaxLines(4);

                            tvShowMore.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMoreView.setVisibility(View.GONE);
                                    tvMessage.setMaxLines(Integer.MAX_VALUE);
                                    post.moreTextRequired = true;
                                }
                            });

                        } else {
                            showMoreView.setVisibility(View.GONE);
                        }

                    }
                });
            } else {

                showMoreView.setVisibility(View.GONE);
                tvMessage.setMaxLines(Integer.MAX_VALUE);
            }

            // An empty description hides the message view so it takes no space in the row.
            if (tvMessage.getText().toString() == null || tvMessage.getText().toString().isEmpty()) {
                tvMessage.setVisibility(View.GONE);
            } else {
                tvMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sums the posts, one header row when any warning or info flag is set, and two footer rows
     * when hasFilterBottomInfo allows it; a null posts list counts as 0.
     */
    @Override
    public int getItemCount() {

        int count = posts != null ? posts.size() : 0;
        if (gpsInfoRequired || filterInfoRequired || warningProfileRequired || warningLoginRequired || warningCitiesReqired.size() > 0) count++;
        return hasFilterBottomInfo() ? count+2 : count;
    }

    /**
     * Maps an adapter position to a post, returning null for the header row or any index past the
     * list, which is how info rows yield no post.
     */
    public TimelinePost getItem(int position) {

        int pos = fixPosition(position);
        if (pos < 0) return null;

        return posts != null && pos < posts.size() ? posts.get(pos) : null;
    }

    /**
     * Returns the post id as the row id, or 0 when there is no post for the position.
     */
    @Override
    public long getItemId(int position) {

        int pos = fixPosition(position);
        if (pos < 0) return 0;

        TimelinePost post = getItem(pos);

        return post != null ? post.getId() : 0;
    }

    /**
     * Shifts positions back by one while any header flag is set; the flag list must match
     * getItemViewType and getItemCount, or rows would map to the wrong posts.
     */
    private int fixPosition(int position) {

        return (gpsInfoRequired || filterInfoRequired || warningProfileRequired || warningLoginRequired || warningCitiesReqired.size() > 0) ? position-1 : position;
    }

    /**
     * Decides the two footer rows: there must be no filters or at least one that is not of the
     * news type, and also no load running, no filter header shown, and a last response reporting
     * no next page.
     */
    private boolean hasFilterBottomInfo() {

        // Without an activity there is no loading state to check, so no footer is added.
        if (mActivity == null) return false;

        //skrateny zoznam na zobrazenie ak je zapnuty nejaky filter
        List<TimelineFilter> tempFilters = ActivityDetail.filters;
        // With an empty filter list, show starts true; otherwise it turns true only when the loop
        // finds a filter whose type is not news.
        boolean show = tempFilters.size() == 0;
        for (int k=0; k < tempFilters.size(); k++) {

            if (tempFilters.get(k).type != TimelineFilter.FilterType.news) show = true;
        }

        return show && !mActivity.loading && !filterInfoRequired && ActivityDetail.lastResponse != null && !ActivityDetail.lastResponse.hasNextPage();
    }

    /**
     * Each close method clears its flag or city, redraws the list, and then tells the activity
     * whether the link (clicked true) or the close icon was used.
     */
    private void closeLoginWarning(boolean clicked) {

        warningLoginRequired = false;
        // A full redraw is needed because clearing the last header flag removes the header row and
        // shifts every post position.
        notifyDataSetChanged();

        if (mActivity != null)
            if (clicked)
                mActivity.warningLinkClicked(null, true);
            else
                mActivity.warningClosed(null, true);
    }

    private void closeProfileWarning(boolean clicked) {

        warningProfileRequired = false;
        notifyDataSetChanged();

        if (mActivity != null)
            if (clicked)
                mActivity.warningLinkClicked(null, false);
            else
                mActivity.warningClosed(null, false);
    }

    /**
     * Removes just this city, so the header stays while other cities or flags remain.
     */
    private void closeCityWarning(boolean clicked, MRCitySettings city) {

        warningCitiesReqired.remove(city);
        notifyDataSetChanged();

        if (mActivity != null)
            if (clicked)
                mActivity.warningLinkClicked(city, false);
            else
                mActivity.warningClosed(city, false);
    }

    /**
     * Redraws the whole list on the local broadcast, so changes to the static flags made outside
     * this adapter reach the screen.
     */
    private final BroadcastReceiver mWarningDataSetChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            notifyDataSetChanged();
        }
    };

    /**
     * Sends the local broadcast that every adapter registered by the constructor receives, each
     * then refreshing its list.
     */
    public static void warningDataSetChanged(Context context) {

        Intent intent = new Intent("mWarningDataSetChangedReceiver");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Holds the row view, its type, the parent used to inflate buttons, and the pending Glide
     * request that the next bind of a post row cancels if still running.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        Request imageRequest = null;
        View view;
        int viewType;
        ViewGroup parent;

        public ViewHolder(View view, ViewGroup parent, int viewType) {
            super(view);

            this.view = view;
            this.viewType = viewType;
            this.parent = parent;
        }
    }
}
