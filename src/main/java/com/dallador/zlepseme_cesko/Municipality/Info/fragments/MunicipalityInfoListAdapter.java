/*
 * Renders municipal info items as list rows. Each row shows a title, an HTML description with
 * clickable links, an optional "show more" link and, in attachment mode, one button per
 * attachment. setData replaces the whole data set and the mode flag together, then refreshes every
 * row. Links from the description, the attachment buttons and "show more" all open through
 * ActivityBase.openDeviceBrowserFor.
 */
package com.dallador.zlepseme_cesko.Municipality.Info.fragments;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Info.MunicipalityInfoResponseItem;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

class MunicipalityInfoListAdapter extends RecyclerView.Adapter<MunicipalityInfoListAdapter.ViewHolder> {

    private ArrayList<MunicipalityInfoResponseItem> _data = new ArrayList<>();
    /**
     * Applies to every row at once. When true, each row shows attachment buttons and hides the
     * icon; when false, the reverse. It is set only through setData.
     */
    public boolean _attachments = false;

    private ActivityBase mActivity;

    LayoutInflater inflater;

    public MunicipalityInfoListAdapter(ActivityBase activity) {
        mActivity = activity;
        // Fetched once from the activity and reused to inflate both the rows and the attachment
        // buttons.
        inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_municipality_info, parent, false);
        return new ViewHolder(view, parent);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final MunicipalityInfoResponseItem item = _data.get(position);

        ((TextView)holder.view.findViewById(R.id.name_tv)).setText(item.title);
        ((TextView)holder.view.findViewById(R.id.more_tv)).setText(LocaleHelper.getString(R.string.municipality_show_more));
        // Rows are recycled, so buttons left from a previously bound item must be removed before
        // new ones are added.
        holder.buttonsLl.removeAllViews();

        if (_attachments) {
            holder.iconIV.setVisibility(View.GONE);
            holder.buttonsLl.setVisibility(View.VISIBLE);

            // Each attachment is a list with the label at index 0 and the link at index 1. An
            // entry with fewer than two elements gets no button. A missing label falls back to "".
            List<List<String>> attachments = item.parseAttachments();
            for(List<String> attachment : attachments) {
                String link = attachment.size() > 1 ? attachment.get(1) : null;
                if (link != null) {
                    CardView buttonView = (CardView)inflater.inflate(R.layout.button_municipality_attachment, holder.buttonsLl, false);
                    ((TextView)buttonView.findViewById(R.id.name_tv)).setText(attachment.size() > 0 ? attachment.get(0) : "");
                    buttonView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityBase.openDeviceBrowserFor(mActivity, link, true);
                        }
                    });
                    holder.buttonsLl.addView(buttonView);
                }
            }
        }
        else {
            holder.iconIV.setVisibility(View.VISIBLE);
            holder.buttonsLl.setVisibility(View.GONE);
        }

        // Link taps inside the description open the device browser. Image taps are ignored.
        HtmlText.from(item.description).setOnTagClickListener(new OnTagClickListener() {
            @Override
            public void onLinkClick(Context context, String key) {
                ActivityBase.openDeviceBrowserFor(mActivity, key, true);
            }

            @Override
            public void onImageClick(Context context, List<String> imageUrlList, int position) {

            }
        }).after(new HtmlText.After() {
            @Override
            public CharSequence after(SpannableStringBuilder textSequence) {
                //remove trailing newlines
                while (textSequence.toString().endsWith("\n"))
                    textSequence.replace(textSequence.toString().length() - 1, textSequence.toString().length(), "");

                return textSequence;
            }
        }).into(holder.contentTV);
        holder.contentTV.setLinkTextColor(Color.parseColor("#20A7DA"));
        holder.contentTV.setMovementMethod(LinkMovementMethod.getInstance());

        // "Show more" is visible only when the item has a link. The click listener is replaced on
        // each bind, so it always opens the currently bound item's link.
        if (item.link != null) {
            holder.moreTV.setVisibility(View.VISIBLE);

            holder.moreTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aView) {
                    // Any error thrown while opening the browser is printed instead of crashing
                    // the list.
                    try {
                        ActivityBase.openDeviceBrowserFor(mActivity, item.link, true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
        }
        else {
            holder.moreTV.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return _data.size();
    }

    /**
     * Copies the items into the adapter's own list. A null list just empties it, and the mode flag
     * is still updated.
     */
    public void setData(List<MunicipalityInfoResponseItem> data, boolean attachments) {
        _data.clear();
        if (data != null)
            _data.addAll(data);
        _attachments = attachments;
        notifyDataSetChanged();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        View view;
        ViewGroup parent;

        ImageView iconIV;
        TextView nameTV;
        TextView contentTV;
        LinearLayout buttonsLl;
        TextView moreTV;

        public ViewHolder(View itemView, ViewGroup parent) {
            super(itemView);

            this.view = itemView;
            this.parent = parent;

            iconIV = (ImageView) view.findViewById(R.id.icon_iv);
            nameTV = (TextView) view.findViewById(R.id.name_tv);
            contentTV = (TextView) view.findViewById(R.id.content_tv);
            buttonsLl = (LinearLayout) view.findViewById(R.id.buttons_ll);
            moreTV = (TextView) view.findViewById(R.id.more_tv);
        }
    }
}
