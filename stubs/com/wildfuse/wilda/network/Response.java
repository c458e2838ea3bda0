// Stands in for the wilda library's Response: the body of a successful HTTP response.
package com.wildfuse.wilda.network;

public class Response {

    private final String mBody;

    Response(String body) {
        mBody = body;
    }

    public String getBody() throws RequestException {
        return mBody;
    }
}
