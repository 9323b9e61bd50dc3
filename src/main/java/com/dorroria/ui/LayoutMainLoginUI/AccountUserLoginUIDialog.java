/*
 * Shows a full-screen game login dialog after a one-second loading pause and reports the signed-in
 * account id to the caller's LoginCallback. There are three ways to get that id: username and
 * password login or registration posted to server endpoints, guest login keyed by a device UUID,
 * and Facebook login, whose Graph API business token is forwarded to the server. On each path, a
 * response "Status" of "1" passes "Sdkuid" to ShenyuLoginSuccess, stores it as the last signed-in
 * account id and dismisses mDialog; any other status toasts the server's "msg". The view fields
 * are only filled by layoutLoginUI, so initLoginAccount, setFlags and buttonEvent must run after
 * its lookups, and the "login" SharedPreferences keep the last successful username and password
 * for prefilling.
 */
package com.dorroria.ui.LayoutMainLoginUI;

import static com.dorroria.ui.twutils.ShenyuUtils.shenTWInstance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dorroria.ui.ActivityUI.MainUIActivity;
import com.dorroria.ui.HashEncode.DesHashUtils;
import com.dorroria.ui.IPAEvent.NetworkCallback;
import com.dorroria.ui.LoginEvent.LoginCallback;
import com.dorroria.ui.NetworkConfig.HttpRequestSettings;
import com.dorroria.ui.R;
import com.dorroria.ui.YUUISDK;
import com.dorroria.ui.twutils.ShenyuUtils;
import com.dorroria.ui.twutils.ShenyuUtils.LoadingProcessDialog;
import com.dorroria.ui.twutils.ShenyuUtils.LogUIUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUserLoginUIDialog {

    /**
     * Game id sent as "gameId" in every request; copied once in the constructor from the shared
     * instance's GAME_ID.
     */
    public String Ugameid;
    public String UgameKey;
    public Activity mActivity;
    /**
     * mDialog is the login dialog that every successful path dismisses, deleteAccountDialog is
     * rebuilt on each deleteDialog call, and visitorDialog is the loading overlay for guest login,
     * closed inside deviceLogin.
     */
    public Dialog mDialog,deleteAccountDialog,visitorDialog;
    public LoginCallback mloginListener;
    public String randUserId = "1142191";
    public EditText edt_general_name;
    public EditText edt_psw;
    public Button btn_login_account_reg;
    public TextView visitorButton;
    public TextView fbButton;
    /**
     * Read from the shared instance in layoutLoginUI and used as the guest-login loading text, so
     * it is null until the dialog has been built.
     */
    public String loadingStr;
    public TextView sdk_login_account;
    public TextView btn_cancel_button_close;
    public TextView btn_confirm_button_an;
    public View layout_login;
    public View layout_login_reg;
    public ImageView login_back_id;
    public Button btn_login_reg_confirm_account;
    public TextView game_privacy;
    public TextView game_delete;
    public TextView reg_edt_general_name;
    public TextView reg_edt_psw;
    public ShenyuUtils.ToastMsgUtils toastTools;

    /**
     * Building the object schedules the dialog through delayUI, so mActivity must be a live
     * activity when this runs.
     */
    public AccountUserLoginUIDialog(Activity mActivity, LoginCallback mLoginListener) {
        this.mActivity = mActivity;
        this.mloginListener = mLoginListener;
        toastTools = new ShenyuUtils.ToastMsgUtils();
        this.Ugameid = shenTWInstance().GAME_ID;
        this.UgameKey = shenTWInstance().CLIENT_SECRET;
        delayUI();
    }

    //緩衝介面
    public void delayUI(){
        //消息提示
        Dialog msg =  ShenyuUtils.LoadingProcessDialog.showMsgWithDialog(mActivity,"loading....");
        // The posted task runs on the main thread after 1000 ms, closing the loading message and
        // only then building the login dialog, so the loading message and login dialog never
        // appear together.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ShenyuUtils.LoadingProcessDialog.closeWindow(msg);
                layoutLoginUI();
            }
        },1000);
    }

    /**
     * Shows a confirmation dialog over the passed login dialog; cancel dismisses it and shows the
     * login dialog again, while confirm ends the whole app instead of returning.
     */
    public void deleteDialog(Dialog InputLoginDialog){
        deleteAccountDialog = new Dialog(mActivity, R.style.Dialog_Fullscreen);
        WindowManager.LayoutParams attributes = deleteAccountDialog.getWindow().getAttributes();
        attributes.windowAnimations = R.style.dialogAnim;
        deleteAccountDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        deleteAccountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deleteAccountDialog.setContentView(R.layout.twsdk_account_dialog_layout_ui);
        btn_confirm_button_an = deleteAccountDialog.findViewById(R.id.btn_confirm);
        btn_cancel_button_close = deleteAccountDialog.findViewById(R.id.btn_cancel);
        // Showing a dialog for an activity that is already finishing would fail, so the dialog is
        // only shown while the activity is alive; the listeners are still attached either way.
        if (!mActivity.isFinishing()){
            //show dialog
            deleteAccountDialog.show();
        }

        btn_cancel_button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccountDialog.dismiss();
                InputLoginDialog.show();
            }
        });
        btn_confirm_button_an.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() closes the activity, then System.exit(0) ends the whole process, so no
                // login callback is ever made on this path.
                mActivity.finish();
                System.exit(0);
            }
        });

    }

    /**
     * Builds mDialog and looks up every view before wiring; initLoginAccount needs the two edit
     * fields and buttonEvent needs every clickable view, so both calls must stay after the
     * findViewById block.
     */
    public void layoutLoginUI() {
        mDialog = new Dialog(mActivity, R.style.Dialog_Fullscreen);
        WindowManager.LayoutParams attributes = mDialog.getWindow().getAttributes();
        attributes.windowAnimations = R.style.dialogAnim;
        // The keyboard starts hidden and, when a field is focused, the window pans instead of
        // resizing, which keeps the full-screen layout intact.
        mDialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.twsdk_layout_login_ui_account);

        loadingStr = shenTWInstance().loadingTextMsgValue();//读值

        //登录按钮
        fbButton = mDialog.findViewById(R.id.fb_login);

        visitorButton = mDialog.findViewById(R.id.quick_login);
        sdk_login_account = mDialog.findViewById(R.id.sdk_login_account);

        // layout_login and layout_login_reg are two panels in the same dialog; sdk_login_account
        // switches to the register panel and login_back_id switches back, with only one visible at
        // a time.
        layout_login = mDialog.findViewById(R.id.layout_login_name);
        edt_general_name = mDialog.findViewById(R.id.edt_general_name);
        edt_psw = mDialog.findViewById(R.id.edt_psw);
        login_back_id = mDialog.findViewById(R.id.login_back_id);

        layout_login_reg = mDialog.findViewById(R.id.layout_login_reg);
        btn_login_reg_confirm_account = mDialog.findViewById(R.id.btn_login_reg_confirm);
        game_privacy = mDialog.findViewById(R.id.game_privacy);
        game_delete = mDialog.findViewById(R.id.delete_account_btn);

        btn_login_account_reg = mDialog.findViewById(R.id.btn_login_reg);
        reg_edt_general_name =  mDialog.findViewById(R.id.reg_edt_general_name);
        reg_edt_psw = mDialog.findViewById(R.id.reg_edt_psw);

        //init account
        initLoginAccount();
        //login or register
        sdk_login_account.setVisibility(View.VISIBLE);
        setFlags();
        buttonEvent();

        //取消其他操作
        mDialog.setCancelable(false);
        // Together with setCancelable(false) above, the back key cannot close the dialog; it goes
        // away only after a successful login or when the app exits through the delete flow.
        if(!mActivity.isFinishing()){
            mDialog.show();
        }
    }

    //隐私权链接加底线
    public void setFlags(){
        // OR-ing in the underline flag keeps the link's existing paint flags, such as
        // anti-aliasing, rather than replacing them.
        game_privacy.setPaintFlags(game_privacy.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
    }

    public void buttonEvent(){
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLoginToken();
            }
        });
        visitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog is stored in a field before deviceLogin runs so that its
                // early return and both network callbacks can close the same dialog.
                visitorDialog = LoadingProcessDialog.showMsgWithDialog(mActivity, loadingStr);
                deviceLogin();
            }
        });

        sdk_login_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_login_reg.setVisibility(View.VISIBLE);
                layout_login.setVisibility(View.GONE);
            }
        });

        login_back_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_login_reg.setVisibility(View.GONE);
                layout_login.setVisibility(View.VISIBLE);
            }
        });

        //服务条款and隐私权
        game_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, MainUIActivity.class);
                mActivity.startActivity(intent);
            }
        });
        //game_delete
        game_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog(mDialog);
            }
        });
        //login button
        btn_login_account_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountLogin();
            }
        });
        //注册or登录 //用户名登录注册
        btn_login_reg_confirm_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usernameAccountRegister();
            }
        });
    }

    /**
     * Prefills the login panel from the "login" preferences using the same minimums AccountLogin
     * enforces: a stored name such as "abc" (3 chars) is not filled in, while "abcd" is; missing
     * keys default to "", which fails both checks, so the fields stay empty.
     */
    public void initLoginAccount(){
        SharedPreferences userInfo = mActivity.getSharedPreferences("login", Context.MODE_PRIVATE);
        String username = userInfo.getString("userName","");
        String pwd = userInfo.getString("userPwd","");
        LogUIUtils.d("Username==="+username);
        if(username.length() >= 4){
            edt_general_name.setText(username);
        }
        if(pwd.length() >= 6){
            edt_psw.setText(pwd);
        }
    }

    /**
     * Takes the raw Graph API response, pulls out token_for_business and posts it with gameId and
     * gamekey to the Facebook login endpoint; if the field is missing or data is not JSON,
     * getString throws, the error text is toasted and no request is sent.
     */
    private void fbLoginResult(String data)  {
        Map<String, String> params = new HashMap<>();
        params.put("gameId", Ugameid);
        params.put("gamekey", shenTWInstance().CLIENT_SECRET);
        // 解析 JSON 字符串
        try {
            JSONObject loginResponse = new JSONObject(data);
            // 提取 token_for_business
            String tokenForBusiness = loginResponse.getString("token_for_business");
            params.put("token", tokenForBusiness);
            //send to server
            HttpRequestSettings.postBody(shenTWInstance().FACEBOOKLOGINFINSHURL, params, new NetworkCallback() {
                @Override
                public void onBody(String body, int code) {
                    LogUIUtils.i("关联Facebook返回结果： " + body);
                    // A null body returns without any message, so the dialog stays open and the
                    // user can try again.
                    if (body == null) {
                        return;
                    }
                    try {
                        JSONObject bodyObject = new JSONObject(body);
                        String Status = bodyObject.getString("Status");
                        if (Status.equals("1")) {
                            String Sdkuid = bodyObject.getString("Sdkuid");
                            mloginListener.ShenyuLoginSuccess(Sdkuid);
                            //注册埋点
                            String lastAccountID = shenTWInstance().LastSignUserAccountID();
                            shenTWInstance().saveLastSignUserAccountID(Sdkuid);
                            if (lastAccountID.isEmpty()){
                                DesHashUtils.FBPayEventStatusUtils.getInstance().fbRegStatus(mActivity, Sdkuid);
                            }
                            //关闭对话窗
                            mDialog.dismiss();
                        }else{
                            String message = bodyObject.getString("msg");
                            toastTools.Text(mActivity,message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        toastTools.Text(mActivity,e.getMessage());
                    }
                }

                @Override
                public void fail() {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            toastTools.Text(mActivity,e.getMessage());
        }
    }

    //注册逻辑
    public void usernameAccountRegister(){
        // Reads the register panel, trims both fields and checks that the name has at least 4
        // chars and the password 6 to 16 chars inclusive. For example, "secret" (6) passes and a
        // 17-char password is rejected with a toast before any request is made.
        Map<String, String> params = new HashMap<>();
        params.put("gameId", Ugameid);

        //帐号密码
        String userName = reg_edt_general_name.getText().toString().trim();
        String pwd= reg_edt_psw.getText().toString().trim();

        //帐号密码
        if(userName.length() < 4){
            toastTools.Text(mActivity,shenTWInstance().getTwResource(R.string.twsdk_username_tips_text));
            return;
        }
        if(pwd.length() <6 || pwd.length() > 16){
            toastTools.Text(mActivity,shenTWInstance().getTwResource(R.string.twsdk_msg_password_tips_text));
            return;
        }
        //發送給大平台
        params.put("gamekey", shenTWInstance().CLIENT_SECRET);
        params.put("username", userName);
        params.put("password", pwd);
        //send to server
        HttpRequestSettings.postBody(shenTWInstance().USERREGTURL, params, new NetworkCallback() {
            @Override
            public void onBody(String body, int code) {
                JSONObject bodyObject = null;
                try {
                    // Status, Sdkuid and msg are read with getString, so a reply missing any of
                    // them throws JSONException and its message is shown as a toast.
                    bodyObject = new JSONObject(body);
                    String Status = bodyObject.getString("Status");
                    if (Status.equals("1")) {
                        String Sdkuid = bodyObject.getString("Sdkuid");
                        mloginListener.ShenyuLoginSuccess(Sdkuid);
                        // The registered credentials are saved so that the next initLoginAccount
                        // prefills the login panel, not the register panel.
                        saveUserLoginAccountInfo(userName,pwd);
                        shenTWInstance().saveLastSignUserAccountID(Sdkuid);
                        //关闭对话窗
                        mDialog.dismiss();
                    }else{
                        String message = bodyObject.getString("msg");
                        toastTools.Text(mActivity,message);
                    }
                } catch (JSONException e) {
                    toastTools.Text(mActivity,e.getMessage());
                }

            }

            @Override
            public void fail() {
                toastTools.Text(mActivity,"network error");
            }
        });

    }

    //登录逻辑
    public void AccountLogin(){
        // Works like usernameAccountRegister but reads the login panel and posts to the login
        // endpoint, with the same limits: name at least 4 chars and password 6 to 16 chars after
        // trimming.
        Map<String, String> params = new HashMap<>();
        params.put("gameId", Ugameid);
        //帐号密码
        String userName = edt_general_name.getText().toString().trim();
        String pwd= edt_psw.getText().toString().trim();
        //帐号密码
        if(userName.length() < 4){
            toastTools.Text(mActivity,shenTWInstance().getTwResource(R.string.twsdk_username_tips_text));
            return;
        }
        if(pwd.length() <6 || pwd.length() > 16){
            toastTools.Text(mActivity,shenTWInstance().getTwResource(R.string.twsdk_msg_password_tips_text));
            return;
        }
        //發送給大平台
        params.put("gamekey", shenTWInstance().CLIENT_SECRET);
        params.put("username", userName);
        params.put("password", pwd);
        //send to server
        HttpRequestSettings.postBody(shenTWInstance().USERLOGINACCOUNTURL, params, new NetworkCallback() {
            @Override
            public void onBody(String body, int code) {
                JSONObject bodyObject = null;
                try {
                    bodyObject = new JSONObject(body);
                    String Status = bodyObject.getString("Status");
                    if (Status.equals("1")) {
                        String Sdkuid = bodyObject.getString("Sdkuid");
                        mloginListener.ShenyuLoginSuccess(Sdkuid);
                        saveUserLoginAccountInfo(userName,pwd);
                        shenTWInstance().saveLastSignUserAccountID(Sdkuid);
                        //关闭对话窗
                        mDialog.dismiss();
                    }else{
                        String message = bodyObject.getString("msg");
                        toastTools.Text(mActivity,message);
                    }
                } catch (JSONException e) {
                    toastTools.Text(mActivity,e.getMessage());
                }

            }
            @Override
            public void fail() {
                toastTools.Text(mActivity,"network error");
            }
        });
    }

    /**
     * Overwrites both keys together; commit writes synchronously on the calling thread and its
     * boolean result is ignored.
     */
    public void saveUserLoginAccountInfo(String userName,String pwd){
        SharedPreferences userInfo = mActivity.getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userInfo.edit();
        edit.putString("userName",userName);
        edit.putString("userPwd",pwd);
        edit.commit();
    }


    /***
     * facebook登录
     */

    public void fbtokenapi(){
        // Needs a current access token; it is called from the Facebook onSuccess callback, after
        // the completed login has set that token, and the raw token is appended to the Graph query
        // from getFbTokenUrl.
        String facebookUrl =  getFbTokenUrl()+ AccessToken.getCurrentAccessToken().getToken();//通过接口
        LogUIUtils.d("LOin-loin4fb-facebookUrl"+getFbTokenUrl());
        HttpRequestSettings.getBody(facebookUrl, new NetworkCallback() {
            @Override
            public void onBody(String body, int code) {
                LogUIUtils.e("LogDialog->loginfb,返回="+body);
                fbLoginResult(body);
            }

            @Override
            public void fail() {
            }
        });
    }

    //获取登录token
    public void getLoginToken() {
        // With no token, or an expired one, the Facebook login screen is started and success
        // continues in fbtokenapi; with a valid token the same Graph request is sent at once
        // without showing the login screen.
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("email", "public_profile"));
            LogUIUtils.e("注册facebook callback");
            LoginManager.getInstance().registerCallback(YUUISDK.callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    //通过接口
                    fbtokenapi();
                }

                @Override
                public void onCancel() {
                    LogUIUtils.d("facebook login cancel");
                }

                @Override
                public void onError(FacebookException error) {
                    LogUIUtils.d("facebook login error"+error);
                    toastTools.Text(mActivity,error.getMessage());
                }
            });
        } else {
            // 获取Access Token
            String facebookUrl = getFbTokenUrl() + AccessToken.getCurrentAccessToken().getToken();
            // Only the base URL is logged here; the full facebookUrl, which contains the token, is
            // not.
            LogUIUtils.d("access_token=" + getFbTokenUrl());
            HttpRequestSettings.getBody(facebookUrl, new NetworkCallback() {
                @Override
                public void onBody(String body, int code) {
                    LogUIUtils.e("fb登录的response=" + body);
                    fbLoginResult(body);
                }

                @Override
                public void fail() {

                }
            });
        }
    }
    /**
     * An empty device id ends guest login before any request, closing the loading overlay and
     * showing a toast. Unlike password login, success here saves no credentials, so
     * initLoginAccount has nothing new to prefill.
     */
    public void deviceLogin(){
        String currentDeviceId = shenTWInstance().getCurrentDeviceRandomUUID();
        if ("".equals(currentDeviceId)){
            LoadingProcessDialog.closeWindow(visitorDialog);
            toastTools.Text(mActivity,"network error");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("gameId", Ugameid);
        params.put("uuid", currentDeviceId);
        params.put("gamekey", shenTWInstance().CLIENT_SECRET);
        //send to server
        HttpRequestSettings.postBody(shenTWInstance().GUESTENTERURL, params, new NetworkCallback() {
            @Override
            public void onBody(String body, int code) {
                //关闭loading
                LoadingProcessDialog.closeWindow(visitorDialog);
                // The loading overlay has already been closed above, so returning on a null body
                // does not leave it open.
                if (body == null) {
                    return;
                }
                JSONObject bodyObject;
                try {
                    bodyObject = new JSONObject(body);
                    String Status = bodyObject.getString("Status");
                    if (Status.equals("1")) {
                        String Sdkuid = bodyObject.getString("Sdkuid");
                        mloginListener.ShenyuLoginSuccess(Sdkuid);
                        shenTWInstance().saveLastSignUserAccountID(Sdkuid);
                        //关闭对话窗
                        mDialog.dismiss();
                    }else{
                        String message = bodyObject.getString("msg");
                        toastTools.Text(mActivity,message);
                    }
                } catch (JSONException e) {
                     toastTools.Text(mActivity,e.getMessage());
                }
            }

            @Override
            public void fail() {
                //关闭loading
                LoadingProcessDialog.closeWindow(visitorDialog);
                toastTools.Text(mActivity,"network error");
            }
        });
    }

    //获取请求链接
    public String getFbTokenUrl(){
         // Asks the Graph API only for the token_for_business field; callers append the raw access
         // token directly, so the string must keep ending with "access_token=".
         return "https://graph.facebook.com/me?fields=token_for_business&access_token=";
    }

}
