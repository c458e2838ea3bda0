package us.elririo.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;
import java.util.LinkedList;

/**
 * Sends billing requests to the store's billing service, which it binds on first use. When no
 * store service answers the bind, billing is unsupported: every request fails at once, is
 * reported so to BillingResponseHandler, and no purchase is made.
 */
public class BillingService extends Service implements ServiceConnection {

    private static final String TAG = "AlertUsBillingService";

    private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";
    private static final String SERVICE_DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
    private static final int API_VERSION = 2;

    private Context mContext;
    private IBinder mService;
    /** Requests waiting for the bind to complete. */
    private final LinkedList<BillingRequest> mPending = new LinkedList<BillingRequest>();

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns false when the request could not be sent; the answer otherwise arrives through
     * BillingResponseHandler.checkBillingSupportedResponse.
     */
    public boolean checkBillingSupported(String itemType) {
        return new CheckBillingSupported(itemType).runRequest();
    }

    /**
     * Returns false when the request could not be sent. The store then shows its buy page through
     * BillingResponseHandler.buyPageIntentResponse.
     */
    public boolean requestPurchase(String productId, String itemType, String developerPayload) {
        return new RequestPurchase(productId, itemType, developerPayload).runRequest();
    }

    private boolean bind() {
        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(STORE_PACKAGE);
        // Nothing to bind when no installed service answers the action.
        if (mContext.getPackageManager().resolveService(intent, 0) == null) {
            return false;
        }
        try {
            return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, e);
            return false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = service;
        while (!mPending.isEmpty()) {
            BillingRequest request = mPending.removeFirst();
            if (mService == null || !request.send()) {
                request.onUnavailable();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    /**
     * One call of the store's sendBillingRequest(Bundle): a request Bundle in, a response Bundle
     * out.
     */
    private Bundle sendBillingRequest(Bundle request) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            data.writeInt(1);
            request.writeToParcel(data, 0);
            mService.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    abstract class BillingRequest {
        private final String mMethod;
        protected final String mItemType;

        BillingRequest(String method, String itemType) {
            mMethod = method;
            mItemType = itemType;
        }

        /**
         * Sends now when bound, otherwise binds and sends once connected. False when neither is
         * possible.
         */
        boolean runRequest() {
            if (mService != null && send()) {
                return true;
            }
            if (mService == null && bind()) {
                mPending.add(this);
                return true;
            }
            onUnavailable();
            return false;
        }

        boolean send() {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", mMethod);
            request.putInt("API_VERSION", API_VERSION);
            request.putString("PACKAGE_NAME", mContext.getPackageName());
            if (mItemType != null) {
                request.putString("ITEM_TYPE", mItemType);
            }
            addParams(request);
            try {
                onResponse(sendBillingRequest(request));
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, e);
                mService = null;
                return false;
            }
        }

        protected void addParams(Bundle request) {
        }

        protected BillingConstants.ResponseCode getResponseCode(Bundle response) {
            return BillingConstants.ResponseCode.valueOf(
                    response.getInt("RESPONSE_CODE", BillingConstants.ResponseCode.RESULT_ERROR.ordinal()));
        }

        protected abstract void onResponse(Bundle response);

        /** Called when the store's service cannot be reached. */
        protected abstract void onUnavailable();
    }

    class CheckBillingSupported extends BillingRequest {

        CheckBillingSupported(String itemType) {
            super("CHECK_BILLING_SUPPORTED", itemType);
        }

        @Override
        protected void onResponse(Bundle response) {
            BillingResponseHandler.checkBillingSupportedResponse(
                    getResponseCode(response) == BillingConstants.ResponseCode.RESULT_OK, mItemType);
        }

        @Override
        protected void onUnavailable() {
            BillingResponseHandler.checkBillingSupportedResponse(false, mItemType);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String itemType, String developerPayload) {
            super("REQUEST_PURCHASE", itemType);
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        protected void addParams(Bundle request) {
            request.putString("ITEM_ID", mProductId);
            if (mDeveloperPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
            }
        }

        @Override
        protected void onResponse(Bundle response) {
            BillingConstants.ResponseCode code = getResponseCode(response);
            PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
            if (code == BillingConstants.ResponseCode.RESULT_OK && buyPage != null) {
                try {
                    BillingResponseHandler.buyPageIntentResponse(buyPage, new Intent());
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
            BillingResponseHandler.responseCodeReceived(mContext, this, code);
        }

        @Override
        protected void onUnavailable() {
            BillingResponseHandler.responseCodeReceived(mContext, this,
                    BillingConstants.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }
    }

    /**
     * Asks the store to send again the purchases already made (answered, as purchases are, by the
     * store's notifications).
     */
    public class RestoreTransactions extends BillingRequest {

        RestoreTransactions() {
            super("RESTORE_TRANSACTIONS", null);
        }

        @Override
        protected void addParams(Bundle request) {
            request.putLong("NONCE", new SecureRandom().nextLong());
        }

        @Override
        protected void onResponse(Bundle response) {
            BillingResponseHandler.responseCodeReceived(mContext, this, getResponseCode(response));
        }

        @Override
        protected void onUnavailable() {
            BillingResponseHandler.responseCodeReceived(mContext, this,
                    BillingConstants.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }
    }
}
