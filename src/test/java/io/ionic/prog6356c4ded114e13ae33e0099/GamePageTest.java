/*
 * Checks the game WebView after a guest login: the Unityutils JavaScript bridge, mixed content
 * being blocked, the loading dialog and login background staying until onPageFinished, how links
 * are routed, and an SSL error prompt that cancels the load instead of proceeding.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GamePageTest extends AppTestSupport {

    private Activity loggedIn() throws Exception {
        Activity activity = start().get();
        guestLogin(activity);
        return activity;
    }

    @Test
    public void gamePageHasBridgeAndItsFinishClosesLoadingAndBackground() throws Exception {
        Activity activity = loggedIn();
        WebView game = gameView(activity);
        assertNotNull(shadowOf(game).getJavascriptInterface("Unityutils"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, game.getSettings().getMixedContentMode());
        Dialog loading = dialogWith(R.id.tipTextView);
        assertTrue(loading.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_bg).getVisibility());

        // Robolectric does not finish page loads by itself, so the client's onPageFinished is
        // called by hand; idling runs the UI work it posts.
        shadowOf(game).getWebViewClient().onPageFinished(game, shadowOf(game).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.login_bg).getVisibility());
    }

    @Test
    public void webLinksStayOthersGoToSystemAndSslErrorsAreNotPassed() throws Exception {
        Activity activity = loggedIn();
        WebView game = gameView(activity);
        WebViewClient client = shadowOf(game).getWebViewClient();

        // False means the WebView loads an https link itself, so no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(game, "https://www.gamesdk.example/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A non-web scheme is handed to the system as ACTION_VIEW and the WebView does not load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(game, "market://details?id=game"));
        Intent system = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals(Uri.parse("market://details?id=game"), system.getData());

        // One-element arrays let the anonymous handler record which of its methods was called.
        boolean[] proceeded = {false};
        boolean[] cancelled = {false};
        client.onReceivedSslError(game, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SSL Cert Invalid", shadowOf(ask).getMessage().toString());
        // Even the positive button must lead to cancel, never to proceed.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(proceeded[0]);
        assertTrue(cancelled[0]);
    }
}
