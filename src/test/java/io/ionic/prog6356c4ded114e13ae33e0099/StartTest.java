/*
 * Checks what launch does: the billing client logs "connected", and the login dialog shows the
 * login panel with the register panel hidden. sdk_login_account and login_back_id swap the two
 * panels, and a version report carrying this device's id reaches versionstatsapi.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

public class StartTest extends AppTestSupport {

    @Test
    public void startConnectsBillingShowsLoginDialogWithBothPanelsAndReportsVersion() throws Exception {
        start();
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(log -> log.msg.equals("connected")));
        Dialog login = dialogWith(R.id.layout_login_name);
        assertTrue(login.isShowing());
        View loginPanel = login.findViewById(R.id.layout_login_name);
        View registerPanel = login.findViewById(R.id.layout_login_reg);
        assertEquals(View.VISIBLE, loginPanel.getVisibility());
        assertEquals(View.GONE, registerPanel.getVisibility());

        click(login, R.id.sdk_login_account);
        assertEquals(View.VISIBLE, registerPanel.getVisibility());
        assertEquals(View.GONE, loginPanel.getVisibility());
        click(login, R.id.login_back_id);
        assertEquals(View.VISIBLE, loginPanel.getVisibility());

        // The report is sent from a background thread, so the test waits for it to reach the
        // server before reading its fields.
        waitFor(() -> receivedWith("/sdk/versionstatsapi.php", "deviceId", deviceId()) != null);
        Map<String, String> report = receivedWith("/sdk/versionstatsapi.php", "deviceId", deviceId());
        assertEquals("9.9", report.get("version"));
        assertEquals("game1001", report.get("gameId"));
    }
}
