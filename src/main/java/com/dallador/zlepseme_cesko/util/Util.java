/*
 * Static Android helpers: they start calls, SMS, gallery picks and URLs through intents, read
 * network state, compute image scale factors, queue permission requests, build localized
 * relative-time text, and handle view visibility, the soft keyboard and phone or navigation
 * strings. The permission queue is the only shared state. Requests are appended to a static list
 * and run one at a time, and each finished request schedules the next after a 500 ms pause.
 * openGalleryDeprecated and getFileFromGalleryResult work as a pair, joined by
 * REQUEST_CODE_GALLERY_IMAGE.
 */
package com.dallador.zlepseme_cesko.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.IssueStatus;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public final class Util {
	
	public static final int DEFAULT_INT_VALUE = -100;
    /**
     * Request code that openGalleryDeprecated passes to startActivityForResult;
     * getFileFromGalleryResult ignores any result whose requestCode differs.
     */
    public static final int REQUEST_CODE_GALLERY_IMAGE = 25;

    private Util() {
	}

    /**
     * False for a null context; otherwise true when the device reports a phone type other than
     * PHONE_TYPE_NONE, so a device without a phone radio gives false.
     */
    public static boolean canMakeCall(Context context) {
        if (context == null) {
            return false;
        }

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dials directly with ACTION_CALL. Any exception from building the intent or starting the
     * activity, such as no app handling it, is caught, logged and shown as a Czech toast.
     */
    public static void makeCall(Context context, String phoneNumber) {
        if (context == null) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            // ACTION_CALL needs CALL_PHONE, so the permission is checked first and a missing grant
            // gets its own, more specific toast instead of an exception.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Log.w("Util", "Failed to make a call " + phoneNumber + ": permission not granted for " + context);
                Toast.makeText(context, "Nepodařilo se vytočit číslo " + phoneNumber + " (aplikace nemá oprávnění k vytáčení čísel čísel)", Toast.LENGTH_LONG).show();
                return;
            }
            context.startActivity(intent);
        } catch (Throwable th) {
            Log.w("Util", "Failed to make a call " + phoneNumber + ": " + th);
            Toast.makeText(context, "Nepodařilo se vytočit číslo " + phoneNumber, Toast.LENGTH_LONG).show();
        }
    }

    public static void sendSms(Context context, String phoneNumber, String message) {
        if (context == null) {
            return;
        }

        try {
            // ACTION_VIEW on an "sms:" URI opens a messaging app with the number filled in, and
            // the "sms_body" extra pre-fills the text; the user still sends it.
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setData(Uri.parse("sms:" + phoneNumber));
            smsIntent.putExtra("sms_body", message);
            // As in makeCall, the SEND_SMS grant is required before the messaging app is opened.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                Log.w("Util", "Failed to send a sms " + phoneNumber + ": permission not granted for " + context);
                Toast.makeText(context, "Nepodařilo se poslat sms na číslo " + phoneNumber + " (aplikace nemá oprávnění posílat sms zprávy)", Toast.LENGTH_LONG).show();
                return;
            }
            context.startActivity(smsIntent);
        } catch (Throwable th) {
            Log.w("Util", "Failed to send a sms " + phoneNumber + ": " + th);
            Toast.makeText(context, "Nepodařilo se poslat sms na číslo " + phoneNumber, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Launches the system photo picker limited to images; the picked item arrives in the callback
     * registered with the launcher, and this method always returns true.
     */
    public static boolean openGallery(final ActivityResultLauncher<PickVisualMediaRequest> launcher) {
        launcher.launch(
            new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build()
        );
        return true;
    }

    @Deprecated
    public static boolean openGalleryDeprecated(Context context, String pickerTitle) {
        if (context == null) {
            return false;
        }

        try {
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            // Only an Activity can receive onActivityResult, so only then is a chooser started
            // with REQUEST_CODE_GALLERY_IMAGE; from any other context no result comes back.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(Intent.createChooser(i, pickerTitle), REQUEST_CODE_GALLERY_IMAGE);
            } else {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return true;
        } catch (Throwable th) {
            Log.w("Util", "Failed to open gallery: " + th);
            return false;
        }
    }

    /**
     * Resolves a gallery pick to a File. Returns null unless context and data are present,
     * resultCode is RESULT_OK and requestCode is REQUEST_CODE_GALLERY_IMAGE. It first reads the
     * DATA column of the returned URI; if that gives no path and the URI is a document URI, it
     * looks the image up by id in the external images table.
     */
    public static File getFileFromGalleryResult(Context context, int requestCode, int resultCode, Intent data) {
        if (context == null || data == null || resultCode != Activity.RESULT_OK || requestCode != REQUEST_CODE_GALLERY_IMAGE) {
            return null;
        }

        Uri imageUri = data.getData();
        if (imageUri == null) {
            return null;
        }

        String filePath = null;
        ContentResolver contentResolver = context.getContentResolver();
        String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        // A failing query is only logged; cursor stays null and the method falls through to return
        // null.
        try {
            cursor = contentResolver.query(imageUri, proj, null, null, null);
        } catch (Throwable th) {
            Log.w("Util", "Failed to read file from gallery: " + th);
        }
        if (cursor != null) {
            int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            // getColumnIndex gives -1 when the provider lacks the column, and moveToFirst is false
            // for an empty result; in both cases filePath stays null and the fallback is tried.
            if (cursor.moveToFirst() && dataIndex >= 0) {
                filePath = cursor.getString(dataIndex);
            }
            if (filePath == null && DocumentsContract.isDocumentUri(context, imageUri)) {
                // Fallback when DATA is empty. The document id has the form "type:id", so
                // "image:42" gives split[1] = "42", which is then matched against _ID of the
                // MediaStore images table.
                final String docId = DocumentsContract.getDocumentId(imageUri);
                final String[] split = docId.split(":");
                if (split.length > 1) {
                    String selection = MediaStore.Video.Media._ID + "=?";
                    String[] selectionArgs = new String[] {split[1]};
                    Cursor cursor2 = contentResolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA }, selection, selectionArgs, null);
                    if (cursor2 != null) {
                        int dataIndex2 = cursor2.getColumnIndex(MediaStore.Video.Media.DATA);
                        if (cursor2.moveToFirst() && dataIndex2 >= 0) {
                            filePath = cursor2.getString(dataIndex2);
                        }
                        cursor2.close();
                    }
                }
            }
            cursor.close();
        }

        // The path is wrapped as a File without checking that it exists.
        if (filePath != null) {
            return new File(filePath);
        }
        return null;
    }

    /**
     * Null or empty URLs are logged and ignored. startActivity is not wrapped, so a URL that no
     * app can open throws ActivityNotFoundException to the caller.
     */
    public static void openUrlLink(Context context, String url) {
        if (context == null) {
            return;
        }
        if (url == null || url.isEmpty()) {
            Log.w("Util", "Failed to open url: " + url);
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        context.startActivity(i);
    }
    
    public static boolean isWifiConnected(Context context) {
    	if (context == null) {
    		return false;
    	}
    	
    	return isWifiConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }
    
    /**
     * True only when Wi‑Fi info exists and reports connected; a device without Wi‑Fi gets null
     * info and so false.
     */
    public static boolean isWifiConnected(ConnectivityManager manager) {
    	NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isConnected(Context context) {
    	if (context == null) {
    		return false;
    	} else {
            return isConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    	}
    }

    /**
     * Counts only Wi‑Fi or mobile data as connected; other transport types are not checked.
     */
    public static boolean isConnected(ConnectivityManager manager) {
        NetworkInfo mobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return isWifiConnected(manager) || (mobileNetwork != null && mobileNetwork.isConnected());
    }
    
    /**
     * Uniform scale that fits the whole image inside width × height. For example, a 200×100 image
     * in a 100×100 box gives horizontal 0.5 and vertical 1.0, so 0.5. A zero image dimension makes
     * that axis 0, so the result is 0.
     */
    public static float fitScale(float imageWidth, float imageHeight, float width, float height) {
    	float horizontal = (imageWidth != 0) ? (width / imageWidth) : 0;
    	float vertical = (imageHeight != 0) ? (height / imageHeight) : 0;
    	return Math.min(horizontal, vertical);
    }
    
    /**
     * Uniform scale that makes the image cover the whole box and crops the overflow: the same
     * 200×100 image in 100×100 gives max(0.5, 1.0) = 1.0. A zero image dimension makes that axis
     * 0, so the other axis decides.
     */
    public static float cropScale(float imageWidth, float imageHeight, float width, float height) {
    	float horizontal = (imageWidth != 0) ? (width / imageWidth) : 0;
    	float vertical = (imageHeight != 0) ? (height / imageHeight) : 0;
    	return Math.max(horizontal, vertical);
    }

    /**
     * One queued request: the context used for checks, an optional message shown with a settings
     * button after denial, the caller's listener and the permissions to check.
     */
    private static class PermissionQueueObject {
        public Context context;
        public String deniedSettingsMessage;
        public PermissionListener listener;
        public String[] permissions;

        public PermissionQueueObject(Context context, String deniedSettingsMessage, PermissionListener listener, String... permissions) {
            this.context = context;
            this.deniedSettingsMessage = deniedSettingsMessage;
            this.listener = listener;
            this.permissions = permissions;
        }
    }
    
    /**
     * FIFO of pending requests. Only the head runs, and permissionQueueExecuting keeps checkQueue
     * from starting another until permissionRequestFinished clears it. Both fields are static and
     * have no locking.
     */
    private static ArrayList<PermissionQueueObject> permissionQueue = new ArrayList<PermissionQueueObject>();
    private static boolean permissionQueueExecuting = false;
    
    /**
     * Appends the request and tries to run the queue at once; while another request is executing,
     * checkQueue does nothing and this one waits for a later recheck.
     */
    private static void addPermissionRequest(Context context, String deniedSettingsMessage, PermissionListener listener, String... permissions) {
        permissionQueue.add(new PermissionQueueObject(context, deniedSettingsMessage, listener, permissions));
        checkQueue();
    }
    
    /**
     * Removes the finished request, clears the flag and reruns checkQueue after 500 ms so the next
     * request starts. new Handler() binds to the calling thread's Looper, so this must run on a
     * thread that has one.
     */
    private static void permissionRequestFinished(PermissionQueueObject object) {
        if (permissionQueue.contains(object)) {
            permissionQueue.remove(object);
        }
        permissionQueueExecuting = false;

        // Add timer before next execute
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkQueue();
            }
        }, 500);
    }
    
    /**
     * Runs the head request. Empty or null permissions count as granted, and a null context
     * reports every permission denied. On Android M and later, TedPermission is asked only when
     * some permission is not yet granted. On older versions, grant state is read from the
     * PackageManager. Each branch ends in permissionRequestFinished, directly or from a
     * TedPermission callback.
     */
    private static void checkQueue() {
        if (permissionQueue.size() > 0 && permissionQueueExecuting == false) {
            permissionQueueExecuting = true;
            final PermissionQueueObject request = permissionQueue.get(0);
            boolean isNeedRequest = (request.permissions != null && request.permissions.length != 0);
            if (isNeedRequest == false) {
                if (request.listener != null) {
                    request.listener.onPermissionGranted();
                }
                
                // Finish request, allow notify other request
                permissionRequestFinished(request);
            } else {
                if (request.context == null) {
                	if (request.listener != null) {
                	    // With no context nothing can be checked, so the whole requested list is
                	    // reported as denied.
                	    request.listener.onPermissionDenied(new ArrayList<>(Arrays.asList(request.permissions)));
                	}
                	 // Finish request, allow notify other request
                    permissionRequestFinished(request);
                    return;
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // New API
                    boolean isNeedGranted = false;
                    // One ungranted permission is enough to show the dialog, and TedPermission
                    // then gets the full list.
                    for (String permission : request.permissions) {
                        if (request.context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            isNeedGranted = true;
                            break;
                        }
                    }
                    
                    if (isNeedGranted) {
                        TedPermission.Builder builder = TedPermission.with(request.context.getApplicationContext())
                                .setPermissionListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        // The request finishes only here and in
                                        // onPermissionDenied, so the queue stays blocked until the
                                        // user answers the dialog.
                                        request.listener.onPermissionGranted();
                                        permissionRequestFinished(request);
                                    }

                                    @Override
                                    public void onPermissionDenied(ArrayList<String> deniedPermissionsForRationale) {
                                        request.listener.onPermissionDenied(deniedPermissionsForRationale);
                                        permissionRequestFinished(request);
                                    }
                                })
                                .setPermissions(request.permissions);

                        // With a message, a denial shows it together with a button that opens the
                        // app's settings.
                        if (request.deniedSettingsMessage != null) {
                            // Show message
                            builder.setDeniedMessage(request.deniedSettingsMessage)
                                    .setGotoSettingButton(true);
                        }
                        builder.check();
                    } else {
                        if (request.listener != null) {
                            request.listener.onPermissionGranted();        
                        }
                        
                        // Finish request, allow notify other request
                        permissionRequestFinished(request);
                    }
                } else {
                    // Old API
                    PackageManager packageManager = request.context.getPackageManager();
                    // Before M, permissions are granted at install time, so the check just
                    // collects what the package lacks and reports all of it at once.
                    ArrayList<String> deniedPermissions = new ArrayList<>();
                    for (String permission : request.permissions) {
                        int result = packageManager.checkPermission(permission, request.context.getPackageName());
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    
                    if (request.listener != null) {
                        if (deniedPermissions.isEmpty()) {
                        	request.listener.onPermissionGranted();
                    	} else {
                    		request.listener.onPermissionDenied(deniedPermissions);
                    	}
                    }
                 // Finish request, allow notify other request
                    permissionRequestFinished(request);
                }
            }
        }
    }
    
    /**
     * Requests run one at a time, so a call made while another dialog is pending is answered only
     * after that one finishes and the 500 ms pause passes.
     */
    public static void requestPermissions(Context context, String permissionDeniedMessage, PermissionListener listener, String... permissions) {
        addPermissionRequest(context, permissionDeniedMessage, listener, permissions);
    }
    
    /**
     * Turns the time since date into localized "ago" text. It uses whole days, hours and minutes,
     * and shows 365+ days as years, 31+ as months and 7+ as weeks. Example: 40 days ago gives 40 /
     * 31 = 1 with the months plural; 3 h 20 min ago gives 3 with the "many hour" string. The
     * number and unit fill the notification_before_value_time format. A null date gives "".
     */
    public static String convertDateDifferentToString(Date date) {
        if (date == null) {
            return "";
        }

        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);

        // Now minus date in milliseconds. For a future date every count is zero or negative, so
        // the less-than-a-minute string is returned.
        long different = Calendar.getInstance().getTime().getTime() - calendarDate.getTime().getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        int elapsedDays = (int) (different / daysInMilli);
        different = different % daysInMilli;

        int elapsedHours = (int) (different / hoursInMilli);
        different = different % hoursInMilli;

        int elapsedMinutes = (int) (different / minutesInMilli);

        String elapsedValue;
        if (elapsedDays >= 365) {
            elapsedDays /= 365;
            elapsedValue = LocaleHelper.getQuantityString(R.plurals.question_reply_date_years, elapsedDays);
        } else if (elapsedDays >= 31) {
            elapsedDays /= 31;
            elapsedValue = LocaleHelper.getQuantityString(R.plurals.question_reply_date_months, elapsedDays);
        } else if (elapsedDays >= 7) {
            elapsedDays /= 7;
            elapsedValue = LocaleHelper.getQuantityString(R.plurals.question_reply_date_weeks, elapsedDays);
        } else if (elapsedDays >= 1) {
            elapsedValue = LocaleHelper.getString((elapsedDays == 1) ? R.string.notification_before_few_day : R.string.notification_before_many_day);
        } else if (elapsedHours >= 1) {
            // elapsedDays is reused as the number shown, so in the hour and minute branches it
            // holds hours or minutes.
            elapsedDays = elapsedHours;
            elapsedValue = LocaleHelper.getString((elapsedDays == 1) ? R.string.notification_before_few_hour : R.string.notification_before_many_hour);
        } else if (elapsedMinutes >= 1) {
            elapsedDays = elapsedMinutes;
            elapsedValue = LocaleHelper.getString((elapsedDays == 1) ? R.string.notification_before_few_minute : R.string.notification_before_many_minute);
        } else {
            return LocaleHelper.getString(R.string.notification_before_less_then_minute);
        }
        return String.format(LocaleHelper.getString(R.string.notification_before_value_time), elapsedDays, elapsedValue);
    }

    /**
     * Builds "date + status" text. Dates under one day old are shown as relative time, older ones
     * with the given SimpleDateFormat pattern. Four spaces of padding are added and the date text
     * is coloured grey before the status's own spannable is appended. date and status must be
     * non-null.
     */
    public static CharSequence elapsedTimeOrDateAndState(Date date, IssueStatus status, String format) {
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(date);

        long different = Calendar.getInstance().getTime().getTime() - calendarDate.getTime().getTime();

        long daysInMilli = 1000 * 60 * 60 * 24;
        int elapsedDays = (int) (different / daysInMilli);

        String stringDate;
        if (elapsedDays >= 1) {
            DateFormat dateFormat = new SimpleDateFormat(format);
            stringDate = dateFormat.format(date);
        } else {
            stringDate = convertDateDifferentToString(date);
        }

        stringDate = stringDate + "    ";

        int defaultColor = Color.parseColor("#999999");
        CharSequence date1 = stringDate;
        Spannable spannable = new SpannableString(date1);
        // stringDate is the whole spannable text, so pos is 0 and the span covers the date
        // including the trailing spaces.
        int pos = spannable.toString().indexOf(stringDate);
        spannable.setSpan(new ForegroundColorSpan(defaultColor), pos, pos + stringDate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return TextUtils.concat(spannable, status.statusSpannableString());
    }

    /**
     * Adds value units of the Calendar field type, e.g. Calendar.DAY_OF_MONTH with -1 gives the
     * same time one day earlier; Calendar carries into larger fields as needed.
     */
    public static Date addComponnetToDate(Date date, int type, int value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(type, value);
        return calendar.getTime();
    }

    public static boolean isValidEmail(String target) {
        if (target == null || target.isEmpty()) {
            return false;
        }
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    
    public static void showView(View view, boolean show) {
    	showView(view, show, false);
    }
    
    /**
     * A hidden view becomes GONE, which frees its layout space, unless isInvisible asks for
     * INVISIBLE, which keeps it; a null view is ignored.
     */
    public static void showView(View view, boolean show, boolean isInvisible) {
        if (view == null) {
            return;
        }

        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (isInvisible) {
            	view.setVisibility(View.INVISIBLE);
            } else {
            	view.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The view is focused first because the keyboard attaches to the focused view; the manager is
     * returned for reuse, or null for a null view.
     */
    public static InputMethodManager showSoftInput(View editText, int flag) {
    	if (editText == null) {
    		return null;
        }
    	
    	editText.requestFocus();
    	InputMethodManager inputManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputManager.showSoftInput(editText, flag);
	    return inputManager;
    }
    
    /**
     * Uses the focused descendant if there is one, otherwise the group itself; the cast to View
     * selects the View overload instead of recursing into this one.
     */
    public static InputMethodManager hideSoftInput(ViewGroup viewGroup, int flag) {
    	if (viewGroup == null) {
    		return null;
    	}

    	View focusedView = viewGroup.findFocus();
    	if (focusedView != null) {
    		return hideSoftInput(focusedView, flag);
    	} else {
    		return hideSoftInput((View) viewGroup, flag);
    	}
    }
    
    /**
     * Focus is cleared, and the view's window token tells the manager which window's keyboard to
     * hide.
     */
    public static InputMethodManager hideSoftInput(View view, int flag) {
    	if (view == null) {
    		return null;
        }
    	
    	InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	view.clearFocus();
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), flag);
	    return inputManager;
    }

    /**
     * Turns a leading "00" or a single leading "0" into "+": "0012345" becomes "+12345" and "0123"
     * becomes "+123". replaceFirst removes exactly that prefix because startsWith has just matched
     * it. number must not be null.
     */
    public static String replacePhoneZeroPrefix(String number) {
        if (number.startsWith("00")) {
            number = "+" + number.replaceFirst("00", "");
        } else if (number.startsWith("0")) {
            number = "+" + number.replaceFirst("0", "");
        }
        return number;
    }

    /**
     * Builds a maps directions URL with the destination as "lat,lon" in Java's default double
     * formatting, so 50.5 and 14.25 give "daddr=50.5,14.25".
     */
    public static String navigatioString(double lat, double lon) {
        return "http://maps.google.com/maps?daddr="+lat+","+lon;
    }
}
