// Stands in for the wilda library's RequestException: an HTTP status (600 for local errors) and the response body.
package com.wildfuse.wilda.network;

public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mStatusCode;
    private final String mResponseBody;

    public RequestException(int statusCode, Throwable cause) {
        super("Request failed (" + statusCode + ")", cause);
        mStatusCode = statusCode;
        mResponseBody = null;
    }

    public RequestException(int statusCode, String responseBody) {
        super("Request failed (" + statusCode + ")");
        mStatusCode = statusCode;
        mResponseBody = responseBody;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * The error body the server sent, or null for a local error.
     */
    public String getResponseBody() {
        return mResponseBody;
    }
}
