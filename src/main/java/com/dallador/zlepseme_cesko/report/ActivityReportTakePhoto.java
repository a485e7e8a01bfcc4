/*
 * Shows a live camera preview and lets the user add photos to an issue object held in a static
 * field, by shooting, by picking from the device's media, or by choosing a bundled template image.
 * show() stores the issue and the gallery flag before launching, so they must be set before
 * onCreate reads them. onCreate asks for camera permission, onResume opens the camera and starts
 * the preview once that request is answered, and onPause closes it again. A captured JPEG is
 * decoded, resized and rotated on an AsyncTask, then passed to the issue, whose callback refreshes
 * the thumbnail strip and restarts the preview. Leaving through either navigation item returns
 * whether a photo was added, and finish() clears the static issue.
 */
package com.dallador.zlepseme_cesko.report;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gun0912.tedpermission.PermissionListener;
import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.BaseCreateIssue;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.dialog.WarningDialog;
import com.dallador.zlepseme_cesko.photoreport.ActivityReportDefaultImages;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import net.bozho.easycamera.DefaultEasyCamera;
import net.bozho.easycamera.EasyCamera;

/**
 * Implements SurfaceHolder.Callback so that a preview requested before the SurfaceView's surface
 * is valid can be started later, from surfaceCreated or surfaceChanged.
 */
public class ActivityReportTakePhoto extends ActivityBase implements SurfaceHolder.Callback {
    private RecyclerView imagesRecycler;
    private ReportPhotoAdapter mAdapter;

    /**
     * Recomputes the preview view's size whenever the container's bounds change while a camera is
     * open; passes with identical old and new bounds are skipped, so ordinary relayouts don't redo
     * the sizing.
     */
    private final View.OnLayoutChangeListener mLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(
                View v,
                int left,
                int top,
                int right,
                int bottom,
                int prevLeft,
                int prevTop,
                int prevRight,
                int prevBottom
        ) {
            if(mCameraManager == null) {
                return;
            }

            Rect currentLayout = new Rect(left, top, right, bottom);
            if(currentLayout.equals(new Rect(prevLeft, prevTop, prevRight, prevBottom))) {
                return;
            }

            setCameraPreviewSize(currentLayout, mCameraManager.getParameters());
        }
    };
    /**
     * A non-null value means the camera permission request has not been answered yet, and onResume
     * stays idle until then; a grant clears it, while a denial clears it and closes the screen.
     */
    private PermissionListener mPermissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            mPermissionListener = null;
        }

        @Override
        public void onPermissionDenied(ArrayList<String> arrayList) {
            mPermissionListener = null;
            finish();
        }
    };

    /**
     * Prefixed with the class name and sent through LocalBroadcastManager by NoCameraDialog's
     * confirm button.
     */
    private static final String ACTION_NO_CAMERA_CONFIRM = ActivityReportTakePhoto.class.getName() +
            ".ACTION_NO_CAMERA_CONFIRM";
    /**
     * Registered only by onResume when no camera could be opened; it unregisters itself before
     * finishing, so each registration handles a single confirmation.
     */
    private final BroadcastReceiver mNoCameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }

            unregisterLocalReceiver(this);
            finish();
        }
    };

    /**
     * Target width and height passed to UtilRes.getResizedBitmap for picked and template images;
     * the capture task declares its own constant with the same value.
     */
    private final int RESIZE_IMAGE_SIZE = 1000;
    private EasyCamera mCameraManager = null;
    private EasyCamera.CameraActions mCameraActions = null;
    /**
     * Shared by the adapter and every photo-adding path; it is set only by show() and set to null
     * in finish(), so the activity has to be started through show().
     */
    private static BaseCreateIssue issueComment;
    /**
     * Non-null while a capture is pending; takePicture() refuses new shots until it is cleared.
     */
    private EasyCamera.PictureCallback mPhotoTakingCallback = null;
    /**
     * Stays -1 until setupCamera opens a camera; it then holds the facing constant that was
     * opened, which getCameraRotation passes to Camera.getCameraInfo.
     */
    private int mCameraId = -1;
    /**
     * Returned to the caller as the ADDED_NEW_PHOTO extra; it is set by each of the three ways a
     * photo is added.
     */
    private boolean isAddedNewPhoto = false;
    /**
     * Static like issueComment, so it is set by show() and read in onCreate to decide whether the
     * gallery button is clickable or hidden.
     */
    private static boolean canShowGallery = true;
    /**
     * Registered as a field initializer because the Activity Result API requires launchers to be
     * registered before the activity is started. The picked image is decoded from its content
     * stream, resized and added to the issue straight away, without a completion callback; a
     * FileNotFoundException is only logged, and the pick is dropped.
     */
    ActivityResultLauncher<PickVisualMediaRequest> mPickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream);
                        Bitmap resizeBitmap = UtilRes.getResizedBitmap(originalBitmap,RESIZE_IMAGE_SIZE,RESIZE_IMAGE_SIZE);

                        isAddedNewPhoto = true;
                        issueComment.addPhoto(this, resizeBitmap, null);
                        updateRecyclerImages();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("PhotoPicker", "No media selected");
                }
            });

    @Override
    protected void applyRequestedOrientation() {
        // no orientation is forced for this activity
    }

    /**
     * Wires the views and listeners, starts the camera permission request, loads the last gallery
     * thumbnail when allowed and binds the horizontal photo strip to the shared issue.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_take_photo);
        findViewById(R.id.container).addOnLayoutChangeListener(mLayoutListener);

        mCameraView = (SurfaceView)findViewById(R.id.camera);
        mGalleryLastPhoto = (ImageView)findViewById(R.id.buttonLeft);
        imagesRecycler = (RecyclerView)findViewById(R.id.recView);

        // The activity itself is the click listener; its onClick(View, int) override dispatches on
        // these ids.
        int[] clickListenerIds = {
                R.id.buttonAction,
                R.id.navigation_left_item,
                R.id.navigation_right_text_item,
        };
        for(int id : clickListenerIds) {
            findViewById(id).setOnClickListener(this);
        }

        if(canShowGallery){
            mGalleryLastPhoto.setOnClickListener(this);
        } else {
            mGalleryLastPhoto.setVisibility(View.GONE);
        }

        // The answer lands in mPermissionListener, which gates camera setup in onResume.
        Util.requestPermissions(this,null, mPermissionListener,Manifest.permission.CAMERA);

        // The thumbnail is loaded only on a fresh start, not when the activity is recreated from
        // saved state.
        if(savedInstanceState == null && canShowGallery) {
            if(mGalleryLastPhoto != null) {
                mGalleryLastPhoto.setImageDrawable(null);
            }
            updateGalleryLatestImage();
        }

        imagesRecycler.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        // The adapter reads from the same issue object that addPhoto updates, so
        // updateRecyclerImages only needs to notify it.
        mAdapter = new ReportPhotoAdapter(this,issueComment);
        imagesRecycler.setAdapter(mAdapter);
        UtilRes.setBackgroundDrawableTint((ImageView)findViewById(R.id.buttonAction),
                AccountConfigManager.sharedManager().getConfirmColor());
    }

    /**
     * Handles the template picker's result: the chosen drawable id arrives in the "image" extra
     * and is decoded, resized and added like a gallery pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ActivityReportDefaultImages.DEFAULT_IMAGE_SELECTED) {
            if (data != null && resultCode == RESULT_OK) {
                int resId = data.getIntExtra("image", -1);
                // The -1 default from a missing extra, and 0, fail this check, so no resource is
                // decoded for them.
                if(resId > 0 ){
                    Bitmap resizeBitmap = UtilRes.getResizedBitmap(BitmapFactory.decodeResource(getResources(),
                            resId),RESIZE_IMAGE_SIZE,RESIZE_IMAGE_SIZE);
                    isAddedNewPhoto = true;
                    issueComment.addPhoto(this, resizeBitmap, null);
                    startCameraPreview(mCameraView);
                    updateRecyclerImages();
                }

            }

        }
    }

    /**
     * Opens the camera and starts the preview only after the permission request has been answered;
     * when no camera can be opened, the no-camera dialog is shown instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mPermissionListener != null) {
            return;
        }
        if(setupCamera() != null) {
            startCameraPreview(mCameraView);
        }else {
            // Registered before the dialog is shown, because sendBroadcastSync reaches only
            // receivers that are already registered.
            registerLocalReciever(mNoCameraReceiver, ACTION_NO_CAMERA_CONFIRM);
            showNoCameraError();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; closeCamera nulls the
        // manager, so the next onResume opens it again.
        closeCamera();
    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in onCreate before the view tree is torn down.
        findViewById(R.id.container).removeOnLayoutChangeListener(mLayoutListener);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The camera is already open, so setupCamera does not reopen it; it realigns the
        // orientation and reapplies focus and shutter settings for the new configuration.
        setupCamera();
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing the static issue on every finish keeps it from outliving this screen; it runs
        // after super.finish(), so both exit paths clear it.
        issueComment = null;
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        ((TextView)findViewById(R.id.navigation_title)).setText(LocaleHelper.getString(R.string.report_photodocumentation_title));
        ((TextView)findViewById(R.id.navigation_left_item)).setText(LocaleHelper.getString(R.string.photo_report_dismmiss_title));
        ((TextView)findViewById(R.id.navigation_right_text_item)).setText(LocaleHelper.getString(R.string.report_photodocumentation_confirm));
    }

    /**
     * The shutter button takes a photo, both navigation items return the result, and the gallery
     * thumbnail opens the source chooser.
     */
    @Override
    protected void onClick(View v, int id) {
        super.onClick(v, id);
        if(id == R.id.buttonAction) {
            takePicture();
        }else if(id == R.id.navigation_left_item || id == R.id.navigation_right_text_item) {
            sendBackData();
        }else if(id == R.id.buttonLeft) {
            showGalleryChoose();
        }
    }

    /**
     * Stores the issue and flag statically before building the intent, since onCreate reads them
     * instead of intent extras. The context must be an Activity because of the cast, and the
     * result arrives under request code 10.
     */
    public static void show(Context context, BaseCreateIssue comment, boolean isCanShowGallery) {
        issueComment = comment;
        canShowGallery = isCanShowGallery;
        final Intent intent = new Intent(context, ActivityReportTakePhoto.class);
        ((Activity)context).startActivityForResult(intent, 10);
    }
    /**
     * Same as the three-argument form with the gallery allowed.
     */
    public static void show(Context context, BaseCreateIssue comment) {
        show(context,comment,true);
    }

    /**
     * Both navigation items exit with RESULT_OK; the caller learns from ADDED_NEW_PHOTO whether
     * any photo was added.
     */
    private void sendBackData(){
        Intent intent = new Intent();;
        intent.putExtra("ADDED_NEW_PHOTO", isAddedNewPhoto);
        setResult(RESULT_OK,intent);
        finish();
    }


    // - GALLERY IMAGE
    private ImageView mGalleryLastPhoto = null;
    /**
     * Resizes to the thumbnail's layout-param width and height, not its measured size, then shows
     * the result; nothing happens before the view is found in onCreate.
     */
    public void setGalleryImage(Bitmap bm) {
        if(mGalleryLastPhoto == null) {
            return;
        }
        mGalleryLastPhoto.setImageBitmap(UtilRes.getResizedBitmap(bm, mGalleryLastPhoto.getLayoutParams().width,
                mGalleryLastPhoto.getLayoutParams().height));
    }

    private void updateRecyclerImages(){
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    // - CAMERA
    private SurfaceView mCameraView = null;
    /**
     * Opens the back camera, or the front one when that fails, and keeps an already open camera.
     * It then aligns orientation, turns on the shutter sound and sets continuous-picture focus. A
     * null return tells onResume that no usable camera is available.
     */
    protected EasyCamera setupCamera() {
        if(mCameraManager == null) {
            try {
                mCameraManager = DefaultEasyCamera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }catch(Throwable chuckAhoj) {
                Log.e(getClass().getSimpleName(), "There is no back camera");
            }

            if(mCameraManager == null) {
                try {
                    mCameraManager = DefaultEasyCamera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                }catch(Throwable chuckAhoj) {
                    Log.e(getClass().getSimpleName(), "There is no front camera");
                }
            }
        }

        // Neither camera could be opened, so null is returned.
        if(mCameraManager == null) {
            return mCameraManager;
        }

        final WindowManager windowManager = getWindowManager();
        Camera.Parameters cameraSettings = mCameraManager.getParameters();
        try {
            mCameraManager.alignCameraAndDisplayOrientation(windowManager);
        }catch(Throwable ex) {
            Log.e(getClass().getSimpleName(), "Failed to align display orientation: " + ex);
            // closeCamera sets mCameraManager to null, so this returns null and the caller treats
            // it as "no camera".
            closeCamera();
            return mCameraManager;
        }

        try {
            mCameraManager.enableShutterSound(true);
        }catch (Throwable ex) {
            Log.w(getClass().getSimpleName(), "Failed to enable shutter sound: " + ex);
        }

        Log.d(getClass().getSimpleName(), "Surface rotation: " + UtilRes.getRotation(getWindowManager()));

        try {
            // Continuous focus is best effort: if setting it throws, only a warning is logged and
            // the camera keeps its earlier parameters.
            cameraSettings.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCameraManager.setParameters(cameraSettings);
            Log.d(getClass().getSimpleName(), "Camera auto focus set");
        } catch (Throwable chuckAhoj) {
            Log.w(getClass().getSimpleName(), "Camera auto focus failed: " + chuckAhoj);
        }
        return mCameraManager;
    }

    /**
     * Enlarges one side of the preview view so its aspect ratio matches the camera's and the image
     * is not stretched. Example: a portrait parent of 1080x2160 gives a ratio of 0.5, and a
     * 1280x960 preview is flipped to 960/1280 = 0.75. The quotient 0.5/0.75 ≈ 0.667 is below 1, so
     * the width becomes 1080/0.667 = 1620 while the height stays MATCH_PARENT, giving a 0.75 view
     * that overflows the parent's width.
     */
    protected void setCameraPreviewSize(Rect parentLayout, Camera.Parameters parameters) {
        if(parameters == null || (parentLayout == null) || (parentLayout.width() <= 0)||
                (parentLayout.height() <= 0)) {
            return;
        }

        Camera.Size previewSize = parameters.getPreviewSize();
        ViewGroup.LayoutParams updateParams = mCameraView.getLayoutParams();
        updateParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        updateParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        float parentRatio = ((float)parentLayout.width()) / ((float)parentLayout.height());
        // The preview size is given in landscape terms, so for a portrait parent its ratio is
        // inverted to compare like with like.
        float cameraRatio = (parentRatio >= 1.0f) ? ((float)previewSize.width) / ((float)previewSize.height) :
                ((float)previewSize.height) / ((float)previewSize.width);

        float cameraView2parentRatio = parentRatio / cameraRatio;
        if(cameraView2parentRatio != 1.0f) {
            if(cameraView2parentRatio < 1.0f) {
                updateParams.width = Math.round(((float)parentLayout.width()) /
                        cameraView2parentRatio);
            }else {
                // Landscape example: a 2160x1080 parent (ratio 2) with a 4:3 preview gives a
                // quotient of 1.5, so the height becomes 1080*1.5 = 1620 and 2160/1620 keeps 4:3.
                updateParams.height = Math.round(((float)parentLayout.height()) *
                        cameraView2parentRatio);
            }
        }

        final ViewGroup.LayoutParams params = updateParams;
        // Posted instead of applied at once, because this can run inside a layout-change callback;
        // the view picks up the new params on a later pass.
        mCameraView.post(new Runnable() {
            @Override
            public void run() {
                mCameraView.setLayoutParams(params);
            }
        });
    }

    /**
     * Stops the preview, then releases the camera; a failing close is only logged, and the manager
     * is nulled in every case so the next setupCamera opens a fresh camera.
     */
    protected void closeCamera() {
        if(mCameraManager == null) {
            return;
        }

        stopCameraPreview();
        try {
            mCameraManager.close();
        }catch(Throwable ex) {
            Log.w(getClass().getSimpleName(), "Failed to close camera: " + ex);
        }
        mCameraManager = null;
    }

    /**
     * Starts the preview at once when the surface is valid; otherwise it defers to the
     * SurfaceHolder callbacks. Removing before adding keeps the activity from being registered
     * twice when this runs repeatedly.
     */
    protected void startCameraPreview(SurfaceView surfaceView) {

        if(mCameraManager == null && surfaceView == null) {
            return;
        }

        try {
            SurfaceHolder currentHolder = surfaceView.getHolder();
            Surface currentSurface = currentHolder.getSurface();

            // if the surface isn't ready yet, the preview is started from the SurfaceHolder callbacks
            if(currentSurface == null || !currentSurface.isValid() || currentHolder.isCreating()) {
                surfaceView.getHolder().removeCallback(this);
                surfaceView.getHolder().addCallback(this);
            }else {
                // The returned actions are what takePicture needs; while they are null, no capture
                // can start.
                mCameraActions = mCameraManager.startPreview(surfaceView.getHolder());
            }

        }catch(Throwable ex) {
            Log.e(getClass().getSimpleName(), "Failed to start camera preview: " + ex);
        }
    }

    /**
     * Clears the capture actions before stopping, so shutter taps are refused even if stopPreview
     * throws. Returns whether the stop succeeded, and false when no camera is open.
     */
    protected boolean stopCameraPreview() {
        if(mCameraManager == null) {
            return false;
        }

        try {
            mCameraActions = null;
            mCameraManager.stopPreview();
            return true;
        }catch(Throwable ex) {
            Log.e(getClass().getSimpleName(), "Failed to stop camera preview: " + ex);
            return false;
        }
    }

    /**
     * Works out how far the JPEG must be rotated to appear upright, from the sensor orientation
     * and the display rotation. Example: a back sensor at 90 with a display rotation of 0 gives
     * (360+90-0)%360 = 90; a front sensor at 270 with a rotation of 90 gives (360+270+90)%360 = 0.
     * Adding 360 keeps the back-camera value non-negative before the modulo.
     */
    protected float getCameraRotation(int cameraId) {
        float displayRotation = Math.round(UtilRes.getRotation(getWindowManager()));
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, ci);

        // back camera subtracts the display rotation, front camera adds it
        displayRotation = (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ? (360 +
                ci.orientation - displayRotation):(360 + ci.orientation + displayRotation);
        displayRotation %= 360;
        return displayRotation;
    }

    /**
     * Starts a preview that startCameraPreview deferred because the surface was not ready.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.d(getClass().getSimpleName(), "Camera preview surface created");
        if(mCameraManager == null) {
            return;
        }

        try {
            mCameraActions = mCameraManager.startPreview(surfaceHolder);
        }catch(Throwable updateCamera) {
            Log.e(getClass().getSimpleName(), "Failed to start camera preview: " + updateCamera);
        }
    }

    /**
     * Starts the preview only if none is running, so a size change does not restart a preview that
     * is already live.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        Log.d(getClass().getSimpleName(), "Camera preview surface changed: " + width + "x" + height);
        if(mCameraManager == null) {
            return;
        }

        try {
            if(mCameraActions == null) {
                mCameraActions = mCameraManager.startPreview(surfaceHolder);
            }
        }catch(Throwable updateCamera) {
            Log.e(getClass().getSimpleName(), "Failed to start camera preview: " + updateCamera);
        }
    }

    /**
     * Stops the preview when its surface goes away and clears the actions, so taps before the next
     * start are ignored.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.d(getClass().getSimpleName(), "Camera surface destroyed");
        if(mCameraManager == null) {
            return;
        }

        try {

            mCameraActions = null;
            mCameraManager.stopPreview();
        }catch(Throwable ex) {
            Log.w(getClass().getSimpleName(), "Failed to stop camera preview: " + ex);
        }
    }

    /**
     * Finds the most recent image in external media by sorting on DATE_TAKEN descending and
     * returns its DATA column, a file path. Returns null when there are no images or the query
     * fails; the cursor is closed on every path.
     */
    public String getLastGalleryFilePath() {
        Cursor cursor = null;
        final String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE };
        final String orderBy = MediaStore.Images.Media.DATE_TAKEN +" DESC";
        try {

            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, orderBy);
            if(cursor != null && cursor.moveToFirst()) {
                return cursor.getString(1);
            }else {
                return null;
            }

        }catch(Throwable up) {
            Log.w(getClass().getSimpleName(), "Failed to get last gallery image: " + up);
            return null;
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Asks for storage read permission; once granted, Glide loads the newest gallery image,
     * center-cropped, into the gallery button, and a denial is only logged.
     */
    protected void updateGalleryLatestImage() {
        PermissionListener updateThumbnail = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Glide.with(getApplicationContext())
                        .load(getLastGalleryFilePath())
                        .asBitmap()
                        .centerCrop()
                        .into(mGalleryLastPhoto);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> arrayList) {
                Log.w(ActivityReportTakePhoto.this.getClass().getSimpleName(), "Permissions to read ext storage were denied");
            }
        };
        Util.requestPermissions(this, null, updateThumbnail, Manifest.permission.READ_EXTERNAL_STORAGE);
    }



    /**
     * Returns the actions used for the capture, or null when it was refused because a capture is
     * pending or no preview is running.
     */
    public final EasyCamera.CameraActions takePicture() {
        // A non-null callback means a capture is still in flight, so repeated taps are dropped
        // until onPictureTaken, or a failed shutter call, clears it.
        if(mPhotoTakingCallback != null) {
            return null;
        }else if(mCameraActions == null) {
            return null;
        }
        takePicture(mCameraActions);
        return mCameraActions;
    }


    protected void takePicture(EasyCamera.CameraActions actions) {
        // The rotation is captured at shutter time, so the photo is turned to match how the device
        // was held when the button was pressed.
        mPhotoTakingCallback = new ReportTakePhotoCallback(getCameraRotation(mCameraId));
        try {
            actions.takePicture(EasyCamera.Callbacks.create().withJpegCallback(mPhotoTakingCallback));
        }catch(Throwable ex) {
            Log.w(getClass().getSimpleName(), "Failed to take photo: " + ex);
            // Clearing the pending marker after a failed shutter call lets the next tap try again.
            mPhotoTakingCallback = null;
            Toast.makeText(this,LocaleHelper.getString(R.string.photo_report_capture_image_error),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the error dialog whose confirm button triggers the broadcast that finishes the
     * activity; if the dialog cannot be shown, the failure is only logged.
     */
    protected void showNoCameraError() {
        try {
            NoCameraDialog ncd = new NoCameraDialog(this);
            ncd.show(getSupportFragmentManager());
        }catch(Throwable ex) {
            Log.e(getClass().getSimpleName(), "Failed to display no camera warning dialog: " + ex);
        }
    }
    // - End CAMERA

    private void showGalleryChoose() {
        // Index 0 opens the system media picker, 1 opens the template screen, and 2 only dismisses
        // the dialog.
        final CharSequence[] items = {LocaleHelper.getString(R.string.photo_report_gallery_phone),
                LocaleHelper.getString(R.string.photo_report_gallery_template),LocaleHelper.getString(R.string.photo_report_gallery_cancel)};

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(LocaleHelper.getString(R.string.photo_report_gallery_title));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    // The picked image comes back through the mPickMedia callback.
                    Util.openGallery(mPickMedia);
                } else if (item == 1) {
                    Intent intent = new Intent(ActivityReportTakePhoto.this,ActivityReportDefaultImages.class);
                    // The chosen template comes back through onActivityResult under this request
                    // code.
                    startActivityForResult(intent,ActivityReportDefaultImages.DEFAULT_IMAGE_SELECTED);
                }
                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * A warning dialog whose confirm button sends ACTION_NO_CAMERA_CONFIRM; it keeps the context
     * because the broadcast needs one.
     */
    public static class NoCameraDialog extends WarningDialog {

        Context mContext = null;
        public NoCameraDialog(Context context) {
            mContext = context;
            setTitle(LocaleHelper.getString(R.string.dialog_error_title));
            setMessage(LocaleHelper.getString(R.string.photo_report_no_camera));
            setPositiveButton(LocaleHelper.getString(R.string.dialog_confirm));
        }

        @Override
        protected void onClickPositive(DialogInterface dialog) {
            super.onClickPositive(dialog);
            // sendBroadcastSync delivers to mNoCameraReceiver before returning, so the activity
            // finishes right after this click.
            LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(new Intent(ACTION_NO_CAMERA_CONFIRM));
        }
    }

    /**
     * Handles one capture from start to finish, in this order: onPictureTaken queues the JPEG,
     * doInBackground decodes, resizes and rotates it off the main thread, onPostExecute hands it
     * to the issue, and onCall or onError finishes the UI work. An AsyncTask can run only once, so
     * takePicture creates a new instance for each shot.
     */
    private class ReportTakePhotoCallback extends AsyncTask<byte[], Void,Bitmap> implements EasyCamera.PictureCallback, BaseIssueFile.Callback<Bitmap> {
        private float mPictureRotation = 0.0f;
        private Bitmap mSourcePhoto = null;

        public ReportTakePhotoCallback(float rotation) {
            mPictureRotation = rotation;
        }

        @Override
        public void onPictureTaken(byte[] jpeg, EasyCamera.CameraActions action) {
            // With no JPEG data, the pending marker is cleared and an error is shown; the preview
            // is not restarted here.
            if(jpeg == null) {
                mPhotoTakingCallback = null;
                Toast.makeText(ActivityReportTakePhoto.this,LocaleHelper.getString(R.string.photo_report_capture_image_error),Toast.LENGTH_LONG).show();
                return;
            }

                // The progress HUD stays up until onCall or onError dismisses it.
                ProgressHUD.show(ActivityReportTakePhoto.this);
                execute(jpeg);

            // Cleared as soon as processing is queued, so a new capture can start while this one
            // is still processing.
            mPhotoTakingCallback = null;

        }

        static private final int RESIZE_IMAGE_SIZE = 1000;
        @Override
        protected Bitmap doInBackground(byte[]... jpeg) {
            if(jpeg == null || jpeg.length == 0) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha, which is
            // enough for a camera photo.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length,options);

            photo = UtilRes.getResizedBitmap(photo,RESIZE_IMAGE_SIZE,RESIZE_IMAGE_SIZE);
            // rotate back to correct orientation
            photo = UtilRes.rotateBitmap(photo, mPictureRotation, true);
            // Kept so onCall and onError can recycle this bitmap once the issue has processed it.
            mSourcePhoto = photo;
            return photo;
        }

        @Override
        protected void onPostExecute(Bitmap photo) {
            // Runs on the main thread; the issue reports back through this object's onCall or
            // onError.
            isAddedNewPhoto = true;
            issueComment.addPhoto(ActivityReportTakePhoto.this, photo, this);
        }

        /**
         * Success path: frees the processed bitmap, shows the result as the gallery thumbnail,
         * hides the progress HUD, restarts the preview and refreshes the photo strip.
         */
        @Override
        public Void onCall(BaseIssueFile file, Bitmap result) {
            if (mSourcePhoto != null){
                mSourcePhoto.recycle();
            }
            setGalleryImage(result);
            ProgressHUD.dismiss();
            startCameraPreview(mCameraView);
            updateRecyclerImages();

            return null;
        }

        /**
         * Failure path: the same cleanup without a thumbnail update or list refresh, plus an error
         * toast.
         */
        @Override
        public void onError(BaseIssueFile file, Throwable throwable) {
            if (mSourcePhoto != null){
                mSourcePhoto.recycle();
            }

            ProgressHUD.dismiss();
            startCameraPreview(mCameraView);
            Toast.makeText(ActivityReportTakePhoto.this,LocaleHelper.getString(R.string.photo_report_capture_image_error),Toast.LENGTH_LONG).show();
        }
    }
}
