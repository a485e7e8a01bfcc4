/*
 * Binds each HTML string of a contact list into one text row of a RecyclerView. setData copies the
 * caller's list into the adapter's own list and refreshes. onBindViewHolder renders the string at
 * that position through HtmlText, trims trailing line breaks, and sends taps on its links to the
 * device browser through the activity given at construction. Row views are inflated from
 * item_municipality_contacts, and their text view is looked up once in ViewHolder.
 */
package com.dallador.zlepseme_cesko.Municipality.Contacts.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;

import java.util.ArrayList;
import java.util.List;

import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

//
//  MunicipalityContactsFragmentAdapter
//

class MunicipalityContactsFragmentAdapter extends RecyclerView.Adapter<MunicipalityContactsFragmentAdapter.ViewHolder> {

    // data
    private ArrayList<String> _data = new ArrayList<>();
    /**
     * This activity supplies the inflater and is also the context used to open tapped links.
     */
    private ActivityBase mActivity = null;
    LayoutInflater inflater;


    // construct
    public MunicipalityContactsFragmentAdapter(ActivityBase a) {
        mActivity = a;
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public MunicipalityContactsFragmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_municipality_contacts, parent, false);
        MunicipalityContactsFragmentAdapter.ViewHolder vh = new MunicipalityContactsFragmentAdapter.ViewHolder(v, parent);
        return vh;
    }

    @Override
    public void onBindViewHolder(MunicipalityContactsFragmentAdapter.ViewHolder holder, int position) {
        // Renders this row's HTML. The click listener and the post-processing step are attached
        // first, and into() then writes the result into the TextView.
        HtmlText.from(_data.get(position))
                .setOnTagClickListener(new OnTagClickListener() {
                    // Taps on images do nothing; only link taps are handled.
                    @Override
                    public void onImageClick(Context context, List<String> list, int i) {

                    }

                    @Override
                    public void onLinkClick(Context context, String link) {
                        // The tapped link is passed unchanged to the shared browser helper,
                        // including the mailto link that some entries carry.
                        ActivityBase.openDeviceBrowserFor(mActivity, link, true);
                    }
                })
                .after(new HtmlText.After() {
                    @Override
                    public CharSequence after(SpannableStringBuilder ssb) {
                        // Remove trailing new lines
                        while (ssb.toString().endsWith("\n")) {
                            // Each pass removes one final character, so text ending in "\n\n"
                            // takes two passes and ends with no break. Empty text stops at once.
                            ssb.replace(ssb.toString().length() - 1,
                                    ssb.toString().length(),
                                    "");
                        }
                        return ssb;
                    }
                })
                .into(holder.contentTV);
        holder.contentTV.setLinkTextColor(Color.parseColor("#20A7DA"));
        // LinkMovementMethod lets the TextView deliver taps to clickable spans; without it, the
        // links are drawn but taps on them are not dispatched.
        holder.contentTV.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    public int getItemCount()
    {
        return _data.size();
    }


    public void setData(List<String> data)
    {
        _data.clear();
        // A null list leaves the adapter empty. Because the items are copied, later changes to the
        // caller's list do not show until setData runs again.
        if (data != null)  _data.addAll(data);
        notifyDataSetChanged();
    }


    // ViewHolder
    protected class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ViewGroup parent;
        TextView contentTV;

        // construct
        public ViewHolder(View v, ViewGroup vg) {
            super(v);
            view = v;
            parent = vg;
            // The row layout must contain content_tv, which onBindViewHolder writes into.
            contentTV = view.findViewById(R.id.content_tv);
        }
    }
}
