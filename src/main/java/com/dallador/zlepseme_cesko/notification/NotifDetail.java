/*
 * Decides which detail screen a notification opens and carries the target id between components as
 * a Parcelable. An instance comes from intent extras, where the first detail key holding a usable
 * id decides the type. It can also come from an explicit id and type, or from a parsed
 * notification, which always gets HTML_DETAIL with id 0. writeToParcel and the Parcel constructor
 * must stay in step, and CREATOR exposes that constructor to the platform.
 */
package com.dallador.zlepseme_cesko.notification;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.dallador.zlepseme_cesko.notification.manager.response.MRNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifDetail implements Parcelable {

    /**
     * Each constant names the intent extra key that holds its id. Declaration order is both the
     * lookup order in the Intent constructor and the ordinal written to parcels.
     */
    public enum NotifDetailType {
        POST_DETAIL("timelineId"),
        ISSUE_DETAIL("issueId"),
        HTML_DETAIL("html");

        public String keyValue = null;

        NotifDetailType(String keyValue) {
            this.keyValue = keyValue;
        }

    }

    public static String NOTIF_DETAIL = "NOTIF_DETAIL";

    public NotifDetailType type;
    public int id;
    public MRNotification notification;

    // Takes the id from the first detail type whose key is present in the intent extras.
    public NotifDetail(Intent intent) {
        // -100 means no id has been found yet, and the loop stops after the first type that yields
        // one. The type is assigned before that check, so if no key yields an id the result is
        // HTML_DETAIL, the last constant, with id -100.
        int id = -100;
        NotifDetailType type = NotifDetailType.POST_DETAIL;
        for (NotifDetailType iteratedType : NotifDetailType.values()){
            if (id != -100) break;
            String idAsString = intent.getStringExtra(iteratedType.keyValue);
            type = iteratedType;
            // An int extra wins; otherwise a string extra is parsed, so "issueId" = "42" gives
            // ISSUE_DETAIL and 42. A non-numeric string leaves -100, and the search moves on to
            // the next key.
            id = intent.getIntExtra(iteratedType.keyValue, -100);
            if (id == -100 && idAsString != null) {
                try {
                    id = Integer.parseInt(idAsString);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
        this.id = id;
        this.type = type;
    }

    public NotifDetail(int id, NotifDetailType type){
        this.id = id;
        this.type = type;
    }

    public NotifDetail(MRNotification notification) {
        this.id = 0;
        this.type = NotifDetailType.HTML_DETAIL;
        this.notification = notification;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // The type is stored by ordinal, so reordering the enum constants changes what existing
        // parcels decode to. The notification goes as the JSON it was read from.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.notification != null ? this.notification.json.toString() : null);
    }

    protected NotifDetail(Parcel in) {
        // Reads must follow the same order as writeToParcel: id, type, then the notification.
        this.id = in.readInt();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : NotifDetailType.values()[tmpType];
        String notificationJson = in.readString();
        // A null string means no notification was written. Malformed JSON is only logged and also
        // leaves the notification null.
        if (notificationJson != null) {
            try {
                this.notification = new MRNotification(new JSONObject(notificationJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static final Creator<NotifDetail> CREATOR = new Creator<NotifDetail>() {
        @Override
        public NotifDetail createFromParcel(Parcel source) {
            return new NotifDetail(source);
        }

        @Override
        public NotifDetail[] newArray(int size) {
            return new NotifDetail[size];
        }
    };
}
