/*
 * Shows one list of entries taken from a JSON object in a ListView. prepareView stores the object,
 * reads the array at data → listKey → data, and installs an adapter that builds each row: title,
 * optional address, description, icon, thumbnail and an optional web button. prepareView may run
 * before or after onCreateView, because the stored object is applied again once the view exists.
 * The view stays hidden until a bind attempt has run, and listKey and addressEnabled must be set
 * before prepareView.
 */
package com.dallador.zlepseme_cesko.city_info;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.ImageViewBitmapDownloadTask;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCityInfoList extends Fragment {

    /**
     * When true, the second text line of each row shows the entry's "address". Otherwise that line
     * is cleared. It is read when each row is bound.
     */
    public boolean addressEnabled = false;
    /**
     * Selects which child of the "data" object is listed. If that key is absent, the JSONException
     * is caught and no new adapter is installed.
     */
    public String listKey = "";

    private View view;
    private ListView list;

    /**
     * Kept so that data arriving before onCreateView can be bound once the view is created.
     */
    private JSONObject infoData = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_city_info_list, container, false);

        list = view.findViewById(R.id.listView);
        // Hidden until prepareView has run against this view.
        view.setVisibility(View.GONE);

        // Applies data that was passed in before the view existed.
        if (infoData != null) {
            prepareView(infoData);
        }

        return view;
    }

    public void prepareView(JSONObject infoData) {
        // Stored even when the view is not created yet, so onCreateView can bind it later.
        this.infoData = infoData;

        if (this.infoData == null || view == null)
            return;

        try {
            // A missing level at any step throws, which skips to the catch below and leaves any
            // earlier adapter in place.
            final JSONArray dataList = this.infoData.getJSONObject("data").getJSONObject(listKey).getJSONArray("data");

            // The adapter captures this array, so each call to prepareView replaces the whole
            // adapter rather than updating it.
            list.setAdapter(new BaseAdapter() {

                @Override
                public int getCount() {
                    return dataList.length();
                }

                @Override
                public Object getItem(int position) {
                    try {
                        // Returns null if the position cannot be read from the array.
                        return dataList.get(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inf = (LayoutInflater)parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    // Each call inflates a fresh row, so nothing from a recycled row carries over.
                    convertView = inf.inflate(R.layout.list_item_kamvyrazit, parent, false);

                    TextView tvNadpis = (TextView)convertView.findViewById(R.id.tvNadpis);
                    TextView tvDatum = (TextView)convertView.findViewById(R.id.datum);
                    TextView tvObsah = (TextView)convertView.findViewById(R.id.tvObsah);
                    ImageView ivImage = (ImageView)convertView.findViewById(R.id.ivImage);
                    ImageView ivIcon = (ImageView)convertView.findViewById(R.id.ivIcon);
                    UtilText.setTextToView(convertView, R.string.post_button_informationonal, R.id.post_button_information_tv);

                    final JSONObject item = (JSONObject)getItem(position);
                    try {
                        tvNadpis.setText(item.getString("title"));
                        // getString throws on a missing key. That jumps to the catch, so the
                        // remaining fields, icon and buttons of that row stay unset.
                        if (addressEnabled) {
                            tvDatum.setText(item.getString("address"));
                        } else {
                            tvDatum.setText(null);
                        }
                        tvObsah.setText(item.getString("description"));

                        // Keeps the icon blank until Glide delivers the image.
                        ivIcon.setImageResource(android.R.color.transparent);

                        // An empty URL is used when "iconUrl" is absent. The downloaded source
                        // data is cached on disk, but the decoded image is not kept in memory.
                        Glide.with(getActivity())
                                .load(UtilJson.getString(item, "iconUrl", ""))
                                .centerCrop()
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(ivIcon);

                        // Without a thumbnail URL the image view keeps its layout default.
                        final String thumbnailUrl = UtilJson.getString(item, "imageThumbnailUrl", null);
                        if (thumbnailUrl != null) {
                            new ImageViewBitmapDownloadTask(ivImage, thumbnailUrl).execute();
                        }

                        final LinearLayout llButtons = (LinearLayout)convertView.findViewById(R.id.llButtons);
                        // Cleared before the web button is added, so the container holds at most
                        // one button.
                        llButtons.removeAllViews();

                        // With a "web" URL, a full-size button opens it in the device browser.
                        // Otherwise the button area is hidden.
                        final String web = UtilJson.getString(item, "web", null);
                        if (web != null) {
                            TextView btn = new TextView(getActivity());
                            btn.setText(LocaleHelper.getString(R.string.post_button_web));
                            btn.setBackgroundColor(Color.parseColor("#F8F8F8"));
                            btn.setTextColor(Color.parseColor("#888888"));
                            btn.setTextSize(15f);
                            llButtons.addView(btn);
                            btn.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            btn.setGravity(Gravity.CENTER);

                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityBase.openDeviceBrowserFor(getActivity(), web, true);
                                }
                            });

                            llButtons.setVisibility(View.VISIBLE);
                        } else {
                            llButtons.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return convertView;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Also covers repeated calls that reuse the same adapter.
        if (list.getAdapter() != null) {
            ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
        }
        // Shown even when parsing failed, in which case the list stays empty or keeps its earlier
        // adapter.
        view.setVisibility(View.VISIBLE);
    }
}
