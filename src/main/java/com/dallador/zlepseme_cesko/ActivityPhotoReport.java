/*
 * A report step screen. It lists report groups, with a selected group followed by its services,
 * and before moving on it checks that the report has images and a chosen service. In onCreate the
 * group list comes from ManagerPhotoReport in one of three ways: the list the manager already
 * holds, an offline load when there is no connection, or a network load behind a progress HUD.
 * Finished loads reported to mManagerListener rebuild the list through setCategoryArray. The
 * listener and the add-image receiver are registered in onCreate and removed in onDestroy, and the
 * add-image dialog answers this activity through local broadcasts.
 */
package com.dallador.zlepseme_cesko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Space;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.dallador.zlepseme_cesko.dialog.WarningDialog;
import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.photo.Category;
import com.dallador.zlepseme_cesko.photo.Group;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;
import com.dallador.zlepseme_cesko.view.navigationBar.NavigationBarReport;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityPhotoReport extends ActivityPhoto implements ObservableScrollViewCallbacks {

    /**
     * Both action strings are prefixed with ActivityPhoto's class name. AddImageDialog sends them
     * and mAddImageDialogReceiver matches them, so both sides must use these constants.
     */
    public static final String ACTION_ADD_IMAGE = ActivityPhoto.class.getName() + ".ADD_IMAGE";
    public static final String ACTION_ADD_GALLERY_IMAGE = ActivityPhoto.class.getName() + ".ADD_GALLERY_IMAGE";

    private ObservableListView mListView = null;
    private PhotoReport mPhotoReport = null;
    private AdapterList mCategoryAdapter = null;
    private AdapterList mImageAdapter = null;


    /**
     * Receives results of category loads from ManagerPhotoReport in two ways: as a registered
     * manager listener, and, when offline, through the callback built in onCreate. Each result
     * runs the base handling first and then onFinish.
     */
    private ManagerBase.Listener mManagerListener = new ManagerBase.Listener() {

        @Override
        public void onResponse(Call call, Response response) {
            super.onResponse(call, response);

            onFinish(call);
        }

        @Override
        public void onFailure(Call call, Throwable t) {
            super.onFailure(call, t);

            onFinish(call);
        }

        // Calls whose encoded URL path contains "services", and the offline load from the cache
        // (no call), rebuild the list; other calls reported to this listener leave it unchanged.
        protected void onFinish(Call call) {
            if (call == null) {
                setCategoryArray(ManagerPhotoReport.getInstance().getGroupArray());
            } else {
                Request request = call.request();
                if (request != null && request.url().encodedPath().contains("services")) {
                    setCategoryArray(ManagerPhotoReport.getInstance().getGroupArray());
                }
            }
        }
    };

    /**
     * Registered in onCreate for both actions and unregistered in onDestroy. The camera choice
     * (ACTION_ADD_IMAGE) finishes this activity and the gallery choice opens the gallery; a null
     * intent or any other action is ignored.
     */
    private final BroadcastReceiver mAddImageDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if (ACTION_ADD_IMAGE.equals(action)) {
                finish();
            }
            else if (ACTION_ADD_GALLERY_IMAGE.equals(action)) {
                openGallery();
            }
        }
    };

    /**
     * The list has a header view, and parent.getItemAtPosition maps positions past it, so a header
     * tap yields no Category and is ignored. Category rows get the adapter so that their click can
     * change the list contents. Nothing happens before the adapter exists.
     */
    private AdapterView.OnItemClickListener mCategoryClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mCategoryAdapter == null) return;

            Object obj = parent.getItemAtPosition(position);
            if (obj != null && obj instanceof Category) {
                ((Category) obj).onItemClick(view, position, mCategoryAdapter);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerLocalReciever(mAddImageDialogReceiver, ACTION_ADD_IMAGE, ACTION_ADD_GALLERY_IMAGE);

        // initialize UI objects
        mListView = (ObservableListView) findViewById(R.id.list);
        NavigationBarReport bar = (NavigationBarReport) findViewById(R.id.navigation_bar);
        // The title shows step 2 of the report's step text. Both texts are skipped when no report
        // is in progress or the layout has no navigation bar.
        if (ManagerPhotoReport.getInstance().getPhotoReport() != null && bar != null) {
            bar.title.setText(ManagerPhotoReport.getInstance().getPhotoReport().stepsString(2));
            bar.description.setText(LocaleHelper.getString(R.string.report_title_2));
        }

        if (mListView != null) {
            // fix observable scroll
            final Space s = new Space(this);
            // The header is 0 dp high, so it takes no space, but every data row sits at position 1
            // or later.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, UtilRes.dpToPxInt(0, null));
            s.setLayoutParams(params);
            mListView.addHeaderView(s);
            mListView.setScrollViewCallbacks(this);

            mListView.setOnItemClickListener(mCategoryClickListener);
        }


        ManagerPhotoReport manager = ManagerPhotoReport.getInstance();
        List<Group> list = manager.getGroupArray();
        // Only a missing group list starts a load; an existing list, even an empty one, is shown
        // at once.
        if (list == null) {
            if (!UtilNet.isConnected(ApplicationMobileRadio.appContext)) {
                manager.addListener(mManagerListener);
                // The isLoading check keeps a second load from starting while one is running. The
                // offline load uses a Location with provider "offline" and forwards its result to
                // mManagerListener.
                if (!manager.isLoading()) {
                    manager.loadCategoryArray(
                            new Location("offline"),
                            new Callback<JSONObject>() {
                                @Override
                                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                                    ActivityPhotoReport.this.mManagerListener.onResponse(call, response);
                                }

                                @Override
                                public void onFailure(Call<JSONObject> call, Throwable t) {
                                    ActivityPhotoReport.this.mManagerListener.onFailure(call, t);
                                }
                            });
                }
            }
            else {
                // Online, the listener is registered and the HUD shown on every creation, so a
                // recreated activity still receives a load that is already running.
                manager.addListener(mManagerListener);
                // The HUD is dismissed by setCategoryArray when the list arrives, or by onDestroy.
                ProgressHUD.show(this, LocaleHelper.getString(R.string.photo_report_loading_categories));
                if (!manager.isLoading()) {
                    manager.loadCategoryArray(this, null);
                }
            }
        }
        else setCategoryArray(list);


        Util.showView(getButtonAction(), false);
    }

    @Override
    protected void onDestroy() {
        unregisterLocalReceiver(mAddImageDialogReceiver);

        // Removing the listener stops the manager from calling into this destroyed activity. The
        // HUD is dismissed in case no load finished.
        ManagerPhotoReport.getInstance().removeListener(mManagerListener);
        ProgressHUD.dismiss();
        super.onDestroy();
    }

    @Override
    protected PhotoReport onNext() {
        PhotoReport photoReport = super.onNext();
        if (photoReport == null) return null;

        if (photoReport.getListFile().isEmpty()) {
            Toast.makeText(this, LocaleHelper.getString(R.string.photo_report_error_images), Toast.LENGTH_LONG).show();
            return null;
        }

        if (photoReport.getService() == null) {
            Toast.makeText(this, LocaleHelper.getString(R.string.photo_report_error_service), Toast.LENGTH_LONG).show();
            return null;
        }

        startActivity(new Intent(this, ActivityPhotoReportFill.class));
        return photoReport;
    }


    @Override
    protected void setContentView() {
        super.setContentView();

        setContentView(R.layout.activity_photo_report);
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.navigation_next, R.id.navigation_right_text_item);
    }

    @Override
    protected void onClick(View v, int id) {
        super.onClick(v, id);

        // Tapping the report image opens AddImageDialog, whose buttons answer through local
        // broadcasts to mAddImageDialogReceiver.
        if (id == R.id.reportImage) {
            new AddImageDialog()
                    .setTitle("R.string.photo_report_add_image_dialog_title")
                    .setMessage("R.string.photo_report_add_image_dialog_message")
                    .setPositiveButton("R.string.photo_report_add_image_dialog_gallery")
                    .setNegativeButton("R.string.photo_report_add_image_dialog_camera")
                    .show(getSupportFragmentManager());
        }
    }


    @Override
    public int getDefaultActiveStep() {
        return 1;
    }


    public PhotoReport getPhotoReport() {
        return mPhotoReport;
    }


    /**
     * Rebuilds the list rows from the groups and dismisses the HUD, since every load path ends
     * here. Null groups, project-type groups and the three listed codes are left out. A selected
     * group is followed by its services, so groups A (selected, services s1, s2) and B give rows
     * A, s1, s2, B. A null list gives a null item list. The adapter is created once, only if the
     * list view exists, and later calls replace its items; the return value is null while no
     * adapter exists.
     */
    protected AdapterList setCategoryArray(List<? extends Group> list) {
        ProgressHUD.dismiss();

        List<AdapterList.Item> itemList = null;
        if (list != null) {
            itemList = new ArrayList<>();
            for (Group group : list) {
                if (group != null && !group.isProjectType() && !group.code.equals("pochvalTo") && !group.code.equals("ztratyNalezy") && !group.code.equals("zvireciDetektiv")) {
                    itemList.add(group);

                    if (group.isSelected()) itemList.addAll(group.getServiceArray());
                }
            }
        }

        if (mCategoryAdapter == null) {
            if (mListView != null) {
                mCategoryAdapter = new AdapterList(itemList);
                mListView.setAdapter(mCategoryAdapter);
            }
        }
        else mCategoryAdapter.setItemArray(itemList);

        return mCategoryAdapter;
    }


    /*
        Observable Scrollview

     */
    @Override
    public void onScrollChanged(int i, boolean b, boolean b1) {

    }

    /**
     * These callbacks, together with onScrollChanged, are required by
     * ObservableScrollViewCallbacks and are called by the list set up in onCreate; all three do
     * nothing.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Dialog whose gallery (positive) and camera (negative) buttons each send a local broadcast.
     * sendBroadcastSync runs the matching receiver before returning, so the activity's receiver
     * registered in onCreate must still be registered.
     */
    public static class AddImageDialog extends WarningDialog {

        @Override
        protected void onClickPositive(DialogInterface dialog) {
            super.onClickPositive(dialog);

            LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(new Intent(ACTION_ADD_GALLERY_IMAGE));
        }

        @Override
        protected void onClickNegative(DialogInterface dialog) {
            super.onClickNegative(dialog);

            LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(new Intent(ACTION_ADD_IMAGE));
        }
    };
}
