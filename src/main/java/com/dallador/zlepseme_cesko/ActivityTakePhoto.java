/*
 * Runs the photo-capture step of a photo report. It opens the back camera, or the front one if
 * that fails, through EasyCamera and shows its preview in a SurfaceView. A tap on the action
 * button captures a JPEG, which is decoded, downscaled and rotated on a background thread and then
 * handed to the ManagerPhotoReport singleton. Images can also come from the phone gallery or from
 * a template picker, and every added image refreshes the recycler that lists the report's images.
 * The camera is opened in onResume only after the permission listener has cleared itself, and it
 * is closed in onPause. mCameraManager, mCameraActions and mPhotoTakingCallback are shared state
 * whose null or non-null values drive the lifecycle, surface and capture code.
 */
package com.dallador.zlepseme_cesko;

import android.Manifest;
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
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gun0912.tedpermission.PermissionListener;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.dialog.WarningDialog;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.photo.PhotoReportImage;
import com.dallador.zlepseme_cesko.photoreport.ActivityReportDefaultImages;
import com.dallador.zlepseme_cesko.report.ReportPhotoAdapter;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.io.File;
import java.util.ArrayList;

import net.bozho.easycamera.DefaultEasyCamera;
import net.bozho.easycamera.EasyCamera;
import net.bozho.easycamera.EasyCamera.CameraActions;
import net.bozho.easycamera.EasyCamera.Callbacks;
import net.bozho.easycamera.EasyCamera.PictureCallback;

public class ActivityTakePhoto extends ActivityPhoto implements SurfaceHolder.Callback {
	 /**
	  * Upper bound in pixels for both the width and the height of every camera or template image
	  * added here.
	  */
	 public static final int RESIZE_IMAGE_SIZE = 1000;

	 /**
	  * Read once in onCreate, where only Boolean.TRUE opens the source chooser; it is then reset
	  * to null so it affects just one creation.
	  */
	 public static Boolean OPEN_GALLERY_ON_CREATE = null;

	 /**
	  * Prefixing the action with the class name keeps this local broadcast action distinct from
	  * others.
	  */
	 private static final String ACTION_NO_CAMERA_CONFIRM = ActivityTakePhoto.class.getName() + ".ACTION_NO_CAMERA_CONFIRM";

	 private RecyclerView imagesRecycler;

	 /**
	  * Scales down while keeping the aspect ratio, using the smaller of the two fit coefficients
	  * so that both sides stay within bounds. For example, 4000x3000 into 1000x1000 gives
	  * widthCoeff 0.25 and heightCoeff 0.333, so 0.25 is used and the result is 1000x750. A null
	  * or already fitting image is returned as is, but a scaled one has its input recycled, so
	  * callers must only use the returned bitmap.
	  */
	 public Bitmap getResizedBitmap(Bitmap image, int maxWidth, int maxHeight) {
	  if (image == null || (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight)) {
	   return image;
	  }
	  final float widthCoeff = maxWidth / (float) image.getWidth();
	  final float heightCoeff = maxHeight / (float) image.getHeight();
	  float resultWidth;
	  float resultHeight;
	  if (widthCoeff > heightCoeff) {
	   resultWidth = image.getWidth() * heightCoeff;
	   resultHeight = image.getHeight() * heightCoeff;
	  } else {
	   resultWidth = image.getWidth() * widthCoeff;
	   resultHeight = image.getHeight() * widthCoeff;
	  }
	  // The float sizes are truncated to int; filter false means no bilinear filtering while
	  // scaling.
	  final Bitmap result = Bitmap.createScaledBitmap(image, (int) resultWidth, (int) resultHeight, false);
	  image.recycle();
	  return result;
	 }

	 /**
	  * Creates the report if none exists yet, then either refreshes the existing adapter or binds
	  * a new ReportPhotoAdapter to the report.
	  */
	 private void updateRecyclerImages() {
		 ManagerPhotoReport managerPhotoReport = ManagerPhotoReport.getInstance();
		 PhotoReport report = managerPhotoReport.getPhotoReport();
		 if (report == null) {
			 report = managerPhotoReport.createPhotoReport(getApplicationContext());
		 }
		 if (imagesRecycler.getAdapter() != null) {
			 imagesRecycler.getAdapter().notifyDataSetChanged();
		 } else {
			 ReportPhotoAdapter reportPhotoAdapter = new ReportPhotoAdapter(this, report);
			 imagesRecycler.setAdapter(reportPhotoAdapter);
		 }
	 }

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // Only the template-image picker's result is handled here; a cancelled result or missing
		 // data is ignored.
		 if (requestCode == ActivityReportDefaultImages.DEFAULT_IMAGE_SELECTED) {
			 if (data != null && resultCode == RESULT_OK) {
				 int imageResource = data.getIntExtra("image", -1);
				 // The resource id defaults to -1, so only a positive id leads to decoding.
				 if (imageResource > 0) {
					 Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), imageResource);
					 Bitmap resizedBitmap = getResizedBitmap(sourceBitmap, RESIZE_IMAGE_SIZE, RESIZE_IMAGE_SIZE);
					 ManagerPhotoReport.getInstance().addImage(resizedBitmap, getApplicationContext(), new BaseIssueFile.Callback<Bitmap>() {
						 @Override
						 public Void onCall(BaseIssueFile sender, Bitmap result) {
							 if (sender instanceof PhotoReportImage) {
								 // Records where the file came from, keyed by its absolute path,
								 // in the same map the gallery and camera paths fill with their
								 // own labels.
								 ManagerPhotoReport.getInstance().sourceImages.put(((PhotoReportImage) sender).getImageFileAbsolutePath(), "vlozeno z pred nachystanych obrazku");
							 }
							 startCameraPreview(mCameraView);
							 updateRecyclerImages();
							 return null;
						 }

						 @Override
						 public void onError(BaseIssueFile sender, Throwable error) {
							 Toast.makeText(ActivityTakePhoto.this, LocaleHelper.getString(R.string.photo_report_capture_image_error), Toast.LENGTH_LONG).show();
						 }
					 });
				 }
			 }
		 }
	 }

	@Override
	protected void applyRequestedOrientation() {

	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		mContainer = findViewById( R.id.container );
		// The listener resizes the preview whenever the container's bounds change while a camera
		// is open.
		mContainer.addOnLayoutChangeListener( mLayoutListener );
		mCameraView = findViewById( R.id.camera );
		ManagerPhotoReport managerPhotoReport = ManagerPhotoReport.getInstance();
		// Categories are loaded only if they are not already present in the singleton.
		if (managerPhotoReport.getGroupArray() == null) {
			managerPhotoReport.loadCategoryArray(this, null);
		}
		// Only on a fresh start, not on restore, is the left button cleared and reloaded with the
		// newest gallery thumbnail.
		if (savedInstanceState == null) {
			ImageView imageView = getButtonLeft();
			if (imageView != null) {
				imageView.setImageDrawable(null);
			}
			updateGalleryLatestImage();
		}

		// mPermissionListener sets itself to null on grant or denial, which onResume takes as the
		// sign that the request has finished.
		Util.requestPermissions(this, null, mPermissionListener, Manifest.permission.CAMERA);

		imagesRecycler = findViewById(R.id.recView);
		updateRecyclerImages();

		if (ManagerPhotoReport.getInstance().getPhotoReport() != null){
			((TextView)findViewById(R.id.navigation_title)).setText(ManagerPhotoReport.getInstance().getPhotoReport().stepsString(1));
		}
		// Comparing with null first avoids unboxing a null Boolean.
		if (OPEN_GALLERY_ON_CREATE != null && OPEN_GALLERY_ON_CREATE){
			showGalleryChoose();
		}
		OPEN_GALLERY_ON_CREATE = null;
		UtilRes.setBackgroundDrawableTint(findViewById(R.id.buttonAction), AccountConfigManager.sharedManager().getConfirmColor());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the listener is still set, the permission request is pending; on grant the
		// listener calls onResume again, which then opens the camera.
		if (mPermissionListener != null) {
			//asking permissions
		} else {
			EasyCamera cameraManager = setupCamera();
			if ( cameraManager != null ) {
				startCameraPreview( mCameraView );
			} else {
				// The receiver is registered before the dialog is shown so that confirming the
				// dialog finishes the activity.
				registerLocalReciever( mNoCameraReceiver, ACTION_NO_CAMERA_CONFIRM );
				showNoCameraError();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// closeCamera stops the preview and nulls mCameraManager, so the next onResume reopens the
		// camera through setupCamera.
		closeCamera();
	}

	@Override
	protected void onDestroy() {
		mContainer.removeOnLayoutChangeListener( mLayoutListener );
		// The current report is saved to preferences before the activity goes away.
		PhotoReport photoReport = ManagerPhotoReport.getInstance().getPhotoReport();
		if (photoReport != null){
			photoReport.preferenceSave(this);
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		// The camera is already open at this point, so this only realigns the display orientation
		// and reapplies the shutter sound and focus settings.
		setupCamera();
	}
	
	@Override
	public void onBackPressed() {
		closePhotoReport();
	}

	protected void setContentView() {
		super.setContentView();
		setContentView( R.layout.activity_take_photo );
	}

	protected void prepareTexts() {
		super.prepareTexts();
		setTextToView( R.string.navigation_back, R.id.navigation_left_item );
		setTextToView( R.string.report_title_1, R.id.navigation_description );
		setTextToView( R.string.navigation_next, R.id.navigation_right_text_item );
	}

	protected void onClick( View view, int buttonRes ) {
		// The capture runs first, and the parent still gets the click afterwards.
		if ( buttonRes == R.id.buttonAction ) {
			onAction();
		}
		super.onClick( view, buttonRes );
	}

	@Override
	protected void onClickLeftButton() {
		showGalleryChoose();
	}

	@Override
	public PhotoReport onNext() {
		// Navigation stops with a toast when the report has no files. A report of type zmapujto
		// goes to ActivityPhotoReport; any other type first gets the service for its group code
		// and then goes to the fill screen.
		PhotoReport report = super.onNext();
		if ( report != null ) {
			if ( report.getListFile().isEmpty() ) {
				Toast.makeText( this, LocaleHelper.getString(R.string.photo_report_no_image_error), Toast.LENGTH_LONG ).show();
				return null;
			} else if (report.type == PhotoReport.PhotoReportType.zmapujto) {
				startActivity( new Intent( this, ActivityPhotoReport.class ) );
			} else {
				report.setService(ManagerPhotoReport.getInstance().serviceForProjectGroup(report.type.groupCode()));
				startActivity( new Intent( this, ActivityPhotoReportFill.class ) );
			}
			return report;
		} else {
			return null;
		}
	}

	@Override
	protected void onGalleryImageAdded(BaseIssueFile image) {
		super.onGalleryImageAdded(image);
		if (image instanceof PhotoReportImage){
			// Gallery images are tagged in sourceImages by path, as template and camera images
			// are.
			ManagerPhotoReport.getInstance().sourceImages.put(((PhotoReportImage) image).getImageFileAbsolutePath(), "vlozeno z galerie mobilu");
		}
		updateRecyclerImages();
	}

	public void onAction() {
		// mPhotoTakingCallback is non-null from the start of a capture until decoding is queued,
		// so repeated taps in that window are ignored.
		if (mPhotoTakingCallback != null) {
			return;
		}
		takePicture();
	}

	
	/**
	 * Opens a camera only when none is held, trying the back camera and then the front one. It
	 * then aligns the orientation, enables the shutter sound and sets continuous focus. Sound and
	 * focus failures are only logged, but an alignment failure closes the camera, so the return
	 * value is null and onResume shows the no-camera dialog.
	 */
	protected EasyCamera setupCamera() {
		if ( mCameraManager == null ) {
			try {
				//  first we try the back camera
				mCameraManager = DefaultEasyCamera.open( CameraInfo.CAMERA_FACING_BACK );
				// mCameraId is set only after open succeeds; getCameraRotation reads it when a
				// picture is taken.
				mCameraId = CameraInfo.CAMERA_FACING_BACK;
			} catch ( Throwable e ) {
				Log.e( getClass().getSimpleName(), "There is no back camera" );
			}
			if ( mCameraManager == null ) {
				try {
					//  back camera not found - we try the front one
					mCameraManager = DefaultEasyCamera.open( CameraInfo.CAMERA_FACING_FRONT );
					mCameraId = CameraInfo.CAMERA_FACING_FRONT;
				} catch ( Throwable e ) {
					Log.e( getClass().getSimpleName(), "There is no front camera" );
				}
			}
		}

		if ( mCameraManager != null ) {
			WindowManager windowManager = getWindowManager();
			// The parameters are read once here and the focus mode is set on this same object.
			Parameters cameraParameters = mCameraManager.getParameters();

			try {
				mCameraManager.alignCameraAndDisplayOrientation( windowManager );
			} catch ( Throwable e ) {
				Log.e( getClass().getSimpleName(), "Failed to align display orientation: " + e );
				closeCamera();
				return mCameraManager;
			}

			try {
				mCameraManager.enableShutterSound( true );
			} catch ( Throwable e ) {
				Log.w( getClass().getSimpleName(), "Failed to enable shutter sound: " + e );
			}

			Log.d( getClass().getSimpleName(), "Surface rotation: " + getRotation() );
			
			try {
				//  Continuous auto focus for taking pictures
				cameraParameters.setFocusMode( Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
				mCameraManager.setParameters( cameraParameters );
				Log.d( getClass().getSimpleName(), "Camera auto focus set" );
			} catch ( Throwable e ) {
				Log.w( getClass().getSimpleName(), "Camera auto focus failed: " + e );
			}
		}

		return mCameraManager;
	}

	
	/**
	 * Starts from MATCH_PARENT and enlarges one dimension so the view's ratio matches the camera
	 * preview's ratio, which is taken as landscape for a wide view and portrait for a tall one.
	 * For example, a 1080x1800 view (0.6) with a 1920x1080 preview (0.5625) gives ratioDiff
	 * 1.0667, so the height becomes 1920. A 1080x2160 view (0.5) gives 0.889, so the width becomes
	 * 1215.
	 */
	protected void setCameraPreviewSize( Rect viewBounds, Parameters cameraParameters ) {
		if ( cameraParameters != null && viewBounds != null && viewBounds.width() > 0 && viewBounds.height() > 0 ) {
			final Size previewSize = cameraParameters.getPreviewSize();

			final LayoutParams params = mCameraView.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.MATCH_PARENT;

			float viewRatio = ((float) viewBounds.width()) / ((float) viewBounds.height());
			float cameraRatio = (viewRatio >= 1 ? ((float) previewSize.width) / ((float) previewSize.height) : ((float) previewSize.height) / ((float) previewSize.width));
			float ratioDiff = viewRatio / cameraRatio;
			if ( ratioDiff != 1 ) {
				if ( ratioDiff < 1 ) {
					params.width = Math.round( ((float) viewBounds.width()) / ratioDiff );
				} else {
					params.height = Math.round( ((float) viewBounds.height()) * ratioDiff );
				}
			}

			Log.d( getClass().getSimpleName(), "Camera preview size adjusting: View = " + viewBounds.width() + "x"
					+ viewBounds.height() + " (" + params.width + "x" + params.height + "), Camera = " + previewSize.width + "x" + previewSize.height );
			// The new params are applied in a posted Runnable, after the layout callback that
			// triggered this has returned.
			mCameraView.post( new Runnable() {
				@Override
				public void run() {
					mCameraView.setLayoutParams( params );
				}
			} );
		}
	} //  End of setCameraPreviewSize method

	
	protected void closeCamera() {
		if ( mCameraManager != null ) {
			stopCameraPreview();
			try {
				mCameraManager.close();
			} catch ( Throwable e ) {
				Log.w( getClass().getSimpleName(), "Failed to close camera: " + e );
			}
			mCameraManager = null;
		}
	}

	protected CameraActions startCameraPreview( SurfaceView surfaceView ) {
		// If the surface is not ready yet, the activity registers itself as the holder's callback
		// and surfaceCreated or surfaceChanged starts the preview later; removing the callback
		// first stops it from being added twice.
		if ( mCameraManager != null && surfaceView != null ) {
			try {
				SurfaceHolder surfaceHolder = surfaceView.getHolder();
				Surface surface = surfaceHolder.getSurface();
				if ( surface == null || !surface.isValid() || surfaceHolder.isCreating() ) {
					surfaceHolder.removeCallback( this );
					surfaceHolder.addCallback( this );
					return null;
				}
				// A non-null mCameraActions marks a running preview and is what takePicture needs.
				mCameraActions = mCameraManager.startPreview( surfaceHolder );
				return mCameraActions;
			} catch ( Throwable e ) {
				Log.e( getClass().getSimpleName(), "Failed to start camera preview: " + e );
				return null;
			}
		} else {
			return null;
		}
	}

	protected boolean stopCameraPreview() {
		if ( mCameraManager != null ) {
			try {
				// The field is cleared before stopPreview, so a failed stop still leaves no
				// actions for a capture to use.
				mCameraActions = null;
				mCameraManager.stopPreview();
				return true;
			} catch ( Throwable e ) {
				Log.e( getClass().getSimpleName(), "Failed to stop camera preview: " + e );
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Maps the display's Surface rotation constant to degrees, with 0 for any other value.
	 */
	protected float getRotation() {
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch ( rotation ) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * Gives the rotation to apply to a captured picture. For a back camera with sensor orientation
	 * 90, display rotation 0 gives 90 and display rotation 270 gives (90-270+360)%360 = 180. For a
	 * front camera with orientation 270 and display rotation 90, it gives 360%360 = 0.
	 */
	protected float getCameraRotation( int cameraId ) {
		float rot = Math.round( getRotation() );

		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo( cameraId, info );
		if ( info.facing == CameraInfo.CAMERA_FACING_BACK ) {
			return ( info.orientation - rot + 360 ) % 360;
		} else {
			return ( info.orientation + rot ) % 360;
		}

	}

	@Override
	public void surfaceCreated( SurfaceHolder surfaceHolder ) {
		Log.d( getClass().getSimpleName(), "Camera preview surface created" );
		if ( mCameraManager == null ) {
			return;
		}

		try {
			mCameraActions = mCameraManager.startPreview( surfaceHolder );
		} catch ( Throwable e ) {
			Log.e( getClass().getSimpleName(), "Failed to start camera preview: " + e );
		}
	}

	@Override
	public void surfaceChanged( SurfaceHolder surfaceHolder, int format, int width, int height ) {
		Log.d( getClass().getSimpleName(), "Camera preview surface changed: " + width + "x" + height );

		if ( mCameraManager == null ) {
			return;
		}

		try {
			// The preview is started only if it is not already running, so surfaceCreated followed
			// by surfaceChanged does not start it twice.
			if ( mCameraActions == null ) {
				mCameraActions = mCameraManager.startPreview( surfaceHolder );
			}
		} catch ( Throwable e ) {
			Log.e( getClass().getSimpleName(), "Failed to start camera preview: " + e );
		}
	}

	@Override
	public void surfaceDestroyed( SurfaceHolder surfaceHolder ) {
		Log.d( getClass().getSimpleName(), "Camera surface destroyed" );
		if ( mCameraManager == null ) {
			return;
		}

		try {
			mCameraActions = null;
			mCameraManager.stopPreview();
		} catch ( Throwable e ) {
			Log.w( getClass().getSimpleName(), "Failed to stop camera preview: " + e );
		}
	}

	
	/**
	 * Queries MediaStore images, newest DATE_TAKEN first, and reads the DATA column of the first
	 * row. It returns null when there are no rows, the cursor is null or the query throws, and the
	 * cursor is always closed in the finally block.
	 */
	public String getLastGalleryFilePath() {
		String[] projection = new String[] {
				MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
				MediaStore.Images.ImageColumns.DATE_TAKEN,
				MediaStore.Images.ImageColumns.MIME_TYPE
		};

		Cursor cursor = null;

		String path = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN+" DESC");
			if (cursor != null && cursor.moveToFirst()) {
				//  Get latest image's path this way:
				path = cursor.getString(1);
			}
		} catch ( Throwable e ) {
			Log.w( getClass().getSimpleName(), "Failed to get last gallery image: " + e );
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	
	/**
	 * Decodes the newest gallery image at full size, or returns null if there is no path or the
	 * file does not exist.
	 */
	public Bitmap getLastGalleryImage() {
		String fileName = getLastGalleryFilePath();
		if ( fileName == null ) {
			return null;
		}
		File imageFile = new File( fileName );
		if ( imageFile.exists() ) {
			return BitmapFactory.decodeFile( fileName );
		} else {
			return null;
		}
	}

	
	/**
	 * Asks for READ_MEDIA_IMAGES on API 33 and above, otherwise READ_EXTERNAL_STORAGE, then uses
	 * Glide to load the newest gallery image center-cropped into the left button; a denial is only
	 * logged.
	 */
	protected void updateGalleryLatestImage() {
		PermissionListener galleryPermissionListener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Glide.with(getApplicationContext())
						.load( getLastGalleryFilePath() )
						.asBitmap()
						.centerCrop()
						.into( getButtonLeft() );
			}

			@Override
			public void onPermissionDenied(ArrayList<String> arrayList) {
				Log.w( ActivityTakePhoto.this.getClass().getSimpleName(), "Permissions to read ext storage were denied" );
			}
		};

		Util.requestPermissions(this, null, galleryPermissionListener, Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private View.OnLayoutChangeListener mLayoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange( View view, int cLeft, int cTop, int cRight, int cBottom, int pLeft, int pTop, int pRight, int pBottom ) {
			// Bounds are applied only when a camera is open and the new rectangle differs from the
			// old one.
			if ( mCameraManager == null ) {
				return;
			}

			Rect cRect = new Rect( cLeft, cTop, cRight, cBottom );
			Rect pRect = new Rect( pLeft, pTop, pRight, pBottom );
			if ( cRect.equals( pRect ) ) {
				return;
			}

			setCameraPreviewSize( cRect, mCameraManager.getParameters() );
		}
	};

			/**
			 * Returns null without capturing when no preview is running; otherwise starts a
			 * capture and returns the actions it used.
			 */
			public final CameraActions takePicture() {
				if ( mCameraActions == null ) {
					return null;
				} else {
					takePicture( mCameraActions );
					return mCameraActions;
				}
			}

			protected void takePicture( CameraActions cameraActions ) {
				// The rotation is fixed when the capture starts, and setting the field here makes
				// onAction ignore further taps; the catch clears it again so capturing can be
				// retried.
				mPhotoTakingCallback = new PhotoReportPictureCallback( getCameraRotation( mCameraId ) );
				try {
					cameraActions.takePicture( Callbacks.create().withJpegCallback( mPhotoTakingCallback ) );
				} catch ( Throwable e ) {
					Log.w( getClass().getSimpleName(), "Failed to take photo: " + e );
					mPhotoTakingCallback = null;
					Toast.makeText( this, LocaleHelper.getString(R.string.photo_report_capture_image_error), Toast.LENGTH_LONG ).show();
				}
			}

	protected void showNoCameraError() {
		try {
			new NoCameraDialog().show(getSupportFragmentManager());
		} catch ( Throwable e ) {
			Log.e( getClass().getSimpleName(), "Failed to display no camera warning dialog: " + e );
		}
	}

	/**
	 * Item 0 opens the phone gallery, item 1 opens the template picker whose result
	 * onActivityResult handles, and item 2 only dismisses the dialog.
	 */
	private void showGalleryChoose(){
		final CharSequence[] items = new CharSequence[3];
		items[0] = LocaleHelper.getString(R.string.photo_report_gallery_phone);
		items[1] = LocaleHelper.getString(R.string.photo_report_gallery_template);
		items[2] = LocaleHelper.getString(R.string.photo_report_gallery_cancel);
		AlertDialog.Builder choosePic = new AlertDialog.Builder(ActivityTakePhoto.this);
		choosePic.setTitle(LocaleHelper.getString(R.string.photo_report_gallery_title));
		choosePic.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if(which == 0) {
					openGallery();
				} else if (which == 1){
					Intent i = new Intent( ActivityTakePhoto.this, ActivityReportDefaultImages.class );
					startActivityForResult(i, ActivityReportDefaultImages.DEFAULT_IMAGE_SELECTED);
				}
				dialogInterface.dismiss();
			}
		});
		choosePic.show();
	}


	/**
	 * One object serves as the JPEG callback, as the AsyncTask that decodes off the main thread
	 * and as the save callback. An AsyncTask can execute only once, so takePicture builds a new
	 * instance for each capture.
	 */
	protected class PhotoReportPictureCallback extends AsyncTask< byte[], Void, Bitmap > implements PictureCallback, BaseIssueFile.Callback< Bitmap > {

		public PhotoReportPictureCallback( float pictureRotation ) {
			mPictureRotation = pictureRotation;
		}

		@Override
		public void onPictureTaken( byte[] pictureData, CameraActions cameraActions ) {
			if ( pictureData == null ) {
				mPhotoTakingCallback = null;
				Toast.makeText( ActivityTakePhoto.this, LocaleHelper.getString(R.string.photo_report_capture_image_error), Toast.LENGTH_LONG ).show();
				return;
			}

			// The progress HUD stays up until onCall or onError dismisses it.
			ProgressHUD.show( ActivityTakePhoto.this );

			execute( pictureData );
			// The guard is cleared as soon as decoding is queued, so the next tap can start
			// another capture.
			mPhotoTakingCallback = null;
		}

		@Override
		protected Bitmap doInBackground( byte[]... parameters ) {
			if ( parameters == null || parameters.length == 0 ) {
				return null;
			}
			BitmapFactory.Options optionsCompress = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
			// memory of the decoded photo.
			optionsCompress.inPreferredConfig = Bitmap.Config.RGB_565;
			// The full JPEG is decoded, downscaled to fit 1000x1000 (the decoded original is
			// recycled when it is scaled), and then rotated by the captured rotation.
			Bitmap resizedPhoto = getResizedBitmap(BitmapFactory.decodeByteArray(parameters[ 0 ], 0, parameters[ 0 ].length, optionsCompress), RESIZE_IMAGE_SIZE, RESIZE_IMAGE_SIZE);
			mSourcePhoto = UtilRes.rotateBitmap(resizedPhoto, mPictureRotation, true );
			return mSourcePhoto;
		}

		@Override
		protected void onPostExecute( Bitmap result ) {
			// Runs on the main thread and passes this object as the save callback, so onCall or
			// onError follows.
			ManagerPhotoReport.getInstance().addImage( result, getApplicationContext(), this );
		}

		@Override
		public Void onCall( BaseIssueFile sender, Bitmap result ) {
			if (sender instanceof PhotoReportImage){
				ManagerPhotoReport.getInstance().sourceImages.put(( (PhotoReportImage)sender ).getImageFileAbsolutePath(), "take photo");
				final String imagePath = ( (PhotoReportImage)sender ).getImageFileAbsolutePath();
				Log.d( "PhotoReport", "Successfully saved image: " + imagePath );
			}

			if (mSourcePhoto != null){
				mSourcePhoto.recycle();
			}

			// Shows the saved image on the left button, hides the HUD, restarts the preview and
			// refreshes the image list.
			setGalleryImage( result );
			ProgressHUD.dismiss();
			startCameraPreview( mCameraView );
			updateRecyclerImages();
			return null;
		}

		@Override
		public void onError( BaseIssueFile sender, Throwable error ) {
			if (mSourcePhoto != null){
				mSourcePhoto.recycle();
			}
			Log.w( "PhotoReport", "Error while saving image: " + error );
			ProgressHUD.dismiss();
			Toast.makeText( ActivityTakePhoto.this, LocaleHelper.getString(R.string.photo_report_capture_image_error), Toast.LENGTH_LONG ).show();
		}

		/**
		 * Holds the rotated bitmap made in doInBackground so that onCall or onError can recycle
		 * it.
		 */
		private Bitmap mSourcePhoto = null;
		private float mPictureRotation;
	}

	/**
	 * Its positive button sends ACTION_NO_CAMERA_CONFIRM synchronously through
	 * LocalBroadcastManager, and mNoCameraReceiver handles it by finishing the activity.
	 */
	public static class NoCameraDialog extends WarningDialog {
		public NoCameraDialog(){
			super();

			setTitle(LocaleHelper.getString(R.string.dialog_error_title));
			setMessage(LocaleHelper.getString(R.string.photo_report_no_camera));
			setPositiveButton(LocaleHelper.getString(R.string.dialog_confirm));
		}

		@Override
		protected void onClickPositive( DialogInterface dialog ) {
			super.onClickPositive( dialog );
			LocalBroadcastManager.getInstance( getContext() ).sendBroadcastSync( new Intent( ACTION_NO_CAMERA_CONFIRM ) );
		}
	}

	private ViewGroup mContainer = null;
	private SurfaceView mCameraView = null;
	/**
	 * Null whenever no camera is open; closeCamera, setupCamera and every surface callback check
	 * it first.
	 */
	private EasyCamera mCameraManager = null;
	private CameraActions mCameraActions = null;
	/**
	 * -1 until setupCamera opens a camera.
	 */
	private int mCameraId = -1;
	private PictureCallback mPhotoTakingCallback = null;
	

	/**
	 * On grant it clears itself and calls onResume directly, so the camera opens without waiting
	 * for another lifecycle event; on denial the activity finishes.
	 */
	private PermissionListener mPermissionListener = new PermissionListener() {
		@Override
		public void onPermissionGranted() {
			mPermissionListener = null;
			ActivityTakePhoto.this.onResume();
		}

		@Override
		public void onPermissionDenied(ArrayList<String> permissions) {
			mPermissionListener = null;
			ActivityTakePhoto.this.finish();
		}
	};

	//  One-shot receiver that closes the activity once the no camera warning dialog is confirmed
	private final BroadcastReceiver mNoCameraReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// A null intent is ignored without unregistering, so the receiver stays ready for the
			// real confirm broadcast.
			if ( intent == null ) {
				return;
			}
			unregisterLocalReceiver( this );
			ActivityTakePhoto.this.finish();
		}
	};

}
