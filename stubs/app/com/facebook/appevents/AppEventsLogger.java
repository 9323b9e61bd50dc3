// Stand-in for the Facebook SDK's app events: each event is written to the log; see README.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    /**
     * Unlike the SDK, which queues events for upload, nothing leaves the device.
     */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, packageName + " fb_mobile_purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }

    public void logEvent(String eventName) {
        Log.i(TAG, packageName + " " + eventName);
    }
}
