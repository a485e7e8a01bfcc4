/*
 * Runs the screen where the user composes and sends an issue report for one city. The issue being
 * edited and the category list live in the ReportManager singleton, and ReportAdapter renders them
 * as rows. The adapter's listener opens the camera screen, the gallery picker or the map screen.
 * Their results return through onActivityResult or mPickMedia, which update the shared issue and
 * refresh the affected row. startReport must store the city in static fields before launch,
 * because onCreate reads them. sendReport checks the issue in a fixed order, then submits it
 * through ReportApiManager and returns the new issue id to the caller.
 */
package com.dallador.zlepseme_cesko.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryItem;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.CreateIssue;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.detail.TimelineLayoutManager;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.photo.ExcludedReportLocation;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityReport extends ActivityCity {

    /**
     * Boolean extra that the camera screen returns; when true, the photo row at adapter position 2
     * is redrawn.
     */
    public static final String ADDED_NEW_PHOTO = "ADDED_NEW_PHOTO";
    public static final int REQUEST_CODE_PHOTOS_FROM_CAMERA = 10;

    /**
     * Extra keys for the coordinates that ActivityReportMap returns under
     * REQUEST_CODE_LOCATION_FROM_MAP.
     */
    static final String REPORT_LOCATION_LATITUDE = "REPORT_LOCATION_LATITUDE";
    static final String REPORT_LOCATION_LONGITUDE = "REPORT_LOCATION_LONGITUDE";
    static final int REQUEST_CODE_LOCATION_FROM_MAP = 20;

    /**
     * Request code the launching activity receives back, together with NEW_ISSUE_ID, when the
     * report is sent.
     */
    public static final int REQUEST_CODE_REPORT_SUCCESSFUL_SEND = 100;
    public static final String NEW_ISSUE_ID = "NEW_ISSUE_ID";

    /**
     * Static so startReport can set them before the activity exists; they are also saved in the
     * instance state, so they can be restored after the process is recreated.
     */
    private static Integer mCityAccountId;
    private static String mCityTitle;
    private final String CITY_ACCOUNT_ID = "CITY_ACCOUNT_ID";
    private final String CITY_TITLE = "CITY_TITLE";
    /**
     * Counts created instances; mReportInstance keeps this instance's number so onDestroy can tell
     * whether it is the newest one. Example: A gets 1 and then B gets 2; destroying A compares 1
     * with 2 and leaves the statics for B.
     */
    private static int sLastCreatedReport;
    private int mReportInstance;
    private List<BaseIssueCategory> dataSource = new ArrayList<>();
    private ReportAdapter mAdapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean needStartService) {
        super.onCreate(savedInstanceState, needStartService);
        // Numbered before the needStartService check, so every instance is counted even when the
        // rest of setup is skipped.
        mReportInstance = ++sLastCreatedReport;
        if (!needStartService) {
            return;
        }

        // Restoring from the bundle refills the statics when they were lost with the process.
        if (savedInstanceState != null) {
            mCityTitle = savedInstanceState.getString(CITY_TITLE);
            mCityAccountId = savedInstanceState.getInt(CITY_ACCOUNT_ID);
        }

        if (mCityTitle != null) {
            TextView tvTitle = findViewById(R.id.navigation_title);
            tvTitle.setText(String.format(LocaleHelper.getString(R.string.report_city_title), mCityTitle));
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new TimelineLayoutManager(this, RecyclerView.VERTICAL, false));

        // The adapter works directly on the shared issue object, so edits made in its rows are
        // seen by sendReport and by the other report screens.
        mAdapter = new ReportAdapter(this, ReportManager.getInstance().issue, new ReportAdapter.ReportAdapterListener() {
            @Override
            public void selectedNewService() {
                findViewById(R.id.navigation_right_text_item).setVisibility(View.VISIBLE);
            }

            @Override
            public void mapClick() {
                Intent intent = new Intent(ActivityReport.this, ActivityReportMap.class);
                startActivityForResult(intent, REQUEST_CODE_LOCATION_FROM_MAP);
            }

            @Override
            public void toggledBack() {
                finish();
            }

            @Override
            public void toggledSend() {
                sendReport();
            }

            @Override
            public void photoDocumentationFileToggled(int pPosition) {
                // Removes the file from the shared issue and redraws only row 2, the photo
                // section.
                ReportManager.getInstance().issue.deleteFile(pPosition);
                mAdapter.notifyItemChanged(2);
            }

            @Override
            public void photoDocumentationIconClick() {

                // For this account id the chooser dialog is skipped and the camera screen opens
                // directly, passing false as the extra argument.
                if (mCityAccountId == 37318) {
                    ActivityReportTakePhoto.show(ActivityReport.this, ReportManager.getInstance().issue, false);
                } else {

                    final CharSequence[] items = {
                            LocaleHelper.getString(R.string.report_photodocumentation_dialog_take_photo),
                            LocaleHelper.getString(R.string.report_photodocumentation_dialog_choose_from_galery),
                            LocaleHelper.getString(R.string.photo_report_gallery_cancel)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReport.this);
                    builder.setTitle(LocaleHelper.getString(R.string.photo_report_gallery_title));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Index 0 opens the camera and index 1 opens the system media picker;
                            // index 2, cancel, only dismisses the dialog.
                            if (item == 0) {
                                ActivityReportTakePhoto.show(ActivityReport.this, ReportManager.getInstance().issue);
                            } else if (item == 1) {
                                Util.openGallery(mPickMedia);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
        recyclerView.setAdapter(mAdapter);
        // A map row that is recycled gets its map cleared, so it does not keep showing the old map
        // when it is reused.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder instanceof MapViewHolder) {
                    ((MapViewHolder) holder).clearMap();
                }
            }
        });

        registerViewClick(findViewById(R.id.navigation_left_item));
        registerViewClick(findViewById(R.id.navigation_right_text_item));

        // The send button stays invisible until the issue has a category; selectedNewService shows
        // it once the user picks one.
        findViewById(R.id.navigation_right_text_item).setVisibility(ReportManager.getInstance().issue == null
                || ReportManager.getInstance().issue.issueCategory == null ? View.INVISIBLE : View.VISIBLE);

        // Holds the manager's own list, not a copy; reloadedData then fills the adapter with the
        // categories.
        dataSource = ReportManager.getInstance().category;
        mAdapter.reloadedData(dataSource);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(CITY_TITLE, mCityTitle);
        outState.putInt(CITY_ACCOUNT_ID, mCityAccountId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result without an intent is ignored, including a cancelled camera or map screen that
        // returned no data.
        if(data==null){
            return;
        }
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PHOTOS_FROM_CAMERA) {
            boolean isAddedNewPhoto = data.getBooleanExtra(ADDED_NEW_PHOTO, false);
            if (isAddedNewPhoto) {
                mAdapter.notifyItemChanged(2);
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOCATION_FROM_MAP) {
            // -1 marks a missing extra; the location is stored only when both coordinates differ
            // from it.
            double latitude = data.getDoubleExtra(REPORT_LOCATION_LATITUDE, -1);
            double longitude = data.getDoubleExtra(REPORT_LOCATION_LONGITUDE, -1);

            if (latitude != -1 && longitude != -1) {
                ReportManager.getInstance().issue.setLocation(latitude, longitude);

                // the location item moves up by one when the photo section is disabled
                int position = ((IssueCategoryItem) ReportManager.getInstance().issue.issueCategory).fileRequirement.isDisable() ? 2 : 3;
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public boolean setContentView() {
        // The layout must be set here, before super runs, because onCreate looks up views in it.
        setContentView(R.layout.activity_report);
        return super.setContentView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map row's location updates end with the screen.
        for (int i = 0; recyclerView != null && i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof MapViewHolder) {
                ((MapViewHolder) holder).removeLocationUpdates();
            }
        }
        // The statics are cleared here by the most recently created instance, so every new report
        // needs startReport to supply the city again.
        ReportManager.getInstance().resetCategoriesSubStep();
        if (mReportInstance == sLastCreatedReport) {
            mCityAccountId = null;
            mCityTitle = null;
        }
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        // Button labels are reapplied here rather than in onCreate, so they follow the current
        // locale strings.
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.photo_btn_send, R.id.navigation_right_text_item);
    }

    // Click Listener
    @Override
    protected void onClick(View pView, int pId) {
        super.onClick(pView, pId);

        // The header buttons behave the same as the adapter's toggledBack and toggledSend
        // callbacks: one finishes the screen, the other calls sendReport.
        if (pView.getId() == R.id.navigation_left_item) {
            finish();
        } else if (pView.getId() == R.id.navigation_right_text_item) {
            sendReport();
        }
    }

    private void sendReport() {
        if (mAdapter != null) {
            // Clears any earlier location warning before the checks run; the location check below
            // may show it again.
            mAdapter.locationShowWarning(false);
        }

        // An excluded location is checked first and stops the send, before any required field is
        // checked.
        ExcludedReportLocation excluded = ReportManager.getInstance().checkExcludedMatchForLocation(ReportManager.getInstance().issue.getLocation());
        if (excluded != null) {

            excluded.showExcludedAlert(this);
            return;
        }

        // Continues only when the shared issue is a CreateIssue with an IssueCategoryItem
        // category, because both casts below depend on that.
        if (!(ReportManager.getInstance().issue instanceof CreateIssue)
                || !(ReportManager.getInstance().issue.issueCategory instanceof IssueCategoryItem)) {
            return;
        }

        IssueCategoryItem itemType = (IssueCategoryItem) ReportManager.getInstance().issue.issueCategory;
        CreateIssue item = (CreateIssue) ReportManager.getInstance().issue;

        // have to fill description
        if (mAdapter.isContainDescription()) {
            recyclerView.smoothScrollToPosition(1);
        }
        // check nessesary files
        else if (itemType.fileRequirement != null && itemType.fileRequirement.isRequired() && item.getListFile().isEmpty()) {
            mAdapter.photodocumentationShowWarning();

            recyclerView.smoothScrollToPosition(2);
        }
        // check required location
        else if (itemType.locationRequirement != null && itemType.locationRequirement.isRequired() && item.getLocation() == null) {
            mAdapter.locationShowWarning(true);

            recyclerView.smoothScrollToPosition(3);
        } else if (!ReportManager.getInstance().issue.allFilesUploaded(this)) {
        } else if (ManagerUser.getInstance().user == null || ManagerUser.getInstance().user.getCmId() == -1 || ManagerUser.getInstance().user.getSignature() == null) {
        } else {

            // The progress HUD stays up until one of the callbacks below dismisses it.
            ProgressHUD.show(this, LocaleHelper.getString(R.string.photo_report_sending));
            ReportApiManager.getInstance().sendReport(
                    item.description,
                    ManagerUser.getInstance().user.getSignature(),
                    mCityAccountId,
                    ManagerUser.getInstance().user.getCmId(),
                    item.isAnonymous,
                    item.getLocationLatitude(),
                    item.getLocationLongitude(),
                    item.issueCategory.id,
                    (ArrayList) item.getListFile(),
                    new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // Reads the id from data.createIssue.id. For example, a body of
                            // {"data":{"createIssue":{"id":42}}} yields 42. Any missing level
                            // leaves the id null.
                            Integer idIssue = null;
                            if (response.body() != null) {
                                try {
                                    JSONObject base = new JSONObject(response.body().toString());
                                    JSONObject data = UtilJson.getJSONObject(base, "data");
                                    if (data != null) {
                                        JSONObject issue = UtilJson.getJSONObject(data, "createIssue");
                                        if (issue != null) {
                                            idIssue = UtilJson.getInteger(issue, "id", null);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The HUD is dismissed before finishing, so it does not outlive the
                            // activity.
                            if (idIssue != null) {
                                ProgressHUD.dismiss();

                                successfullySendIssue(idIssue);
                            } else {
                                // A response without an id is passed to onFailure, which dismisses
                                // the HUD and shows the error toast.
                                onFailure(call, new Throwable("null object"));
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            ProgressHUD.dismiss();
                            // A cancelled call dismisses the HUD without showing a toast.
                            if (!call.isCanceled()) {
                                Toast.makeText(ActivityReport.this, ApplicationMobileRadio.apiError(t, 84), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    () -> {
                        ProgressHUD.dismiss();

                        new AlertDialog.Builder(this)
                                .setMessage(LocaleHelper.getString(R.string.create_issue_limit_exceeded))
                                .setNeutralButton(LocaleHelper.getString(R.string.navigation_close), (dialogInterface, i) -> dialogInterface.dismiss())
                                .create()
                                .show();
                    });
        }
    }

    private void successfullySendIssue(int idIssue) {
        // The shared issue is cleaned before returning, so the next report starts from an emptied
        // issue.
        ReportManager.getInstance().cleanIssue(ActivityReport.this);

        Intent data = new Intent();
        data.putExtra(NEW_ISSUE_ID, idIssue);
        // The caller gets RESULT_OK with the new id under NEW_ISSUE_ID, matching
        // REQUEST_CODE_REPORT_SUCCESSFUL_SEND from startReport.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the activity reaches the STARTED state. Util.openGallery launches it from the photo dialog.
     */
    ActivityResultLauncher<PickVisualMediaRequest> mPickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
        uri -> {
            // A null uri means the user closed the picker without choosing anything.
            if (uri != null) {
                Bitmap bitmap = null;
                try {
                    // The image is decoded and then resized by UtilRes with 1000 and 1000 as the
                    // limits, before being added to the issue.
                    bitmap = BitmapFactory.decodeStream(this.getContentResolver().openInputStream(uri));
                    bitmap = UtilRes.getResizedBitmap(bitmap, 1000, 1000);

                    // The ExifInterface constructor that takes an InputStream needs API 24, so
                    // older devices keep the bitmap unrotated. A second stream is opened because
                    // the first one was used up by decoding.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) try {
                        ExifInterface exifInterface = new ExifInterface(this.getContentResolver().openInputStream(uri));
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int rotationAngle = UtilRes.exifToDegrees(orientation);
                        bitmap = UtilRes.rotateBitmap(bitmap, rotationAngle, true);
                    } catch (final IOException e) {
                        Log.e("Report image", "Failed to rotate");
                    }

                    ReportManager.getInstance().issue.addPhoto(this, bitmap, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                mAdapter.notifyItemChanged(2);
            } else {
                Log.d("PhotoPicker", "No media selected");
            }
        });

    /**
     * Sets the statics before launching, because the new instance reads its city from them in
     * onCreate.
     */
    public static void startReport(Activity pActivity, Integer pCityAccountId, String pCityTitle) {

        mCityAccountId = pCityAccountId;
        mCityTitle = pCityTitle;

        Intent intent = new Intent(pActivity, ActivityReport.class);
        // Started for a result, so the caller can react to REQUEST_CODE_REPORT_SUCCESSFUL_SEND and
        // read the new issue id.
        pActivity.startActivityForResult(intent, REQUEST_CODE_REPORT_SUCCESSFUL_SEND);
    }
}
