/*
 * Represents one selectable option inside an Attribute, shown as a radio or check icon depending
 * on the parent's datatype. Selection toggles on tap, and selecting (not deselecting) reports to
 * the parent through onValueSelected. The JSON default flag sets the initial selection and is
 * written back by toJson along with the icon. Callers set first/last and container padding so the
 * list of values gets extra spacing at its ends.
 */
package com.dallador.zlepseme_cesko.photo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilJson;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.view.adapter.AdapterList;

import org.json.JSONException;
import org.json.JSONObject;

public class Value extends Category<View> {

    @SuppressWarnings("PointlessArithmeticExpression")
    public static final int EXTRA_PADDING = UtilRes.dpToPxInt(0.5f * (1f + 19f), null);

    public String key;
    public boolean selectedDefault;
    public String icon;

    /**
     * Owning attribute, which supplies the datatype and receives selection events. When it is
     * null, getDatatype returns null and no select icon is set.
     */
    protected Attribute mParentAttribute;
    protected ImageView mSelectButtonView = null;

    /**
     * Frame paddings chosen by setFirst and setLast, applied in onCreateView;
     * mBottomContainerPadding is applied to the root view on each update instead.
     */
    private int mTopPadding = 0;
    private int mBottomPadding = 0;
    private int mBottomContainerPadding = 0;

    public Value(Attribute parent) {
        mParentAttribute = parent;
    }

    public Value(Attribute parent, JSONObject json) throws JSONException {
        super(json);
        mParentAttribute = parent;
    }

    @Override
    public View createView(int position, View view, ViewGroup parent) {
        if (view != null && view.getId() == R.id.value)
            return view;

        return LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_report_value, parent, false);
    }

    @Override
    protected void onCreateView(int position, View view, ViewGroup parent) {
        super.onCreateView(position, view, parent);

        if (view != null) {
            mSelectButtonView = (ImageView)view.findViewById(R.id.selectButton);

            View frame = view.findViewById(R.id.frame);
            if (frame != null)
                frame.setPadding(0, mTopPadding, 0, mBottomPadding);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onUpdateView(int position, View view, ViewGroup parent) {
        super.onUpdateView(position, view, parent);

        final String datatype = getDatatype();
        if (datatype != null && mSelectButtonView != null) {
            Integer resourceID = null;
            // Only singlevaluelist (radio) and multivaluelist (checkbox) get an icon; any other
            // datatype leaves the current drawable as it is.
            switch (datatype) {
                case "singlevaluelist":
                    resourceID = R.drawable.icon_photo_radio_selector;
                    break;
                case "multivaluelist":
                    resourceID = R.drawable.icon_photo_check_selector;
                    break;
            }

            if (resourceID != null)
                mSelectButtonView.setImageDrawable(UtilRes.setTint(ApplicationMobileRadio.appContext.getResources().getDrawable(resourceID), AccountConfigManager.sharedManager().getAdapterAccessoryColor()));
        }

        view.setPadding(0, 0, 0, mBottomContainerPadding);
    }

    @Override
    public void setJson(JSONObject json) throws JSONException {
        super.setJson(json);

        icon = UtilJson.getString(json, "icon", null);

        selectedDefault = UtilJson.getBoolean(json, "default", false);
        // Applying the default here marks the value selected and, when a parent is already set,
        // notifies it the same way a user selection would.
        setSelected(selectedDefault);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();

        UtilJson.put(json, "icon", icon);
        UtilJson.put(json, "default", selectedDefault);

        return json;
    }

    @Override
    public View getView() {
        View view = super.getView();
        if (view == null)
            mSelectButtonView = null;
        return view;
    }

    @Override
    protected void updateSelected(View view, boolean selected) {
        super.updateSelected(view, selected);

        if (view != null && mSelectButtonView != null) {
            mSelectButtonView.setSelected(selected);

            // Selected checkboxes are shifted 1.4 dp right and return early. Every other case,
            // including deselection, resets the offset to 0.
            if (selected) {
                final String datatype = getDatatype();
                if (datatype != null) {
                    switch (datatype) {
                        case "multivaluelist":
                            mSelectButtonView.setTranslationX(UtilRes.dpToPx(1.4f, null));
                            return;
                    }
                }
            }

            mSelectButtonView.setTranslationX(0);
        }
    }

    @Override
    public void onItemClick(View view, int position, AdapterList adapter) {
        // Toggles the selection; deselecting reaches only the base, since setSelected notifies the
        // parent only for true.
        setSelected(!isSelected());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected && mParentAttribute != null)
            mParentAttribute.onValueSelected(this);
    }

    public String getDatatype() {
        return mParentAttribute != null ? mParentAttribute.datatype : null;
    }

    @Override
    protected String getIdKey() {
        return "key";
    }

    public void setBottomContainerPadding(int padding) {
        mBottomContainerPadding = padding;
    }

    /**
     * With first true the frame gets EXTRA_PADDING on top, and setLast does the same at the
     * bottom; a single value can be both.
     */
    public void setFirst(boolean first) {
        mTopPadding = first ? EXTRA_PADDING : 0;
    }

    public void setLast(boolean last) {
        mBottomPadding = last ? EXTRA_PADDING : 0;
    }

    @Override
    protected String getTitle() {
        if(!ApplicationMobileRadio.isZcApp()){
            // Outside the ZC app, a resource named report_group_service_attribute_value_ plus code
            // overrides the title when the lookup returns something other than that name.
            String openreportsGroup = "report_group_service_attribute_value_" + code;

            String openreports = ApplicationMobileRadio.getStringResourceByName(ApplicationMobileRadio.appContext,openreportsGroup);
            if(!openreportsGroup.equals(openreports)){
                return openreports;
            }
        }

        return super.getTitle();
    }
}
