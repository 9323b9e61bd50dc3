/*
 * Robolectric tests that use the AppTestSupport helpers. One signs in as a guest, calls zone on
 * the Unityutils JavaScript bridge, and checks the /sdk/roleapi.php request recorded for that
 * user. The other restarts the activity, checks that billing was disconnected and that both SDK
 * instances were replaced, and then signs in again.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorroria.ui.YUUISDK;
import com.dorroria.ui.twutils.ShenyuUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

public class ZoneLifecycleTest extends AppTestSupport {

    @Test
    public void zoneReportsServerAndRoleWithSignedInUser() throws Exception {
        Activity activity = start().get();
        String userId = guestLogin(activity);
        GameMain.Unityutils bridge = (GameMain.Unityutils) shadowOf(gameView(activity)).getJavascriptInterface("Unityutils");
        bridge.zone("server-3", "role-9");
        // The role request may be recorded only after zone returns, so the test waits until it
        // exists before reading its fields.
        waitFor(() -> receivedWith("/sdk/roleapi.php", "userId", userId) != null);
        Map<String, String> role = receivedWith("/sdk/roleapi.php", "userId", userId);
        assertEquals("server-3", role.get("serverId"));
        assertEquals("role-9", role.get("roleId"));
        assertEquals("game1001", role.get("gameId"));
    }

    @Test
    public void destroyEndsBillingAndResetsSdkSoNewStartWorks() throws Exception {
        start();
        YUUISDK sdk = YUUISDK.instanceShenyuSDK();
        ShenyuUtils utils = ShenyuUtils.shenTWInstance();

        // The log check depends on the stub BillingClient writing "connection ended" under its own
        // tag when endConnection runs during the restart.
        Activity activity = restart().get();
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(log -> log.msg.equals("connection ended")));
        assertNotSame(sdk, YUUISDK.instanceShenyuSDK());
        assertNotSame(utils, ShenyuUtils.shenTWInstance());
        guestLogin(activity);
    }
}
