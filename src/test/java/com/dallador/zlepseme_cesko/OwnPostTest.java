/*
 * Follows a user's own post on the posts page from start to end, using the TimelineJobsTest
 * helpers imported as a group. The grid screen picks the category. A send with an empty title must
 * make no timeline call. Then a title and a gallery photo are added, and the post must appear with
 * one image. Editing changes only the title, and deletion after a confirmation removes the post
 * both on screen and after onRefresh. Each form's result is handed to the timeline with
 * receiveResult under the intent that started it.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.TimelineJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.detail_grid.ActivityDetailGrid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A user creates, edits and deletes a post on a posts page; a blank title is refused. */
@RunWith(AppRun.class)
public class OwnPostTest {

    @Test
    public void ownPostIsCreatedEditedAndDeleted() throws Exception {
        ActivityTimelineDetail timeline = signedInTimeline("+420601000017");
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        timeline.findViewById(R.id.btn_grid).performClick();
        // The grid is built from the timeline's started intent, and the category click is retried
        // until its row exists.
        ActivityDetailGrid grid = Robolectric.buildActivity(ActivityDetailGrid.class, shadowOf(timeline).getNextStartedActivity()).setup().get();
        assertTrue(AppRun.idleUntil(() -> click(grid.getWindow().getDecorView(), "Spolky"), 5000));
        assertTrue(AppRun.idleUntil(() -> texts(list).contains("Trénink mládeže"), 10000));
        // The click starts the form. Its intent is kept because receiveResult later needs it.
        assertTrue(click(list, "New post"));
        Intent started = shadowOf(timeline).getNextStartedActivity();
        ActivityNewPost form = Robolectric.buildActivity(ActivityNewPost.class, started).setup().get();
        // Counts timeline server calls, and is read after the blank-title send.
        AtomicInteger calls = timelineCalls();
        List<EditText> fields = new java.util.ArrayList<>();
        // edits collects the form's edit fields in view order: index 0 is the title and index 1
        // the text, as the later setText calls rely on.
        edits(form.getWindow().getDecorView(), fields);
        fields.get(1).setText("Sraz v sobotu v devět u vchodu.");
        assertTrue(click(form.getWindow().getDecorView(), "Send"));
        // The condition is never true, so this only idles half a second, long enough for a request
        // to have been made.
        AppRun.idleUntil(() -> false, 500);
        // Zero calls means the blank title was refused before anything reached the server.
        assertEquals(0, calls.get());
        fields.get(0).setText("Brigáda v parku");
        // a photo from the gallery goes up to the signed storage URL as it is added
        form.findViewById(R.id.photo_iv).performClick();
        // Item 1 of the photo source dialog picks the gallery. The started picker is then answered
        // with the file URI of a generated 40 by 30 PNG in the cache directory.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "park.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Gives the photo's upload time to finish before sending, so the post carries it.
        AppRun.idleUntil(() -> false, 1500);
        assertTrue(click(form.getWindow().getDecorView(), "Send"));
        assertTrue(AppRun.idleUntil(form::isFinishing, 10000));
        shadowOf(timeline).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(AppRun.idleUntil(() -> texts(list).contains("Brigáda v parku"), 10000));
        // Checks the post model as well as the text: the new post's image list has exactly one
        // entry.
        assertTrue(adapter(list).posts.stream().anyMatch(post -> "Brigáda v parku".equals(post.getTitle()) && post.getImages().size() == 1));

        // Clicking the card's collapse area opens its menu, from which Edit starts the form again.
        card(list, "Brigáda v parku").findViewById(R.id.collapseLl).performClick();
        menu(timeline, "Edit");
        started = shadowOf(timeline).getNextStartedActivity();
        ActivityNewPost edit = Robolectric.buildActivity(ActivityNewPost.class, started).setup().get();
        // The list is reused, so it is cleared first. Otherwise index 0 would still point at the
        // old form's title.
        fields.clear();
        edits(edit.getWindow().getDecorView(), fields);
        fields.get(0).setText("Brigáda v parku v sobotu");
        assertTrue(click(edit.getWindow().getDecorView(), "Send"));
        assertTrue(AppRun.idleUntil(edit::isFinishing, 10000));
        shadowOf(timeline).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(AppRun.idleUntil(() -> texts(list).contains("Brigáda v parku v sobotu"), 10000));
        // The body text survives, although only the title was changed.
        assertTrue(texts(list).contains("Sraz v sobotu v devět u vchodu."));

        card(list, "Brigáda v parku v sobotu").findViewById(R.id.collapseLl).performClick();
        menu(timeline, "Delete");
        // Delete asks for confirmation, and the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> !texts(list).contains("Brigáda v parku v sobotu"), 10000));
        // A reload shows the deletion reached the server, rather than only being removed from the
        // list on screen.
        timeline.onRefresh();
        assertTrue(AppRun.idleUntil(() -> texts(list).contains("Trénink mládeže"), 10000));
        assertFalse(texts(list).contains("Brigáda v parku v sobotu"));
    }
}
