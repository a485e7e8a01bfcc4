/*
 * Sets localized or literal text on widgets found by id, and sorts lists of strings. The
 * setTextToView overloads look up viewID under a View or a Dialog and dispatch on the widget's
 * type to that type's own setter, taking the text from LocaleHelper when given a resource id.
 * setTextToMenuCheckBox fills a checkbox row's header and description the same way.
 */
package com.dallador.zlepseme_cesko.util;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dallador.zlepseme_cesko.login.gdpr.GdprSwitchView;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.EditTextView;
import com.dallador.zlepseme_cesko.view.MenuCheckBox;
import com.dallador.zlepseme_cesko.view.MenuSwitch;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class UtilText {
    /**
     * Types are tested in this order and the first match wins; when the id is not found or the
     * widget is none of these types, nothing happens. The view is looked up again for each test
     * and for the setter.
     */
    public static void setTextToView(View view, int textResID, int viewID) {
        if (view.findViewById(viewID) instanceof TextView) {
            ((TextView) view.findViewById(viewID)).setText(LocaleHelper.getString(textResID));
        } else if (view.findViewById(viewID) instanceof Button) {
            ((Button) view.findViewById(viewID)).setText(LocaleHelper.getString(textResID));
        } else if (view.findViewById(viewID) instanceof EditTextView) {
            ((EditTextView) view.findViewById(viewID)).setLeftText(LocaleHelper.getString(textResID));
        } else if(view.findViewById(viewID) instanceof MenuSwitch){
            ((MenuSwitch) view.findViewById(viewID)).setHeaderText(LocaleHelper.getString(textResID));
        }else if(view.findViewById(viewID) instanceof GdprSwitchView){
            ((GdprSwitchView) view.findViewById(viewID)).setInfoText(LocaleHelper.getString(textResID));
        }
    }
    /**
     * Same type dispatch, but with literal text instead of a resource id.
     */
    public static void setTextToView(View view, String text, int viewID) {
        if (view.findViewById(viewID) instanceof TextView) {
            ((TextView) view.findViewById(viewID)).setText(text);
        } else if (view.findViewById(viewID) instanceof Button) {
            ((Button) view.findViewById(viewID)).setText(text);
        } else if (view.findViewById(viewID) instanceof EditTextView) {
            ((EditTextView) view.findViewById(viewID)).setLeftText(text);
        } else if(view.findViewById(viewID) instanceof MenuSwitch){
            ((MenuSwitch) view.findViewById(viewID)).setHeaderText(text);
        }else if(view.findViewById(viewID) instanceof GdprSwitchView){
            ((GdprSwitchView) view.findViewById(viewID)).setInfoText(text);
        }
    }
    /**
     * Dialog variant of the resource-id lookup, searching the dialog's content rather than a view
     * tree.
     */
    public static void setTextToView(Dialog view, int textResID, int viewID) {
        if (view.findViewById(viewID) instanceof TextView) {
            ((TextView) view.findViewById(viewID)).setText(LocaleHelper.getString(textResID));
        } else if (view.findViewById(viewID) instanceof Button) {
            ((Button) view.findViewById(viewID)).setText(LocaleHelper.getString(textResID));
        } else if (view.findViewById(viewID) instanceof EditTextView) {
            ((EditTextView) view.findViewById(viewID)).setLeftText(LocaleHelper.getString(textResID));
        } else if(view.findViewById(viewID) instanceof MenuSwitch){
            ((MenuSwitch) view.findViewById(viewID)).setHeaderText(LocaleHelper.getString(textResID));
        }else if(view.findViewById(viewID) instanceof GdprSwitchView){
            ((GdprSwitchView) view.findViewById(viewID)).setInfoText(LocaleHelper.getString(textResID));
        }
    }
    /**
     * A null header leaves the current header as it is, while a null description clears it with
     * setDescription(null).
     */
    public static void setTextToMenuCheckBox(MenuCheckBox view, Integer header, @Nullable Integer description){
        if(null != header){
            view.setHeaderText(LocaleHelper.getString(header));
        }
        if(description != null)view.setDescription(LocaleHelper.getString(description));
        else view.setDescription(null);

    }

    /**
     * Sorts the given list in place and returns that same list. Each pair is compared by its
     * URL-encoded form, ignoring case, so spaces become + and non-ASCII letters become %XX
     * sequences; because % sorts before letters, "čaj" (encoded %C4%8Daj) comes before "apple". If
     * encoding throws, the pair counts as equal.
     */
    static public List<String> sortTextsByAlphabetic(@NonNull List<String> texts) {
        Collections.sort(texts, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                try {
                    String key1 = URLEncoder.encode(o1, "UTF-8");
                    String key2 = URLEncoder.encode(o2, "UTF-8");
                    return key1.compareToIgnoreCase(key2);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
        return texts;
    }
}
