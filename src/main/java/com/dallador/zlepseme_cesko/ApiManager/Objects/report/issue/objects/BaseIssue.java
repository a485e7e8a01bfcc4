/*
 * Holds the fields shared by reported issues and their comments. Gson fills it from the JSON keys
 * named in the annotations, and it passes between Android components as a Parcelable. Coordinates
 * and the creation time arrive as strings, and the getters convert them when called. The image,
 * link, status and description accessors return null here; subclasses that carry those values
 * override them. getListFile likewise lets a subclass supply its files through the shared _files
 * field.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.IssueStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BaseIssue implements Parcelable {

    /**
     * An id of -1 marks a value the JSON did not supply, because the no-argument constructor runs
     * these initializers before Gson sets fields.
     */
    public int id = -1;

    @SerializedName("author_id")
    public int authorId = -1;

    @SerializedName("account_id")
    public int accountId = -1;

    @SerializedName("is_private")
    public boolean isPrivate = false;

    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("author_signature")
    public String authorSignature;

    @SerializedName("gps_lat")
    public String gpsLat;

    @SerializedName("gps_lng")
    public String gpsLng;

    public BaseIssueCategory issueCategory;

    /**
     * The wildcard type lets each subclass store a list of its own file subtype here. It stays
     * null until a subclass getter or the Parcel constructor assigns it.
     */
    protected ArrayList<? extends BaseIssueFile> _files;

    public BaseIssue() {}

    /**
     * Parses the string on every call, so "14.42" gives 14.42. A null string gives null, and a
     * non-numeric string throws NumberFormatException.
     */
    public Double getGpsLng() {
        if (gpsLng != null)
            return Double.parseDouble(gpsLng);
        else return null;
    }

    public Double getGpsLat() {
        if (gpsLat != null)
            return Double.parseDouble(gpsLat);
        else return null;
    }

    /**
     * The pattern needs a full date and time to the second, read in the device's default time
     * zone. A value without the time part fails to parse: the stack trace is printed and null is
     * returned, the same as for a missing value.
     */
    public Date getCreatedAtDate() {
        if (createdAt != null) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createdAt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public ArrayList<? extends BaseIssueFile> getListFile() {
        return _files;
    }

    public String getUrlImage() {
        return null;
    }

    public String detailLink() {
        return null;
    }

    public IssueStatus getStatus() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly, or
        // every later field reads the wrong bytes.
        dest.writeInt(this.id);
        dest.writeString(this.createdAt);
        dest.writeString(this.gpsLat);
        dest.writeString(this.gpsLng);
        dest.writeList(getListFile());
        dest.writeParcelable(this.issueCategory, flags);
    }

    protected BaseIssue(Parcel in) {
        this.id = in.readInt();
        this.createdAt = in.readString();
        this.gpsLat = in.readString();
        this.gpsLng = in.readString();
        this._files = new ArrayList<BaseIssueFile>();
        in.readList(this._files, BaseIssueFile.class.getClassLoader());
        this.issueCategory = in.readParcelable(BaseIssueCategory.class.getClassLoader());
    }

    public static final Creator<BaseIssue> CREATOR = new Creator<BaseIssue>() {
        @Override
        public BaseIssue createFromParcel(Parcel source) {
            return new BaseIssue(source);
        }

        @Override
        public BaseIssue[] newArray(int size) {
            return new BaseIssue[size];
        }
    };
}
