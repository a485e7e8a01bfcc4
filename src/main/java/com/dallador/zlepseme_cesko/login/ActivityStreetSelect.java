/*
 * Lets the user pick a street from the list returned by StreetCacheManager, filtering it locally
 * as the user types. Each text change runs a ListFilter, whose matches go back through the base
 * class setListItems and are regrouped by letter. A click is resolved by matching the row text
 * against the full street list, and the matching Street is returned in EXTRA_RESULT.
 */
package com.dallador.zlepseme_cesko.login;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;

import com.dallador.zlepseme_cesko.manager.city.Street;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityStreetSelect extends ActivityLoginSelect<Street>{

    @Override
    protected List<Street> getItems() {
        StreetCacheManager streetManager = StreetCacheManager.getInstance();
        return streetManager.getStreetArray();
    }

    @Override
    protected Intent getResultIntent(AdapterView<?> parent, View view, int position) {
        String item = parent.getItemAtPosition(position).toString();

        // Searches the full list, not the filtered one, for the first street whose name equals the
        // row text; a header row matches only if a street has that name, otherwise null keeps the
        // picker open.
        Street result = null;
        List<Street> streets = getItems();
        if (streets != null) {
            for (Street street : streets) {
                if (street.getName().equals(item)) {
                    result = street;
                    break;
                }
            }
        }

        if (result == null)
            return null;
        return new Intent().putExtra(EXTRA_RESULT, result);
    }

    @Override
    protected void filterList(String nameFilter) {
        // Skipped until an adapter exists, that is until the list has once been shown with
        // content; a new Filter is created for each change.
        if (mAdapter != null && nameFilter != null) {
            ListFilter filter = new ListFilter();
            filter.filter(nameFilter);
        }
    }

    public class ListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            if (constraint != null && constraint.length() > 0) {

                String filterString = constraint.toString().toLowerCase(Locale.getDefault());
                List<Street> filteredList = new ArrayList<>();

                synchronized (this) {
                    List<Street> items = getItems();
                    for (Street street : items) {
                        if (street.getName().toLowerCase(Locale.getDefault()).contains(filterString)) {
                            filteredList.add(street);
                        }
                    }

                    result.count = filteredList.size();
                    result.values = filteredList;
                }
            } else {
                synchronized (this) {
                    List<Street> list = getItems();
                    result.count = list.size();
                    result.values = list;
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread; Populate regroups the matches by letter, and an empty match
            // list shows the empty text.
            List<Street> list = (List<Street>) results.values;

            setListItems(list);
        }
    }

    @Override
    protected String getItemDisplayText(Street item) {
        return item.getName();
    }

}
