/*
 * Shows an information dialog that cannot be cancelled, built from an overridable layout with an
 * image, a title, a message, help texts, four icon-and-text items and a positive button. All
 * content is read from the arguments when the view is created, and any view whose id is missing
 * from the layout is simply skipped. Text fields accept a String or a string resource id, and the
 * image comes from a drawable resource, a URL, or both. Only the positive button and dismiss
 * broadcasts close it, and the view getters return null until the view has been created.
 */
package com.dallador.zlepseme_cesko.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.dallador.zlepseme_cesko.R;

/**
 * VIEW is bound to ViewGroup, so createView must return a layout root that is a ViewGroup.
 */
@Deprecated
public class DialogInfo extends DialogBase<ViewGroup> {

    // view for this dialog
    private ImageView mImage = null;
    /**
     * These view fields stay null until createDialogView runs, and each one stays null if the
     * layout has no view with that id.
     */
    private TextView mTitleView = null;
    private TextView mMessageView = null;
    private TextView mHelpTitleView = null;
    private TextView mHelpTitleView2 = null;
    private TextView mHelpMessageView = null;
    private ImageView mItem1Image = null;
    private TextView mItem1TextView = null;
    private ImageView mItem2Image = null;
    private TextView mItem2TextView = null;
    private ImageView mItem3Image = null;
    private TextView mItem3TextView = null;
    private ImageView mItem4Image = null;
    private TextView mItem4TextView = null;
    private TextView mButtonPositive = null;

    /**
     * The defaults go into the arguments at construction, so they are part of the Bundle. Not
     * cancelable means DialogBase does not add the container tap to dismiss.
     */
    public DialogInfo() {
        super();
        // set defaults
        setTheme(R.style.Theme_App_NoActionBar_Dialog);
        setCancelable(false);
    }

    public void show(final FragmentManager fm) {
        // Always uses the same tag, "dialogInfo".
        show(fm, "dialogInfo");
    }

    /*
     * Overrides
     */

    @Override
    protected ViewGroup createDialogView(final LayoutInflater inflater, final ViewGroup container,
                                         final Bundle savedInstance) {
        // inflate content view
        final ViewGroup view = createView(inflater, container, savedInstance);
        // get views
        mImage = (ImageView)view.findViewById(R.id.dialogImage);
        // A cast of null is allowed, so a missing id leaves the field null rather than failing
        // here.
        mTitleView = (TextView)view.findViewById(R.id.dialogTitle);
        mMessageView = (TextView)view.findViewById(R.id.dialogMessage);
        mHelpTitleView = (TextView)view.findViewById(R.id.dialogHelpTitle);
        mHelpTitleView2 = (TextView)view.findViewById(R.id.dialogHelpTitle2);
        mHelpMessageView = (TextView)view.findViewById(R.id.dialogHelpMessage);
        mItem1Image = (ImageView)view.findViewById(R.id.dialogItem1Icon);
        mItem1TextView = (TextView)view.findViewById(R.id.dialogItem1Text);
        mItem2Image = (ImageView)view.findViewById(R.id.dialogItem2Icon);
        mItem2TextView = (TextView)view.findViewById(R.id.dialogItem2Text);
        mItem3Image = (ImageView)view.findViewById(R.id.dialogItem3Icon);
        mItem3TextView = (TextView)view.findViewById(R.id.dialogItem3Text);
        mItem4Image = (ImageView)view.findViewById(R.id.dialogItem4Icon);
        mItem4TextView = (TextView)view.findViewById(R.id.dialogItem4Text);
        mButtonPositive = (TextView)view.findViewById(R.id.dialogButtonPositive);
        // set image or image from url
        setImageRes(mImage, getImageRes());
        // The resource is applied first and the URL load is started after it, so when both are set
        // the URL image is the one shown once it loads. A null or empty URL skips the load.
        if (mImage != null) {
            final String url = getImageUrl();
            if (url != null && !url.isEmpty()) {
                // Glide 3 takes no androidx fragment, so the request follows the activity's lifecycle.
                Glide.with(getActivity()).load(url).into(mImage);
            }
        }
        // set texts
        setText(mTitleView, getTitle());
        // These getters resolve any stored resource ids through getText, which works here because
        // the fragment is attached while its view is being created.
        setText(mMessageView, getMessage());
        setText(mHelpTitleView, getHelpTitle());
        setText(mHelpTitleView2, getHelpTitle2());
        setText(mHelpMessageView, getHelpMessage());
        // An icon resource of 0, the default, clears that item's image.
        setImageRes(mItem1Image, getItem1IconRes());
        setText(mItem1TextView, getItem1Text());
        setImageRes(mItem2Image, getItem2IconRes());
        setText(mItem2TextView, getItem2Text());
        setImageRes(mItem3Image, getItem3IconRes());
        setText(mItem3TextView, getItem3Text());
        setImageRes(mItem4Image, getItem4IconRes());
        setText(mItem4TextView, getItem4Text());
        // With no button text set, null is passed on and the button shows no text.
        setText(mButtonPositive, getButtonPositiveText());
        // set positive button listener
        if (mButtonPositive != null) {
            // This listener dismisses even though the dialog is not cancelable, which makes the
            // button the in-dialog way to close it.
            mButtonPositive.setOnClickListener(new DismissClickListener());
        }
        // DialogBase places this view inside its coloured container.
        return view;
    }

    /**
     * Subclasses override this to use another layout. Views with the ids looked up above are
     * bound, and other views are left untouched.
     */
    protected ViewGroup createView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstance) {
        return (ViewGroup)inflater.inflate(R.layout.dialog_info, container, false);
    }

    /*
     * Getters and setters
     */

    public String getImageUrl() {
        return getString("imageUrl", null);
    }

    /**
     * Only a non-empty URL triggers a load, so null or "" means no remote image.
     */
    public DialogInfo setImageUrl(final String value) {
        put("imageUrl", value); return this;
    }

    /**
     * 0 means no image resource.
     */
    public int getImageRes() {
        return getInt("imageRes", 0);
    }

    public DialogInfo setImageRes(final int value) {
        put("imageRes", value); return this;
    }

    public String getTitle() {
        return getText("title", null);
    }

    public DialogInfo setTitle(final String value) {
        put("title", value); return this;
    }

    /**
     * The int overloads store a string resource id under the same key as the String overload, so
     * whichever setter is called last decides the text.
     */
    public DialogInfo setTitle(final int value) {
        put("title", value); return this;
    }

    public String getMessage() {
        return getText("message", null);
    }

    public DialogInfo setMessage(final String value) {
        put("message", value); return this;
    }

    public DialogInfo setMessage(final int value) {
        put("message", value); return this;
    }

    public String getHelpTitle() {
        return getText("helpTitle", null);
    }

    public DialogInfo setHelpTitle(final String value) {
        put("helpTitle", value); return this;
    }

    public DialogInfo setHelpTitle(final int value) {
        put("helpTitle", value); return this;
    }

    public String getHelpTitle2() {
        return getText("helpTitle2", null);
    }

    public DialogInfo setHelpTitle2(final String value) {
        put("helpTitle2", value); return this;
    }

    public DialogInfo setHelpTitle2(final int value) {
        put("helpTitle2", value); return this;
    }

    public String getHelpMessage() {
        return getText("helpMessage", null);
    }

    public DialogInfo setHelpMessage(final String value) {
        put("helpMessage", value); return this;
    }

    public DialogInfo setHelpMessage(final int value) {
        put("helpMessage", value); return this;
    }

    /**
     * Icons are drawable resource ids, not strings, so each one has only an int setter.
     */
    public int getItem1IconRes() {
        return getInt("item1IconRes", 0);
    }

    public DialogInfo setItem1IconRes(final int value) {
        put("item1IconRes", value); return this;
    }

    public String getItem1Text() {
        return getText("item1Text", null);
    }

    public DialogInfo setItem1Text(final String value) {
        put("item1Text", value); return this;
    }

    public DialogInfo setItem1Text(final int value) {
        put("item1Text", value); return this;
    }

    public int getItem2IconRes() {
        return getInt("item2IconRes", 0);
    }

    public DialogInfo setItem2IconRes(final int value) {
        put("item2IconRes", value); return this;
    }

    public String getItem2Text() {
        return getText("item2Text", null);
    }

    public DialogInfo setItem2Text(final String value) {
        put("item2Text", value); return this;
    }

    public DialogInfo setItem2Text(final int value) {
        put("item2Text", value); return this;
    }

    public int getItem3IconRes() {
        return getInt("item3IconRes", 0);
    }

    public DialogInfo setItem3IconRes(final int value) {
        put("item3IconRes", value); return this;
    }

    public String getItem3Text() {
        return getText("item3Text", null);
    }

    public DialogInfo setItem3Text(final String value) {
        put("item3Text", value); return this;
    }

    public DialogInfo setItem3Text(final int value) {
        put("item3Text", value); return this;
    }

    public int getItem4IconRes() {
        return getInt("item4IconRes", 0);
    }

    public DialogInfo setItem4IconRes(final int value) {
        put("item4IconRes", value); return this;
    }

    public String getItem4Text() {
        return getText("item4Text", null);
    }

    public DialogInfo setItem4Text(final String value) {
        put("item4Text", value); return this;
    }

    public DialogInfo setItem4Text(final int value) {
        put("item4Text", value); return this;
    }

    public String getButtonPositiveText() {
        // Stored under the key "buttonPositive".
        return getText("buttonPositive", null);
    }

    public DialogInfo setButtonPositiveText(final String value) {
        put("buttonPositive", value); return this;
    }

    public DialogInfo setButtonPositiveText(final int value) {
        put("buttonPositive", value); return this;
    }

    // views

    public TextView getButtonPositive() {
        // These return the views bound in createDialogView, or null before the view exists or when
        // the layout lacks the id.
        return mButtonPositive;
    }

    public TextView getHelpMessageView() {
        return mHelpMessageView;
    }

    public TextView getHelpTitleView() {
        return mHelpTitleView;
    }

    public TextView getHelpTitleView2() {
        return mHelpTitleView2;
    }

    public ImageView getImage() {
        return mImage;
    }

    public ImageView getItem1Image() {
        return mItem1Image;
    }

    public TextView getItem1TextView() {
        return mItem1TextView;
    }

    public ImageView getItem2Image() {
        return mItem2Image;
    }

    public TextView getItem2TextView() {
        return mItem2TextView;
    }

    public ImageView getItem3Image() {
        return mItem3Image;
    }

    public TextView getItem3TextView() {
        return mItem3TextView;
    }

    public ImageView getItem4Image() {
        return mItem4Image;
    }

    public TextView getItem4TextView() {
        return mItem4TextView;
    }

    public TextView getMessageView() {
        return mMessageView;
    }

    public TextView getTitleView() {
        return mTitleView;
    }
}
