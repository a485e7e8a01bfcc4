package com.dallador.zlepseme_cesko;

import static com.dallador.zlepseme_cesko.IssueJobsTest.start;
import static com.dallador.zlepseme_cesko.IssueJobsTest.tap;
import static com.dallador.zlepseme_cesko.IssueJobsTest.texts;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dallador.zlepseme_cesko.detail_grid.ActivityDetailGrid;
import com.dallador.zlepseme_cesko.report.ActivityAccountPhotoreport;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A town without issue management sends its user to choose another account (a JVM of its own). */
@RunWith(AppRun.class)
public class AccountChoiceTest {

    @Test
    public void townWithoutIssuesOpensTheAccountChoice() {
        ActivityTimelineDetail home = LoginJobsTest.signUp("777500011", "Kol", "Kolín");
        home.findViewById(R.id.toolbarItem2).performClick();
        Activity grid = start(null, ActivityDetailGrid.class);
        assertTrue(AppRun.idleUntil(() -> texts(grid).contains("Hlášení závad"), 8000));
        tap(grid, "Hlášení závad");
        String find = LocaleHelper.getString(R.string.issue_management_dont_have_button);
        assertTrue(AppRun.idleUntil(() -> texts(home).contains(find), 5000));
        tap(home, find);

        Activity choose = start(null, ActivityAccountPhotoreport.class);
        assertTrue(texts(choose).contains(LocaleHelper.getString(R.string.report_select_account_title)));
    }
}
