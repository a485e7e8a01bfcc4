/*
 * Shows a city welcome dialog with the same field binding as its parent info dialog but a
 * different layout. setCity copies one city's title, picture, welcome texts and major into the
 * dialog's arguments, so they are shown when the view is created.
 */
package com.dallador.zlepseme_cesko.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.city.CityDetail;

@Deprecated
public class DialogCityWelcome extends DialogInfo {

    /*
     * Overrides
     */

    @Override
    protected ViewGroup createView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstance) {
        // Not attached to the container, because DialogBase adds the returned view to its own
        // container itself.
        return (ViewGroup)inflater.inflate(R.layout.dialog_welcome, container, false);
    }

    /*
     * Getters and setters
     */

    public String getCityName() {
        return getString("cityName", null);
    }

    public DialogCityWelcome setCityName(final String value) {
        put("cityName", value); return this;
    }

    /**
     * A null cityDetail stores null in every field, which clears them. The parent's setters return
     * DialogInfo, so this method returns this to keep the DialogCityWelcome type for chaining.
     */
    public DialogCityWelcome setCity(final CityDetail cityDetail) {
        setCityName(cityDetail != null ? cityDetail.getTitle() : null);
        setImageUrl(cityDetail != null ? cityDetail.getMajorPicture() : null);
        setTitle(cityDetail != null ? cityDetail.getMajorWelcomeTitle() : null);
        setMessage(cityDetail != null ? cityDetail.getMajorWelcomeMsg() : null);
        setHelpTitle2(cityDetail != null ? cityDetail.getMajor() : null);
        return this;
    }
}
