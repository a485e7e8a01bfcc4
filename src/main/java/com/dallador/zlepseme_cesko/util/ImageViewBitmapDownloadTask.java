/*
 * Downloads an image from a URL on a background thread and shows it in an ImageView.
 * doInBackground opens the connection and decodes the stream into the bitmap field. onPostExecute
 * then runs on the UI thread and passes that bitmap to the view through getBitmap. On an
 * IOException the stack trace is printed, bitmap stays null and the view is given null.
 */
package com.dallador.zlepseme_cesko.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageViewBitmapDownloadTask extends AsyncTask<Void, Void, Void> {

    private ImageView imageView;
    private String url;
    /**
     * Written on the worker thread and read on the UI thread, hence volatile.
     */
    private volatile Bitmap bitmap;

    public ImageViewBitmapDownloadTask(ImageView imageView, String url) {
        super();
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.connect();
            InputStream stream = connection.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            bufferedInputStream.close();
            stream.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);
        imageView.setImageBitmap(getBitmap());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
