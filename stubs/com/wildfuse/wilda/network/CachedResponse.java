// Stands in for the wilda library's CachedResponse: a response body kept in (or read from) the request cache.
package com.wildfuse.wilda.network;

import android.util.Log;

import java.io.IOException;

public class CachedResponse extends Response {

    private static final String TAG = "WildaCachedResponse";

    private final RequestCache mCache;

    /**
     * With a fresh network response its body is stored in the cache; with null the body is read
     * from the cache.
     */
    public CachedResponse(RequestCache cache, Response fresh) throws RequestException {
        super(fresh == null ? null : fresh.getBody());
        mCache = cache;
        if (fresh != null) {
            try {
                cache.store(fresh.getBody());
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public String getBody() throws RequestException {
        String body = super.getBody();
        if (body != null) {
            return body;
        }
        try {
            return mCache.read();
        } catch (IOException e) {
            throw new RequestException(600, e);
        }
    }
}
