/*
 * Builds one page of a login form: a title image, a description frame with two texts, an input
 * field with left and right icons, a confirm button and an optional skip button. The page content
 * is kept in a Data object, which wraps a Bundle stored as the fragment arguments. Factory creates
 * the fragment and attaches that Data; onCreateView looks up the views, and onViewCreated fills
 * them from the arguments, wires the click and Enter-key handlers and creates a LayoutUpdater.
 * Clicks are routed by view id to overridable hooks that subclasses extend. LayoutUpdater
 * repositions the title and the input block as the visible area and keyboard rect reported to it
 * change.
 */
package com.dallador.zlepseme_cesko.login;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.listener.GlobalVisibleRectListener;
import com.dallador.zlepseme_cesko.view.AutoCompleteHintTextView;

@Deprecated
public class PageFragment extends Fragment implements View.OnClickListener {

    /**
     * Typed accessors over a private Bundle. Copies in and out go through new Bundle(...), so
     * later puts on a caller's Bundle and on this Data's Bundle don't affect each other.
     */
    public static class Data
    {
        /**
         * All fields share one Bundle, so each key must stay distinct or two setters would
         * overwrite each other.
         */
        private static final String KEY_LOGIN_DESCRIPTION_IMAGE = "keyLoginDescriptionImage";
        private static final String KEY_LOGIN_DESCRIPTION       = "keyLoginDescription";
        private static final String KEY_LOGIN_DESCRIPTION2      = "keyLoginDescription2";
        private static final String KEY_LOGIN_INPUT             = "keyLoginInput";
        private static final String KEY_LOGIN_INPUT_TYPE        = "keyLoginInputType";
        private static final String KEY_LOGIN_INPUT_FOCUSABLE   = "keyLoginInputFocusable";
        private static final String KEY_LOGIN_INPUT_HINT        = "keyLoginInputHint";
        private static final String KEY_LOGIN_BTN_TEXT          = "keyLoginBtnText";
        private static final String KEY_LOGIN_BTN_SKIP_TEXT     = "keyLoginBtnSkipText";
        private static final String KEY_LOGIN_INPUT_DRAWABLE_LEFT = "keyLoginInputDrawableLeft";
        private static final String KEY_LOGIN_INPUT_DRAWABLE_RIGHT = "keyLoginInputDrawableRight";

        private Bundle mBundle = new Bundle();

        public Data()
        {
        }

        public Data(Bundle bundle)
        {
            setBundle(bundle);
        }

        public Data(Data data)
        {
            set(data);
        }

        /**
         * A null Data resets this one to an empty Bundle, so every getter then returns its
         * default.
         */
        public final void set(Data data)
        {
            if(data != null)
                setBundle(data.mBundle);
            else
                setBundle(null);
        }

        /**
         * Copies the given Bundle, so changes the caller makes to it afterwards are not seen here;
         * null yields an empty Bundle rather than a null field.
         */
        public final void setBundle(Bundle bundle)
        {
            if(bundle != null)
                mBundle = new Bundle(bundle);
            else
                mBundle = new Bundle();
        }

        /**
         * Returns a copy, so a caller editing it cannot change this Data.
         */
        public Bundle getBundle()
        {
            return new Bundle(mBundle);
        }

        public String getDescription() {
            return mBundle.getString(KEY_LOGIN_DESCRIPTION, null);
        }

        public void setDescription(String description) {
            mBundle.putString(KEY_LOGIN_DESCRIPTION, description);
        }

        public String getDescription2() {
            return mBundle.getString(KEY_LOGIN_DESCRIPTION2, null);
        }

        public void setDescription2(String description2) {
            mBundle.putString(KEY_LOGIN_DESCRIPTION2, description2);
        }

        public String getInput() {
            return mBundle.getString(KEY_LOGIN_INPUT, null);
        }

        public void setInput(String input) {
            mBundle.putString(KEY_LOGIN_INPUT, input);
        }

        /**
         * Falls back to TYPE_TEXT_FLAG_NO_SUGGESTIONS when no type was set.
         */
        public int getInputType() {
            return mBundle.getInt(KEY_LOGIN_INPUT_TYPE, InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        public void setInputType(int inputType) {
            mBundle.putInt(KEY_LOGIN_INPUT_TYPE, inputType);
        }

        /**
         * Unset means focusable; setInput applies this to both focus flags.
         */
        public boolean getInputFocusable() {
            return mBundle.getBoolean(KEY_LOGIN_INPUT_FOCUSABLE, true);
        }

        public void setInputFocusable(boolean focusable) {
            mBundle.putBoolean(KEY_LOGIN_INPUT_FOCUSABLE, focusable);
        }

        public String getInputHint() {
            return mBundle.getString(KEY_LOGIN_INPUT_HINT, null);
        }

        public void setInputHint(String hint) {
            mBundle.putString(KEY_LOGIN_INPUT_HINT, hint);
        }

        public String getBtnText() {
            return mBundle.getString(KEY_LOGIN_BTN_TEXT, null);
        }

        public void setBtnText(String text) {
            mBundle.putString(KEY_LOGIN_BTN_TEXT, text);
        }

        public String getBtnSkipText() {
            return mBundle.getString(KEY_LOGIN_BTN_SKIP_TEXT, null);
        }

        public void setBtnSkipText(String text) {
            mBundle.putString(KEY_LOGIN_BTN_SKIP_TEXT, text);
        }

        /**
         * Defaults to the transparent color resource, so setBackgroundResource and
         * setImageResource in updateView always receive a resource id, even when no image was set.
         */
        public int getDescriptionImage() {
            return mBundle.getInt(KEY_LOGIN_DESCRIPTION_IMAGE, android.R.color.transparent);
        }

        public void setDescriptionImage(int resId) {
            mBundle.putInt(KEY_LOGIN_DESCRIPTION_IMAGE, resId);
        }

        public int getInputDrawableLeft() {
            return mBundle.getInt(KEY_LOGIN_INPUT_DRAWABLE_LEFT, android.R.color.transparent);
        }

        public void setInputDrawableLeft(int resId) {
            mBundle.putInt(KEY_LOGIN_INPUT_DRAWABLE_LEFT, resId);
        }

        public int getInputDrawableRight() {
            return mBundle.getInt(KEY_LOGIN_INPUT_DRAWABLE_RIGHT, android.R.color.transparent);
        }

        public void setInputDrawableRight(int resId) {
            mBundle.putInt(KEY_LOGIN_INPUT_DRAWABLE_RIGHT, resId);
        }
    }

    /**
     * Subclasses override create to return their own page type, while the final get still attaches
     * the data to whatever create returns.
     */
    public static class Factory
    {
        private Data mData;

        public Factory(Data data)
        {
            mData = data;
        }

        protected PageFragment create()
        {
            return new PageFragment();
        }

        public final PageFragment get()
        {
            PageFragment pageFragment = create();
            // setData copies the Bundle into the arguments, so one Factory's Data can seed several
            // pages independently.
            pageFragment.setData(mData);
            return pageFragment;
        }
    }
    /**
     * View references are filled in onCreateView and stay null before it; onDestroy clears the
     * description frame and both icons.
     */
    private View mImageTitle = null;
    private View mFrameDescription = null;
    private TextView mDescription = null;
    private TextView mDescription2 = null;
    private View mInputContent = null;
    private AutoCompleteHintTextView mInput = null;
    private ImageView mInputIconLeft = null;
    private ImageView mInputIconRight = null;
    private TextView mBtnConfirm = null;
    private TextView mBtnSkip = null;

    public PageFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.login_page, container, false);

        if(root != null)
        {
            mImageTitle = root.findViewById(R.id.imageTitle);
            mFrameDescription = root.findViewById(R.id.frameDescription);

            mDescription = root.findViewById(R.id.textDescription);
            mDescription2 = root.findViewById(R.id.textDescription2);
            mInputContent = root.findViewById(R.id.inputContent);
            mInput = root.findViewById(R.id.input);
            mInputIconLeft = root.findViewById(R.id.inputIconLeft);
            mInputIconRight = root.findViewById(R.id.inputIconRight);
            mBtnConfirm = root.findViewById(R.id.buttonConfirm);
            mBtnSkip = root.findViewById(R.id.buttonSkip);
        }

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(view != null)
        {
            // getData builds a fresh Data from the arguments, so the views reflect whatever
            // setData stored last.
            Data data = getData();
            updateView(data);

            if(mInput != null)
            {
                mInput.setOnKeyListener(new EnterKeyListener());
            }

            // registerGlobalClickListener uses mInput, mBtnConfirm and mBtnSkip without null
            // checks, so the layout must contain these three views.
            registerGlobalClickListener(view);
            // The instance is not stored; it acts only through the onCreate and onRectUpdate
            // callbacks of GlobalVisibleRectListener.
            new LayoutUpdater(view);
        }
    }

    /**
     * Releases the background and icon drawables before dropping the references; the other view
     * fields are left as they are.
     */
    @Override
    public void onDestroy() {
        if(mFrameDescription != null) {
            mFrameDescription.setBackground(null);
            mFrameDescription = null;
        }

        if(mInputIconLeft != null) {
            mInputIconLeft.setImageDrawable(null);
            mInputIconLeft = null;
        }

        if(mInputIconRight != null) {
            mInputIconRight.setImageDrawable(null);
            mInputIconRight = null;
        }

        super.onDestroy();
    }

    /**
     * The root also gets this listener; its id matches no case in onClick, so a tap on empty space
     * reaches onClickContainer.
     */
    protected View.OnClickListener registerGlobalClickListener(View root)
    {
        root.setOnClickListener(this);

        mInput.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mBtnSkip.setOnClickListener(this);

        // The back button is optional in the layout and is wired only when found.
        View buttonBack = root.findViewById(R.id.buttonBack);

        if(buttonBack != null)
            buttonBack.setOnClickListener(this);

        return this;
    }

    /**
     * A null Data changes nothing, and each view is updated only if the layout provided it.
     */
    protected void updateView(Data data)
    {
        if(data != null)
        {
            if(mDescription != null)
            {
                mDescription.setText(data.getDescription());
            }

            if(mDescription2 != null)
            {
                mDescription2.setText(data.getDescription2());
            }

            setInput(data);

            if(mBtnConfirm != null)
            {
                mBtnConfirm.setText(data.getBtnText());
            }

            if(mBtnSkip != null) {
                String skipTxt = data.getBtnSkipText();
                mBtnSkip.setText(skipTxt);

                // A null skip text leaves the button's visibility as the layout set it; a non-null
                // text makes it visible and underlined.
                if(skipTxt != null) {
                    mBtnSkip.setVisibility(View.VISIBLE);
                    mBtnSkip.setPaintFlags(mBtnSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            }

            if(mFrameDescription != null)
            {
                mFrameDescription.setBackgroundResource(data.getDescriptionImage());
            }

            if(mInputIconLeft != null)
            {
                mInputIconLeft.setImageResource(data.getInputDrawableLeft());
            }

            if(mInputIconRight != null)
            {
                mInputIconRight.setImageResource(data.getInputDrawableRight());
            }
        }
    }

    /**
     * Both focus flags follow the same value, so a non-focusable input also takes no focus on
     * touch and only its click handler reacts.
     */
    protected AutoCompleteHintTextView setInput(@NonNull PageFragment.Data data)
    {
        AutoCompleteHintTextView input = getInput();

        if(input != null && data != null)
        {
            mInput.setFocusable(data.getInputFocusable());
            mInput.setFocusableInTouchMode(data.getInputFocusable());
            mInput.setInputType(data.getInputType());
            mInput.setText(data.getInput());
            mInput.setHint(data.getInputHint());
        }

        return input;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to id 0, which matches no case and falls through to onClickContainer.
        final int id = (v != null) ? v.getId() : 0;

        switch(id)
        {
            case R.id.input:
                onInput();
                break;
            case R.id.buttonConfirm:
                onConfirm();
                break;
            case R.id.buttonSkip:
                onSkip();
                break;
            case R.id.buttonBack:
                onBack();
                break;
            default:
                onClickContainer();
        }
    }

    protected void onInput()
    {
    }

    /**
     * The base hooks only hide the soft keyboard; subclasses that skip calling super keep it open.
     */
    protected void onConfirm()
    {
        if(mInput != null)
            mInput.hideSoftInput(0);
    }

    protected void onSkip()
    {
        if(mInput != null)
            mInput.hideSoftInput(0);
    }

    protected void onBack()
    {
        if(mInput != null)
            mInput.hideSoftInput(0);

        // Back is delegated to the activity's own back handling after the keyboard is hidden.
        FragmentActivity activity = getActivity();
        if(activity != null)
            activity.onBackPressed();
    }

    protected void onClickContainer()
    {
        if(mInput != null)
            mInput.hideSoftInput(0);
    }

    /**
     * Null arguments give an empty Data, so every getter falls back to its default.
     */
    public Data getData()
    {
        return new Data(getArguments());
    }

    /**
     * Keeping the data in the arguments rather than in a field lets it survive when the framework
     * re-creates the fragment.
     */
    public void setData(Data data)
    {
        if(data != null)
            setArguments(data.getBundle());
        else
            setArguments(null);
    }

    public TextView getBtnConfirm() {
        return mBtnConfirm;
    }

    /**
     * Static, so it can be called with no page instance; all the work is done by
     * PageFragmentStreet.clearData.
     */
    public static void clearData()
    {
        PageFragmentStreet.clearData();
    }

    public TextView getBtnSkip() {
        return mBtnSkip;
    }

    public TextView getDescription() {
        return mDescription;
    }

    public TextView getDescription2() {
        return mDescription2;
    }

    public View getFrameDescription() {
        return mFrameDescription;
    }

    public View getImageTitle() {
        return mImageTitle;
    }

    public AutoCompleteHintTextView getInput() {
        return mInput;
    }

    public View getInputContent() {
        return mInputContent;
    }

    public ImageView getInputIconLeft() {
        return mInputIconLeft;
    }

    public ImageView getInputIconRight() {
        return mInputIconRight;
    }

    /**
     * Confirms only on the ACTION_UP of Enter, so one press triggers onConfirm once. Key-down
     * events return false and go on to the view's default handling.
     */
    private class EnterKeyListener implements View.OnKeyListener
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean used = false;

            switch(event.getAction())
            {
                case KeyEvent.ACTION_MULTIPLE:
                case KeyEvent.ACTION_DOWN:
                    break;
                case KeyEvent.ACTION_UP:

                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                            onConfirm();
                            used = true;
                            break;
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }

            return used;
        }
    }

    /**
     * Tracks the largest visible height seen, centers the title in it, and moves the input block
     * when the keyboard rect crosses a 100 dp threshold in either direction.
     */
    private class LayoutUpdater extends GlobalVisibleRectListener
    {
        /**
         * Threshold in pixels; keyboard heights between minus and plus this value change nothing.
         */
        private final int mKeyboardMinHeight = UtilRes.dpToPxInt(100f, null);
        private float mCenterY = 0f;
        private int mMarginBottom = 0;

        public LayoutUpdater(View root) {
            super(root);
        }

        @Override
        protected void onCreate(View target, Rect view) {
            super.onCreate(target, view);
            // exactCenterY minus top equals half the rect height; for top 50 and bottom 1050 this
            // gives 550 - 50 = 500.
            mCenterY = view.exactCenterY() - view.top;
        }

        @Override
        protected void onRectUpdate(View target, Rect view, Rect keyboard) {
            float centerY = view.exactCenterY() - view.top;
            // The stored center only grows, so the title keeps its place for the tallest area seen
            // and does not jump when the visible area shrinks.
            if(centerY > mCenterY) {
                mCenterY = centerY;

                if(mImageTitle != null)
                {
                    ViewGroup.LayoutParams lpBase = mImageTitle.getLayoutParams();

                    if(lpBase != null && lpBase instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lpBase;
                        // With a center of 500 px, a title 200 px high and a 24 px offset, the top
                        // margin becomes 500 - 100 + 24 = 424.
                        float centerHeight = mCenterY - mImageTitle.getHeight() / 2f;
                        float offset = mImageTitle.getResources().getDimension(R.dimen.login_title_center_offset);
                        float marginTopFloat = centerHeight + offset;
                        int marginTop = Math.round(marginTopFloat);
                        lp.topMargin = marginTop;

                        mImageTitle.setLayoutParams(lp);
                    }
                }
            }

            if(keyboard.height() >= mKeyboardMinHeight) {
                // show description
                if(mFrameDescription != null) {
                    mFrameDescription.setVisibility(View.VISIBLE);
                }

                // move input to bottom
                if(mInputContent != null) {
                    ViewGroup.LayoutParams lpBase = mInputContent.getLayoutParams();

                    if(lpBase != null && lpBase instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams lpMargin = (ViewGroup.MarginLayoutParams) lpBase;
                        // Rebuilt from the current margins as RelativeLayout params, so the rules
                        // take effect only when the parent is a RelativeLayout.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lpMargin);
                        lp.removeRule(RelativeLayout.BELOW);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        // restore the saved bottom margin of input layout
                        if(mMarginBottom != 0) {
                            // Zero marks that nothing is saved, so it is reset after restoring and
                            // the next opposite branch saves the margin again.
                            lp.bottomMargin = mMarginBottom;
                            mMarginBottom = 0;
                        }

                        mInputContent.setLayoutParams(lp);
                    }
                }

            } else if(keyboard.height() <= -mKeyboardMinHeight) {
                if(mFrameDescription != null) {
                    mFrameDescription.setVisibility(View.GONE);
                }

                if(mInputContent != null) {
                    ViewGroup.LayoutParams lpBase = mInputContent.getLayoutParams();

                    if(lpBase != null && lpBase instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams lpMargin = (ViewGroup.MarginLayoutParams) lpBase;
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lpMargin);
                        lp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        lp.addRule(RelativeLayout.BELOW, R.id.imageTitle);

                        // save the bottom margin of input layout and clear it
                        if(mMarginBottom == 0) {
                            mMarginBottom = lp.bottomMargin;
                            lp.bottomMargin = 0;
                        }

                        mInputContent.setLayoutParams(lp);
                    }
                }
            }
        }
    }
}
