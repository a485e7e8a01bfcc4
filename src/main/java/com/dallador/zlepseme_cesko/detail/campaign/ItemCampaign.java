/*
 * Shows one campaign in a list. It binds child views by id, fills the title and publish date, and
 * loads the image and type icon through Glide. Every data setter stores its value and then
 * refreshes the matching view through getView(), so values set before a view is bound are shown
 * once onUpdateView runs. A progress view follows whether the main image request is still running.
 * clear() cancels both requests and then drops all view references. Clicks open either the store
 * listing or a web page for the campaign id.
 */
package com.dallador.zlepseme_cesko.detail.campaign;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dallador.zlepseme_cesko.ActivityWebInfo;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

@Deprecated
public class ItemCampaign extends AdapterList.ItemBase<LinearLayout> implements View.OnClickListener {

    /**
     * Parses the incoming "publishDate" strings. A non-matching string makes
     * setPublishDate(String) clear the date.
     */
    public static final DateFormat DATE_FORMATTER_JSON = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final DateFormat DATE_FORMATTER_VIEW = new SimpleDateFormat("d.M. yyyy");

    private ImageView mImage = null;
    private ImageView mImageIcon = null;
    private View mImageProgress = null;
    private TextView mTitleView = null;
    private TextView mDescriptionView = null;
    private TextView mPublishDateView = null;
    private String mId  = null;
    private IconType mType = null;
    private String mTitle = null;
    private String mImageUrl = null;
    private String mShortDescription = null;
    private Date mPublishDate = null;
    private Target mRequest = null;
    private Target mIconRequest = null;

    public ItemCampaign() {
    }

    public ItemCampaign(JSONObject json, Map<Integer, IconType> iconTypes) {
        fromJson(json, iconTypes);
    }

    /**
     * Inflates the regular campaign row without attaching it and binds its child views.
     */
    protected LinearLayout createView(ViewGroup parent) {
        LinearLayout view =  (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_item, parent, false);
        setView(view);
        return view;
    }

    @Override
    public LinearLayout createView(int position, View convertView, final ViewGroup parent) {
        LinearLayout view;

        // Position 0 always shows the new-app layout, reusing convertView only when its id is
        // itemNewApp. Its child views are not bound here.
        if (position == 0) {
            if ((convertView == null) || (convertView.getId() != R.id.itemNewApp))
                view = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_new_app_item, parent, false);
            else
                view = (LinearLayout)convertView;
        }
        else {
            // A recycled regular row is rebound so the references point at this row's views.
            if ((convertView != null) && (convertView.getId() == R.id.item)) {
                view = (LinearLayout)convertView;
                setView(view);
            }
            else {
                view = createView(parent);
            }
        }

        return view;
    }

    @Override
    protected void onUpdateView(int position, LinearLayout view, ViewGroup parent) {
        super.onUpdateView(position, view, parent);

        // The same listener serves both layouts; onClick tells them apart by the view id.
        if (view != null)
            view.setOnClickListener(this);

        updateType(view);
        updateTitle(view);
        updateImage(view);
        updateShortDescription(view);
        updatePublishDate(view);
    }

    protected void setView(View view) {
        if (view != null) {
            mImage = (ImageView)view.findViewById(R.id.itemImg);
            mImageProgress = view.findViewById(R.id.itemImgProgress);
            mTitleView = (TextView)view.findViewById(R.id.itemTextTitle);
            mPublishDateView = (TextView)view.findViewById(R.id.itemTextDate);

            // Syncs the progress view with any image request still running when a view is rebound.
            showProgress(mImageProgress, isLoading());
        }
        else {
            mImage = null;
            mImageIcon = null;
            mImageProgress = null;
            mTitleView = null;
            mDescriptionView = null;
            mPublishDateView = null;
        }
    }

    /**
     * Takes over another item's view references, then sets this item's own progress state.
     */
    protected void setView(ItemCampaign source) {
        if (source != null) {
            mImage = source.getImage();
            mImageIcon = source.getImageIcon();
            mImageProgress = source.getImageProgress();
            mTitleView = source.getTitleView();
            mDescriptionView = source.getDescriptionView();
            mPublishDateView = source.getPublishDateView();

            showProgress(mImageProgress, isLoading());
        }
        else {
            mImage = null;
            mImageIcon = null;
            mImageProgress = null;
            mTitleView = null;
            mDescriptionView = null;
            mPublishDateView = null;
        }
    }

    public JSONObject toJson() {
        JSONObject json =  new JSONObject();
        UtilJson.put(json, "id", mId);
        UtilJson.put(json, "campaignTypeId", getTypeId());
        UtilJson.put(json, "title", mTitle);
        UtilJson.put(json, "image", mImageUrl);
        UtilJson.put(json, "shortDescription", mShortDescription);
        UtilJson.put(json, "publishDate", mPublishDate);
        return json;
    }

    /**
     * Each setter also refreshes its view if one is bound. Without an icon map, the type keeps
     * only its id; an id missing from the map leaves no type, so getTypeId returns 0.
     */
    public void fromJson(JSONObject json, Map<Integer, IconType> iconTypes) {
        if (json != null) {
            setId(UtilJson.getString(json, "id", null));
            setType(UtilJson.getInt(json, "campaignTypeId", 0), iconTypes);
            setTitle(UtilJson.getString(json, "title", null));
            setImageUrl(UtilJson.getString(json, "image", null));
            setShortDescription(UtilJson.getString(json, "shortDescription", null));
            setPublishDate(UtilJson.getString(json, "publishDate", null));
        }
        else {
            mId = null;
            mType = null;
            mTitle = null;
            mImageUrl = null;
            mShortDescription = null;
            mPublishDate = null;
        }
    }

    /**
     * The Glide request always uses mImage's context, even when loading into the icon view. Any
     * exception while starting it is passed to listener.onException with a null target, and null
     * is returned so no request is stored.
     */
    protected Target<GlideDrawable> loadImage(ImageView view, String imageUrl, RequestListener<String, GlideDrawable> listener) {
        try {
            return Glide.with(mImage.getContext())
                    .load(imageUrl)
                    .listener(listener)
                    .into(view);
        }
        catch (Exception ex) {
            if (listener != null)
                listener.onException(ex, imageUrl, null, false);
            return null;
        }
    }

    /**
     * Without a bound view, the icon reference is dropped. A null type clears the bitmap instead
     * of loading.
     */
    protected void updateType(View parent) {
        if ((parent == null) || (mImageIcon == null)) {
            mImageIcon = null;
            return;
        }

        IconType type = getType();
        if (type == null) {
            mImageIcon.setImageBitmap(null);
            return;
        }

        // The target is kept only while loading; both callbacks clear it. Returning false lets
        // Glide apply the resource or error to the view as usual.
        setIconRequest(loadImage(mImageIcon, type.getIconUrl(), new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                setIconRequest(null);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                setIconRequest(null);
                return false;
            }
        }));
    }

    protected void updateTitle(View parent) {
        if ((parent == null) || (mTitleView == null))
            mTitleView = null;
        else
            mTitleView.setText(mTitle);
    }

    protected void updateImage(View parent) {
        if ((parent == null) || (mImage == null))
            mImage = null;
        else {
            // setRequest refreshes the progress view on each change. If Glide reports completion
            // before loadImage returns, the finished target is stored afterwards, but isLoading
            // still hides the progress because the request is no longer running.
            setRequest(loadImage(mImage, getImageUrl(), new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    setRequest(null);
                    Log.w("ItemCampaign", "Failed to load capmpaign image (" + model + "): " + e);
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    setRequest(null);
                    Log.d("ItemCampaign", "Successfully loaded campaign image (" + model + ")");
                    return false;
                }
            }));
        }
    }

    protected void updateShortDescription(View parent) {
        if ((parent == null) || (mDescriptionView == null))
            mDescriptionView = null;
        else
            mDescriptionView.setText(mShortDescription);
    }

    protected void updatePublishDate(View parent) {
        if ((parent == null) || (mPublishDateView == null))
            mPublishDateView = null;
        else {
            if (mPublishDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mPublishDate);
                // Shows the day and the full month name in the default locale; for example, day 5
                // gives "5. " followed by the month name. The year is not shown.
                mPublishDateView.setText(calendar.get(Calendar.DAY_OF_MONTH) + ". " + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            }
            else
                mPublishDateView.setText(null);
        }
    }

    /**
     * Does nothing until a view is bound.
     */
    protected void showProgress(boolean visible) {
        if (getView() == null)
            return;

        showProgress(getImageProgress(), visible);
    }

    final protected void showProgress(View progressView, boolean visible) {
        if (progressView == null)
            return;

        if (visible)
            showProgress(progressView);
        else
            hideProgress(progressView);
    }

    protected void showProgress(View progressView) {
        progressView.setVisibility(View.VISIBLE);
    }

    protected void hideProgress(View progressView) {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Loading means a target is stored and its Glide request reports itself running.
     */
    public boolean isLoading() {
        Target request = getRequest();
        return ((request != null) && request.getRequest().isRunning());
    }

    protected void setRequest(Target request) {
        mRequest = request;
        showProgress(isLoading());
    }

    /**
     * clear() stops the Glide request; setRequest(null) then hides the progress view.
     */
    public void cancel() {
        Target request = getRequest();
        if (request != null) {
            request.getRequest().clear();
            setRequest(null);
        }
    }

    public void cancelIcon() {
        Target request = getIconRequest();
        if (request != null) {
            request.getRequest().clear();
            setIconRequest(null);
        }
    }

    /**
     * Requests are cancelled before the view references are dropped, so no callback is left
     * pointing at this item's views.
     */
    public void clear() {
        cancel();
        cancelIcon();
        setView((View)null);
    }

    public int getTypeId() {
        return (mType == null) ? 0 : mType.getId();
    }

    public void setType(IconType type) {
        mType = type;
        updateType(getView());
    }

    /**
     * Map.get returns null for an unknown id, which leaves the item with no type.
     */
    public void setType(int typeId, Map<Integer, IconType> iconTypes) {
        if (iconTypes == null) {
            setType(new IconType(typeId, null));
            return;
        }
        setType(iconTypes.get(typeId));
    }

    public void setTitle(String title) {
        mTitle = title;
        updateTitle(getView());
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
        updateImage(getView());
    }

    public void setShortDescription(String shortDescription) {
        mShortDescription = shortDescription;
        updateShortDescription(getView());
    }

    public void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
        updatePublishDate(getView());
    }

    /**
     * Any failure, including null or text that does not match the pattern, is logged and clears
     * the date rather than throwing.
     */
    public void setPublishDate(String publishDate) {
        try {
            setPublishDate(DATE_FORMATTER_JSON.parse(publishDate));
        }
        catch (Throwable ex) {
            Log.w(getClass().getSimpleName(), "Failed to parse campaign publish date: " + ex);
            setPublishDate((Date)null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        if (v.getId() == R.id.itemNewApp) {
            try {
                // Tries the store app URI first. If no activity handles it,
                // ActivityNotFoundException triggers the web store page instead.
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dallador.zlepseme_cesko")));
            } catch (ActivityNotFoundException anfe) {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dallador.zlepseme_cesko")));
            }
        }
        else
            ActivityWebInfo.startWebInfo(v.getContext(), ActivityWebInfo.campaignInfoUrl(getId(), null), true);
    }

    public TextView getDescriptionView() { return mDescriptionView; }

    protected Target getIconRequest() {
        return mIconRequest;
    }

    public String getId() {
        return mId;
    }

    public ImageView getImage() {
        return mImage;
    }

    public ImageView getImageIcon() {
        return mImageIcon;
    }

    public View getImageProgress() {
        return mImageProgress;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    public TextView getPublishDateView() {
        return mPublishDateView;
    }

    protected Target getRequest() {
        return mRequest;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public String getTitle() {
        return mTitle;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public IconType getType() {
        return mType;
    }

    protected void setDescriptionView(TextView mDescriptionView) {
        this.mDescriptionView = mDescriptionView;
    }

    protected void setIconRequest(Target iconRequest) {
        this.mIconRequest = iconRequest;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    protected void setImage(ImageView mImage) {
        this.mImage = mImage;
    }

    protected void setImageIcon(ImageView mImageIcon) {
        this.mImageIcon = mImageIcon;
    }

    protected void setImageProgress(View mImageProgress) {
        this.mImageProgress = mImageProgress;
    }

    protected void setPublishDateView(TextView mPublishDateView) {
        this.mPublishDateView = mPublishDateView;
    }

    protected void setTitleView(TextView mTitleView) {
        this.mTitleView = mTitleView;
    }
}
