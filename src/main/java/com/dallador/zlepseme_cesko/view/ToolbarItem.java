/*
 * A toolbar button inflated from toolbar_item_layout, made of an icon, an optional badge count and
 * a selection indicator. In init, the icon, the badge visibility and the starting selection are
 * read from the toolbaritem XML attributes. The selected state lives in the indicator's visibility
 * rather than in the View's own selected flag, which setSelected never passes to super.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;

public class ToolbarItem extends RelativeLayout {

    private SquareTextView mBadgeView;
    private AppCompatImageView mIconImageView;
    private View mSelectionView;

    public ToolbarItem(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public ToolbarItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToolbarItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        inflate(context, R.layout.toolbar_item_layout, this);

        mSelectionView = findViewById(R.id.id_selection_view);
        mIconImageView = findViewById(R.id.id_icon_image_view);
        mBadgeView = findViewById(R.id.count);

        // Views built in code get no attributes, so the badge and the indicator keep the layout's
        // defaults.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.toolbaritem);

            // styleable indices: 0 = badge flag, 1 = icon, 2 = selected flag
            Drawable image = array.getDrawable(1);
            if (image != null) {
                mIconImageView.setImageDrawable(image);
            }

            boolean canBadge = array.getBoolean(0, false);
            mBadgeView.setVisibility(canBadge ? VISIBLE : GONE);

            boolean selected = array.getBoolean(2, false);
            // This runs only after the views are found, because setSelected uses mSelectionView.
            setSelected(selected);

            array.recycle();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        mSelectionView.setVisibility(selected ? VISIBLE : INVISIBLE);

        // Deselecting only hides the indicator, so the tint from an earlier selection stays on the
        // icon.
        if (selected) {
            int color = AccountConfigManager.sharedManager().getBarButtonItemColor();
            UtilRes.setImageTint(mIconImageView, color);
            UtilRes.setBackgroundDrawableTint(mSelectionView, color);
        }
    }

    @Override
    public boolean isSelected() {
        // The null check covers any call made before init has found the views.
        return (mSelectionView != null && mSelectionView.getVisibility() == VISIBLE);
    }
}
