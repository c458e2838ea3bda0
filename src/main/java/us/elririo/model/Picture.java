/*
 * Holds one picture's source, either a local Uri or a remote URL, and shows it on every
 * AUPictureView registered with it, with local data taking priority. As an upload progress
 * listener it relays start, progress, finish and failure to those views, using each view's
 * Activity UI thread for start, finish and failure. Finishing or failing an upload clears the
 * local Uri, so later refreshes load the remote URL instead. A placeholder picture shows local
 * data without a progress bar.
 */
package us.elririo.model;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.wildfuse.wilda.network.CountingMultipartEntity;
import com.wildfuse.wilda.picture.PictureView;

import java.io.File;
import java.util.ArrayList;

import us.elririo.view.AUPictureView;

public class Picture implements CountingMultipartEntity.IProgressListener {

    private static final String TAG = "AlertUsPicture";

    private boolean isFakePic = false;

    private ArrayList<AUPictureView> mPictureViews = new ArrayList<AUPictureView>();

    private Uri mLocalUri;

    private String mUrl;

    private String mId;

    private File mFileToUpload;

    public Picture() {
        // The id is derived from this instance's identity hash, not from the image.
        this.mId = Integer.toHexString(System.identityHashCode(this));
    }

    public Picture(boolean isFakePic) {
        this();
        this.isFakePic = isFakePic;
    }

    public void addPictureView(AUPictureView pictureView) {
        synchronized (mPictureViews) {
            mPictureViews.add(pictureView);
        }
        // A newly added view is drawn at once from the current source.
        refresh(pictureView);
    }

    public void refresh(PictureView pictureView) {
        // Local data wins over the URL, and with neither set the view is left untouched; a
        // progress bar accompanies local data unless this is a placeholder.
        if (mLocalUri != null) {
            pictureView.showBitmap(mLocalUri);
            if (!isFakePic) {
                pictureView.showProgressBar();
            }
        } else if (mUrl != null) {
            pictureView.loadUrl(mUrl);
        }

    }

    public void refresh() {
        for (AUPictureView pic : mPictureViews) {
            refresh(pic);
        }
    }

    public void removePictureView(AUPictureView pictureView) {
        synchronized (mPictureViews) {
            mPictureViews.remove(pictureView);
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @Override
    public Activity getActivity() {
        // This listener has no Activity of its own; UI-thread work goes through each view's
        // Activity.
        return null;
    }

    @Override
    public void onStartUpload() {
        Log.d(TAG, "onStartUpload");
        synchronized (mPictureViews) {
            for (AUPictureView pic : mPictureViews) {
                final AUPictureView picView = pic;
                pic.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        picView.showBitmap(mLocalUri);
                        picView.onStartUpload();
                    }
                });
            }
        }
    }

    @Override
    public void transferred(final long num, final float percent) {
        Log.d(TAG, String.format("transferred (%dB - %f%%)", num, percent));
        synchronized (mPictureViews) {
            for (AUPictureView pic : mPictureViews) {
                // Progress reaches the views on the calling thread, not through runOnUiThread.
                pic.transferred(num, percent);
            }
        }
    }

    @Override
    public void onFinishUpload() {
        Log.d(TAG, "onFinishUpload");
        mLocalUri = null;
        synchronized (mPictureViews) {
            for (AUPictureView pic : mPictureViews) {
                final AUPictureView picView = pic;
                pic.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        picView.onFinishUpload();
                    }
                });
            }
        }
    }

    @Override
    public void onFailure() {
        Log.d(TAG, "Picture uplaod failed");
        // After a failed upload the views fall back to the remote URL.
        mLocalUri = null;
        synchronized (mPictureViews) {
            for (AUPictureView pic : mPictureViews) {
                final AUPictureView picView = pic;
                pic.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        picView.loadUrl(mUrl);
                    }
                });
            }
        }
    }

    public String getId() {
        return this.mId;
    }

    public void setOfflineData(Uri localUri, File f) {
        // Keeps the file for getFile and redraws every registered view with the local image.
        this.mFileToUpload = f;
        this.mLocalUri = localUri;
        refresh();
    }

    public void setOfflineData(Uri localUri) {
        this.mLocalUri = localUri;
        refresh();
    }

    public Uri getLocalUri() {
        return mLocalUri;
    }

    public File getFile() {
        return mFileToUpload;
    }

    public void setFile(File fileToUpload) {
        this.mFileToUpload = fileToUpload;
    }
}
