/*
 * Fills a fixed info layout with street, city and coordinate texts, then turns it into a marker
 * icon. Each setter changes one text and re-measures the view, so the next setContent captures the
 * updated bitmap. setContent(options, address) sets street and city from the Address, then sets
 * the coordinates from the options' position. The static calculateLatLngOffset methods turn pixel
 * offsets into a latitude/longitude offset, scaled by the map view's shorter side and the
 * fragment's center padding. The nested listener recomputes that offset whenever the map view's
 * visible rect changes and hands it to the fragment.
 */
package com.dallador.zlepseme_cesko.map.marker;

import android.content.Context;
import android.graphics.Rect;
import android.location.Address;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.map.LocationMapFragment;
import com.dallador.zlepseme_cesko.service.LocationService;
import com.dallador.zlepseme_cesko.util.listener.GlobalVisibleRectListener;

public class SingleMarkerViewContentFactory extends MarkerViewContentFactory
{
	public static final float DEFAULT_X_OFFSET = 200.0f;
	public static final float DEFAULT_Y_OFFSET = 60.0f;

	private TextView mTextStreet = null;
	private TextView mTextCity = null;
	private TextView mTextPosition = null;

	public SingleMarkerViewContentFactory(Context context)
	{
		super(context, R.layout.map_marker_info);

		// If inflation failed there is no view; the text fields stay null and every setter becomes
		// a no-op.
		View v = getView();
		if(v == null)
			return;

		mTextStreet = (TextView)v.findViewById(R.id.textStreet);
		mTextCity = (TextView)v.findViewById(R.id.textCity);
		mTextPosition = (TextView)v.findViewById(R.id.textPosition);

		// Measures again after the lookups so the size is current before the first setContent.
		updateView();
	}

	public TextView getTextCity()
	{
		return mTextCity;
	}

	public TextView getTextPosition()
	{
		return mTextPosition;
	}

	public TextView getTextStreet()
	{
		return mTextStreet;
	}

	public void setStreet(CharSequence street)
	{
		if(mTextStreet == null)
			return;
		mTextStreet.setText(street);
		updateView();
	}

	public void setCity(CharSequence city)
	{
		if(mTextCity == null)
			return;
		mTextCity.setText(city);
		updateView();
	}

	public void setPosition(LatLng position)
	{
		// The text is built before the field check; a null position clears the text, and 50.08,
		// 14.42 shows as "50.08, 14.42".
		String text = null;
		if(position != null)
			text = position.latitude + ", " + position.longitude;

		if(mTextPosition == null)
			return;
		mTextPosition.setText(text);
		updateView();
	}

	@Override
	public MarkerOptions setContent(MarkerOptions markerOptions)
	{
		// Coordinates are written before super builds the bitmap so the icon shows them; null
		// options skip this and super creates empty options.
		if(markerOptions != null)
			setPosition(markerOptions.getPosition());

		return super.setContent(markerOptions);
	}

	public MarkerOptions setContent(MarkerOptions markerOptions, Address address)
	{
		if(address != null)
		{
			// Street is the first address line; both texts are set before setContent so they
			// appear in the captured icon.
			setStreet(LocationService.getAddressLine(address, 0));
			setCity(LocationService.getCity(address));
		}

		return setContent(markerOptions);
	}

	public static LatLng calculateLatLngOffset(View mapView, float xOffsetPx, float yOffsetPx, float centerPadding)
	{
		if(mapView == null)
			return null;
		// The shorter side is used, so rotating the view leaves the result unchanged.
		int referenceWidth = Math.min(mapView.getWidth(), mapView.getHeight());

		// A view that is not yet laid out has zero size and yields null instead of dividing by
		// zero.
		if(referenceWidth > 0)
			return new LatLng(yOffsetPx*centerPadding/(float)referenceWidth, xOffsetPx*centerPadding/(float)referenceWidth);
		return null;
	}

	public static LatLng calculateLatLngOffset(View mapView, float centerPadding)
	{
		return calculateLatLngOffset(mapView, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET, centerPadding);
	}
	/**
	 * Uses the fragment's root view and its center padding; a null fragment yields null.
	 */
	public static LatLng calculateLatLngOffset(LocationMapFragment mapFragment, float xOffsetPx, float yOffsetPx)
	{
		if(mapFragment == null)
			return null;

		return calculateLatLngOffset(mapFragment.getView(), xOffsetPx, yOffsetPx, mapFragment.getCenterPadding());
	}

	public static LatLng calculateLatLngOffset(LocationMapFragment mapFragment)
	{
		if(mapFragment == null)
			return null;

		return calculateLatLngOffset(mapFragment.getView(), mapFragment.getCenterPadding());
	}

	public static class CenterOffsetViewResizeListener extends GlobalVisibleRectListener
	{
		/**
		 * Fragment whose root view is watched and which receives the computed offset.
		 */
		private LocationMapFragment mMapFragment = null;
		/**
		 * Public and mutable; a changed value takes effect on the next rect update.
		 */
		public float xOffset = DEFAULT_X_OFFSET;
		public float yOffset = DEFAULT_Y_OFFSET;

		public CenterOffsetViewResizeListener(LocationMapFragment mapFragment)
		{
			this(mapFragment, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
		}

		public CenterOffsetViewResizeListener(LocationMapFragment mapFragment, float xOffset, float yOffset)
		{
			// A null fragment passes a null view to the base listener.
			super(mapFragment != null ? mapFragment.getView() : null);
			mMapFragment = mapFragment;
			this.xOffset = xOffset;
			this.yOffset = yOffset;
		}

		@Override
		protected void onRectUpdate(View v, Rect oldRect, Rect newRect)
		{
			// The offset is recomputed from the current view size on every change and may be null
			// if the view has zero size.
			onCenterOffsetResize(v, oldRect, newRect, calculateCenterOffset());
		}

		/**
		 * Subclasses can override this to intercept the offset; the default forwards it to the
		 * fragment.
		 */
		protected void onCenterOffsetResize(View v, Rect oldRect, Rect newRect, LatLng latLngOffset)
		{
			mMapFragment.setCenterOffset(latLngOffset);
		}

		public LatLng calculateCenterOffset()
		{
			return SingleMarkerViewContentFactory.calculateLatLngOffset(mMapFragment, xOffset, yOffset);
		}

		public LocationMapFragment getMapFragment()
		{
			return mMapFragment;
		}
	}
}
