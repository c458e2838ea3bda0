package us.elririo.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.wildfuse.wilda.network.CountingMultipartEntity;
import com.wildfuse.wilda.network.RequestException;

import us.elririo.AlertUs;
import us.elririo.model.Picture;
import us.elririo.system.API;

/**
 * Uploads a member's new picture (registered in AlertUs.gPicturesForUpload) in the background;
 * the Picture hears the progress and the result.
 */
public class PictureUploader extends Service {

    private static final String TAG = "AlertUsPictureUploader";
    public static final String EXTRA_PICTURE = "us.elririo.EXTRA_PICTURE";
    public static final String EXTRA_MEMBER_ID = "us.elririo.EXTRA_MEMBER_ID";

    public interface PictureUploadListener extends CountingMultipartEntity.IProgressListener {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Picture picture = intent == null ? null : AlertUs.gPicturesForUpload.get(intent.getStringExtra(EXTRA_PICTURE));
        final String memberId = intent == null ? null : intent.getStringExtra(EXTRA_MEMBER_ID);
        if (picture == null || memberId == null) {
            Log.w(TAG, "Nothing to upload");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                UploadListener listener = new UploadListener(picture);
                try {
                    API.uploadMemberPicture((AlertUs) getApplication(), memberId, picture, listener);
                } catch (RequestException e) {
                    Log.w(TAG, e);
                    listener.onFailure();
                } finally {
                    AlertUs.gPicturesForUpload.remove(picture.getId());
                    stopSelf(startId);
                }
            }
        }, TAG).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Passes the request's upload progress to the picture. The end reaches it once, also when the
     * request failed before it could report it.
     */
    private static class UploadListener implements PictureUploadListener {
        private final CountingMultipartEntity.IProgressListener mPicture;
        private boolean mEnded;

        UploadListener(CountingMultipartEntity.IProgressListener picture) {
            mPicture = picture;
        }

        @Override
        public Activity getActivity() {
            return mPicture.getActivity();
        }

        @Override
        public void onStartUpload() {
            mPicture.onStartUpload();
        }

        @Override
        public void transferred(long num, float percent) {
            mPicture.transferred(num, percent);
        }

        @Override
        public synchronized void onFinishUpload() {
            if (!mEnded) {
                mEnded = true;
                mPicture.onFinishUpload();
            }
        }

        @Override
        public synchronized void onFailure() {
            if (!mEnded) {
                mEnded = true;
                mPicture.onFailure();
            }
        }
    }
}
