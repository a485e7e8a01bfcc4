/*
 * Represents a report stored for the user, built from a JSON object or restored from a Parcel, and
 * adapts it to the BaseIssue API through overrides. The JSON constructor fills the fields and
 * seeds files with the image and icon paths. getListFile later moves that list into the inherited
 * _files. writeToParcel and the Parcel constructor must handle the same fields in the same order
 * after the superclass part, and status travels as its enum ordinal, with -1 for null.
 */
package com.dallador.zlepseme_cesko.manager.savedReport;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.objects.IssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.IssueStatus;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.BaseIssue;
import com.dallador.zlepseme_cesko.util.UtilJson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class SavedReport extends BaseIssue {

    public static final Parcelable.Creator<SavedReport> CREATOR = new Parcelable.Creator<SavedReport>() {
        @Override
        public SavedReport createFromParcel(Parcel source) {
            return new SavedReport(source);
        }

        @Override
        public SavedReport[] newArray(int size) {
            return new SavedReport[size];
        }
    };

    public String title = "";
    /**
     * Both coordinates start at 1, not 0.
     */
    public double gpsLat = 1;
    public double gpsLng = 1;
    public String category = "";

    public String imagePath = null;
    public String iconPath = null;
    public String mapIconPath = null;
    public String place = null;

    public String createdAt = "";

    public ArrayList<IssueFile> files = new ArrayList<>();

    public String respondUrl = null;
    public IssueStatus status = null;
    public String description = null;

    public SavedReport(JSONObject object) {

        // id is inherited from BaseIssue; detailLink treats -1 as having no server id.
        id = UtilJson.getInt(object, "id", id);
        title = UtilJson.getString(object, "title", title);
        description = UtilJson.getString(object, "comment", description);
        gpsLat = UtilJson.getDouble(object, "gpsLatitude", gpsLat);
        gpsLng = UtilJson.getDouble(object, "gpsLongitude", gpsLng);
        category = UtilJson.getString(object, "category", category);

        // Only a non-null status string is converted; otherwise status stays null and getStatus
        // defers to the superclass.
        String type = UtilJson.getString(object, "status", null);
        if(type != null) {
            status = IssueStatus.fromString(type);
        }

        imagePath = UtilJson.getString(object, "imagePath", imagePath);
        iconPath = UtilJson.getString(object, "iconPath", iconPath);
        mapIconPath = UtilJson.getString(object, "mapIconPath", mapIconPath);
        place = UtilJson.getString(object, "place", place);

        // The image and then the icon each become an attachment, so files holds zero, one or two
        // entries.
        if (imagePath != null) {
            files.add(new IssueFile(imagePath));
        }

        if (iconPath != null) {
            files.add(new IssueFile(iconPath));
        }

        // The last argument here is null rather than the field's "" initial value.
        createdAt = UtilJson.getString(object, "createdAt", null);

        respondUrl = UtilJson.getString(object, "respondUrl", respondUrl);

    }

    @Override
    public String detailLink() {
        if (id != -1) {
            return "http://www.issue-map.example/map/issue/" + id;
        } else {
            return super.detailLink();
        }
    }

    @Override
    public String getUrlImage() {
        return imagePath;
    }

    @Override
    public Double getGpsLat() {
        return gpsLat;
    }

    @Override
    public Double getGpsLng() {
        return gpsLng;
    }

    @Override
    public Date getCreatedAtDate() {
        // Parses yyyy-MM-dd HH:mm:ss in the device's default time zone; an unparseable string is
        // logged and null is returned.
        if (createdAt != null) {
            try {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return sf.parse(createdAt);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public IssueStatus getStatus() {
        return status != null ? status : super.getStatus();
    }

    @Override
    public String getDescription() {
        return description != null ? description : super.getDescription();
    }

    @Override
    public ArrayList<? extends BaseIssueFile> getListFile() {
        // On the first call the list is handed to the inherited _files and files is cleared. From
        // then on the superclass owns it, and writeToParcel writes files as a null list.
        if (_files == null) {
            _files = files;
            files = null;
        }
        return super.getListFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(title);
        dest.writeDouble(gpsLat);
        dest.writeDouble(gpsLng);
        dest.writeString(category);

        dest.writeString(imagePath);
        dest.writeString(iconPath);
        dest.writeString(mapIconPath);
        dest.writeString(place);

        dest.writeString(createdAt);

        dest.writeTypedList(files);

        dest.writeString(respondUrl);
        // Ordinal encoding ties stored parcels to the declaration order of IssueStatus; reordering
        // the enum changes what restored reports read.
        dest.writeInt(status == null ? -1 : status.ordinal());
        dest.writeString(description);
    }

    /**
     * Reads in exactly the order writeToParcel writes, after the superclass state consumed by
     * super(in).
     */
    protected SavedReport(Parcel in) {
        super(in);
        title = in.readString();
        gpsLat = in.readDouble();
        gpsLng = in.readDouble();
        category = in.readString();

        imagePath = in.readString();
        iconPath = in.readString();
        mapIconPath = in.readString();
        place = in.readString();

        createdAt = in.readString();

        files = in.createTypedArrayList(IssueFile.CREATOR);

        respondUrl = in.readString();
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : IssueStatus.values()[tmpStatus];
        description = in.readString();
    }
}
