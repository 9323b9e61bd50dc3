/*
 * Checks guest login sends this device's uuid to quickloginapi and that, after a restart, the same
 * device gets the same user id.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;

public class GuestLoginTest extends AppTestSupport {

    @Test
    public void guestLoginGivesThisDeviceTheSameUserEachTime() throws Exception {
        Activity activity = start().get();
        String userId = guestLogin(activity);
        assertNotNull(receivedWith("/sdk/quickloginapi.php", "uuid", deviceId()));

        activity = restart().get();
        assertEquals(userId, guestLogin(activity));
    }
}
