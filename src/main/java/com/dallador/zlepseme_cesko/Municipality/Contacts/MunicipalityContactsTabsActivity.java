/*
 * Builds a screen with two tabs of emergency contact numbers. Each tab is a
 * MunicipalityContactsFragment filled with HTML snippets from buildContactHtml. onCreate creates
 * both fragments and hands them their lists before they have views. It then gives the fragments
 * and the tab titles to a FragmentStatePagerAdapter and links the TabLayout to the ViewPager. Tab
 * colors come from the shared AccountConfigManager, the left navigation item finishes the
 * activity, and the base menu is suppressed.
 */
package com.dallador.zlepseme_cesko.Municipality.Contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.AppTarget;
import com.dallador.zlepseme_cesko.Municipality.Contacts.Fragments.MunicipalityContactsFragment;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.Arrays;

//
//  MunicipalityContactsTabsActivity
//


public class MunicipalityContactsTabsActivity extends ActivityCity {

    // definitions
    public static final String MUNICIPALITY_MNICH_HRAD_CONTACTS = "mnichovo_hradiste.contacts_tab";

    /**
     * Stays null until onCreate finds tabPager; if the layout lacks it, no tabs are built.
     */
    private ViewPager pager = null;


    // lifecycle
    @Override
    public boolean setContentView() {
        // This layout is applied only when the base class succeeds; a false result from the base
        // is passed on and the layout is skipped.
        if (!super.setContentView()) return false;
        setContentView(R.layout.activity_municipality_contacts_tabs);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean activityResult) {
        super.onCreate(savedInstanceState, activityResult);
        // When the base reports activityResult false, none of the views below are set up.
        if (!activityResult) return;

        // texts
        TextView title = (TextView) findViewById(R.id.navigation_title);
        title.setText(LocaleHelper.getString(R.string.sos_contacts_title, AppTarget.cz.code));

        // viewpager
        pager = findViewById(R.id.tabPager);
        if (pager != null)
        {
            // create fragment
            MunicipalityContactsFragment fr = new MunicipalityContactsFragment();
            // The fragment has no view yet, so prepareView only stores this list; the fragment's
            // onCreateView displays it later.
            fr.prepareView(Arrays.asList(
                    buildContactHtml("840 850 860", "el. proud (ČEZ 24h)", null),
                    buildContactHtml("1239", "plyn pohotovost (RWE 24h)", null),
                    buildContactHtml("326 721 507", "vodovody a kanalizace (VaK MB 24h)", null),
                    buildContactHtml("326 771 014", "vodovody a kanalizace (VaK MH)", null),
                    buildContactHtml("000 000 001, 000 000 002", "veřejné osvětlení (OSVĚTLENÍ SERVIS)","<br /><a href=\"mailto:info@osvetleni-servis.example\">info@osvetleni-servis.example</a>"),
                    buildContactHtml("720 995 204", "krizová linka Krajské veterinární správy pro hlášení hromadných úhynů zvířat i volně žijících, pro hlášení havárií při přepravě zvířat a pro hlášení podezření z nebezpečné nákazy zvířat (KVSS 24h)", null)
                    ));

            // The second tab holds the national emergency numbers, built the same way as the
            // first.
            MunicipalityContactsFragment fr2 = new MunicipalityContactsFragment();
            fr2.prepareView(Arrays.asList(
                    buildContactHtml("112", "Tísňová linka - integrovaný záchranný systém (hasiči, záchranná služba, Policie ČR)", null),
                    buildContactHtml("150", "Hasiči", null),
                    buildContactHtml("155", "Záchranná služba", null),
                    buildContactHtml("158", "Policie ČR", null)
                    ));

            // prepare adapter
            this.pager.setAdapter(new PagerAdapter(getSupportFragmentManager(),
                                                   new String[] {
                                                           LocaleHelper.getString(R.string.sos_contacts_crisis_and_emergency_links, AppTarget.cz.code),
                                                           LocaleHelper.getString(R.string.sos_contacts_emergency_call, AppTarget.cz.code),
                                                           LocaleHelper.getString(R.string.municipality_tab_contacts, AppTarget.cz.code) },
                                                   new Fragment[] { fr, fr2 }));

            // setup layout
            TabLayout layout = findViewById(R.id.tabLayout);
            // setupWithViewPager takes the tab count and titles from the adapter. With two
            // fragments and three titles, only the first two titles become tabs.
            layout.setupWithViewPager(pager);
            // The indicator and the selected tab text share the map report tint, while unselected
            // text uses the separate segment color.
            layout.setSelectedTabIndicatorColor(AccountConfigManager.sharedManager().getMapReportTintColor());
            layout.setTabTextColors(AccountConfigManager.sharedManager().getSegmentUnSelectedTextColor(), AccountConfigManager.sharedManager().getMapReportTintColor());
        }

        // register for some events
        registerViewClick(findViewById(R.id.navigation_left_item));
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        // Labels the left navigation item, which onClick treats as the back button.
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
    }

    @Override
    protected void onClick(View view, int tag) {
        super.onClick(view, tag);
        // Every tag goes to the base handler first; only the left navigation item also closes the
        // screen.
        if (tag == R.id.navigation_left_item) this.finish();
    }

    /**
     * The empty body means the base class's menu opening does nothing on this screen.
     */
    @Override
    protected void openMenu(boolean force, String icon, boolean addButtonVisible) {
        // ignore menu open
    }

    private String buildContactHtml(String number, String text, String mail)
    {
        // Joins raw HTML with no escaping. For example, ("150", "Hasiči", null) gives
        // <p><big><strong>150</strong></big><br />Hasiči</p>. A non-null mail is inserted as HTML
        // directly after the text, inside the same paragraph.
        return "<p><big><strong>" + number + "</strong></big><br />" + text + "" + (mail == null ? "" : mail) + "</p>";
    }



    // PagerAdapter
    private class PagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * These fragments are created by the activity and returned as they are. getCount reads the
         * length of this array, so it sets the number of tabs.
         */
        public Fragment[] fragments;
        private String[] tabTitles;

        public PagerAdapter(FragmentManager fm, String[] tab, Fragment[] fragments)
        {
            super(fm);
            this.fragments = fragments;
            this.tabTitles = tab;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance instead of creating a new one, so position must be
            // below fragments.length.
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Guards against a title array shorter than the fragment array; a missing title shows
            // as an empty tab label.
            if (position < tabTitles.length) {
                return tabTitles[position];
            }
            return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so all pages are rebuilt rather than kept.
            return POSITION_NONE;
        }
    }
}
