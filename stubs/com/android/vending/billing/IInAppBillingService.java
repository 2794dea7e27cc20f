/*
 * Stand-in for the store's in-app billing service interface (version 3; an AIDL in the real
 * world), as a Java interface with only the methods the app calls. Stub works in-process only:
 * asInterface finds a local Stub through queryLocalInterface; there is no remote proxy.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * @return RESPONSE_CODE value; 0 if billing of that type is supported
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * @param skusBundle "ITEM_ID_LIST": the product ids
     * @return "RESPONSE_CODE" and "DETAILS_LIST": JSON strings {productId, type, price, title,
     *         description}
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /**
     * @return "RESPONSE_CODE" and, if 0, "BUY_INTENT": a PendingIntent
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * @return "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST" (JSON with
     *         productId and purchaseToken), "INAPP_DATA_SIGNATURE_LIST" and, if more follow,
     *         "INAPP_CONTINUATION_TOKEN"
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * @return RESPONSE_CODE value; 0 if the purchase was consumed
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /**
     * Stub does not override onTransact, so calls that arrive through the binder from another
     * process never reach these methods, unlike a Stub generated from AIDL.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the service of a local binder, null for null or any other binder
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
