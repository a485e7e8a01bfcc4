/*
 * Variant of DialogInfo that supplies the dialog_photo_info layout from createView and adds a
 * fifth item. After the parent builds the view, createDialogView looks up that item's icon and
 * text and fills them from values stored under item5IconRes and item5Text. As in the other
 * dialogs, the setters chain and have int overloads for resource ids.
 */
package com.dallador.zlepseme_cesko.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.dallador.zlepseme_cesko.R;

@Deprecated
public class DialogPhotoInfo extends DialogInfo {

    /**
     * Null until createDialogView runs, and stay null if the layout lacks these ids.
     */
    private ImageView mItem5Image = null;
    private TextView mItem5TextView = null;

    @Override
    public void show(FragmentManager manager) {
        this.show(manager, "dialogInfo");
    }

    @Override
    protected ViewGroup createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view first, so the fifth item is looked up in the finished root.
        ViewGroup root = super.createDialogView(inflater, container, savedInstanceState);

        mItem5Image = (ImageView) root.findViewById(R.id.dialogItem5Icon);
        mItem5TextView = (TextView) root.findViewById(R.id.dialogItem5Text);

        setImageRes(mItem5Image, getItem5IconRes());
        setText(mItem5TextView, getItem5Text());

        return root;
    }

    @Override
    protected ViewGroup createView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout needs the dialogItem5 ids for the fifth item to be found.
        return (ViewGroup) inflater.inflate(R.layout.dialog_photo_info, container, false);
    }

    @DrawableRes
    public int getItem5IconRes() {
        // 0 means no icon was set.
        return getInt("item5IconRes", 0);
    }

    public DialogPhotoInfo setItem5IconRes(@DrawableRes int resId) {
        put("item5IconRes", resId);
        return this;
    }

    public String getItem5Text() {
        return getText("item5Text", null);
    }

    public DialogPhotoInfo setItem5Text(String value) {
        put("item5Text", value);
        return this;
    }

    public DialogPhotoInfo setItem5Text(int resId) {
        put("item5Text", resId);
        return this;
    }

    public ImageView getItem5Image() {
        return mItem5Image;
    }

    public TextView getItem5TextView() {
        return mItem5TextView;
    }
}
