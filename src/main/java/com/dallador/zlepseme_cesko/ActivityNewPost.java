/*
 * Lets the user compose a new timeline post (title, text, photos) or edit an existing one. The
 * static start method stores the account, groups, post to edit and a fresh PostCreate in static
 * fields before launching the screen, so it must run before onCreate, which reads them. The
 * adapter listener reads and writes the title and text fields and the photo list owned by
 * PostCreate. Photos from the camera screen or the media picker go into that list, and each
 * PostCreateFile asks the timeline API for an upload address, uploads there and keeps the returned
 * key. Sending either creates the post and then attaches the kept keys, or updates only the title
 * and text; on success the files are cleared and the post id is returned to the caller.
 */
package com.dallador.zlepseme_cesko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ApiManager.ApiManager;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.create.IssueCreateFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.BaseCreateIssue;
import com.dallador.zlepseme_cesko.detail.TimelineLayoutManager;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.manager.timeline.TimelineResponse;
import com.dallador.zlepseme_cesko.report.ActivityReportTakePhoto;
import com.dallador.zlepseme_cesko.report.ReportApiManager;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityNewPost extends ActivityCity {

  /**
   * start passes 102 when it is given a post to edit and 101 otherwise, so the caller can tell
   * creation from update by request code.
   */
  public static final int REQUEST_CODE_POST_CREATED = 101;
  public static final int REQUEST_CODE_POST_UPDATED = 102;

  /**
   * Extra key under which successfullySendIssue returns the post id; it is left out when no id is
   * known.
   */
  public static final String NEW_ISSUE_ID = "NEW_ISSUE_ID";
  /**
   * Boolean extra checked in onActivityResult for results with request code 10; when true, the
   * photo row is redrawn.
   */
  public static final String ADDED_NEW_PHOTO = "ADDED_NEW_PHOTO";

  /**
   * Static, so start can fill it before the activity exists; each start replaces it, and
   * successfullySendIssue sets it to null.
   */
  private static PostCreate mPostCreate;
  private static Integer mAccountId;
  private static List<Integer> mGroupIds;
  private NewPostAdapter mAdapter;
  private RecyclerView recyclerView;
  /**
   * start resets title and text to empty strings, and onCreate overwrites them from the post when
   * editing.
   */
  private static String mTitle;
  private static String mText;
  private static TimelinePost mEditPost;

  /**
   * Picker flow: decode the chosen image, shrink it with getResizedBitmap(1000, 1000), correct its
   * EXIF orientation when possible, then add it to mPostCreate. If the stream cannot be opened,
   * the exception is printed and no photo is added, but row 2 is still redrawn.
   */
  ActivityResultLauncher<PickVisualMediaRequest> mPickMedia =
      registerForActivityResult(
          new ActivityResultContracts.PickVisualMedia(),
          uri -> {
            if (uri != null) {
              try {
                Bitmap source =
                    BitmapFactory.decodeStream(
                        getContentResolver().openInputStream(uri));
                source = UtilRes.getResizedBitmap(source, 1000, 1000);

                // The ExifInterface(InputStream) constructor needs API 24; on older devices the
                // bitmap is added without rotation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  try {
                    // Decoding consumed the first stream, so a second stream is opened just to
                    // read the orientation tag.
                    ExifInterface ei = new ExifInterface(getContentResolver().openInputStream(uri));
                    int rotation = UtilRes.exifToDegrees(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

                    source = UtilRes.rotateBitmap(source, rotation, true);
                  } catch (IOException e) {
                    // A failed orientation read keeps the resized, unrotated bitmap, which is
                    // still added below.
                    Log.e("Report image", "Failed to rotate");
                  }
                }

                mPostCreate.addPhoto(this, source, null);
              } catch (FileNotFoundException e) {
                e.printStackTrace();
              }

              // Adapter position 2 is the photo row; the same index is refreshed after deletion
              // and after a camera result.
              mAdapter.notifyItemChanged(2);
            } else {
              Log.d("PhotoPicker", "No media selected");
            }
          });

  /**
   * Stores everything the new instance needs in static fields and launches the screen for a
   * result; a null post means creating, a non-null post means editing.
   */
  public static void start(
      Activity activity,
      Integer accountId,
      List<Integer> groupIds,
      TimelinePost post) {
    mAccountId = accountId;
    mGroupIds = groupIds;
    mEditPost = post;
    mTitle = "";
    mText = "";

    // Each launch gets a fresh file list, with "post_images" as the temporary identifier passed to
    // BaseCreateIssue.
    mPostCreate = new PostCreate(activity,"post_images");
    activity.startActivityForResult(
        new Intent(activity, ActivityNewPost.class),
        (post != null ? REQUEST_CODE_POST_UPDATED : REQUEST_CODE_POST_CREATED));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState, boolean isNewInstance) {
    super.onCreate(savedInstanceState, isNewInstance);

    // Setup runs only when the base class reports a new instance; otherwise the method returns
    // right after super.
    if (!isNewInstance) {
      return;
    }

    // In edit mode the fields start from the post's current title and description.
    if (mEditPost != null) {
      mTitle = mEditPost.getTitle();
      mText = mEditPost.getDescription();
    }

    recyclerView = findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new TimelineLayoutManager(this, RecyclerView.VERTICAL, false));

    // The listener is the adapter's only link to the screen state: text edits land in the static
    // fields, and the file list is read live from mPostCreate.
    mAdapter = new NewPostAdapter(this,
        new NewPostAdapter.AdapterListener() {
          @Override
          public void setTitle(String title) {
            mTitle = title;
          }

          @Override
          public void setText(String text) {
            mText = text;
          }

          @Override
          public String getTitle() {
            return mTitle;
          }

          @Override
          public String getText() {
            return mText;
          }

          @Override
          public ArrayList<? extends BaseIssueFile> getFiles() {
            return mPostCreate.getListFile();
          }

          @Override
          public void toggledBack() {
            finish();
          }

          @Override
          public void toggledSend() {
            createPost();
          }

          // Removes the file at that list position from mPostCreate, then redraws the photo row.
          @Override
          public void photoDocumentationFileToggled(int position) {
            mPostCreate.deleteFile(position);
            mAdapter.notifyItemChanged(2);
          }

          @Override
          public void photoDocumentationIconClick() {
            // Dialog indexes: 0 opens the camera, 1 opens the picker, and 2 (cancel) only
            // dismisses.
            CharSequence[] options = new CharSequence[]{
                LocaleHelper.getString(R.string.report_photodocumentation_dialog_take_photo),
                LocaleHelper.getString(R.string.report_photodocumentation_dialog_choose_from_galery),
                LocaleHelper.getString(R.string.photo_report_gallery_cancel)};

            AlertDialog.Builder builder =
                new AlertDialog.Builder(ActivityNewPost.this);
            builder.setTitle(LocaleHelper.getString(R.string.photo_report_gallery_title));
            builder.setItems(options, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                  // Take photo
                  ActivityReportTakePhoto.show(
                      ActivityNewPost.this,
                      mPostCreate);
                } else if (which == 1) {
                  // Choose from gallery
                  Util.openGallery(mPickMedia);
                }
                dialog.dismiss();
              }
            });
            builder.show();
          }

          @Override
          public boolean isEdit() {
            return mEditPost != null;
          }
        });

    recyclerView.setAdapter(mAdapter);

    // Both navigation items are routed to onClick below.
    registerViewClick(findViewById(R.id.navigation_left_item));
    registerViewClick(findViewById(R.id.navigation_right_text_item));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Results that carry no intent are ignored.
    if (data == null) {
      return;
    }

    // Redraws the photo row only for request code 10 with RESULT_OK and ADDED_NEW_PHOTO set to
    // true.
    if (resultCode == Activity.RESULT_OK
        && requestCode == 10
        && data.getBooleanExtra(ADDED_NEW_PHOTO, false)) {
      mAdapter.notifyItemChanged(2);
    }
  }

  @Override
  public boolean setContentView() {
    setContentView(R.layout.activity_new_post);

    // The layout is set before the base class runs its own setup.
    return super.setContentView();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void prepareTexts() {
    super.prepareTexts();

    // The header reads "edit" or "add" depending on whether a post was passed to start.
    setTextToView(
        mEditPost != null ? R.string.edit_post_title : R.string.add_post_title,
        R.id.navigation_title);
    setTextToView(R.string.navigation_back, R.id.navigation_left_item);
    setTextToView(R.string.photo_btn_send, R.id.navigation_right_text_item);
  }

  @Override
  protected void onClick(View view, int position) {
    super.onClick(view, position);

    if (view.getId() == R.id.navigation_left_item) {
      finish();
    } else if (view.getId() == R.id.navigation_right_text_item) {
      createPost();
    }
  }

  /**
   * Gatekeeper for sending. When isContainTitle returns true it scrolls to row 0 and stops, and
   * isContainDescription does the same with row 1. Edits go straight to updatePost without
   * checking files, while new posts wait until allFilesUploaded returns true.
   */
  private void createPost() {
    if (mAdapter.isContainTitle()) {
      recyclerView.smoothScrollToPosition(0);
      return;
    }

    if (mAdapter.isContainDescription()) {
      recyclerView.smoothScrollToPosition(1);
      return;
    }

    if (mEditPost != null) {
      updatePost();
      return;
    }

    if (!mPostCreate.allFilesUploaded(this)) {
      return;
    }

    ProgressHUD.show(this);
    // Creates the post first; files can only be attached once the server returns a post id.
    ManagerTimeline.getInstance().createPost(
        mAccountId,
        mGroupIds,
        mTitle,
        mText,
        new Callback<TimelineResponse>() {
          @Override
          public void onResponse(Call<TimelineResponse> call, Response<TimelineResponse> response) {
            // Only the first post in the response body is used; an empty body or list gives null.
            TimelinePost post =
                response.body() != null && response.body().getPosts().size() > 0
                    ? response.body().getPosts().get(0)
                    : null;

            // The cast relies on every list entry being a PostCreateFile, which is what
            // appendFileType produces.
            if (mPostCreate.getListFile().size() > 0 && post != null) {
              ArrayList<String> relativePaths = new ArrayList<>();
              for (BaseIssueFile file : mPostCreate.getListFile()) {
                // relativePath can be null for a file whose upload failed, and it is sent as-is.
                relativePaths.add(((PostCreateFile)file).relativePath);
              }

              TimelinePost finalPost = post;
              ManagerTimeline.getInstance().createPostFiles(
                  post.getId(),
                  relativePaths,
                  new Callback<JSONObject>() {
                    @Override
                    public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                      ProgressHUD.dismiss();
                      successfullySendIssue(finalPost != null ? finalPost.getId() : null);
                    }

                    // The post already exists here, so the screen still closes with RESULT_OK, but
                    // the result carries no id and a toast reports the error.
                    @Override
                    public void onFailure(Call<JSONObject> call, Throwable t) {
                      // Vytvorim prispevek i kdyz se neuploadnout prilohy
                      ProgressHUD.dismiss();
                      successfullySendIssue(null);
                      Toast.makeText(
                          getApplicationContext(), ApplicationMobileRadio.apiError(t, 100), Toast.LENGTH_SHORT)
                          .show();
                    }
                  });
            } else {
              ProgressHUD.dismiss();
              // Reached with no files or with no parsed post; the result includes the id only when
              // a post was parsed.
              successfullySendIssue(post != null ? post.getId() : null);
            }
          }

          @Override
          public void onFailure(Call<TimelineResponse> call, Throwable t) {
            ProgressHUD.dismiss();
            Toast.makeText(
                getApplicationContext(), ApplicationMobileRadio.apiError(t, 97), Toast.LENGTH_SHORT)
                .show();
          }
        });
  }

  /**
   * Sends only the title and text; photos are not sent on edit. An empty response dismisses the
   * progress indicator and keeps the screen open without any message.
   */
  private void updatePost() {
    if (mEditPost == null) {
      return;
    }

    ProgressHUD.show(this);
    ManagerTimeline.getInstance().updatePost(
        mEditPost.getId(),
        mTitle,
        mText,
        new Callback<TimelineResponse>() {
          @Override
          public void onResponse(Call<TimelineResponse> call, Response<TimelineResponse> response) {
            TimelinePost post =
                response.body() != null && response.body().getPosts().size() > 0
                    ? response.body().getPosts().get(0)
                    : null;

            if (post == null) {
              ProgressHUD.dismiss();
              return;
            }

            ProgressHUD.dismiss();
            // Always gets a non-null post here, because the null case returned above.
            successfullySendIssue(post != null ? post.getId() : null);
          }

          @Override
          public void onFailure(Call<TimelineResponse> call, Throwable t) {
            ProgressHUD.dismiss();
            Toast.makeText(
                getApplicationContext(), ApplicationMobileRadio.apiError(t, 97), Toast.LENGTH_SHORT)
                .show();
          }
        });
  }

  /**
   * Finishes a successful send: removes the files, unregisters the upload receiver, drops the
   * static PostCreate, and returns RESULT_OK with the id when one is known.
   */
  private void successfullySendIssue(Integer id) {
    mPostCreate.deleteFiles();
    mPostCreate.unregisterReceiver(getApplicationContext());
    mPostCreate = null;

    Intent result = new Intent();
    if (id != null) {
      result.putExtra(NEW_ISSUE_ID, id);
    }
    setResult(Activity.RESULT_OK, result);

    finish();
  }

  /**
   * Issue-creation container whose appended files are PostCreateFile, so uploads use the timeline
   * endpoints.
   */
  static class PostCreate extends BaseCreateIssue {

    public PostCreate(Context context, String uuidTemp) {
      super(context, uuidTemp);
      // Starts with an empty file list, so getListFile has something to read before any photo is
      // added.
      _files = new ArrayList<>();
    }

    /**
     * Rebuilds the container from a Parcel, delegating entirely to the base class.
     */
    protected PostCreate(Parcel in) {
      super(in);
    }

    @Override
    public BaseIssueFile appendFileType(
        Context context, Bitmap bitmap, File uri, BaseIssueFile.Callback<Bitmap> listener) {
      return new PostCreateFile(
          context,
          bitmap,
          uri,
          listener);
    }
  }

  /**
   * File entry that uploads through a presigned address and remembers the returned key in
   * relativePath, which createPost sends when attaching files.
   */
  static class PostCreateFile extends IssueCreateFile {

    public PostCreateFile(
        Context context, Bitmap bitmap, File uri, BaseIssueFile.Callback<Bitmap> listener) {
      super(context, bitmap, uri, listener);
    }

    public PostCreateFile(File uri) {
      super(uri);
    }

    protected PostCreateFile(Parcel in) {
      super(in);
    }

    /**
     * Two-step upload: with a token header, request an upload address from ManagerTimeline, whose
     * body gives "url" (upload target) and "key" (relativePath); then upload mFileDirectory there
     * via ReportApiManager. uploadRequest always holds the call currently in flight.
     */
    @Override
    protected void uploadFile() {
      ApiManager.getInstance().getTokenHeader(header -> {
        uploadRequest =
            ManagerTimeline.getInstance().getUrlForUploadFiles(new retrofit2.Callback<JSONObject>() {

              @Override
              public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.body() != null) {
                  String uploadUrl = UtilJson.getString(response.body(), "url", null);
                  // Relativni cesta pro finalni vytvoreni prilohy
                  relativePath = UtilJson.getString(response.body(), "key", null);

                  // The upload happens only when a local file and an upload address both exist.
                  if (mFileDirectory != null && uploadUrl != null) {
                    // Nahrani souboru na presignutou adresu
                    uploadRequest =
                        ReportApiManager.getInstance()
                            .uploadFile(
                                mFileDirectory,
                                uploadUrl,
                                new retrofit2.Callback<Void>() {
                                  @Override
                                  public void onResponse(
                                      Call<Void> call, Response<Void> response) {
                                    // Any response, not only a successful one, clears the request
                                    // and broadcasts FILE_UPLOADED_RECEIVER to whoever waits for
                                    // uploads.
                                    // Notify all waiting for upload
                                    uploadEnded();
                                  }

                                  @Override
                                  public void onFailure(Call<Void> call, Throwable t) {
                                    // Cancelled calls end silently without calling uploadEnded;
                                    // other failures show a toast and clear relativePath so no key
                                    // from the failed upload is kept.
                                    if (!call.isCanceled()) {
                                      Toast.makeText(
                                              ApplicationMobileRadio.appContext,
                                              ApplicationMobileRadio.apiError(t, 98),
                                              Toast.LENGTH_SHORT)
                                          .show();
                                      relativePath = null;
                                      uploadEnded();
                                    }
                                  }
                                });
                  }
                } else {
                  // A null body ends the upload without reading a key.
                  uploadEnded();
                }
              }

              @Override
              public void onFailure(Call<JSONObject> call, Throwable t) {
                // Same cancel rule as the upload step: only calls that were not cancelled show an
                // error and end the upload.
                if (!call.isCanceled()) {
                  Toast.makeText(
                          ApplicationMobileRadio.appContext,
                          ApplicationMobileRadio.apiError(t, 99),
                          Toast.LENGTH_SHORT)
                      .show();
                  uploadEnded();
                }
              }
            }, header);
      });
    }
  }
}
