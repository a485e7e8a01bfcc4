/*
 * Uploads a report photo held in a local file through ManagerPhotoReport and keeps the
 * server-assigned id from the JSON reply. Both upload entry points store the pending call in
 * uploadRequest. The inner callback clears it on success or failure before handing the result to
 * the wrapped callback, so a non-null uploadRequest means an upload is in flight.
 */
package com.dallador.zlepseme_cesko.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.create.IssueCreateFile;
import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;

import java.io.File;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PhotoReportImage extends IssueCreateFile {
    /**
     * Server id of the uploaded image. It stays null until a response body with an "id" string
     * arrives, and also stays null when that field is missing.
     */
    public String id = null;

    public PhotoReportImage(Context context, Bitmap bitmap, File imageFolder, BaseIssueFile.Callback<Bitmap> callback) {
        super(context, bitmap, imageFolder, callback);
    }

    public PhotoReportImage(File imageFile) {
        super(imageFile);
    }

    public String getImageFileAbsolutePath() {
        return mFileDirectory.getAbsolutePath();
    }

    /**
     * Override used by the base upload flow. It passes no outer callback, so only the id and
     * uploadRequest bookkeeping run.
     */
    @Override
    protected void uploadFile() {
        uploadRequest = ManagerPhotoReport.getInstance().uploadImage(mFileDirectory, new ImageUploadCallback());
    }

    /**
     * Same upload, but the caller's callback is wrapped so it receives the response after id has
     * been stored and uploadRequest cleared.
     */
    @SuppressWarnings("WeakerAccess")
    public void uploadFile(retrofit2.Callback<JSONObject> callback) {
        uploadRequest = ManagerPhotoReport.getInstance().uploadImage(mFileDirectory, new ImageUploadCallback(callback));
    }

    protected class ImageUploadCallback extends ManagerBase.CallbackWrapper<JSONObject> {

        @SuppressWarnings("WeakerAccess")
        public ImageUploadCallback() {
            super();
        }

        @SuppressWarnings("WeakerAccess")
        public ImageUploadCallback(retrofit2.Callback<JSONObject> callback) {
            super(callback);
        }

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            // A null body leaves id unchanged. Errors from getString are logged and swallowed so
            // the wrapped callback still runs.
            JSONObject data = response.body();
            if (data != null) {
                try {
                    id = data.getString("id");
                    Log.d(ImageUploadCallback.this.getClass().getSimpleName(), "Successfully uploaded image: " + data);
                } catch (Throwable e) {
                    Log.w(ImageUploadCallback.this.getClass().getSimpleName(), "Error getting image id from response: " + e + "\n" + data);
                }
            }
            // Cleared before delegating so code reacting in the wrapped callback sees no pending
            // request.
            uploadRequest = null;

            super.onResponse(call, response);
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            Log.w(ImageUploadCallback.this.getClass().getSimpleName(), "Failed to upload image: " + t);
            uploadRequest = null;

            super.onFailure(call, t);
        }
    }
}
