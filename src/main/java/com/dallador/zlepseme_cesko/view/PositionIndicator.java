/*
 * Draws one ImageView per page in a LinearLayout and marks the current page by toggling the view's
 * selected state, so the drawable's state list changes its look. The drawable must be set before
 * setCount, which builds the children. setSelected may come before or after setCount, because the
 * index is remembered and applied when children are rebuilt. A ViewPager drives it through
 * getPagerListener, which calls setSelected on each page change.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * @brief обеспечивает отображение количества и текущей позиции страниц,
 * клиетны класса - ViewPager etc
 */
public class PositionIndicator extends LinearLayout {
	/**
	 * слушатель смены страниц
	 */
	public class PagerListener extends ViewPager.SimpleOnPageChangeListener {
		@Override public void onPageSelected(int position) {
			setSelected(position);
		}
	}
	/**
	 * копия для каждого индикатора
	 */
	private Drawable mDrawable = null;
	/**
	 * позиция текущей страницы
	 */
	private int mSelected = -1;
	/**
	 * слушатель
	 */
	private PagerListener  mPagerListener = null;

	public PositionIndicator(Context context) { super(context); }
	public PositionIndicator(Context context, AttributeSet attrs) { super(context, attrs); }
	public PositionIndicator(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public PositionIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }


	/**
	 * Assigns the same drawable object to every ImageView child, and skips any child that is not
	 * an ImageView.
	 */
	private void resetDrawable() {
		for(int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if(v != null)
				if(v instanceof ImageView)
					((ImageView) v).setImageDrawable(mDrawable);
		}
	}

	/**
	 * Clears the old child before marking the new one. Out-of-range indices such as -1 are
	 * skipped, so clearing with -1 only deselects.
	 */
	private void updateSelection(int selected) {
		if(selected != mSelected) {
			if(mSelected >= 0 && mSelected < getChildCount()) {
				View v = getChildAt(mSelected);
				if(v != null) v.setSelected(false);
			}
			if(selected >= 0 && selected < getChildCount()) {
				View v = getChildAt(selected);
				if(v != null) v.setSelected(true);
			}
		}
	}
	/**
	 * слушатель для ViewPager
	 */
	public PagerListener getPagerListener() {
		// Created lazily once and reused, so repeated calls return the same listener.
		if(mPagerListener == null) mPagerListener = new PagerListener();
		return mPagerListener;
	}
	/**
	 * установка длинны списка
	 * @param cnt - количество страниц
	 */

	public void setCount(int cnt) {
		// Rebuilds every child on each call. A count of 0 or a null drawable leaves the layout
		// empty.
		synchronized (this) {
			removeAllViews();
			if(mDrawable != null) {
				for(int i = 0; i < cnt; ++i) {
					ImageView v = new ImageView(getContext());
					// Each child gets its own drawable copy so its selected state does not affect
					// the other indicators.
					v.setImageDrawable(mDrawable.getConstantState().newDrawable());
					addView(v);
					// Keeps the remembered selection when the page count changes, for example
					// selected 2 stays marked after setCount(5).
					if(i == mSelected) v.setSelected(true);
				}
			}
		}
	}
	/**
	 * установка текущей страницы
	 */
	public void setSelected(int selected) {
		// Must run before mSelected is overwritten, since updateSelection uses it to find the
		// child to deselect.
		updateSelection(selected);
		mSelected = selected;
	}
	/**
	 * установка графического объекта активной складки
	 */
	@SuppressWarnings("deprecation")
	public void setDrawable(Drawable drawable) {
		mDrawable = drawable;
		resetDrawable();
	}


	/**
	 * A transparent ShapeDrawable sized only along the layout's orientation acts as spacing.
	 * LinearLayout draws it only when showDividers is set.
	 */
	public void setDividerSize(int pixels) {
		ShapeDrawable div = new ShapeDrawable();
		div.setAlpha(0);
		switch (getOrientation()) {
		case HORIZONTAL:
			div.setIntrinsicWidth(pixels);
			break;
		case VERTICAL:
			div.setIntrinsicHeight(pixels);
			break;
		default:
			break;
		}
		setDividerDrawable(div);
	}
   /**
	 * Getters
	 */
	public Drawable getDrawable() {
		return mDrawable;
	}

	public int getSelected() {
		return mSelected;
	}
}
