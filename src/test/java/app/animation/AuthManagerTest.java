/*
 * Signs in through the rule's server and checks what AuthManager and Session hold afterwards. With
 * the right password, they hold the user type, id, token, home page URL and first folder; with a
 * wrong one, there is no connection and no token.
 */
package app.animation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.Session;
import stubs.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void signingInWithTheStoredLoginGivesTheUserIdTokenHomePageAndFolders() {
        stub.signIn("anna@example.org", "anna-pass");
        assertEquals(1, Session.getMyUserType());
        // The expected token is read from the server's users record with id 1, the same id Session
        // reports for the signed-in user.
        assertEquals(stub.server.find("users", "id", 1).optString("token"), AuthManager.getToken());
        assertEquals(1, Session.getMyUser().getId());
        assertEquals(stub.server.getBaseUrl() + "home/anna", AuthManager.getState().getAppUrl());
        assertEquals("Папка отдела продаж", AuthManager.getFolders().get(0).getTitle());
    }

    @Test
    public void aWrongPasswordLeavesTheAppSignedOut() {
        stub.signIn("anna@example.org", "not-her-password");
        assertFalse(Session.isConnected());
        assertNull(AuthManager.getToken());
    }
}
