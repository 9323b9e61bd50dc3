/*
 * Hosts a game page inside an Android WebView owned by the given activity and bridges it to the
 * YUUISDK singleton. The constructor shows a loading dialog. initView then configures the
 * settings, installs the JavaScript bridge and the web clients, reapplies the user agent and loads
 * the URL, in that order. When a page finishes, the login background view is hidden and the
 * loading dialog is closed. Page scripts call back through the Unityutils object to start
 * purchases and report the chosen zone.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorroria.ui.YUUISDK;
import com.dorroria.ui.twutils.ShenyuUtils;

public class GameMain {


    /**
     * Supplied by the constructor and used for UI-thread posting, dialogs, the files directory and
     * view lookup.
     */
    public  Activity activity;
    /**
     * Null until webViewConfigSettings runs; initView and setAgent dereference it, so they depend
     * on that method running first.
     */
    public WebSettings webSettings;

    public WebView webView;
    /**
     * Shown as soon as the constructor runs and closed only from onPageFinished.
     */
    public Dialog loadingDialog;

    // JavaScript bridge exposed to the game page
    public final class Unityutils {

        /**
         * Page JavaScript calls this off the UI thread, so the purchase is posted to the UI thread
         * before the SDK is called. The SDK receives RoleId first, then Serverid, sku, Ctext and
         * coOrderId, which is not the JavaScript argument order.
         */
        @JavascriptInterface
        public void store(String Serverid,String coOrderId,final String sku,String Ctext,final String RoleId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    YUUISDK.instanceShenyuSDK().StartIAPPay(activity,RoleId,Serverid,sku,Ctext,coOrderId);
                }
            });

        }

        /**
         * Runs directly on the bridge thread and passes roleId before serverId, the reverse of the
         * JavaScript argument order.
         */
        @JavascriptInterface
        public void zone(String serverId,String roleId) {
            YUUISDK.instanceShenyuSDK().ZoneServer(roleId,serverId);

        }
    }



    public GameMain(WebView gameWebView,Activity activity){
        this.activity=activity;
        webView=gameWebView;
        loadingDialog= ShenyuUtils.LoadingProcessDialog.showMsgWithDialog(activity,"loading....");

    }



    public void webViewConfigSettings(){
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.requestFocusFromTouch();
        webSettings = webView.getSettings();
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // The flag is static for the whole process; it is true only when the app is built
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }


    public void setWebClients(){


        // Only methods marked JavascriptInterface are reachable, through the page's global
        // Unityutils object.
        webView.addJavascriptInterface(new Unityutils(), "Unityutils");
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedSslError(WebView view,
                                           final SslErrorHandler handler,
                                           SslError error) {
                // Shown for every certificate error. Both buttons call handler.cancel(), so the
                // load stops whichever one is chosen.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("SSL Cert Invalid");
                builder.setPositiveButton("continue",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                builder.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }


            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished page, including later navigations, and hides the login
                // background each time.
                setBackgroundViewNone();
                webView.getSettings().setLoadsImagesAutomatically(true);
                Log.e("log", "url:" + url);
                ShenyuUtils.LoadingProcessDialog.closeWindow(loadingDialog);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap m) {
                super.onPageStarted(view, url, m);
                Log.e("log", "ddd:1");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web schemes return false so the WebView keeps loading them itself; for example,
                // tel: or market: fall through to the system.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }

                // Otherwise allow the OS to handle it
                try{
                    // A scheme with no handling app throws here; the exception is swallowed and
                    // true still stops the WebView load.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }catch (Exception e){}
                return true;
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

    }

    public void initView(String url){
        // Must run first because it assigns webSettings, which every following line uses.
        webViewConfigSettings();
        webSettings.setDomStorageEnabled(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);//解决图片不显示
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true); //支持缩放，默认为true。是下面那个的前提。
        webSettings.setBuiltInZoomControls(false); //设置内置的缩放控件
        webSettings.setDatabaseEnabled(true);
        // Database storage is kept in a gameWebViewCache folder under the app's private files
        // directory.
        String dir = activity.getFilesDir().getAbsolutePath() + "/"+"gameWebViewCache";

        webSettings.setDatabasePath(dir);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);//https 頁面不載入 http 內容
        setWebClients();
        setAgent();
        startLoadingGameSource(url);
    }

    public void setAgent(){
        // Reads the current user agent and writes the same string back unchanged, so the visible
        // result is the debug log entry.
        String ua =  webSettings.getUserAgentString();
        Log.d("agent",ua);
        webView.getSettings().setUserAgentString(ua);
    }

    public void startLoadingGameSource(String url){
        webView.loadUrl(url);
    }


    public void setBackgroundViewNone(){
        // The activity layout must contain R.id.login_bg, or findViewById returns null and this
        // line throws NullPointerException.
        activity.findViewById(R.id.login_bg).setVisibility(View.GONE);

    }
}
