/*
 * Runs the photo report screens end to end under Robolectric. The timeline is opened with an
 * app-link extra, and each following screen is built from the intent the app started. The test
 * answers permissions and runs location lookups itself, because Robolectric does neither. Four
 * cases cover a problem report; an animal report followed by a police call; a report saved offline
 * and sent when connectivity returns; and a place in an excluded zone, which redirects at the
 * start and blocks sending. started drains the application's started intents, so open,
 * awaitStarted and started must each follow the start they expect, and each consumes everything
 * before it.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.map.LocationMapFragment;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportPolice;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportStart;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportSubStart;
import com.dallador.zlepseme_cesko.photoreport.ActivityReportDefaultImages;
import com.dallador.zlepseme_cesko.realm.MROfflineReport.MROfflineReport;
import com.dallador.zlepseme_cesko.realm.MRRealmObject;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Photo report jobs, from the city menu's link through the report screens to the stand-in. */
@RunWith(AppRun.class)
public class PhotoReportJobsTest {

    @Test
    public void reportAProblem() {
        // Only location and notifications are allowed here. Gallery and camera are asked for on
        // the photo screen and answered there.
        allowAndPlaceDevice(50.5262, 14.9701);
        Activity start = startFromLink("app:addIssue", ActivityPhotoreportStart.class);
        start.findViewById(R.id.zmapujtoLL).performClick();
        ActivityTakePhoto take = open(ActivityTakePhoto.class);
        // the photo screen asks for the gallery and the camera
        PlayServicesTest.answerPermission(true, Manifest.permission.READ_MEDIA_IMAGES);
        PlayServicesTest.answerPermission(true, Manifest.permission.CAMERA);
        assertFalse(take.isFinishing());
        addTemplatePhoto(take);
        take.findViewById(R.id.navigation_right_text_item).performClick();
        Activity category = open(ActivityPhotoReport.class);
        ListView list = category.findViewById(R.id.list);
        // Two clicks: a group row, then one of its categories. Each is searched among the rows
        // visible at that moment.
        clickRow(list, "Komunikace");
        clickRow(list, "Výtluk");
        category.findViewById(R.id.navigation_right_text_item).performClick();
        fillContact(open(ActivityPhotoReportFill.class), "Díra u přechodu");
        ActivityPhotoLocation place = open(ActivityPhotoLocation.class);
        setPlace(place);
        place.findViewById(R.id.navigation_right_text_item).performClick();

        // the stand-in's answer opens the timeline with the success dialog and the report's number
        Robolectric.buildActivity(ActivityTimelineDetail.class, awaitStarted(ActivityTimelineDetail.class)).setup();
        // The dialog's visible texts are read after the timeline has been set up.
        assertTrue(dialogTexts().contains("Report sent"));
        // The report number varies, so only its format is matched.
        assertTrue(dialogTexts().stream().anyMatch(text -> text.matches("Report number: \\d+")));
        // After sending, ManagerPhotoReport holds no current report.
        assertNull(ManagerPhotoReport.getInstance().getPhotoReport());
    }

    @Test
    public void reportAnAnimalAndCallThePolice() {
        // Camera and gallery are granted in advance, so the photo screen needs no answers.
        allowAndPlaceDevice(50.5262, 14.9701, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        Activity start = startFromLink("app:addIssue", ActivityPhotoreportStart.class);
        start.findViewById(R.id.animalLL).performClick();
        Activity sub = open(ActivityPhotoreportSubStart.class);
        sub.findViewById(R.id.second_button).performClick();
        ActivityTakePhoto take = open(ActivityTakePhoto.class);
        addTemplatePhoto(take);
        // no category step: the animal detective's service, its status as chosen (abuse)
        take.findViewById(R.id.navigation_right_text_item).performClick();
        Activity fill = open(ActivityPhotoReportFill.class);
        // The status chosen on the sub screen does not appear again as text on the fill screen.
        assertFalse(texts(fill).contains("Týrání zvířete"));
        fillContact(fill, "Pes uvázaný bez vody");
        ActivityPhotoLocation place = open(ActivityPhotoLocation.class);
        setPlace(place);
        place.findViewById(R.id.navigation_right_text_item).performClick();
        Robolectric.buildActivity(ActivityTimelineDetail.class, awaitStarted(ActivityTimelineDetail.class)).setup();
        assertTrue(dialogTexts().contains("Report sent"));

        // the police tile calls after asking for the phone permission and a confirmation
        start.findViewById(R.id.policeLL).performClick();
        Activity police = open(ActivityPhotoreportPolice.class);
        police.findViewById(R.id.call_button_1).performClick();
        // Idles so that the call button's permission request is made before it is answered.
        AppRun.idleUntil(() -> false, 700);
        PlayServicesTest.answerPermission(true, Manifest.permission.CALL_PHONE);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation's message is the same number the call intent must dial.
        assertEquals("158", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's posted work, so the call intent is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:158", call.getDataString());
    }

    @Test
    public void reportSavedOfflineIsListedThenSent() {
        allowAndPlaceDevice(50.5262, 14.9701, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // Offline before the flow starts, so sending saves the report locally instead.
        PhotoReportRulesTest.setOnline(false);
        // no categories in memory, as after a sent report: the screen lists the cached ones
        ManagerPhotoReport.getInstance().clearGroupArray();
        startFromLink("app:zmapujto", ActivityPhotoreportStart.class);
        ActivityTakePhoto take = open(ActivityTakePhoto.class);
        addTemplatePhoto(take);
        take.findViewById(R.id.navigation_right_text_item).performClick();
        Activity category = open(ActivityPhotoReport.class);
        ListView list = category.findViewById(R.id.list);
        clickRow(list, "Odpady");
        clickRow(list, "Černá skládka");
        category.findViewById(R.id.navigation_right_text_item).performClick();
        fillContact(open(ActivityPhotoReportFill.class), "Pneumatiky v lese");
        ActivityPhotoLocation place = open(ActivityPhotoLocation.class);
        setPlace(place);
        place.findViewById(R.id.navigation_right_text_item).performClick();

        Activity timeline = Robolectric.buildActivity(ActivityTimelineDetail.class, awaitStarted(ActivityTimelineDetail.class)).setup().get();
        // The toast names the offline save, while the screen that follows is the same timeline as
        // when online.
        assertEquals(LocaleHelper.getString(R.string.photo_report_offline_save), ShadowToast.getTextOfLatestToast());
        // toolbarItem4 opens notifications, where the saved report is listed until it is sent.
        timeline.findViewById(R.id.toolbarItem4).performClick();
        assertTrue(texts(open(ActivityNotification.class)).contains("Saved report waiting to be sent"));

        // back online, the app sends it
        PhotoReportRulesTest.setOnline(true);
        // The connectivity broadcast brings on the retry. The test then waits until no
        // MROfflineReport is left in the default Realm.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(AppRun.idleUntil(() -> MRRealmObject.getDefaultRealm().where(MROfflineReport.class).count() == 0, 10000));
        // A newly built notification screen reads the list again, so a stale list cannot pass.
        assertFalse(texts(Robolectric.buildActivity(ActivityNotification.class).setup().get()).contains("Saved report waiting to be sent"));
    }

    @Test
    public void excludedZoneRedirectsAtTheStartAndWhenSending() {
        allowAndPlaceDevice(50.5606, 15.9131, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES); // Trutnov, which takes reports in its own system
        Activity start = startFromLink("app:addIssue", ActivityPhotoreportStart.class);
        // The start screen checks the zone only after a location lookup has run.
        runLocationServices();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("Trutnov"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the accepted alert's work, so the intent for the zone's own reporting page is
        // recorded before its data is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://hlaseni.tmapy.cz/#579025", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The report flow can still begin after the redirect, and the zone is checked again when
        // sending.
        start.findViewById(R.id.likeLL).performClick();
        ActivityTakePhoto take = open(ActivityTakePhoto.class);
        addTemplatePhoto(take);
        take.findViewById(R.id.navigation_right_text_item).performClick();
        fillContact(open(ActivityPhotoReportFill.class), "Nové lavičky v parku");
        ActivityPhotoLocation place = open(ActivityPhotoLocation.class);
        // No map tap here: the device fix alone lies in the zone.
        runLocationServices();
        assertTrue(AppRun.idleUntil(() -> ManagerPhotoReport.getInstance().getPhotoReport().getLocation() != null, 5000));
        place.findViewById(R.id.navigation_right_text_item).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Trutnov"));
        AppRun.idleUntil(() -> false, 1000);
        // After a one-second idle no timeline has been started, so sending stopped at the alert.
        assertNull(started(ActivityTimelineDetail.class));
    }

    /** The user allows notifications at the start and has allowed location (and the others given); the device stands at the place. */
    static void allowAndPlaceDevice(double latitude, double longitude, String... allowed) {
        // Notifications are answered through PlayServicesTest, while location and the extra
        // permissions are granted directly on the application, so they are held before any screen
        // checks them.
        PlayServicesTest.answerPermission(true, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(allowed);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The fix is stamped with the current time, so its age is close to zero.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Runs the location lookups the app started, as the host would. */
    static void runLocationServices() {
        // Idles 700 ms so the screen has started its lookups. Then all started services are
        // drained and only LocationService intents are run, each created and given one start
        // command. Other services are dropped. The final idle delivers results posted to the main
        // thread.
        AppRun.idleUntil(() -> false, 700);
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (LocationService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(LocationService.class, intent).create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Contact details and the note on the fill screen, then Next. */
    static void fillContact(Activity fill, String note) {
        // Each field is an EditTextView, filled through its inner EditText, and the note goes into
        // comment.
        type(fill, R.id.name, "Jana Nováková");
        type(fill, R.id.email, "jana@example.cz");
        type(fill, R.id.phone, "+420777123456");
        type(fill, R.id.comment, note);
        fill.findViewById(R.id.navigation_right_text_item).performClick();
    }

    /** The place screen takes the device's location; a tap on the map then moves the place. */
    static void setPlace(ActivityPhotoLocation place) {
        // The map gets its marker only after the first location arrives. The tap at 0.6 of the
        // width, at mid height, then moves the place slightly east.
        runLocationServices();
        LocationMapFragment map = place.getMapFragment();
        assertTrue(AppRun.idleUntil(() -> map.getMapCurrent() != null && !map.getMarkerArray().isEmpty(), 5000));
        View view = map.getView();
        PlayServicesTest.tap(view, view.getWidth() * 0.6f, view.getHeight() / 2f);
    }

    /** Adds the first template picture on the photo screen and waits for its upload. */
    static void addTemplatePhoto(ActivityTakePhoto take) {
        // Counts the uploaded image ids before adding, so the final wait is for exactly one more.
        int before = ManagerPhotoReport.getInstance().getPhotoReport().getImageIdJsonArray().length();
        take.findViewById(R.id.buttonLeft).performClick();
        // Item 1 of the source dialog opens the template pictures screen.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent forImages = started(ActivityReportDefaultImages.class);
        Activity images = Robolectric.buildActivity(ActivityReportDefaultImages.class, forImages).setup().get();
        ((android.widget.GridView) images.findViewById(R.id.gridView)).getChildAt(0).performClick();
        shadowOf(take).receiveResult(forImages, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        assertTrue(AppRun.idleUntil(() -> ManagerPhotoReport.getInstance().getPhotoReport().getImageIdJsonArray().length() == before + 1, 10000));
    }

    static void clickRow(ListView list, String title) {
        // Idles first so the list has laid out its rows. Only the children on screen are searched,
        // so a row scrolled out of view is not found.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> rowTexts = new ArrayList<>();
            AppRun.visibleTexts(list.getChildAt(i), rowTexts);
            if (rowTexts.contains(title)) {
                // The adapter position is the first visible position plus the child index. For
                // example, child 2 with first visible position 5 gives 7.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no visible row shows the title.
        throw new AssertionError("no row " + title);
    }

    static void type(Activity activity, int id, String text) {
        ((com.dallador.zlepseme_cesko.view.EditTextView) activity.findViewById(id)).getEditText().setText(text);
    }

    /** The timeline opened with a city menu link, as a menu tile or a push opens it; returns the screen it starts. */
    static Activity startFromLink(String link, Class<? extends Activity> type) {
        // The timeline acts on the link extra during setup and starts the wanted screen, which
        // open then builds.
        Robolectric.buildActivity(ActivityTimelineDetail.class,
                new Intent().putExtra(ActivityTimelineDetail.EXTRA_APP_TAB_LINK, link)).setup();
        return open(type);
    }

    static Intent awaitStarted(Class<?> type) {
        Intent[] found = new Intent[1];
        // The condition keeps an intent found on an earlier pass, because started drains the queue
        // and each pass sees only intents started since the one before.
        AppRun.idleUntil(() -> found[0] != null || (found[0] = started(type)) != null, 10000);
        assertNotNull("not started: " + type.getSimpleName(), found[0]);
        return found[0];
    }

    static List<String> dialogTexts() {
        // Idles first so the latest dialog's views have their texts, then gathers only the visible
        // ones.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        AppRun.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    /** Opens the screen of the type that the app started last. */
    static <T extends Activity> T open(Class<T> type) {
        Intent intent = started(type);
        // Fails, naming the type, when nothing of that type was started.
        assertNotNull("not started: " + type.getSimpleName(), intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The started intents, up to the last that opens the class (permission requests are passed over); null when none does. */
    static Intent started(Class<?> type) {
        Intent found = null;
        // Drains every started intent and keeps the last one for the class. Intents without a
        // component and intents for other classes are consumed too and lost to later calls, so a
        // second call for the same start returns null.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

}
