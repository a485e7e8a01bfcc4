/*
 * Renders an Android view into a bitmap and sets it as a Google Maps marker icon. The view is
 * inflated from a layout or supplied directly, gets drawing cache enabled, and is measured and
 * laid out at its natural size. setContent then copies its cached bitmap onto the MarkerOptions.
 * After any change to the view's content, updateView must run so the next bitmap matches the new
 * size.
 */
package com.dallador.zlepseme_cesko.map.marker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerViewContentFactory
{
	/**
	 * View captured into icons; null after failed inflation or setView(null), and then setContent
	 * returns the options without an icon.
	 */
	private View mView = null;

	public MarkerViewContentFactory(Context context, int viewResourceId)
	{
		setView(context, viewResourceId);
	}

	public MarkerViewContentFactory(View v)
	{
		setView(v);
	}

	public View getView()
	{
		return mView;
	}

	public void updateView()
	{
		View view = getView();
		if(view == null)
			return;

		// An UNSPECIFIED spec of size 0 lets the view take its wrapped content size, so a layout
		// whose content is 180x60 measures as 180x60.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		// A detached view has no bounds until laid out, so without this the drawing cache would be
		// empty.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	public void setView(View v)
	{
		if(v == null)
		{
			mView = null;
			return;
		}

		// Setting the same view again skips re-enabling the cache and re-measuring.
		if(v.equals(mView))
			return;

		mView = v;
		v.setDrawingCacheEnabled(true);
		updateView();
	}

	public void setView(Context context, int viewResourceId)
	{
		if(context == null)
			return;

		try
		{
			View v = LayoutInflater.from(context).inflate(viewResourceId, null);
			setView(v);
		}catch(Throwable exception)
		{
			Log.w(getClass().getSimpleName(), "Failed to inflate view for factor: " + exception);
			setView(null);
		}
	}

	public MarkerOptions setContent(MarkerOptions markerOptions)
	{
		if(markerOptions == null)
			markerOptions = new MarkerOptions();

		View view = getView();
		if(view == null)
			return markerOptions;

		// Rebuilds the cache from the current layout so the bitmap reflects the latest texts and
		// size.
		view.buildDrawingCache();
		markerOptions.icon(BitmapDescriptorFactory.fromBitmap(view.getDrawingCache()));
		return markerOptions;
	}
}
