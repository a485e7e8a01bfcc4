/*
 * Fills the city info tab from the city-detail JSON. It shows the title, description and optional
 * region, population, status, altitude, zip and chairman rows, a map image, a horizontal image
 * strip and a questions banner. prepareView may run before onCreateView; the data is then kept in
 * infoData and applied when the view is created. The root view stays hidden until prepareView has
 * filled it. showQuestionsList opens the questions screen and is also called by the hosting
 * activity.
 */
package com.dallador.zlepseme_cesko.city_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.city_info.questions.ActivityCityQuestionsList;
import com.dallador.zlepseme_cesko.util.ImageViewBitmapDownloadTask;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.LabelTextView;

import lt.neworld.spanner.SpanBuilder;
import lt.neworld.spanner.Spanner;
import lt.neworld.spanner.Spans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCityInfo1 extends Fragment {

    /**
     * The inflated root view. It is null before onCreateView, so prepareView only stores data
     * until it exists.
     */
    private View view = null;
    /**
     * The last response passed to prepareView, applied again in onCreateView.
     */
    private JSONObject infoData = null;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_city_info_1, container, false);
        view = v;
        // Hidden until prepareView has data, so empty default fields never appear.
        view.setVisibility(View.GONE);
        prepareTexts(v);
        // Data that arrived before the view was created is kept in infoData and applied here,
        // after the default texts, so a custom banner text stays.
        if (infoData != null) {
            prepareView(infoData);
        }

        return v;

    }
    /**
     * Sets the label captions once. prepareView fills only the values and may later replace the
     * question text.
     */
    private void prepareTexts(View v) {
        ((TextView) v.findViewById(R.id.questionTV)).setText(LocaleHelper.getString(R.string.city_questions_possible));
        ((LabelTextView)v.findViewById(R.id.ltvRegion)).setLabelText(LocaleHelper.getString(R.string.city_info_region));
        ((LabelTextView)v.findViewById(R.id.ltvPopulation)).setLabelText(LocaleHelper.getString(R.string.city_info_population));
        ((LabelTextView)v.findViewById(R.id.ltvStatus)).setLabelText(LocaleHelper.getString(R.string.city_info_status));
        ((LabelTextView)v.findViewById(R.id.ltvAltitude)).setLabelText(LocaleHelper.getString(R.string.city_info_altitude));
        ((LabelTextView)v.findViewById(R.id.ltvZip)).setLabelText(LocaleHelper.getString(R.string.city_info_postal));
        ((LabelTextView)v.findViewById(R.id.ltvChairman)).setLabelText(LocaleHelper.getString(R.string.city_info_major));

    }
    public void prepareView(JSONObject infoData){
        // Stored even when the view is missing. A null value clears it, so onCreateView shows
        // nothing.
        this.infoData = infoData;
        if(infoData == null || view == null){
            if(view != null){view.setVisibility(View.GONE);}
            return;
        }

        try {
            // A response without a "data" object throws and jumps to the catch at the end, which
            // still makes the view visible.
            final JSONObject data = infoData.getJSONObject("data");

            // An id of 1 hides the map and chairman rows below.
            boolean aliasCity = (data.getInt("id") == 1);

            ((TextView) view.findViewById(R.id.tvCityName)).setText(UtilJson.getString(data, "title", ""));
            ((TextView) view.findViewById(R.id.tvCitySubtitle)).setText(UtilJson.getString(data, "subtitle", ""));
            ((TextView) view.findViewById(R.id.tvDescription)).setText(UtilJson.getString(data, "description", ""));

            String tmp = UtilJson.getString(data, "region", null);
            ((LabelTextView) view.findViewById(R.id.ltvRegion)).setText(tmp);
            // Each optional row is hidden when its value is missing or empty, and the same pattern
            // follows for each field.
            view.findViewById(R.id.llRegion).setVisibility(isEmpty(tmp) ? View.GONE : View.VISIBLE);

            tmp = UtilJson.getString(data, "population", null);
            ((LabelTextView) view.findViewById(R.id.ltvPopulation)).setText(tmp);
            view.findViewById(R.id.llPopulation).setVisibility(isEmpty(tmp) ? View.GONE : View.VISIBLE);

            tmp = UtilJson.getString(data, "status", null);
            ((LabelTextView) view.findViewById(R.id.ltvStatus)).setText(tmp);
            view.findViewById(R.id.llStatus).setVisibility(isEmpty(tmp) ? View.GONE : View.VISIBLE);

            tmp = UtilJson.getString(data, "altitude", null);
            ((LabelTextView) view.findViewById(R.id.ltvAltitude)).setText((tmp != null ? tmp : "") + " " + LocaleHelper.getString(R.string.city_info_altitude_meters));
            view.findViewById(R.id.llAltitude).setVisibility(isEmpty(tmp) ? View.GONE : View.VISIBLE);

            tmp = UtilJson.getString(data, "zipCode", null);
            ((LabelTextView) view.findViewById(R.id.ltvZip)).setText(tmp);
            view.findViewById(R.id.llZip).setVisibility(isEmpty(tmp) ? View.GONE : View.VISIBLE);

            if(!aliasCity) {
                // getString throws if "mapUrl" is absent, which skips all the remaining setup,
                // including images and the banner.
                new ImageViewBitmapDownloadTask(((ImageView) view.findViewById(R.id.ivMap)), data.getString("mapUrl")).execute();

                tmp = UtilJson.getString(data, "chairman", null);
                ((LabelTextView) view.findViewById(R.id.ltvChairman)).setText(tmp);
                view.findViewById(R.id.llChairman).setVisibility(isEmpty(tmp) ? View.GONE : View.VISIBLE);
            }
            view.findViewById(R.id.llMap).setVisibility(aliasCity ? View.GONE : View.VISIBLE);


            // Each response rebuilds the image strip from scratch.
            prepareImagesGridView(data);


            JSONObject modules = UtilJson.getJSONObject(data,"modules");

            if (modules != null) {
                JSONObject modulesData = UtilJson.getJSONObject(modules,"data");

                // The banner shows only when modules.data.questions is true. Without a "questions"
                // object, it keeps its current text and background.
                if (modulesData != null && UtilJson.getBoolean(modulesData,"questions",false)) {

                    JSONObject questionsData = UtilJson.getJSONObject(data,"questions");
                    if (questionsData != null) {

                        JSONObject questionsQuest = UtilJson.getJSONObject(questionsData,"data");

                        if (questionsQuest != null) {
                            // The "virus" value selects a three-part text with a bold middle part,
                            // a different background and a 20dp left margin. Any other value
                            // restores the default text, background and a 67dp margin.
                            if ("virus".equals(UtilJson.getString(questionsQuest,"customBanner",null))) {

                                final TextView questionsText = ((TextView) view.findViewById(R.id.questionTV));
                                Spanner sp = new Spanner("");
                                sp
                                        .append(LocaleHelper.getString(R.string.city_question_virus_part_1), Spans.foreground(questionsText.getCurrentTextColor()),Spans.custom(new SpanBuilder() {
                                                    @Override
                                                    public Object build() {
                                                        return questionsText.getTypeface();
                                                    }
                                                }))
                                        .append(LocaleHelper.getString(R.string.city_question_virus_part_2), Spans.foreground(questionsText.getCurrentTextColor()),Spans.custom(new SpanBuilder() {
                                                    @Override
                                                    public Object build() {
                                                        return questionsText.getTypeface();
                                                    }
                                                }),Spans.bold())
                                        .append(" "+LocaleHelper.getString(R.string.city_question_virus_part_3), Spans.foreground(questionsText.getCurrentTextColor()),Spans.custom(new SpanBuilder() {
                                                    @Override
                                                    public Object build() {
                                                        return questionsText.getTypeface();
                                                    }
                                                }));
                                questionsText.setText(sp);

                                view.findViewById(R.id.city_question_rl).setBackground(getResources().getDrawable(R.drawable.banner_dotazy_img_virus));
                                // The cast requires questionTV to sit inside a RelativeLayout.
                                RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams)questionsText.getLayoutParams();
                                layoutParams.setMargins(UtilRes.dpToPxInt(20, null),0,UtilRes.dpToPxInt(25,null),0);
                                questionsText.setLayoutParams(layoutParams);

                            } else {
                                ((TextView) view.findViewById(R.id.questionTV)).setText(LocaleHelper.getString(R.string.city_questions_possible));
                                view.findViewById(R.id.city_question_rl).setBackground(getResources().getDrawable(R.drawable.banner_dotazy_img));
                                RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams)view.findViewById(R.id.questionTV).getLayoutParams();
                                layoutParams.setMargins(UtilRes.dpToPxInt(67, null),0,UtilRes.dpToPxInt(25,null),0);
                                view.findViewById(R.id.questionTV).setLayoutParams(layoutParams);
                            }
                        }

                    }

                    view.findViewById(R.id.city_question_rl).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.city_question_rl).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Uses the id from the response. A JSONException here is only
                                // logged, and nothing opens.
                                showQuestionsList(data.getInt("id")+"",getActivity());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    view.findViewById(R.id.city_question_rl).setVisibility(View.GONE);
                }
            } else {
                view.findViewById(R.id.city_question_rl).setVisibility(View.GONE);
            }

        } catch (JSONException e) {e.printStackTrace();}

        // Reached also after a JSONException, so fields filled before the failure stay visible.
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Treats a null value like an empty string, so a missing key and a blank value both hide the
     * row.
     */
    private boolean isEmpty(String string){
        return string == null || string.isEmpty();
    }


    private void prepareImagesGridView(JSONObject data){
        RecyclerView recyclerView = view.findViewById(R.id.rvImages);
        try {
            // Expects an "images" object holding a "data" array. If either is missing, the strip
            // is hidden.
            JSONArray imagesData = data.getJSONObject("images").getJSONArray("data");

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setAdapter(new RecyclerViewAdapter(getActivity(), imagesData));

        } catch (JSONException e) {
            e.printStackTrace();
            recyclerView.setVisibility(View.GONE);
        }


    }

    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

        /**
         * Each element is expected to be an object with a "path" image URL. The item count is the
         * array length.
         */
        private JSONArray mImageUrls = new JSONArray();
        private Context mContext;

        public RecyclerViewAdapter(Context context, JSONArray ImageUrls) {
            mContext = context;
            mImageUrls = ImageUrls;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.city_info_image_item, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            try {

                final JSONObject data = (JSONObject)mImageUrls.get(position);
                // DiskCacheStrategy.SOURCE makes Glide cache the downloaded original on disk. An
                // element without "path" is logged and its image is left unloaded.
                Glide.with(mContext).load(data.getString("path")).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.image);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mImageUrls.length();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            public ViewHolder(View itemView) {
                super(itemView);
                image = (ImageView)itemView.findViewById(R.id.image_view);
            }
        }
    }

    public void showQuestionsList(String cityId, Context context) {
        // The city id travels through a static field instead of the intent, so it must be set
        // before startActivity.
        ActivityCityQuestionsList.mCity = cityId;
        Intent intent = new Intent(context, ActivityCityQuestionsList.class);
        context.startActivity(intent);
    }
}
