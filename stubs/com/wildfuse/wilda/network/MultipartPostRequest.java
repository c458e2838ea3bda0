// Stands in for the wilda library's MultipartPostRequest: a POST of string and file parts as multipart/form-data.
package com.wildfuse.wilda.network;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class MultipartPostRequest extends Request {

    private final CountingMultipartEntity mEntity;

    public MultipartPostRequest(String url) {
        this(url, null);
    }

    /**
     * @param listener told of the upload's start, progress, end or failure; may be null
     */
    public MultipartPostRequest(String url, CountingMultipartEntity.IProgressListener listener) {
        super(url);
        setMethod("POST");
        mEntity = new CountingMultipartEntity(listener);
    }

    /**
     * A null value adds no part.
     */
    public void addPostEntity(String name, String value) {
        if (value != null) {
            mEntity.addPart(name, value);
        }
    }

    public void addPostEntity(String name, File file) {
        if (file != null) {
            mEntity.addPart(name, file);
        }
    }

    @Override
    void writeBody(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", mEntity.getContentType());
        connection.setFixedLengthStreamingMode(mEntity.getContentLength());
        OutputStream out = connection.getOutputStream();
        try {
            mEntity.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    void onComplete(boolean success) {
        mEntity.notifyComplete(success);
    }
}
