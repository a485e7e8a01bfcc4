/*
 * Detail screen variant that inflates activity_detail_inactive when the base setContentView allows
 * it. It looks up its background views on a new instance and calls setBackgroundItem after
 * creation and after each city load; here that method returns null and does nothing.
 */
package com.dallador.zlepseme_cesko;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallador.zlepseme_cesko.detail.ItemHeaderWidget;
import com.dallador.zlepseme_cesko.manager.ManagerDetail;
import com.dallador.zlepseme_cesko.manager.city.CityDetail;

@Deprecated
public class ActivityDetailInactive extends ActivityDetailBase implements View.OnClickListener {
	// item background
	private ImageView mBackground = null;
	private ViewGroup mBackgroundFrame = null;

	@Override
	protected void onCreate(Bundle savedInstanceState, boolean isNewInstance) {
		super.onCreate(savedInstanceState, isNewInstance);

		// A recreated instance skips the view lookups.
		if (!isNewInstance)
			return;

		mBackground = (ImageView)findViewById(R.id.background);
		mBackgroundFrame = (ViewGroup)findViewById(R.id.backgroundFrame);

		setBackgroundItem();
	}

	@Override
	protected void onCityLoaded(ManagerDetail managerDetail, CityDetail city) {
		super.onCityLoaded(managerDetail, city);

		setBackgroundItem();
	}

	@Override
	public boolean setContentView() {
		// The layout is set only when the base returns true, and that result is passed on.
		if(super.setContentView()) {
			setContentView(R.layout.activity_detail_inactive);
			return true;
		}else
			return false;
	}

	protected ItemHeaderWidget setBackgroundItem() {
		return null;
	}
}
