/*
 * Shows a full-screen, swipeable gallery of images given as URL strings, opened at a chosen index.
 * startForSingleImageList puts the list and index in static fields before starting the activity.
 * onCreate then gives the list to a RecyclerView adapter, scrolls to the index and attaches a snap
 * helper so scrolling stops on one image at a time. Both values are saved to the bundle and
 * restored, and finish clears them. Each page loads its image with Glide, hides its spinner once
 * the image is ready and has a close button that finishes the activity.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jsibbold.zoomage.ZoomageView;
import com.dallador.zlepseme_cesko.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityImageBrowser extends AppCompatActivity
{
	private final String IMAGE_POSITION = "SINGLE_IMAGE_POSITION";
	private final String LIST_IMAGES = "LIST_IMAGES";

	/**
	 * Static so the starter can pass the list without putting it in the intent; both must be set
	 * before onCreate runs.
	 */
	private static int mSelectedIndex;
	private static List<String> mUrlImages;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_browser);
		if(savedInstanceState != null)
		{
			// On re-creation the bundle overrides the static fields, which may have been cleared
			// by then.
			mSelectedIndex = savedInstanceState.getInt(IMAGE_POSITION);
			mUrlImages = savedInstanceState.getStringArrayList(LIST_IMAGES);
		}
		final ImageBrowserAdapter adapter = new ImageBrowserAdapter(this, mUrlImages);
		final RecyclerView imagesRv = findViewById(R.id.images_rv);
		imagesRv.setAdapter(adapter);
		imagesRv.scrollToPosition(mSelectedIndex);

		// Snap scrolling to one image at a time.
		SnapHelper snapHelper = new SnapHelperOneByOne();
		snapHelper.attachToRecyclerView(imagesRv);
	}

	@Override public void onSaveInstanceState(@NonNull Bundle outState)
	{
		outState.putInt(IMAGE_POSITION, mSelectedIndex);
		// Copied into an ArrayList because the bundle stores only that type.
		outState.putStringArrayList(LIST_IMAGES, new ArrayList<>(mUrlImages));
		super.onSaveInstanceState(outState);
	}
	
	public void finish()
	{
		super.finish();
		// Clearing both lets the list be released and makes the next start begin from whatever the
		// starter sets.
		mSelectedIndex = 0;
		mUrlImages = null;
	}
	
	public static void startForSingleImageList(Context context, List<String> urlImages, int selectedIndex)
	{
		mSelectedIndex = selectedIndex;
		mUrlImages = urlImages;
		context.startActivity(new Intent(context, ActivityImageBrowser.class));
	}
	
	class ImageBrowserAdapter extends RecyclerView.Adapter<ImageBrowserAdapter.ViewHolder>
	{
		private final List<String> mImages;
		private final LayoutInflater mInflater;
		private final Context mContext;
		
		// data is passed into the constructor
		public ImageBrowserAdapter(Context context, List<String> images)
		{
			this.mContext = context;
			this.mImages = images;
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = mInflater.inflate(R.layout.item_image_browser, parent, false);
			return new ViewHolder(view);
		}
		
		// loads the image URL into the image view of each row
		@Override public void onBindViewHolder(final ViewHolder holder, int position)
		{
			String url = mImages.get(position);
			
			// The spinner is shown on every bind because a recycled view may still have it hidden
			// from an earlier page. onResourceReady hides it, and returning false from both
			// callbacks lets Glide put the image or its failure handling in place itself.
			// skipMemoryCache keeps these images out of Glide's memory cache.
			holder.progressBar.setVisibility(View.VISIBLE);
			Glide.with(mContext).load(url).listener(new RequestListener<String, GlideDrawable>()
			{
				@Override
				public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
				{
					return false;
				}
				
				@Override
				public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
				{
					holder.progressBar.setVisibility(View.GONE);
					return false;
				}
				
			}).skipMemoryCache(true).into(holder.imageView);
			
			// The close button is part of each page's layout, so its listener is set on every bind
			// and finishes the outer activity.
			holder.itemView.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					finish();
				}
			});
		}
		
		// Holds each row's views
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			ZoomageView imageView;
			ProgressBar progressBar;
			
			public ViewHolder(View itemView)
			{
				super(itemView);
				imageView = itemView.findViewById(R.id.imageView);
				progressBar = itemView.findViewById(R.id.progressBar);
			}
		}
		
		// total number of rows
		@Override public int getItemCount()
		{
			return mImages.size();
		}
	}
}
