/*
 * Shows thumbnails of issue files as rows stacked inside a vertical layout. preparePhotoCollection
 * splits the files into rows of three, or five on a tablet, inflates one fixed-size item per file
 * and loads each image asynchronously into it. A click reports the item's position across all rows
 * to the listener. When the view leaves the window, pending image loads are cancelled and every
 * child is removed, so the collection must be prepared again after it is reattached.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.UtilRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays collections of photos or videos.
 */
public class PhotoReportCollectionImageView extends LinearLayout {

    private Context mContext;
    private PhotoReportCollectionImageViewListener mListener;
    /**
     * This is the pixel size for 40 dp. Items are sized and images are requested with it at
     * preparation time, so a change only affects later preparePhotoCollection calls.
     */
    public int innerImageWidth = UtilRes.dpToPxInt(40, null);
    public int innerImageHeight = UtilRes.dpToPxInt(40, null);

    public PhotoReportCollectionImageView(Context context) {
        super(context);
        init(context, null);
    }

    public PhotoReportCollectionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PhotoReportCollectionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        // The inflated layout is added as a child of this view.
        inflate(context, R.layout.item_photo_report_collection_image, this);
        mContext = context;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        int rowCount = getChildCount();
        for (int index = 0; index < rowCount; index++) {
            LinearLayout row = (LinearLayout) getChildAt(index);

            int itemCount = row.getChildCount();
            for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                // Clearing each item's image view in Glide stops a load that is still running from
                // landing in a detached view.
                View view = row.getChildAt(itemIndex).findViewById(R.id.background_image);
                Glide.clear(view);
            }
        }

        removeAllViews();
    }

    /**
     * Prepare photo collection to display.
     *
     * @param files        All photo or video files.
     * @param alignToStart Align items to start (left). If false align items to end (right).
     * @param alpha        If the cross image is displayed on items.
     * @param listener     Listener of this instance.
     */
    public void preparePhotoCollection(List<? extends BaseIssueFile> files, boolean alignToStart, boolean alpha, PhotoReportCollectionImageViewListener listener) {
        // The listener is replaced on each call, and click handlers read the field when clicked,
        // so every item reports to the latest listener.
        mListener = listener;

        int gravity = alignToStart ? Gravity.START : Gravity.END;
        setGravity(gravity);

        // The index keeps counting across rows; with three per row, the first item of the second
        // row gets 3.
        int index = 0;
        for (List<BaseIssueFile> fileList : getPhotoMap(files, maxPhotos())) {
            LinearLayout rowLinearLayout = new LinearLayout(mContext);
            rowLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            for (BaseIssueFile fileItem : fileList) {
                View photoView = getPhotoItemView(index, alpha);
                final ImageView backgroundImage = photoView.findViewById(R.id.background_image);

                rowLinearLayout.addView(photoView);
                // The bitmap is set whenever the load finishes, and on error the item stays blank.
                fileItem.getImage(mContext, innerImageWidth, innerImageHeight, new BaseIssueFile.Callback<Bitmap>() {
                    @Override
                    public Void onCall(BaseIssueFile issueFile, Bitmap data) {
                        backgroundImage.setImageBitmap(data);
                        return null;
                    }

                    @Override
                    public void onError(BaseIssueFile reportFile, Throwable error) {
                    }
                });

                index++;
            }

            addView(rowLinearLayout);
        }
    }

    /**
     * Calculate maximum shown photos.
     *
     * @return Maximum photos size.
     */
    private int maxPhotos() {
        boolean tablet = UtilRes.isTablet(mContext.getResources());
        if (tablet) {
            return 5;
        }
        return 3;
    }

    private List<ArrayList<BaseIssueFile>> getPhotoMap(List<? extends BaseIssueFile> files, int arrayListSize) {
        List<ArrayList<BaseIssueFile>> mapList = new ArrayList<>();
        ArrayList<BaseIssueFile> list = new ArrayList<>();

        // With 7 files and a row size of 3 this gives rows of 3, 3 and 1, because the last-index
        // check flushes the short final row. An empty list gives no rows.
        for (int i = 0; i < files.size(); i++) {
            list.add(files.get(i));

            if (list.size() == arrayListSize || i == files.size() - 1) {
                mapList.add(list);
                list = new ArrayList<>();
            }
        }

        return mapList;
    }

    /**
     * Create view of a single photo item.
     *
     * @param index        Index of item.
     * @param displayAlpha If the cross image is displayed on the item.
     */
    private View getPhotoItemView(final int index, boolean displayAlpha) {
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only to resolve layout params and the view is not attached, and
        // those params are replaced just below.
        View view = vi.inflate(R.layout.item_report_photodocumentation_photo_item, (ViewGroup) getParent(), false);

        View crossImage = view.findViewById(R.id.cross_image);
        crossImage.setVisibility((displayAlpha) ? View.VISIBLE : View.GONE);

        // Each item is exactly the thumbnail size, with a 3 dp gap on its right and bottom.
        LinearLayout.LayoutParams itemLayoutParams = new LayoutParams(innerImageWidth, innerImageHeight);
        itemLayoutParams.rightMargin = UtilRes.dpToPxInt(3, null);
        itemLayoutParams.bottomMargin = UtilRes.dpToPxInt(3, null);
        view.setLayoutParams(itemLayoutParams);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.photoDocumentationFileToggled(index);
                }
            }
        });

        return view;
    }

    /**
     * Listener of click on photo item.
     */
    public interface PhotoReportCollectionImageViewListener {
        void photoDocumentationFileToggled(int index);
    }
}
