/*
 * Checks that a signed-in user can ask the city a question. The guest is signed in, browses to the
 * municipality and opens the questions list from the grid. An answered question must be shown
 * there. Then a question that is too short is refused with a toast, and a valid one is sent.
 * Switching to the user's own segment must show the new question and hide the other one.
 */
package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.CityMenuJobsTest.*;
import static com.dallador.zlepseme_cesko.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Questions to the city. */
@RunWith(AppRun.class)
public class CityQuestionJobTest {

    @Test
    public void ownQuestionIsSentAndListedUnderMine() {
        ActivityTimelineDetail timeline = timeline();
        // Signing in before browsing means ManagerUser already holds the user when the question
        // screens open.
        signIn("+420601000009");
        browse(timeline, "Mnichovo");
        Activity grid = tab(timeline, R.id.toolbarItem2);
        assertTrue(AppRun.idleUntil(() -> texts(grid).contains("Dotazy"), 5000));
        tap(grid, "Dotazy");
        Activity list = open(next(grid));
        // A known answered question from the server shows the list has loaded.
        assertTrue(AppRun.idleUntil(() -> texts(list).contains("Ano, od 1. června."), 5000));

        list.findViewById(R.id.addNewButton).performClick();
        Activity ask = open(next(list));
        // nine characters are too few, ten are enough
        ((EditText) ask.findViewById(R.id.questionET)).setText("Kdy bude?");
        ask.findViewById(R.id.send_button).performClick();
        // The short question is refused with a toast when send is tapped.
        assertEquals("The question is too short.", ShadowToast.getTextOfLatestToast());
        ((EditText) ask.findViewById(R.id.questionET)).setText("Kde je WC?");
        ask.findViewById(R.id.send_button).performClick();
        // The ask screen finishes once the question has been sent.
        assertTrue(AppRun.idleUntil(ask::isFinishing, 5000));

        // segment2 switches to the user's own questions, where the answered question of the full
        // list must not appear.
        list.findViewById(R.id.segment2).performClick();
        assertTrue(AppRun.idleUntil(() -> texts(list).contains("Kde je WC?"), 5000));
        assertFalse(texts(list).contains("Ano, od 1. června."));
    }
}
