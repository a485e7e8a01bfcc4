/*
 * A report section for attaching photos: a ReportBackgroundView header, a title, a photo icon and
 * a collection of chosen files inside a card. prepareView sets the texts, offsets the card below
 * the header, tints and wires the icon, then calls loadFiles. loadFiles can also be called on its
 * own to redraw the collection when the files change. Icon taps and per-file toggles go to the
 * listener, and showWarningBoard marks the card until the icon is next tapped.
 */
package com.dallador.zlepseme_cesko.report.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.card.MaterialCardView;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.report.PhotoReportCollectionImageView;
import com.dallador.zlepseme_cesko.report.reportBackgroundView.ReportBackgroundView;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.List;

public class ReportPhotoDocumentationView extends ConstraintLayout {

    public interface ReportPhotoDocumentationViewListener {
        void photoDocumentationIconClick();
        void photoDocumentationFileToggled(int position);
    }
    private ReportPhotoDocumentationViewListener mListener;

    /**
     * The card's top margin from the layout, kept so repeated prepareView calls add the header
     * height to it instead of piling up.
     */
    private int originalMainCardTopMargin = -1;

    public ReportPhotoDocumentationView(Context context) {
        super(context);

        init(context,null);
    }

    public ReportPhotoDocumentationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context,attrs);
    }

    public ReportPhotoDocumentationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs){

        inflate(context, R.layout.item_report_photodocumentation, this);

        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));


        originalMainCardTopMargin = ((MarginLayoutParams) findViewById(R.id.main_card_view).getLayoutParams()).topMargin;
    }

    public void prepareView(String title, List<? extends BaseIssueFile> files, Rect margins, boolean isRequired, ReportPhotoDocumentationViewListener listener) {
        // Uses the localized photodocumentation title for the header and the given title for the
        // text above the files.
        prepareView(LocaleHelper.getString(R.string.report_photodocumentation_title), title, files, margins, isRequired, listener);
    }

    public void prepareView(String warningTitle,  String title,List<? extends BaseIssueFile> files, Rect margins, boolean isRequired, ReportPhotoDocumentationViewListener listener){


        if (margins != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
            View layout = findViewById(R.id.main_constraint_layout);
            layout.setLayoutParams(layoutParams);
        }

        mListener = listener;

        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(title);

        ReportBackgroundView descriptionBackgroundView = findViewById(R.id.background_view);
        // The null warning leaves the header's warning text empty, so getTopMargin measures only
        // the title height.
        descriptionBackgroundView.prepareView(warningTitle, null, isRequired);

        MaterialCardView mainCardView = findViewById(R.id.main_card_view);
        MarginLayoutParams mainCardLayoutParams = (MarginLayoutParams) mainCardView.getLayoutParams();
        mainCardLayoutParams.topMargin = originalMainCardTopMargin + ((ReportBackgroundView) findViewById(R.id.background_view)).getTopMargin();
        // The params object is changed in place, so requestLayout is needed for the new margin to
        // take effect.
        mainCardView.requestLayout();

        findViewById(R.id.photo_iv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stroke is cleared only when a listener is set. With no listener, a tap does
                // nothing and a shown warning stays.
                if (mListener != null) {
                    mainCardView.setStrokeWidth(0);
                    mListener.photoDocumentationIconClick();
                }
            }
        });

        UtilRes.setImageTint((ImageView) findViewById(R.id.photo_iv), AccountConfigManager.sharedManager().getAdapterAccessoryColor());


        loadFiles(files);
    }

    public void loadFiles(List<? extends BaseIssueFile> files){

        PhotoReportCollectionImageView collectionIV = findViewById(R.id.photo_report_collection_image);
        // Old thumbnails are removed first so that reloading does not stack them. files must not
        // be null, since isEmpty is called on it.
        collectionIV.removeAllViews();

        if (!files.isEmpty()) {


            collectionIV.setVisibility(View.VISIBLE);
            collectionIV.preparePhotoCollection(files, false, true, new PhotoReportCollectionImageView.PhotoReportCollectionImageViewListener() {
                @Override
                public void photoDocumentationFileToggled(int position) {
                    // Reads mListener at tap time, so it reaches the listener set by the most
                    // recent prepareView.
                    if (mListener != null) {
                        mListener.photoDocumentationFileToggled(position);
                    }
                }
            });
        }
        else{
            // GONE removes the empty collection from the layout so it takes no space.
            collectionIV.setVisibility(View.GONE);
        }
    }

    public void showWarningBoard(){
        MaterialCardView mainCardView = findViewById(R.id.main_card_view);
        // Reset to 0 when the photo icon is tapped while a listener is set.
        mainCardView.setStrokeWidth(3);
    }
}
