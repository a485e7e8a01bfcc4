/*
 * Models one photo-report attribute read from JSON and shows it as a list row. Rows that are not
 * of the "text" datatype use the attribute layout, and "text" rows use a form with name, e-mail,
 * phone and comment fields. setJson fills the fields and builds the child Value list through
 * setValueArray, while toJson and addJsonSelectedValues write back only the values marked
 * selected. Field edits go through TextListener into the shared PhotoReport (name, email, phone)
 * or into inputComment. Focus restore depends on mLastFocusedId, which onFocusChange records, and
 * on mParentVisibleRect, which updateGlobalVisibleRect keeps in step with the list so that a
 * bottom edge that rises (keyboard shown) puts the keyboard back on the last focused field.
 */
package com.dallador.zlepseme_cesko.photo;

import android.graphics.Rect;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.Util;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.listener.TextWatcherPhoneNumber;
import com.dallador.zlepseme_cesko.util.listener.TextWatcherView;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.AutoCompleteHintTextView;
import com.dallador.zlepseme_cesko.view.EditTextView;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a list item through Category and listens to focus changes of its own input fields, so it
 * can remember which field to refocus after the row is rebuilt.
 */
public class Attribute extends Category<View> implements View.OnFocusChangeListener {

    /**
     * Bottom padding of 15dp in pixels, which setValueArray gives to the last Value of an
     * attribute.
     */
    public static final int ATTRIBUTE_SECTION_PADDING = UtilRes.dpToPxInt(15.0F, null);
    /**
     * Threshold of 100dp in pixels for updateFocus: a visible-bottom change smaller than this
     * (normally negative, because the list shrank) counts as the keyboard opening.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int mKeyboardMinHeight = UtilRes.dpToPxInt(100.0F, null);
    protected EditTextView mInputNameView = null;
    protected EditTextView mInputEmailView = null;
    protected EditTextView mInputPhoneView = null;
    protected EditTextView mInputCommentView = null;
    /**
     * Last known global visible rectangle of the list; it stays null until the first
     * updateGlobalVisibleRect call and is read by the scroll in restoreFocus(AbsListView).
     */
    protected Rect mParentVisibleRect = null;
    /**
     * View id of the last field that gained focus; 0 means no focus is waiting to be restored.
     */
    protected int mLastFocusedId = 0;
    /**
     * Applied as the row's top padding in onCreateView, and only when it is non-zero.
     */
    protected int mTopPadding = 0;
    /**
     * Comment text; for a "text" attribute it is also the value that addJsonSelectedValues and
     * hasRequiredValuesSelected check.
     */
    public CharSequence inputComment = "";
    private String description;
    public String datatype;                // multivaluelist, singlevaluelist, text
    public boolean required;
    public boolean variable;
    public int order;
    /**
     * Shared report whose name, email and phone the form fields edit; while it is unset, the
     * getters return null and the setters do nothing.
     */
    private PhotoReport mPhotoReport;
    /**
     * Child values; null for a "text" attribute, or when the JSON had no values array.
     */
    private List<Value> mValueArray;

    public Attribute() {
    }

    /**
     * Category's constructor calls setJson, so the override below fills description, datatype and
     * values during super construction; those fields have no initializers, so Attribute's own
     * initializers that run afterwards leave them as set.
     */
    public Attribute(JSONObject attribute) throws JSONException {
        super(attribute);
    }

    @Override
    public View createView(int position, View contentView, ViewGroup parent) {
        // A recycled row is reused only when its id matches the layout this datatype needs, so a
        // text form is never bound into a value row, or the reverse.
        if ("text".equals(datatype) != true) {
            if (contentView == null || contentView.getId() != R.id.attribute) {
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_report_attribute, parent, false);
            }
        } else {
            if (contentView == null || contentView.getId() != R.id.textAttribute) {
                contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_report_text_attribute, parent, false);
            }
        }
        return contentView;
    }

    @Override
    protected void onCreateView(int position, View view, ViewGroup parent) {
        super.onCreateView(position, view, parent);

        if (view != null) {
            // A row that is a bare TextView is treated as the section title and gets the report
            // title and header tint; any other row is the form, and its four fields are looked up
            // and wired.
            if (view instanceof TextView) {
                mTitleView = (TextView) view;
                mTitleView.setText(LocaleHelper.getString(R.string.report_title_2));
                UtilRes.setBackgroundDrawableTint(mTitleView, AccountConfigManager.sharedManager().getPhotoReportHeaderColor());
            } else {
                mInputNameView = view.findViewById(R.id.name);
                mInputNameView.setLeftText(LocaleHelper.getString(R.string.photo_report_name));
                setupTextView(mInputNameView);

                mInputEmailView = view.findViewById(R.id.email);
                mInputEmailView.setLeftText(LocaleHelper.getString(R.string.photo_report_email));
                setupTextView(mInputEmailView);

                mInputPhoneView = view.findViewById(R.id.phone);
                mInputPhoneView.setLeftText(LocaleHelper.getString(R.string.photo_report_phone));
                setupTextView(mInputPhoneView);

                mInputCommentView = view.findViewById(R.id.comment);
                setupTextView(mInputCommentView);
                mInputCommentView.setLeftText(LocaleHelper.getString(R.string.report_note));
            }

            // Only the top padding is replaced; the other three sides keep their inflated values.
            if (mTopPadding != 0) {
                view.setPadding(view.getPaddingLeft(), mTopPadding, view.getPaddingRight(), view.getPaddingBottom());
            }
        }
    }

    @Override
    protected void onUpdateView(int position, View view, ViewGroup parent) {
        super.onUpdateView(position, view, parent);

        // Each field is refilled from the model on every bind, because recycled rows may still
        // show another item's text.
        if (mInputNameView != null) {
            mInputNameView.setText(getName().toString());
        }
        if (mInputEmailView != null) {
            mInputEmailView.setText(getEmail().toString());
        }
        if (mInputPhoneView != null) {
            mInputPhoneView.setText(getPhone().toString());
        }
        if (mInputCommentView != null) {
            mInputCommentView.setText(inputComment.toString());
        }

        // Only a list parent takes part in focus restore; for any other parent, null makes
        // updateFocus return without doing anything.
        updateFocus(view, parent instanceof AbsListView ? (AbsListView) parent : null);
    }

    @Override
    public View getView() {
        View view = super.getView();

        // Once the base item has no bound view, the field references and the pending focus id are
        // dropped, so focus is never restored into a detached view.
        if (view == null) {
            mInputNameView = null;
            mInputEmailView = null;
            mInputPhoneView = null;
            mInputCommentView = null;
            clearFocusId();
        }
        return view;
    }

    @Override
    protected String getTitle() {
        // The required marker is added only when a title view is bound.
        if (required && mTitleView != null) {
            return getDescription() + " " + LocaleHelper.getString(R.string.photo_report_attribute_required);
        }
        return getDescription();
    }

    @Override
    public void setJson(JSONObject json) throws JSONException {
        super.setJson(json);

        // description, datatype and required are mandatory (getString and getBoolean throw if they
        // are missing); variable and order fall back to false and 0. datatype must be set before
        // setValueArray, which branches on it.
        description = json.getString("description");
        datatype = json.getString("datatype");
        required = json.getBoolean("required");
        variable = UtilJson.getBoolean(json, "variable", false);
        order = UtilJson.getInt(json, "order", 0);
        setValueArray(UtilJson.getJSONArray(json, "values"));
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        UtilJson.put(json, "description", description);
        UtilJson.put(json, "datatype", datatype);
        UtilJson.put(json, "required", required);
        UtilJson.put(json, "variable", variable);
        // order is written only when positive, so the default 0 is left out of the JSON.
        if (order > 0) {
            UtilJson.put(json, "order", order);
        }

        // Only selected values are written, so unselected options do not round-trip through
        // toJson.
        JSONArray jsonValues = new JSONArray();
        if (mValueArray != null) {
            for (Value value : mValueArray) {
                if (value != null && value.isSelected()) {
                    jsonValues.put(value.toJson());
                }
            }
        }
        UtilJson.put(json, "values", jsonValues);

        return json;
    }

    /**
     * Writes the answer under this attribute's code: the comment for "text", an array of all
     * selected value codes for "multivaluelist" (e.g. selected a and c out of a, b, c gives
     * ["a","c"]), and the first selected code for "singlevaluelist". No key is added for a single
     * list with nothing selected or for an unknown datatype.
     */
    public JSONObject addJsonSelectedValues(JSONObject json) {
        if (json == null) {
            return json;
        }

        switch (datatype) {
            case "text":
                UtilJson.put(json, code, inputComment);
                break;
            case "multivaluelist":
                JSONArray jsonValues = new JSONArray();
                for (Value value : (mValueArray != null) ? mValueArray : new ArrayList<Value>()) {
                    if (value != null && value.isSelected()) {
                        jsonValues.put(value.code);
                    }
                }
                UtilJson.put(json, code, jsonValues);
                break;
            case "singlevaluelist":
                for (Value value : (mValueArray != null) ? mValueArray : new ArrayList<Value>()) {
                    if (value != null && value.isSelected()) {
                        UtilJson.put(json, code, value.code);
                        // This break leaves only the loop, so the first selected value wins.
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return json;
    }

    @Override
    public void onFocusChange(View view, final boolean hasFocus) {
        // Only focus gains overwrite the id; a loss keeps it, so the field can be found again
        // after the list rebuilds the row.
        int id = view.getId();

        Log.d(getClass().getSimpleName(), "View focus = " + hasFocus + ", " + id + " (" + mLastFocusedId + ")");

        if (hasFocus) {
            mLastFocusedId = id;
        }
    }

    /**
     * Every form field gets the text listener, this focus listener and left-aligned input.
     */
    protected void setupTextView(EditTextView view) {
        registerTextFieldListener(view);
        if (view != null) {
            view.setOnFocusChangeListener(this);
            view.getEditText().setGravity(Gravity.LEFT);
        }
    }

    /**
     * Matches only the field whose id was last focused, clears the id so the restore happens once,
     * and forces the soft keyboard open.
     */
    private boolean restoreFocus(EditTextView view) {
        if (view != null && view.getId() == mLastFocusedId) {
            clearFocusId();
            Util.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            return true;
        }
        return false;
    }

    /**
     * Same as the EditTextView version, but this view type opens the keyboard itself.
     */
    private boolean restoreFocus(AutoCompleteHintTextView view) {
        if (view != null && view.getId() == mLastFocusedId) {
            clearFocusId();
            view.showSoftInput(InputMethodManager.SHOW_FORCED);
            return true;
        }
        return false;
    }

    /**
     * Tries name, email, phone and comment in that order and returns the first field that matched
     * the stored id, or null; at most one can match, because a match clears the id.
     */
    private View restoreFocus() {
        return restoreFocus(mInputNameView) ? mInputNameView
             : restoreFocus(mInputEmailView) ? mInputEmailView
             : restoreFocus(mInputPhoneView) ? mInputPhoneView
             : restoreFocus(mInputCommentView) ? mInputCommentView
             : null;
    }

    /**
     * After a field is refocused, the scroll is posted so it runs after layout. dTop is the
     * field's screen top minus the list's visible top: for a field at y=900 in a list whose
     * visible top is 200, the list scrolls by 700, which brings the field to the top.
     */
    private View restoreFocus(AbsListView parent) {
        final View focusedView = restoreFocus();

        // scroll the list so that the focused field is at the top of the visible area
        if (parent != null && focusedView != null) {
            parent.post(new Runnable() {
                @Override
                public void run() {
                    int[] visibleLocationV = new int[2];
                    focusedView.getLocationOnScreen(visibleLocationV);
                    int dTop = visibleLocationV[1] - mParentVisibleRect.top;
                    parent.smoothScrollBy(dTop, 0);
                }
            });
        }
        return focusedView;
    }

    /**
     * Compares the list's visible rectangle with the stored one. For example, a bottom edge moving
     * from 1800 to 1100 gives a delta bottom of -700 and a height of -700, which passes both tests
     * and restores focus. An unchanged rect gives an all-zero delta with height 0, and a keyboard
     * closing gives a large positive bottom; both clear the pending id instead.
     */
    public View updateFocus(View view, AbsListView parent) {
        Rect visibleRectDelta = updateGlobalVisibleRect(parent);

        if (view != null && visibleRectDelta != null) {
            if (visibleRectDelta.bottom < mKeyboardMinHeight && visibleRectDelta.height() != 0) {
                return restoreFocus(parent);
            } else {
                clearFocusId();
            }
        }
        return null;
    }

    /**
     * Records the id and restores it at once; nothing is refocused unless the id belongs to one of
     * the current form fields.
     */
    public void setFocus(int id, AbsListView listView) {
        setFocus(id);
        restoreFocus(listView);
    }

    /**
     * Its only action here is getView, which drops field references and the pending focus when no
     * view is bound.
     */
    public void applyAutoCompleteHints() {
        getView();
    }

    /**
     * Attaches a TextListener that routes this field's edits to the model; returns null and
     * attaches nothing for a null field.
     */
    protected TextWatcherView registerTextFieldListener(EditTextView textField) {
        if (textField != null) {
            TextWatcherView listener = new TextListener(textField);

            textField.addTextChangedListener(listener);
            return listener;
        }
        return null;
    }

    /**
     * Same as the EditTextView overload, for auto-complete fields.
     */
    protected TextWatcherView registerTextFieldListener(AutoCompleteHintTextView textField) {
        if (textField != null) {
            TextWatcherView listener = new TextListener(textField);

            textField.addTextChangedListener(listener);
            return listener;
        }
        return null;
    }

    /**
     * Works like updateGlobalVisibleRect but leaves mParentVisibleRect unchanged: it returns the
     * full current rect when nothing is stored yet, and an all-zero rect when the rect is
     * unchanged.
     */
    protected final Rect getGlobalVisibleRectDelta(View view) {
        if (view == null) {
            return null;
        }

        Rect currentVisibleRect = new Rect();
        view.getGlobalVisibleRect(currentVisibleRect);

        if (mParentVisibleRect == null) {
            return new Rect(currentVisibleRect);
        }

        Rect visibleRectDelta = new Rect();
        if (currentVisibleRect.equals(mParentVisibleRect) != true) {
            visibleRectDelta.set(
                    currentVisibleRect.left - mParentVisibleRect.left,
                    currentVisibleRect.top - mParentVisibleRect.top,
                    currentVisibleRect.right - mParentVisibleRect.right,
                    currentVisibleRect.bottom - mParentVisibleRect.bottom);
        }
        return visibleRectDelta;
    }

    /**
     * On the first call it stores the current rect and returns a copy of it, so callers cannot
     * change the stored one. Later calls return current minus stored and then store current. For
     * example, stored (0,200,1080,1800) with current (0,200,1080,1100) gives (0,0,0,-700).
     */
    protected final Rect updateGlobalVisibleRect(View view) {
        if (view == null) {
            return null;
        }

        Rect currentVisibleRect = new Rect();
        view.getGlobalVisibleRect(currentVisibleRect);

        if (mParentVisibleRect == null) {
            mParentVisibleRect = currentVisibleRect;
            return new Rect(currentVisibleRect);
        }

        Rect visibleRectDelta = new Rect();
        if (currentVisibleRect.equals(mParentVisibleRect) != true) {
            visibleRectDelta.set(
                    currentVisibleRect.left - mParentVisibleRect.left,
                    currentVisibleRect.top - mParentVisibleRect.top,
                    currentVisibleRect.right - mParentVisibleRect.right,
                    currentVisibleRect.bottom - mParentVisibleRect.bottom);
            mParentVisibleRect.set(currentVisibleRect);
        }
        return visibleRectDelta;
    }

    /**
     * For a single-choice list, every item not equal to the given value is deselected; the given
     * value's own state is left to the caller.
     */
    public void onValueSelected(Value value) {
        if ("singlevaluelist".equals(datatype) && value != null && mValueArray != null) {
            for (Value item : mValueArray) {
                if (value.equals(item) != true) {
                    item.setSelected(false);
                }
            }
        }
    }

    /**
     * A "text" attribute keeps no values, and a null array clears the list. Otherwise the parsed
     * values are appended to any existing list; the value at index 0 is flagged first, and entries
     * that fail to parse are logged and skipped.
     */
    public void setValueArray(JSONArray valueArray) {
        if ("text".equals(this.datatype)) {
            return;
        }

        Value first = null;
        Value last = null;

        if (valueArray == null) {
            mValueArray = null;
            return;
        }
        if (mValueArray == null) {
            mValueArray = new ArrayList<>();
        }
        for (int index = 0; index < valueArray.length(); index++) {
            try {
                last = new Value(this, valueArray.getJSONObject(index));

                if (index == 0) {
                    last.setFirst(true);
                }
                mValueArray.add(last);

                switch (datatype) {
                    case "multivaluelist":
                        ;
                    case "singlevaluelist":
                        ;
                }
            } catch (Throwable t) {Log.w(getClass().getSimpleName(), "Failed to parse photo report category [" + index + "]: " + t);}
        }

        // Anonymous section: the "no" value is selected by default and listed first.
        if ("anonymous".equals(code)) {
            // After this loop, first is the "no" item and last is the last item that is not "no".
            // For values yes and no, the list becomes exactly [no, yes]. If either item is
            // missing, the parsed list stays as it is.
            for (Value item : mValueArray) {
                item.selectedDefault = "no".equals(item.code);
                item.setSelected(item.selectedDefault);
                item.setFirst(item.selectedDefault);
                if (item.selectedDefault == true) {
                    first = item;
                } else {
                    last = item;
                }
            }
            if (first != null && last != null) {
                mValueArray = Arrays.asList(first, last);
            }
        }
        // The final item (the non-"no" item after an anonymous reorder) is flagged last and given
        // the section's bottom padding.
        if (last != null) {
            last.setLast(true);
            last.setBottomContainerPadding(ATTRIBUTE_SECTION_PADDING);
        }
    }

    /**
     * Replaces the bottom padding of whatever item is currently at the end of the list; an empty
     * or null list is left alone.
     */
    public void setAttributeLastValuePadding(int padding) {
        if (mValueArray != null && mValueArray.isEmpty() != true) {
            Value lastValue = mValueArray.get(mValueArray.size() - 1);
            if (lastValue != null) {
                lastValue.setBottomContainerPadding(padding);
            }
        }
    }

    /**
     * A text attribute passes unless it is required and its comment is empty. A list attribute
     * passes when it is not required, or when at least one value is selected; a required list with
     * no values fails.
     */
    public boolean hasRequiredValuesSelected() {
        if ("text".equals(datatype)) {
            return required == false || inputComment.toString().equals("") == false;
        }

        if (required == false) {
            return true;
        }
        if (mValueArray == null) {
            return false;
        }
        for (Value value : mValueArray) {
            if (value != null && value.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public CharSequence getName() {
        return (mPhotoReport != null) ? mPhotoReport.name : null;
    }

    public void setName(CharSequence name) {
        if (mPhotoReport != null) {
            mPhotoReport.name = name;
        }
    }

    public CharSequence getEmail() {
        return (mPhotoReport != null) ? mPhotoReport.email : null;
    }

    public void setEmail(CharSequence email) {
        if (mPhotoReport != null) {
            mPhotoReport.email = email;
        }
    }

    public CharSequence getPhone() {
        return (mPhotoReport != null) ? mPhotoReport.phone : null;
    }

    public void setPhone(CharSequence phone) {
        if (mPhotoReport != null) {
            if (phone == null) {
                mPhotoReport.phone = null;
            } else {
                // The phone is stored in the form returned by
                // TextWatcherPhoneNumber.getPhoneNumber rather than as typed.
                mPhotoReport.phone = TextWatcherPhoneNumber.getPhoneNumber(phone.toString());
            }
        }
    }

    public String getDescription() {
        // Outside the ZC app, a string resource named report_group_service_attribute_<code>
        // replaces the JSON description; a lookup result equal to the key counts as no resource.
        if (!ApplicationMobileRadio.isZcApp()) {
            String descriptionKey = "report_group_service_attribute_" + code;
            String description = ApplicationMobileRadio.getStringResourceByName(ApplicationMobileRadio.appContext, descriptionKey);
            if (!descriptionKey.equals(description)) {
                return description;
            }
        }

        return description;
    }

    /**
     * Resets to 0, the value that matches no field in restoreFocus.
     */
    public void clearFocusId() {
        this.mLastFocusedId = 0;
    }

    public PhotoReport getPhotoReport() {
        return mPhotoReport;
    }

    public int getTopPadding() {
        return mTopPadding;
    }

    public List<Value> getValueArray() {
        return mValueArray;
    }

    @Override
    public void onItemClick(final View view, int position, AdapterList adapter) {
        // do nothing here
    }

    /**
     * Only records the id; the field is refocused on the next restoreFocus, for example through
     * updateFocus when the row is bound.
     */
    public void setFocus(int id) {
        this.mLastFocusedId = id;
    }

    public void setPhotoReport(PhotoReport photoReport) {
        this.mPhotoReport = photoReport;
    }

    public void setTopPadding(int topPadding) {
        this.mTopPadding = topPadding;
    }

    /**
     * Routes each edit by the view's id: name and email are stored as the Editable itself, phone
     * goes through setPhone's normalization, and comment replaces inputComment. Views with other
     * ids are ignored.
     */
    protected class TextListener<T extends View> extends TextWatcherView<T> {

        public TextListener(T view) {
            super(view);
        }

        @Override
        public void afterTextChanged(Editable s) {
            T view = getView();
            if (view != null) {
                switch (view.getId()) {
                    case R.id.name:
                        setName(s);
                        break;
                    case R.id.email:
                        setEmail(s);
                        break;
                    case R.id.phone:
                        setPhone(s);
                        break;
                    case R.id.comment:
                        Attribute.this.inputComment = s;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
