package com.welrelia.onatoucha.deepsleeplight;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.Product;
import com.welrelia.onatoucha.deepsleep.model.ProductModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection to the store's in-app billing service (API version 3). Once bound, it reports to the
 * product model whether purchases are supported, the products' prices and the products owned.
 */
public final class InappConnection implements ServiceConnection {

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int RESULT_OK = 0;
    // ProductsControls.handleActivityResult waits for this request code
    static final int REQUEST_CODE_PURCHASE = 1001;

    private final Activity activity;
    private IInAppBillingService service;

    public InappConnection(Activity activity) {
        this.activity = activity;
    }

    public void connect() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Throws IllegalArgumentException when the service was never bound.
     */
    public void dispose() {
        service = null;
        activity.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        Log.v("IAC", "billing service connected");
        // the store may answer slowly, so it is asked off the UI thread
        new Thread() {
            @Override
            public void run() {
                updateProductModel();
            }
        }.start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    private void updateProductModel() {
        final IInAppBillingService s = service;
        final ProductModel model = ModelFactory.getProductModel();
        if (s == null) {
            return;
        }
        try {
            boolean supported = s.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP) == RESULT_OK;
            model.setPurchaseSupported(supported);
            if (!supported) {
                Log.d("IAC", "billing not supported");
                return;
            }

            updateDetails(s, model);
            model.setProductsBought(queryPurchases(s, "INAPP_PURCHASE_ITEM_LIST"));
        } catch (RemoteException e) {
            Log.e("IAC", "billing service", e);
        } catch (JSONException e) {
            Log.e("IAC", "billing service answer", e);
        }
    }

    private void updateDetails(IInAppBillingService s, ProductModel model) throws RemoteException, JSONException {
        final List<Product> products = new ArrayList<Product>(model.getList());
        ArrayList<String> skus = new ArrayList<String>();
        for (Product p : products) {
            skus.add(p.getProductId());
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skus);

        Bundle details = s.getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (details.getInt("RESPONSE_CODE") != RESULT_OK || detailsList == null) {
            Log.d("IAC", "no product details: " + details.getInt("RESPONSE_CODE"));
            return;
        }
        for (String json : detailsList) {
            JSONObject o = new JSONObject(json);
            String productId = o.getString("productId");
            for (Product p : products) {
                if (p.getProductId().equals(productId)) {
                    p.setPrice(o.getString("price"));
                    p.setAvailableInStore(true);
                    break;
                }
            }
        }
    }

    /**
     * @return the entries under the given key of every page of owned in-app items
     */
    private ArrayList<String> queryPurchases(IInAppBillingService s, String key) throws RemoteException {
        ArrayList<String> result = new ArrayList<String>();
        String continuationToken = null;
        do {
            Bundle owned = s.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            if (owned.getInt("RESPONSE_CODE") != RESULT_OK) {
                Log.d("IAC", "getPurchases: " + owned.getInt("RESPONSE_CODE"));
                break;
            }
            ArrayList<String> items = owned.getStringArrayList(key);
            if (items != null) {
                result.addAll(items);
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);
        return result;
    }

    /**
     * Starts the store's purchase screen; its result comes to the activity with REQUEST_CODE_PURCHASE.
     *
     * @return false if the service is missing or refuses the purchase
     */
    public boolean startPurchaseIntent(String productId) {
        final IInAppBillingService s = service;
        if (s == null) {
            return false;
        }
        boolean started = false;
        try {
            Bundle buyIntentBundle = s.getBuyIntent(API_VERSION, activity.getPackageName(), productId, ITEM_TYPE_INAPP, "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (buyIntentBundle.getInt("RESPONSE_CODE") == RESULT_OK && pendingIntent != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
                started = true;
            } else {
                Log.d("IAC", "buy intent refused: " + buyIntentBundle.getInt("RESPONSE_CODE"));
            }
        } catch (RemoteException e) {
            Log.e("IAC", "getBuyIntent", e);
        } catch (IntentSender.SendIntentException e) {
            Log.e("IAC", "startIntentSenderForResult", e);
        }
        return started;
    }

    /**
     * @return the purchase tokens of the owned in-app items
     */
    public ArrayList<String> getPurchases() throws RemoteException, JSONException {
        ArrayList<String> tokens = new ArrayList<String>();
        final IInAppBillingService s = service;
        if (s != null) {
            for (String purchaseData : queryPurchases(s, "INAPP_PURCHASE_DATA_LIST")) {
                tokens.add(new JSONObject(purchaseData).getString("purchaseToken"));
            }
        }
        return tokens;
    }

    public void consume(List<String> purchaseTokens) throws RemoteException {
        final IInAppBillingService s = service;
        if (s == null) {
            return;
        }
        for (String token : purchaseTokens) {
            int response = s.consumePurchase(API_VERSION, activity.getPackageName(), token);
            Log.v("IAC", "consumed " + token + ": " + response);
        }
    }
}
