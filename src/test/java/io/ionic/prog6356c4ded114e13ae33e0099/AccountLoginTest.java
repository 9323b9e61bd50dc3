/*
 * Drives the login and register panels of the login dialog against the test server. Each instance
 * has its own name, so the server, which is started once and shared by all tests, never sees a
 * clash from an earlier test. Tests check that registration loads the game page and that the saved
 * name and password fill the dialog after a restart. Others check that login reaches the same
 * user, that server refusals and unreadable replies keep the dialog open, and that bad lengths are
 * refused before anything is sent.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.dorroria.ui.twutils.ShenyuUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountLoginTest extends AppTestSupport {
    private static int accounts;
    /**
     * Unique per instance: nanoTime modulo 1000000 followed by a rising counter; e.g. 123456 and 0
     * give "player1234560".
     */
    private final String name = "player" + System.nanoTime() % 1000000 + accounts++;

    /** Opens the register panel and sends this test's name with the password. */
    private void submitRegistration(Dialog login, String password) {
        // sdk_login_account switches the dialog from the login panel to the register panel.
        click(login, R.id.sdk_login_account);
        type(login, R.id.reg_edt_general_name, name);
        type(login, R.id.reg_edt_psw, password);
        click(login, R.id.btn_login_reg_confirm);
    }

    private String register(Activity activity, String password) throws Exception {
        Dialog login = dialogWith(R.id.layout_login_reg);
        submitRegistration(login, password);
        String userId = awaitGamePage(activity);
        // The dialog is dismissed from work posted to the main thread after the reply arrives, so
        // this waits instead of asserting at once.
        waitFor(() -> !login.isShowing());
        return userId;
    }

    @Test
    public void registerLoadsGamePageAndSavesAccountForNextStart() throws Exception {
        String userId = register(start().get(), "secret12");
        assertTrue(userId.matches("\\d+"));

        // restart destroys the running activity and launches again; the login fields must now hold
        // the account saved by the registration.
        restart();
        Dialog login = dialogWith(R.id.layout_login_name);
        assertEquals(name, ((TextView) login.findViewById(R.id.edt_general_name)).getText().toString());
        assertEquals("secret12", ((TextView) login.findViewById(R.id.edt_psw)).getText().toString());
    }

    @Test
    public void accountLoginLoadsGamePageForThatAccount() throws Exception {
        String userId = register(start().get(), "secret12");

        Activity activity = restart().get();
        Dialog login = dialogWith(R.id.layout_login_name);
        // Logs in with the fields filled from the saved account, without typing.
        click(login, R.id.btn_login_reg);
        assertEquals(userId, awaitGamePage(activity));
    }

    @Test
    public void serverRefusalsShowItsMessageAndKeepDialog() throws Exception {
        register(start().get(), "secret12");

        Activity activity = restart().get();
        Dialog login = dialogWith(R.id.layout_login_name);
        type(login, R.id.edt_psw, "wrong-password");
        click(login, R.id.btn_login_reg);
        // The server's refusal text is shown as a toast; waitFor is needed because the reply comes
        // on a background thread.
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));

        // Registering the name that already exists must be refused by the server with its own
        // message.
        submitRegistration(login, "other123");
        waitFor(() -> "This username is already taken".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(login.isShowing());
        assertNull(shadowOf(gameView(activity)).getLastLoadedUrl());
    }

    @Test
    public void shortNameOrBadPasswordLengthIsRefusedBeforeSending() throws Exception {
        Activity activity = start().get();
        Dialog login = dialogWith(R.id.layout_login_name);
        // Counts requests already received, so later traffic from this test can be detected.
        int sent = server.received.size();
        String nameTip = activity.getString(R.string.twsdk_username_tips_text);
        String passwordTip = activity.getString(R.string.twsdk_msg_password_tips_text);

        click(login, R.id.sdk_login_account);
        // Each case is name, password and the expected toast: a 3-character name, a 5-character
        // and a 17-character password; "secret12" (8 characters) passes in the other tests.
        String[][] cases = {{"abc", "secret12", nameTip}, {name, "12345", passwordTip}, {name, "12345678901234567", passwordTip}};
        for (String[] c : cases) {
            type(login, R.id.reg_edt_general_name, c[0]);
            type(login, R.id.reg_edt_psw, c[1]);
            click(login, R.id.btn_login_reg_confirm);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // The login panel's button applies the same name check as the register panel.
        type(login, R.id.edt_general_name, "abc");
        type(login, R.id.edt_psw, "secret12");
        click(login, R.id.btn_login_reg);
        assertEquals(nameTip, ShadowToast.getTextOfLatestToast());

        // Gives any wrongly started request thread time to reach the server before the count is
        // compared.
        Thread.sleep(300);
        assertEquals(sent, server.received.size());
        assertNull(receivedWith("/sdk/accountregister.php", "username", name));
    }

    @Test
    public void unreadableServerReplyShowsErrorAndKeepsDialog() throws Exception {
        Activity activity = start().get();
        // Both requests go to a path whose reply the app cannot use, so each attempt should end in
        // one error toast.
        ShenyuUtils.shenTWInstance().USERLOGINACCOUNTURL = "https://www.gamesdk.example/sdk/moved.php";
        ShenyuUtils.shenTWInstance().USERREGTURL = "https://www.gamesdk.example/sdk/moved.php";
        Dialog login = dialogWith(R.id.layout_login_name);
        int toasts = ShadowToast.shownToastCount();
        type(login, R.id.edt_general_name, name);
        type(login, R.id.edt_psw, "secret12");
        click(login, R.id.btn_login_reg);
        // Counts toasts rather than matching text, since no fixed message is expected for an
        // unreadable reply.
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);

        submitRegistration(login, "secret12");
        waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertTrue(login.isShowing());
        assertNull(shadowOf(gameView(activity)).getLastLoadedUrl());
    }
}
