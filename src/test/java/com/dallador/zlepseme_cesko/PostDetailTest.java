/*
 * Tests the full view of a post. Tapping "Show all comments" on a card opens a PostDetailDialog,
 * which loads the post's comments and shows its image. For a post with an attachment, tapping the
 * file name opens the attachment's link with a view intent. Cards are reached through the
 * TimelineJobsTest helpers, and postDetail returns the dialog that is currently open.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.TimelineJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.detail.detail_dialog.PostDetailDialog;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A post opens in full with its image, all its comments and its attachment. */
@RunWith(AppRun.class)
public class PostDetailTest {

    @Test
    public void postOpensInFullWithItsImageCommentsAndAttachment() {
        ActivityTimelineDetail timeline = timeline();
        // Clicks the first "Show all comments" found anywhere in the activity's view tree.
        assertTrue(click(timeline.getWindow().getDecorView(), "Show all comments"));
        PostDetailDialog detail = postDetail();
        // The comments arrive after the dialog opens, so the test waits for one of them before
        // reading the other texts.
        assertTrue(AppRun.idleUntil(() -> texts(detail.getWindow().getDecorView()).contains("Jak dlouho bude uzavírka trvat?"), 10000));
        List<String> shown = texts(detail.getWindow().getDecorView());
        assertTrue(shown.contains("Uzavírka Turnovské ulice"));
        assertTrue(shown.contains("Podle úřadu do konce měsíce."));
        assertTrue(detail.findViewById(R.id.image_container_view).isShown());

        // an attachment opens in the browser
        detail.dismiss();
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        assertTrue(click(card(list, "Změna svozu odpadu"), "Show all comments"));
        // The condition both waits for the new dialog and taps the attachment name. It is retried
        // until the dialog exists and the file name is shown.
        assertTrue(AppRun.idleUntil(() -> postDetail() != null && click(postDetail().getWindow().getDecorView(), "harmonogram-svozu.pdf"), 10000));
        Intent browser = shadowOf(timeline).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the end of the link is checked, so the assertion does not depend on the host in the
        // URL.
        assertTrue(browser.getDataString().endsWith("/pages/waste-2886"));
    }
}
