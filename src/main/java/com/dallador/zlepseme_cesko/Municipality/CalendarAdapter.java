/*
 * Shows municipality calendar events as cards in a RecyclerView. The activity fills the public
 * events list and calls notifyDataSetChanged. onBindViewHolder then builds each card: title, a
 * shared logo from MunicipalityCalendarActivity.logoUrl, the place with optional map navigation,
 * the first date pair with an add-to-calendar intent, HTML content collapsed to four lines until
 * expanded, an optional image, and a row of action buttons. Per-event display state (whether the
 * text was expanded and the image aspect ratio) is kept on the event objects rather than the
 * holders, so it survives view recycling.
 */
package com.dallador.zlepseme_cesko.Municipality;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.model.LatLng;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.detail.ImageDetailActivity;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar.MunicipalityCalendarEvent;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar.MunicipalityCalendarEventDate;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar.MunicipalityCalendarEventImages;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.image.OrientedImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {

    LayoutInflater inflater;
    /**
     * Public and mutated directly by the activity, which must call notifyDataSetChanged after
     * changing it; getItemCount and onBindViewHolder read it by position.
     */
    public ArrayList<MunicipalityCalendarEvent> events = new ArrayList<>();
    private ActivityBase mActivity;


    public CalendarAdapter(ActivityBase activity){
        this.mActivity = activity;
        // The inflater comes from the activity, so card and button layouts are inflated against
        // the activity context.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CalendarAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_municipality_calendar_event, parent, false);
        // The parent is kept in the holder so the per-card buttons can later be inflated with it
        // for correct layout params.
        return new CalendarAdapter.ViewHolder(view, parent);
    }

    @Override
    public void onBindViewHolder(CalendarAdapter.ViewHolder holder, int position) {
        final MunicipalityCalendarEvent event = events.get(position);
        String location = null;
        final String place;

        // Labels are read through LocaleHelper on every bind instead of being left to the layout.
        holder.calendarWhenTv.setText(LocaleHelper.getString(R.string.event_calendar_when));
        holder.addToCalendarTv.setText(LocaleHelper.getString(R.string.event_calendar_add_event_to_calendar));
        holder.mapWhereTv.setText(LocaleHelper.getString(R.string.event_calendar_where));
        holder.showOnMapTv.setText(LocaleHelper.getString(R.string.event_calendar_show_point_to_map));
        holder.showMoreTv.setText(LocaleHelper.getString(R.string.post_button_show_more));
        holder.titleTV.setText(event.getName());

        // Clears the icon first so a recycled holder never shows a stale logo; with no logo URL it
        // stays transparent.
        holder.iconIV.setImageResource(android.R.color.transparent);
        if (MunicipalityCalendarActivity.logoUrl != null) {
            // The memory cache is skipped and only the source data is cached on disk, so every
            // bind reloads the logo from disk or network.
            Glide.with(ApplicationMobileRadio.appContext)
                    .load(MunicipalityCalendarActivity.logoUrl)
                    .fitCenter()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.iconIV);
        }

        // place is a final copy for the calendar click listener; location drives the text and the
        // visibility check below.
        if (event.getPlace() != null) {
            location = event.getPlace().getPlaceName();
            place = location;
        }
        else {
            place = null;
        }
        holder.mapValueTv.setText(location);

        // A null or empty place name hides the whole location row. A non-empty name implies
        // getPlace() is non-null, so the getGps call below cannot hit a missing place.
        if (location == null || location.isEmpty()) {
            holder.mapLl.setVisibility(View.GONE);
        }
        else {
            holder.mapLl.setVisibility(View.VISIBLE);
            final LatLng gps = event.getPlace().getGps();
            if (gps != null) {
                holder.mapCv.setVisibility(View.VISIBLE);
                holder.mapCv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a maps directions URL with the event as destination, for example
                        // coordinates 50.1 and 14.4 give daddr=50.1,14.4. ACTION_VIEW lets any app
                        // that handles the URL open it.
                        Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + gps.latitude + "," +  gps.longitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mActivity.startActivity(mapIntent);
                    }
                });
            }
            else {
                holder.mapCv.setVisibility(View.GONE);
            }
        }

        // A missing date object and missing pairs are treated the same as an empty collection: the
        // date row is hidden.
        Collection<MunicipalityCalendarEventDate.MunicipalityCalendarEventDatePair> datePairs = null;
        if (event.getDate() != null) {
            if (event.getDate().getDatePairs() != null) {
                datePairs = event.getDate().getDatePairs();
            }
        }
        if (datePairs == null || datePairs.isEmpty()) {
            holder.calendarWhenLl.setVisibility(View.GONE);
        }
        else {
            holder.calendarWhenLl.setVisibility(View.VISIBLE);
            // Only the first pair the iterator yields is shown and exported, so which pair that is
            // depends on the collection's iteration order.
            final MunicipalityCalendarEventDate.MunicipalityCalendarEventDatePair datePair = datePairs.iterator().next();
            holder.calendarWhenValueTv.setText(datePair.getPairString());
            holder.calendarCv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_INSERT on the Events content URI opens the calendar app's new-event
                    // screen, prefilled. The description uses plain-text paragraph breaks rather
                    // than the HTML breaks used for display.
                    Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.TITLE, event.getName())
                            .putExtra(CalendarContract.Events.DESCRIPTION, event.getContent("\n\n"))
                            .putExtra(CalendarContract.Events.EVENT_LOCATION, place);
                    // A missing start or end is simply left out of the intent. Times are passed as
                    // epoch milliseconds from Date.getTime.
                    Date dateStart = datePair.start != null ? datePair.start.getDate() : null;
                    Date dateStop = datePair.end != null ? datePair.end.getDate() : null;
                    if (dateStart != null) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dateStart.getTime());
                    }
                    if (dateStop != null) {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dateStop.getTime());
                    }
                    mActivity.startActivity(intent);
                }
            });
        }


        // Paragraphs are joined with HTML breaks and rendered as spans. Link taps open the device
        // browser. Image taps are deliberately ignored.
        HtmlText.from(event.getContent("<br /><br />"))
                .setOnTagClickListener(new OnTagClickListener() {
                    @Override
                    public void onLinkClick(Context context, String url) {
                        ActivityBase.openDeviceBrowserFor(mActivity, url, true);
                    }

                    @Override
                    public void onImageClick(Context context, List<String> imageUrls, int position) {
                    }
                })
                .after(new HtmlText.After() {
                    @Override
                    public CharSequence after(SpannableStringBuilder source) {
                        // strip trailing line breaks left by the HTML conversion
                        while (source.toString().endsWith("\n")) {
                            // Removes one character per pass, so "Text\n\n" takes two passes and
                            // becomes "Text". An empty builder exits at once.
                            source.replace(source.toString().length() - 1, source.toString().length(), "");
                        }
                        return source;
                    }
                })
                .into(holder.contenetTV);

        holder.contenetTV.setLinkTextColor(Color.parseColor("#20A7DA"));
        // Without LinkMovementMethod the link spans would render but not react to taps.
        holder.contenetTV.setMovementMethod(LinkMovementMethod.getInstance());

        // These two views are looked up on every bind instead of being cached in the ViewHolder.
        final RelativeLayout showMoreView = (RelativeLayout) holder.view.findViewById(R.id.showMoreView);
        final TextView showMore = (TextView) holder.view.findViewById(R.id.showMore);

        // moreTextRequired on the event remembers a past expansion, so a rebound card shows full
        // text without measuring again.
        if (!event.moreTextRequired) {
            // The check is posted to run after layout, because getLineCount is only meaningful
            // once the TextView has been laid out.
            holder.contenetTV.post(new Runnable() {
                @Override
                public void run() {
                    holder.contenetTV.getText().toString();
                    // More than four lines clamps the text to four and shows the expander. Tapping
                    // it restores unlimited lines and sets the flag on the event so later binds
                    // skip this branch.
                    if (holder.contenetTV.getLineCount() >4) {
                        showMoreView.setVisibility(View.VISIBLE);
                        holder.contenetTV.setMaxLines(4);
                        showMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMoreView.setVisibility(View.GONE);
                                holder.contenetTV.setMaxLines(Integer.MAX_VALUE);
                                event.moreTextRequired = true;
                            }
                        });
                    } else {
                        showMoreView.setVisibility(View.GONE);
                    }
                }
            });
        }
        else {
            showMoreView.setVisibility(View.GONE);
            holder.contenetTV.setMaxLines(Integer.MAX_VALUE);
        }
        // Content that renders to empty text hides the TextView entirely.
        if (holder.contenetTV.getText().toString() == null || holder.contenetTV.getText().toString().isEmpty()) {
            holder.contenetTV.setVisibility(View.GONE);
        }
        else {
            holder.contenetTV.setVisibility(View.VISIBLE);
        }

        final MunicipalityCalendarEventImages.MunicipalityCalendarEventBaseImage image = event.getImage();

        // No image object or no URL hides the image area; otherwise it is shown optimistically and
        // hidden again only if loading fails.
        if (image == null || image.url == null) {
            holder.imageContainer.setVisibility(View.GONE);
        }
        else {
            holder.imageContainer.setVisibility(View.VISIBLE);
            // A request left over from this holder's previous event is cleared if still running,
            // so its result cannot land on the new event's card.
            if (holder.imageRequest != null && !holder.imageRequest.isComplete()) {
                holder.imageRequest.clear();
                holder.imageRequest = null;
            }

            holder.imageRequest = Glide.with(ApplicationMobileRadio.appContext)
                    .load(image.url)
                    .fitCenter()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // A failed load hides the image area. Returning false lets Glide
                            // continue its default failure handling.
                            holder.imageContainer.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // A ratio of 0 means not yet known. It is computed once from the
                            // intrinsic size, for example 1200x800 gives 1.5, and stored on the
                            // event for later binds.
                            if (event.cachedImageFixedRatio == 0) {
                                event.cachedImageFixedRatio = (float) resource.getIntrinsicWidth() / (float)resource.getIntrinsicHeight();
                            }
                            holder.mainIV.setFixedRatio(event.cachedImageFixedRatio);
                            holder.mainIV.forceLayout();

                            return false;
                        }
                    })
                    .into(holder.mainIV)
                    .getRequest();

            // Tapping the image opens the full image view. The repeated null check matches the
            // guard above.
            holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (image != null && image.url != null) {
                        ImageDetailActivity.showForImage(image.url, mActivity);
                    }
                }
            });

            // When the ratio is already known from an earlier load, it is applied before the new
            // request finishes so the view is sized in advance.
            if (event.cachedImageFixedRatio != 0) {
                holder.mainIV.setFixedRatio(event.cachedImageFixedRatio);
                holder.mainIV.forceLayout();
            }
        }

        // The badge is built with the "rss" type and the TextView's own typeface and colour.
        holder.statesTV.setText(TimelinePost.messageTypeString(mActivity, "rss", "rss", holder.statesTV.getTypeface(), holder.statesTV.getCurrentTextColor()));

        // each button: label, action type, icon key
        ArrayList<ArrayList<String>> buttons = new ArrayList<>();
        // "Open detail" is offered only when the event has a URL. "Share" is always added, so the
        // list is never empty and the container below always ends up visible.
        if (event.getUrl() != null) {
            buttons.add(new ArrayList<>(Arrays.asList(LocaleHelper.getString(R.string.post_button_open_detail), "open_detail", "detail")));
        }
        buttons.add(new ArrayList<>(Arrays.asList(LocaleHelper.getString(R.string.post_button_share), "share", "share")));

        // Holders are recycled, so buttons from the previous bind are removed before the current
        // ones are added.
        holder.buttonsLl.removeAllViews();
        int c = Color.parseColor("#666666");

        for (int i = 0; i < buttons.size(); i++) {
            final ArrayList<String> button = buttons.get(i);
            final String type = button.get(1);

            // Inflated with attachToRoot false and added to buttonsLl below, so the parent here
            // only supplies layout params.
            View buttonView = inflater.inflate(R.layout.list_item_timeline_button, holder.parent, false);
            TextView buttonTextView = (TextView)buttonView.findViewById(R.id.button_tv);
            buttonTextView.setText(button.get(0));
            // Each button's id is its index in the list.
            buttonView.setId(i);
            // Equal weights split the row evenly, so two buttons take half the width each. Every
            // button after the first gets a 1px left margin as a gap.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            if (i != 0) {
                layout.setMargins(1, 0, 0, 0);
            }
            layout.weight = 1;
            holder.buttonsLl.addView(buttonView);
            buttonView.setLayoutParams(layout);

            buttonTextView.setTextColor(c);
            ImageView buttonImageView = (ImageView)buttonView.findViewById(R.id.button_iv);

            if (type != null) {
                // -1 marks a type with no known icon; such buttons, like those with a null type,
                // hide their icon area.
                int i_drawable_id = -1;
                if ("share".equals(type)) {
                    i_drawable_id = R.drawable.post_share_icon;
                }
                else if ("open_detail".equals(type)) {
                    i_drawable_id = R.drawable.ic_link_blank_icon;
                }

                if (i_drawable_id != -1) {
                    buttonImageView.setImageResource(i_drawable_id);
                }
                else {
                    buttonView.findViewById(R.id.button_icon_view).setVisibility(View.GONE);
                }
            }
            else {
                buttonView.findViewById(R.id.button_icon_view).setVisibility(View.GONE);
            }


            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Composes the share text. When getContent returns non-null, the body becomes
                    // the content plus a newline, and the name goes only into EXTRA_SUBJECT. For
                    // example, name "Fair" and content "Music" give subject "Fair" and text
                    // "Music\n" followed by the store link.
                    if ("share".equals(type)) {
                        String subject = event.getContent("\n\n");
                        if (event.getName() != null) {
                            subject = event.getName() + "\n";
                        }
                        String text = event.getContent("");
                        if (text != null) {
                            text = event.getContent("\n\n") + "\n";
                            subject = text;
                        }
                        // The store link is built from the package name, so it points at whichever
                        // package is running.
                        String appUrl = "https://play.google.com/store/apps/details?id=" + mActivity.getPackageName();
                        subject = subject+appUrl;

                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        if (event.getName() != null) {
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, event.getName());
                        }

                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        // The chooser makes the user pick a target app on every share.
                        mActivity.startActivity(Intent.createChooser(sharingIntent, "Share using"));
                    }
                    else if ("open_detail".equals(type)) {
                        ActivityBase.openDeviceBrowserFor(mActivity, event.getUrl(), true);
                    }

                }
            });
        }

        holder.view.findViewById(R.id.post_buttons_container).setVisibility(buttons.size() == 0 ? View.GONE : View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Holds views looked up once when the holder is created, the parent for button inflation, and
     * the last image request so a rebind can clear it.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ViewGroup parent;
        Request imageRequest;


        ImageView iconIV;
        TextView titleTV;
        TextView calendarWhenTv;
        LinearLayout calendarWhenLl;
        CardView calendarCv;
        TextView calendarWhenValueTv;
        TextView addToCalendarTv;
        TextView mapWhereTv;
        LinearLayout mapLl;
        CardView mapCv;
        TextView mapValueTv;
        TextView showOnMapTv;
        TextView showMoreTv;
        TextView contenetTV;
        TextView statesTV;
        RelativeLayout imageContainer;
        OrientedImageView mainIV;
        LinearLayout buttonsLl;


        public ViewHolder(View view, ViewGroup parent) {
            super(view);
            this.view = view;
            this.parent = parent;

            iconIV = (ImageView) view.findViewById(R.id.icon_iv);
            titleTV = (TextView) this.view.findViewById(R.id.title_tv);
            calendarWhenTv = (TextView) this.view.findViewById(R.id.calendar_when_tv);
            calendarWhenLl = (LinearLayout)this.view.findViewById(R.id.calendar_when_ll);
            calendarCv = (CardView)this.view.findViewById(R.id.calendar_cv);
            calendarWhenValueTv = (TextView)this.view.findViewById(R.id.calendar_when_value_tv);
            addToCalendarTv = (TextView)this.view.findViewById(R.id.add_to_calendar_tv);
            mapWhereTv = (TextView)this.view.findViewById(R.id.map_tv);
            mapLl = (LinearLayout)this.view.findViewById(R.id.map_ll);
            mapCv = (CardView)this.view.findViewById(R.id.map_cv);
            mapValueTv = (TextView)this.view.findViewById(R.id.map_value_tv);
            showOnMapTv = (TextView)this.view.findViewById(R.id.show_on_map_tv);
            showMoreTv = (TextView)this.view.findViewById(R.id.showMore);
            contenetTV = (TextView) this.view.findViewById(R.id.contenet_tv);
            statesTV = (TextView) this.view.findViewById(R.id.states_tv);
            imageContainer = (RelativeLayout) this.view.findViewById(R.id.image_container_view);
            mainIV = (OrientedImageView) this.view.findViewById(R.id.ivImage);
            buttonsLl = (LinearLayout)this.view.findViewById(R.id.button_ll);
        }
    }
}
