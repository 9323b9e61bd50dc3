package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorroria.ui.twutils.ShenyuUtils;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.GameServer;

/** Starts the app through its host and drives its real views against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected GameServer server;
    private final List<ActivityController<MainActivity>> running = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = AppHost.server();
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void stopApp() {
        for (ActivityController<MainActivity> controller : running) {
            controller.pause().stop().destroy();
        }
        running.clear();
    }

    protected ActivityController<MainActivity> start() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        running.add(controller);
        return controller;
    }

    /** Closes the app as a user does and starts it again. */
    protected ActivityController<MainActivity> restart() throws Exception {
        stopApp();
        return start();
    }

    /** The latest shown dialog that holds the view, or null. */
    protected static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    protected static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until the condition holds (network replies come from other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    protected static WebView gameView(Activity activity) {
        return activity.findViewById(R.id.game);
    }

    /** Waits for the game page and answers the user id that it was loaded for. */
    protected static String awaitGamePage(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(gameView(activity)).getLastLoadedUrl() != null);
        Uri url = Uri.parse(shadowOf(gameView(activity)).getLastLoadedUrl());
        assertTrue(url.toString().startsWith(ShenyuUtils.shenTWInstance().GAMEURLPLAY + "?userId="));
        return url.getQueryParameter("userId");
    }

    protected List<Map<String, String>> received(String path) {
        return server.received.stream().filter(p -> p.get("path").equals(path)).collect(Collectors.toList());
    }

    /** Guest login: answers the signed-in user id. */
    protected static String guestLogin(Activity activity) throws InterruptedException {
        click(dialogWith(R.id.quick_login), R.id.quick_login);
        return awaitGamePage(activity);
    }

    /** The first request to the path whose field has the value, or null. */
    protected Map<String, String> receivedWith(String path, String field, String value) {
        return received(path).stream().filter(p -> value.equals(p.get(field))).findFirst().orElse(null);
    }

    protected static String deviceId() {
        return ShenyuUtils.shenTWInstance().getCurrentDeviceRandomUUID();
    }
}
