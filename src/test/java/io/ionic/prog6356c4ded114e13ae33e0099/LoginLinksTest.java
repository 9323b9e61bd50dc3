/*
 * Checks two links on the login dialog: the privacy link opening MainUIActivity, whose WebView
 * loads the privacy address with this device's uuid, and delete account asking for confirmation
 * that cancel dismisses while the login dialog stays.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.dorroria.ui.ActivityUI.MainUIActivity;
import com.dorroria.ui.twutils.ShenyuUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginLinksTest extends AppTestSupport {

    @Test
    public void privacyLinkOpensPrivacyPageForThisDeviceAndItsCloseFinishesIt() throws Exception {
        Activity activity = start().get();
        click(dialogWith(R.id.game_privacy), R.id.game_privacy);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainUIActivity.class.getName(), opened.getComponent().getClassName());

        // The started intent is only recorded, so the test builds the page itself from that
        // intent.
        Activity page = Robolectric.buildActivity(MainUIActivity.class, opened).setup().get();
        WebView view = page.findViewById(R.id.load_view);
        // For example PRIVACY followed by "?uuid=" and the id returned by
        // getCurrentDeviceRandomUUID.
        assertEquals(ShenyuUtils.shenTWInstance().PRIVACY + "?uuid=" + deviceId(), shadowOf(view).getLastLoadedUrl());
        page.findViewById(R.id.user_service).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void deleteAccountAsksToConfirmAndCancelGoesBackToLogin() throws Exception {
        start();
        Dialog login = dialogWith(R.id.delete_account_btn);
        click(login, R.id.delete_account_btn);
        // The confirmation is found as the latest dialog holding a cancel button.
        Dialog confirm = dialogWith(R.id.btn_cancel);
        assertTrue(confirm.isShowing());

        click(confirm, R.id.btn_cancel);
        assertFalse(confirm.isShowing());
        assertTrue(login.isShowing());
    }
}
