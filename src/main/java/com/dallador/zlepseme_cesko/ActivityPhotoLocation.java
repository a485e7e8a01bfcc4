/*
 * Lets the user set where a photo report happened, from a device fix, a tap on the map, or a typed
 * address, and then sends the report or stores it offline. Device fixes arrive as local broadcasts
 * to mLocationReceiver. Map taps go through handleMapClick. Typed text is debounced for 500 ms and
 * then geocoded by LocationDecoderTask. Each path writes coordinates into the PhotoReport held by
 * ManagerPhotoReport and redraws the single marker. onNext checks excluded areas and calls
 * sendPhotoReport, and server results come back as broadcasts to mApiResponseReceiver, which opens
 * the timeline detail.
 */
package com.dallador.zlepseme_cesko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.dialog.WarningDialog;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.map.LocationMapFragment;
import com.dallador.zlepseme_cesko.photo.ExcludedReportLocation;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.photo.PhotoReportImage;
import com.dallador.zlepseme_cesko.realm.MROfflineReport.MROfflineReport;
import com.dallador.zlepseme_cesko.realm.MROfflineReport.MROfflineReportImage;
import com.dallador.zlepseme_cesko.realm.MRRealmObject;
import com.dallador.zlepseme_cesko.service.AddressLocationDecoderTask;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.callback.LocalBroadcastCallback;
import com.dallador.zlepseme_cesko.util.listener.TextWatcherView;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.navigationBar.NavigationBarReport;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import io.realm.Realm;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Photo location selection -> report data sending
 */
public class ActivityPhotoLocation extends ActivityPhoto implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener {

    /**
     * Broadcast synchronously just before a new location-disabled dialog is shown, and passed to
     * that dialog as its dismiss action.
     */
    public static final String ACTION_LOCATION_DISABLED_DIALOG_CLOSE = ActivityEmergency.class.getName() + ".ACTION_LOCATION_DISABLED_DIALOG_CLOSE";
	/**
	 * Prefix given to LocationService so the actions registered in updateLocation(Location) match
	 * the ones the service broadcasts for this screen.
	 */
	public static final String ACTION_PREFIX_LOCATION_UPDATED = "PHOTO_REPORT_";

	private View mMapContainer = null;
    private LocationMapFragment mMapFragment = null;
	private View mMapFrame = null;
	private ImageView mButtonMapView = null;

	private View mLocationInputFrame = null;
	private TextView mLocationInput = null;
	
	/**
	 * Last known report location, replaced by service fixes, map taps and decoded addresses; it is
	 * set to null when an address decode fails.
	 */
	private Location mLocation = null;
	/**
	 * Address from the last service broadcast; cleared whenever a typed address finishes decoding.
	 */
	private Address mAddress = null;

	/**
	 * The only running geocoding task, or null; while it is non-null, newly typed addresses are
	 * queued in mTargetAddress instead of starting another task.
	 */
	private LocationDecoderTask mLocationDecoderTask = null;
	/**
	 * Newest address typed during a running decode; onFinish takes it, clears it and decodes it,
	 * so addresses in between are skipped.
	 */
	private String mTargetAddress = null;

	private LatLng mCenterOffset = null;

	private int mLocationMethod = 0;

    /**
     * Created during construction on the main thread, so the debounced input runnable runs on the
     * UI thread; onDestroy removes it.
     */
    private final Handler mHandler = new Handler();
	
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a map fragment there is nothing to draw on, so the broadcast is dropped.
            if (getMapFragment() == null || intent == null) {
            	return;
            }
			mLocation = intent.getParcelableExtra(LocationService.EXTRA_LOCATION);
            if (mLocation == null) {
                return;
            }

            // Copying the fix into the shared report is what lets onNext see a location.
            final PhotoReport report = ManagerPhotoReport.getInstance().getPhotoReport();
            if (report != null) {
                report.setLocation(mLocation.getLatitude(), mLocation.getLongitude());
            }

            final Address address = intent.getParcelableExtra(LocationService.EXTRA_ADDRESS);

            // A resolved address fills the input and unregisters this receiver, so no later fixes
            // are taken; the marker is not redrawn on this branch.
            if (address != null) {
            	mAddress = address;

				if (mLocationInput != null) {
					// set input text quitely
					mLocationInput.removeTextChangedListener(mLocationInputListener);
					mLocationInput.setText(LocationService.buildAddress(address));
					mLocationInput.addTextChangedListener(mLocationInputListener);
				}
				unregisterLocalReceiver(ActivityPhotoLocation.this, mLocationReceiver);

				return;
			}

			// A fix without an address redraws the marker, centred and animated, and the receiver
			// stays registered for later broadcasts.
			setMarker(mLocation, true, true);
        }
    };

	// MARK: - Receivers

	private final BroadcastReceiver mApiResponseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			// Any API broadcast ends the progress HUD shown in sendPhotoReport, whether it reports
			// success or failure.
			ProgressHUD.dismiss();

			String action = intent.getAction();

			// A successful image upload carries an "images" extra and re-enters onNext, which
			// repeats the excluded-area check and calls sendPhotoReport again.
			if (ACTION_IMAGE_UPLOAD.equals(action)) {
				String images = intent.getStringExtra("images");

				if (images != null) {

					onNext();

				} else {
					Toast.makeText(context, LocaleHelper.getString(R.string.photo_report_image_upload_error), Toast.LENGTH_LONG).show();
				}
			} else if (ACTION_PHOTO_REPORT.equals(action)) {

				String photoReport = intent.getStringExtra("photoReport");
				String response = intent.getStringExtra("response");

				// The "response" extra exists only when the server body was non-null, so a missing
				// body shows the upload error.
				if (photoReport != null && response != null) {
					// With CLEAR_TOP, if a timeline detail is already in the task, the activities
					// above it, including this one, are finished.
					startActivity(new Intent(ActivityPhotoLocation.this, ActivityTimelineDetail.class)
							.putExtra(EXTRA_INFO_PHOTO_REPORT, photoReport)
							.putExtra(EXTRA_INFO_PHOTO_REPORT_RESPONSE, response)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				} else {
					Toast.makeText(context, LocaleHelper.getString(R.string.photo_report_upload_error), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	// MARK: - Override

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final NavigationBarReport navigationBar = (NavigationBarReport) findViewById(R.id.navigation_bar);
		// Title and step text are set only when both the report and the navigation bar exist.
		final boolean available = (ManagerPhotoReport.getInstance().getPhotoReport()  != null & navigationBar != null);

		if (available) {
			navigationBar.title.setText(ManagerPhotoReport.getInstance().getPhotoReport().stepsString(ManagerPhotoReport.getInstance().getPhotoReport().type.steps()));
			navigationBar.description.setText(LocaleHelper.getString(R.string.report_title_4));
		}

		// Stays registered for the whole activity lifetime and is released in onDestroy.
		registerLocalReciever(mApiResponseReceiver, ACTION_IMAGE_UPLOAD, ACTION_PHOTO_REPORT);

    	mMapContainer = findViewById(R.id.mapContainer);
		
		mButtonMapView = (ImageView)findViewById(R.id.buttonMapView);
		registerViewClick(mButtonMapView);
		registerViewClick(findViewById(R.id.buttonMapLocationUpdate));

		mMapFragment = (LocationMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		mMapFragment.setMapReadyListener(this);
		// Returns false so the map still gets the gesture; a first touch only hides the keyboard.
		mMapFragment.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Util.hideSoftInput(mLocationInput, 0);
				}
                return false;
            }
        });

		mMapFrame = findViewById(R.id.mapFrame);
		
		mLocationInputFrame = findViewById(R.id.locationInputFrame);
		mLocationInput = (TextView)findViewById(R.id.locationInput);
		
		Util.showView(getButtonAction(), false);
		
        // A first launch asks for a fresh device fix. After recreation, the saved report location
        // is redrawn without centring, but camera animation is allowed.
        if (savedInstanceState == null) {
        	updateLocation((Location)null);
        } else if (ManagerPhotoReport.getInstance().getPhotoReport() != null) {
        	mLocation = ManagerPhotoReport.getInstance().getPhotoReport().getLocation();
        	setMarker(mLocation, false, true);
        }

        // tint map icons by account color

        final int tintColor = AccountConfigManager.sharedManager().getMapReportTintColor();
        UtilRes.setImageTint(mButtonMapView, tintColor);
        ImageView buttonMapUpdate = (ImageView)findViewById(R.id.buttonMapLocationUpdate);
        UtilRes.setImageTint(buttonMapUpdate, tintColor);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// add listeners after setContentView

		if (mLocationInput != null) {
			// This runs after onRestoreInstanceState, so text the framework restores into the
			// input does not start a geocode.
			mLocationInput.addTextChangedListener(mLocationInputListener);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterLocalReceiver(mLocationReceiver);
		unregisterLocalReceiver(mApiResponseReceiver);

		final GoogleMap map = getMapFragment().getMapCurrent();
		if (map != null) {
			map.setOnMapLongClickListener(null);
		}
		// Drops a pending debounced address update so it cannot run after destruction.
		mHandler.removeCallbacks(mLocationAddressUpdate);

		super.onDestroy();
	}
	
	@Override
	protected void onClick(View view, int id) {
		super.onClick(view, id);
		
		switch (id) {
		case R.id.buttonMapView:
            // Toggles between the normal and hybrid map types. Without a map, getMapType gives
            // NONE, so NORMAL is requested, and setMapType ignores it.
            setMapType(getMapType() == GoogleMap.MAP_TYPE_NORMAL ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
            Util.hideSoftInput(mLocationInput, 0);
			break;
        case R.id.buttonMapLocationUpdate:
            // Manual refresh asks for a new device fix with no default location.
            updateLocation((Location)null);
            Util.hideSoftInput(mLocationInput, 0);
            break;
		}
	}
	
	@Override
	protected PhotoReport onNext() {
		final PhotoReport report = super.onNext();
		
		// Both a null from the base class and a report without a location fall through to the
		// set-location toast.
		if (report != null && report.getLocation() != null) {

			// check excluded location match

			final ExcludedReportLocation excludedReportLocation = ManagerPhotoReport.getInstance().checkExcludedMatchForLocation(report.getLocation());
			// A match inside an excluded area shows its alert and returns null without sending.
			if (excludedReportLocation != null) {
				excludedReportLocation.showExcludedAlert(this);
				return null;
			}

			// send report

			sendPhotoReport();

			return report;
		}
		
		Toast.makeText(this, LocaleHelper.getString(R.string.photo_report_error_set_location), Toast.LENGTH_LONG).show();
		
		return null;
	}
	
	// MARK: - ActivityBase
	
	
	@Override
	protected void setContentView() {
		super.setContentView();
		
		setContentView(R.layout.activity_photo_location);
	}

	@Override
	protected void prepareTexts() {
		super.prepareTexts();
		
		setTextToView(R.string.navigation_back, R.id.navigation_left_item);
		setTextToView(R.string.navigation_next, R.id.navigation_right_text_item);
	}
	
	// MARK: - Map type
	
	protected int getMapType() {
		// NONE is returned while the fragment or its map is not ready yet.
		final LocationMapFragment mapFragment = getMapFragment();
		if (mapFragment == null) {
			return GoogleMap.MAP_TYPE_NONE;
		}

        GoogleMap map = mapFragment.getMapCurrent();
        if (map == null) {
            return GoogleMap.MAP_TYPE_NONE;
        }

        return map.getMapType();
    }

    protected void setMapType(int type) {
		final LocationMapFragment mapFragment = getMapFragment();
		if (mapFragment == null) {
			return;
		}
		
		GoogleMap map = mapFragment.getMapCurrent();
		if (map == null) {
			return;
		}
		
		map.setMapType(type);
	}
    
    @Override
    public void onMapReady(GoogleMap map) {
    	// Sets up the input frame and map listeners once the map exists, keeping any marker
    	// already drawn.
    	setupMap(false);
    }

	@Override
	public void onMapLongClick(LatLng point) {
		handleMapClick(point);
	}

	@Override
	public void onMapClick(LatLng point) {
		handleMapClick(point);
	}

	/**
	 * Taps and long presses are handled the same way.
	 */
	private void handleMapClick(LatLng point) {
		if (mLocation == null) {
			// The provider string is left empty; only latitude and longitude are read later.
			mLocation = new Location("");
		}
		mLocation.setLatitude(point.latitude);
		mLocation.setLongitude(point.longitude);

		if (ManagerPhotoReport.getInstance().getPhotoReport() != null) {
			ManagerPhotoReport.getInstance().getPhotoReport().setLocation(mLocation.getLatitude(), mLocation.getLongitude());
		}

		// Neither centring nor animation is used, so the camera stays where the user tapped.
		setMarker(mLocation, false, false);
		// Passes the tapped point as the default location for LocationService.getLocation and
		// registers the receiver again, so a later broadcast for this prefix can update the input
		// and the report.
		updateLocation(mLocation);
		Util.hideSoftInput(mLocationInput, 0);
	}

    // MARK: - Map setup & markers
    
    public void setMarker(final Location location, final boolean reverseAddress, boolean animateCamera) {
		final LocationMapFragment mapFragment = getMapFragment();
		if (mapFragment == null) {
			return;
		}

    	mapFragment.clear();
    	
		if (location == null) {
			return;
		}

		try {
			MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude()));

			mapFragment.setSkipZoom(!animateCamera);
			mapFragment.setCenterMarkers(reverseAddress /*center map (move camera to the single marker)*/);
            mapFragment.addMarker(markerOptions);
    	} catch (Throwable e) {
			Log.w(getClass().getSimpleName(), "Failed to add marker into the map: " + e);
    	}
    }

	// MARK: - Additional functions

	private void sendPhotoReport() {
		// Has three outcomes: with no connection the report is saved to Realm, with unfinished
		// uploads it stops, and otherwise it posts the report.
		final PhotoReport photoReport = ManagerPhotoReport.getInstance().getPhotoReport();
		if (photoReport == null) {
			return;
		}

		// offline report check

		if (!checkConnection(false/*warning*/)) {

			// save photo report into the Database

			final String offlineString = photoReport.getReportJson(false, true).toString();
			Realm realm = MRRealmObject.getDefaultRealm();
			// The report JSON and its image rows are written in one transaction, then the timeline
			// opens flagged as an offline save.
			realm.beginTransaction();

			MROfflineReport mrReport = realm.createObject(MROfflineReport.class);
			mrReport.setOfflineString(offlineString);

			// save images

			for (BaseIssueFile file : photoReport.getListFile()) {
				// Only PhotoReportImage files are stored offline, each with its id and absolute
				// file path; other file types are skipped.
				if (file instanceof PhotoReportImage) {

					MROfflineReportImage mrImage = realm.createObject(MROfflineReportImage.class);
					PhotoReportImage img = (PhotoReportImage) file;

					mrImage.setId(img.id);
					mrImage.setImageFile(img.getImageFileAbsolutePath());
					mrReport.images.add(mrImage);

				}
			}

			realm.commitTransaction();

			// show timeline with new offline event (intent)

			startActivity(new Intent(this, ActivityTimelineDetail.class)
					.putExtra(EXTRA_INFO_PHOTO_REPORT_OFFLINE_SAVED, true)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

			return;
		}

		// upload photos / check state by server event

		if (!photoReport.allFilesUploaded(this)) {
			// Sending stops here; an ACTION_IMAGE_UPLOAD broadcast carrying images calls onNext,
			// which comes back to this point.
			return;
		}

		ProgressHUD.show(this, LocaleHelper.getString(R.string.photo_report_sending));

		// send report (wait for callback -> send report intent below)

		final Bundle extras = new Bundle();
		// The bundle is shared with the callback below, which adds the response to it before
		// super.onResponse runs.
		extras.putString("photoReport", photoReport.getReportJson().toString());
		final LocalBroadcastCallback<JSONObject> callback = new LocalBroadcastCallback<JSONObject>(this, ACTION_PHOTO_REPORT) {
			@Override
			public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
				// supply response

				final JSONObject data = response.body();
				// A null body leaves "response" absent, which mApiResponseReceiver treats as an
				// upload error.
				if (data != null) {
					extras.putString("response", data.toString());
				}

				super.onResponse(call, response);
			}
		}.setExtras(extras);

		ManagerPhotoReport.getInstance().postReport(callback);
	}

	protected WarningDialog showNoGpsDialog() {
        WarningDialog dialog = new LocationService.LocationDisabledDialog();
        // An IllegalStateException from showing is printed, and the dialog is still returned.
        try {
            dialog.setDismissActions(ACTION_LOCATION_DISABLED_DIALOG_CLOSE);
            dialog.show(getSupportFragmentManager());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return dialog;
	}
	
	public boolean updateLocation(Location defaultLocation) {
		// Cancels any pending typed-address update, so a device fix takes over from the text.
		mHandler.removeCallbacks(mLocationAddressUpdate);
		
		// Registers on every call, including after the address branch of mLocationReceiver has
		// unregistered it.
		registerLocalReciever(mLocationReceiver, LocationService.getBroadcastAction(ACTION_PREFIX_LOCATION_UPDATED, "LOCATION_UPDATED"), LocationService.getBroadcastAction(ACTION_PREFIX_LOCATION_UPDATED, "LOCATION_DISABLED"));

		if (LocationService.locationProviderEnabled(this)) {
			return LocationService.getLocation(getApplication(), null, ACTION_PREFIX_LOCATION_UPDATED, defaultLocation);
		} else {
			// if location service is off force close previous dialogs
			LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(ACTION_LOCATION_DISABLED_DIALOG_CLOSE));

            showNoGpsDialog();
			return false;
		}
	}
	
	/**
	 * Returns true when the text is empty or a new decode starts, and false when the address is
	 * queued or location is disabled.
	 */
	public boolean updateLocation(String address) {
		mHandler.removeCallbacks(mLocationAddressUpdate);

		// Empty text cancels a running decode and any queued address but leaves mLocation and the
		// report location unchanged.
		if (TextUtils.isEmpty(address)) {
			// reset location

			if (mLocationDecoderTask != null) {
				mLocationDecoderTask.cancel(true);
				mLocationDecoderTask = null;
			}
			mTargetAddress = null;

			return true;
		}

        if (LocationService.locationProviderEnabled(this)) {
        	// Only one decode runs at a time. For example, if "ab" is typed while "a" is decoding,
        	// "ab" is stored in mTargetAddress and decoded from onFinish.
        	if (mLocationDecoderTask == null) {
				mLocationDecoderTask = new LocationDecoderTask(getApplication());
				mLocationDecoderTask.execute(address);

        		return true;
        	}
        	
        	// decoding in progress, remember the latest address for later
        	mTargetAddress = address;
        } else {
            // if location service is off force close previous dialogs
            LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(ACTION_LOCATION_DISABLED_DIALOG_CLOSE));

            showNoGpsDialog();
        }
        
        return false;
	}
	
	public void setupMap(boolean clearMap) {
		final LocationMapFragment mapFragment = getMapFragment();
		if (mapFragment == null) {
			return;
		}
		if (clearMap) {
			// Clearing is optional; onMapReady passes false so a marker restored in onCreate
			// survives.
			mapFragment.clear();
		}

		GoogleMap map = mapFragment.getMapCurrent();

		// show location input frame

		showLocationInput(true);

		// map setup

		mapFragment.setCenterOffset(null);

		if (map != null) {
			// Enables all gestures and routes both tap kinds to handleMapClick.
			map.getUiSettings().setAllGesturesEnabled(true);
			map.setOnMapLongClickListener(this);
			map.setOnMapClickListener(this);
		}
	}
	
	public boolean locationInputShowing() {
		// True only when the frame exists and is VISIBLE; INVISIBLE and GONE both count as hidden.
		return mLocationInputFrame != null && mLocationInputFrame.getVisibility() == View.VISIBLE;
	}
	
	protected void showLocationInput(boolean show) {
		if (show) {
			// The keyboard is shown or hidden together with the frame.
			Util.showSoftInput(mLocationInput, 0);
		} else {
			Util.hideSoftInput(mLocationInput, 0);
		}
		
		Util.showView(mLocationInputFrame, show);
	}
	
	// MARK: - Properties
	
	@Override
	public int getDefaultActiveStep() {
		return 3;
	}

	public View getMapContainer() {
		return mMapContainer;
	}
	
	public LocationMapFragment getMapFragment() {
        return mMapFragment;
    }
	
	public View getMapFrame() {
		return mMapFrame;
	}

	// MARK: - Subclasses

	private final TextWatcher mLocationInputListener = new TextWatcherView<View>(null) {

		@Override
		public void afterTextChanged(Editable s) {
			// Each edit restarts the timer, so typing "a" then "ab" within 500 ms leads to a
			// single updateLocation("ab").
			mHandler.removeCallbacks(mLocationAddressUpdate);
			mHandler.postDelayed(mLocationAddressUpdate, 500 /*ms delay*/);
		}
	};

	private final Runnable mLocationAddressUpdate = new Runnable() {
		@Override
		public void run() {
			if (mLocationInput != null) {
				// Empty text is passed on too, and updateLocation treats it as a reset.
				updateLocation(mLocationInput.getText().toString());
			}
		}
	};

    private class LocationDecoderTask extends AddressLocationDecoderTask {
        public LocationDecoderTask(Context applicationContext) {
            super(applicationContext);
        }

        @Override
        public void onSuccess(Location location) {
        	// On success the marker is centred and animated before the shared state is updated.
        	setMarker(location, true, true);
        	onFinish(location);
        }

        @Override
        public void onFailure(Throwable t) {
        	onFinish(null);
        }
        
        protected void onFinish(Location location) {
        	// The task reference is cleared first so the queued address below can start a new
        	// task. On failure mLocation becomes null, but the report keeps its previous
        	// coordinates.
        	mLocationDecoderTask = null;
        	mLocation = location;
        	mAddress = null;
        	
        	if (location != null) {
        		final PhotoReport photoReport = ManagerPhotoReport.getInstance().getPhotoReport();
        		if (photoReport != null) {
                    photoReport.setLocation(location.getLatitude(), location.getLongitude());
        		}
        	}

        	// The newest address typed during this decode is decoded now, then cleared.
        	if (mTargetAddress != null) {
        		String address = mTargetAddress;

        		mTargetAddress = null;

        		updateLocation(address);

        	}
        }
    }

}
