// Stand-in for Google Play Billing (not rebuilt here); see README.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers on the main thread, as Play does. The connection answers OK and every product asked for
 * has details. A purchase flow ends unpaid (USER_CANCELED, no purchase) unless a test has called
 * setNextFlowPaid(true); a paid flow makes one PURCHASED purchase, which this device owns until its
 * token is consumed.
 */
public class BillingClient {
    private static final String TAG = "BillingClient";
    /**
     * This static map is shared by every client in the process and outlives endConnection and new
     * clients, while Play ties ownership to the signed-in Google account.
     */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean nextFlowPaid;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(String packageName, PurchasesUpdatedListener listener) {
        this.packageName = packageName;
        this.listener = listener;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Called by a test alone: the next purchase flow is paid. */
    public static synchronized void setNextFlowPaid(boolean paid) {
        nextFlowPaid = paid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context.getPackageName());
    }

    public static class Builder {
        private final String packageName;
        private PurchasesUpdatedListener listener;

        private Builder(String packageName) {
            this.packageName = packageName;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(packageName, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            Log.i(TAG, "connected");
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        Log.i(TAG, "connection ended");
    }

    /**
     * The params, including their product type, are ignored: every owned purchase is returned,
     * whereas Play filters by type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        mainHandler.post(() -> {
            List<Purchase> purchases;
            synchronized (BillingClient.class) {
                purchases = new ArrayList<>(owned.values());
            }
            responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /**
     * Play shows its purchase screen and gives an error when the client is not connected; this
     * stub does neither and reads only the first product in the params.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final boolean paid;
        synchronized (BillingClient.class) {
            paid = nextFlowPaid;
            nextFlowPaid = false;
        }
        if (!paid) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        final Purchase purchase = newPurchase(params.productDetailsParamsList.get(0).productDetails.productId, params.obfuscatedAccountId);
        synchronized (BillingClient.class) {
            owned.put(purchase.getPurchaseToken(), purchase);
        }
        mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        mainHandler.post(() -> {
            Purchase consumed;
            synchronized (BillingClient.class) {
                consumed = owned.remove(params.purchaseToken);
            }
            int code = consumed != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            responseListener.onConsumeResponse(result(code), params.purchaseToken);
        });
    }

    private Purchase newPurchase(String productId, String accountId) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", accountId)
                    .put("quantity", 1);
            String text = json.toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // The signature is Base64 of a SHA-256 digest of the JSON, not Google's RSA signature,
            // so a check against the app's Play public key cannot pass.
            return new Purchase(text, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }
}
