/*
 * Exercises the game page's store call through the Unityutils bridge. Each test logs in as a guest
 * in logIn, then starts a purchase with its own cpOrderId. It checks the order request, the
 * receipt the server receives, the purchase event log and what Play still owns.
 * BillingClient.setNextFlowPaid makes the next purchase flow pay; without it the flow ends as
 * cancelled. Pointing GOOGLECHECKORDER or GOOGLEPAYFINSHURL at an unreachable host makes the order
 * or delivery request fail.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dorroria.ui.twutils.ShenyuUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StoreTest extends AppTestSupport {
    private static int orders;
    /**
     * Unique per instance: nanoTime plus a rising counter, e.g. "cp-123456789-0", so server
     * lookups by cpOrderId find only this test's order.
     */
    private final String cpOrderId = "cp-" + System.nanoTime() + "-" + orders++;
    private Activity activity;
    private String userId;
    private GameMain.Unityutils bridge;

    @Before
    public void logIn() throws Exception {
        activity = start().get();
        userId = guestLogin(activity);
        bridge = (GameMain.Unityutils) shadowOf(gameView(activity)).getJavascriptInterface("Unityutils");
    }

    /** What this device owns on Play, asked through a billing client of its own. */
    private List<Purchase> owned() {
        List<Purchase> owned = new ArrayList<>();
        // Uses a billing client separate from the app's, and idles the main looper so a listener
        // posted there has filled the list before it is returned.
        BillingClient.newBuilder(activity).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> owned.addAll(purchases));
        shadowOf(Looper.getMainLooper()).idle();
        return owned;
    }

    private JSONObject receipt(String orderId) throws Exception {
        for (String receipt : server.receipts) {
            if (new JSONObject(receipt).getString("obfuscatedAccountId").equals(orderId)) {
                return new JSONObject(receipt);
            }
        }
        return null;
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    private Map<String, String> order() {
        return receivedWith("/sdk/orderapi.php", "cpOrderId", cpOrderId);
    }

    private static String messageShown() {
        Dialog dialog = dialogWith(R.id.message);
        // Null when no message dialog exists or the latest one is not showing.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.message)).getText().toString() : null;
    }

    @Test
    public void paidStoreSendsReceiptLogsPurchaseAndConsumes() throws Exception {
        BillingClient.setNextFlowPaid(true);
        bridge.store("s1", cpOrderId, "gems_60", "60 gems", "role-7");
        // The purchase event with price 0.99 USD shows the paid gems_60 flow was delivered.
        waitFor(() -> logged("AppEventsLogger", "fb_mobile_purchase 0.99 USD"));

        Map<String, String> order = order();
        assertEquals(userId, order.get("userId"));
        assertEquals("role-7", order.get("roleId"));
        assertEquals("s1", order.get("serverId"));
        assertEquals("gems_60", order.get("sku"));
        // The game's sku gems_60 and the Play product id in the receipt differ: the receipt holds
        // gems.pack.60.
        assertEquals("gems.pack.60", receipt(cpOrderId).getString("productId"));
        // Consumption finishes asynchronously, so the test waits until Play no longer lists the
        // purchase.
        waitFor(() -> owned().isEmpty());
    }

    @Test
    public void unpaidStoreSendsNoReceiptAndConsumesNothing() throws Exception {
        int deliveries = received("/sdk/googleppayapi.php").size();
        bridge.store("s1", cpOrderId, "gems_60", "60 gems", "role-7");
        // Without setNextFlowPaid the flow ends as cancelled, yet the order request has already
        // been sent.
        waitFor(() -> logged("SHENYUSDK", "user cancelled the purchase flow"));
        assertTrue(order() != null);
        // Gives a stray delivery request time to arrive before the count is compared.
        Thread.sleep(300);
        assertEquals(deliveries, received("/sdk/googleppayapi.php").size());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void refusedSkuShowsServerMessageWhoseConfirmOpensPrivacyAddress() throws Exception {
        bridge.store("s1", cpOrderId, "no_such_sku", "", "role-7");
        waitFor(() -> "This item is not on sale".equals(messageShown()));
        // Confirming the server's refusal opens the PRIVACY address with ACTION_VIEW.
        click(dialogWith(R.id.message), R.id.btn_confirm);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(ShenyuUtils.shenTWInstance().PRIVACY), opened.getData());
    }

    @Test
    public void orderNetworkFailureShowsNotSupportedAndConfirmOnlyCloses() throws Exception {
        // An unreachable order address causes a network failure, which must close the loading
        // dialog and show a message whose confirm only dismisses it.
        ShenyuUtils.shenTWInstance().GOOGLECHECKORDER = "https://unreachable.invalid/sdk/orderapi.php";
        bridge.store("s1", cpOrderId, "gems_60", "60 gems", "role-7");
        waitFor(() -> "current google play is not support".equals(messageShown()));
        assertFalse(dialogWith(R.id.tipTextView).isShowing());
        click(dialogWith(R.id.message), R.id.btn_confirm);
        assertNull(messageShown());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ownedUndeliveredPurchaseIsDeliveredAndConsumedByNextStore() throws Exception {
        String deliveryUrl = ShenyuUtils.shenTWInstance().GOOGLEPAYFINSHURL;
        // Delivery fails, so the paid purchase stays owned and no receipt reaches the server.
        ShenyuUtils.shenTWInstance().GOOGLEPAYFINSHURL = "https://unreachable.invalid/sdk/googleppayapi.php";
        BillingClient.setNextFlowPaid(true);
        bridge.store("s1", cpOrderId, "gems_330", "330 gems", "role-7");
        waitFor(() -> owned().size() == 1);
        Thread.sleep(300);
        assertNull(receipt(cpOrderId));

        ShenyuUtils.shenTWInstance().GOOGLEPAYFINSHURL = deliveryUrl;
        // With delivery restored, the next store delivers the purchase owned from before: a 4.99
        // USD event and a receipt under the first cpOrderId. This flow is not marked paid, so no
        // 0.99 USD event may appear.
        bridge.store("s1", cpOrderId + "-next", "gems_60", "60 gems", "role-7");
        waitFor(() -> logged("AppEventsLogger", "fb_mobile_purchase 4.99 USD"));
        assertEquals("gems.pack.330", receipt(cpOrderId).getString("productId"));
        waitFor(() -> owned().isEmpty());
        assertFalse(logged("AppEventsLogger", "fb_mobile_purchase 0.99 USD"));
    }
}
