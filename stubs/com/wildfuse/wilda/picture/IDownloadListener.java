// Stands in for the wilda library's IDownloadListener: told when a PictureView's download starts, fails or finishes.
package com.wildfuse.wilda.picture;

import android.graphics.Bitmap;

public interface IDownloadListener {
    void onStart(PictureDownloader downloader);

    void onFailure(PictureDownloader downloader);

    void onFinish(PictureDownloader downloader, Bitmap bitmap);
}
