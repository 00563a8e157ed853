/*
 * Drives the account centre as a player would. Each test launches MainActivity, creates an account
 * either through the login dialog or directly with SignUpAPI, and opens the centre through
 * sdkLogout. It then clicks and types on the latest dialog and checks toasts, messages to the
 * game, stored session values and what the server reports. Helpers that call an API directly all
 * follow the same order: set a listener, send the request, then settle(), so the answer has
 * arrived before the listener's fields are read.
 */
package com.BraleDor.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.BraleDor.sdk_android.apis.SignInAPI;
import com.BraleDor.sdk_android.apis.SignUpAPI;
import com.BraleDor.sdk_android.apis.UserInfoAPI;
import com.BraleDor.sdk_android.apis.listener.LoginResponseListener;
import com.BraleDor.sdk_android.apis.listener.UserInformationResponseListener;
import com.BraleDor.sdk_android.dialogs.ChangePasswordDialog;
import com.BraleDor.sdk_android.dialogs.LinkAccountWithNextIdDialog;
import com.BraleDor.sdk_android.dialogs.LinkEmailToAccountDialog;
import com.BraleDor.sdk_android.dialogs.OkamiAlertDialog;
import com.BraleDor.sdk_android.dialogs.UserInformationDialog;
import com.BraleDor.sdk_android.dialogs.VerifyCodeDialog;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.models.UserInfo;
import com.BraleDor.sdk_android.models.UserLogin;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.facebook.AccessToken;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.tiktok.TikTokBusinessSdk;

import gameserver.GameServer;

import org.junit.Test;

/** Jobs 8-13: the account centre and what it opens. */
public class AccountCentreJobsTest extends AppTestBase {
    /**
     * One listener serves both sign-in and user-info requests. Login outcomes land in text as "ok
     * <name>" or "error <message>", user info lands in info, and a field stays null when its
     * callback never fires.
     */
    private static class Result implements LoginResponseListener, UserInformationResponseListener {
        String text;
        UserInfo info;

        public void onSuccess(UserLogin u) { text = "ok " + u.getUserName(); }
        public void onSuccess(UserInfo i) { info = i; }
        public void onError(String m) { text = "error " + m; }
    }

    /**
     * Signs in outside any dialog and returns the listener's text, so a test can check which
     * password the server now accepts, e.g. "ok ann_1" or "error Incorrect username or password".
     */
    private String signIn(String user, String password) {
        Result r = new Result();
        SignInAPI api = new SignInAPI(activity, user, password);
        api.setListener(r);
        api.Request();
        settle();
        return r.text;
    }

    /**
     * Asks the server for the stored session's account details; returns null if no success
     * callback arrived before settle() returned.
     */
    private UserInfo serverInfo() {
        Result r = new Result();
        UserInfoAPI api = new UserInfoAPI(activity);
        api.setListener(r);
        api.Request();
        settle();
        return r.info;
    }

    /**
     * Creates a Google account by passing sourceId as both user name and source id, with empty
     * passwords. An empty email gives an account with no email, which the link-email test relies
     * on. The outcome is not checked here.
     */
    private void googleAccount(String sourceId, String email) {
        SignUpAPI api = new SignUpAPI(activity, sourceId, "", "", LoginType.GOOGLE, sourceId, email);
        api.setListener(new Result());
        api.Request();
        settle();
    }

    /**
     * With a user signed in, sdkLogout opens the account centre rather than signing out; the
     * assertion stops a test early if that dialog did not appear.
     */
    private void openCentre() {
        activity.sdkLogout();
        settle();
        assertTrue(dialog() instanceof UserInformationDialog);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int shown(int id) {
        return view(id).getVisibility();
    }

    /**
     * A NextId account registered with an email shows neither link prompt, and the two nav labels
     * swap which pane is visible.
     */
    @Test
    public void accountCentreShowsStoredUserAndSwitchesPanes() {
        launch();
        int uid = registerFromLoginDialog("ann_1", "secret1", "ann@example.com");
        openCentre();
        assertEquals(String.valueOf(uid), text(R.id.user_id_text));
        assertEquals("ann_1", text(R.id.username_text));
        assertEquals("ann@example.com", text(R.id.email_text));
        assertEquals(View.GONE, shown(R.id.email_link_text));
        assertEquals(View.GONE, shown(R.id.account_link_text));
        assertEquals(View.VISIBLE, shown(R.id.profile_pane));
        assertEquals(View.GONE, shown(R.id.security_pane));
        click(R.id.nav_security_text);
        assertEquals(View.GONE, shown(R.id.profile_pane));
        assertEquals(View.VISIBLE, shown(R.id.security_pane));
        assertEquals(View.VISIBLE, shown(R.id.change_password_text));
        click(R.id.nav_profile_text);
        assertEquals(View.VISIBLE, shown(R.id.profile_pane));
    }

    /**
     * A wrong current password keeps the dialog open and the right one closes it; afterwards only
     * the new password signs in.
     */
    @Test
    public void changePasswordFromAccountCentre() {
        launch();
        registerFromLoginDialog("ann_1", "secret1", "ann@example.com");
        openCentre();
        click(R.id.nav_security_text);
        click(R.id.change_password_text);
        assertTrue(dialog() instanceof ChangePasswordDialog);
        type(R.id.old_password_input, "wrong99");
        type(R.id.password_input, "newpass2");
        type(R.id.confirm_password_input, "newpass2");
        click(R.id.change_password_btn);
        assertEquals("Current password is incorrect", toast());
        assertTrue(dialog().isShowing());
        type(R.id.old_password_input, "secret1");
        click(R.id.change_password_btn);
        assertEquals("Password changed", toast());
        assertFalse(dialog().isShowing());
        assertEquals("ok ann_1", signIn("ann_1", "newpass2"));
        assertEquals("error Incorrect username or password", signIn("ann_1", "secret1"));
    }

    /**
     * A Google account starts unlinked, so the centre offers linking and hides the password
     * change. Linking with "Ann_G" stores the name lower-cased as "ann_g", which then signs in
     * with the chosen password.
     */
    @Test
    public void linkGoogleAccountWithNextIdFromAccountCentre() {
        launch();
        googleAccount("g-ann", "ann@example.com");
        assertFalse(serverInfo().isLinkNextId());
        openCentre();
        assertEquals(View.VISIBLE, shown(R.id.account_link_text));
        assertEquals(View.GONE, shown(R.id.change_password_text));
        click(R.id.account_link_text);
        assertTrue(dialog() instanceof LinkAccountWithNextIdDialog);
        type(R.id.username_input, "Ann_G");
        type(R.id.password_input, "secret1");
        type(R.id.confirm_password_input, "secret1");
        click(R.id.link_account_btn);
        assertEquals("Account linked to NextId ann_g", toast());
        assertFalse(dialog().isShowing());
        UserInfo info = serverInfo();
        assertTrue(info.isLinkNextId());
        assertEquals("ann_g", info.getUsername());
        assertEquals("ok ann_g", signIn("ann_g", "secret1"));
    }

    /**
     * Logging in with the stored session of an unlinked Google account reports OnLoginSuc once and
     * then asks to link; the positive button opens the link dialog.
     */
    @Test
    public void loginWithUnlinkedAccountPromptsToLink() {
        launch();
        googleAccount("g-ann", "");
        activity.sdkLogin();
        settle();
        assertEquals(1, sent("OnLoginSuc").size());
        assertTrue(dialog() instanceof OkamiAlertDialog);
        assertEquals(activity.getString(R.string.APP_ask_link_nextId_title), text(R.id.title_text));
        click(R.id.positive_btn);
        assertTrue(dialog() instanceof LinkAccountWithNextIdDialog);
    }

    /**
     * Email linking goes through VerifyCodeDialog. A rejected code shows an error and leaves the
     * flow open, while the code GameServer last mailed to that address links it.
     */
    @Test
    public void linkEmailWithMailedCode() {
        launch();
        googleAccount("g-ann", "");
        openCentre();
        assertEquals(View.VISIBLE, shown(R.id.email_link_text));
        click(R.id.email_link_text);
        assertTrue(dialog() instanceof LinkEmailToAccountDialog);
        type(R.id.email_input, "ann@example.com");
        click(R.id.agree_btn);
        assertTrue(dialog() instanceof VerifyCodeDialog);
        assertEquals("A verification code was sent to ann@example.com", toast());
        type(R.id.verify_code_input, "000000");
        click(R.id.agree_btn);
        assertEquals("The verification code is incorrect", toast());
        type(R.id.verify_code_input, GameServer.lastCode("ann@example.com"));
        click(R.id.agree_btn);
        assertEquals("Email ann@example.com is linked to your account", toast());
        assertFalse(dialog().isShowing());
        assertEquals("ann@example.com", serverInfo().getEmail());
    }

    /**
     * Confirming the delete alert removes the account on the server and clears the stored session
     * (empty token, user id -1, no user info), so signing in again fails.
     */
    @Test
    public void deleteAccountAfterConfirming() {
        launch();
        registerFromLoginDialog("ann_1", "secret1", "ann@example.com");
        openCentre();
        click(R.id.nav_security_text);
        click(R.id.delete_account_text);
        assertTrue(dialog() instanceof OkamiAlertDialog);
        click(R.id.positive_btn);
        assertEquals("Account ann_1 deleted", toast());
        DatabaseHelper db = DatabaseHelper.getInstance();
        assertEquals("", db.getAccessToken());
        assertEquals(-1, db.getUserId());
        assertNull(db.getUserInfo());
        assertEquals("error Incorrect username or password", signIn("ann_1", "secret1"));
    }

    /**
     * Signing out sends OnLogout with an empty payload exactly once, closes the centre, clears the
     * session and records a TikTok logout event.
     */
    @Test
    public void signOutTellsTheGameAndClearsSession() {
        launch();
        registerFromLoginDialog("ann_1", "secret1", "ann@example.com");
        openCentre();
        click(R.id.sign_out_btn);
        assertEquals(1, sent("OnLogout").size());
        assertEquals("", sent("OnLogout").get(0));
        assertEquals(activity.getString(R.string.LOGOUT_success), toast());
        assertFalse(dialog().isShowing());
        assertEquals("", DatabaseHelper.getInstance().getAccessToken());
        assertEquals(-1, DatabaseHelper.getInstance().getUserId());
        assertTrue(TikTokBusinessSdk.events.contains("logout {}"));
    }

    /**
     * Logout clears the session for each login type; for Facebook it also drops the Facebook
     * access token and the Firebase user signed in with it. The OnLogout count grows by one per
     * logout.
     */
    @Test
    public void logoutPerLoginType() {
        launch();
        DatabaseHelper db = DatabaseHelper.getInstance();
        FirebaseAuth auth = GameSDK.getInstance().mAuth;
        db.setAccessToken("t-google");
        db.setLoginType(LoginType.GOOGLE);
        GameSDK.getInstance().logout();
        settle();
        assertEquals("", db.getAccessToken());
        assertEquals(1, sent("OnLogout").size());

        db.setAccessToken("t-facebook");
        db.setLoginType(LoginType.FACEBOOK);
        // Sets up a live Facebook session in both the Facebook SDK and FirebaseAuth, so the second
        // logout has something to clear.
        AccessToken.setCurrentAccessToken(new AccessToken("EAAB-ann", "1"));
        auth.signInWithCredential(FacebookAuthProvider.getCredential("EAAB-ann"));
        settle();
        GameSDK.getInstance().logout();
        settle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(auth.getCurrentUser());
        assertEquals("", db.getAccessToken());
        assertEquals(2, sent("OnLogout").size());
    }
}
