/*
 * Shows the files attached to an issue draft as a grid of at least 14 tiles. Tiles that hold a
 * file load a bitmap sized to the view after layout and show a delete label; tapping one removes
 * that file from the draft and rebinds every tile. Tiles beyond the file list show a placeholder
 * image. For a PhotoReport, each deletion is also recorded in ManagerPhotoReport.sourceImages. An
 * index error during deletion is sent to Crashlytics together with the draft's state.
 */
package com.dallador.zlepseme_cesko.report;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.file.BaseIssueFile;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.create.BaseCreateIssue;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.ManagerPhotoReport;
import com.dallador.zlepseme_cesko.photo.PhotoReport;
import com.dallador.zlepseme_cesko.photo.PhotoReportImage;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.Map;

public class ReportPhotoAdapter extends RecyclerView.Adapter<ReportPhotoAdapter.ViewHolder> {

    /**
     * The adapter reads getListFile on every call rather than keeping a copy, so deletions show up
     * at once.
     */
    private BaseCreateIssue mIssueComment;
    private Context mContext;


    public ReportPhotoAdapter(Context context, BaseCreateIssue mIssueComment) {
        mContext = context;
        this.mIssueComment = mIssueComment;
    }

    @Override
    public ReportPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photo_header_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }



    @Override
    public void onBindViewHolder(final ReportPhotoAdapter.ViewHolder holder, final int position) {
        holder.getTextView().setText(LocaleHelper.getString(R.string.delete));

        // Tiles whose position falls inside the file list show a photo; the rest are placeholders.
        if(holder.getAdapterPosition() < mIssueComment.getListFile().size()) {

            // Posting waits until the view has been measured, so getImage receives the real width
            // and height instead of zero.
            holder.getImageView().post(new Runnable() {
                @Override
                public void run() {

                    // Checked again because, by the time this runs, the holder may be detached or
                    // the list may have shrunk.
                    if(holder.getAdapterPosition() != RecyclerView.NO_POSITION && holder.getAdapterPosition() < mIssueComment.getListFile().size()) {
                        mIssueComment.getListFile().get(holder.getAdapterPosition()).getImage(mContext, holder.getImageView().getWidth(), holder.getImageView().getHeight(), new BaseIssueFile.Callback<Bitmap>() {
                            @Override
                            public Void onCall(BaseIssueFile file, Bitmap success) {
                                holder.getImageView().setImageBitmap(success);
                                return null;
                            }

                            @Override
                            public void onError(BaseIssueFile file, Throwable t) {
                                // Image load errors show a toast with code 87.
                                Toast.makeText(mContext, ApplicationMobileRadio.apiError(t, 87), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

            Resources r = holder.getTextView().getResources();
            // Converts 40 dp to pixels; at a density of 2.0 this gives 80 px.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
            holder.getImageView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px));
            holder.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.getTextView().setVisibility(View.VISIBLE);
            holder.getParent().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at tap time, because earlier deletions move positions after
                    // binding.
                    if(holder.getAdapterPosition() != RecyclerView.NO_POSITION && holder.getAdapterPosition() < mIssueComment.getListFile().size()) {
                        if(mIssueComment instanceof PhotoReport) {
                            ManagerPhotoReport photoReportManager = ManagerPhotoReport.getInstance();

                            try {
                                // This key is fixed, so each deletion overwrites the previous
                                // position stored under it.
                                photoReportManager.sourceImages.put("odstraneno z ", "" + holder.getAdapterPosition());
                                // The id and image are read before deleteFile, because afterwards
                                // this index refers to a different file.
                                String idFile = ((PhotoReportImage) mIssueComment.getListFile().get(holder.getAdapterPosition())).id;
                                PhotoReportImage image = ((PhotoReportImage) mIssueComment.getListFile().get(holder.getAdapterPosition()));
                                mIssueComment.deleteFile(holder.getAdapterPosition());
                                // No notify has run yet, so the position in this key is the index
                                // the file was deleted from; including the id gives each deletion
                                // its own entry.
                                photoReportManager.sourceImages.put("odstraneno z " + holder.getAdapterPosition() + " pozice, id: " + idFile, " image: " + image.getImageFileAbsolutePath());
                            } catch (IndexOutOfBoundsException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                FirebaseCrashlytics.getInstance().log("getAdapterPosition: " + holder.getAdapterPosition() + " getLayoutPosition: " + holder.getLayoutPosition() + " position: " + position);
                                FirebaseCrashlytics.getInstance().log("mDataset.size: " + mIssueComment.getListFile().size());

                                PhotoReport photoReport = (PhotoReport) mIssueComment;
                                FirebaseCrashlytics.getInstance().log("photoReport.getPhotoImageArray: " + photoReport.getImageIdJsonArray());
                                FirebaseCrashlytics.getInstance().log("Photo report json: " + photoReport.getReportJson(true, false));
                                FirebaseCrashlytics.getInstance().log("Photo report type: " + photoReport.type);
                                Map<String, String> allimages = photoReportManager.sourceImages;
                                for (String key: allimages.keySet()) {
                                    String value =  allimages.get(key);
                                    FirebaseCrashlytics.getInstance().log("Key: " + key + " Value: " + value);
                                }
                            }

                        }
                        else {
                            mIssueComment.deleteFile(holder.getAdapterPosition());
                        }
                        // Rebinds every tile, so remaining files shift down one slot and a
                        // placeholder takes the freed slot.
                        notifyDataSetChanged();
                    }

                }
            });

        }
        else {
            // Placeholder tiles fill the full cell and hide the delete label.
            holder.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.getImageView().setImageResource(R.drawable.ic_empty_image);
            holder.getTextView().setVisibility(View.GONE);
            holder.getImageView().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }



    @Override
    public int getItemCount() {
        // Three files give 14 tiles, 11 of them placeholders; 20 files give 20 tiles.
        return Math.max(mIssueComment.getListFile().size(), 14);
    }


    /**
     * Holds the inflated item root; every getter calls findViewById again instead of caching the
     * view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View mTextView;

        public ViewHolder(View v) {
            super(v);
            mTextView = v;
        }

        public ImageView getImageView() {
            return (ImageView) mTextView.findViewById(R.id.imageView);
        }

        public TextView getTextView() {
            return (TextView) mTextView.findViewById(R.id.text_view_delete);
        }
        public View getParent() {
            return mTextView;
        }
    }
}
