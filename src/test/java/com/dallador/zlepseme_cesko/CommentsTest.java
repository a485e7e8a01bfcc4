/*
 * Checks the life of a user's own comment through TimelineJobsTest's helpers. A signed-in user
 * opens all comments of a post and finds an existing comment. Then the user sends a comment that
 * is too short, which is refused without a request. Next the user adds a valid comment, edits it
 * through the row's menu, and deletes it after confirming. Each step waits until the detail
 * dialog's rows reflect the change, and comment looks the rows up by their text.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.TimelineJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.detail.detail_dialog.PostDetailDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Comments are read, added, edited and deleted; a comment under 4 characters is refused. */
@RunWith(AppRun.class)
public class CommentsTest {

    @Test
    public void ownCommentIsAddedEditedAndDeleted() {
        ActivityTimelineDetail timeline = signedInTimeline("+420601000014");
        RecyclerView list = timeline.findViewById(R.id.recyclerView);
        // The click must find and press the text, which opens the post's detail dialog.
        assertTrue(click(timeline.getWindow().getDecorView(), "Show all comments"));
        PostDetailDialog detail = postDetail();
        View shown = detail.getWindow().getDecorView();
        assertTrue(AppRun.idleUntil(() -> texts(shown).contains("Jak dlouho bude uzavírka trvat?"), 10000));
        ViewGroup item = detail.findViewById(R.id.detail_item);
        // The composer is the last child of detail_item.
        View composer = item.getChildAt(item.getChildCount() - 1);
        // The counter is taken before the short comment is sent, so zero afterwards shows the
        // refusal came before any request.
        AtomicInteger calls = timelineCalls();
        ((EditText) composer.findViewById(R.id.makeCommentEt)).setText("Ano");
        composer.findViewById(R.id.sendCommentCv).performClick();
        // "Ano" has three characters, one short of the minimum of four.
        assertEquals("The comment must have at least 4 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, calls.get());

        ((EditText) composer.findViewById(R.id.makeCommentEt)).setText("Díky za zprávu");
        composer.findViewById(R.id.sendCommentCv).performClick();
        // comment returns null until a row with exactly this text appears.
        assertTrue(AppRun.idleUntil(() -> comment(shown, "Díky za zprávu") != null, 10000));
        View mine = comment(shown, "Díky za zprávu");
        // Tapping the row's collapseLl precedes choosing Edit through menu.
        mine.findViewById(R.id.collapseLl).performClick();
        menu(timeline, "Edit");
        ((EditText) mine.findViewById(R.id.makeCommentEt)).setText("Díky za zprávu!");
        mine.findViewById(R.id.sendCommentCv).performClick();
        assertTrue(AppRun.idleUntil(() -> comment(shown, "Díky za zprávu!") != null, 10000));

        comment(shown, "Díky za zprávu!").findViewById(R.id.collapseLl).performClick();
        menu(timeline, "Delete");
        // Delete asks for confirmation, and the positive button gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> comment(shown, "Díky za zprávu!") == null, 10000));
        // The other user's comment stays.
        assertTrue(texts(shown).contains("Jak dlouho bude uzavírka trvat?"));
    }

    /** The comment row that shows the text, or null. */
    private static View comment(View view, String text) {
        // Only the direct rows of commentsLayout are searched, each by the exact text of its
        // commentTv.
        ViewGroup comments = view.findViewById(R.id.commentsLayout);
        for (int i = 0; i < comments.getChildCount(); i++) {
            android.widget.TextView comment = comments.getChildAt(i).findViewById(R.id.commentTv);
            if (text.equals(comment.getText().toString())) return comments.getChildAt(i);
        }
        return null;
    }
}
