/*
 * Lets the user pick a sub-category for the animal or lost report currently held by
 * ManagerPhotoReport, then opens photo capture. onCreate picks the title, labels and icons from
 * that report's type and hides the fourth button. A tap stores a sub-category key in the static
 * ATTRIBUTE_TO_SELECT, and for lost-type choices sets the static
 * ActivityTakePhoto.OPEN_GALLERY_ON_CREATE to true, before calling
 * ActivityPhotoreportStart.showPhotoCapture. Both statics are shared state, so this screen resets
 * them to null on create, resume and destroy; a value set by a tap is cleared again once the user
 * comes back here.
 */
package com.dallador.zlepseme_cesko.photoreport;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.ActivityTakePhoto;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

public class ActivityPhotoreportSubStart extends ActivityCity {
    /**
     * Public and static, so the chosen key outlives this activity instance; null means no
     * sub-category was picked. onClick sets "lost", "stolen_car", "stolen_bicycle", "abuse" or
     * "death".
     */
    public static String ATTRIBUTE_TO_SELECT = null;
   /**
    Setup activity content view
    @return boolean - false if the base content view could not be set
    */
    @Override
    public boolean setContentView(){
        // On base failure the sub-start layout is never inflated and false is passed up.
        if(!super.setContentView()){
            return false;
        }
        setContentView(R.layout.activity_photoreport_sub_start);
        return true;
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

        // Without forceCreate, no texts are adjusted, no clicks are registered and the statics
        // keep their current values.
        if(!forceCreate){
            return;
        }

        // With no current report, the layout keeps its default title, labels and icons, and the
        // fourth button stays visible.
        if(ManagerPhotoReport.getInstance().getPhotoReport() != null){
            // Only the animal type gets the animal set; every other type falls to the lost set
            // below.
            if(ManagerPhotoReport.getInstance().getPhotoReport().type == PhotoReport.PhotoReportType.animal){
                ((TextView)findViewById(R.id.first_button_tv)).setText(LocaleHelper.getString(R.string.report_sub_start_button_animal_2_subtitle));
                ((TextView)findViewById(R.id.second_button_tv)).setText(LocaleHelper.getString(R.string.report_sub_start_button_animal_3_subtitle));
                ((TextView)findViewById(R.id.third_button_tv)).setText(LocaleHelper.getString(R.string.report_sub_start_button_animal_4_subtitle));
                ((TextView)findViewById(R.id.navigation_title)).setText(LocaleHelper.getString(R.string.report_category_title_2));

                // The third button gets the same background in both branches.
                findViewById(R.id.third_button).setBackground(getResources().getDrawable(R.drawable.round_bg_color_f12c47));

                ((ImageView)findViewById(R.id.first_button_iv)).setImageResource(R.drawable.report_category_icon_2);
                ((ImageView)findViewById(R.id.second_button_iv)).setImageResource(R.drawable.report_category_icon_2);
                ((ImageView)findViewById(R.id.third_button_iv)).setImageResource(R.drawable.report_category_icon_2);
            }else{
                ((TextView)findViewById(R.id.first_button_tv)).setText(LocaleHelper.getString(R.string.report_sub_start_button_losts_2_subtitle));
                ((TextView)findViewById(R.id.second_button_tv)).setText(LocaleHelper.getString(R.string.report_sub_start_button_losts_3_subtitle));
                ((TextView)findViewById(R.id.third_button_tv)).setText(LocaleHelper.getString(R.string.report_sub_start_button_losts_4_subtitle));
                findViewById(R.id.third_button).setBackground(getResources().getDrawable(R.drawable.round_bg_color_f12c47));
                findViewById(R.id.fourth_button).setBackground(getResources().getDrawable(R.drawable.round_bg_color_f12c47));
                ((TextView)findViewById(R.id.navigation_title)).setText(LocaleHelper.getString(R.string.report_category_title_4));

                ((ImageView)findViewById(R.id.first_button_iv)).setImageResource(R.drawable.report_category_icon_4);
                ((ImageView)findViewById(R.id.second_button_iv)).setImageResource(R.drawable.report_category_icon_stolen_car);
                ((ImageView)findViewById(R.id.third_button_iv)).setImageResource(R.drawable.report_category_icon_stolen_bike);
            }

            // Runs for both types, so whenever a report exists only three choices are shown.
            findViewById(R.id.fourth_button).setVisibility(View.GONE);
        }

        // Only the back item and the first three buttons are registered for clicks.
        registerViewClick(findViewById(R.id.navigation_left_item));
        registerViewClick(findViewById(R.id.first_button));
        registerViewClick(findViewById(R.id.second_button));
        registerViewClick(findViewById(R.id.third_button));

        // Clears any choice left over from an earlier visit before the user picks again.
        ATTRIBUTE_TO_SELECT = null;
        ActivityTakePhoto.OPEN_GALLERY_ON_CREATE = null;
        
    }
    
    /**
    Prepare all texts on activity
    @return void;
    */
    @Override
    protected void prepareTexts(){
        super.prepareTexts();

        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.report_sub_start_button_title, R.id.tvFirstButtonTitle);
        setTextToView(R.string.report_sub_start_button_title, R.id.tvSecondButtonTitle);
        setTextToView(R.string.report_sub_start_button_title, R.id.tvThirdButtonTitle);
        // All four button titles use the same string; only the subtitles and icons differ by type.
        setTextToView(R.string.report_sub_start_button_title, R.id.tvFourthButtonTitle);

    }

    @Override
    protected void onResume(){
        super.onResume();
        // onResume also runs when the user returns from the capture screen, so the statics are
        // cleared every time this screen is shown again.
        ATTRIBUTE_TO_SELECT = null;
        ActivityTakePhoto.OPEN_GALLERY_ON_CREATE = null;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Destroying the screen clears both statics, so a stale choice cannot reach a later
        // capture started from elsewhere.
        ATTRIBUTE_TO_SELECT = null;
        ActivityTakePhoto.OPEN_GALLERY_ON_CREATE = null;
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
        switch (viewId){

            /* NAVIGATION BAR */
            case R.id.navigation_left_item:
                finish();
                break;

            case R.id.first_button:
                // The first button sets "lost" and the gallery flag regardless of the report type.
                ATTRIBUTE_TO_SELECT = "lost";
                ActivityTakePhoto.OPEN_GALLERY_ON_CREATE = true;
                // The static helper starts ActivityTakePhoto with CLEAR_TOP and NEW_TASK flags,
                // which is why the application context can be used here.
                ActivityPhotoreportStart.showPhotoCapture(getApplicationContext());
                break;
            case R.id.second_button:
                // For a losts report this yields "stolen_car" with the gallery flag true. For an
                // animal report, or with no report, it yields "abuse" and the flag stays null as
                // reset on resume.
                if(ManagerPhotoReport.getInstance().getPhotoReport() != null && ManagerPhotoReport.getInstance().getPhotoReport().type == PhotoReport.PhotoReportType.losts) {
                    ATTRIBUTE_TO_SELECT = "stolen_car";
                    ActivityTakePhoto.OPEN_GALLERY_ON_CREATE = true;
                }else{
                    ATTRIBUTE_TO_SELECT = "abuse";
                }
                ActivityPhotoreportStart.showPhotoCapture(getApplicationContext());
                break;
            case R.id.third_button:
                // For a losts report this yields "stolen_bicycle" with the gallery flag true;
                // otherwise it yields "death" with the flag untouched.
                if(ManagerPhotoReport.getInstance().getPhotoReport() != null && ManagerPhotoReport.getInstance().getPhotoReport().type == PhotoReport.PhotoReportType.losts) {
                    ATTRIBUTE_TO_SELECT = "stolen_bicycle";
                    ActivityTakePhoto.OPEN_GALLERY_ON_CREATE = true;
                }else{
                    ATTRIBUTE_TO_SELECT = "death";
                }
                ActivityPhotoreportStart.showPhotoCapture(getApplicationContext());
                break;
            case R.id.fourth_button:
                // Same mapping as the third button: "stolen_bicycle" with the gallery flag for
                // losts, otherwise "death".
                if(ManagerPhotoReport.getInstance().getPhotoReport() != null && ManagerPhotoReport.getInstance().getPhotoReport().type == PhotoReport.PhotoReportType.losts) {
                    ATTRIBUTE_TO_SELECT = "stolen_bicycle";
                    ActivityTakePhoto.OPEN_GALLERY_ON_CREATE = true;
                }else{
                    ATTRIBUTE_TO_SELECT = "death";
                }
                ActivityPhotoreportStart.showPhotoCapture(getApplicationContext());
                break;
        }
    }
}
