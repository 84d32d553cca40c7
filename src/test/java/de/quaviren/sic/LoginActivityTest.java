/*
 * Drives LoginActivity through typed credentials and checks four things. A good sign-in starts the
 * control panel with the person's details and saves the settings. Each refused sign-in shows its
 * own message and saves nothing. One Enter key press signs in exactly once. beautifyUrl normalises
 * the URLs it is given.
 */
package de.quaviren.sic;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.net.ServerSocket;

import de.quaviren.sic.Activities.LoginActivity;
import de.quaviren.sic.Activities.MainActivity;
import de.quaviren.sic.Classes.SettingsHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends SicTestBase {

    @Test
    public void signInSavesSettingsAndOpensPanelWithThePerson() {
        LoginActivity login = typeLogin(server.url(), USER, PASSWORD);
        Intent intent = signIn(login);

        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sabine", intent.getStringExtra("firstName"));
        assertEquals("Wächter", intent.getStringExtra("lastName"));
        assertEquals("Quaviren Sicherheit", intent.getStringExtra("company"));
        assertEquals("Sommerfest Quaviren 2026", intent.getStringExtra("eventName"));
        SettingsHandler settings = SettingsHandler.getInstance(login);
        // The URL, user, password and person id are saved only after a successful sign-in.
        assertEquals(server.url(), settings.getURL());
        assertEquals(USER, settings.getUser());
        assertEquals(PASSWORD, settings.getPassword());
        assertEquals("P-100", settings.getPersonId());
    }

    @Test
    public void refusedSignInsShowTheirMessageAndSaveNothing() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port; closing the socket right away leaves a port on which
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Each case gives a URL, a password and the name of the expected message string. The cases
        // are a wrong password, a wrong path on the right host, and an unreachable port.
        String[][] cases = {
                {server.url(), "falsch", "wrong_login_data"},
                {server.url().replace("ems/event/", "falsch/"), PASSWORD, "wrong_url"},
                {"https://127.0.0.1:" + closedPort + "/ems/event/", PASSWORD, "no_connection_possible"},
        };
        for (String[] refused : cases) {
            LoginActivity login = typeLogin(refused[0], USER, refused[1]);
            clickText(login, login.getString(R.string.login));
            waitForReply();

            // Turns the message name from the case into its string resource id so the shown text
            // can be compared.
            int expected = login.getResources().getIdentifier(refused[2], "string", login.getPackageName());
            assertEquals(login.getString(expected), ((TextView) login.findViewById(R.id.error_message)).getText().toString());
            assertNull(shadowOf(login).getNextStartedActivity());
            // An empty user shows that a refused sign-in wrote nothing to the settings.
            assertEquals("", SettingsHandler.getInstance(login).getUser());
        }
    }

    @Test
    public void oneEnterInThePasswordFieldSignsInOnce() {
        LoginActivity login = typeLogin(server.url(), USER, PASSWORD);
        View password = login.findViewById(R.id.password);
        // Both key-down and key-up are sent, so a listener that reacted to both events would start
        // the panel twice and fail the null check below.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitForReply();

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void beautifyUrlAddsSchemeAndTrailingSlash() {
        LoginActivity login = typeLogin("", "", "");
        assertEquals("https://ems.example/ems/event/", login.beautifyUrl("  ems.example/ems/event "));
        assertEquals("http://ems.example/ems/event/", login.beautifyUrl("http://ems.example/ems/event"));
        assertEquals("https://ems.example/ems/event/", login.beautifyUrl("https://ems.example/ems/event/"));
    }
}
