/*
 * Checks the rules the city jobs rest on, without driving any screens. handleContentClick must
 * route "app:" links to their screens. The municipal feeds must parse into their objects. Desk
 * item descriptions must yield pairs of attachment name and URL. Feeds are fetched through load,
 * which turns a Retrofit callback into a bounded wait.
 */
package com.dallador.zlepseme_cesko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dallador.zlepseme_cesko.city_info.ActivityCityInfoTabs;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.manager.municipality_info.MnichovoHradisteInfoManager;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar.MunicipalityCalendarEvent;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Info.MunicipalityInfoResponse;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Info.MunicipalityInfoResponseItem;
import com.dallador.zlepseme_cesko.manager.municipality_info.OrganizationStructure.MunicipalityOrganizationUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The rules the city menu jobs rest on: menu links by type and the municipal feeds (the question length: CityQuestionJobTest). */
@RunWith(AppRun.class)
public class CityMenuRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void menuLinksOpenTheScreenOfTheirType() {
        // Empties the application's queue so that each read below sees only the start made by the
        // link just handled.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        ActivityTimelineDetail.handleContentClick("app:emergencyLines", app);
        assertEquals(ActivityEmergency.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ActivityTimelineDetail.handleContentClick("app:whereToGo", app);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityCityInfoTabs.class.getName(), info.getComponent().getClassName());
        // The section to show travels in the "scroll" extra, just as the grid's contacts item
        // sends "institutions".
        assertEquals("whereToGo", info.getStringExtra("scroll"));
        ActivityTimelineDetail.handleContentClick("app:registration", app);
        assertEquals(LoginDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // an unknown app link and a link of no known scheme open nothing
        ActivityTimelineDetail.handleContentClick("app:unknown", app);
        ActivityTimelineDetail.handleContentClick("mailto:a@b.cz", app);
        // One null check covers both links, since a start from either one would still be in the
        // queue.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void municipalFeedsAreReadIntoTheirObjects() {
        // A method reference fits Loader because getInfo takes the callback and returns the Call.
        MunicipalityInfoResponse desk = load(MnichovoHradisteInfoManager.getInstance()::getInfo);
        assertEquals(3, desk.items.size());
        assertEquals("Rozpočtové opatření č. 3", desk.items.get(1).title);
        assertTrue(desk.items.get(1).link.endsWith("/pages/desk-2"));

        // Only the first event of the calendar feed is checked.
        MunicipalityCalendarEvent event = load(MnichovoHradisteInfoManager.getInstance()::getCalendarList).event.get(0);
        assertEquals("Zámecké slavnosti", event.getName());
        assertEquals("Zámek Mnichovo Hradiště", event.getPlace().getPlaceName());
        // x is the longitude, y the latitude
        assertEquals(50.5268, event.getPlace().getGps().latitude, 1e-9);
        assertEquals(14.9729, event.getPlace().getGps().longitude, 1e-9);
        // a one-day event reads as its day and two times
        String when = event.getDate().getDatePairs().iterator().next().getPairString();
        // The pattern requires day.month.year followed by a start time and an end time, every part
        // two digits except the four-digit year.
        assertTrue(when, when.matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d - \\d\\d:\\d\\d"));

        List<MunicipalityOrganizationUnit> units = load(MnichovoHradisteInfoManager.getInstance()::getOrganizationStructure);
        // The person is the first item of the first unit of the structure.
        MunicipalityOrganizationUnit mayor = units.get(0).getItems().get(0);
        assertTrue(mayor.isPerson());
        assertEquals("Mgr. Ondřej Lochman", mayor.getFullNane(" "));
        assertEquals("Starosta", mayor.getRoles().get(0).getName());
    }

    @Test
    public void deskAttachmentsAreTheLinksOfTheDescription() {
        // The description is HTML; each anchor in it should become one attachment.
        MunicipalityInfoResponseItem item = MunicipalityInfoResponseItem.create("Vyhláška", null,
                "Návrh <a href=\"/data/plan.pdf\" target=\"_blank\">plán</a> a <a href=\"https://town.example/mapa.png\">mapa</a>");
        List<List<String>> attachments = item.parseAttachments();
        // A relative href is made absolute and an absolute href is kept as it is. Each one is
        // paired with its file name, the last segment of the path.
        assertEquals(List.of("plan.pdf", "http://www.town.example/data/plan.pdf"), attachments.get(0));
        assertEquals(List.of("mapa.png", "https://town.example/mapa.png"), attachments.get(1));
        // An empty description gives an empty list, not null.
        assertTrue(MunicipalityInfoResponseItem.create("Bez příloh", null, "").parseAttachments().isEmpty());
    }

    /**
     * Matches the managers' fetch methods, which take a callback and return the Call.
     */
    private interface Loader<T> {
        Call<T> load(Callback<T> callback);
    }

    /**
     * A failure throws an AssertionError from inside the callback. A null body leaves got empty,
     * so the wait fails after 5000 ms.
     */
    private static <T> T load(Loader<T> loader) {
        AtomicReference<T> got = new AtomicReference<>();
        loader.load(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                got.set(response.body());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                throw new AssertionError(t);
            }
        });
        assertTrue(AppRun.idleUntil(() -> got.get() != null, 5000));
        return got.get();
    }
}
