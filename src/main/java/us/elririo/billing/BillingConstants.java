package us.elririo.billing;

/**
 * Product ids of the subscriptions and the codes the store's billing service answers with.
 */
public class BillingConstants {

    /** Subscription product ids, as registered on the store. */
    public static final String ALERT_US_MONTHLY = "us.elririo.subscription.monthly";
    public static final String ALERT_US_YEARLY = "us.elririo.subscription.yearly";

    /**
     * State of a purchase as the store reports it, in the store's numbering.
     */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED, EXPIRED
    }

    /**
     * Answer to a billing request, in the store's numbering (ordinal = code).
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR
    }
}
