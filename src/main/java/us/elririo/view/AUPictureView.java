/*
 * Extends a picture view so it can show either a member's Picture or a static map image of a
 * location, and report upload progress. showPicture registers this view with the new Picture after
 * dropping the previous registration, and detaching from the window drops it again. A map request
 * needs the view's size, so showMap loads at once only when the view already has a width. Each
 * layout pass reloads the map for the stored location. Upload callbacks switch the displayed child
 * to child 1 and back to child 0.
 */
package us.elririo.view;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.wildfuse.wilda.network.CountingMultipartEntity;
import com.wildfuse.wilda.picture.PictureView;

import us.elririo.R;
import us.elririo.model.Picture;
import us.elririo.system.API;
import us.elririo.system.Preferences;

public class AUPictureView extends PictureView
        implements CountingMultipartEntity.IProgressListener {
    private static final String TAG = "AlertUsPictureView";
    private static final int MAP_ZOOM_LEVEL = 16;

    private Picture mPic;
    private Location mLocation;
    
    public AUPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // No loading spinner while signup is in progress
        if (!Preferences.readBoolean(context, Preferences.ISSIGNUPSTARTED) ) {
            mSpinner.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner_medium));
        } else {
            mSpinner.setVisibility(View.GONE);
        }
        
    }

    public void showPicture(Picture pic) {
        // Unregister from the previous picture first, so that this view stays registered with only
        // one Picture at a time.
        if (mPic != null)
            mPic.removePictureView(this);

        mPic = pic;
        mPic.addPictureView(this);
    }
    
    public void showMap(Location loc) {
        mLocation = loc;
        // With zero width the map URL would carry no usable size, so loading waits for onLayout,
        // which reloads the map once the size is known.
        if(getWidth() > 0)
            loadMapPicture();
    }
    
    private void loadMapPicture() {
        if (mLocation != null)
            loadUrl(API.getStaticMapURL(mLocation.getLatitude(),
                    mLocation.getLongitude(),
                    getWidth(),
                    getHeight(),
                    MAP_ZOOM_LEVEL));
        else
            loadUrl(null);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mLocation != null)
            loadMapPicture();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Clean up after ourself
        if (mPic != null)
            mPic.removePictureView(this);
    }

    @Override
    public void transferred(long num, float percent) {
        Log.d(TAG, String.format("Picture upload transferred: %f", percent));
        // The percent is truncated to an int for the progress bar, so 42.7 shows as 42.
        mProgressBar.setProgress((int) percent);
    }
    
    @Override
    public void onStartUpload() {
        Log.d(TAG, "onStartUpload");
        // Switch to child 1 and reset the bar to zero so that a previous upload's progress does
        // not show.
        setDisplayedChild(1);
        transferred(0,0);
    }
    @Override
    public void onFinishUpload() {
        Log.d(TAG, "onFinishUpload");
        setDisplayedChild(0);
    }

    @Override
    public Activity getActivity() {
        // The cast holds only when the view was inflated with an Activity as its context; any
        // other context throws ClassCastException.
        return (Activity)getContext();
    }

    @Override
    public void onFailure() {
        Log.d(TAG, "onFailure");
        showErrorImage();
    }

    public Picture getPicture() {
        return mPic;
    }
}
