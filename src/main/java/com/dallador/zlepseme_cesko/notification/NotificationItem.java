/*
 * Models one row of a notification list: it holds the notification's data, reads and writes it as
 * JSON, binds it to an inflated row layout and handles taps on the row. Each setter stores its
 * value and shows it at once if child views are bound. onUpdateView reapplies every stored value
 * when the row is bound, so values set before binding are not lost. The date is shown as a
 * relative, localized phrase built field by field. A tap opens a web info page for a campaign or
 * city id, or, when neither is set, reports the push notification as opened through the manager.
 */
package com.dallador.zlepseme_cesko.notification;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.ActivityWebInfo;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerNotificationArray;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.callback.Callback;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

@Deprecated
public class NotificationItem extends AdapterList.ItemBase<ViewGroup> implements View.OnClickListener {

    /**
     * setDate(String) uses this to parse the JSON "date" field and getDateText uses it to write
     * that field, so fromJson and toJson agree on the format to the second.
     */
    private static final DateFormat DATE_FORMATTER_JSON = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Child views are looked up in onCreateView and reached through getters that drop them once
     * the row has no view.
     */
    private TextView mMessageView = null;
    private TextView mDateView = null;
    private ImageView mIconView = null;
    private View mButtonPositive = null;
    private View mButtonNegative = null;
    private View mArrow = null;

    private int mId = 0;
    private String mMessage = null;
    private Calendar mDate = null;
    /**
     * The icon resource doubles as the stored notification type; see getType and setType.
     */
    private int mIconResId = 0;
    private String mCampaignId = null;
    private String mCityId = null;
    private String mPid = null;
    private String mStatus = null;
    private boolean mShowButtons = false;

    private Callback<NotificationItem, View, Void> mClickListener = null;

    public NotificationItem() {
        super();
    }

    public NotificationItem(JSONObject json) {
        super();
        fromJson(json);
    }

    @Override
    public ViewGroup createView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching to the parent, because the list container adds the row
        // itself.
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.notification_item, parent, false);
        return v;
    }

    @Override
    protected void onCreateView(int position, ViewGroup view, ViewGroup parent) {
        super.onCreateView(position, view, parent);
        mMessageView = (TextView)view.findViewById(R.id.notificationText);
        mDateView = (TextView)view.findViewById(R.id.notificationDate);
        mIconView = (ImageView)view.findViewById(R.id.notificationIcon);
        mArrow = view.findViewById(R.id.arrow_iv);
        // The whole row, not a single child, receives taps.
        view.setOnClickListener(this);
    }

    @Override
    protected void onUpdateView(int position, ViewGroup view, ViewGroup parent) {
        super.onUpdateView(position, view, parent);
        // Reapplies all stored values to the bound views, since setters called while no view
        // existed only stored them.
        showButtons(getShowButtons());
        updateMessage(getMessage());
        updateDate(getDate());
        updateId(getCampaignId(), getCityId());
        updateIconResId(getIconResId());
    }

    @Override
    public void onClick(View v) {
        onClick(v, v != null ? v.getId() : 0);
    }

    protected void onClick(View v, int vId) {
        // Campaign and city ids take precedence over pid. The click listener is called only in
        // this branch, after the web page has been started. The pid branch only logs the server's
        // answer.
        if (hasId()) {
            showWebInfo(v.getContext());
            Callback<NotificationItem, View, Void> listener = this.mClickListener;
            if(listener != null) {
                listener.onCall(this, v);
            }
        } else if (getPid() != null) {
            ManagerNotificationArray.getInstance().openPushNotification(this, new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(NotificationItem.this.getClass().getSimpleName(), "Successfully opened push notification: " + response);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.w(NotificationItem.this.getClass().getSimpleName(), "Failed to open push notification: " + t);
                }
            });
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        UtilJson.put(json, "id", getId());
        UtilJson.put(json, "campaignId", getCampaignId());
        UtilJson.put(json, "visitedProviderId", getCityId());
        UtilJson.put(json, "pid", getPid());
        // The type is derived from the icon resource, so a type string that setType did not
        // recognise comes back as null here.
        UtilJson.put(json, "type", getType());
        UtilJson.put(json, "message", getMessage());
        UtilJson.put(json, "date", getDateText());
        UtilJson.put(json, "status", getStatus());
        return json;
    }

    public void fromJson(JSONObject json) {
        // Missing keys fall back to 0 or null, and a null object resets every data field. The
        // button flag and the click listener are left as they are.
        if (json != null) {
            setId(UtilJson.getInt(json, "id", 0));
            setMessage(UtilJson.getString(json, "message", null));
            setCampaignId(UtilJson.getString(json, "campaignId", null));
            setCityId(UtilJson.getString(json, "visitedProviderId", null));
            setPid(UtilJson.getString(json, "pid", null));
            setType(UtilJson.getString(json, "type", null));
            setDate(UtilJson.getString(json, "date", null));
            setStatus(UtilJson.getString(json, "status", null));
        } else {
            setId(0);
            setMessage(null);
            setCampaignId(null);
            setCityId(null);
            setPid(null);
            setType(null);
            // The cast selects the Calendar overload, because a bare null would match both setDate
            // methods.
            setDate((Calendar) null);
            setStatus(null);
        }
    }


    /**
     * Uses the same condition as the arrow in updateId and the two branches of showWebInfo.
     */
    public boolean hasId() {
        return getCampaignId() != null || getCityId() != null;
    }

    public boolean showWebInfo(Context context) {
        if (context == null) return false;
        String campaignId = getCampaignId();
        // Campaign wins over city when both are set, and the campaign URL also carries the pid.
        // The method returns false when no page was started, because the context or both ids are
        // null.
        if (campaignId != null) {
            ActivityWebInfo.startWebInfo(context, ActivityWebInfo.campaignInfoUrl(campaignId, getPid()), true);
            return true;
        }
        String cityId = getCityId();
        if (cityId != null) {
            ActivityWebInfo.startWebInfo(context, ActivityWebInfo.cityInfoUrl(cityId), true);
            return true;
        }
        return false;
    }

    protected CharSequence getTimeDifferenceText(int count, CharSequence fullText, CharSequence littleText) {
        View view = getView();
        // Without a bound view there is nothing to show, so null is returned.
        if (view == null) return null;
        CharSequence text = fullText;
        if (littleText == null) text = fullText;
        else {
            // The short form is chosen by absolute value, so counts of -1, 0 and 1 use littleText.
            // For example, 3 months uses "měsíci" while 1 month uses "měsícem". Without a
            // littleText the full text is always used, and the signed count is what gets
            // formatted.
            int c = count;
            if (c < 0) c = -c;
            if (c <= 1) text = littleText;
            else text = fullText;
        }
        String format = LocaleHelper.getString(R.string.notification_before_value_time);
        return String.format(format, count, text);
    }

    protected void updateMessage(String message) {
        TextView messageView = getMessageView();
        if (messageView == null) return;
        messageView.setText(message);
    }

    protected void updateDate(Calendar date) {
        if (date == null) {
            setDateText((CharSequence)null);
            return;
        }
        // Compares calendar fields from year down to minute and reports the first one that
        // differs, not the elapsed time. A date in late December seen in early January gives a
        // year difference of 1, and a date later than now gives a negative count.
        Calendar now = Calendar.getInstance();
        int d = now.get(Calendar.YEAR);
        d -= date.get(Calendar.YEAR);
        if (d != 0) {
            setDateText(getTimeDifferenceText(d, "roky", "rokem"));
            return;
        }
        d = now.get(Calendar.MONTH);
        d -= date.get(Calendar.MONTH);
        if (d != 0) {
            setDateText(getTimeDifferenceText(d, "měsíci", "měsícem"));
            return;
        }
        d = now.get(Calendar.WEEK_OF_YEAR);
        d -= date.get(Calendar.WEEK_OF_YEAR);
        if (d != 0) {
            setDateText(getTimeDifferenceText(d, "týdny", "týdnem"));
            return;
        }
        d = now.get(Calendar.DAY_OF_MONTH);
        d -= date.get(Calendar.DAY_OF_MONTH);
        if (d != 0) {
            setDateText(getTimeDifferenceText(d, "dny", "dnem"));
            return;
        }
        d = now.get(Calendar.HOUR_OF_DAY);
        d -= date.get(Calendar.HOUR_OF_DAY);
        if (d != 0) {
            setDateText(getTimeDifferenceText(d, "h", null));
            return;
        }
        d = now.get(Calendar.MINUTE);
        d -= date.get(Calendar.MINUTE);
        if (d != 0) {
            setDateText(getTimeDifferenceText(d, "min", null));
            return;
        }
        // Reached only when year, month, week, day, hour and minute all match.
        setDateText(R.string.notification_before_less_then_minute);
    }

    protected void updateId(String campaignId, String cityId) {
        // The arrow marks rows that can open a web info page.
        Util.showView(getArrow(), campaignId != null || cityId != null, true);
    }

    protected void updateIconResId(int resId) {
        ImageView iconView = getIconView();
        if (iconView == null) return;
        iconView.setImageResource(resId);
    }

    protected void setDateText(CharSequence text) {
        TextView dateView = getDateView();
        if (dateView == null) return;
        dateView.setText(text);
    }

    protected void setDateText(int resId) {
        TextView dateView = getDateView();
        if (dateView == null) return;
        dateView.setText(LocaleHelper.getString(resId));
    }

    /**
     * The flag is kept so that onUpdateView can reapply it after binding.
     */
    public void showButtons(boolean visibility) {
        Util.showView(getButtonPositive(), visibility);
        Util.showView(getButtonNegative(), visibility);
        this.mShowButtons = visibility;
    }

    public TextView getMessageView() {
        // Once the row has no view, the cached child is dropped and null is returned, which turns
        // the update methods into no-ops.
        if (getView() == null) mMessageView = null;
        return mMessageView;
    }

    public TextView getDateView() {
        if (getView() == null) mDateView = null;
        return mDateView;
    }

    public ImageView getIconView() {
        if (getView() == null) mIconView = null;
        return mIconView;
    }

    public View getButtonPositive() {
        if (getView() == null) mButtonPositive = null;
        return mButtonPositive;
    }

    public View getButtonNegative() {
        if (getView() == null) mButtonNegative = null;
        return mButtonNegative;
    }

    public View getArrow() {
        if (getView() == null) mArrow = null;
        return mArrow;
    }

    public void setMessage(String message) {
        mMessage = message;
        updateMessage(message);
    }

    public String getDateText(){
        Calendar calendar = getDate();
        if (calendar == null) return null;
        return DATE_FORMATTER_JSON.format(calendar.getTime());
    }

    public void setDate(Calendar date) {
        mDate = date;
        updateDate(date);
    }

    public void setDate(String date) {
        Calendar calendar = null;
        try {
            calendar = Calendar.getInstance();
            // A null or badly formatted text throws inside the try, and after a warning the date
            // is cleared. Callers therefore cannot tell a missing date from an invalid one.
            calendar.setTime(DATE_FORMATTER_JSON.parse(date));
        } catch (Throwable e) {
            Log.w(getClass().getSimpleName(), "Failed to set date from text: " + e);
            calendar = null;
        }
        setDate(calendar);
    }

    public void setIconResId(int iconResId) {
        mIconResId = iconResId;
        updateIconResId(iconResId);
    }

    public String getType() {
        // Only the three known icons map back to a type. Icon 0, which is set for a null or
        // unknown type, gives null.
        switch (getIconResId()) {
            case R.mipmap.icon_notification_app:
                return  "app";
            case R.mipmap.icon_notification_push:
                return  "push";
            case R.mipmap.icon_notification_spot:
                return "spot";
            default:
                return null;
        }
    }

    public void setType(String type) {
        if (type == null) {
            setIconResId(0);
            return;
        }
        switch (type) {
            case "app":
                setIconResId(R.mipmap.icon_notification_app);
                break;
            case "push":
                setIconResId(R.mipmap.icon_notification_push);
                break;
            case "spot":
                setIconResId(R.mipmap.icon_notification_spot);
                break;
            default:
                setIconResId(0);
                break;
        }
    }

    public void setCampaignId(String campaignId) {
        mCampaignId = campaignId;
        // The arrow depends on both ids, so each id setter passes the other stored id along.
        updateId(campaignId, getCityId());
    }

    public void setCityId(String cityId) {
        mCityId = cityId;
        updateId(getCampaignId(), cityId);
    }

    public String getCampaignId() {
        return mCampaignId;
    }

    public String getCityId() {
        return mCityId;
    }

    public Callback<NotificationItem, View, Void> getClickListener() {
        return mClickListener;
    }

    public Calendar getDate() {
        return mDate;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getId() {
        return mId;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getPid() { return mPid; }

    public boolean getShowButtons() {
        return mShowButtons;
    }

    public String getStatus() { return mStatus; }

    public void setClickListener(Callback<NotificationItem, View, Void> clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Only stores the value: the id is written to JSON but not shown in the row.
     */
    public void setId(int id) {
        mId = id;
    }

    public void setPid(String pid) { mPid = pid; }

    public void setStatus(String status) { this.mStatus = status; }
}
