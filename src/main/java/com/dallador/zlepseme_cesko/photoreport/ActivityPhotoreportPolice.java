/*
 * Shows a screen with two phone lines the user can call. Each call button first asks for the
 * CALL_PHONE permission through Util.requestPermissions. Once it is granted, a confirmation dialog
 * shows the number, and its positive button starts an ACTION_CALL intent. Controls are wired in
 * onCreate only when forceCreate is true, texts are filled in prepareTexts, and the back item in
 * the navigation bar finishes the activity.
 */
package com.dallador.zlepseme_cesko.photoreport;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.gun0912.tedpermission.PermissionListener;
import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;

public class ActivityPhotoreportPolice extends ActivityCity {
   /**
    Setup activity content view
    @return boolean - false if the base content view could not be set
    */
    @Override
    public boolean setContentView(){
        // The base layout setup must succeed first; if it returns false, the police layout is
        // never inflated and the failure is passed up.
        if(!super.setContentView()){
            return false;
        }
        // This is the layout-resource overload, not the no-arg method above, so it does not
        // recurse.
        setContentView(R.layout.activity_photoreport_police);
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

        // With forceCreate false the base class still runs, but no clicks are registered, so the
        // back and call buttons stay inert.
        if(!forceCreate){
            return;
        }
        
        // registerViewClick routes taps on these views to onClick below, which receives the view's
        // id.
        registerViewClick(findViewById(R.id.navigation_left_item));
        registerViewClick(findViewById(R.id.call_button));
        registerViewClick(findViewById(R.id.call_button_1));
    }
    
    /**
    Prepare all texts on activity
    @return void;
    */
    @Override
    protected void prepareTexts(){
        super.prepareTexts();
        
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.report_category_title_3, R.id.navigation_title);

        setTextToView(R.string.call_police_title, R.id.tvPoliceTitle);
        setTextToView(R.string.call_police_info, R.id.tvPoliceSubtitle);
        setTextToView(R.string.call_police_line_1, R.id.tvPoliceCall);
        setTextToView(R.string.call_police_line_2, R.id.first_button_police);

        setTextToView(R.string.call_dispetch_line_1, R.id.tvDispatcherCall);
        setTextToView(R.string.call_dispetch_line_2, R.id.second_button_dispetch);
    }

    /**
    Handle on click view listener
    @param View - view - view which was pressed
    @param int - viewId - Id of control which was pressed
    @return void
    */
    @Override
    protected void onClick(View view, final int viewId){
        // Base click handling runs first for every view; this switch then acts only on the three
        // ids registered in onCreate.
        super.onClick(view, viewId);
        switch (viewId){

            /* NAVIGATION BAR */
            case R.id.navigation_left_item:
                finish();
                break;

            case R.id.call_button:
            case R.id.call_button_1:
                // call_button_1 dials "158" and call_button dials the other number. The value is
                // final so the permission listener and the dialog's button listener can both
                // capture it.
                final String phoneNumber = viewId == R.id.call_button_1 ? "158" : "+420600000000";
                // The dialog is built only inside onPermissionGranted, so no call can be started
                // until CALL_PHONE is granted; that permission is the last argument.
                Util.requestPermissions(this, null, new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPhotoreportPolice.this)
                                .setMessage(phoneNumber);
                        builder.setPositiveButton("Zavolat", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed before the call activity starts, so it
                                // is not left open behind it.
                                dialog.dismiss();
                                // ACTION_CALL places the call directly rather than opening the
                                // dialer, which is why CALL_PHONE is needed; for call_button_1 the
                                // URI is "tel:158".
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                                startActivity(callIntent);
                            }
                        });
                        // The cancel label comes from LocaleHelper, while the call label above is
                        // a fixed literal.
                        builder.setNegativeButton(LocaleHelper.getString(R.string.dialog_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }

                    // Denial is handled by an empty body, so the tap then has no visible result.
                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                    }
                }, Manifest.permission.CALL_PHONE);
                break;
        }
    }
}
