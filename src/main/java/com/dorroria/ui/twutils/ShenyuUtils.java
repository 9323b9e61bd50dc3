/*
 * Keeps one process-wide instance that reads a game ID, Facebook app ID and client secret from
 * manifest meta-data, then posts version stats, role data and orders to fixed endpoints through
 * HttpRequestSettings. initShenyuSDK must run first with a Context: it stores the static mycontext
 * that shenTWInstance, the device-ID and user-ID helpers and resource lookups all rely on. The
 * "login" SharedPreferences file is shared state holding a generated device ID and the last
 * signed-in user ID. GameIAPPay builds a signed order body, shows a loading dialog, and on status
 * "1" passes the server's SKU to the billing helper; other replies open a message dialog whose
 * confirm button may open the privacy page.
 */
package com.dorroria.ui.twutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorroria.ui.GoogleIAPUtils.IAPConnectUtilsManage;
import com.dorroria.ui.HashEncode.DesHashUtils;
import com.dorroria.ui.IPAEvent.IAPCallback;
import com.dorroria.ui.IPAEvent.NetworkCallback;
import com.dorroria.ui.NetworkConfig.HttpRequestSettings;
import com.dorroria.ui.R;
import com.dorroria.ui.version.VersionUtilsStatus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ShenyuUtils {

    /**
     * Endpoints the request methods post to; they are public and non-final, so callers can replace
     * them on the instance.
     */
    public String GOOGLEPAYFINSHURL = "https://www.gamesdk.example/sdk/googleppayapi.php";
    public String GAMEZONEURL = "https://www.gamesdk.example/sdk/roleapi.php";
    public String FACEBOOKLOGINFINSHURL = "https://www.gamesdk.example/sdk/facebookloginapi.php";
    public String USERLOGINACCOUNTURL = "https://www.gamesdk.example/sdk/accountloginapi.php";
    public String USERREGTURL = "https://www.gamesdk.example/sdk/accountregister.php";
    public String GAMEVERSIONSTATSURL = "https://www.gamesdk.example/sdk/versionstatsapi.php";
    public String GOOGLECHECKORDER = "https://www.gamesdk.example/sdk/orderapi.php";
    public String GUESTENTERURL = "https://www.gamesdk.example/sdk/quickloginapi.php";
    public String PRIVACY = "https://www.gamesdk.example/sdk/privacyurlapi.php";
    public String GAMEURLPLAY = "https://www.gamesdk.example/sdk/playgame.php";

    /**
     * Created lazily; clearAllInstance nulls it so the next initShenyuSDK or shenTWInstance call
     * builds a new one.
     */
    private static ShenyuUtils instance;
    public Dialog payDialog;
    /**
     * Captured by initShenyuSDK and read by shenTWInstance and the preference, resource and toast
     * helpers, so those need initShenyuSDK to have run first.
     */
    public static Context mycontext;
    private static SharedPreferences preferences;
    /**
     * Filled from manifest meta-data in the constructor; null when the key or the whole meta-data
     * bundle is absent.
     */
    public String GAME_ID;
    public String FBAPP_ID;
    public String CLIENT_SECRET;

    public Dialog messageDialog;
    public TextView btn_message_confirm;
    public TextView message;

    public IAPCallback onInitListener;


    private ShenyuUtils(Context context) {
        // A null context leaves every configuration field null; this is what happens when
        // shenTWInstance is called before initShenyuSDK.
        if (context == null) {
            return;
        }
        preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        ShenyuUtils.LogUIUtils.d("UgameUtil init＝＝＝＝＝＝＝＝＝＝＝");
        GAME_ID = getMetaDataValue(context, "UGAME_ID");
        FBAPP_ID = getMetaDataValue(context, "FACEBOOK_APP_ID");
        CLIENT_SECRET = getMetaDataValue(context, "UGAME_CLIENT_SECRET");
        ShenyuUtils.LogUIUtils.e("gameUtil,gameId=" + GAME_ID);
        ShenyuUtils.LogUIUtils.e("gameUtil,facebookID=" + FBAPP_ID);
        ShenyuUtils.LogUIUtils.e("gameUtil,clientKey=" + (CLIENT_SECRET == null ? "null" : "***"));
        ToastMsgUtils utils = new ToastMsgUtils();
        // Checks stop at the first missing ID, so at most one toast appears; the cast means the
        // context must be an Activity whenever a value is missing.
        if (GAME_ID == null) {
            utils.Text((Activity) context, "游戏ID不能为空");
            return;
        }

        if (FBAPP_ID == null) {
            utils.Text((Activity) context, "Facebook ID 不能为空");
            return;
        }
        if (CLIENT_SECRET == null) {
            utils.Text((Activity) context, "客户端的key不能为空");
        }

    }

    public void getNotNetworksTips() {
        // Casts mycontext to Activity, so initShenyuSDK must have been given an Activity.
        new ToastMsgUtils().Text((Activity) mycontext, "The network connection has failed. Please check your network, or switch to another Wi - Fi.");

    }


    public String getEnterPlayGameUrl() {

        // With GAME_ID "42" this yields GAMEURLPLAY followed by "?gameId=42"; a null GAME_ID
        // appends the text "null".
        return GAMEURLPLAY + "?gameId=" + GAME_ID;

    }


    /**
     * When no instance exists, delegates to initShenyuSDK with the stored mycontext, which is null
     * if initialization never ran.
     */
    public static ShenyuUtils shenTWInstance() {
        if (instance == null) {
            synchronized (ShenyuUtils.class) {
                if (instance == null) {
                    instance = initShenyuSDK(mycontext);
                }
            }
        }
        return instance;
    }

    public static ShenyuUtils initShenyuSDK(Context context) {
        // Overwrites mycontext on every call even when the instance already exists, but builds it
        // only once, so later calls change the context the helpers use without rereading
        // meta-data.
        mycontext = context;
        if (instance == null) {
            synchronized (ShenyuUtils.class) {
                if (instance == null) {
                    instance = new ShenyuUtils(context);
                }
            }
        }
        return instance;
    }


    /**
     * Clears only the instance; mycontext keeps the last stored context.
     */
    public void clearAllInstance() {
        instance = null;
    }


    /**
     * Stores the listener and hands it a new billing helper bound to the context, which must be an
     * Activity.
     */
    public void googlePayIAP(Context context, IAPCallback onInitListener) {
        this.onInitListener = onInitListener;
        IAPConnectUtilsManage.InstancelIAPUtils instancelIAPUtils = new IAPConnectUtilsManage.InstancelIAPUtils((Activity) context);
        this.onInitListener.connectIAP(instancelIAPUtils);
    }

    /**
     * Builds and shows a full-screen message dialog on the UI thread; confirming dismisses it and
     * passes Code to showTipsDialog. The dialog and its views live in instance fields, so a second
     * call replaces the references to the first.
     */
    public void textMsgDialog(final Activity mActivity,final  String msg,final String Code) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageDialog = new Dialog(mActivity, R.style.Dialog_Fullscreen);
                messageDialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnim;
                messageDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                messageDialog.setContentView(R.layout.twsdk_confirm_unspport_dialog_ui);
                btn_message_confirm = messageDialog.findViewById(R.id.btn_confirm);

                message = messageDialog.findViewById(R.id.message);
                // This runnable already runs on the UI thread, so runOnUiThread executes the
                // nested one at once.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        message.setText(msg);
                    }
                });
                btn_message_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        messageDialog.dismiss();
                        showTipsDialog(mActivity, Code);

                    }
                });
                // Skips show() while the activity is finishing, where attaching a window can fail.
                if (!mActivity.isFinishing()) {
                    messageDialog.show();
                }
            }
        });
    }


    /**
     * Posts game ID, version name and device ID; a parseable reply has its "status" string passed
     * to the callback, while a JSON error or network failure leaves the callback uncalled.
     */
    public void reportVersionStats(Activity mActivity, final VersionUtilsStatus versionUtilsStatus) {

        Map<String, String> body = new HashMap<>();
        body.put("gameId", GAME_ID);
        body.put("version", getCurrentPackageVersionName(mActivity));
        body.put("deviceId", getCurrentDeviceRandomUUID());
        HttpRequestSettings.postBody(GAMEVERSIONSTATSURL, body, new NetworkCallback() {
            @Override
            public void onBody(String result, int response_code) {
                ShenyuUtils.LogUIUtils.d("update res" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String sdkStatus = jsonObject.getString("status");
                    versionUtilsStatus.Success(sdkStatus);
                } catch (JSONException e) {
                }

            }

            @Override
            public void fail() {
            }

        });
    }


    public String getTwResource(int res) {

        // Resolves through mycontext, so it depends on initShenyuSDK having stored a context.
        return mycontext.getResources().getString(res);
    }

    /**
     * Returns the versionName, or an empty string when the package lookup fails.
     */
    public static String getCurrentPackageVersionName(Context context) {
        PackageInfo pInfo;
        String versionName = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Logs a Base64 SHA-1 digest of each signing certificate; lookup and digest errors are
     * silently ignored.
     */
    public void logPackageKeyHashes(Context context) {

        // 获取包管理器
        PackageManager pm = context.getPackageManager();

        // 获取当前要获取 SHA1 值的包名，也可以用其他的包名，但需要注意，
        // 在用其他包名的前提是，此方法传递的参数 Context 应该是对应包的上下文。
        String packageName = context.getApplicationContext().getPackageName();

        // 返回包括在包中的签名信息
        int flags = PackageManager.GET_SIGNATURES;

        try {
            // 获得包的所有内容信息类
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            // 签名信息
            Signature[] signatures = packageInfo.signatures;

            for (Signature signature : signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                ShenyuUtils.LogUIUtils.d("KeyHash:" + keyHash);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
    }

    /**
     * Reads the string meta-data value under the given key. Any exception, including an absent
     * meta-data bundle, yields null.
     */
    public static String getMetaDataValue(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * The first call generates a random UUID and commits it under "DeviceId" in the "login" file,
     * so later calls return the same value until app data is cleared; commit() writes
     * synchronously before the value is returned.
     */
    public String getCurrentDeviceRandomUUID() {
        SharedPreferences prefs = mycontext.getSharedPreferences("login", Context.MODE_PRIVATE);
        String uuid = prefs.getString("DeviceId", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("DeviceId", uuid).commit();
        }
        return uuid;
    }


    /**
     * Sends game, last signed-in user, role and server IDs plus the client secret; the reply is
     * only logged. With no saved user, userId is sent as an empty string.
     */
    public void ZoneRole(String serverID, String roleID) {

        Map<String, String> body = new HashMap<>();
        body.put("gameId", GAME_ID);
        body.put("userId", LastSignUserAccountID());
        body.put("roleId", roleID);
        body.put("serverId", serverID);
        body.put("gamekey", ShenyuUtils.shenTWInstance().CLIENT_SECRET);


        HttpRequestSettings.postBody(shenTWInstance().GAMEZONEURL, body, new NetworkCallback() {
            @Override
            public void onBody(String result, int response_code) {
                ShenyuUtils.LogUIUtils.e("saveRoleInfo result=====" + result);

            }

            @Override
            public void fail() {
            }
        });
    }


    /**
     * Same digest as logPackageKeyHashes for the first signature only; returns an empty string
     * when the package is not found, no signatures exist, or SHA is unavailable. Base64.DEFAULT
     * ends the text with a newline.
     */
    public String hashValue(Context context) {
        String keyHash = "";
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return keyHash;
        }
        // 签名信息
        Signature[] signatures = packageInfo.signatures;
        if (signatures.length > 0) {
            Signature signature = signatures[0];

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                ShenyuUtils.LogUIUtils.d("KeyHash:" + keyHash);
            } catch (NoSuchAlgorithmException e) {
            }
        }
        return keyHash;
    }

    /**
     * Loading text for the order dialog, read from string resources through the instance.
     */
    public String loadingTextMsgValue() {
        return shenTWInstance().getTwResource(R.string.twsdk_loading_tips_msg_name);
    }


    public void GameIAPPay(IAPConnectUtilsManage.InstancelIAPUtils mGamePay,
                           Activity mActivity,
                           String userId,
                           String roleID,
                           String zoneid,
                           String cp_orderId,
                           String cText,
                           String sku
    ) {


        // Body order matters: fields added before the signature are covered by it, later ones are
        // not.
        HashMap<String, String> body = new HashMap<>();
        body.put("userId", userId);
        body.put("roleId", roleID);
        body.put("serverId", zoneid);
        body.put("cpOrderId", cp_orderId);
        body.put("cText", cText);
        body.put("sku", sku);
        body.put("version", getCurrentPackageVersionName(mActivity));
        body.put("gameId", ShenyuUtils.shenTWInstance().GAME_ID);
        body.put("gamekey", ShenyuUtils.shenTWInstance().CLIENT_SECRET);
        // Kept in payDialog so the callbacks can close it; an order started before the previous
        // reply overwrites the handle.
        payDialog = LoadingProcessDialog.showMsgWithDialog(mActivity, loadingTextMsgValue());
        // The signature covers only the fields added so far; deviceId and packKeyHash come
        // afterward and lie outside it, so moving a put across this line changes what the server
        // must verify.
        String paramSign = DesHashUtils.HashSignUtils.mapSortValue(body, CLIENT_SECRET);
        body.put("paramSign", paramSign);
        body.put("deviceId", shenTWInstance().getCurrentDeviceRandomUUID());
        body.put("packKeyHash", hashValue(mycontext));

        HttpRequestSettings.postBody(shenTWInstance().GOOGLECHECKORDER, body, new NetworkCallback() {
            @Override
            public void onBody(String result, int response_code) {

                // Closed before parsing so the dialog disappears on every reply path.
                LoadingProcessDialog.closeWindow(payDialog);
                ShenyuUtils.LogUIUtils.d("下单支付结果======" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("Status");
                    // Status "1" accepts the order and passes the server's sdkSku, not the
                    // caller's sku, to the billing helper; "Code" must still be present since
                    // getString throws when it is missing. Other statuses show the server's msg
                    // and Code, and any JSONException is shown as a toast.
                    if ("1".equals(status)) {
                        String sdkSku = jsonObject.getString("sdkSku");
                        jsonObject.getString("Code");
                        mGamePay.payWithGP(mActivity, cp_orderId, sdkSku);
                    } else {
                        String msg = jsonObject.getString("msg");
                        String code = jsonObject.getString("Code");
                        textMsgDialog( mActivity,msg,code);
                    }
                } catch (JSONException e) {
                    ToastMsgUtils toastMsgUtils = new ToastMsgUtils();
                    toastMsgUtils.Text(mActivity, e.getMessage());
                }
            }

            @Override
            public void fail() {
                // Code "100" means confirming this dialog does not open the privacy page.
                LoadingProcessDialog.closeWindow(payDialog);
                textMsgDialog( mActivity,"current google play is not support","100");

            }
        });
    }


    /**
     * Builds and immediately shows a centered loading dialog that ignores outside taps but can
     * still be cancelled with back.
     */
    public static class LoadingProcessDialog {
        public static Dialog showMsgWithDialog(Context context, String msg) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.twsdk_layout_loading_msg, null);
            LinearLayout layout = v.findViewById(R.id.dialog_loading_view);
            TextView tipTextView = v.findViewById(R.id.tipTextView);
            tipTextView.setText(msg);
            return layoutMainUI(context, layout);
        }

        public static Dialog layoutMainUI(Context context, LinearLayout layout) {
            Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Window width fills the screen while height wraps the content.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
            window.setWindowAnimations(R.style.PopWindowAnimStyle);
            dialog.show();
            return dialog;
        }

        /**
         * Accepts null and dismisses only a dialog that is still showing, so repeated calls are
         * harmless.
         */
        public static void closeWindow(Dialog dialog) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

    }


    /**
     * Every message shares the "SHENYUSDK" tag.
     */
    public static class LogUIUtils {
        public final static String LogName = "SHENYUSDK";

        public static void e(String msg) {
            Log.e(LogName, msg);
        }


        public static void i(String msg) {
            Log.i(LogName, msg);
        }

        public static void d(String msg) {
            Log.d(LogName, msg);
        }


        public static void w(String msg) {
            Log.w(LogName, msg);
        }


    }


    public static class ToastMsgUtils {
        /**
         * Posts the toast to the UI thread, so it can be called from network callbacks.
         */
        public void Text(final Activity context, final String msg) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    public void showTipsDialog(final Activity context, final String code) {

        // Logs the current epoch seconds beside the fixed value from setCurrentTime; nothing else
        // uses the comparison.
        ShenyuUtils.LogUIUtils.d("seconds=" + System.currentTimeMillis() / 1000 + "  current=" + setCurrentTime());

            // Only code "200" opens PRIVACY in a viewing activity; other codes do nothing, and a
            // null code throws.
            if (code.equals("200")){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(PRIVACY);
                intent.setData(uri);
                context.startActivity(intent);
            }


    }

    /**
     * Returns the ID saved by saveLastSignUserAccountID, or an empty string when none is stored.
     */
    public String LastSignUserAccountID() {
        SharedPreferences preferences = mycontext.getSharedPreferences("login", Context.MODE_PRIVATE);
        return preferences.getString("userId", "");
    }


    /**
     * Written synchronously with commit() into the same "login" file that holds DeviceId.
     */
    public void saveLastSignUserAccountID(String userID) {
        SharedPreferences preferences = mycontext.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userId", userID);
        editor.commit();

    }


    /**
     * Returns a fixed constant regardless of the clock; only showTipsDialog's log line reads it.
     */
    public long setCurrentTime() {
        long saveTime = 1736438400L;
        return saveTime;
    }
}
