/*
 * Deprecated web screen. When the base call passes isNotNull as true, it hides the right header
 * button and loads a fixed mapping page; otherwise it stops after the base setup. Tapping the
 * textCity view finishes it.
 */
package com.dallador.zlepseme_cesko;

import android.os.Bundle;
import android.view.View;

import com.dallador.zlepseme_cesko.util.Util;

@Deprecated
public class ActivityPhotoWebInfo extends ActivityWebInfo {

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean isNotNull) {
        super.onCreate(savedInstanceState, isNotNull);
        if (!isNotNull) return;

        Util.showView(getButtonHeaderRight(), false);

        loadUrl("https://www.app-vendor.example/admin/application/temp/mapping");
    }

    @Override
    public void onClick(View v, int id) {
        super.onClick(v, id);

        if (id == R.id.textCity) {
            finish();
        }
    }
}
