/*
 * Follows a newly signed-up user through settings in several steps. The user adds Kolín with its
 * consent, gives it a street, reopens it to see the saved street and deletes it. It then checks
 * that backing out of one consent screen does not block the next municipality's. Each screen is
 * taken with LoginJobsTest.next from the screen that started it, and returnResult hands a finished
 * screen's result back to its starter, so every step depends on the one before having opened the
 * next screen. Text checks poll the views with AppRun.texts for up to 10 s while the server
 * answers.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.LoginJobsTest.next;
import static com.dallador.zlepseme_cesko.LoginJobsTest.pickFromList;
import static com.dallador.zlepseme_cesko.LoginJobsTest.returnResult;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dallador.zlepseme_cesko.login.ActivityCitySelect;
import com.dallador.zlepseme_cesko.login.ActivityStreetSelect;
import com.dallador.zlepseme_cesko.login.gdpr.ActivityNewCityGDPR;
import com.dallador.zlepseme_cesko.login.gdpr.GdprSwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Followed municipalities: add one with its consent and a street, then delete it. */
@RunWith(AppRun.class)
public class SubscriptionJobsTest {

    @Test
    public void userAddsMunicipalityWithConsentAndStreetThenDeletesIt() {
        ActivityTimelineDetail home = LoginJobsTest.signUp("777200001", "Táb", "Tábor");
        home.findViewById(R.id.toolbarItem5).performClick();
        ActivityHamburgerMenu menu = next(home, ActivityHamburgerMenu.class);
        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, 2, 2);
        ActivitySettings settings = next(menu, ActivitySettings.class);
        // The resident municipality chosen at sign-up must be listed before anything is added.
        assertTrue(AppRun.idleUntil(() -> texts(settings).toString().contains("Tábor"), 10000));

        settings.findViewById(R.id.addNewCity).performClick();
        ActivityCitySelect picker = next(settings, ActivityCitySelect.class);
        pickFromList(picker, "Kol", "Kolín");
        returnResult(settings, picker);
        ActivityNewCityGDPR consent = next(settings, ActivityNewCityGDPR.class);
        assertTrue(AppRun.idleUntil(() -> texts(consent).toString().contains("osobních údajů obcí Kolín pro"), 10000));
        ((GdprSwitchView) consent.findViewById(R.id.gdpr_layout)).getLabelSwitch().setChecked(true);
        consent.findViewById(R.id.navigation_right_text_item).performClick();
        assertTrue(AppRun.idleUntil(consent::isFinishing, 10000));
        returnResult(settings, consent);

        // Once the consent is returned, settings opens the new subscription's screen, which starts
        // with all notifications on.
        ActivitySettingsCity subscription = next(settings, ActivitySettingsCity.class);
        assertTrue(AppRun.idleUntil(() -> texts(subscription).containsAll(Arrays.asList("Kolín", "All notifications")), 10000));
        subscription.findViewById(R.id.addNewStreet).performClick();
        ActivityStreetSelect streets = next(subscription, ActivityStreetSelect.class);
        pickFromList(streets, "Hus", "Husova");
        returnResult(subscription, streets);
        // The picked street shows as soon as the picker's result is returned, before anything is
        // saved.
        assertTrue(texts(subscription).contains("Husova"));
        subscription.findViewById(R.id.navigation_right_text_item).performClick();
        // Saving asks for confirmation, and the positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(subscription::isFinishing, 10000));
        returnResult(settings, subscription);
        assertTrue(AppRun.idleUntil(() -> texts(settings).toString().contains("Kolín"), 10000));

        // the street the server keeps for the subscription
        ViewGroup rows = settings.findViewById(R.id.cities_list);
        // Row 1 is taken as the Kolín entry, below the resident Tábor. Reopening it shows what was
        // stored for the subscription.
        rows.getChildAt(1).findViewById(R.id.foregroundView).performClick();
        ActivitySettingsCity saved = next(settings, ActivitySettingsCity.class);
        assertTrue(AppRun.idleUntil(() -> texts(saved).containsAll(Arrays.asList("Husova", "All notifications")), 10000));
        // Finishing without saving leaves the subscription as the server holds it.
        saved.finish();
        returnResult(settings, saved);
        assertTrue(AppRun.idleUntil(() -> texts(settings).toString().contains("Kolín"), 10000));

        rows.getChildAt(1).findViewById(R.id.deleteView).performClick();
        // In the delete dialog the neutral button confirms the removal. Afterwards only Kolín
        // disappears, and Tábor stays marked as resident.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(AppRun.idleUntil(() -> !texts(settings).toString().contains("Kolín"), 10000));
        assertTrue(texts(settings).contains("Tábor (resident)"));

        // a consent left with the back key gives way to the next municipality's
        settings.findViewById(R.id.addNewCity).performClick();
        ActivityCitySelect first = next(settings, ActivityCitySelect.class);
        pickFromList(first, "Mni", "Mnichovo Hradiště");
        returnResult(settings, first);
        ActivityNewCityGDPR left = next(settings, ActivityNewCityGDPR.class);
        assertTrue(AppRun.idleUntil(() -> texts(left).toString().contains("obcí Mnichovo Hradiště"), 10000));
        // Leaving with back must not keep Mnichovo Hradiště pending: the next pick, Kolín, has to
        // get a consent screen naming Kolín.
        left.onBackPressed();
        returnResult(settings, left);
        settings.findViewById(R.id.addNewCity).performClick();
        ActivityCitySelect second = next(settings, ActivityCitySelect.class);
        pickFromList(second, "Kol", "Kolín");
        returnResult(settings, second);
        ActivityNewCityGDPR consentAgain = next(settings, ActivityNewCityGDPR.class);
        assertTrue(AppRun.idleUntil(() -> texts(consentAgain).toString().contains("obcí Kolín"), 10000));
    }
}
