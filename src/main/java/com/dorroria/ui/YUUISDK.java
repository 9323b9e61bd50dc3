/*
 * Sets up a process-wide SDK object that initialises the helper utilities, the Facebook SDK,
 * Google in-app billing and version reporting, then offers login, payment and lifecycle entry
 * points to the host game. Callers are expected to call initShenTwSDK with an Activity first;
 * later code can reach the same object through instanceShenyuSDK. The static Activity, the
 * Facebook callback manager and the billing helper handed back by a callback are shared by the
 * methods below. onDestroy clears the cached instance so the next init call builds a new one.
 */
package com.dorroria.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.dorroria.ui.GoogleIAPUtils.IAPConnectUtilsManage;
import com.dorroria.ui.IPAEvent.IAPCallback;
import com.dorroria.ui.LayoutMainLoginUI.AccountUserLoginUIDialog;
import com.dorroria.ui.LoginEvent.LoginAccountCallback;
import com.dorroria.ui.LoginEvent.LoginCallback;
import com.dorroria.ui.twutils.ShenyuUtils;
import com.dorroria.ui.twutils.ShenyuUtils.LogUIUtils;
import com.dorroria.ui.version.VersionUtilsStatus;

/**
 * Only one instance is cached in instanceSDK, but the public constructor does not stop callers
 * from building more.
 */
public class YUUISDK {
    public static CallbackManager callbackManager;
    public static Activity mContext;
    private static YUUISDK instanceSDK;

    private SharedPreferences preferences;
    public IAPConnectUtilsManage.InstancelIAPUtils mGamePay;

    /**
     * mContext is overwritten on every call, even when the instance already exists, so the latest
     * Activity wins.
     */
    public static YUUISDK initShenTwSDK(Activity activity) {
        mContext = activity;
        if (instanceSDK == null) {
            synchronized (YUUISDK.class) {
                if (instanceSDK == null) {
                    instanceSDK = new YUUISDK(activity);
                }
            }
        }
        return instanceSDK;
    }


    /**
     * The context must be an Activity, because initParamsConfigSettings casts it for version
     * reporting and any other Context fails with ClassCastException.
     */
    public YUUISDK(Context context) {
        initParamsConfigSettings(context);
    }


    public void initParamsConfigSettings(Context context) {
        ShenyuUtils.initShenyuSDK(context);
        FbConfigSDK(context);
        ShenyuUtils.shenTWInstance().logPackageKeyHashes(context);
        ShenyuUtils.shenTWInstance().googlePayIAP(context, new IAPCallback() {
            @Override
            public void connectIAP(IAPConnectUtilsManage.InstancelIAPUtils payPresenter) {
                // mGamePay stays null until this callback runs, which StartIAPPay checks for.
                mGamePay = payPresenter;
            }
        });


        ShenyuUtils.shenTWInstance().reportVersionStats((Activity) context, new VersionUtilsStatus() {
            @Override
            public void Success(String gameName) {

            }
        });


        preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to the Activity stored by an earlier initShenTwSDK call; with none stored, null
     * reaches the constructor.
     */
    public static YUUISDK instanceShenyuSDK() {
        if (instanceSDK == null) {
            synchronized (YUUISDK.class) {
                if (instanceSDK == null) {
                    instanceSDK = initShenTwSDK(mContext);
                }
            }
        }

        return instanceSDK;
    }



    public void FbConfigSDK(Context context) {
        LogUIUtils.w("初始化facebook前" + context);
        LogUIUtils.w("初始化facebook后");
        FacebookSdk.sdkInitialize(context);
        // Replaced each time an instance is constructed, so any earlier registrations on the old
        // manager stop receiving results.
        callbackManager = CallbackManager.Factory.create();
        LogUIUtils.w("init facebook 内容" + callbackManager);
    }

    /**
     * The host Activity must forward its results here for Facebook login to complete.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUIUtils.d("facebook login callback");
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    public void startLoginAccountUI(Activity activity, final LoginAccountCallback loginCallback) {
        // Built on the UI thread because the dialog needs it, so callers may invoke this from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AccountUserLoginUIDialog(activity, new LoginCallback() {
                    @Override
                    public void ShenyuLoginSuccess(String accountID) {
                        LogUIUtils.d("sdk登录的用户ID=" + accountID);
                        loginCallback.ShenyuSuccess(accountID);
                    }

                    @Override
                    public void Fail(String msg) {

                    }
                });
            }
        });
    }

    public void StartIAPPay(Activity context, String roleId, String serverId, String sku, String cText, String cpOrderId) {


        if (mGamePay == null) {
            new ShenyuUtils.ToastMsgUtils().Text(context, "支付初始化失敗");
        }
        // The payment goes to the last signed-in account, so login should happen before paying.
        String mCurrentAccountId = ShenyuUtils.shenTWInstance().LastSignUserAccountID();
        ShenyuUtils.shenTWInstance().GameIAPPay(mGamePay, context, mCurrentAccountId, roleId,
                serverId, cpOrderId, cText, sku);

    }

    public void ZoneServer(String roleId, String serverId) {
        // ZoneRole takes the server first and the role second.
        ShenyuUtils.shenTWInstance().ZoneRole(serverId, roleId);
    }

    public void onDestroy() {
        // Billing is released before the ShenyuUtils instances are cleared, and the cached
        // instance is reset so a later init starts fresh.
        onStop();
        if (mGamePay != null) {
            mGamePay.onDestroy();
        }
        instanceSDK = null;
        ShenyuUtils.shenTWInstance().clearAllInstance();
        destroy();
    }

    public void destroy() {
    }

    public void onStop() {
    }

    public void onResume() {
        LogUIUtils.e("onResume");
    }
}
