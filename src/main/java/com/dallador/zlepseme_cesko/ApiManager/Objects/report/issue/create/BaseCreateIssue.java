/*
 * Keeps a draft issue or comment while it is written: description, category, location and a list
 * of photos stored under a private app directory. The location arrives by a local broadcast from
 * LocationService after tryToGetUserLocation, and the receiver drops itself after the first
 * update. Each added photo is an IssueCreateFile that starts uploading at once. allFilesUploaded
 * reports whether any upload is still running and, if so, waits for their broadcasts, while
 * sendFiles links every file to the created issue. unregisterReceiver removes both receivers.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.create.IssueCreateFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.BaseIssue;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.io.File;
import java.util.ArrayList;

public class BaseCreateIssue extends BaseIssue {

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(issueCategory, flags);
        dest.writeString(description);
        dest.writeParcelable(mLocation, flags);
        dest.writeSerializable(mDirectory);
    }

    protected BaseCreateIssue(Parcel in) {
        super(in);
        issueCategory = in.readParcelable(BaseIssueCategory.class.getClassLoader());
        description = in.readString();
        mLocation = in.readParcelable(Location.class.getClassLoader());
        mDirectory = (File) in.readSerializable();
    }
    //endregion

    public String description;

    protected File mDirectory;
    protected Location mLocation;

    public BaseCreateIssue(@Nullable Context context, @NonNull String fileDirectoryName) {
        // With no Context the directory stays null, and new photos then get a null directory.
        setDirectory(context != null ? context.getDir(fileDirectoryName, Context.MODE_PRIVATE) : null);
    }

    //region LOCATION

    public void unregisterReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(didUploadedImages);
        ActivityBase.unregisterLocalReceiver(context, mLocationReceiver);
    }

    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent makes the receiver ask for a location again instead of storing one.
            if (intent == null) {
                tryToGetUserLocation(context);
                return;
            }
            // The first update is stored and the receiver unregisters, so later updates are
            // ignored until tryToGetUserLocation registers it again.
            mLocation = intent.getParcelableExtra(LocationService.EXTRA_LOCATION);
            ActivityBase.unregisterLocalReceiver(context, mLocationReceiver);
        }
    };

    public void tryToGetUserLocation(Context context) {
        // Nothing happens while the provider is off; otherwise the receiver is registered for both
        // the updated and the disabled action under the "PHOTO_REPORT_" prefix before the request,
        // so an early reply is not missed.
        if (LocationService.locationProviderEnabled(context)) {
            ActivityBase.registerLocalReciever(context, mLocationReceiver, LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_UPDATED"), LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_DISABLED"));
            LocationService.getLocation(context, null, "PHOTO_REPORT_");
        }
    }

    @Nullable
    public Location getLocation() {
        return mLocation;
    }

    @Nullable
    public Double getLocationLatitude() {
        return mLocation != null ? mLocation.getLatitude() : null;
    }

    @Nullable
    public Double getLocationLongitude() {
        return mLocation != null ? mLocation.getLongitude() : null;
    }

    /**
     * Replaces any stored location with a new object holding only the given coordinates.
     */
    public void setLocation(double latitude, double longitude) {
        mLocation = new Location("");
        mLocation.setLatitude(latitude);
        mLocation.setLongitude(longitude);
    }

    //endregion

    //region PHOTO_REPORT

    public interface BaseCreateIssueListener {
        void completedSendFiles();
    }

    @Override
    public ArrayList<? extends BaseIssueFile> getListFile() {
        return _files;
    }

    public void addPhoto(Context context, Bitmap file, BaseIssueFile.Callback<Bitmap> callback) {
        if (file == null) {
            return;
        }

        // The new photo goes first, so with [A, B] and a new C the list becomes [C, A, B]; a fresh
        // list is built and assigned, leaving the old list object unchanged.
        ArrayList<BaseIssueFile> tmpFileArray = new ArrayList<>();
        tmpFileArray.add(appendFileType(context, file, mDirectory, callback));
        tmpFileArray.addAll(getListFile());
        _files = tmpFileArray;
    }

    public BaseIssueFile appendFileType(Context context, Bitmap file, File directory, BaseIssueFile.Callback<Bitmap> callback) {
        return new IssueCreateFile(context, file, directory, callback);
    }

    /**
     * Number of upload-finished broadcasts still awaited; allFilesUploaded sets it and
     * didUploadedImages counts it down.
     */
    private int mPendingUploads;

    /**
     * Unregisters itself once an upload-finished broadcast has arrived for every pending upload.
     */
    private final BroadcastReceiver didUploadedImages = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With two pending uploads the first broadcast leaves 1 and returns, and the second
            // reaches 0, shows the completion message and unregisters.
            if (--mPendingUploads > 0) {
                return;
            }
            ProgressHUD.show(context, LocaleHelper.getString(R.string.photo_report_all_images_uploaded), true);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(didUploadedImages);
        }
    };

    public void setDirectory(File directory) {
        if (mDirectory == null || !mDirectory.equals(directory)) {
            mDirectory = directory;
        }
    }

    public boolean allFilesUploaded(Context context) {
        // Returns true only when no IssueCreateFile has a request in flight. At the first one
        // found, all such files are counted (2 of 3 still running gives 2), progress is shown and
        // the receiver is registered before returning false.
        for (BaseIssueFile baseFile : getListFile()) {
            if (baseFile instanceof IssueCreateFile
                    && ((IssueCreateFile) baseFile).uploadRequest != null) {
                mPendingUploads = 0;
                for (BaseIssueFile pendingFile : getListFile()) {
                    if (pendingFile instanceof IssueCreateFile
                            && ((IssueCreateFile) pendingFile).uploadRequest != null) {
                        mPendingUploads++;
                    }
                }
                ProgressHUD.show(context, LocaleHelper.getString(R.string.photo_images_uploading));
                LocalBroadcastManager.getInstance(context).registerReceiver(didUploadedImages, new IntentFilter(IssueCreateFile.FILE_UPLOADED_RECEIVER));
                return false;
            }
        }
        return true;
    }

    public void deleteFiles() {
        if (getListFile() != null) {
            for (BaseIssueFile baseFile : getListFile()) {
                if (baseFile instanceof IssueCreateFile) {
                    ((IssueCreateFile) baseFile).deleteFile();
                }
            }
        }

        // The subclasses build a new empty list on the next getListFile call.
        _files = null;
    }

    public void deleteFile(int index) {
        if (getListFile() != null) {
            BaseIssueFile baseFile = getListFile().remove(index);
            if (baseFile instanceof IssueCreateFile) {
                ((IssueCreateFile) baseFile).deleteFile();
            }
        }
    }

    public void sendFiles(int id, Integer commentId, BaseCreateIssueListener completed) {
        // A one-element array lets the anonymous listener update the count, since captured locals
        // must be effectively final.
        int[] countFiles = new int[1];
        countFiles[0] = 0;

        for (BaseIssueFile baseFile: getListFile()) {
            if (baseFile instanceof IssueCreateFile) {
                ((IssueCreateFile) baseFile).sendFile(id, commentId, new IssueCreateFile.IssueCreateFileListener() {
                    @Override
                    public void sendFileResponse() {
                        countFiles[0]++;
                        // Completion fires when the number of answers equals the list size, so
                        // with three files it runs on the third answer; a file with no key answers
                        // at once, inside this loop.
                        if (countFiles[0] == getListFile().size()) {
                            completed.completedSendFiles();
                        }
                    }
                });
            }
        }
        // An empty list gets no answers at all, so completion is called here directly.
        if (getListFile().isEmpty()) {
            completed.completedSendFiles();
        }
    }


    //endregion
}
