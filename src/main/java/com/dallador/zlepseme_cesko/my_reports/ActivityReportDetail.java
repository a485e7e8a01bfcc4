/*
 * Shows one report in detail: its title, description, date, status, first image and action
 * buttons. Below them it shows either the issue's comment list or a form for writing a new
 * comment. The report, the draft comment and the form flag live in static fields: show sets them
 * before the activity starts, onCreate reads them or restores them from the saved bundle,
 * onSaveInstanceState writes them and finish clears them. The form collects text and photos from
 * the camera activity or the system photo picker. Sending creates the comment on the server,
 * uploads the files under the new comment id, reloads the issue and then switches back to the
 * refreshed comment list.
 */
package com.dallador.zlepseme_cesko.my_reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.ActivityPhoto;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.create.IssueCreateFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.BaseCreateIssue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.CreateIssueComment;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.BaseIssue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.Issue;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.objects.IssueComment;
import com.dallador.zlepseme_cesko.AppTarget;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.detail.ImageDetailActivity;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.savedReport.SavedReport;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.notification.manager.response.MRNotification;
import com.dallador.zlepseme_cesko.report.ActivityImageBrowser;
import com.dallador.zlepseme_cesko.report.ActivityReportTakePhoto;
import com.dallador.zlepseme_cesko.report.PhotoReportCollectionImageView;
import com.dallador.zlepseme_cesko.report.ReportApiManager;
import com.dallador.zlepseme_cesko.report.ReportListManager;
import com.dallador.zlepseme_cesko.report.view.ReportDescriptionView;
import com.dallador.zlepseme_cesko.report.view.ReportPhotoDocumentationView;
import com.dallador.zlepseme_cesko.reports_map.ReportsMapListFragment;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.UtilText;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.image.OrientedImageView;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityReportDetail extends ActivityCity {

    /**
     * Bundle keys under which onSaveInstanceState stores the three static fields and onCreate
     * reads them back.
     */
    private static final String REPORT = "REPORT";
    private static final String CREATE_COMMENT= "CREATE_COMMENT";
    private static final String SHOW_MAKE_COMMENT = "SHOW_MAKE_COMMENT";

    private TextView tvNadpis;
    private TextView tvDatum;
    private OrientedImageView image;
    private TextView tvObsah;
    private TextView statusTv;
    private TextView placeTv;
    private LinearLayout buttonsLl;
    private View detail;

    /**
     * Static so show(Context, BaseIssue) can hand the report to the new instance without an Intent
     * extra; finish sets it back to null, so it only holds the report of the screen that is open.
     */
    private static BaseIssue report;
    private static MRNotification notification;
    /**
     * Draft comment being edited in the form; null means there is no draft. showCommentForm
     * creates it lazily, and cancel, a successful send and finish clear it.
     */
    private static CreateIssueComment comment;
    /**
     * True while the comment form, not the comment list, occupies the area under the detail;
     * onCreate uses it to choose which of the two to build after a recreate.
     */
    private static boolean showMakeComment = false;

    /**
     * Both views exist only after showCommentForm has run; the picker callback, onActivityResult
     * and toggledSendComment all dereference them.
     */
    private ReportPhotoDocumentationView reportPhotoDocumentationView;
    private ReportDescriptionView descriptionView;

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires. A picked image is decoded, scaled by UtilRes.getResizedBitmap
     * with 1000 by 1000 limits and attached to the draft, then the photo strip is reloaded from
     * the draft's file list.
     */
    ActivityResultLauncher<PickVisualMediaRequest> mPickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                if (uri != null) {
                    try {
                        Bitmap myBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                        Bitmap resizedBitmap = UtilRes.getResizedBitmap(myBitmap, 1000, 1000);
                        comment.addPhoto(this, resizedBitmap, null);
                    } catch (FileNotFoundException e) {
                        // A file that cannot be opened is only logged; the strip is still reloaded
                        // and shows the unchanged list.
                        e.printStackTrace();
                    }
                    reportPhotoDocumentationView.loadFiles(comment.getListFile());
                } else {
                    Log.d("PhotoPicker", "No media selected");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean appBaseOnCreate) {
        super.onCreate(savedInstanceState, appBaseOnCreate);

        detail = findViewById(R.id.detail_item);

        tvDatum = (TextView) detail.findViewById(R.id.date_tv);
        tvNadpis = (TextView) detail.findViewById(R.id.tvNadpis);
        placeTv = (TextView) detail.findViewById(R.id.place_tv);
        statusTv = (TextView) detail.findViewById(R.id.state_tv);
        tvObsah = (TextView) detail.findViewById(R.id.tvObsah);
        image = (OrientedImageView) detail.findViewById(R.id.ivImage);
        buttonsLl = ((LinearLayout) detail.findViewById(R.id.llButtons));

        // After process death the statics are empty, so the bundle is the only source; after a
        // plain configuration change they still hold the same values.
        if (savedInstanceState != null) {
            report = savedInstanceState.getParcelable(REPORT);
            comment = savedInstanceState.getParcelable(CREATE_COMMENT);
            showMakeComment = savedInstanceState.getBoolean(SHOW_MAKE_COMMENT);
        }

        // Only show(Context, BaseIssue) or a restored bundle sets report. Without one the screen
        // has nothing to show and closes.
        if (report == null) {
            finish();
            return;
        }
        // The title is the localized list title, the report id and the category name. For example,
        // id 42 with category "Potholes" gives "<title>  #42 - Potholes". A SavedReport takes the
        // category from the cached list titles and an Issue from issueCategory; when neither
        // yields one, the title ends in " - ".
        String nadpis = LocaleHelper.getString(R.string.reports_map_list_title) + "  #" + report.id + " - ";
        BaseIssue issue = report;
        if (issue instanceof SavedReport) {
            SavedReport savedReport = (SavedReport) issue;

            String cachedtitle = ReportsMapListFragment.getCachedTitle(savedReport.category);
            if (cachedtitle != null) {
                nadpis += cachedtitle;
            }
        } else if (report instanceof Issue) {
            Issue issueDefault = (Issue)report;
            if (issueDefault.issueCategory != null && issueDefault.issueCategory.getTitle() != null) {
                nadpis += issueDefault.issueCategory.getTitle();
            }
        }

        tvNadpis.setText(nadpis);

        tvObsah.setText(report.getDescription());

        // The external link row is offered only for the cz and sk targets, and even there it is
        // hidden when the report has no detail link.
        if ((ApplicationMobileRadio.mCountryTarget == AppTarget.cz || ApplicationMobileRadio.mCountryTarget == AppTarget.sk)){

            detail.findViewById(R.id.linkLL).setVisibility(report.detailLink() == null ? View.GONE : View.VISIBLE);
            ((TextView)detail.findViewById(R.id.linkTV)).setText(LocaleHelper.getString(R.string.post_button_open_detail));


            detail.findViewById(R.id.linkLL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDeviceBrowserFor(ActivityReportDetail.this,
                            report.detailLink(),
                            true);
                }
            });
        } else {
            detail.findViewById(R.id.linkLL).setVisibility(View.GONE);
        }

        // Only the first file is loaded into the header image. Its aspect ratio is applied before
        // the bitmap so the view is measured at the right height; if loading fails, the whole
        // image container is hidden.
        if (!report.getListFile().isEmpty()) {
            image.setVisibility(View.VISIBLE);
            report.getListFile().get(0).getImage(this, null, null, new BaseIssueFile.Callback<Bitmap>() {
                @Override
                public Void onCall(BaseIssueFile parent, Bitmap item) {
                    image.setFixedRatio((float) item.getWidth() / item.getHeight());
                    image.forceLayout();
                    image.setImageBitmap(item);
                    return null;
                }

                @Override
                public void onError(BaseIssueFile parent, Throwable t) {
                    detail.findViewById(R.id.image_container_view).setVisibility(View.GONE);
                }
            });
            // Tapping opens the full-size image by the report's image URL, not the loaded bitmap;
            // without a URL the tap does nothing.
            detail.findViewById(R.id.image_container_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (report.getUrlImage() != null) {
                        ImageDetailActivity.showForImage(report.getUrlImage(), ActivityReportDetail.this);
                    }
                }
            });
        } else {
            detail.findViewById(R.id.image_container_view).setVisibility(View.GONE);
        }

        // The date text comes from TimelinePost.publishedString, so it is formatted the same way
        // as timeline posts.
        tvDatum.setText(TimelinePost.publishedString(this, report.getCreatedAtDate(), true));

        // Only a SavedReport carries a place; the leading newline puts it on its own line.
        if (issue instanceof SavedReport) {
            SavedReport savedReport = (SavedReport) issue;
            placeTv.setText(savedReport.place != null ? "\n" + savedReport.place : "");
        } else {
            placeTv.setVisibility(View.GONE);
        }
        // Without a status the status view keeps its layout text.
        if (report.getStatus() != null) {
            statusTv.setText(report.getStatus().statusSpannableString());
        }

        int buttonTextLinkColor = Color.parseColor("#888888");

        buttonsLl.removeAllViews();

        // Each entry is a pair of a label and an action key, and the key picks both the icon and
        // the click behaviour in the loop below. An Issue gets a comment button, a SavedReport
        // gets a share button, and either gets open_detail when it has a link.
        ArrayList<ArrayList<String>> optionsList = new ArrayList<>();

        if (report.detailLink() != null)
        {
            optionsList.add(new ArrayList<>(Arrays.asList(LocaleHelper.getString(R.string.post_button_open_detail),"open_detail")));
        }

        if (report instanceof Issue)
        {
            optionsList.add(new ArrayList<>(Arrays.asList(LocaleHelper.getString(R.string.post_button_comment),"comment")));
        }

        if (report instanceof SavedReport) {
            optionsList.add(new ArrayList<>(Arrays.asList(LocaleHelper.getString(R.string.post_button_share),"share")));
        }

        //  Jakykolvek country target ktory nie je cz ci sk
        if (ApplicationMobileRadio.mCountryTarget != AppTarget.cz && ApplicationMobileRadio.mCountryTarget != AppTarget.sk)
        {
            if (ReportListManager.getInstance().mCityAccountId == null) {
                optionsList.clear();
            }
        }

        final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < optionsList.size(); i++)
        {
            final ArrayList<String> button = optionsList.get(i);

            // Inflated without attaching, then added to the bar; the weighted layout params are
            // set after adding.
            final View buttonView = inflater.inflate(R.layout.list_item_timeline_button, buttonsLl, false);
            TextView tv = ((TextView)buttonView.findViewById(R.id.button_tv));
            tv.setText(button.get(0));

            // The button's view id is its index in optionsList.
            buttonView.setId(i);
            LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

            // Every button except the first gets a 1 dp left margin, leaving a thin gap between
            // neighbours; weight 1 gives all buttons an equal share of the width.
            if (i != 0)
            {
                layoutParams.setMargins(UtilRes.dpToPxInt(1,null),0,0,0);
            }

            buttonsLl.addView(buttonView);

            buttonView.setLayoutParams(layoutParams);
            tv.setTextColor(buttonTextLinkColor);

            String type = button.get(1);

            ImageView img = buttonView.findViewById(R.id.button_iv);

            if (type != null)
            {

                // -1 means no icon was matched; a key with no icon, or a null key, hides the icon
                // area instead.
                int drawable = -1;

                if ("share".equals(type))
                {
                    drawable = R.drawable.post_share_icon;
                }
                else if ("contact_author".equals(type) || "contact_police".equals(type))
                {
                    drawable = R.drawable.post_contact_icon;
                }
                else if ("open_detail".equals(type)) {
                    drawable = R.drawable.post_link_icon;
                }
                else if ("comment".equals(type)) {
                    drawable = R.drawable.ic_comment;
                }

                if (drawable != -1) {
                    img.setImageResource(drawable);
                }
                else  {
                    buttonView.findViewById(R.id.button_icon_view).setVisibility(View.GONE);
                }

            }
            else  {
                buttonView.findViewById(R.id.button_icon_view).setVisibility(View.GONE);
            }

            // The listener is set on the text view only, so taps on the icon area outside it are
            // not handled here.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String type = button.get(1);

                    if ("share".equals(type))
                    {

                        // The shared text is the description, or the title when there is no
                        // description, each followed by a newline, with the detail link appended.
                        // The subject extra is set only for a SavedReport that has a title.
                        String sharedTitle = report instanceof SavedReport && ((SavedReport) report).title != null ? ((SavedReport) report).title + "\n" : "";
                        String sharedText = report.getDescription() != null ? report.getDescription() + "\n" : sharedTitle;

                        String url = report.detailLink();

                        sharedText += url;

                        Intent i = new Intent(Intent.ACTION_SEND);
                        if (report instanceof SavedReport) {
                            if (((SavedReport) report).title != null) {
                                i.putExtra(Intent.EXTRA_SUBJECT, ((SavedReport) report).title);
                            }
                        }
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, sharedText);
                        startActivity(Intent.createChooser(i, "Share using"));

                        // The share is also reported through ManagerTimeline.sharePost; the
                        // response is only logged and does not change the screen.
                        ManagerTimeline.getInstance().sharePost("-1", new Callback<JSONObject>() {
                            @Override
                            public void onResponse(@NonNull Call<JSONObject> call, @NonNull Response<JSONObject> response) {
                                Log.d("SharePost", response.toString());
                            }

                            @Override
                            public void onFailure(@NonNull Call<JSONObject> call, @NonNull Throwable t) {
                                t.printStackTrace();
                            }
                        });

                    } else if ("open_detail".equals(type))
                    {
                        openDeviceBrowserFor(ActivityReportDetail.this,
                                report.detailLink(),
                                true);
                    } else if ("comment".equals(type)) {
                        // While a draft exists, the tap is ignored because the form is already
                        // showing.
                        if (comment == null) {
                            showCommentForm();
                            showMakeComment = true;
                        }
                    }

                }
            });

        }

        // The button bar is hidden when no options remain, for example after the list is cleared
        // above.
        detail.findViewById(R.id.post_buttons_container).setVisibility(optionsList.size() != 0 ? View.VISIBLE : View.GONE);

        findViewById(R.id.navigation_left_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Restores whichever lower section was on screen before a recreate.
        if (showMakeComment) {
            showCommentForm();
        } else {
            showReportComments();
        }
    }

    /**
     * Replaces the content under the detail with the comment form: a description field, a photo
     * strip and a footer with cancel and send buttons. The form takes its initial text and photos
     * from the draft, so a restored draft reappears after a recreate.
     */
    private void showCommentForm() {
        if (comment == null) {
            comment = new CreateIssueComment(this);
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.under_detail_linear_layout);


        // Removes the comment list or an earlier form. The grey card background marks edit mode;
        // showReportComments sets it back to white.
        layout.removeAllViewsInLayout();
        ((CardView) findViewById(R.id.under_detail_card_view)).setCardBackgroundColor(Color.parseColor("#F8F8F8"));


        descriptionView = new ReportDescriptionView(this);
        descriptionView.setLayoutParams(new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Text reported by the listener is written straight into the draft, so the draft holds the
        // current text when sending or saving state.
        descriptionView.prepareView(LocaleHelper.getString(R.string.post_button_comment),
                comment.description, new Rect(0, UtilRes.dpToPxInt(2.5f, null), 0, UtilRes.dpToPxInt(2.5f, null)),
                false, false, new ReportDescriptionView.ReportDescriptionViewListener() {
            @Override
            public void descriptionText(String desc) {
                comment.description = desc;
            }
        });

        layout.addView(descriptionView);

        reportPhotoDocumentationView = new ReportPhotoDocumentationView(this);
        reportPhotoDocumentationView.setLayoutParams(new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        reportPhotoDocumentationView.prepareView(LocaleHelper.getString(R.string.report_photodocumentation_photos),
                comment.getListFile(), new Rect(0, UtilRes.dpToPxInt(2.5f, null), 0, UtilRes.dpToPxInt(2.5f, null)),false,
                new ReportPhotoDocumentationView.ReportPhotoDocumentationViewListener() {
            @Override
            public void photoDocumentationIconClick() {
                // A three-item dialog: index 0 starts the camera activity with the draft, index 1
                // opens the system photo picker through mPickMedia, and index 2 (cancel) only
                // dismisses the dialog.
                CharSequence[] items = new CharSequence[] {
                        LocaleHelper.getString(R.string.report_photodocumentation_dialog_take_photo),
                        LocaleHelper.getString(R.string.report_photodocumentation_dialog_choose_from_galery),
                        LocaleHelper.getString(R.string.photo_report_gallery_cancel)};
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReportDetail.this);
                builder.setTitle(LocaleHelper.getString(R.string.photo_report_gallery_title));

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ActivityReportTakePhoto.show(ActivityReportDetail.this, comment);
                        } else if (which == 1) {
                            // open gallery
                            Util.openGallery(mPickMedia);
                        }
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            // Tapping a photo in the form removes it from the draft by position and redraws the
            // strip from the updated list.
            @Override
            public void photoDocumentationFileToggled(int photoPosition) {
                comment.deleteFile(photoPosition);
                reportPhotoDocumentationView.loadFiles(comment.getListFile());
            }
        });

        layout.addView(reportPhotoDocumentationView);

        View mLoadingFooter = getLayoutInflater().inflate(R.layout.item_issue_comment_footer, (ViewGroup) detail,false);
        ((TextView)mLoadingFooter.findViewById(R.id.back_tv)).setText(LocaleHelper.getString(R.string.dialog_cancel));
        ((TextView)mLoadingFooter.findViewById(R.id.send_tv)).setText(LocaleHelper.getString(R.string.report_commnet_send_commnet));

        // Cancel drops the draft without sending and returns to the comment list.
        mLoadingFooter.findViewById(R.id.back_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMakeComment = false;
                comment = null;
                showReportComments();
            }
        });
        mLoadingFooter.findViewById(R.id.send_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggledSendComment();
            }
        });

        // The send button is tinted with the account's confirm color.
        UtilRes.setBackgroundDrawableTint(mLoadingFooter.findViewById(R.id.send_tv), AccountConfigManager.sharedManager().getConfirmColor());

        layout.addView(mLoadingFooter);
    }

    /**
     * Sends the draft in steps that must run in order: create the comment to get its id, upload
     * the draft's files under that id, reload the issue, then show the refreshed list. The guards
     * run before the progress HUD appears, so returning from one leaves the form as it is.
     */
    private void toggledSendComment() {

        if (!comment.allFilesUploaded(this)) {
            return;
        }

        // A true result from the description view stops the send.
        if (descriptionView.makeVisualWarning())
        {
            return;
        }

        // A comment is only posted for an Issue with an id other than -1, a status, a description
        // and a user signature.
        if (!(report instanceof Issue)) return;
        if (report.id == -1 || report.getStatus() == null || comment.description == null) return;
        if (ManagerUser.getInstance().user.getSignature() == null) return;


        // The HUD is dismissed in the reload's success branch and in both onFailure handlers.
        ProgressHUD.show(this, LocaleHelper.getString(R.string.detail_report_comment_sending));
        ReportApiManager.getInstance().createComment(ManagerUser.getInstance().user.getCmId(), report.id, ManagerUser.getInstance().user.getSignature(), comment.description, new Callback<IssueComment.CreateComment>() {
            @Override
            public void onResponse(@NonNull Call<IssueComment.CreateComment> call, @NonNull Response<IssueComment.CreateComment> response) {

                // A missing body or a returned id of -1 is routed to onFailure, which shows the
                // error toast and dismisses the HUD.
                if (response.body() == null || response.body().data == null || response.body().data.createComment == null || response.body().data.createComment.id == -1) {
                    onFailure(call, new Throwable("null object"));
                    return;
                }

                int issueCommentId = response.body().data.createComment.id;

                // Files are uploaded only after the server has returned the new comment id,
                // because they are attached to that id.
                comment.sendFiles(report.id, issueCommentId , new BaseCreateIssue.BaseCreateIssueListener() {
                    @Override
                    public void completedSendFiles() {
                        ReportApiManager.getInstance().getReport(report.id, new Callback<Issue.GetIssue>() {
                            @Override
                            public void onResponse(@NonNull Call<Issue.GetIssue> call, @NonNull Response<Issue.GetIssue> response1) {

                                if (response1.body() == null || response1.body().data == null) {
                                    // A failed reload shows the error toast and dismisses the
                                    // HUD.
                                    onFailure(call, new Throwable("null object"));
                                    ProgressHUD.dismiss();
                                    return;
                                }
                                ((Issue)report).comments = response1.body().data.issue.getSortedComments();

                                // Once the send has succeeded, each IssueCreateFile in the draft
                                // is removed through deleteFile.
                                if (comment.getListFile() != null) {
                                    for (BaseIssueFile file: comment.getListFile()) {
                                        if (file instanceof IssueCreateFile) {
                                            ((IssueCreateFile) file).deleteFile();
                                        }
                                    }
                                }

                                // Clearing the draft before redrawing makes a later tap on the
                                // comment button build a fresh form.
                                comment = null;
                                showMakeComment = false;

                                showReportComments();

                                //  Zobrazime

                                ActivityPhoto.createCommentSuccess().show(getSupportFragmentManager());


                                //  Zavrieme Progress
                                ProgressHUD.dismiss();
                            }

                            @Override
                            public void onFailure(@NonNull Call<Issue.GetIssue> call, @NonNull Throwable t) {
                                // A cancelled call shows no toast, but the HUD is still dismissed.
                                if (!call.isCanceled()) {
                                    Toast.makeText(ActivityReportDetail.this, ApplicationMobileRadio.apiError(t, 81), Toast.LENGTH_SHORT).show();
                                }
                                ProgressHUD.dismiss();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<IssueComment.CreateComment> call, @NonNull Throwable t) {
                if (!call.isCanceled()) {
                    Toast.makeText(ActivityReportDetail.this, ApplicationMobileRadio.apiError(t, 82), Toast.LENGTH_SHORT).show();
                }
                ProgressHUD.dismiss();
            }
        });
    }

    /**
     * Rebuilds the area under the detail as the issue's comment list; a SavedReport, or an issue
     * with no comments, leaves it empty. Each row shows either a status change, with text and
     * color taken from the status, or a new-comment label, followed by the text, relative date,
     * author and photos.
     */
    private void showReportComments() {

        LinearLayout layout = (LinearLayout)findViewById(R.id.under_detail_linear_layout);

        layout.removeAllViewsInLayout();
        ((CardView) findViewById(R.id.under_detail_card_view)).setCardBackgroundColor(Color.parseColor("#FFFFFF"));

        if (report instanceof Issue && !((Issue)report).comments.isEmpty()) {

            List<IssueComment> list = ((Issue)report).getSortedComments();

            for (IssueComment item: list) {

                View itemRep = getLayoutInflater().inflate(R.layout.item_comment_report_detail, (ViewGroup) detail,false);

                ((ImageView)itemRep.findViewById(R.id.profile_image_view)).setImageResource(R.drawable.question_with_reply);

                TextView statusTv = itemRep.findViewById(R.id.state_tv);
                if (item.getStatus() != null) {
                    ((TextView)itemRep.findViewById(R.id.change_state_tv)).setText(LocaleHelper.getString(R.string.report_maps_state_changed));
                    statusTv.setText(item.getStatus().statusString());
                    statusTv.setTextColor(item.getStatus().statusColor());
                } else {
                    ((TextView)itemRep.findViewById(R.id.change_state_tv)).setText(LocaleHelper.getString(R.string.post_status_new_commnet));
                    statusTv.setVisibility(View.GONE);
                    itemRep.findViewById(R.id.state_tv).setVisibility(View.GONE);
                }


                ((TextView)itemRep.findViewById(R.id.description_tv)).setText(item.getDescription());

                if (item.createdAt != null) {
                    ((TextView)itemRep.findViewById(R.id.date_tv)).setText(Util.convertDateDifferentToString(item.getCreatedAtDate()));
                }

                if (item.authorSignature != null) {
                    String suffix = LocaleHelper.getString(R.string.question_reply_info_authod) + " " + item.authorSignature;

                    Spannable wordtoSpan = new SpannableString(suffix);

                    // Only the signature after the localized prefix is grey and bold. For example,
                    // prefix "Author:" and signature "City" give "Author: City" with both spans
                    // covering "City".
                    int start = wordtoSpan.toString().indexOf(item.authorSignature);
                    int end = suffix.length();

                    wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView)itemRep.findViewById(R.id.author_signature_tv)).setText(wordtoSpan);
                }

                // Comments without files hide the photo strip; otherwise the strip shows 60 by 40
                // dp thumbnails drawn from a copy of the list.
                if (item.getListFile().isEmpty()) {
                    itemRep.findViewById(R.id.photo_report_collection_image).setVisibility(View.GONE);
                } else {
                    List<BaseIssueFile> mList = new ArrayList<>();
                    mList.addAll(item.getListFile());

                    ((PhotoReportCollectionImageView)itemRep.findViewById(R.id.photo_report_collection_image)).innerImageHeight = UtilRes.dpToPxInt(40, null);
                    ((PhotoReportCollectionImageView)itemRep.findViewById(R.id.photo_report_collection_image)).innerImageWidth = UtilRes.dpToPxInt(60, null);
                    ((PhotoReportCollectionImageView)itemRep.findViewById(R.id.photo_report_collection_image)).preparePhotoCollection(mList, true, false, new PhotoReportCollectionImageView.PhotoReportCollectionImageViewListener() {
                        @Override
                        public void photoDocumentationFileToggled(int photoPosition) {
                            // Tapping a thumbnail opens the image browser on the image locations
                            // of this comment's files, starting at the tapped position; files with
                            // no location are left out.
                            ArrayList<String> imageLocations = new ArrayList<>();

                            if (item.getListFile() != null) {
                                for (BaseIssueFile baseIssueFile: item.getListFile()) {
                                    if (baseIssueFile.getImageLocation() != null) {
                                        imageLocations.add(baseIssueFile.getImageLocation());
                                    }
                                }
                            }

                            ActivityImageBrowser.startForSingleImageList(ActivityReportDetail.this, imageLocations, photoPosition);
                        }
                    });
                }

                layout.addView(itemRep);
            }
        }
    }

    /**
     * Returns false when the base class declines to set up content, in which case this layout is
     * not inflated.
     */
    @Override
    public boolean setContentView() {

        if (!super.setContentView()) return false;

        setContentView(R.layout.activity_report_detail);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        // result of ActivityReportTakePhoto
        if (requestCode == 10) {

            // The photo strip is reloaded from the draft only when the camera activity reports
            // that a new photo was added.
            if (data.getBooleanExtra("ADDED_NEW_PHOTO", false)) {
                reportPhotoDocumentationView.loadFiles(comment.getListFile());
            }

        }
    }

    @Override
    public void finish() {
        super.finish();

        showMakeComment = false;
        comment = null;
        report = null;
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Sets the localized texts for the back button, the navigation title and the show-more label
     * in the detail item.
     */
    @Override protected void prepareTexts() {
        super.prepareTexts();

        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        ((TextView)findViewById(R.id.navigation_title)).setText(LocaleHelper.getString(R.string.my_reports_report_detail));

        UtilText.setTextToView(findViewById(R.id.detail_item), R.string.post_button_show_more, R.id.showMore);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(REPORT, report);
        outState.putParcelable(CREATE_COMMENT, comment);
        outState.putBoolean(SHOW_MAKE_COMMENT, showMakeComment);

    }

    /**
     * Stores the report in the static field before starting the activity. The Intent carries no
     * extras, so onCreate depends on that field.
     */
    public static void show(Context context, BaseIssue report) {
        ActivityReportDetail.report = report;

        Intent i = new Intent(context, ActivityReportDetail.class);
        context.startActivity(i);
    }

    /**
     * Stores the notification in its own static field and starts the activity with an Intent that
     * has no extras.
     */
    public static void show(Context context, MRNotification notification) {
        ActivityReportDetail.notification = notification;

        Intent i = new Intent(context, ActivityReportDetail.class);
        context.startActivity(i);
    }
}
