package com.dallador.zlepseme_cesko.photoreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.ActivityTakePhoto;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.photo.ExcludedReportLocation;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.view.ToolbarItem;

/**
 * Screen where the report category is chosen. It creates the shared photo report and checks the
 * user's first known location against excluded report locations.
 */
public class ActivityPhotoreportStart extends ActivityCity {
     /* BROADCAST RECEIVER FOR LOCATION SERVICE */

    /**
     * Broadcast receiver for location - when obtained, check it against excluded report locations
     * and stop listening for further updates
     */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Location location = intent.getParcelableExtra(LocationService.EXTRA_LOCATION);
            if (location == null) {
                return;
            }

            onUserLocationUpdated(location);
            ActivityBase.unregisterLocalReceiver(ActivityPhotoreportStart.this, mLocationReceiver);
        }
    };
   /**
    Setup activity content view
    @return boolean - false if the base content view could not be set
    */
    @Override
    public boolean setContentView(){
        if(!super.setContentView()){
            return false;
        }
        setContentView(R.layout.activity_photoreport_start);
        return true;
    }

    /**
    Prepare all texts on activity
    @return void;
    */
    @Override
    protected void prepareTexts(){
        super.prepareTexts();

        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.report_title_start, R.id.navigation_title);
        setTextToView(R.string.report_category_title_1, R.id.tvZmapujToReport);
        setTextToView(R.string.report_category_subtitle_1, R.id.tvZmapujToReportSubtitle);
        setTextToView(R.string.report_category_title_2, R.id.tvAnimalReport);
        setTextToView(R.string.report_category_subtitle_2, R.id.tvAnimalReportSubtitle);
        setTextToView(R.string.report_category_title_4, R.id.tvLostReport);
        setTextToView(R.string.report_category_subtitle_4, R.id.tvLostReportSubtitle);
        setTextToView(R.string.report_category_title_5, R.id.tvLikeReport);
        setTextToView(R.string.report_category_subtitle_5, R.id.tvLikeReportSubtitle);
        setTextToView(R.string.report_category_title_3, R.id.tvPoliceReport);
        setTextToView(R.string.report_category_subtitle_3, R.id.tvPoliceReportSubtitle);
    }

    /**
    Define required controls and connect with activity
    @param Bundle - savedInstanceState - connect older session data
    @param boolean - forceCreate - controls are set up only when this is true
    @return void
    */
    @Override
    protected void onCreate(Bundle savedInstanceState, boolean forceCreate){
        super.onCreate(savedInstanceState, forceCreate);

        if(!forceCreate){
            return;
        }
        
        registerViewClick(findViewById(R.id.navigation_left_item));

        ToolbarItem toolbarItemPhotoreport = getPhotoReportToolbarItem();
        if(toolbarItemPhotoreport != null){
            toolbarItemPhotoreport.setSelected(true);
        }

        registerViewClick(findViewById(R.id.zmapujtoLL));
        registerViewClick(findViewById(R.id.animalLL));
        registerViewClick(findViewById(R.id.likeLL));
        // The DE variant hides the lost and police categories and never registers clicks for them,
        // so those ids can't reach onClick.
        if(ApplicationMobileRadio.isDeApp()) {
            findViewById(R.id.lostsLL).setVisibility(View.GONE);
            findViewById(R.id.policeLL).setVisibility(View.GONE);
        }else{
            registerViewClick(findViewById(R.id.lostsLL));
            registerViewClick(findViewById(R.id.policeLL));
        }
        // A report is created each time the screen is set up, before any type is chosen. Choosing
        // a category later only assigns the type.
        ManagerPhotoReport.getInstance().createPhotoReport(this);

        // Location is requested only when a provider is enabled. The "PHOTO_REPORT_" prefix must
        // match in the registered actions and in getLocation, or the broadcasts won't reach this
        // receiver.
        if(LocationService.locationProviderEnabled(this)){
            registerLocalReciever(mLocationReceiver, LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_UPDATED"), LocationService.getBroadcastAction("PHOTO_REPORT_", "LOCATION_DISABLED"));
            LocationService.getLocation(getApplication(), null, "PHOTO_REPORT_");
        }

        // The "type" extra lets a caller skip the category choice. A missing extra, or a string
        // reportForType can't map, leaves the screen open as usual.
        if(getIntent() != null){
            String photoReportType = getIntent().getStringExtra("type");
            if(photoReportType != null){
                PhotoReport.PhotoReportType type = PhotoReport.PhotoReportType.reportForType(photoReportType);
                if(type != null){
                    showPhotoCapture(type);
                }
            }
        }
    }

    /**
    Resume activity
    @return void
    */
    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
    Pause activity process
    @return void
    */
    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
    Handle on click view listener
    @param View - view - view which was pressed
    @param int - viewId - Id of control which was pressed
    @return void
    */
    @Override
    protected void onClick(View view, int viewId){
        super.onClick(view, viewId);
        // type stays null for back and police. showPhotoCapture ignores null, so those cases never
        // open the capture screen.
        PhotoReport.PhotoReportType type = null;

        // Dispatches on view.getId(), not on the viewId parameter.
        switch (view.getId()){
            case R.id.navigation_left_item:
                finish();
                break;

            case R.id.zmapujtoLL:
                type = PhotoReport.PhotoReportType.zmapujto;
                break;

            case R.id.animalLL:
                type = PhotoReport.PhotoReportType.animal;
                break;

            case R.id.likeLL:
                type = PhotoReport.PhotoReportType.like;
                break;

            case R.id.lostsLL:
                type = PhotoReport.PhotoReportType.losts;
                break;

            case R.id.policeLL:
                startActivity(new Intent(this, ActivityPhotoreportPolice.class));
                break;
        }

        showPhotoCapture(type);
    }

    /**
     * Callback when user location is updated. Shows an alert when the location matches an excluded report location.
     * @param userLocation geographic user's location
     */
    private void onUserLocationUpdated(Location userLocation) {
        // Only the first location update reaches here, because the receiver unregisters after
        // handling it.
        ExcludedReportLocation excludedReport = ManagerPhotoReport.getInstance().checkExcludedMatchForLocation(userLocation);
        if (excludedReport != null) {
            excludedReport.showExcludedAlert(this);
        }
    }

    /**
     * Show photo capture activity
     */
    public static void showPhotoCapture(Context context) {

        // Callers pass the application context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required. CLEAR_TOP reuses an existing capture screen and
        // finishes activities above it.
        Intent intent = new Intent(context, ActivityTakePhoto.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Set the report type (creating the report if needed) and open the sub-category screen
     * for animal and lost reports, otherwise the photo capture
     */
    private void showPhotoCapture(PhotoReport.PhotoReportType type){
        if(type != null) {

            // Recreates the report with the application context if it was cleared since onCreate,
            // so the type assignment below never hits null.
            if (ManagerPhotoReport.getInstance().getPhotoReport() == null) {
                ManagerPhotoReport.getInstance().createPhotoReport(getApplication());
            }

            ManagerPhotoReport.getInstance().getPhotoReport().type = type;

            // Animal and lost reports first go through the sub-category screen. All other types go
            // straight to photo capture.
            if ((type != null) && (type == PhotoReport.PhotoReportType.animal || type == PhotoReport.PhotoReportType.losts)) {
                Intent intent = new Intent(getApplicationContext(), ActivityPhotoreportSubStart.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                showPhotoCapture();
            }
        }
    }

    /**
     * Show photo capture activity
     */
    private void showPhotoCapture() {
        showPhotoCapture(getApplicationContext());
    }
}
