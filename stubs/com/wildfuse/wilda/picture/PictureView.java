// Stands in for the wilda library's PictureView: shows a downloaded or local picture (child 0) or an upload progress bar (child 1).
package com.wildfuse.wilda.picture;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import java.io.IOException;
import java.io.InputStream;

import com.wildfuse.wilda.utils.Utils;

public class PictureView extends ViewAnimator {

    private static final String TAG = "WildaPictureView";
    private static final int MAX_LOCAL_SIZE = 1024;
    private static final int NO_IMAGE_COLOR = 0xFFB0BEC5;

    /** Indeterminate, shown while a picture downloads. */
    protected ProgressBar mSpinner;
    /** Horizontal upload progress, 0-100. */
    protected ProgressBar mProgressBar;

    private final ImageView mPicture;
    private final FrameLayout mSpinnerFrame;
    private int mNoImageRes;
    private boolean mShowingNoImage = true;
    private IDownloadListener mDownloadListener;
    private PictureDownloader mDownloader;
    /** The URL whose picture is shown, loading or failed; null for any other content. */
    private String mUrl;

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout pictureFrame = new FrameLayout(context);
        mPicture = new ImageView(context);
        pictureFrame.addView(mPicture, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSpinnerFrame = new FrameLayout(context);
        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        mSpinnerFrame.addView(mSpinner, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mSpinnerFrame.setVisibility(GONE);
        pictureFrame.addView(mSpinnerFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(pictureFrame, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout progressFrame = new FrameLayout(context);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        progressFrame.addView(mProgressBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addView(progressFrame, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Adding child 0 moves the shown child on; a new view shows the no-image picture
        showNoImage();
    }

    public ImageView getInsetPictureView() {
        return mPicture;
    }

    public void setDownloadListener(IDownloadListener listener) {
        mDownloadListener = listener;
    }

    public void setNoImageDrawable(int resId) {
        mNoImageRes = resId;
        if (mShowingNoImage) {
            setNoImage();
        }
    }

    /**
     * Downloads and shows the picture at url; null or empty shows the no-image picture. Asking again
     * for the URL already shown or loading does nothing.
     */
    public void loadUrl(String url) {
        if (Utils.isStringEmpty(url)) {
            showNoImage();
            return;
        }
        if (url.equals(mUrl)) {
            return;
        }
        reset();
        mUrl = url;
        setNoImage();
        mSpinnerFrame.setVisibility(VISIBLE);
        mDownloader = new PictureDownloader(this, url);
        if (mDownloadListener != null) {
            mDownloadListener.onStart(mDownloader);
        }
        mDownloader.execute();
    }

    void onDownloaded(PictureDownloader downloader, Bitmap bitmap) {
        if (downloader != mDownloader) {
            return;
        }
        mDownloader = null;
        mSpinnerFrame.setVisibility(GONE);
        if (bitmap == null) {
            setErrorImage();
            if (mDownloadListener != null) {
                mDownloadListener.onFailure(downloader);
            }
        } else {
            setPicture(bitmap);
            if (mDownloadListener != null) {
                mDownloadListener.onFinish(downloader, bitmap);
            }
        }
    }

    /**
     * Shows a picture from a content or file Uri; null or empty shows the no-image picture.
     */
    public void showBitmap(Uri uri) {
        reset();
        if (uri == null || Utils.isStringEmpty(uri.toString())) {
            setNoImage();
            return;
        }
        try {
            ContentResolver cr = getContext().getContentResolver();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            decode(cr, uri, o);
            o.inSampleSize = 1;
            while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > MAX_LOCAL_SIZE) {
                o.inSampleSize *= 2;
            }
            o.inJustDecodeBounds = false;
            Bitmap bitmap = decode(cr, uri, o);
            if (bitmap != null) {
                setPicture(bitmap);
                return;
            }
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        setErrorImage();
    }

    private static Bitmap decode(ContentResolver cr, Uri uri, BitmapFactory.Options o) throws IOException {
        InputStream in = cr.openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            in.close();
        }
    }

    /**
     * Shows the upload progress bar, reset to 0.
     */
    public void showProgressBar() {
        mProgressBar.setProgress(0);
        setDisplayedChild(1);
    }

    public void showNoImage() {
        reset();
        setNoImage();
    }

    public void showErrorImage() {
        reset();
        setErrorImage();
    }

    public void showDrawable(int resId) {
        reset();
        mShowingNoImage = false;
        mPicture.setImageResource(resId);
    }

    /** Stops any download and shows child 0. */
    private void reset() {
        if (mDownloader != null) {
            mDownloader.cancel(true);
            mDownloader = null;
        }
        mSpinnerFrame.setVisibility(GONE);
        mUrl = null;
        setDisplayedChild(0);
    }

    private void setNoImage() {
        mShowingNoImage = true;
        if (mNoImageRes != 0) {
            mPicture.setImageResource(mNoImageRes);
        } else {
            // A plain grey disc when the app gives no picture of its own
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(NO_IMAGE_COLOR);
            mPicture.setImageDrawable(disc);
        }
    }

    private void setErrorImage() {
        mShowingNoImage = false;
        mPicture.setImageResource(android.R.drawable.ic_menu_report_image);
    }

    private void setPicture(Bitmap bitmap) {
        mShowingNoImage = false;
        mPicture.setImageBitmap(bitmap);
    }
}
