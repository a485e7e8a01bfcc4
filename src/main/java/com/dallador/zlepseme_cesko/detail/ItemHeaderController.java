/*
 * A list row showing a horizontal strip of header widgets, each built from one JSON object.
 * setJson turns a JSON array into ItemHeaderWidget instances, and getJson turns them back.
 * createView inflates the row and attaches a RecyclerView adapter. The adapter reads the shared
 * widget list by position. setFrameContentArray replaces the list and rebuilds the adapter once
 * the RecyclerView exists, so the strip matches the new contents.
 */
package com.dallador.zlepseme_cesko.detail;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class ItemHeaderController extends AdapterList.ItemBase<View> {

    /**
     * Shared with RecyclerViewAdapter, which indexes into it directly. Its contents must only
     * change through setFrameContentArray or setJson, so that the adapter is rebuilt.
     */
    private final List<ItemHeaderWidget> mFrameContentArray;
    /**
     * Null until createView runs. Until then, list changes are stored without touching any view.
     */
    private RecyclerView viewPager;

    public ItemHeaderController() {
        mFrameContentArray = new ArrayList<ItemHeaderWidget>();
    }

    public ItemHeaderController(JSONArray aJsonCollection) {
        this();
        setJson(aJsonCollection);
    }

    @Override
    public View createView(final int aPosition, View aConvertView, ViewGroup parent) {
        // Each call inflates a fresh row and binds a new adapter to the current list.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_item_head2, parent, false);
        viewPager = view.findViewById(R.id.pager);
        setListAdapter(parent.getContext());

        return view;
    }

    public JSONArray getJson() {
        JSONArray retval = new JSONArray();
        for (ItemHeaderWidget w : getFrameContentArray()) {
            // Widgets from setJson are never null, but a collection passed to setFrameContentArray
            // may contain nulls.
            if (w != null) {
                retval.put(w.getJson());
            }
        }
        return retval;
    }

    public void setJson(JSONArray aJson) {
        mFrameContentArray.clear();
        // Clearing before the null check means a null array leaves an empty list.
        if (aJson == null) return;

        final List<ItemHeaderWidget> mFrameContentArrayBack = new ArrayList<ItemHeaderWidget>();

        for (int ii = 0; ii < aJson.length(); ii++) {
            JSONObject json = null;
            try {
                json = aJson.getJSONObject(ii);
            } catch (Throwable e) {
                Log.w(getClass().getSimpleName(), "Failed to parse top widget from json ["
                        + ii + "]: " + e);
            }

            ItemHeaderWidget ahw = new ItemHeaderWidget(json);
            mFrameContentArrayBack.add(ahw);
        }

        // The new widgets are collected first and swapped in in one call, so the adapter is
        // rebuilt only once.
        setFrameContentArray(mFrameContentArrayBack);
    }

    public List<ItemHeaderWidget> getFrameContentArray() {
        // Read-only view of the live list, so it reflects later replacements.
        return Collections.unmodifiableList(mFrameContentArray);
    }

    public void setFrameContentArray(Collection<ItemHeaderWidget> aFrameContentArray) {
        mFrameContentArray.clear();
        if (aFrameContentArray != null)
            mFrameContentArray.addAll(aFrameContentArray);

        if (viewPager != null) {
            // The application context is used here because no parent view is at hand outside
            // createView.
            Context context = ApplicationMobileRadio.appContext;
            setListAdapter(context);
        }
    }

    private void setListAdapter(Context aContext) {
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(aContext, LinearLayoutManager.HORIZONTAL, false);
        viewPager.setLayoutManager(layoutManager);
        // A new adapter is set on each call, so stale positions from the old list are never
        // reused.
        viewPager.setAdapter(new RecyclerViewAdapter(aContext));
    }

    private class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        private Context mContext;
        private static final int mItemViewType = 930;
        /**
         * Two distinct view type ids let the RecyclerView recycle weather rows and content rows
         * separately.
         */
        private static final int mWeatherViewType = 931;

        public RecyclerViewAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getItemViewType(int position) {
            return mFrameContentArray.get(position).isWeatherItem() ? mWeatherViewType : mItemViewType;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewGroup rootView = null;
            // The layout follows the type chosen by getItemViewType from the widget's
            // isWeatherItem.
            if (viewType == mWeatherViewType) {
                rootView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_item_head_weather, parent, false);
            } else {
                rootView = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_item_head_content, parent, false);
            }
            return new ViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The widget fills the recycled holder view itself, with the RecyclerView passed as
            // its parent.
            mFrameContentArray.get(position).createView(position, holder.view, viewPager);
        }

        @Override
        public int getItemCount() {
            return mFrameContentArray.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View view;

            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;
            }
        }
    }

}
