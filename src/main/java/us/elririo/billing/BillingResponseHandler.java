/*
 * Forwards billing callbacks to the app. The billing-supported check, purchase state changes and
 * the response codes for purchase and restore requests take no action here. A buy-page intent is
 * passed on to SubscriptionActivity.showBuyPage. The class keeps no state and all of its methods
 * are static.
 */
package us.elririo.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import us.elririo.activity.SubscriptionActivity;

public class BillingResponseHandler {

    private static final String TAG = "AlertUsBillingResponseHandler";

    public static void checkBillingSupportedResponse(boolean supported, String type){
    }

    public static void purchaseResponse(Context context, BillingConstants.PurchaseState purchaseState,
            String productId, String orderId, long purchaseTime, String developerPayload) {
    }

    public static void responseCodeReceived(Context context, BillingService.RequestPurchase request, BillingConstants.ResponseCode responseCode) {
    }

    public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request, BillingConstants.ResponseCode responseCode) {
    }

    /**
     * Any exception from SubscriptionActivity.showBuyPage reaches the caller, because the throws
     * clause passes it on unhandled.
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) throws Exception {
        SubscriptionActivity.showBuyPage(pendingIntent, intent);
    }
}
