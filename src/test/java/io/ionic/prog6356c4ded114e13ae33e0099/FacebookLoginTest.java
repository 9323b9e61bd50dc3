/*
 * Checks Facebook sign-in from the login dialog. signIn clicks the button, takes the activity the
 * app starts for a result with action com.facebook.LOGIN, and feeds back a result code and an
 * intent whose "account" extra names the account. Tests cover the first registration event being
 * logged once, the same account mapping to the same user, a still-current token skipping the
 * sign-in screen, and cancelled, empty or unfinished sign-ins leaving the dialog open.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.dorroria.ui.twutils.ShenyuUtils;
import com.facebook.AccessToken;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class FacebookLoginTest extends AppTestSupport {

    /** Clicks fb_login and answers the sign-in screen that it starts, as the host does. */
    private static void signIn(Activity activity, int resultCode, Intent result) {
        click(dialogWith(R.id.fb_login), R.id.fb_login);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.LOGIN", signIn.intent.getAction());
        // Delivers the result to the activity as the host would when the sign-in screen closes.
        shadowOf(activity).receiveResult(signIn.intent, resultCode, result);
    }

    private static long registrationEvents() {
        // Counts AppEventsLogger lines ending with the registration event; a count of 1 after
        // several sign-ins proves only the first sign-in of an account logs it.
        return ShadowLog.getLogsForTag("AppEventsLogger").stream()
                .filter(log -> log.msg.endsWith("fb_mobile_complete_registration")).count();
    }

    @Test
    public void facebookSignInLoadsGamePageAndLogsFirstRegistration() throws Exception {
        Activity activity = start().get();
        signIn(activity, Activity.RESULT_OK, new Intent().putExtra("account", "ana@example.com"));
        String userId = awaitGamePage(activity);
        assertEquals(userId, ShenyuUtils.shenTWInstance().LastSignUserAccountID());
        assertEquals(1, registrationEvents());
    }

    @Test
    public void sameAccountGetsSameUserWithoutNewRegistrationAndValidTokenSkipsSignIn() throws Exception {
        Intent account = new Intent().putExtra("account", "bo@example.com");
        Activity activity = start().get();
        signIn(activity, Activity.RESULT_OK, account);
        String userId = awaitGamePage(activity);

        activity = restart().get();
        // The token from the earlier sign-in is still current after restart, so no sign-in screen
        // may start and the game page loads directly.
        click(dialogWith(R.id.fb_login), R.id.fb_login);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(userId, awaitGamePage(activity));

        activity = restart().get();
        // Clearing the token forces the sign-in screen again; the same account must get the same
        // user id without a second registration event.
        AccessToken.setCurrentAccessToken(null);
        signIn(activity, Activity.RESULT_OK, account);
        assertEquals(userId, awaitGamePage(activity));
        assertEquals(1, registrationEvents());
    }

    @Test
    public void cancelledOrFailedSignInKeepsLoginDialog() throws Exception {
        Activity activity = start().get();
        Dialog login = dialogWith(R.id.fb_login);
        // Counts Graph /me requests so the test can prove failed sign-ins never reach Graph.
        int graphCalls = received("/me").size();
        signIn(activity, Activity.RESULT_CANCELED, null);
        // RESULT_OK without an "account" extra counts as a failed sign-in and must show the
        // no-account toast.
        signIn(activity, Activity.RESULT_OK, new Intent());
        waitFor(() -> "The sign-in returned no account".equals(ShadowToast.getTextOfLatestToast()));
        Thread.sleep(300);
        assertTrue(login.isShowing());
        assertNull(shadowOf(gameView(activity)).getLastLoadedUrl());
        assertEquals(graphCalls, received("/me").size());
    }

    @Test
    public void firstSignInThatServerCannotFinishKeepsLoginDialog() throws Exception {
        Activity activity = start().get();
        ShenyuUtils.shenTWInstance().FACEBOOKLOGINFINSHURL = "https://www.gamesdk.example/sdk/moved.php";
        Dialog login = dialogWith(R.id.fb_login);
        signIn(activity, Activity.RESULT_OK, new Intent().putExtra("account", "cy@example.com"));
        // Waits until the finish request has reached the server, then sleeps and idles so any
        // reply handling on the main thread has run before checking the dialog.
        waitFor(() -> !received("/sdk/moved.php").isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isShowing());
        assertNull(shadowOf(gameView(activity)).getLastLoadedUrl());
    }
}
