/*
 * Base list item for report categories: it keeps a code and a name read from JSON, keeps a
 * selected flag and copies it onto the bound row view, and fills the row's title from a string
 * resource or the name. Subclasses change the JSON key through getIdKey and extend setJson and
 * toJson. OnItemClickListener passes list taps to the tapped Category's onItemClick, which by
 * default marks it selected.
 */
package com.dallador.zlepseme_cesko.photo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class Category<T extends View> extends AdapterList.ItemBase<T> {

    protected TextView mTitleView = null;
    public String code = null;          // "nature"
    public String name = null;          // "Přírodní katastrofy, zvířata"; pozor potřebuje korekci - viz níže
    /**
     * Selection is kept apart from the view so it survives row recycling; onUpdateView applies it
     * again on every bind.
     */
    private boolean mSelected = false;

    public Category() {
    }

    /**
     * Calls the overridable setJson, so a subclass override runs before that subclass's field
     * initializers.
     */
    public Category(JSONObject item) throws JSONException {
        setJson(item);
    }

    @Override
    protected void onCreateView(int position, T view, ViewGroup parent) {
        super.onCreateView(position, view, parent);

        if (view != null) {
            mTitleView = (TextView) view.findViewById(R.id.title);
        }
    }

    @Override
    protected void onUpdateView(int position, T view, ViewGroup parent) {
        super.onUpdateView(position, view, parent);

        // Applied on every bind, because a recycled view may carry another item's selected state.
        updateSelected(view, isSelected());

        if (mTitleView != null) {
            mTitleView.setText(getTitle());
        }
    }

    @Override
    public T getView() {
        T view = super.getView();

        // Drops the title reference once no view is bound, so stale rows are never written to.
        if (view == null) {
            mTitleView = null;
        }
        return view;
    }

    // pozor potřebuje korekci - viz níže
    protected String getTitle() {
        // Outside the ZC app, a resource named report_group_<code> wins when the lookup returns
        // something other than the key.
        if (!ApplicationMobileRadio.isZcApp()) {
            String titleKey = "report_group_" + code;
            String title = ApplicationMobileRadio.getStringResourceByName(ApplicationMobileRadio.appContext, titleKey);
            if (!titleKey.equals(title)) {
                return title;
            }
        }
        // ", zvířata" is removed first so its comma goes too, e.g. "Přírodní katastrofy, zvířata"
        // becomes "Přírodní katastrofy"; the later replaces catch other spellings.
        return "nature".equals(code) ? name.replace(", zvířata", "").replace(" zvířata", "").replace("zvířata", "") : name;
    }

    protected void updateSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    public void setJson(JSONObject json) throws JSONException {
        // The code is read under getIdKey so a subclass can use a different JSON key; both keys
        // are required and throw if they are missing.
        code = json.getString(getIdKey());
        name = json.getString("name");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        UtilJson.put(json, getIdKey(), code);
        UtilJson.put(json, "name", name);
        return json;
    }

    public void onItemClick(final View view, int position, AdapterList adapter) {
        // The default tap only selects this item; deselecting siblings is left to other code.
        setSelected(true);
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        // Updates the bound view at once when there is one; otherwise the next onUpdateView
        // applies the flag.
        updateSelected(getView(), selected);
    }

    protected String getIdKey() {
        return "code";
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Adapter-level click listener that looks up the tapped item and lets it handle the tap.
     */
    public static class OnItemClickListener implements AdapterView.OnItemClickListener {

        private AdapterList mAdapter;

        public OnItemClickListener(AdapterList adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter == null) {
                return;
            }

            AdapterList.Item item = mAdapter.getItem(position);

            // Items that are not Category instances are ignored.
            if (item != null && item instanceof Category) {
                ((Category) item).onItemClick(view, position, mAdapter);
            }
        }
    }
}
