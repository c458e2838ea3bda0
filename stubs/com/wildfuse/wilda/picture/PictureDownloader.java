// Stands in for the wilda library's PictureDownloader: downloads one picture for a PictureView in the background.
package com.wildfuse.wilda.picture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PictureDownloader extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "WildaPictureDownloader";
    private static final int TIMEOUT = 30000;

    private final PictureView mView;
    private final String mUrl;

    PictureDownloader(PictureView view, String url) {
        mView = view;
        mUrl = url;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(mUrl).openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + c.getResponseCode() + " for " + mUrl);
                return null;
            }
            InputStream in = c.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mView.onDownloaded(this, bitmap);
    }
}
