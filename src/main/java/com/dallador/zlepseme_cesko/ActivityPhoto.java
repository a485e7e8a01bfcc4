/*
 * Base screen for a multi-step photo report flow. It wires a navigation bar and two image buttons
 * to click handling, and keeps an active step index that marks step views as activated. It loads
 * images chosen in the system photo picker, resizes them and hands them to the shared
 * ManagerPhotoReport instance, whose report it also reads for the next step. Each instance
 * registers a local close receiver in onCreate, so one close broadcast finishes every live screen
 * of the flow. Subclasses supply the layout through setContentView() and extend onNext() and
 * onGalleryImageAdded(), while static helpers start the flow and build success dialogs.
 */
package com.dallador.zlepseme_cesko;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.dialog.DialogReportSuccess;
import com.dallador.zlepseme_cesko.dialog.WarningDialog;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportStart;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.navigationBar.NavigationBarReport;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ActivityPhoto extends ActivityBase implements View.OnClickListener{
    private static final int IMAGE_SELECT_REQUEST_CODE = 500;
    /**
     * Bundle key read in onCreate to restore the active step, falling back to
     * getDefaultActiveStep() when the key is absent.
     */
    private static final String INSTANCE_ACTIVE_STEP = ActivityPhoto.class.getName()+".INSTANCE_ACTIVE_STEP";

    public static final String ACTION_IMAGE_UPLOAD = ActivityPhoto.class.getName()+".IMAGE_UPLOAD";
    public static final String ACTION_PHOTO_REPORT = ActivityPhoto.class.getName()+".PHOTO_REPORT";
    public static final String ACTION_PHOTO_REPORT_CLOSE = ActivityPhoto.class.getName()+".PHOTO_REPORT_CLOSE";
    /**
     * These extra keys are prefixed with ActivityDetail's class name, not this class's, so code
     * that sends or reads them must use the constants rather than rebuild the strings.
     */
    public static final String EXTRA_INFO_PHOTO_REPORT = ActivityDetail.class.getName()+".EXTRA_INFO_PHOTO_REPORT";
    public static final String EXTRA_INFO_PHOTO_REPORT_RESPONSE = ActivityDetail.class.getName()+".EXTRA_INFO_PHOTO_REPORT_RESPONSE";
    public static final String EXTRA_INFO_PHOTO_REPORT_OFFLINE_SAVED = ActivityDetail.class.getName()+".EXTRA_INFO_PHOTO_REPORT_OFFLINE_SAVED";

    /**
     * Step indicator views indexed by step number; setActiveStep activates entries up to the
     * active index and skips null entries.
     */
    private final List<View> mStepViewArray = new ArrayList<View>();

    private NavigationBarReport navigationBar = null;
    private ImageView mButtonLeft = null;
    private ImageView mButtonAction = null;
    private TextView mButtonNext = null;

    /**
     * Because this starts at 0 and the default step is 0, the first setActiveStep(0) in onCreate
     * returns at once without touching the step views.
     */
    private int mActiveStep = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hook that subclasses must fill with a layout holding navigation_bar, buttonLeft and
        // buttonAction; without it findViewById returns null and navigationBar.leftItem throws.
        setContentView();
        navigationBar = (NavigationBarReport) findViewById(R.id.navigation_bar);
        registerViewClick(navigationBar.leftItem);
        // Paired with the unregister call in onDestroy so the receiver does not outlive the
        // activity.
        registerLocalReciever(mCloseReceiver,ACTION_PHOTO_REPORT_CLOSE);

        View background = findViewById(R.id.background);
        mButtonLeft = (ImageView) findViewById(R.id.buttonLeft);
        registerViewClick(mButtonLeft);
        mButtonAction= (ImageView) findViewById(R.id.buttonAction);
        registerViewClick(mButtonAction);
        mButtonNext = navigationBar.rightItem;
        registerViewClick(mButtonNext);

        if(savedInstanceState == null){
            setActiveStep(getDefaultActiveStep());
        }else{
            int activeStep = savedInstanceState.getInt(INSTANCE_ACTIVE_STEP,getDefaultActiveStep());
            setActiveStep(activeStep);
        }
    }
    protected void setContentView(){
    }

    @Override
    protected void onDestroy() {
        // Drops view references and the button drawables before the receiver is unregistered.
        mStepViewArray.clear();
        if(mButtonAction!=null)
            mButtonAction.setImageDrawable(null);
        mButtonAction = null;
        if (mButtonNext!=null)
            mButtonNext.setBackground(null);
        mButtonNext = null;
        unregisterLocalReceiver(mCloseReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onClick(View view, int id) {
        super.onClick(view, id);
        // Clicks on buttonAction are registered in onCreate but have no case in this switch.
        switch (id){
            case R.id.buttonLeft:
                onClickLeftButton();
                break;
            case R.id.navigation_left_item:
                finish();
                break;
            case R.id.navigation_right_text_item:
                onNext();
                break;
        }
    }
    protected void onClickLeftButton(){
        onBackPressed();
    }
    /**
     * Returns the manager's current report, or null after showing an error toast, so overriding
     * subclasses must check the result of super.onNext().
     */
    protected PhotoReport onNext(){
        ManagerPhotoReport managerPhotoReport = ManagerPhotoReport.getInstance();
        PhotoReport photoReport = managerPhotoReport.getPhotoReport();
        if(photoReport==null)
           Toast.makeText(this,LocaleHelper.getString(R.string.photo_report_error), Toast.LENGTH_LONG).show();
        return photoReport;
    }
    /**
     * Only hides the progress HUD; an override that skips super leaves the HUD on screen.
     */
    protected void onGalleryImageAdded(BaseIssueFile baseIssueFile){
        ProgressHUD.dismiss();
    }
    protected final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /**
     * Created as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity is started.
     */
    ActivityResultLauncher<PickVisualMediaRequest> mPickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Callback is invoked after the user selects a media item or closes the
                // photo picker.
                if (uri != null) {
                    try {
                        // openInputStream throws FileNotFoundException when the URI cannot be
                        // opened, and the catch below then skips the image.
                        Bitmap originalBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                        // Passes 1000 by 1000 as the size limits to UtilRes.getResizedBitmap
                        // before the bitmap is stored.
                        Bitmap bitmap = UtilRes.getResizedBitmap(originalBitmap,1000,1000);
                        // Uses the application context so the manager's work is not tied to this
                        // activity. On success the callback reaches onGalleryImageAdded, and on
                        // error it only logs.
                        ManagerPhotoReport.getInstance().addImage(bitmap, ActivityPhoto.this.getApplicationContext(),new BaseIssueFile.Callback<Bitmap>() {
                            @Override
                            public Void onCall(BaseIssueFile issueFile, Bitmap response) {
                                onGalleryImageAdded(issueFile);
                                return null;
                            }

                            @Override
                            public void onError(BaseIssueFile issueFile, Throwable t) {
                                Log.w("PhotoReportImage","Failed to load image from file: " +t);
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("PhotoPicker", "No media selected");
                }
            });

    public void openGallery(){
        Util.openGallery(mPickMedia);
    }
    /**
     * Asks for confirmation only when there is work to lose. For example, a report with one file
     * or a chosen service opens the dialog, while a missing or empty report closes at once.
     * sendBroadcastSync runs every registered close receiver before returning, so finish() is
     * called on each open flow screen synchronously.
     */
    public void closePhotoReport(){
        PhotoReport photoReport = ManagerPhotoReport.getInstance().getPhotoReport();
        if (photoReport!=null&&(!photoReport.getListFile().isEmpty()||photoReport.getService()!=null))
            showCloseDialog();
        else
            LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(ACTION_PHOTO_REPORT_CLOSE));
    }
    public CloseDialog showCloseDialog(){
        CloseDialog dialog = new CloseDialog();
        // Not cancelable, so the user must pick a button to leave the dialog.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager());
        return dialog;
    }
    /**
     * Ignores a repeated step. With four step views and step 2, views 0 to 2 become activated and
     * view 3 is deactivated.
     */
    public void setActiveStep(int step) {
        if(mActiveStep==step)return;
        this.mActiveStep = step;
        for(int i=0 ; i<mStepViewArray.size() ; i++){
            View v = mStepViewArray.get(i);
            if(v!=null){
                v.setActivated(i<=step);
            }
        }
    }
    public int getDefaultActiveStep() {
        return 0;
    }
    public void setGalleryImage(Bitmap bitmap){
        // mButtonLeft stays null when the layout has no buttonLeft view.
        if(mButtonLeft==null)return;
        mButtonLeft.setImageBitmap(bitmap);
    }
    public void setButtonActionImageRes(int res){
        ImageView imageView = getButtonAction();
        // getButtonAction() returns null after onDestroy or when the layout lacks buttonAction.
        if(imageView!=null){
            imageView.setImageResource(res);
        }
    }
    public int getActiveStep() {
        return mActiveStep;
    }
    public ImageView getButtonAction() {
        return mButtonAction;
    }
    public ImageView getButtonLeft() {
        return mButtonLeft;
    }
    public TextView getButtonNext() {
        return mButtonNext;
    }

    /**
     * Confirmation dialog for leaving the report. The positive button broadcasts the close action
     * to every flow screen, while the negative button only does what WarningDialog does by
     * default.
     */
    public static class CloseDialog extends WarningDialog{
        public CloseDialog(){
            setTitle(LocaleHelper.getString(R.string.photo_report_dismmiss_title));
            setMessage(LocaleHelper.getString(R.string.photo_report_dismmiss_message));
            setPositiveButton(LocaleHelper.getString(R.string.dialog_positive));
            setNegativeButton(LocaleHelper.getString(R.string.dialog_negative));
        }

        @Override
        protected void onClickPositive(DialogInterface dialog) {
            super.onClickPositive(dialog);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcastSync(new Intent(ACTION_PHOTO_REPORT_CLOSE));
        }
    }
    /**
     * CLEAR_TOP reuses an existing start screen in the task. NEW_TASK is added for non-activity
     * contexts, which Android requires when starting an activity outside an activity.
     */
    public static void startPhotoReport(Context context,Bundle extras){
        if(context==null)return;
        Intent intent = new Intent(context,ActivityPhotoreportStart.class).replaceExtras(extras).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(!(context instanceof Activity))
            intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * When the app is already rated, the dialog shows a plain done title and close button with no
     * message. Otherwise it shows the review title, message and store button.
     */
    public static DialogReportSuccess createPhotoReportSuccessRegistered(){
        boolean isAlreadyRated = DialogReportSuccess.alreadyRated();
        DialogReportSuccess dialog = new DialogReportSuccess();
        dialog.setImageRes(R.drawable.photoreport_review_image)
                .setTitle(LocaleHelper.getString(isAlreadyRated?R.string.report_done_dialog_title:R.string.review_app_title))
                .setButtonPositiveText(LocaleHelper.getString(isAlreadyRated?R.string.report_done_dialog_close:R.string.review_app_store));
        if(!isAlreadyRated)
            dialog.setMessage(LocaleHelper.getString(R.string.review_app_message));
        return dialog;
    }
    public static DialogReportSuccess createPhotoReportSuccess(){
        // Delegates unchanged, so both entry points show the same dialog.
        return createPhotoReportSuccessRegistered();
    }
    public static DialogReportSuccess createCommentSuccess(){
        // Comment confirmation with fixed texts, independent of the rating state.
        DialogReportSuccess dialog = new DialogReportSuccess();
        dialog.setImageRes(R.drawable.photoreport_review_image)
                .setTitle(LocaleHelper.getString(R.string.report_done_comment_dialog_title))
                .setMessage(LocaleHelper.getString(R.string.report_done_dialog_message))
                .setButtonPositiveText(LocaleHelper.getString(R.string.report_done_dialog_close));
        return dialog;
    }
}
