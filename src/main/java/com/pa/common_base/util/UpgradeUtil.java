/*
 * Runs the pro upgrade through the Play Store billing service. start has to be called first: it
 * binds the service, and once connected the callback checks items already owned. startPurchase
 * needs that connection to launch the buy flow, and the host activity has to pass its activity
 * result to validate. Both paths feed purchase JSON into validatePurchase, which sets
 * MainActivity.mIsPaid, and kill unbinds and drops the service.
 */
package com.pa.common_base.util;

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
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.pa.common_base.MainActivity;
import com.pa.common_base.R;
import com.pa.common_base.model.PurchaseData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The pro upgrade through the Play Store's in-app billing service: binds to it, starts the
 * purchase, and validates what it reports as bought.
 */
public class UpgradeUtil {
    public static final String SKU_PRO = "pro_upgrade";
    public static final String SKU_PRO_DISCOUNTED = "pro_upgrade_discounted";
    /**
     * Request code for the buy flow; validate ignores results that carry any other code.
     */
    static final int PURCHASE_REQUEST = 1001;
    static final int PURCHASED = 0;

    /**
     * Null until the connection callback runs, and null again after a disconnect or kill, which is
     * why startPurchase checks it first.
     */
    public IInAppBillingService mService;
    private boolean mBound;
    /**
     * Set by start and read by the connection callback, which has no activity of its own.
     */
    private Activity mActivity;

    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            try {
                // Purchases made before
                Bundle owned = mService.getPurchases(3, mActivity.getPackageName(), "inapp", null);
                ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // Owned items are validated only when the call reports code 0 and a data list came
                // back.
                if (new IabResult(owned.getInt("RESPONSE_CODE"), "getPurchases").isSuccess() && purchases != null) {
                    for (String purchase : purchases) {
                        validatePurchase(purchase, mActivity);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public void start(Activity activity) {
        mActivity = activity;
        if (!mBound) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // bindService reports whether binding started; if it fails, mBound stays false and the
            // next start tries again.
            mBound = activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    public void startPurchase(boolean discounted, Activity activity) throws RemoteException, IntentSender.SendIntentException {
        // Binding completes asynchronously, so a purchase started right after start can arrive
        // before mService is set.
        if (mService == null) {
            Toast.makeText(activity, R.string.error_please_try_again_in_a_moment, Toast.LENGTH_LONG).show();
            return;
        }
        Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
                discounted ? SKU_PRO_DISCOUNTED : SKU_PRO, "inapp", "");
        IabResult result = new IabResult(buyIntentBundle.getInt("RESPONSE_CODE"), "getBuyIntent");
        if (result.isFailure()) {
            Toast.makeText(activity, activity.getString(R.string.purchase_failed, result.getMessage()), Toast.LENGTH_LONG).show();
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // The result reaches the activity's onActivityResult under PURCHASE_REQUEST, and from
        // there it has to be passed to validate.
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST, new Intent(), 0, 0, 0);
    }

    public void validate(int requestCode, int resultCode, Intent data, Activity activity) {
        // A missing RESPONSE_CODE extra defaults to 0 and counts as success, leaving the purchase
        // JSON to be checked on its own.
        if (requestCode == PURCHASE_REQUEST && resultCode == Activity.RESULT_OK && data != null
                && new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "purchase").isSuccess()) {
            validatePurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), activity);
        }
    }

    private void validatePurchase(String json, Activity activity) {
        if (json == null) {
            return;
        }
        PurchaseData purchase = new PurchaseData();
        try {
            JSONObject o = new JSONObject(json);
            purchase.productId = o.optString("productId");
            purchase.purchaseToken = o.optString("purchaseToken");
            purchase.developerPayload = o.optString("developerPayload");
            // A missing purchaseToken comes back from optString as an empty string and a missing
            // purchaseState as -1, so either one fails the check below.
            purchase.purchaseState = o.optInt("purchaseState", -1);
        } catch (JSONException e) {
            return;
        }
        // Only a bought pro or discounted pro item with a token unlocks; anything else returns
        // without a message.
        if (purchase.purchaseState == PURCHASED && !purchase.purchaseToken.isEmpty()
                && (SKU_PRO.equals(purchase.productId) || SKU_PRO_DISCOUNTED.equals(purchase.productId))) {
            MainActivity.mIsPaid = true;
            Toast.makeText(activity, R.string.upgrade_thanks, Toast.LENGTH_LONG).show();
        }
    }

    public void kill(Activity activity) {
        if (mBound) {
            // Unbinding only while bound avoids the exception unbindService throws for a
            // connection that is not registered.
            activity.unbindService(mServiceConn);
            mBound = false;
        }
        mService = null;
    }
}
