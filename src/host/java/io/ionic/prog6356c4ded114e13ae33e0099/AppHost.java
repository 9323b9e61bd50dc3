package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorroria.ui.twutils.ShenyuUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;

import standin.GameServer;

/**
 * The host's part, which Android does on a phone: Robolectric starts the app here. The build's
 * keystore holds the certificate that signs the package and that the stand-in server serves.
 * Started by the README's start command, it prints what the screen shows once the app is up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static KeyStore keyStore;
    private static GameServer server;

    /** The game server stand-in, started once with the game id and secret of the app's manifest. */
    public static synchronized GameServer server() throws Exception {
        if (server == null) {
            Application app = RuntimeEnvironment.getApplication();
            keyStore = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), PASSWORD);
            server = new GameServer(ShenyuUtils.getMetaDataValue(app, "UGAME_ID"),
                    ShenyuUtils.getMetaDataValue(app, "UGAME_CLIENT_SECRET"), Paths.get("stubs/server/catalogue.csv"));
            server.start(keyStore, PASSWORD);
        }
        return server;
    }

    /** Signs the package, starts MainActivity as Android does and lets its delayed steps run. */
    public static ActivityController<MainActivity> launch() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(keyStore.getCertificate("standin").getEncoded())};
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    @Test
    public void start() throws Exception {
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("The screen shows " + (dialog == null ? "no dialog" : "a dialog:"));
        if (dialog != null) {
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  [" + (text.getText().length() > 0 ? text.getText() : text.getHint()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
