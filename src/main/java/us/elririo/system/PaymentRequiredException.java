/*
 * Subclass of RequestException built from an HTTP code and another RequestException, whose
 * response body it reports through its cause.
 */
package us.elririo.system;

import com.wildfuse.wilda.network.RequestException;

public class PaymentRequiredException extends RequestException {

    private static final long serialVersionUID = 6908501170647760203L;
    private static final String TAG = "AlertUsPaymentRequiredException";

    public PaymentRequiredException(int httpCode, RequestException ex) {
        super(httpCode, ex);
    }

    @Override
    public String getResponseBody() {
        // Fails with ClassCastException if the cause is not a RequestException.
        return ((RequestException)getCause()).getResponseBody();
    }

}
