/*
 * Shows the target selection view as a full screen and passes its changes to a listener held in a
 * static field. Callers use startActivity, which stores the listener before launching, so that
 * onCreate can forward every change to it. A non-initial change comes from the select button
 * committing a choice, and it closes the screen before the listener is called.
 */
package com.dallador.zlepseme_cesko.view.target;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dallador.zlepseme_cesko.AppTarget;
import com.dallador.zlepseme_cesko.R;

public class TargetSelectActivity  extends AppCompatActivity {

    private ViewTargetSelect mSelectView;
    /**
     * Static so that it carries over from startActivity into the new instance. Each startActivity
     * call replaces it, and nothing here ever clears it.
     */
    private static ViewTargetSelect.ViewTargetSelectListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_target_select);
        mSelectView = findViewById(R.id.target_select);
        mSelectView.prepareView(false, this, new ViewTargetSelect.ViewTargetSelectListener() {
            @Override
            public void onTargetChanged(AppTarget target, boolean initial) {
                //when target changed from screen: close screen after change
                if (!initial) {
                    finish();
                }
                if (mListener != null) {
                    mListener.onTargetChanged(target, initial);
                }
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade to every close, whether it comes from the back button or from a
        // committed selection.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public static void startActivity(Context context, ViewTargetSelect.ViewTargetSelectListener listener) {
        mListener = listener;

        Intent i = new Intent(context, TargetSelectActivity.class);
        context.startActivity(i);
    }
}
