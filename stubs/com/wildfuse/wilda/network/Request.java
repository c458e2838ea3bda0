// Stands in for the wilda library's Request: URL, headers, URL parameters and method (GET by default) of an HTTP request.
package com.wildfuse.wilda.network;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

    private final String mUrl;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private final Map<String, String> mUrlParams = new LinkedHashMap<String, String>();
    private String mMethod = "GET";
    private File mCacheDir;

    public Request(String url) {
        mUrl = url;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public void addUrlParam(String name, String value) {
        mUrlParams.put(name, value);
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    /**
     * Keeps the response of this request in the app's cache dir; later requests for the same URL
     * can be answered from there.
     */
    public void createCachedRequest(Context context) {
        mCacheDir = new File(context.getCacheDir(), "wilda-requests");
    }

    public boolean isCachedRequest() {
        return mCacheDir != null;
    }

    public RequestCache getCache() {
        return mCacheDir == null ? null : new RequestCache(mCacheDir, getUrl());
    }

    String getMethod() {
        return mMethod;
    }

    Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * The URL with the URL parameters appended as a query string.
     */
    String getUrl() {
        if (mUrlParams.isEmpty()) {
            return mUrl;
        }
        StringBuilder sb = new StringBuilder(mUrl);
        char sep = mUrl.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> p : mUrlParams.entrySet()) {
                sb.append(sep).append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=');
                if (p.getValue() != null) {
                    sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
                }
                sep = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * Sends the request body, if any; called once the headers are set.
     */
    void writeBody(HttpURLConnection connection) throws IOException {
    }

    /**
     * Told whether the request got a successful response.
     */
    void onComplete(boolean success) {
    }
}
