// Stands in for the wilda library's request cache: response bodies kept in files of the app's cache dir, keyed by URL.
package com.wildfuse.wilda.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RequestCache {

    private final File mFile;

    RequestCache(File dir, String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            mFile = new File(dir, String.format("%040x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isDataCached() {
        return mFile.isFile();
    }

    String read() throws IOException {
        return NetworkManager.readText(new FileInputStream(mFile));
    }

    void store(String body) throws IOException {
        mFile.getParentFile().mkdirs();
        File tmp = new File(mFile.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(body.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(mFile)) {
            throw new IOException("Cannot write " + mFile);
        }
    }
}
