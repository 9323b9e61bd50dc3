/*
 * Shows the privacy page inside a WebView when the activity is created, with no title bar, and
 * lets the user close it by tapping the user_service view. onCreate sets the layout and then calls
 * loadPrivacyUrl. That method builds the address from ShenyuUtils' PRIVACY value plus a device
 * UUID query parameter and hands it to the nested PrivacyWebViewUtils. That helper shows a loading
 * dialog as soon as it is built, configures the WebView's settings and clients, and starts the
 * load. When a page finishes, it closes the dialog and hides the login_bg view of the same
 * activity.
 */
package com.dorroria.ui.ActivityUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorroria.ui.R;
import com.dorroria.ui.twutils.ShenyuUtils;

/**
 *  在 WebView 中展示隐私条款页面
 */
public class MainUIActivity extends Activity {
    /**
     * Holds the base address with an open uuid parameter; initurl sets it and loadPrivacyUrl reads
     * it once.
     */
    public String loadingUrl;
    public TextView user_service;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before loadPrivacyUrl, since that method looks up load_view and
        // user_service by id, and the helper later looks up login_bg.
        setContentView(R.layout.twsdk_layout_privacy_ui);
        loadPrivacyUrl();
    }

    public void initurl(){
        // The query string ends at "uuid=" so that loadPrivacyUrl can append the device UUID.
        // initurl must run before that concatenation, or the URL would start with "null".
        loadingUrl = ShenyuUtils.shenTWInstance().PRIVACY+"?uuid=";
    }

    public void loadPrivacyUrl(){
        initurl();
        WebView webView = findViewById(R.id.load_view);
        user_service = findViewById(R.id.user_service);

        // Tapping the user_service view closes the activity, and the WebView with it.
        user_service.setOnClickListener(v -> {
            finish();

        });

        // Constructing the helper already shows the loading dialog, which stays up until
        // onPageFinished closes it. Example: with PRIVACY as P and a UUID u, the page loaded is
        // P?uuid=u.
        PrivacyWebViewUtils privacyWebViewUtils = new PrivacyWebViewUtils(webView,MainUIActivity.this);
        String uuid = ShenyuUtils.shenTWInstance().getCurrentDeviceRandomUUID();
        privacyWebViewUtils.privacyweb(loadingUrl + uuid);
    }


    /**
     * Owns the WebView setup for one page load. privacyweb is the only entry point used here and
     * must be called before the other setters, because it calls webViewConfigSettings, which is
     * what assigns webSettings.
     */
    public static class PrivacyWebViewUtils {

        public WebView webView;
        public WebSettings webSettings;
        public Dialog loadingDialog;
        public Activity activity;

        public PrivacyWebViewUtils(WebView view, Activity activity) {
            this.activity = activity;
            this.webView = view;
            loadingDialog = ShenyuUtils.LoadingProcessDialog.showMsgWithDialog(activity,"Loading....");
        }

        /**
         * Assigns webSettings; privacyweb uses that field right after, so calling its setters
         * before this method would throw a NullPointerException.
         */
        public void webViewConfigSettings() {
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.requestFocusFromTouch();
            webSettings = webView.getSettings();
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        public void setWebClients() {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                    // The default WebViewClient handling cancels the request on any SSL error, so
                    // pages with certificate problems do not load.
                    super.onReceivedSslError(view, handler, error);

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }


                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs on every finished load, including navigations inside the page, so
                    // hiding the background and closing the dialog repeat each time.
                    setBackgroundViewNone();
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    Log.e("log","url:"+url);
                    ShenyuUtils.LoadingProcessDialog.closeWindow(loadingDialog);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    Log.e("log","ddd:1");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    /*非 http/https 链接交给系统 Intent 处理*/
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        // Returning false lets the WebView load web links itself. Any other
                        // scheme, such as intent:, mailto: or market:, is handed to the system,
                        // and returning true stops the WebView from trying to load it.
                        return false;
                    }
                    else {
                        try {
                            intentHandlePackage(url);
                        }catch (Exception e){}
                        return true;
                    }
                }

            });

            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }
            });
        }

        private void intentHandlePackage(String url) {
            Intent intent;
            try{
                if(url.startsWith("intent://")){
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // 网页传来的 intent 只允许打开可浏览的页面
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the explicit component and selector makes the system resolve the
                    // intent by matching, so it reaches only activities that declare the added
                    // category.
                    intent.setComponent(null);
                    intent.setSelector(null);
                }else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                activity.startActivity(intent);
            }catch (Exception e){

            }

        }

        public void privacyweb(String loadingUrl) {

            webViewConfigSettings();

            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            //设置阻塞图片加载缓冲快
            webSettings.setBlockNetworkImage(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);
            //设置缩放按钮
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDatabaseEnabled(true);
            // Database storage goes into a gameWebViewCache folder under the app's private files
            // directory.
            String dir = activity.getFilesDir().getAbsolutePath()+"/"+"gameWebViewCache";
            webSettings.setDatabasePath(dir);
            // HTTP resources requested from an HTTPS page are not loaded.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            setWebClients();
            webView.getSettings().setUserAgentString(webSettings.getUserAgentString());

            getGameAgent();
            startLoadingPrivacyPage(loadingUrl);


        }

        public void startLoadingPrivacyPage(String loadingUrl) {
            webView.loadUrl(loadingUrl);
        }

        public void getGameAgent() {

        }

        /**
         * Uses the activity passed to the constructor; its current layout must contain login_bg,
         * or findViewById returns null and this throws.
         */
        public void setBackgroundViewNone() {
            activity.findViewById(R.id.login_bg).setVisibility(View.GONE);
        }
    }


}
