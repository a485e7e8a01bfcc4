/*
 * Shows a three-column grid of built-in placeholder pictures and returns the one the user taps to
 * the calling activity. The adapter serves drawable resource ids from a fixed list. Each cell is
 * sized to a third of the grid width, and its picture is loaded and scaled on a background
 * AsyncTask, then set on the cell's ImageView back on the UI thread. Tapping a cell and tapping
 * the left navigation item both go through dismiss, which sets the activity result and finishes.
 */
package com.dallador.zlepseme_cesko.photoreport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;

import java.util.Arrays;
import java.util.List;

public class ActivityReportDefaultImages extends ActivityBase {


    public static int DEFAULT_IMAGE_SELECTED = 738;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_default_images);

        final GridView gridView = findViewById(R.id.gridView);
        gridView.setNumColumns(3);
        gridView.setColumnWidth(gridView.getWidth()/3);
        // Fixed list of 30 drawable resource ids. Its order is the grid order, so with three
        // columns the pictures fill ten rows.
        List<Integer> images = Arrays.asList(R.drawable.zastupny_batoh, R.drawable.zastupny_bunda, R.drawable.zastupny_diar, R.drawable.zastupny_doklady,
                R.drawable.zastupny_fotoaparat1, R.drawable.zastupny_fotoaparat2, R.drawable.zastupny_kabat, R.drawable.zastupny_kabelka, R.drawable.zastupny_klobouk,
                R.drawable.zastupny_kolo1, R.drawable.zastupny_kolo2, R.drawable.zastupny_kreditka, R.drawable.zastupny_ksiltovka, R.drawable.zastupny_moto1,
                R.drawable.zastupny_moto2, R.drawable.zastupny_nahrdelnik, R.drawable.zastupny_nausnice, R.drawable.zastupny_notebook, R.drawable.zastupny_oblek,
                R.drawable.zastupny_obuv1, R.drawable.zastupny_obuv2, R.drawable.zastupny_obuv3, R.drawable.zastupny_penezenka, R.drawable.zastupny_penize,
                R.drawable.zastupny_prsten, R.drawable.zastupny_retizek, R.drawable.zastupny_sluchatka, R.drawable.zastupny_tablet, R.drawable.zastupny_taska,
                R.drawable.zastupny_telefon);
        gridView.setAdapter(new BaseAdapter() {
            // Created once per adapter and reused for every cell that has to be inflated.
            final LayoutInflater layoutInflater = LayoutInflater.from(ActivityReportDefaultImages.this);


            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int i) {
                return images.get(i);
            }

            @Override
            public long getItemId(int i) {
                // The drawable resource id itself serves as the item id, widened from int to long.
                return (int)getItem(i);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final int item = (int)getItem(position);
                if (convertView == null) {
                    // Only inflated when the grid passes no recycled cell. Otherwise the old view
                    // is reused and refilled below.
                    convertView = layoutInflater.inflate(R.layout.layout_default_image_grid_item, null);
                }

                final ImageView imageView = convertView.findViewById(R.id.imageView);

                // Clears any picture left from a recycled cell, so the cell stays blank until the
                // background load for this position finishes.
                imageView.setImageDrawable(null);

                // Loading and scaling run off the UI thread in doInBackground. The result is kept
                // in the task's field and only applied in onPostExecute, which runs on the UI
                // thread where the ImageView may be changed.
                new AsyncTask<Integer, Void, Void>(){
                    Drawable drawable;
                    int drawableId = -1;
                    @Override
                    protected Void doInBackground(Integer... integers) {
                        drawableId = integers[0];

                        Drawable drawable = ContextCompat.getDrawable(ActivityReportDefaultImages.this, drawableId);
                        // Target side is a third of the grid width, matching the cell size set
                        // below; for example, a 900 px wide grid gives 300x300 pictures.
                        int width = gridView.getWidth() / 3;
                        this.drawable = resize(drawable, width);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void o) {
                        super.onPostExecute(o);
                        if (this.drawable != null) {
                            imageView.setImageDrawable(drawable);
                        }
                    }
                }.execute(item);

                // Each bind installs a new listener that captures this position's resource id, so
                // a recycled cell reports its current image rather than the one it showed before.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss(item);
                    }
                });
                // Square cell whose side equals the picture size used in the background load.
                convertView.setLayoutParams(new AbsListView.LayoutParams(gridView.getWidth()/3, gridView.getWidth()/3));

                return convertView;
            }

            private Drawable resize(Drawable image, int height) {
                Bitmap d = ((BitmapDrawable)image).getBitmap();
                // Scales to a square of side height, regardless of the source aspect ratio. A
                // value of 0 or less falls back to 40x40, and the final false turns off bilinear
                // filtering.
                Bitmap bitmap = Bitmap.createScaledBitmap(d, height  > 0 ? height : 40, height > 0 ? height : 40, false);
                return new BitmapDrawable(getResources(), bitmap);
            }
        });

        findViewById(R.id.navigation_left_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null image means the user backed out without choosing.
                dismiss(null);
            }
        });

    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        // Puts the cancel label on the left navigation item and the screen title on the title
        // view.
        setTextToView(R.string.dialog_cancel, R.id.navigation_left_item);
        setTextToView(R.string.report_default_images_title, R.id.navigation_title);
    }


    /**
     * A non-null drawable id is returned as the int extra "image" with RESULT_OK. Null returns
     * RESULT_CANCELED with an intent that has no extras.
     */
    private void dismiss(Integer image) {
        Intent intent = new Intent();
        if (image != null) {
            intent.putExtra("image", image);
        }
        setResult(image != null ? RESULT_OK: RESULT_CANCELED, intent);
        finish();
    }

}
