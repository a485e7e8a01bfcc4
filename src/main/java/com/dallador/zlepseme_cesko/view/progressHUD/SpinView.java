/*
 * A Runnable posted on the view's own queue advances the angle by 30 degrees and redraws. onDraw
 * rotates the canvas about the centre before the image is drawn. Attaching starts the loop and
 * detaching stops it; mSpinning decides whether a step posts the next one.
 */
package com.dallador.zlepseme_cesko.view.progressHUD;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.dallador.zlepseme_cesko.R;

/**
 * Spinner of the progress HUD: the spinner image turned by one step (30 degrees) 12 times a second
 * while the view is attached. A speed of 2 turns it twice as fast.
 */
public class SpinView extends AppCompatImageView {

    private static final int STEP_DEGREES = 30;
    private static final int FRAMES_PER_SECOND = 12;

    private float mRotateDegrees = 0;
    /**
     * Integer division: 1000 / 12 = 83 ms per frame.
     */
    private int mFrameTime = 1000 / FRAMES_PER_SECOND;
    private boolean mSpinning = false;

    private final Runnable mStepRunnable = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps the angle between 0 and 330, so twelve steps make a full turn.
            mRotateDegrees = (mRotateDegrees + STEP_DEGREES) % 360;
            invalidate();
            if (mSpinning) {
                postDelayed(this, mFrameTime);
            }
        }
    };

    public SpinView(Context context) {
        super(context);
        init();
    }

    public SpinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setImageResource(R.drawable.progresshud_spinner);
    }

    public void setAnimationSpeed(int speed) {
        // Speed 2 gives 83 / 2 = 41 ms, and a speed of 0 or below counts as 1. A new value applies
        // from the next posted step.
        mFrameTime = 1000 / FRAMES_PER_SECOND / Math.max(1, speed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotating before super.onDraw turns the drawn image about the view's centre.
        canvas.rotate(mRotateDegrees, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSpinning = true;
        post(mStepRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // removeCallbacks drops the pending step. With the flag cleared, no later run posts again.
        mSpinning = false;
        removeCallbacks(mStepRunnable);
        super.onDetachedFromWindow();
    }
}
