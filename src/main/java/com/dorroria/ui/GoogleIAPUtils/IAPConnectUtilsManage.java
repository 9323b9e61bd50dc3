/*
 * Wraps the Google Play Billing client for one-time in-app products and passes purchase results to
 * a game server before consuming them. IAPConnectUtilsManage connects on construction and then
 * queries owned in-app purchases. Purchase launches, queries and consumption all go through
 * executeServiceRequest, which runs them at once when connected or after a fresh connection
 * succeeds. Every purchase result, from a launched flow or from a query, lands in
 * onPurchasesUpdated and is forwarded to a BillingUpdatesListener. InstancelIAPUtils is that
 * listener: it posts each PURCHASED purchase with its signature and hashed receipt to the server,
 * then asks the manager to consume its token.
 */
package com.dorroria.ui.GoogleIAPUtils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.dorroria.ui.HashEncode.DesHashUtils;
import com.dorroria.ui.IPAEvent.NetworkCallback;
import com.dorroria.ui.NetworkConfig.HttpRequestSettings;
import com.dorroria.ui.twutils.ShenyuUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/*
    谷歌支付结算库接入Utils
 */

public class IAPConnectUtilsManage  implements PurchasesUpdatedListener   {

    private final Activity mActivity;

    /**
     * Receives setup, purchase and consume results; set once in the constructor.
     */
    private final BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient;
    /**
     * Grows with each purchase handled in onPurchasesUpdated; nothing in this class reads it or
     * clears it.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * Purchase tokens already handed to consumeAsync; created on the first call, and no entry is
     * removed in this class.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * True only between an OK setup callback and a disconnect callback; executeServiceRequest uses
     * it to decide whether a request runs now or waits for a new connection.
     */
    private boolean mIsServiceConnected;
    /**
     * Starts at BILLING_MANAGER_NOT_INITIALIZED (-1) and then holds the latest setup response
     * code; nothing in this class reads it.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;




    public IAPConnectUtilsManage(Activity activity, final BillingUpdatesListener updatesListener) {
        ShenyuUtils.LogUIUtils.d("google play结算库statrt-up purchase3");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        // Registering this object as the listener routes every launchBillingFlow outcome to
        // onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        ShenyuUtils.LogUIUtils.d("google play结算库end-up");

        // The Runnable runs only if setup returns OK. It tells the listener that setup finished
        // and then queries owned purchases, so a purchase left unconsumed from an earlier session
        // is picked up again.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                ShenyuUtils.LogUIUtils.d("googleplay 结算库成功,查询支付");
                queryPurchases();
            }
        });

    }

    //查询支付逻辑
    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                // An empty result does nothing. A non-empty one takes the same
                                // onPurchasesUpdated path as a fresh purchase, with the query's
                                // BillingResult, so an owned but unconsumed product is handled
                                // again by the listener.
                                if (purchases.size() >= 1) {
                                    onPurchasesUpdated(billingResult, purchases);
                                }
                            }
                        }
                );
            }
        };

        // The query runs at once when connected, otherwise after a successful reconnection; it is
        // asynchronous either way, so the caller gets no result here.
        executeServiceRequest(queryToExecute);

    }

    /*
        谷歌支付启动连接
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        // executeOnSuccess runs only on an OK setup. On any other code it is dropped, so a request
        // that was waiting for this connection never runs and the listener is not told.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                ShenyuUtils.LogUIUtils.d("Setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored after executeOnSuccess has run, so that Runnable still sees the previous
                // code in this field.
                mBillingClientResponseCode = billingResult.getResponseCode();

            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; the next request through executeServiceRequest starts
                // a new connection.
                mIsServiceConnected = false;
            }
        });

    }


    //支付回调
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Handles both new purchase-flow results and query results. On OK with a non-empty list,
        // each purchase is recorded and the whole list goes to the listener once. USER_CANCELED
        // and all other codes are only logged, so the listener hears nothing about cancelled or
        // failed flows.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            //如果购买列表不为空，请迭代购买并处理它们
            if (purchases.size() >= 1) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                mBillingUpdatesListener.onPurchasesUpdated(purchases);
            } else {
                ShenyuUtils.LogUIUtils.d("error======支付回调的返回purchase is empty size ");
            }
        }
    // 处理用户取消支付的问题
     else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        ShenyuUtils.LogUIUtils.d( "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
    } else {
        ShenyuUtils.LogUIUtils.d("onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
    }
}

    // 支付增加到列表
    private void handlePurchase(Purchase purchase) {
        mPurchases.add(purchase);

    }

    /*
      用户购买商品出发购买流程
      @param sku  googlepay 后台的商品id
   */
    public void initiatePurchaseFlow(String sku, final String playLoad) {
        ShenyuUtils.LogUIUtils.d( "addd");
        // The SKU is first looked up as an in-app product, because launchBillingFlow needs
        // ProductDetails rather than an id; the lookup and the launch both happen inside this
        // Runnable, after a connection is available.
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                ImmutableList productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList)
                        .build();
                mBillingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                ShenyuUtils.LogUIUtils.d( "cuuuuuuaddsdu");
                                // 通过检查 productDetailsList 来处理没有返回产品信息的问题.
                                if (productDetailsList.size() >= 1 ) {
                                    // One billing flow is launched per returned product. The
                                    // outcome arrives in onPurchasesUpdated, not in the
                                    // result of launchBillingFlow.
                                    for (ProductDetails productDetails : productDetailsList) {
                                        ShenyuUtils.LogUIUtils.d( productDetails.toString());

                                        // 设置商品详情参数
                                        ImmutableList productDetailsParamsList =
                                                ImmutableList.of(
                                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                                .setProductDetails(productDetails)
                                                                .build()
                                                );

                                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                .setProductDetailsParamsList(productDetailsParamsList)
                                                .setObfuscatedAccountId(playLoad)
                                                .build();
                                        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                                    }
                                } else {
                                    // An empty detail list, for example for an unknown SKU or a
                                    // product not offered to this account, only shows this toast
                                    // and starts no flow.
                                    new ShenyuUtils.ToastMsgUtils().Text(mActivity,"Sorry, your current Google Play account does not support this");

                                }

                            }
                        }
                );

            };
        };
        executeServiceRequest(purchaseFlowRequest);

    }


    /**
     * The token is recorded before the request runs, so a second call for the same purchase
     * returns early even while the first is still pending. On the first call the set is created
     * and the contains check is skipped, since the set is empty then. Tokens stay recorded
     * whatever the response code, so later calls for that token are skipped for the life of this
     * object.
     */
    public void consumeAsync(Purchase purchase) {
        //同一个令牌只安排消耗一次

        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            ShenyuUtils.LogUIUtils.d( "Token was already scheduled to be consumed - skipping...");
            return;
        }

        mTokensToBeConsumed.add(purchase.getPurchaseToken());

        // 消耗商品
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String msg) {
                ShenyuUtils.LogUIUtils.d("onConsumeResponse code = %s  ,msg = %s ,purchaseToken = %s"+result.getResponseCode() + result.getDebugMessage() + msg);

                // 不管消耗是否成功都通知监听者
                // The listener is told the result whether or not consumption succeeded; msg
                // carries the purchase token.
                mBillingUpdatesListener.onConsumeFinished(result,msg);

            }


        };

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Reads mBillingClient when the Runnable runs, so this must happen before destroy
                // sets that field to null.
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);

    }


    /**
     * Every billing call in this class passes through here. When not connected, the Runnable goes
     * to startServiceConnection and runs only if that new setup returns OK. If setup fails, the
     * request is lost and the listener gets no callback.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    public void destroy() {//断开连接方法
        // Ends the connection only when the client reports ready; a client that never connected is
        // kept and is not set to null.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }


    /*
       我们的应用程序触发的交互的回调，由“BillingManager”监听。
       实现这个让我们的应用程序处理与Google Play Billing Library交互的结果。
     */
    public interface BillingUpdatesListener {
        /**
         * Called after a successful setup, before the first purchase query is issued.
         */
        void onBillingClientSetupFinished();

        /*
          调用此方法以通知购买已完成。
          不能保证成功(购买可能处于待定状态)
         */
        void onPurchasesUpdated(List<Purchase> purchases);

        /*
          调用此方法以通知耗材流程完成
         */
        void onConsumeFinished(BillingResult result, String purchaseToken);

    }

    /**
     * Entry point for the game. It builds the manager on construction and starts purchases with
     * payWithGP. For each PURCHASED purchase it reports the receipt to the server and then
     * consumes it. It also keeps the most recent purchase, with its order id, signature and JSON,
     * in fields.
     */
    public static class InstancelIAPUtils{
        private Context context;
        private Activity activity;
        private boolean iap_is_ok = false;
        private String transactionId = "";
        private String signture = "";
        private String originalJson = "";
        private String json_string;
        private Purchase mPurchase;
        private int payStyle;

        IAPConnectUtilsManage mBillingGoogleManager;

        public InstancelIAPUtils(Activity activity){
            this.context = activity;
            startConnectGP(activity);

        }

        public void startConnectGP(Activity activity){

            // Set before the manager is built and not set to false anywhere in this class, so
            // payWithGP's check passes for every constructed instance. A setup failure shows up
            // only as requests that never run.
            iap_is_ok = true;
            mBillingGoogleManager = new IAPConnectUtilsManage(activity, new IAPConnectUtilsManage.BillingUpdatesListener() {

                @Override
                public void onBillingClientSetupFinished() {
                }

                @Override
                public void onConsumeFinished(BillingResult result, String purchaseToken) {
                    ShenyuUtils.LogUIUtils.d("Consumption finished. Purchase token: %s, result: %s"+purchaseToken+result.getResponseCode());

                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        ShenyuUtils.LogUIUtils.d( "Consumption successful. Provisioning.");
                    }
                    else {
                        ShenyuUtils.LogUIUtils.d("Error while consuming: %1$s" +result.getResponseCode());
                    }
                     ShenyuUtils.LogUIUtils.d( "End consumption flow.");

                }

                // Fed by both launched flows and purchase queries. Each purchase overwrites the
                // stored order id, signature, JSON and mPurchase, so after a list only the last
                // one remains. Only PURCHASED purchases go to gpPayReceipt; pending ones stay
                // unconsumed here.
                @Override
                public void onPurchasesUpdated(List<Purchase> purchases) {
                    ShenyuUtils.LogUIUtils.d("update purchase size===="+purchases.size());
                    if(purchases.size() > 0){
                        for (Purchase purchase : purchases) {

                            ShenyuUtils.LogUIUtils.d("stats====="+purchase.getPurchaseState());
                            ShenyuUtils.LogUIUtils.d("id===="+purchase.getOriginalJson());

                            ShenyuUtils.LogUIUtils.i( "谷歌支付结果: "+purchase);
                            payStyle = 1;
                            if(purchase != null){
                                mPurchase = purchase; //记录pushase 方便支付
                                transactionId = purchase.getOrderId();
                                signture = purchase.getSignature();
                                originalJson = purchase.getOriginalJson();

                                //验证谷歌支付回调
                                int purchaseState = purchase.getPurchaseState();
                                ShenyuUtils.LogUIUtils.i("支付成功  purchaseState="+purchaseState);
                                if (Purchase.PurchaseState.PURCHASED == purchaseState) {
                                    ShenyuUtils.LogUIUtils.e( "谷歌支付成功结果: "+purchase);
                                    //处理下发商品
                                    gpPayReceipt(purchase);
                                } else {
                                    ShenyuUtils.LogUIUtils.i("其他情况");
                                }
                            }
                        }
                    }
                }

            });

        }

        public void payWithGP(Activity activity, String cpOrderId,String sku) {
            //每次支付时候，查询当前支付情况。过期时，google play支付插件不会自动处理过期商品，需要主动发起消费处理。
            ShenyuUtils.LogUIUtils.e("google==BEGIN");

            // Both this query and the purchase flow below are asynchronous; neither waits for the
            // other to finish.
            mBillingGoogleManager.queryPurchases();

            // The activity argument is stored and used only for the package-name log; the billing
            // flow itself launches on the activity given to the constructor.
            this.activity = activity;
            this.json_string = cpOrderId;
            ShenyuUtils.LogUIUtils.d("json_string=="+this.json_string);

            ShenyuUtils.LogUIUtils.e( "packname="+ activity.getPackageName() );
                    if(iap_is_ok) {

                        mBillingGoogleManager.initiatePurchaseFlow(sku,cpOrderId);
                    } else {
                        ShenyuUtils.LogUIUtils.e("google初始化失败");
                    }

            }



        //处理谷歌支付回调数据
        private void gpPayReceipt(Purchase purchase){
            //当前purchase为空表示可能谷歌支付回调不成功。
            if (purchase == null ) {
                ShenyuUtils.LogUIUtils.i("，purchase为空 ");
            } else {
                // The check rejects the exact text "Purchase. Json: " (16 characters) and any text
                // of 30 characters or fewer, for example that prefix followed by a JSON body of up
                // to 14 characters.
                String purchaseStr = purchase.toString();
                //考虑是否有可解析值。
                if ( "Purchase. Json: ".equals(purchaseStr) || purchaseStr.length() <= 30 ) {
                    ShenyuUtils.LogUIUtils.d( "Purchase. Json:  is empty,parse not value ");
                    return;
                }
                String paySign = purchase.getSignature();
                String receive_data = purchase.getOriginalJson();

                // Both the signature and the original JSON are required; the server gets the raw
                // signature but only the hashed JSON.
                if (paySign == null) {
                    ShenyuUtils.LogUIUtils.d("purchase Sign is empty");
                    return ;
                }

                if (receive_data == null) {
                    ShenyuUtils.LogUIUtils.d("purchase json is empty");
                    return ;
                }

                    //订单成功后，给应用服务器发送 支付成功原始数据包含签名，json等值
                    //处理当前回调与后端服务器完成交互逻辑。
                    HashMap<String, String> mapParams = new HashMap<>();
                    mapParams.put("gameId", ShenyuUtils.shenTWInstance().GAME_ID);
                    mapParams.put("gamekey",ShenyuUtils.shenTWInstance().CLIENT_SECRET);
                    mapParams.put("Receive_data",hashAesUtils(receive_data));
                    mapParams.put("version",getVersionMSMASDKName(context));
                    mapParams.put("paySign",paySign);
                    mapParams.put("packname",context.getPackageName());
                    // The sign is computed over the six entries put so far, with CLIENT_SECRET as
                    // key, and only then added; putting paramSign in earlier would make it part of
                    // its own input.
                    String paramSignSort = DesHashUtils.HashSignUtils.mapSortValue(mapParams,ShenyuUtils.shenTWInstance().CLIENT_SECRET);

                    mapParams.put("paramSign",paramSignSort);
                    //处理谷歌支付相关后续逻辑

                    HttpRequestSettings.postBody(ShenyuUtils.shenTWInstance().GOOGLEPAYFINSHURL, mapParams, new NetworkCallback() {
                        @Override
                        public void onBody(String netBody, int errorCode) {
                            try {
                                JSONObject jsonObject = new JSONObject(netBody);
                                // JSONObject throws JSONException on a non-JSON body, and
                                // getString throws it when Status or amount is missing; either
                                // case skips the consume call below. The amount event is sent only
                                // for Status "1", but consumption is requested for any other
                                // parsed Status as well.
                                if(jsonObject.getString("Status").equals("1")){

                                    //上报充值事件
                                    String amount = jsonObject.getString("amount");
                                    ShenyuUtils.LogUIUtils.e("amount = "+amount);
                                    //谷歌支付后端回调成功上报

                                    DesHashUtils.FBPayEventStatusUtils.getInstance().payMoneyEvent(context,amount);

                                }

                                //此处针对支付情况调用 消耗
                                ShenyuUtils.LogUIUtils.d("google pay的充值订单消耗处理");
                                    mBillingGoogleManager.consumeAsync(purchase);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // A network failure does nothing, so the purchase stays unconsumed until
                        // the query that payWithGP or a new instance runs hands it back to
                        // onPurchasesUpdated.
                        @Override
                        public void fail() {

                        }
                    });

            }

        }

        /**
         * Looks up this app's versionName and returns an empty string on NameNotFoundException.
         * The GET_SIGNATURES flag does not affect the value returned.
         */
        public static String getVersionMSMASDKName(Context context) {
            String versionName = "";
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        context.getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return versionName;
        }


        /**
         * Returns whatever DesHashUtils.resultHash gives for the receipt JSON, or an empty string
         * if it throws, in which case the server receives an empty Receive_data.
         */
        private String hashAesUtils(String receive_data) {


            String db= "";
            try {
                DesHashUtils desHashUtils = new DesHashUtils();
                db = desHashUtils.resultHash(receive_data);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return db;
        }

        /**
         * Does nothing when no manager exists; otherwise it ends the billing connection as
         * described in destroy.
         */
        public void onDestroy() {
            if (mBillingGoogleManager != null) {
                mBillingGoogleManager.destroy();
            }

        }

    }



}
