/*
 * Represents one photo picked for a new issue or comment and uploads it in two steps. A token
 * header is fetched, the server returns an upload URL and a key, and then the local file is sent
 * to that URL. uploadRequest holds the request in flight, so deleteFile can cancel it and the
 * owning draft can count unfinished uploads. Each finished upload ends with a
 * FILE_UPLOADED_RECEIVER local broadcast. Once the issue exists, sendFile links the stored key to
 * it by issue id and optional comment id.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.create;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.report.ReportApiManager;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;

import java.io.File;

import retrofit2.Call;
import retrofit2.Response;

public class IssueCreateFile extends BaseIssueFile {

    //region Parcelable
    public static final Creator<IssueCreateFile> CREATOR = new Creator<IssueCreateFile>() {
        @Override
        public IssueCreateFile createFromParcel(Parcel in) {
            return new IssueCreateFile(in);
        }

        @Override
        public IssueCreateFile[] newArray(int size) {
            return new IssueCreateFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first and relativePath last, and the parcel constructor reads them in
        // the same order; changing one side alone would shift every later value.
        super.writeToParcel(dest, flags);
        dest.writeString(relativePath);
    }

    protected IssueCreateFile(Parcel in) {
        super(in);
        relativePath = in.readString();
    }
    //endregion

    public IssueCreateFile(Context context, Bitmap file, File fileDirectory, Callback<Bitmap> callback) {
        // Building the object starts the upload, so no separate call is needed; getImage is called
        // first, and only when a callback was given.
        super(file, fileDirectory, "image", "jpg");
        if (callback != null) {
            getImage(context, null, null, callback);
        }
        uploadFile();
    }

    /**
     * Builds a file from a local directory without uploading it, so relativePath stays null and
     * sendFile on it calls its listener at once.
     */
    public IssueCreateFile(File localDirectory) {
        super(localDirectory);
    }

    //region PHOTO REPORT

    public static String FILE_UPLOADED_RECEIVER = "FILE_UPLOADED_RECEIVER";

    /**
     * Server key of the uploaded file. It stays null until the first upload step succeeds, is
     * reset to null if the upload fails, and sendFile only calls its listener while it is null.
     */
    public String relativePath;
    /**
     * Request currently running for this file, first the URL request and then the file upload; set
     * back to null when the upload ends or is cancelled through deleteFile.
     */
    public Call<?> uploadRequest;

    /**
     * Clears the request, then a local broadcast tells the listeners that this file's upload has
     * ended, sent or not.
     */
    protected void uploadEnded() {
        uploadRequest = null;
        LocalBroadcastManager.getInstance(ApplicationMobileRadio.appContext).sendBroadcast(new Intent(FILE_UPLOADED_RECEIVER));
    }

    protected void uploadFile() {
        // The token header comes back through a callback, and the URL request is made with that
        // header only inside it.
        ApiManager.getInstance().getTokenHeader(tokenHeader -> {
            uploadRequest = ReportApiManager.getInstance().getUrlForUploadFiles(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // A response without a body ends the upload at once, with no key stored.
                    if (response.body() != null) {
                        JsonObject jsonResponse = response.body();
                        String url = jsonResponse.get("url").getAsString();
                        // Stored before the file itself is sent, and cleared again if the second
                        // step fails.
                        relativePath = jsonResponse.get("key").getAsString();
                        // With no local file or no URL, the second step is not started.
                        if (mFileDirectory != null) {
                            if (url != null) {
                                uploadRequest = ReportApiManager.getInstance().uploadFile(mFileDirectory, url, new retrofit2.Callback<Void>() {
                                    @Override
                                    public void onResponse(Call<Void> call, Response<Void> response) {
                                        // Cleared on success, then a local broadcast tells
                                        // listeners that one file finished.
                                        uploadEnded();
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {
                                        // A cancelled call, such as one from deleteFile, shows no
                                        // message and sends no broadcast.
                                        if (!call.isCanceled()) {
                                            Toast.makeText(ApplicationMobileRadio.appContext, ApplicationMobileRadio.apiError(t, 85), Toast.LENGTH_SHORT).show();
                                            relativePath = null;
                                            uploadEnded();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        uploadEnded();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // As in the upload step, only a failure that was not a cancel shows the error
                    // and sends the broadcast.
                    if (!call.isCanceled()) {
                        Toast.makeText(ApplicationMobileRadio.appContext, ApplicationMobileRadio.apiError(t, 86), Toast.LENGTH_SHORT).show();
                        uploadEnded();
                    }
                }
            }, tokenHeader);
        });
    }

    public interface IssueCreateFileListener {
        void sendFileResponse();
    }
    /**
     * Calls the listener at once, without attaching anything, when no key has been received.
     */
    public void sendFile(int issueId, Integer commentId, IssueCreateFileListener callback) {
        if (relativePath == null) {
            callback.sendFileResponse();
            return;
        }
        // Sends the stored key with issueId and commentId; commentId may be null, as the boxed
        // Integer allows.
        ReportApiManager.getInstance().createFile(getFileName("file.jpg"), relativePath, issueId, commentId, new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body()!= null) {
                    JsonObject jsonResponse = response.body();
                    if (jsonResponse.get("errors") == null) {
                        callback.sendFileResponse();
                        return;
                    }
                }
                // A missing body or one with an "errors" entry ends the attempt without sending
                // the request again.
                callback.sendFileResponse();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Without a connection a message is shown and nothing more happens; with one, the
                // same request is sent again, and this repeats on each later failure.
                if (!UtilNet.isConnected(ApplicationMobileRadio.appContext)) {
                    Toast.makeText(ApplicationMobileRadio.appContext, LocaleHelper.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                } else {
                    sendFile(issueId, commentId, callback);
                }
            }
        });
    }

    /**
     * Cancels the running request first, so its failure callback sees isCanceled and returns
     * without a message or broadcast; then the file on disk is deleted, and the result of
     * File.delete is not checked.
     */
    public void deleteFile() {
        if (uploadRequest != null) {
            uploadRequest.cancel();
            uploadRequest = null;
        }
        if (mFileDirectory != null) {
            mFileDirectory.delete();
        }
    }

    //endregion

}
