package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportStart;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportSubStart;
import com.dallador.zlepseme_cesko.photoreport.ActivityReportDefaultImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Photo report jobs, from the city menu's link through the report screens to the stand-in. */
@RunWith(AppRun.class)
public class PhotoReportJobsTest {

    @Test
    public void reportAProblem() {
        Activity start = startFromLink("app:addIssue", ActivityPhotoreportStart.class);
        start.findViewById(R.id.zmapujtoLL).performClick();
        ActivityTakePhoto take = open(ActivityTakePhoto.class);
        addTemplatePhoto(take);
        take.findViewById(R.id.navigation_right_text_item).performClick();
        Activity category = open(ActivityPhotoReport.class);
        AppRun.idleUntil(() -> texts(category).contains("Komunikace"), 10000);
        System.out.println("CAT " + texts(category));
        ListView list = category.findViewById(R.id.list);
        clickRow(list, "Komunikace");
        System.out.println("CAT2 " + texts(category));
        clickRow(list, "Výtluk");
        category.findViewById(R.id.navigation_right_text_item).performClick();
        Activity fill = open(ActivityPhotoReportFill.class);
        System.out.println("FILL " + texts(fill));
        type(fill, R.id.name, "Jana Nováková");
        type(fill, R.id.email, "jana@example.cz");
        type(fill, R.id.phone, "+420777123456");
        type(fill, R.id.comment, "Díra u přechodu");
        fill.findViewById(R.id.navigation_right_text_item).performClick();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        Activity location = open(ActivityPhotoLocation.class);
        System.out.println("LOC " + texts(location));
    }

    @Test
    public void reportAnAnimal() {
        Activity start = startFromLink("app:animal", ActivityPhotoreportStart.class);
        Activity sub = open(ActivityPhotoreportSubStart.class);
        sub.findViewById(R.id.second_button).performClick();
        ActivityTakePhoto take = open(ActivityTakePhoto.class);
        addTemplatePhoto(take);
        take.findViewById(R.id.navigation_right_text_item).performClick();
        Activity fill = open(ActivityPhotoReportFill.class);
        System.out.println("FILL " + texts(fill));
        System.out.println("JSON " + ManagerPhotoReport.getInstance().getPhotoReport().getReportJson());
    }

    /** Adds the first template picture on the photo screen and waits for its upload. */
    static void addTemplatePhoto(ActivityTakePhoto take) {
        int before = ManagerPhotoReport.getInstance().getPhotoReport().getImageIdJsonArray().length();
        take.findViewById(R.id.buttonLeft).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        Intent forImages = started(ActivityReportDefaultImages.class);
        Activity images = Robolectric.buildActivity(ActivityReportDefaultImages.class, forImages).setup().get();
        ((android.widget.GridView) images.findViewById(R.id.gridView)).getChildAt(0).performClick();
        shadowOf(take).receiveResult(forImages, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        assertTrue(AppRun.idleUntil(() -> ManagerPhotoReport.getInstance().getPhotoReport().getImageIdJsonArray().length() == before + 1, 10000));
    }

    static void clickRow(ListView list, String title) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> rowTexts = new ArrayList<>();
            AppRun.visibleTexts(list.getChildAt(i), rowTexts);
            if (rowTexts.contains(title)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void type(Activity activity, int id, String text) {
        ((com.dallador.zlepseme_cesko.view.EditTextView) activity.findViewById(id)).getEditText().setText(text);
    }

    /** The timeline opened with a city menu link, as a menu tile or a push opens it; returns the screen it starts. */
    static Activity startFromLink(String link, Class<? extends Activity> type) {
        Robolectric.buildActivity(ActivityTimelineDetail.class,
                new Intent().putExtra(ActivityTimelineDetail.EXTRA_APP_TAB_LINK, link)).setup();
        return open(type);
    }

    /** Opens the screen of the type that the app started last. */
    static <T extends Activity> T open(Class<T> type) {
        Intent intent = started(type);
        assertNotNull("not started: " + type.getSimpleName(), intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The started intents, up to the last that opens the class (permission requests are passed over); null when none does. */
    static Intent started(Class<?> type) {
        Intent found = null;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppRun.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }
}
