/*
 * Base activity for picking one item from a searchable, sectioned list with pinned headers and a
 * letter index bar. A subclass supplies the items, their display text, the reaction to typed text
 * and the result for a clicked row. The plain setListItems groups items by first letter in the
 * background Populate task, and the map form inserts given header rows directly. Both end in the
 * private setListItems, which builds a fresh HeaderAdapter or shows the empty text. Display
 * strings and header positions live in mListItems and mListSectionPos, which are saved and
 * restored with the instance state.
 */
package com.dallador.zlepseme_cesko.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.listviewfilter.PinnedHeaderAdapter;
import com.dallador.zlepseme_cesko.listviewfilter.ui.IndexBarView;
import com.dallador.zlepseme_cesko.listviewfilter.ui.PinnedHeaderListView;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ActivityLoginSelect<ITEM> extends ActivityBase implements AdapterView.OnItemClickListener {

    public static final int REQUEST_CODE_LOGIN_SELECT = 100;

    public static final String EXTRA_RESULT = ActivityLoginSelect.class.getName() + ".RESULT";

    /**
     * Positions in mListItems of the header rows, in ascending order; must stay in step with
     * mListItems.
     */
    ArrayList<Integer> mListSectionPos = new ArrayList<>();
    /**
     * Display strings shown in the list, headers included; Populate replaces the list, while the
     * map form of setListItems clears and refills it in place.
     */
    ArrayList<String> mListItems = new ArrayList<>();
    private TextWatcher filterTextWatcher = new TextWatcher() {

        // Called after every edit, including setText from code, so filterList also runs when the
        // box is filled programmatically.
        public void afterTextChanged(Editable s) {
            filterList(s.toString());
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

    };

    PinnedHeaderAdapter mAdapter;
    PinnedHeaderListView mListView;
    ProgressBar mLoadingView;
    EditText mSearchView;
    ImageView mSearchIconView;
    View mSearchProgress;
    TextView mEmptyView;

    /**
     * The raw items last processed by Populate; written on its background thread.
     */
    private List<ITEM> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        mSearchView.requestFocus();

        if (savedInstanceState != null) {
            ArrayList<String> list = savedInstanceState.getStringArrayList("mListItems");
            if (list != null) {
                mListItems = list;
            }
            ArrayList<Integer> listInt = savedInstanceState.getIntegerArrayList("mListSectionPos");
            if (listInt != null) {
                mListSectionPos = listInt;
            }

            // The adapter is rebuilt only when both rows and header positions were saved;
            // otherwise no adapter is set here.
            if (mListItems != null && !mListItems.isEmpty() && mListSectionPos != null && !mListSectionPos.isEmpty())
                setListAdapter(mListItems, mListSectionPos);

            // Only non-empty text is saved, so a missing key means an empty box.
            String searchText = savedInstanceState.getString("constraint");
            if (searchText != null && !searchText.isEmpty())
                mSearchView.setText(searchText);

            showSearchProgress(savedInstanceState.getBoolean("searchProgress", false));
        } else
            createItems();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mListView.setOnItemClickListener(null);
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        EditText search = findViewById(R.id.search_view);
        search.setHint(LocaleHelper.getString(R.string.select_list_search_placeholder));

        setTextToView(R.string.listViewFilter_empty_list_msg, R.id.empty_view);
    }

    protected void createItems() {
        setListItems(getItems());
    }

    private void setupViews() {
        setContentView(R.layout.activity_login_select);

        mSearchView = findViewById(R.id.search_view);
        mSearchIconView = findViewById(R.id.search_icon);
        mSearchProgress = findViewById(R.id.progress);

        mLoadingView = findViewById(R.id.loading_view);

        mListView = findViewById(R.id.list_view);
        mEmptyView = findViewById(R.id.empty_view);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Attached after onCreate, so the text restored from the saved state does not trigger a
        // new filter.
        mSearchView.addTextChangedListener(filterTextWatcher);
        super.onPostCreate(savedInstanceState);
    }

    private void setListAdapter(Collection<String> items, Collection<Integer> listSectionPos) {
        // Copies are taken because the map form of setListItems clears and refills the field lists
        // in place; sharing them would change the adapter's data under it.
        ArrayList<String> list = new ArrayList<>(items);
        ArrayList<Integer> listInt = new ArrayList<>(listSectionPos);

        mAdapter = new HeaderAdapter(ActivityLoginSelect.this, list, listInt);

        mListView.setAdapter(mAdapter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pinnedHeaderImageView = inflater.inflate(R.layout.list_view_filter_section_row_view,
                mListView, false);
        mListView.setPinnedHeaderView(pinnedHeaderImageView);
        mListView.setOnItemClickListener(this);

        // create index bar
        IndexBarView indexBarView =
                (IndexBarView) inflater.inflate(R.layout.list_view_filter_index_bar_view,
                        mListView, false);
        // The index bar gets the same copies, so its letters match the adapter's rows.
        indexBarView.setData(mListView, list, listInt);
        mListView.setIndexBarView(indexBarView);

        // create preview text view
        View previewTextView = inflater.inflate(R.layout.list_view_filter_preview_view,
                mListView, false);
        mListView.setPreviewView(previewTextView);
        mListView.setOnScrollListener(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null result means the row maps to no item, e.g. a header; the click is ignored and the
        // picker stays open.
        Intent result = getResultIntent(parent, view, position);
        if (result == null)
            return;

        // Callers receive the chosen item in EXTRA_RESULT together with the result code
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, result);
        finish();
    }

    protected abstract Intent getResultIntent(AdapterView<?> parent, View view, int position);

    protected void showSearchProgress(boolean searchProgress) {
        if (mSearchProgress != null)
            mSearchProgress.setVisibility(searchProgress ? View.VISIBLE : View.GONE);
    }

    protected boolean searchProgressActive() {
        // Used when saving state, so the spinner reappears after recreation if a search was
        // running.
        return mSearchProgress != null && mSearchProgress.getVisibility() == View.VISIBLE;
    }

    protected void setListItems(List<ITEM> items) {
        // Asynchronous: the loading view shows until Populate finishes, and a null list ends in
        // the empty text.
        new Populate().execute(items);
    }

    /**
     * Synchronous variant that keeps the given order and inserts a header row before the item at
     * each key. For items [A, B, C] and keys {0: "X", 2: "Y"} the rows become [X, A, B, Y, C] with
     * headers at [0, 3].
     */
    protected void setListItems(List<ITEM> items, Map<Integer, String> positions) {
        mListItems.clear();
        mListSectionPos.clear();

        if (items != null) {
            for (ITEM item : items)
                mListItems.add(getItemDisplayText(item));
        }

        if (positions != null) {
            // Keys are sorted so the offset i counts exactly the headers already inserted ahead of
            // the current one.
            List<Integer> list = new ArrayList<>(positions.keySet());
            Collections.sort(list);
            int i = 0;
            for (Integer keyPos : list) {
                // each inserted header shifts the following positions by one
                int pos = keyPos + i;
                mListSectionPos.add(pos);
                mListItems.add(pos, positions.get(keyPos));
                i++;
            }
        }

        setListItems(mListItems, mListSectionPos);
    }

    protected abstract String getItemDisplayText(ITEM item);

    private void setListItems(Collection<String> items, Collection<Integer> listSectionPos) {
        // Tests the field, not the parameter; both callers pass the fields, so they agree.
        if (mListItems.isEmpty()) {
            showEmptyText(mListView, mLoadingView, mEmptyView);
        } else {
            setListAdapter(items, listSectionPos);
            showContent(mListView, mLoadingView, mEmptyView);
        }
    }

    protected void showIndexBar(boolean visible) {
        if (mListView == null)
            return;
        mListView.setIndexBarVisibility(visible);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save adapter list
        if (mListItems != null && mListItems.size() > 0) {
            // Only non-empty lists are saved, matching the restore check in onCreate.
            outState.putStringArrayList("mListItems", mListItems);
        }

        if (mListSectionPos != null && mListSectionPos.size() > 0) {
            outState.putIntegerArrayList("mListSectionPos", mListSectionPos);
        }

        String search = mSearchView.getText().toString();
        if (search != null && search.length() > 0)
            outState.putString("constraint", search);

        outState.putBoolean("searchProgress", searchProgressActive());

        super.onSaveInstanceState(outState);
    }

    /**
     * Called after every change of the search text; the subclass decides whether to filter locally
     * or load remotely.
     */
    protected abstract void filterList(String nameFilter);

    /**
     * May return null; createItems and Populate then end in the empty text.
     */
    protected abstract List<ITEM> getItems();

    /**
     * Returns the list last given to Populate, not the display strings.
     */
    protected List<ITEM> getListItems() {
        return mItems;
    }

    /**
     * Each of these three helpers leaves exactly one of the list, loading and empty views visible.
     */
    private void showLoading(View contentView, View loadingView, View emptyView) {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showContent(View contentView, View loadingView, View emptyView) {
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyText(View contentView, View loadingView, View emptyView) {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    protected static class HeaderAdapter extends PinnedHeaderAdapter {

        public HeaderAdapter(Context context, ArrayList<String> list, ArrayList<Integer> listSectionPos) {
            super(context, list, listSectionPos);
        }

        @Override
        public int getCurrentSectionPosition(int position) {
            int pos = -1;
            for (Integer i : mListSectionPos) {
                if (i > position)
                    return pos;
                else {
                    pos = i;
                }
            }

            return pos;
        }

    }

    /**
     * Builds letter sections on a worker thread into its own lists; the activity fields are
     * replaced only in onPostExecute on the main thread.
     */
    protected class Populate extends AsyncTask<List<ITEM>, Void, Void> {

        private ArrayList<String> mBuiltItems;
        private ArrayList<Integer> mBuiltSectionPos;

        @Override
        protected void onPreExecute() {
            showLoading(mListView, mLoadingView, mEmptyView);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(List<ITEM>... args) {
            // With no argument the built lists stay null and onPostExecute shows the current
            // fields unchanged.
            if (args.length == 0)
                return null;

            ArrayList<String> listItems = new ArrayList<>();
            ArrayList<Integer> listSectionPos = new ArrayList<>();
            List<ITEM> items = args[0];
            if (items != null && items.size() > 0) {
                List<List<String>> sections = new ArrayList<>();
                Map<String, List<String>> groups = new HashMap<>();
                for (ITEM item : items) {
                    String name = getItemDisplayText(item);
                    // The first character, upper-cased in the default locale, is the section key,
                    // so each display text must be non-empty.
                    String alpha = name.substring(0, 1).toUpperCase(Locale.getDefault());
                    List<String> section;
                    // Sections keep the order in which their letter first appears, not
                    // alphabetical order, and each begins with its letter as a header row.
                    if (!groups.containsKey(alpha)) {
                        section = new ArrayList<String>();
                        section.add(alpha);
                        sections.add(section);
                        groups.put(alpha, section);
                    } else {
                        section = groups.get(alpha);
                    }

                    section.add(name);
                }

                // Flattening records where each section starts. For names [Brno, Aš, Bílina] this
                // gives [B, Brno, Bílina, A, Aš] with headers at [0, 3].
                for (List<String> section : sections) {
                    listSectionPos.add(listItems.size());
                    listItems.addAll(section);
                }
            }
            mBuiltItems = listItems;
            mBuiltSectionPos = listSectionPos;

            // mItems is written here on the worker thread, before onPostExecute shows the rows.
            mItems = items;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task leaves the list as it is.
            if (!isCancelled()) {
                if (mBuiltItems != null) {
                    mListItems = mBuiltItems;
                    mListSectionPos = mBuiltSectionPos;
                }
                setListItems(mListItems, mListSectionPos);
            }
            super.onPostExecute(result);
        }
    }
}
