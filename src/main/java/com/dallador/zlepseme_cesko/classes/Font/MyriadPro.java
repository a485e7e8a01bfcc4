/*
 * Maps each font choice to a bundled font resource and loads it as a Typeface on demand; only a
 * condensed regular face is defined.
 */
package com.dallador.zlepseme_cesko.classes.Font;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.dallador.zlepseme_cesko.R;

public class MyriadPro {
    public enum Font {
        regular(R.font.myriad_pro_condensed),
        ;

        private final int font;

        Font(int font) {
            this.font = font;
        }

        public Typeface getTypeFace(Context context) {
            return ResourcesCompat.getFont(context, font);
        }

    }
}
