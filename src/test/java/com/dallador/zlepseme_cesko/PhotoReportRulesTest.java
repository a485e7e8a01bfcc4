/*
 * Robolectric tests of the rules behind the photo report flow: each wizard screen refuses to go on
 * while its input is missing or invalid, a stored report waits in the offline queue until the
 * connection returns, and excluded zones match by distance. The screens are driven through the
 * helpers of PhotoReportJobsTest, which start the flow from a link, open the started activity,
 * type into fields and click list rows. The tests share the ManagerPhotoReport singleton and the
 * default Realm. The package-visible helpers assertToast and setOnline check the latest toast and
 * switch the emulated network state.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.PhotoReportJobsTest.addTemplatePhoto;
import static com.dallador.zlepseme_cesko.PhotoReportJobsTest.clickRow;
import static com.dallador.zlepseme_cesko.PhotoReportJobsTest.open;
import static com.dallador.zlepseme_cesko.PhotoReportJobsTest.startFromLink;
import static com.dallador.zlepseme_cesko.PhotoReportJobsTest.started;
import static com.dallador.zlepseme_cesko.PhotoReportJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.photo.ExcludedReportLocation;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportStart;
import com.dallador.zlepseme_cesko.realm.MROfflineReport.MROfflineReport;
import com.dallador.zlepseme_cesko.realm.MROfflineReport.MROfflineReportImage;
import com.dallador.zlepseme_cesko.realm.MRRealmObject;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.realm.Realm;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The rules the photo report jobs rest on: the step checks, the offline queue, the excluded zones. */
@RunWith(AppRun.class)
public class PhotoReportRulesTest {

    /**
     * Walks the wizard forwards. At each step the right navigation item is tapped once without
     * that step's input, which must show the step's error toast and leave the next screen
     * unstarted. Then the input is supplied and the tap is repeated.
     */
    @Test
    public void eachStepStopsUntilItsPartIsGiven() {
        Activity start = startFromLink("app:zmapujto", ActivityPhotoreportStart.class);
        ActivityTakePhoto take = open(ActivityTakePhoto.class);
        take.findViewById(R.id.navigation_right_text_item).performClick();
        // Only the newest toast is compared, so each check must directly follow the tap that
        // should raise it.
        assertToast(R.string.photo_report_no_image_error);
        assertNull(started(ActivityPhotoReport.class));

        // With a photo present, the same tap now moves on to the category screen.
        addTemplatePhoto(take);
        take.findViewById(R.id.navigation_right_text_item).performClick();
        Activity category = open(ActivityPhotoReport.class);
        category.findViewById(R.id.navigation_right_text_item).performClick();
        assertToast(R.string.photo_report_error_service);
        assertNull(started(ActivityPhotoReportFill.class));

        ListView list = category.findViewById(R.id.list);
        // A category row is picked first and then a row under it; both are found by their visible
        // label.
        clickRow(list, "Odpady");
        clickRow(list, "Černá skládka");
        category.findViewById(R.id.navigation_right_text_item).performClick();
        Activity fill = open(ActivityPhotoReportFill.class);
        type(fill, R.id.name, "Jana Nováková");
        type(fill, R.id.email, "jana@example.cz");
        type(fill, R.id.phone, "+420777123456");
        // the required description is the typed note
        fill.findViewById(R.id.navigation_right_text_item).performClick();
        // Name, e-mail and phone are filled, but the attributes error still appears because the
        // comment field is empty.
        assertToast(R.string.photo_report_error_attributes);
        assertNull(started(ActivityPhotoLocation.class));
        type(fill, R.id.comment, "Díra u přechodu");
        fill.findViewById(R.id.navigation_right_text_item).performClick();

        // no place yet: nothing is sent
        Activity place = open(ActivityPhotoLocation.class);
        // With no place chosen, the tap shows the location error and the timeline is never opened,
        // so no report leaves the device.
        place.findViewById(R.id.navigation_right_text_item).performClick();
        assertToast(R.string.photo_report_error_set_location);
        assertNull(started(ActivityTimelineDetail.class));

        // back on the form, an e-mail that is no address stops it
        type(fill, R.id.email, "jana@");
        // The form activity `fill` is still alive behind the place screen. With the attributes now
        // given, the e-mail check is the one that fails for "jana@", which has nothing after the
        // "@".
        fill.findViewById(R.id.navigation_right_text_item).performClick();
        assertToast(R.string.photo_report_error_valid_email);
        assertNull(started(ActivityPhotoLocation.class));
    }

    /**
     * One photo is uploaded for real to get a server id. Then a report is stored offline with that
     * photo plus a second one that has no id. After that, a connectivity broadcast must upload the
     * second photo and send the report, which empties the queue.
     */
    @Test
    public void storedReportWaitsOfflineThenIsSentWithItsPhotoIds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File uploaded = jpeg(app, "uploaded.jpg");
        File waiting = jpeg(app, "waiting.jpg");
        // A one-element array lets the anonymous callback store the id into a variable that the
        // lambda below can read.
        String[] uploadedId = new String[1];
        ManagerPhotoReport.getInstance().uploadImage(uploaded, new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                uploadedId[0] = response.body().optString("id");
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
            }
        });
        // Waits up to 10 s for the callback. The offline report below needs a real uploaded id.
        assertTrue(AppRun.idleUntil(() -> uploadedId[0] != null, 10000));

        // The network is switched off before the report is stored, so the check below cannot send
        // it.
        setOnline(false);
        Realm realm = MRRealmObject.getDefaultRealm();
        // Realm creates objects only inside a write transaction. The report and both images are
        // created and linked in the same transaction.
        realm.beginTransaction();
        MROfflineReport report = realm.createObject(MROfflineReport.class);
        report.setOfflineString("{\"name\":\"Jana\",\"email\":\"jana@example.cz\",\"phone\":\"+420777123456\",\"lat\":50.5262,"
                + "\"long\":14.9701,\"accuracy\":0,\"service_code\":\"vytluk\",\"attributes\":{\"popis\":\"Díra\"}}");
        report.images.add(image(realm, uploadedId[0], uploaded));
        // A null id marks the photo that still has to be uploaded. Its file must exist until then.
        report.images.add(image(realm, null, waiting));
        realm.commitTransaction();

        ManagerPhotoReport.getInstance().checkOfflineReportsToSend();
        // The condition never holds, so this just runs the main loop for 500 ms to give any send
        // attempt time to happen.
        AppRun.idleUntil(() -> false, 500);
        assertEquals(1, realm.where(MROfflineReport.class).count());
        assertTrue(waiting.exists());

        // the connection comes back: the app's receiver uploads the waiting photo and sends the report
        setOnline(true);
        // The broadcast is sent only after setOnline(true), so the receiver that reacts to it sees
        // a connected network.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(AppRun.idleUntil(() -> realm.where(MROfflineReport.class).count() == 0, 10000));
        assertFalse(waiting.exists());
        // Sending removes the image records along with the report and deletes the waiting photo's
        // local file.
        assertEquals(0, realm.where(MROfflineReportImage.class).count());
    }

    @Test
    public void excludedZoneCoversItsRadiusAndOffersARedirectOnlyWithAnAddress() {
        Activity start = startFromLink("app:addIssue", ActivityPhotoreportStart.class);
        ManagerPhotoReport manager = ManagerPhotoReport.getInstance();
        // Trutnov's zone has a radius of 5 km: 4.9 km east of its centre is inside, 5.1 km is not
        assertEquals(ExcludedReportLocation.mTrutnov, manager.checkExcludedMatchForLocation(at(50.560556, 15.913056 + 4900 / 70700.0)));
        assertNull(manager.checkExcludedMatchForLocation(at(50.560556, 15.913056 + 5100 / 70700.0)));
        // A point at the same latitude and longitude as the offline report above matches no zone.
        assertNull(manager.checkExcludedMatchForLocation(at(50.5262, 14.9701)));

        // a zone without a redirect address only closes
        AlertDialog haiger = manager.checkExcludedMatchForLocation(at(50.742021, 8.20394)).showExcludedAlert(start);
        assertEquals("Diese Funktion ist für Ihre Gemeinde nicht verfügbar.", shadowOf(haiger).getMessage().toString());
        // The alert shows its message in German, and its positive button is hidden rather than
        // missing, so it can only be closed.
        assertEquals(View.GONE, haiger.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    static void assertToast(int text) {
        // The expected text is resolved through LocaleHelper, so the check follows the app's
        // current language instead of a fixed string.
        assertEquals(LocaleHelper.getString(text), ShadowToast.getTextOfLatestToast());
    }

    static void setOnline(boolean online) {
        // Replaces the emulated network info for both Wi-Fi and mobile with the same state. A
        // connectivity check of either type then gives the same answer.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    /**
     * Must be called inside an open write transaction. The image stores the file's absolute path
     * and the given id, which may be null.
     */
    private static MROfflineReportImage image(Realm realm, String id, File file) {
        MROfflineReportImage image = realm.createObject(MROfflineReportImage.class);
        image.setId(id);
        image.setImageFile(file.getAbsolutePath());
        return image;
    }

    private static File jpeg(Context context, String name) throws IOException {
        // Writes an 8×8 bitmap compressed as JPEG at quality 90 into the app-private
        // "photo_report" directory, so the file is a real image that can be decoded and uploaded.
        File file = new File(context.getDir("photo_report", Context.MODE_PRIVATE), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static Location at(double latitude, double longitude) {
        // Only latitude and longitude are set, with an empty provider name. Accuracy, time and the
        // other fields keep their defaults.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
