// Stands in for the wilda library's CountingMultipartEntity: a multipart/form-data body that reports upload progress.
package com.wildfuse.wilda.network;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CountingMultipartEntity {

    public interface IProgressListener {
        /**
         * When not null, the callbacks are posted to this activity's UI thread; otherwise they
         * run on the uploading thread.
         */
        Activity getActivity();

        void onStartUpload();

        void transferred(long num, float percent);

        void onFinishUpload();

        void onFailure();
    }

    private static final String CRLF = "\r\n";

    private final String mBoundary = "----wilda" + UUID.randomUUID().toString().replace("-", "");
    private final IProgressListener mListener;
    /** Each part: its header bytes, then either a File or the value bytes. */
    private final List<Object[]> mParts = new ArrayList<Object[]>();

    CountingMultipartEntity(IProgressListener listener) {
        mListener = listener;
    }

    void addPart(String name, String value) {
        mParts.add(new Object[]{header(name, null, "text/plain; charset=UTF-8"), utf8(value)});
    }

    void addPart(String name, File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        mParts.add(new Object[]{header(name, file.getName(), type == null ? "application/octet-stream" : type), file});
    }

    String getContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    long getContentLength() {
        long length = utf8(closing()).length;
        for (Object[] part : mParts) {
            length += ((byte[]) part[0]).length + CRLF.length()
                    + (part[1] instanceof File ? ((File) part[1]).length() : ((byte[]) part[1]).length);
        }
        return length;
    }

    void writeTo(OutputStream out) throws IOException {
        final long total = getContentLength();
        long written = 0;
        byte[] buffer = new byte[8192];
        notifyStart();
        for (Object[] part : mParts) {
            written = write(out, (byte[]) part[0], written, total);
            if (part[1] instanceof File) {
                InputStream in = new FileInputStream((File) part[1]);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        written += n;
                        notifyTransferred(written, total);
                    }
                } finally {
                    in.close();
                }
            } else {
                written = write(out, (byte[]) part[1], written, total);
            }
            written = write(out, utf8(CRLF), written, total);
        }
        write(out, utf8(closing()), written, total);
        out.flush();
    }

    private long write(OutputStream out, byte[] bytes, long written, long total) throws IOException {
        out.write(bytes);
        written += bytes.length;
        notifyTransferred(written, total);
        return written;
    }

    private byte[] header(String name, String fileName, String type) {
        return utf8("--" + mBoundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"") + CRLF
                + "Content-Type: " + type + CRLF + CRLF);
    }

    private String closing() {
        return "--" + mBoundary + "--" + CRLF;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void notifyStart() {
        post(new Runnable() {
            public void run() {
                mListener.onStartUpload();
            }
        });
    }

    private void notifyTransferred(final long num, final long total) {
        post(new Runnable() {
            public void run() {
                mListener.transferred(num, total == 0 ? 100f : 100f * num / total);
            }
        });
    }

    void notifyComplete(final boolean success) {
        post(new Runnable() {
            public void run() {
                if (success) {
                    mListener.onFinishUpload();
                } else {
                    mListener.onFailure();
                }
            }
        });
    }

    private void post(Runnable r) {
        if (mListener == null) {
            return;
        }
        Activity activity = mListener.getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        } else {
            r.run();
        }
    }
}
