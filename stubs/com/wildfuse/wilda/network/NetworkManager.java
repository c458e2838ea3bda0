// Stands in for the wilda library's NetworkManager: runs a Request over HttpURLConnection (which honours the JVM's proxy settings).
package com.wildfuse.wilda.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetworkManager {

    private static final int TIMEOUT = 30000;

    /**
     * @throws RequestException carrying the HTTP status and error body for a non-2xx answer, or
     *                          status 600 when the request could not be made
     */
    public static Response execute(Request r) throws RequestException {
        HttpURLConnection c = null;
        boolean success = false;
        try {
            c = (HttpURLConnection) new URL(r.getUrl()).openConnection();
            c.setConnectTimeout(TIMEOUT);
            c.setReadTimeout(TIMEOUT);
            c.setUseCaches(false);
            c.setRequestMethod(r.getMethod());
            for (Map.Entry<String, String> h : r.getHeaders().entrySet()) {
                c.setRequestProperty(h.getKey(), h.getValue());
            }
            r.writeBody(c);

            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                InputStream err = c.getErrorStream();
                throw new RequestException(code, err == null ? null : readText(err));
            }
            Response response = new Response(readText(c.getInputStream()));
            success = true;
            return r.isCachedRequest() ? new CachedResponse(r.getCache(), response) : response;
        } catch (IOException e) {
            throw new RequestException(600, e);
        } finally {
            r.onComplete(success);
            if (c != null) {
                c.disconnect();
            }
        }
    }

    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
