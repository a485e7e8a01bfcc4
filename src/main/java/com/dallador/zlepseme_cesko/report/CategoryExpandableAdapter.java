/*
 * Feeds an expandable list of issue categories whose nested subgroups are flattened into their
 * top-level group's child list on demand. Top-level groups come in mCategoryGroup order, and their
 * visible children come from lists in mMap that are changed in place. Tapping a nested
 * IssueCategoryGroup inserts its subCategories right after it or removes them, and changes
 * categorySubStep, which sets the indentation. Items are shown as radio buttons; single-selection
 * mode tracks one item, multi-selection mode toggles id strings in a shared list, and the listener
 * hears about each change. Every row uses one layout whose parts are shown or hidden by item type.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.BaseIssueCategory;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryGroup;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.category.IssueCategoryItem;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class CategoryExpandableAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    /**
     * Maps each top-level group to its visible child list; expanding a nested group inserts into
     * that list and collapsing removes from it.
     */
    private final Map<BaseIssueCategory,List<BaseIssueCategory>> mMap;
    /**
     * Group positions index into this list, and each entry is used as a key into mMap.
     */
    private final List<BaseIssueCategory> mCategoryGroup;

    /**
     * Used only in single-selection mode.
     */
    private BaseIssueCategory currentSelectedItem;
    /**
     * Used only in multi-selection mode, and stays null otherwise.
     */
    private List<String> mSelectedItems;
    private boolean singleSelectionMode = true;

    private final CategoryExpandableAdapterListener mListener;

    /**
     * expandGroup and collapseGroup receive top-level group positions; the two selection callbacks
     * report the choice in single and multi mode.
     */
    public interface CategoryExpandableAdapterListener {
        void expandGroup(int groupPosition);
        void collapseGroup(int groupPosition);

        void selectedChildItem(BaseIssueCategory item);
        void selectedChildItemIds(List<String> ids);
    }

    /**
     * Single-selection constructor: singleSelectionMode keeps its default of true.
     */
    public CategoryExpandableAdapter(Context context, Map<BaseIssueCategory, List<BaseIssueCategory>> map, List<BaseIssueCategory> categoryGroup, BaseIssueCategory currentSelectedItem, CategoryExpandableAdapterListener listener ) {
        this.mContext = context;
        this.mMap = map;
        this.mCategoryGroup = categoryGroup;

        this.currentSelectedItem = currentSelectedItem;
        this.mListener = listener;
    }

    /**
     * Multi-selection constructor: the given list is modified in place when items are toggled, so
     * the caller's list reflects every toggle.
     */
    public CategoryExpandableAdapter(Context context, Map<BaseIssueCategory, List<BaseIssueCategory>> map, List<BaseIssueCategory> categoryGroup, List<String> selectedItem, CategoryExpandableAdapterListener listener) {
        this.mContext = context;
        this.mMap = map;
        this.mCategoryGroup = categoryGroup;
        this.mSelectedItems = selectedItem;
        this.singleSelectionMode = false;
        this.mListener = listener;
    }

    @Override
    public int getGroupCount() {
        // Counts mMap entries, so mMap and mCategoryGroup are expected to hold the same groups.
        return mMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Includes any subcategories currently inserted by expanding a nested group.
        return mMap.get( mCategoryGroup.get(groupPosition) ).size();
    }

    @Override
    public BaseIssueCategory getGroup(int groupPosition) {
        return mCategoryGroup.get(groupPosition);
    }

    @Override
    public BaseIssueCategory getChild(int groupPosition, int childPosition) {
        return mMap.get( mCategoryGroup.get(groupPosition) ).get( childPosition );
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; they shift as children are inserted or removed, which matches
        // hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final BaseIssueCategory item = getGroup(groupPosition);

        boolean isGroup = item instanceof IssueCategoryGroup;
        // Each time an expanded group is bound, expandGroup is reported again, so groups flagged
        // expanded in the data get expanded in the list.
        if(isGroup && ((IssueCategoryGroup)item).isExpanded) {
            if(mListener != null)
                mListener.expandGroup(groupPosition);
        }


        return getCategoryView(item, convertView, parent, new Callable<Void>() {
            @Override
            public Void call() {
                if(item instanceof IssueCategoryGroup) {

                    IssueCategoryGroup group = (IssueCategoryGroup) item;
                    // Toggling a top-level group moves all of its children by one indentation
                    // step.
                    group.isExpanded = !group.isExpanded;
                    changeSubStep(mMap.get( mCategoryGroup.get(groupPosition) ) , group.isExpanded, 1);

                    if(mListener != null) {
                        if(group.isExpanded)
                            mListener.expandGroup(groupPosition);
                        else
                            mListener.collapseGroup(groupPosition);
                    }


                }

                return null;
            }
        });
    }
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final BaseIssueCategory item = getChild(groupPosition, childPosition);

        return getCategoryView(item, convertView, parent, new Callable<Void>() {
            @Override
            public Void call() {
                if(item instanceof IssueCategoryGroup) {

                    IssueCategoryGroup group = (IssueCategoryGroup) item;
                    // A nested group's subcategories are copied, moved by two steps, then inserted
                    // right after it or removed; e.g. children [A, G, B] with G holding [x, y]
                    // become [A, G, x, y, B].
                    group.isExpanded = !group.isExpanded;

                    List<BaseIssueCategory> items = new ArrayList<>();
                    items.addAll(group.subCategories);

                    List<BaseIssueCategory> list = mMap.get( mCategoryGroup.get(groupPosition) );
                    changeSubStep(items, group.isExpanded, 2);
                    if(group.isExpanded) {

                        // add items to expand list
                        list.addAll(childPosition+1, items);

                    } else {

                        list.removeAll(items);
                    }

                    // Child lists were changed in place, so the list must refresh to match.
                    notifyDataSetChanged();
                }

                return null;
            }
        });
    }

    private void changeSubStep(List<BaseIssueCategory> items, boolean isExpand, int s) {
        int value = s;
        for(BaseIssueCategory item : items) {
            // Adds the step when expanding and subtracts it when collapsing, e.g. 1 + 2 = 3 and
            // back to 1.
            item.categorySubStep += isExpand ? value : - value;
        }
    }

    private void leftOffset(View view, int factor) {
        // Only depths above 1 get a margin: dimen × factor × 1.30, e.g. 10 px at factor 3 gives 39
        // px.
        if(factor > 1) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.leftMargin =  (int) (mContext.getResources().getDimensionPixelSize(R.dimen.report_category_left_margin) * factor * 1.30);
            view.requestLayout();
        }
    }

    private View getCategoryView(final BaseIssueCategory item, View convertView, ViewGroup parent, final Callable<Void> callback) {
        int layout = R.layout.item_expand_group;
        String title = item.getTitle();


        // Inflates only when the list offers no recycled row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, parent, false);
        }
        ImageView symbolImage = (ImageView) convertView.findViewById(R.id.category_symbol_iv);
        View titleView = convertView.findViewById(R.id.title_tv);
        // Group rows show the title and arrow, while item rows show the radio button; each
        // recycled row is reset by type.
        titleView.setVisibility((item instanceof IssueCategoryGroup) ? View.VISIBLE : View.GONE);
        symbolImage.setVisibility((item instanceof IssueCategoryGroup) ? View.VISIBLE : View.GONE);



        View rb = convertView.findViewById(R.id.radio_button);
        rb.setVisibility((item instanceof IssueCategoryItem) ? View.VISIBLE : View.GONE);



        if (item instanceof IssueCategoryGroup) {
            ((TextView) convertView.findViewById(R.id.title_tv)).setText(title);
            // A down arrow means expanded and a right arrow means collapsed, tinted with the
            // account accessory color.
            symbolImage.setImageDrawable(this.mContext.getResources().getDrawable(((IssueCategoryGroup) item).isExpanded ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right));
            UtilRes.setImageTint(symbolImage, AccountConfigManager.sharedManager().getAdapterAccessoryColor());

            // A tap anywhere in the row runs the expand or collapse callback; its exceptions are
            // printed rather than thrown.
            convertView.findViewById(R.id.main_linear_layout).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        callback.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            leftOffset(symbolImage, item.categorySubStep);
        } else if (item instanceof IssueCategoryItem) {
            RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.radio_button);
            radioButton.setText(title);

            if(singleSelectionMode) {
                // Single mode compares with the one selected item; multi mode looks for the item's
                // id as a string.
                radioButton.setChecked(item.equals(currentSelectedItem));
            } else {
                radioButton.setChecked(mSelectedItems.contains(String.valueOf(item.id)));
            }
            // The check drawable is chosen from the state just set, then tinted.
            radioButton.setButtonDrawable(UtilRes.setTint(mContext.getResources().getDrawable(radioButton.isChecked() ? R.drawable.ic_checked_radio: R.drawable.ic_empty_radio), AccountConfigManager.sharedManager().getAdapterAccessoryColor()));
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single mode replaces the selection; multi mode adds the id if absent or
                    // removes it if present, then reports the whole list.
                    if(singleSelectionMode) {
                        currentSelectedItem = item;
                        mListener.selectedChildItem(currentSelectedItem);
                    } else {
                        String categoryId = String.valueOf(item.id);
                        if(mSelectedItems.contains(categoryId)){

                            mSelectedItems.remove(categoryId);

                        } else {

                            mSelectedItems.add(categoryId);
                        }


                        mListener.selectedChildItemIds(mSelectedItems);

                    }

                    // Rebinds rows so the other radio buttons update their checked state.
                    notifyDataSetChanged();
                }
            });

            leftOffset(radioButton, item.categorySubStep);
        }



        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
