/*
 * Stand-in for the store's in-app billing service, answering unpaid: billing is supported, every
 * product asked for gets details with a price, nothing is owned and every buy request is refused
 * (response code ERROR, no intent). Only a test's own recordPurchase call records a purchase,
 * which getPurchases then lists and consumePurchase removes. Bind it for the billing intent, e.g.
 * with Robolectric's ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class BillingStandIn extends IInAppBillingService.Stub {
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String PRICE = "$0.99";

    /**
     * purchase token -> purchase data (JSON)
     */
    private final LinkedHashMap<String, String> purchases = new LinkedHashMap<String, String>();
    private int purchaseCount;

    /**
     * Test hook: records a purchase of productId, as if the user had paid.
     *
     * @return the purchase data JSON (productId, purchaseToken), as the store's buy screen
     *         returns it under INAPP_PURCHASE_DATA
     */
    public synchronized String recordPurchase(String productId) {
        purchaseCount++;
        final String token = "standin-token-" + purchaseCount;
        final JSONObject o = new JSONObject();
        try {
            o.put("productId", productId);
            o.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String data = o.toString();
        purchases.put(token, data);
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        final ArrayList<String> details = new ArrayList<String>();
        final ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                // Each detail holds only productId and price, and the type argument is ignored;
                // the store's details also carry type, title and description, as the interface
                // documents.
                final JSONObject o = new JSONObject();
                try {
                    o.put("productId", sku);
                    o.put("price", PRICE);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                details.add(o.toString());
            }
        }
        final Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        final Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", isOwned(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                : BILLING_RESPONSE_RESULT_ERROR);
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        final ArrayList<String> items = new ArrayList<String>();
        final ArrayList<String> data = new ArrayList<String>();
        for (String d : purchases.values()) {
            items.add(productIdOf(d));
            data.add(d);
        }
        // The bundle has no INAPP_DATA_SIGNATURE_LIST, though the store returns a signature for
        // each purchase data, and it has no continuation token; the type argument is ignored, so
        // every purchase is listed whatever type is asked for.
        final Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK
                : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    private boolean isOwned(String sku) {
        for (String d : purchases.values()) {
            if (sku.equals(productIdOf(d))) {
                return true;
            }
        }
        return false;
    }

    private static String productIdOf(String purchaseData) {
        try {
            return new JSONObject(purchaseData).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
