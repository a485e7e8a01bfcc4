/*
 * Drives the new-post form in a RecyclerView. It uses a title row, a description row, a
 * photo-documentation row that is left out in edit mode, and a footer with back and send buttons.
 * The form's data lives behind AdapterListener: each row is filled from the listener's getters and
 * user edits and clicks are pushed back through its setters and callbacks. The adapter keeps
 * references to the last bound title, description and photo views so the host can trigger
 * validation warnings on them after binding.
 */
package com.dallador.zlepseme_cesko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.report.reportBackgroundView.ReportBackgroundView;
import com.dallador.zlepseme_cesko.report.view.ReportDescriptionView;
import com.dallador.zlepseme_cesko.report.view.ReportPhotoDocumentationView;
import com.dallador.zlepseme_cesko.report.view.ReportTextView;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.ArrayList;

public class NewPostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids, which also follow row order: title, description, photos, footer.
     */
    static final int TITLE = 1;
    static final int DESCRIPTION = 2;
    static final int PHOTODOCUMENTATION = 3;
    static final int FOOTER = 4;

    /**
     * Owner of the post's title, text and files; the adapter holds no form state of its own.
     */
    public interface AdapterListener {
        String getTitle();

        void setTitle(String text);

        String getText();

        void setText(String text);

        ArrayList<? extends BaseIssueFile> getFiles();

        boolean isEdit();

        void photoDocumentationFileToggled(int position);

        void photoDocumentationIconClick();

        void toggledBack();

        void toggledSend();

    }

    /**
     * Keeps the view type chosen at creation, so binding can branch on it; every holder built here
     * gets topMargin -1.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {

         View view;

         int viewType;
         int topMargin;
         public ViewHolder(View v, int vt, int tm) {
             super(v);
             view = v;
             viewType = vt;
             topMargin = tm;
         }
     }

    private final Context mContext;
    private final AdapterListener mListener;

    public NewPostAdapter(Context context, AdapterListener listener) {
        this.mContext=context;
        this.mListener=listener;
    }

    /**
     * Non-edit: 0 title, 1 description, 2 photos, 3 footer. Edit: getItemCount is 3, so position 2
     * becomes the footer.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return TITLE;
        }

        if (position == 1) {
            return DESCRIPTION;
        }

        // In edit mode the photo documentation row is skipped
        if (position == 2 && !mListener.isEdit()) {
            return PHOTODOCUMENTATION;
        }

        return FOOTER;

    }

    /**
     * Set during binding and left null until their rows have been bound.
     */
    private ReportTextView reportTitleView;
    private ReportDescriptionView reportDescriptionView;
    private ReportPhotoDocumentationView reportPhotoDocumentationView;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v;
        // Only the footer branch uses this inflater; the other rows are built in code.
        LayoutInflater inflater = (LayoutInflater)
                parent.getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);

        if (viewType == TITLE) {
            int topMarginPixels = -1;
            v = new ReportTextView(parent.getContext());
            return new ViewHolder(v, viewType, topMarginPixels);
        } else if (viewType == DESCRIPTION) {
            int topMarginPixels = -1;
            v = new ReportDescriptionView(parent.getContext());
            return new ViewHolder(v, viewType, topMarginPixels);
        } else if (viewType == PHOTODOCUMENTATION) {
            int topMarginPixels = -1;
            v = new ReportPhotoDocumentationView(parent.getContext());
            return new ViewHolder(v, viewType, topMarginPixels);
        } else {
            int topMarginPixels = -1;
            v = inflater.inflate(R.layout.item_report_footer, parent, false);
            return new ViewHolder(v, viewType, topMarginPixels);
        }
    }

    /**
     * The cast holds because onCreateViewHolder creates only NewPostAdapter.ViewHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderRaw, int position) {

        View view = holderRaw.itemView;
        NewPostAdapter.ViewHolder holder = (NewPostAdapter.ViewHolder) holderRaw;

        if (holder.viewType == TITLE) {
            // Kept for isContainTitle; the callback sends each text change straight to the
            // listener's setTitle.
            reportTitleView = (ReportTextView) view;
            reportTitleView.prepareView(
                    LocaleHelper.getString(R.string.new_post_title),
                    mListener.getTitle(),
                    LocaleHelper.getString(R.string.new_post_field_placeholder),
                    null,
                    true,
                    true,
                    new ReportTextView.ReportDescriptionViewListener() {
                        @Override
                        public void descriptionText(String text) {
                            mListener.setTitle(text);
                        }
                    }
            );
        } else if (holder.viewType == DESCRIPTION) {
            reportDescriptionView = (ReportDescriptionView) view;
            reportDescriptionView.prepareView(
                    LocaleHelper.getString(R.string.report_description_title),
                    mListener.getText(),
                    null,
                    null,
                    true,
                    true,
                    new ReportDescriptionView.ReportDescriptionViewListener() {
                        @Override
                        public void descriptionText(String text) {
                            mListener.setText(text);
                        }
                    }
            );
        } else if (holder.viewType == PHOTODOCUMENTATION) {
            // Kept for photodocumentationShowWarning; files come from the listener and both
            // callbacks forward to it when it is non-null.
            reportPhotoDocumentationView = (ReportPhotoDocumentationView) view;
            reportPhotoDocumentationView.prepareView(
                    LocaleHelper.getString(R.string.report_photodocumentation_photos),
                    LocaleHelper.getString(R.string.report_photodocumentation_photos),
                    mListener.getFiles(),
                    null,
                    false,
                    new ReportPhotoDocumentationView.ReportPhotoDocumentationViewListener() {
                        @Override
                        public void photoDocumentationIconClick() {
                            if (mListener != null) {
                                mListener.photoDocumentationIconClick();
                            }
                        }

                        @Override
                        public void photoDocumentationFileToggled(int position) {
                            if (mListener != null) {
                                mListener.photoDocumentationFileToggled(position);
                            }
                        }
                    }
            );
        } else if (holder.viewType == FOOTER) {

            ((TextView) view.findViewById(R.id.required_tv)).setText(
                    "*" + LocaleHelper.getString(R.string.report_footer_obligatory_data));
            ((TextView) view.findViewById(R.id.back_tv)).setText(
                    LocaleHelper.getString(R.string.navigation_back)
            );
            ((TextView) view.findViewById(R.id.send_tv)).setText(
                    LocaleHelper.getString(R.string.photo_btn_send)
            );
            // Tints the send button with the account's confirm colour.
            UtilRes.setBackgroundDrawableTint(
                    view.findViewById(R.id.send_tv),
                    AccountConfigManager.sharedManager().getConfirmColor()
            );

            // Back and send only forward to the listener; any navigation or submission happens
            // there.
            view.findViewById(R.id.back_tv).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.toggledBack();
                            }
                        }
                    }
            );
            view.findViewById(R.id.send_tv).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                mListener.toggledSend();
                            }
                        }
                    }
            );
        }

    }

    /**
     * Must agree with getItemViewType: 3 rows in edit mode, 4 otherwise.
     */
    @Override
    public int getItemCount() {
        return mListener.isEdit() ? 3 : 4;
    }

    /**
     * Delegates to the last bound title view, so the title row must have been bound first or
     * reportTitleView is still null.
     */
    public boolean isContainTitle() {
        return reportTitleView.makeVisualWarning();
    }

    public boolean isContainDescription() {
        return reportDescriptionView.makeVisualWarning();
    }

    /**
     * The null check lets this run in edit mode, where the photo row is never bound.
     */
    public void photodocumentationShowWarning() {
        if (reportPhotoDocumentationView != null)
            reportPhotoDocumentationView.showWarningBoard();
    }

    /**
     * Sets the top margin to topMarginPixels plus the background view's own margin and requests a
     * new layout; the view must have MarginLayoutParams.
     */
    private void setTopMarginByBackgroundView(View view, int topMarginPixels, ReportBackgroundView v) {
        ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        l.topMargin = topMarginPixels+ v.getTopMargin();
        view.requestLayout();
    }

    /**
     * Reads the current top margin; the layout params must be MarginLayoutParams or the cast
     * throws.
     */
    private int getTopMargin(View view) {
        ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return l.topMargin;
    }
}
