package us.elririo.billing;

import android.content.Context;

/**
 * Stand-in for the connection to the store's billing service, which is not rebuilt here: no store
 * answers, so billing is unsupported, every request fails at once and nothing is bought. The
 * family stays unpaid.
 */
public class BillingService {

    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * False: the request could not be sent, since no store service answers.
     */
    public boolean checkBillingSupported(String itemType) {
        return false;
    }

    /**
     * False: the request could not be sent, since no store service answers.
     */
    public boolean requestPurchase(String productId, String itemType, String developerPayload) {
        return false;
    }

    /** A purchase request to the store. */
    public class RequestPurchase {
    }

    /** A request to the store to send again the purchases already made. */
    public class RestoreTransactions {
    }
}
