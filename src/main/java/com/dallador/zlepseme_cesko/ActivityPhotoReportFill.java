/*
 * Report step where the user fills in the attributes of the chosen service before picking a
 * location. onCreate reads the service from ManagerPhotoReport and builds a sticky-header adapter
 * with setAttributeArray: each non-text attribute becomes a section with its values as rows, and a
 * text attribute is shown in a separate container. The inner list is then stretched to the height
 * of all its rows. mLastAttribute, set while building, is the attribute that focusInvalidTextInput
 * and onNext later work with. onNext blocks the step until required values are chosen, naming and
 * focusing the first missing contact field, then opens ActivityPhotoLocation.
 */
package com.dallador.zlepseme_cesko;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.photo.Attribute;
import com.dallador.zlepseme_cesko.photo.Category;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.photo.Service;
import com.dallador.zlepseme_cesko.photo.Value;
import com.dallador.zlepseme_cesko.photoreport.ActivityPhotoreportSubStart;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.AutoCompleteHandlerList;
import com.dallador.zlepseme_cesko.view.AutoCompleteHintTextView;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;
import com.dallador.zlepseme_cesko.view.adapter.HeaderAdapterList;
import com.dallador.zlepseme_cesko.view.navigationBar.NavigationBarReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ActivityPhotoReportFill extends ActivityPhoto {

    private StickyListHeadersListView mListView = null;
    private HeaderAdapterList mAdapter = null;
    /**
     * Last attribute placed by setAttributeArray, skipping the preselected status attribute. It is
     * null until then, or when no attribute was placed; in that case focusInvalidTextInput does
     * nothing.
     */
    Attribute mLastAttribute = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize UI objects
        NavigationBarReport bar = (NavigationBarReport) findViewById(R.id.navigation_bar);
        PhotoReport photoReport = ManagerPhotoReport.getInstance().getPhotoReport();
        if (photoReport != null && bar != null) {

            // step before the last one of this report type
            bar.title.setText(ManagerPhotoReport.getInstance().getPhotoReport().stepsString(ManagerPhotoReport.getInstance().getPhotoReport().type.steps() - 1));

            bar.description.setText(LocaleHelper.getString(R.string.report_title_3));
        }

        mListView = (StickyListHeadersListView)findViewById(R.id.list);
        PhotoReport report = ManagerPhotoReport.getInstance().getPhotoReport();

        if (mListView != null) {
            mListView.getWrappedList().setFooterDividersEnabled(false);
            mListView.setAreHeadersSticky(true);
            mListView.setDividerHeight(0);
            mListView.setDrawingListUnderStickyHeader(false);

            if (report != null) {
                Service service = report.getService();
                if (service != null) {
                    // Stored focus is cleared only on a fresh start. After recreation
                    // savedInstanceState is non-null, so attributes keep their focus ids.
                    setAttributeArray(service, service.getAttributeArray(), (savedInstanceState == null));
                }
            }

            // Adding an OnItemClickListener to the ListView
            mListView.setOnItemClickListener(new Category.OnItemClickListener(mAdapter));
            mListView.setAdapter(mAdapter);
            // Must run after setAdapter, because the height helper returns at once when there is
            // no adapter.
            setListViewHeightBasedOnChildren(mListView.getWrappedList());
        }

        TextView gdpr = (TextView) findViewById(R.id.gdpr_tv);
        if (gdpr != null) {
            gdpr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityBase.openDeviceBrowserFor(ActivityPhotoReportFill.this, "http://www.report-map.example/gdpr", true);
                }
            });
        }

        Util.showView(getButtonAction(), false);
    }


    /**
     * Builds the adapter with the value lists of the given attributes;
     * text attributes are placed into the text container instead.
     *
     * @param service service the attributes belong to
     * @param attributeList attributes to show
     * @param setFocus whether to clear the stored focus of each attribute
     * @return the new adapter, or null when attributeList is null
     */
    public HeaderAdapterList setAttributeArray(Service service, List<Attribute> attributeList, boolean setFocus) {

        if (attributeList == null) {
            mAdapter = null;
            return null;
        }

        HeaderAdapterList adapter = new HeaderAdapterList();
        // Reset so that a rebuild starts with no previous attribute for the padding step below.
        mLastAttribute = null;

        for (Attribute attribute : attributeList) {
            if (setFocus) attribute.clearFocusId();

            // preselect the status attribute of lost/animal reports instead of showing it
            if (ActivityPhotoreportSubStart.ATTRIBUTE_TO_SELECT != null &&
                    (ManagerPhotoReport.getInstance().getPhotoReport().type == PhotoReport.PhotoReportType.losts ||
                            ManagerPhotoReport.getInstance().getPhotoReport().type == PhotoReport.PhotoReportType.animal) &&
                    ("animal".equals(service.code) || "ztratyNalezy".equals(service.code)) &&
                    ("animal_status".equals(attribute.code) || "ztratyStatus".equals(attribute.code))) {

                // select correct animal status by category (ztráta, nález, zvířecí detektiv...)
                for (Value value : (attribute.getValueArray() != null) ? attribute.getValueArray() : new ArrayList<Value>()) {
                    // Every other value is deselected, and a null value array is treated as empty.
                    // This attribute gets no section and does not become mLastAttribute.
                    value.setSelected(ActivityPhotoreportSubStart.ATTRIBUTE_TO_SELECT.equals(value.code));
                }

            } else {

                // The container is emptied for each text attribute, so only the last one's view
                // remains. When an attribute was placed before it, that attribute's last-value
                // padding is cleared and the text attribute gets 15 dp of top padding.
                if ("text".equals(attribute.datatype)) {
                    if (mLastAttribute != null) {
                        mLastAttribute.setAttributeLastValuePadding(0);
                        attribute.setTopPadding(UtilRes.dpToPxInt(15.0f, null));
                    }

                    if (mListView != null) {
                        LinearLayout viewContainer = (LinearLayout)findViewById(R.id.llTextContainer);
                        viewContainer.removeAllViews();
                        viewContainer.addView(attribute.getView(0, null, mListView.getWrappedList()));
                    }
                } else {
                    // The section is keyed at the current row count, so its header sits over the
                    // values appended right after it.
                    adapter.addSection(adapter.getCount(), attribute);
                    adapter.addAll(attribute.getValueArray());
                }

                mLastAttribute = attribute;
            }
        }

        mAdapter = adapter;

        return mAdapter;
    }


    /**
     * Picks the first missing contact field in the order name, email, phone, comment and returns
     * its view id. It returns 0 when none is missing, when there is no report, list or
     * mLastAttribute, or when the list is empty. It scrolls to the last row, then asks
     * mLastAttribute to focus that field 50 ms later.
     */
    protected int focusInvalidTextInput(PhotoReport photoReport) {

        if (photoReport == null || mListView == null || mLastAttribute == null) {
            return 0;
        }

        int count = mListView.getCount();
        if (count <= 0) return 0;
        int focusViewId = 0;
        if (!photoReport.hasName()) {
            focusViewId = R.id.name;
        } else if (!photoReport.hasEmail()) {
            focusViewId = R.id.email;
        } else if (!photoReport.hasPhone()) {
            focusViewId = R.id.phone;
        } else if (!photoReport.hasComment()) {
            focusViewId = R.id.comment;
        } else {
            return 0;
        }

        final int focusViewIdFinal = focusViewId;
        mListView.smoothScrollToPositionFromTop(count - 1, 0, 0);
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLastAttribute.setFocus(focusViewIdFinal, mListView.getWrappedList());
            }
        }, 50);

        return focusViewId;
    }

    @Override
    protected PhotoReport onNext() {
        PhotoReport photoReport = super.onNext();
        if (photoReport == null) return null;

        // Hints are applied before the required-value check, so the check sees the fields as they
        // are after the hints are applied.
        if (mLastAttribute != null) {
            mLastAttribute.applyAutoCompleteHints();
        }

        if (!photoReport.hasRequiredValuesSelected()) {

            // The message follows the field that focusInvalidTextInput picked. A result of 0, for
            // example when all contact fields are filled but an attribute value is unchosen, falls
            // to the generic attributes message.
            int warningMessageId = -1;
            int focusId = focusInvalidTextInput(photoReport);
            switch (focusId) {
                case R.id.name:
                    warningMessageId = R.string.photo_report_error_set_name;
                    break;

                case R.id.email:
                    warningMessageId = R.string.photo_report_error_valid_email;
                    break;

                case R.id.phone:
                    warningMessageId = R.string.photo_report_error_valid_phone;
                    break;

                case R.id.comment:
                    warningMessageId = R.string.photo_report_error_set_comment;
                    break;

                default:
                    warningMessageId = R.string.photo_report_error_attributes;
                    break;
            }

            Toast.makeText(this, LocaleHelper.getString(warningMessageId), Toast.LENGTH_LONG).show();
            return null;
        }

        // Only a report with all required values moves on to the location step.
        startActivity(new Intent(this, ActivityPhotoLocation.class));
        return photoReport;
    }


    @Override
    protected void setContentView() {
        super.setContentView();

        setContentView(R.layout.activity_photo_report_fill);
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        setTextToView(R.string.photo_report_gdpr_info, R.id.gdpr_tv);

        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.navigation_next, R.id.navigation_right_text_item);
    }

    /**
     * Sets the height of the ListView to the summed height of all its items.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) measures each row unspecified in both directions, so it reports its
            // natural height. Each row view is created fresh, without recycling.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        // Row heights plus the dividers between rows: 3 rows of 100 px with a 2 px divider give
        // 300 + 2 × 2 = 304 px. The layout params must already exist, as they do for an inflated
        // list. Passing the changed object back to setLayoutParams makes the list lay out again at
        // that height.
        listView.getLayoutParams().height = totalHeight + (listView.getDividerHeight()*(listAdapter.getCount() - 1));
        listView.setLayoutParams(par);
    }

    public static class AutoCompleteHandlerEmailDomain extends AutoCompleteHandlerList<String> {

        public static final List<String> EMAIL_DOMAIN_LIST = Arrays.asList(
                "seznam.cz",
                "centrum.cz",
                "gmail.com",
                "email.cz",
                "atlas.cz",
                "posilej.eu",
                "volny.cz",
                "azet.sk",
                "post.cz",
                "tiscali.cz"
        );

        public AutoCompleteHandlerEmailDomain() {
            super(EMAIL_DOMAIN_LIST, true);
        }

        @Override
        public String autoCompleteMatch(AutoCompleteHintTextView textView, String hint, String newText) {

            if (newText == null || !newText.contains("@")) return null;

            int domainIndex = newText.indexOf("@") + 1;
            String text = newText.substring(domainIndex);
            if (!hint.startsWith(text)) return null;

            return newText.substring(0, domainIndex) + hint;
        }
    }

    /**
     * Blank spacer row: a new Space built with the given layout params, or with wrap-content
     * params when null is passed. convertView is never reused.
     */
    public static class EmptyItem extends AdapterList.ItemBase<View> {

        public AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        public EmptyItem(AbsListView.LayoutParams params) {
            if (params != null) this.params = params;
        }

        @Override
        public View createView(int position, View convertView, ViewGroup parent) {
            Space space = new Space(parent.getContext());
            space.setLayoutParams(this.params);

            return space;
        }
    }



    @Override
    public int getDefaultActiveStep() {
        return 2;
    }
}
