/*
 * Builds a side-menu screen as a ListView with two header rows, a set of action rows and a
 * clickable footer. A single logical table of slots 0 to 7 drives the rows: fixPosition maps each
 * visible row onto a slot, and getItem, getItemIcon, getView and the click handler all switch on
 * that slot. Which slots are shown depends on the current bundle target and on the DE app flag, so
 * the adapter is refreshed when the target changes. Static helpers let other screens gate actions
 * on a logged-in, non-demo user and build the same footer.
 */
package com.dallador.zlepseme_cesko;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.login.dialog.LoginDialogActivity;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.CityDetail;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.ToolbarItem;
import com.dallador.zlepseme_cesko.view.target.TargetSelectActivity;
import com.dallador.zlepseme_cesko.view.target.ViewTargetSelect;

import lt.neworld.spanner.Span;
import lt.neworld.spanner.Spanner;
import lt.neworld.spanner.Spans;

/**
 * Menu screen built on the city activity; the city title hooks are overridden below so no city
 * name is shown here.
 */
public class ActivityHamburgerMenu extends ActivityCity {

    /**
     * Held in a field so the target-change callback can remove the old footer from the list and
     * add a rebuilt one.
     */
    private TextView footerTextView;

    /**
     * Inflates the menu layout only when the parent reports that a content view should be set; its
     * false result is passed on unchanged.
     */
    @Override
    public boolean setContentView() {
        if (!super.setContentView())
            return false;

        setContentView(R.layout.activity_hamburger_menu);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean needSetContentView) {
        super.onCreate(savedInstanceState, needSetContentView);

        // Nothing below runs when no content view was set, because the list and toolbar lookups
        // need the inflated layout.
        if (!needSetContentView) return;

        ToolbarItem toolbarItem = getMenuToolbarItem();
        if(toolbarItem != null) {
            toolbarItem.setSelected(true);
        }

        final ListView list = findViewById(R.id.list);
        final BaseAdapter adapter = new BaseAdapter() {
            // Full table has 8 slots; the sk target drops country settings to 7, and the DE app
            // drops one more, so sk without DE gives 7 and non-sk DE gives 7.
            @Override
            public int getCount() {
                int count = changeRegionPossible() ? 8 : 7;
                if(ApplicationMobileRadio.isDeApp())
                    --count;
                return count;
            }

            // Header slots 0 and 4 and out-of-range slots return null; getView renders the header
            // slots itself and never casts their value.
            public Object getItem(int position) {
                switch (fixPosition(position)) {
                    case 0:
                        return null;
                    case 1:
                        return LocaleHelper.getString(R.string.menu_item_account_settings);
                    case 2:
                        return LocaleHelper.getString(R.string.menu_item_cities);
                    case 3:
                        return LocaleHelper.getString(R.string.menu_item_country_settings);
                    case 4:
                        return null;
                    case 5:
                        return LocaleHelper.getString(R.string.menu_item_emergency_phones);
                    case 6:
                        return LocaleHelper.getString(R.string.menu_item_info);
                    case 7:
                        return LocaleHelper.getString(R.string.menu_item_logout);
                    default:
                        return null;
                }
            }

            // Icon per slot, or null when the row has no icon; getView then leaves the image
            // unset.
            private Integer getItemIcon(int position) {
                switch (fixPosition(position)) {
                    case 0:
                        return null;
                    case 1:
                        return R.drawable.menu_item_acc_settings;
                    case 2:
                        return R.drawable.menu_item_cities_select;
                    case 3:
                        return R.drawable.menu_item_location_select;
                    case 4:
                        return null;
                    case 5:
                        return R.drawable.menu_item_emergency_lines;
                    case 6:
                        return R.drawable.menu_item_info_app;
                    case 7:
                        return R.drawable.menu_item_logout;
                    default:
                        return null;
                }
            }

            public long getItemId(int position) {
                return position;
            }

            // Header slots get the header layout and return early, skipping the text, icon and
            // accessory tint steps for action rows.
            public View getView(int position, View convertView, ViewGroup parent) {

                View v;
                int fixedPosition = fixPosition(position);
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Slot 4 is the "others" header that splits account actions from general ones.
                int headBorder = 4;

                if (fixedPosition == 0 || fixedPosition == headBorder) {
                    v = inflater.inflate(R.layout.menu_header_item, parent, false);

                    TextView headerTitle = (TextView) v.findViewById(R.id.headerTV);
                    // Row 0 always maps to slot 0, so testing the raw position picks the account
                    // title for the first header and the others title for slot 4.
                    headerTitle.setText(LocaleHelper.getString(position == 0 ? R.string.menu_title_my_account : R.string.menu_title_others));

                    return v;
                }

                v = inflater.inflate(R.layout.list_item, parent, false);

                TextView textView = (TextView) v.findViewById(R.id.textView);
                textView.setText((String)getItem(position));

                ImageView iconIV = v.findViewById(R.id.iconIV);

                // The row layout may lack an icon view, so the icon is set only when both the view
                // and a resource id exist.
                if (iconIV != null) {
                    Integer resId = getItemIcon(position);

                    if (resId != null) {
                        iconIV.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), resId));
                    }
                }

                ImageView accessory = (ImageView) v.findViewById(R.id.item_accessory);
                // Accessory tint comes from the account configuration, so every action row uses
                // the same configured colour.
                UtilRes.setImageTint(accessory, AccountConfigManager.sharedManager().getAdapterAccessoryColor());
                return v;
            }
        };
        list.setAdapter(adapter);

        final ActivityHamburgerMenu self = this;

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {

                // Clicks use the same slot mapping as the adapter, so hidden rows never shift
                // which action runs.
                int fixedPos = fixPosition(pos);

                switch (fixedPos) {
                    case 0:
                    case 4:
                        break;
                    case 1: {
                        // Account and city settings open only for a real logged-in user; otherwise
                        // checkUserActionPossible starts the login dialog instead.
                        if (checkUserActionPossible(self)) {
                            openAccountSettings();
                        }
                        break;
                    }
                    case 2: {
                        if (checkUserActionPossible(self)) {
                            Intent i = new Intent(self, ActivitySettings.class);
                            startActivity(i);
                        }
                        break;
                    }
                    case 3:
                        // Opens target selection; the listener runs when the user picks a target
                        // or cancels.
                        TargetSelectActivity.startActivity(self, new ViewTargetSelect.ViewTargetSelectListener() {
                            @Override
                            public void onTargetChanged(AppTarget pBundleTarget, boolean cancelled) {
                                // A new target can change changeRegionPossible and therefore the
                                // row count and slot mapping, so texts, adapter rows and footer
                                // are all rebuilt.
                                if (!cancelled) {
                                    overridePendingTransition(0, android.R.anim.fade_out);
                                    prepareTexts();
                                    adapter.notifyDataSetChanged();
                                    // Flags the timeline detail screen to reload its header next
                                    // time, since target-dependent content changed.
                                    ActivityTimelineDetail.isNeedReloadHeader = true;
                                    // The footer's links and strings are fixed when it is built,
                                    // so the old view is removed and a fresh one is added for the
                                    // new target.
                                    list.removeFooterView(footerTextView);
                                    footerTextView = prepareMenuFooterTextView(ActivityHamburgerMenu.this);
                                    list.addFooterView(footerTextView);
                                    footerTextView.requestLayout();
                                }
                            }
                        });
                        // Called right after starting the selection activity, so it sets the fade
                        // used for that transition.
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                    case 5: {
                        openEmergency();
                        break;
                    }
                    case 6:
                        openDeviceBrowserFor(ActivityHamburgerMenu.this,
                                LocaleHelper.getString(R.string.menu_item_info_link),
                                true);
                        break;
                    case 7:
                        // Logout goes through a confirmation dialog fragment shown under the tag
                        // "logoutDialog".
                        LogoutDialogFragment fragment = new LogoutDialogFragment();
                        fragment.show(getSupportFragmentManager(), "logoutDialog");
                        break;
                }
            }
        });

        // Added after setAdapter, so it appears below the last menu row.
        footerTextView = prepareMenuFooterTextView(this);
        list.addFooterView(footerTextView);

        footerTextView.requestLayout();
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        setTextToView(R.string.menu_title, R.id.navigation_title);
    }

    /**
     * Both city title hooks are overridden to do nothing: this one returns null and the other
     * ignores its argument.
     */
    @Override
    public String setCityTitle(CityDetail city) {
        return null;
    }

    @Override
    public void setCityTitle(CharSequence title) {}

    /**
     * Maps a visible row to a slot. For sk, rows from 3 up shift by one, so rows 0 to 6 become
     * slots 0,1,2,4,5,6,7. Otherwise, in the DE app, rows above 4 shift, so rows 0 to 6 become
     * 0,1,2,3,4,6,7. The DE branch is checked only when the region can change.
     */
    public int fixPosition(int position) {
        int fixedPosition = position;
        if (!changeRegionPossible()) {
            if(position >= 3)
                fixedPosition++;
        }
        else if(ApplicationMobileRadio.isDeApp()) {
            if (position > 4)
                fixedPosition++;
        }
        return fixedPosition;
    }

    /**
     * Region change is allowed for every bundle target except sk.
     */
    public static boolean changeRegionPossible(){
        return !ApplicationMobileRadio.mBundleTarget.equals(AppTarget.sk);
    }

    public static boolean checkUserActionPossible(Context context) {
        return checkUserActionPossible(context, true);
    }

    /**
     * Returns true only when a user manager and user exist and the user is not a demo user; a null
     * context returns false without opening anything.
     */
    public static boolean checkUserActionPossible(Context context, boolean openLoginDialog) {
        if(context == null) return false;

        if (ManagerUser.getInstance() != null && ManagerUser.getInstance().user != null && !ManagerUser.getInstance().user.demoUser) {
            return true;
        }
        else if (openLoginDialog){
            Intent intent = new Intent(context, LoginDialogActivity.class);
            context.startActivity(intent);
        }

        return false;
    }

    /**
     * Builds a footer TextView sized to the list width. zselhEmptyInfo1 drops the first grey text
     * part, agreementTerms adds the personal-data link, and the accessibility link is added only
     * when the app target supplies one.
     */
    public static TextView prepareMenuFooterTextView(final Context context, boolean zselhEmptyInfo1, String linkColor, int paddingTop, int paddingBottom, boolean agreementTerms) {
        // When linkColor is null, every link uses the built-in default colour.
        String color = linkColor == null ? "#20A7DA" : linkColor;
        TextView footerTextView = new TextView(context);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        footerTextView.setLayoutParams(params);

        Spanner spanner = new Spanner("");
        if(!zselhEmptyInfo1)
            spanner.append(LocaleHelper.getString(R.string.menu_item_info_part_1), Spans.foreground(Color.GRAY));
        spanner.append(LocaleHelper.getString(R.string.menu_item_info_part_2), Spans.foreground(Color.GRAY))
                .append(LocaleHelper.getString(R.string.menu_item_info_part_3), Spans.click(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openDeviceBrowserFor(context, ApplicationMobileRadio.mAppTarget.menuFooterLink(), true);
                    }
                }), Spans.foreground(Color.parseColor(color)));

        if(agreementTerms) {
            spanner.append("\n\n" + LocaleHelper.getString(R.string.agreement_btn), Spans.click(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDeviceBrowserFor(context, ApplicationMobileRadio.mCountryTarget.processingOfPersonalDataLink(), true);
                }
            }), Spans.foreground(Color.parseColor(color)));
        }

        String accessibilityLink = ApplicationMobileRadio.mAppTarget.menuAccessibilityFooterLink();
        if(accessibilityLink != null) {
            spanner.append("\n\n" + LocaleHelper.getString(R.string.menu_item_info_accessibility), Spans.click(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDeviceBrowserFor(context, accessibilityLink, true);
                }
            }), Spans.foreground(Color.parseColor(color)));
        }

        footerTextView.setTextSize(11);
        footerTextView.setText(spanner);
        // LinkMovementMethod is what lets the click spans respond to taps; without it the links
        // render but do nothing.
        footerTextView.setMovementMethod(LinkMovementMethod.getInstance());
        footerTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // Side padding is fixed at 40, and top and bottom padding come from the caller.
        footerTextView.setPadding(40, paddingTop, 40, paddingBottom);

        return footerTextView;
    }

    /**
     * Default menu footer: all info parts shown, default link colour, padding 40 on top and 80 at
     * the bottom, agreement link included.
     */
    public static TextView prepareMenuFooterTextView(Context context){
        return prepareMenuFooterTextView(context, false, null, 40, 80, true);
    }
}
