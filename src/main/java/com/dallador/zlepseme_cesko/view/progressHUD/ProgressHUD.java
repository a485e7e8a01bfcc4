/*
 * Shows a modal loading dialog with a spinner and an optional title through one shared static
 * instance. The static show variants create that instance on demand and show it; dismiss tears
 * down the dialog and clears the instance, so the next show builds a fresh dialog from the current
 * context. The instance setters only store values, which ProgressDialog.onCreate reads when the
 * dialog is first shown, so they take effect only if called before show. An optional Timer calls
 * the static dismiss after a delay.
 */
package com.dallador.zlepseme_cesko.view.progressHUD;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dallador.zlepseme_cesko.R;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressHUD {

    /**
     * Holds the latest auto-dismiss timer; a newer show replaces the reference, and dismissHUD
     * cancels whichever one is stored.
     */
    private static Timer dismissTimer;
    /**
     * The shared instance behind every static method; it is null before the first create and after
     * each dismissal.
     */
    private static ProgressHUD mProgress;

    private String mTitle;
    private String mSubtitle;
    private boolean mIsAutoDismiss;
    private float mDialogCornerRadius;
    private float mWindowDimAmount;
    private int mDialogColor;
    private int mProgressAnimateSpeed;
    private long mAutoDismissDelay;
    private ProgressDialog mProgressDialog;



    /**
     * Defaults are dim 0.5, corner radius 10, speed 1, not cancelable, and no auto-dismiss with a
     * delay of 20000 ms (20 s).
     */
    public ProgressHUD(Context context) {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setView(new SpinView(context));
        mProgressDialog.setCancelable(false);
        mWindowDimAmount = 0.5f;
        mDialogColor = context.getResources().getColor(R.color.progresshud_default_color);
        mProgressAnimateSpeed = 1;
        mDialogCornerRadius = 10;
        mIsAutoDismiss = false;
        mAutoDismissDelay = 20000;
    }

    /**
     * Returns the existing instance when there is one, so a different context passed here is
     * ignored until after a dismissal.
     */
    public static ProgressHUD create(Context context) {
        if (mProgress == null) {
            mProgress = new ProgressHUD(context);
        }
        return mProgress;
    }

    /**
     * Acts only while a HUD is already showing: it dismisses that HUD and shows a new one with
     * this title, this cancelable flag and a 5000 ms auto-dismiss. When nothing is showing, it
     * does nothing.
     */
    public static void show(Context context, String title, boolean cancelable) {
        if (isShowing()) {
            dismiss();
            create(context).setTitle(title).setAutoDismiss(true);
            mProgress.mProgressDialog.setCancelable(cancelable);
            mProgress.setDismissDelay(5000);
            mProgress.show();
        }
    }

    /**
     * Auto-dismisses after the default 20 s and shows no title.
     */
    public static void show(Context context) {
        ProgressHUD.show(context, true, null);
    }
    public static void show(Context context, String title) {
       ProgressHUD.show(context,true,title);
    }

    /**
     * A call while a HUD is showing is ignored, so the first title stays on screen.
     */
    public static void show(Context context, boolean autoDismiss, String title) {
        if (!isShowing()) {
            create(context).setTitle(title).setAutoDismiss(autoDismiss).show();
        }
    }

    public static void dismiss() {
        if (mProgress != null) {
            mProgress.dismissHUD();
        }
    }

    public static boolean isShowing() {
        return mProgress != null && mProgress.mProgressDialog.isShowing();
    }

    /**
     * A bad window token, as from a finished activity, or an illegal state is recorded to
     * Crashlytics instead of being thrown, and the method still returns this. The timer starts
     * only when show succeeds.
     */
    public ProgressHUD show() {
        try {
            mProgressDialog.show();

            if (mIsAutoDismiss) {
                dismissTimer = new Timer();
                dismissTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Goes through the static dismiss, so it closes whichever instance is
                        // current when the delay expires.
                        ProgressHUD.dismiss();
                    }
                }, mAutoDismissDelay);
            }
        } catch (WindowManager.BadTokenException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return this;
    }

    /**
     * The finally block clears both the dialog and the shared instance even if dismissing throws,
     * so the next create builds a new HUD.
     */
    public void dismissHUD() {
        if (mProgressDialog != null) {
            try {
                if (mProgress.mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            finally {
                mProgressDialog = null;
                mProgress = null;
            }
        }

        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    public ProgressHUD setAutoDismiss(boolean isAutoDismiss) {
        this.mIsAutoDismiss = isAutoDismiss;
        return this;
    }

    public ProgressHUD setDialogColor(int dialogColor) {
        this.mDialogColor = dialogColor;
        return this;
    }

    public ProgressHUD setDialogCornerRadius(float dialogCornerRadius) {
        this.mDialogCornerRadius = dialogCornerRadius;
        return this;
    }

    public ProgressHUD setDismissDelay(long ms) {
        this.mAutoDismissDelay = ms;
        return this;
    }

    public ProgressHUD setProgressAnimationSpeed(int speed) {
        this.mProgressAnimateSpeed = speed;
        return this;
    }

    public ProgressHUD setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
        return this;
    }

    public ProgressHUD setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    /**
     * Values outside 0 to 1 are ignored; setWindowDimAmount(1.5f) keeps the previous value, 0.5 by
     * default.
     */
    public ProgressHUD setWindowDimAmount(float amount) {
        if (amount >= 0 && amount <= 1) {
            this.mWindowDimAmount = amount;
        }

        return this;
    }

    private class ProgressDialog extends Dialog {

        private View mView;
        private SpinView mSpinView;

        public ProgressDialog(Context context) {
            super(context);
        }

        /**
         * Runs on the first show of this dialog and reads the outer HUD's settings as they are at
         * that moment.
         */
        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.progress_hud);

            final Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window background is transparent so only the content layout paints a background,
            // while FLAG_DIM_BEHIND together with dimAmount darkens the screen behind the dialog.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            final WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = mWindowDimAmount;
            window.setAttributes(params);

            setCanceledOnTouchOutside(false);
            initViews();
        }

        private void initViews() {
            ProgressContentLayout contentLayout = (ProgressContentLayout) findViewById(R.id.background);
            contentLayout.setBaseColor(mDialogColor);
            contentLayout.setCornerRadius(mDialogCornerRadius);

            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // mView is the SpinView set in the HUD constructor; it is added at wrap-content size
            // into the container.
            frameLayout.addView(mView, params);

            if (mSpinView != null) {
                mSpinView.setAnimationSpeed(mProgressAnimateSpeed);
            }

            if (mTitle != null) {
                TextView titleLabel = (TextView) findViewById(R.id.label);
                titleLabel.setText(mTitle);
                titleLabel.setVisibility(View.VISIBLE);
            }

            if (mSubtitle != null) {
                TextView subtitleLabel = (TextView) findViewById(R.id.details_label);
                subtitleLabel.setText(mSubtitle);
                subtitleLabel.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Null is ignored; a SpinView is also kept separately so initViews can set its animation
         * speed.
         */
        public void setView(View view) {
            if (view != null) {
                if (view instanceof SpinView) {
                    mSpinView = (SpinView) view;
                }

                mView = view;
            }
        }
    }
}
