/*
 * Fills a recycled card view for one header entry from a JSON object, in one of two modes. If the
 * object has a nested "data" object, the card shows weather values: min, current and max
 * temperature, the "today" and "nameDay" strings, and a remote icon. Otherwise it shows a title,
 * an optional remote or bundled image with padding, and a click action taken from "url". Both
 * modes tint the card and then give it the same fixed size. isWeatherItem and isCityInfo classify
 * the entry from the same JSON.
 */
package com.dallador.zlepseme_cesko.detail;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.ActivityTimelineDetail;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ItemHeaderWidget extends AdapterList.ItemBase<ViewGroup> {

    private View mView;
    private JSONObject json = null;

    public ItemHeaderWidget(JSONObject json) {
        setJson(json);
    }

    @Override
    public ViewGroup createView(final int position, View convertView, final ViewGroup parent) {
        // convertView is cast without a null check, so callers must pass an existing ViewGroup
        // that holds every id used below.
        ViewGroup v = (ViewGroup)convertView;
        JSONObject weatherData = getWeatherItemData();
        // "color" is a hex string without the leading '#', such as "ff8800". A missing key gives
        // black, and Color.parseColor throws IllegalArgumentException on a malformed value.
        int color = Color.parseColor("#" + UtilJson.getString(json, "color", "000000"));
        if (weatherData == null) {
            ((TextView) v.findViewById(R.id.tv_content)).setText(UtilJson.getString(json, "title", ""));
            ((CardView) v.findViewById(R.id.cardView)).setCardBackgroundColor(color);
            final String url = UtilJson.getString(json, "url", null);
            if (url != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityTimelineDetail.handleContentClick(url, parent.getContext());
                    }
                });
            } else {
                // The view is recycled, so a listener left over from an earlier entry must be
                // removed when this entry has no URL.
                v.setOnClickListener(null);
            }
            String imageUrl = UtilJson.getString(json, "imageUrl", null);
            // Insets stay 0 unless a local image with an "inset" object is used. The padding is
            // applied in every non-weather case, so a remote image or no image resets a recycled
            // view's padding to zero.
            int left = 0, top = 0, right = 0, bottom = 0;
            if (imageUrl != null) {
                Glide.with(parent.getContext()).load(imageUrl).fitCenter().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into((ImageView) v.findViewById(R.id.iv_content));
            } else {
                JSONObject localImage = UtilJson.getJSONObject(json, "localImage");
                if (localImage != null) {
                    String localImageName = UtilJson.getString(localImage, "name", imageUrl);
                    JSONObject inset = UtilJson.getJSONObject(localImage, "inset");
                    if (inset != null) {
                        left = UtilJson.getInt(inset, "left", 0);
                        right = UtilJson.getInt(inset, "right", 0);
                        top = UtilJson.getInt(inset, "top", 0);
                        bottom = UtilJson.getInt(inset, "bottom", 0);
                    }
                    // If no bundled drawable matches the name, the image view keeps whatever it
                    // showed before.
                    Integer imageResourceId = ApplicationMobileRadio.getImageResourceIdByName(ApplicationMobileRadio.appContext, localImageName);
                    if (imageResourceId != null) {
                        ((ImageView) v.findViewById(R.id.iv_content)).setImageDrawable(LocaleHelper.getDrawable(imageResourceId));
                    }
                }
            }
            // Each inset is given in dp and converted to pixels. For example, {"left": 8} pads
            // only the left edge, by 8 dp.
            v.findViewById(R.id.iv_content).setPadding(UtilRes.dpToPxInt(left, null), UtilRes.dpToPxInt(top, null), UtilRes.dpToPxInt(right, null), UtilRes.dpToPxInt(bottom, null));
        } else {
            ((CardView) v.findViewById(R.id.cardView)).setCardBackgroundColor(color);
            ((TextView) v.findViewById(R.id.tv_min)).setText("min" + "\n" + UtilJson.getString(weatherData, "minTemperature", "") + "°C");
            ((TextView) v.findViewById(R.id.tv_temperature)).setText(UtilJson.getString(weatherData, "todayTemperature", "") + "°C");
            ((TextView) v.findViewById(R.id.tv_max)).setText("max" + "\n" + UtilJson.getString(weatherData, "maxTemperature", "") + "°C");
            ((TextView) v.findViewById(R.id.tv_date)).setText(UtilJson.getString(weatherData, "today", ""));
            ((TextView) v.findViewById(R.id.tv_name)).setText(UtilJson.getString(weatherData, "nameDay", ""));
            Glide.with(parent.getContext()).load(UtilJson.getString(weatherData, "weatherIcon", "")).fitCenter().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into((ImageView) v.findViewById(R.id.iv_content));
        }

        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)v.getLayoutParams();
        int height = UtilRes.dpToPxInt(110f, null);
        // The width is a third of the full display width minus 13 dp, which leaves room for the
        // 2.5 dp margin on each side. For example, if 13 dp were 39 px on a 1080 px screen, the
        // width would be 360 - 39 = 321 px.
        int width = getScreenWidth() / 3 - UtilRes.dpToPxInt(13f, null);
        // A view that has no layout params yet gets new ones of the same size.
        if (lp != null) {
            lp.width = width;
            lp.height = height;
        }
        else
            lp = new RecyclerView.LayoutParams(width, height);
        lp.leftMargin = UtilRes.dpToPxInt(2.5f, null);
        lp.rightMargin = lp.leftMargin;
        v.setLayoutParams(lp);
        return v;
    }

    @Override
    public ViewGroup getView() {
        return super.getView();
    }

    public boolean isWeatherItem() {
        return getWeatherItemData() != null;
    }

    /**
     * Weather entries are never city info, even if they carry a matching url.
     */
    public boolean isCityInfo() {
        boolean cityInfo = false;

        if (!isWeatherItem()) {
            String url = UtilJson.getString(json, "url", null);
            cityInfo = "app:info".equals(url) || "app:info_disabled".equals(url);
        }
        return cityInfo;
    }

    /**
     * Returns null when "data" is absent or is not an object. The JSONException is printed and
     * swallowed, so this is also the normal path for non-weather entries.
     */
    public JSONObject getWeatherItemData() {
        JSONObject weatherItemData = null;
        try {
            weatherItemData = json.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return weatherItemData;
    }

    /**
     * Uses system-wide display metrics, i.e. the display width in pixels for the current
     * orientation, not the width of the parent RecyclerView.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
