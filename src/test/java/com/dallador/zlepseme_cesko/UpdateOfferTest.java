/*
 * Builds the app's timeline screen twice in a Robolectric run, with the update manager set up as
 * the Play Core fake that reports version 2000. After the first start it reads the latest alert
 * dialog and checks its text. It then clicks the positive button and looks among the started
 * activities for a view intent. The second start comes after dismissing that dialog and must leave
 * the same dialog as the latest one. Both starts go through start(), which sets the same
 * preferences and flag each time, so they differ only in what the app remembers between them.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The splash of a start offers an update the store has, at most once a day; "Update" opens the store listing. */
@RunWith(AppRun.class)
public class UpdateOfferTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The screens started, kept: the update manager holds the first one weakly. */
    private final List<ActivityTimelineDetail> starts = new ArrayList<>();

    @Test
    public void startOffersUpdateOnceADayAndUpdateOpensStoreListing() {
        ((FakeAppUpdateManager) AppUpdateManagerFactory.create(app)).setUpdateAvailable(2000);
        AlertDialog offer = start();
        assertNotNull(offer);
        // The app name and the available version code must appear together as "name: 2000"
        // somewhere among the dialog's texts.
        assertTrue(texts(offer.getWindow().getDecorView()).contains(app.getString(R.string.app_name) + ": 2000"));

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before the started activities are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = null;
        // Drains every recorded start and keeps the last ACTION_VIEW one, as other screens may be
        // started too; if none is a view intent, store stays null and the next line fails with a
        // NullPointerException.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            store = Intent.ACTION_VIEW.equals(next.getAction()) ? next : store;
        }
        assertEquals("https://play.google.com/store/apps/details?id=com.dallador.zlepseme_cesko", store.getDataString());

        // a second start the same day asks the store no more
        offer.dismiss();
        // The dismissed offer can only still be the latest dialog if the second start showed no
        // new dialog at all.
        assertSame(offer, start());
    }

    /** A start with the country and language chosen: the splash goes by itself; the latest dialog shown after it. */
    private AlertDialog start() {
        AppTarget.storeTargetToPreferences(app, AppTarget.cz);
        // Set again on every call, so the second start takes the same launch path as the first.
        SplashActivity.isAppStart = true;
        starts.add(Robolectric.buildActivity(ActivityTimelineDetail.class).setup().get());
        AppRun.idleUntil(() -> false, 1000);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
