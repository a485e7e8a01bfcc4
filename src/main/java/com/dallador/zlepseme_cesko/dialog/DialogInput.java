/*
 * Builds a non-cancelable input dialog from the dialog_input layout. createDialogView looks up the
 * views, then setupDialogView fills them from values the chained setters stored under string keys
 * and sends every click to one listener. Clicks are dispatched by view id to onCancel,
 * onDismissPositive or onInput, which subclasses override; by default the first two dismiss and
 * the last does nothing. The dialog can also be closed from outside by broadcasting
 * ACTION_DISMISS_INPUT locally through dismissDefault. InputCallback does this after a network
 * response, once it has shown a toast and saved user preferences.
 */
package com.dallador.zlepseme_cesko.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@Deprecated
public class DialogInput extends DialogBase<ViewGroup>
        implements View.OnClickListener {
    /**
     * Local broadcast action passed to setDismissActions in the constructor; dismissDefault sends
     * it so that code holding no reference to the dialog, such as InputCallback, can close it.
     */
    public static final String ACTION_DISMISS_INPUT = DialogInput.class.getName() + "ACTION_DISMISS_INPUT";

    /**
     * View references stay null until createDialogView runs, and stay null for any id the inflated
     * layout lacks, so callers of the view getters below must handle null.
     */
    private TextView mTitleView = null;
    private ImageView mImage = null;
    private TextView mHelpTitleView = null;
    private TextView mHelpMessageView = null;
    private EditText mInputView = null;
    private ImageView mInputIconLeft = null;
    private ImageView mInputIconRight = null;
    private TextView mButtonPositive = null;

    public DialogInput() {
        super();
        setTheme(R.style.Theme_App_NoActionBar_Dialog);
        setDismissActions(ACTION_DISMISS_INPUT);
        // Not cancelable, so back press or a touch outside does not close it; the close button
        // goes through onCancel instead.
        setCancelable(false);
    }

    public void show(FragmentManager manager) {
        // Fixed tag, so every instance shown this way uses the tag dialogInput.
        this.show(manager, "dialogInput");
    }

    @Override
    protected ViewGroup createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialog_input, container, false);
        // find views
        mTitleView = (TextView) root.findViewById(R.id.dialogTitle);
        // Views are all looked up before setupDialogView is called, so overrides of
        // setupDialogView, like DialogPhone's, can already use getInputView.
        mImage = (ImageView) root.findViewById(R.id.dialogImage);
        mHelpTitleView = (TextView) root.findViewById(R.id.dialogHelpTitle);
        mHelpMessageView = (TextView) root.findViewById(R.id.dialogHelpMessage);
        mInputView = (EditText) root.findViewById(R.id.dialogInput);
        mInputIconLeft = (ImageView) root.findViewById(R.id.dialogInputIconLeft);
        mInputIconRight = (ImageView) root.findViewById(R.id.dialogInputIconRight);
        mButtonPositive = (TextView) root.findViewById(R.id.dialogButtonPositive);

        setupDialogView(root, savedInstanceState);

        return root;
    }

    protected void setupDialogView(ViewGroup root, Bundle savedInstanceState) {
        // setup views
        setText(mTitleView, getTitle());
        // Values come through the public getters rather than from fields, so a subclass that
        // overrides getHelpTitle, getHelpMessage or getInputHint changes what is shown here.
        setImageRes(mImage, getImageRes());
        setText(mHelpTitleView, getHelpTitle());
        setText(mHelpMessageView, getHelpMessage());
        setText(mInputView, getInput());
        if (mInputView != null) {
            // The hint is applied straight on the EditText, so it needs its own null guard.
            mInputView.setHint(getInputHint());
        }
        setImageRes(mInputIconLeft, getInputIconLeftRes());
        setImageRes(mInputIconRight, getInputIconRightRes());
        setText(mButtonPositive, getButtonPositiveText());

        // listeners
        registerClickListener(mButtonPositive);
        // The input field gets the listener too, so a tap on it reaches onInput; the close button
        // is looked up only here and no field keeps it.
        registerClickListener(mInputView);
        registerClickListener(root.findViewById(R.id.dialogButtonClose));
    }

    protected void registerClickListener(View view) {
        // Skips null so a layout without one of these views does not crash.
        if (view == null) {
            return;
        }
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Delegates to the two-argument form so subclasses can override dispatch by id.
        onClick(view, view.getId());
    }

    public void onClick(View view, int id) {
        // Ids other than the three listed fall through and do nothing.
        switch (id) {
            case R.id.dialogButtonClose:
                onCancel();
                break;
            case R.id.dialogButtonPositive:
                onDismissPositive();
                break;
            case R.id.dialogInput:
                onInput();
                break;
        }
    }

    /**
     * Hook for taps on the input field; empty here, while DialogPhone uses it to move the cursor
     * to the end.
     */
    protected void onInput() {}

    protected String getInputText() {
        TextView view = getInputView();
        // Returns null, not an empty string, when there is no input view or its text is null;
        // DialogPhone checks for both null and empty.
        if (view == null) {
            return null;
        }
        CharSequence value = view.getText();
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    protected void onCancel() {
        dismiss();
    }

    /**
     * Default only dismisses; DialogPhone overrides this to validate and send a request, leaving
     * the dialog open until a broadcast closes it.
     */
    protected void onDismissPositive() {
        dismiss();
    }

    public String getTitle() {
        // Each setter stores its value under a string key and returns this for chaining; the int
        // overloads store a resource id under the same key, and the getters read that key back
        // with null or 0 as the default.
        return getText("title", null);
    }

    public DialogInput setTitle(String value) {
        put("title", value);
        return this;
    }

    public DialogInput setTitle(int resId) {
        put("title", resId);
        return this;
    }

    @DrawableRes
    public int getImageRes() {
        // 0 means no image was set.
        return getInt("imageRes", 0);
    }

    public DialogInput setImageRes(@DrawableRes int resId) {
        put("imageRes", resId);
        return this;
    }

    public String getHelpTitle() {
        return getText("helpTitle", null);
    }

    public DialogInput setHelpTitle(String value) {
        put("helpTitle", value);
        return this;
    }

    public DialogInput setHelpTitle(int resId) {
        put("helpTitle", resId);
        return this;
    }

    public String getHelpMessage() {
        return getText("helpMessage", null);
    }

    public DialogInput setHelpMessage(String value) {
        put("helpMessage", value);
        return this;
    }

    public DialogInput setHelpMessage(int resId) {
        put("helpMessage", resId);
        return this;
    }

    public String getInput() {
        // Read with getString, unlike the other text values, which go through getText.
        return getString("input", null);
    }

    public DialogInput setInput(String value) {
        put("input", value);
        return this;
    }

    public DialogInput setInput(int resId) {
        put("input", resId);
        return this;
    }

    public String getInputHint() {
        return getText("inputHint", null);
    }

    public DialogInput setInputHint(String value) {
        put("inputHint", value);
        return this;
    }

    public DialogInput setInputHint(int resId) {
        put("inputHint", resId);
        return this;
    }

    @DrawableRes
    public int getInputIconLeftRes() {
        return getInt("inputIconLeftRes", 0);
    }

    public DialogInput setInputIconLeftRes(@DrawableRes int resId) {
        put("inputIconLeftRes", resId);
        return this;
    }

    @DrawableRes
    public int getInputIconRightRes() {
        return getInt("inputIconRightRes", 0);
    }

    public DialogInput setInputIconRightRes(@DrawableRes int resId) {
        put("inputIconRightRes", resId);
        return this;
    }

    public String getButtonPositiveText() {
        return getText("buttonPositive", null);
    }

    public DialogInput setButtonPositiveText(String value) {
        put("buttonPositive", value);
        return this;
    }

    public DialogInput setButtonPositiveText(int resId) {
        put("buttonPositive", resId);
        return this;
    }

    public static void dismissDefault(@Nullable Context context) {
        // Does nothing for a null context; otherwise it sends ACTION_DISMISS_INPUT through
        // LocalBroadcastManager, which delivers only inside this app's process.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_DISMISS_INPUT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns the reference found in createDialogView; it is null before that runs. The other view
     * getters below work the same way.
     */
    public TextView getButtonPositive() {
        return mButtonPositive;
    }

    public TextView getHelpMessageView() {
        return mHelpMessageView;
    }

    public TextView getHelpTitleView() {
        return mHelpTitleView;
    }

    public ImageView getImage() {
        return mImage;
    }

    public ImageView getInputIconLeft() {
        return mInputIconLeft;
    }

    public ImageView getInputIconRight() {
        return mInputIconRight;
    }

    public EditText getInputView() {
        return mInputView;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    /**
     * Retrofit callback for dialogs that submit input. A response shows the done toast, saves user
     * preferences and broadcasts the dismiss action; a failure goes to handleError, which
     * subclasses override to map specific errors. A null context makes both paths do nothing.
     */
    protected static class InputCallback<T> implements Callback<T> {
        private Context mContext;

        public InputCallback(Context context) {
            this.mContext = context;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            if (mContext == null) {
                return;
            }
            Toast.makeText(mContext, LocaleHelper.getString(R.string.progress_done), Toast.LENGTH_SHORT).show();
            ManagerUser.getInstance().preferenceSave(mContext);
            DialogInput.dismissDefault(mContext);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            if (mContext == null) {
                return;
            }
            // handleError is reached only with a non-null context, so overrides can use
            // getContext.
            handleError(call, t);
        }

        protected void handleError(Call<T> call, Throwable t) {
            // Long toast with the message UtilNet derives from the exception.
            Toast.makeText(mContext, UtilNet.handleRequestException(mContext, t), Toast.LENGTH_LONG).show();
        }

        public Context getContext() {
            return mContext;
        }
    }

}
