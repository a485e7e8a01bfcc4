/*
 * Provides a base dialog fragment that puts a subclass-built view inside a FrameLayout whose
 * background colour is configurable; a tap on that container dismisses the dialog when it is
 * cancelable. All settings are kept in the fragment's arguments Bundle through typed put/get
 * helpers, so they are available again when the framework recreates the fragment. A local
 * broadcast receiver is registered in onCreate for the configured dismiss actions and removed in
 * onDestroy, and any matching broadcast closes the dialog. Subclasses supply content by overriding
 * createDialogView.
 */
package com.dallador.zlepseme_cesko.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dallador.zlepseme_cesko.ActivityBase;

/**
 * VIEW is the type of the content view a subclass builds, which lets subclasses get it back
 * without casts.
 */
public class DialogBase<VIEW extends View> extends DialogFragment {

    /**
     * Assigned only after a non-null content view was created, so setBackgroundColor can tell
     * whether a live container exists.
     */
    private FrameLayout mDialogContainer = null;
    private VIEW mView = null;

    /**
     * Default hook, returning null makes onCreateView return null, so the dialog shows no content.
     */
    protected VIEW createDialogView(final LayoutInflater inflater, final ViewGroup container,
                                    final Bundle savedInstance) {
        return null;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstance) {
        // Dismiss actions are read only here, so setDismissActions must be called before the
        // fragment is created for the receiver to listen to them.
        super.onCreate(savedInstance);
        // register receiver for local broadcasts
        ActivityBase.registerLocalReciever(getContext(), mDismissReceiver, getDismissActions());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstance) {
        final FrameLayout container2 = new FrameLayout(getContext());
        container2.setBackgroundColor(getBackgroundColor());
        // Cancelability is checked once, when the view is built, so changing it later does not add
        // or remove this listener.
        if (isCancelable()) {
            container2.setOnClickListener(new DismissClickListener());
        }
        mView = createDialogView(inflater, container2, savedInstance);
        if (mView == null) {
            return null; // no view to show
        }
        mView.setOnClickListener(null); // consume clicks so they don't reach the container
        // show view
        mDialogContainer = container2;
        container2.addView(mView);
        return container2;
    }

    @Override
    public void onDestroy() {
        // unregister receiver for local broadcasts
        ActivityBase.unregisterLocalReceiver(getContext(), mDismissReceiver);
        // The receiver is unregistered before super.onDestroy, while the fragment's context is
        // still available.
        super.onDestroy();
    }

    @Override
    public void dismiss() {
        // Any Throwable from the framework dismiss is logged and not rethrown, so the click
        // listener and the broadcast receiver that call this never crash on it.
        try {
            super.dismiss();
        }
        catch (Throwable e) {
            Log.w(getClass().getSimpleName(), "Failed to dismiss dialog: " + e);
        }
    }

    /*
     * Getters and setters
     */

    public String[] getDismissActions() {
        // Null when there are no arguments or when no actions were stored.
        return getStringArray("dismissActions");
    }

    public DialogBase<VIEW> setDismissActions(final String... value) {
        put("dismissActions", value); return this;
    }

    /**
     * Null-tolerant because subclasses look views up by id, and findViewById returns null for ids
     * missing from the layout.
     */
    protected void setText(final TextView view, final String string) {
        if (view != null) {
            view.setText(string);
        }
    }

    protected void setImageRes(final ImageView view, final int resId) {
        if (view == null) {
            return;
        }
        // A resource id of 0 clears the image instead of loading a resource.
        if (resId == 0) {
            view.setImageBitmap(null); // remove image
        }
        else {
            view.setImageResource(resId); // set image
        }
    }

    /*
     * Protected class methods
     */

    protected final int getInt(final String key, final int defValue) {
        final Bundle args = getArguments();
        if (args == null) {
            return defValue;
        }
        return args.getInt(key, defValue);
    }

    /**
     * The three put overloads share this pattern: reuse the existing arguments Bundle or create
     * one, then call setArguments only while the fragment is not added, because the framework can
     * reject new arguments on an attached fragment; once added, only an existing Bundle changed in
     * place carries the value.
     */
    protected final void put(final String key, final int value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle(); // create new bundle
        }
        args.putInt(key, value);
        if (!isAdded()) {
            setArguments(args);
        }
    }

    protected final String getString(final String key, final String defValue) {
        final Bundle args = getArguments();
        if (args == null) {
            return defValue;
        }
        return args.getString(key, defValue);
    }

    protected final void put(final String key, final String value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle(); // create new bundle
        }
        args.putString(key, value);
        if (!isAdded()) {
            setArguments(args);
        }
    }

    protected final String[] getStringArray(final String key) {
        final Bundle args = getArguments();
        if (args == null) {
            return null;
        }
        return args.getStringArray(key);
    }

    protected final void put(final String key, final String... value) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle(); // create new bundle
        }
        args.putStringArray(key, value);
        if (!isAdded()) {
            setArguments(args);
        }
    }

    /**
     * Turns a stored value into text: a String is returned as is, and an Integer is treated as a
     * string resource id and resolved with Fragment.getString. For example, put("title",
     * R.string.x) makes getText("title", null) return that localized string. Any other type, a
     * missing key, or a failed lookup gives defValue.
     */
    protected final String getText(final String key, final String defValue) {
        // get object
        final Bundle args = getArguments();
        if (args == null) {
            return defValue;
        }
        // The untyped Bundle.get is used so that one key can hold either a String or an Integer.
        final Object objValue = args.get(key);
        if (objValue == null) {
            return defValue;
        }
        if (objValue instanceof String) {
            return (String)objValue;
        }
        if (objValue instanceof Integer) {
            try {
                return getString((Integer)objValue); // from resource
            }
            catch (final Throwable e) {
                Log.w(getClass().getSimpleName(), "Failed to get text resource: " + e);
                return defValue;
            }
        }
        return defValue;
    }

    /*
     * Getters and setters
     */

    @Override
    public int getTheme() {
        // DialogFragment reads getTheme when it builds its Dialog, so a theme stored before
        // showing takes effect; without one the framework default is used.
        return getInt("theme", super.getTheme());
    }

    public void setTheme(final int value) {
        put("theme", value);
    }

    /**
     * Applied at once if the container already exists; otherwise it is applied when the view is
     * created.
     */
    public DialogBase<VIEW> setBackgroundColor(final int value) {
        put("backgroundColor", value);
        if (mDialogContainer != null) {
            mDialogContainer.setBackgroundColor(value);
        }
        return this;
    }

    public int getBackgroundColor() {
        // The default 0 is the fully transparent colour int.
        return getInt("backgroundColor", 0);
    }

    /*
     * Inner classes
     */

    protected class DismissClickListener implements View.OnClickListener {

        /**
         * Used both for the container tap and by subclasses, for example as a dismiss button; it
         * goes through the guarded dismiss above.
         */
        @Override
        public void onClick(final View view) {
            dismiss();
        }
    }

    /**
     * Fires for every action passed at registration; dismiss already catches errors, so this try
     * is a second guard.
     */
    private final BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                dismiss(); // dismiss dialog
            }
            catch (final Throwable e) {
                Log.w(DialogBase.this.getClass().getSimpleName(), "Failed to dismiss dialog: " + e);
            }
        }
    };
}
