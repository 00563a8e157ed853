/*
 * Covers the ways into a session: the stored token on sdkLogin, password sign-in, registration
 * field checks, Google and Facebook through a faked activity result, forgotten password, token
 * refresh and language switching. Each test starts from an empty GameServer, so the first account
 * created gets uid 1. Progress is read from OnLoginSuc messages, whose JSON payload carries uid
 * and token.
 */
package com.BraleDor.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.BraleDor.sdk_android.apis.SignUpAPI;
import com.BraleDor.sdk_android.apis.listener.LoginResponseListener;
import com.BraleDor.sdk_android.dialogs.ChangePasswordSpecialDialog;
import com.BraleDor.sdk_android.dialogs.ForgotPasswordDialog;
import com.BraleDor.sdk_android.dialogs.LanguageSelectionDialog;
import com.BraleDor.sdk_android.dialogs.LoginDialog;
import com.BraleDor.sdk_android.dialogs.OkamiAlertDialog;
import com.BraleDor.sdk_android.dialogs.UserInformationDialog;
import com.BraleDor.sdk_android.dialogs.VerifyCodeDialog;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.models.UserLogin;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3-7, 25 and 27: logging in from sdkLogin and the login dialog. */
public class LoginJobsTest extends AppTestBase {
    private DatabaseHelper db() {
        return DatabaseHelper.getInstance();
    }

    private void assertLoginForm() {
        assertTrue(dialog() instanceof LoginDialog && dialog().isShowing());
    }

    private int lastUid() throws Exception {
        java.util.List<String> s = sent("OnLoginSuc");
        // Parses the newest OnLoginSuc payload and throws if none was sent, so call it only after
        // a login is expected.
        return new JSONObject(s.get(s.size() - 1)).getInt("uid");
    }

    private void signIn(String username, String password) {
        type(R.id.username_input, username);
        type(R.id.password_input, password);
        click(R.id.sign_in_btn);
    }

    /** Taps a provider button on the login dialog and answers the screen it started. */
    private int answer(int button, Intent result) {
        // Provider sign-in starts another screen for a result. The test takes that pending start,
        // answers it with RESULT_OK and the given extras, and returns its request code so a test
        // can check which provider flow ran.
        click(button);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        settle();
        return started.requestCode;
    }

    @Test
    public void job3PasswordSignInAndStoredOrRejectedToken() throws Exception {
        launch();
        int uid = registerFromLoginDialog("ann_01", "secret1", "ann@example.com");
        GameSDK.getInstance().logout();
        settle();
        // Clears the registration's message, so the counts below cover only the sign-ins in this
        // test.
        UnityPlayer.messages.clear();
        activity.sdkLogin();
        settle();
        assertLoginForm();
        signIn("ann_01", "wrong12");
        assertEquals("Incorrect username or password", toast());
        assertTrue(sent("OnLoginSuc").isEmpty());
        signIn("ann_01", "secret1");
        assertEquals(uid, lastUid());
        assertFalse(dialog().isShowing());

        // A stored valid token signs in without showing a dialog, bringing the count to 2.
        activity.sdkLogin();
        settle();
        assertEquals(2, sent("OnLoginSuc").size());
        assertFalse("a NextId account is not asked to link", dialog() instanceof OkamiAlertDialog);

        // A token the server refuses makes sdkLogin fall back to the login form without reporting
        // a login.
        db().setAccessToken("rejected");
        activity.sdkLogin();
        settle();
        assertLoginForm();
        assertEquals(2, sent("OnLoginSuc").size());
    }

    @Test
    public void job3StoredTokenWelcomesAndAsksUnlinkedAccountToLink() throws Exception {
        launch();
        // An account made directly through SignUpAPI as Google has no NextId link, so sdkLogin
        // with its stored token welcomes it by name and then asks to link.
        SignUpAPI api = new SignUpAPI(activity, "g-ann", "pw1234", "pw1234", LoginType.GOOGLE, "g-ann", "ann@example.com");
        api.setListener(new LoginResponseListener() {
            public void onSuccess(UserLogin userLogin) {}
            public void onError(String message) {}
        });
        api.Request();
        settle();
        activity.sdkLogin();
        settle();
        assertEquals(1, lastUid());
        assertEquals(db().getAccessToken(), new JSONObject(sent("OnLoginSuc").get(0)).getString("token"));
        // The welcome toast uses a custom view, so its text is read from that view rather than
        // with getTextOfLatestToast.
        TextView welcome = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals("Welcome, g-ann!", welcome.getText().toString());
        assertTrue(dialog() instanceof OkamiAlertDialog);
        assertEquals(activity.getString(R.string.APP_ask_link_nextId_title), ((TextView) view(R.id.title_text)).getText().toString());
    }

    @Test
    public void job4RegisterChecksEveryFieldThenLogsIn() throws Exception {
        launch();
        activity.sdkLogin();
        settle();
        click(R.id.nav_register_text);
        int[] fields = {R.id.register_username_input, R.id.register_password_input, R.id.register_confirm_password_input, R.id.register_email_input};
        int[] errors = {R.string.login_error_username, R.string.login_error_password, R.string.login_error_confirm_password, R.string.login_error_email};
        // Row i differs from good only in field i, so the error is checked on fields[i]; e.g. row
        // 2 has mismatched passwords and expects login_error_confirm_password on the confirm
        // field.
        String[][] bad = {{"ab", "secret1", "secret1", "ann@example.com"}, {"ann_01", "12345", "12345", "ann@example.com"},
                {"ann_01", "secret1", "secret2", "ann@example.com"}, {"ann_01", "secret1", "secret1", "ann@"}};
        String[] good = {"ann_01", "secret1", "secret1", "ann@example.com"};
        for (int i = 0; i < bad.length; i++) {
            for (int f = 0; f < fields.length; f++) type(fields[f], bad[i][f]);
            click(R.id.register_btn);
            assertEquals(activity.getString(errors[i]), String.valueOf(((EditText) view(fields[i])).getError()));
        }
        assertTrue(sent("OnLoginSuc").isEmpty());
        for (int f = 0; f < fields.length; f++) type(fields[f], good[f]);
        click(R.id.register_btn);
        assertEquals("the first account on the server", 1, lastUid());
        assertEquals(LoginType.NEXT_ID, db().getLoginType());
    }

    @Test
    public void job5GoogleSignInCreatesThenFindsGoogleAccount() throws Exception {
        launch();
        activity.sdkLogin();
        settle();
        // A result with no email extra counts as a failed Google sign-in. With an email, the next
        // answer creates a Google account and logs a registration event, and signing in again with
        // the same email reaches the same uid.
        assertEquals(9001, answer(R.id.google_btn, new Intent()));
        assertEquals(activity.getString(R.string.login_error_google), toast());
        assertTrue(sent("OnLoginSuc").isEmpty());
        answer(R.id.google_btn, new Intent().putExtra("email", "ann@example.com"));
        int uid = lastUid();
        assertEquals(LoginType.GOOGLE, db().getLoginType());
        assertTrue(FirebaseAnalytics.events.toString(), FirebaseAnalytics.events.stream()
                .anyMatch(e -> e.startsWith("complete_registration ") && e.contains("user_type=GOOGLE")));

        GameSDK.getInstance().logout();
        settle();
        activity.sdkLogin();
        settle();
        answer(R.id.google_btn, new Intent().putExtra("email", "ann@example.com"));
        assertEquals(2, sent("OnLoginSuc").size());
        assertEquals("same Google account, same server account", uid, lastUid());
    }

    @Test
    public void job6FacebookSignIn() throws Exception {
        launch();
        activity.sdkLogin();
        settle();
        // A Facebook result carrying an access token creates the first account, uid 1, stored as a
        // FACEBOOK login.
        assertEquals(64206, answer(R.id.facebook_btn, new Intent().putExtra("access_token", "EAAB-ann")));
        assertEquals(1, lastUid());
        assertEquals(LoginType.FACEBOOK, db().getLoginType());
    }

    @Test
    public void job7ForgotPasswordSetsNewPassword() throws Exception {
        launch();
        int uid = registerFromLoginDialog("ann_01", "secret1", "ann@example.com");
        GameSDK.getInstance().logout();
        settle();
        activity.sdkLogin();
        settle();
        // Forgot password runs ForgotPasswordDialog, then VerifyCodeDialog with the mailed code,
        // then ChangePasswordSpecialDialog. It ends back on the login form, where the new password
        // signs in to the same uid.
        click(R.id.forgot_password_text);
        assertTrue(dialog() instanceof ForgotPasswordDialog);
        type(R.id.email_input, "ann@example.com");
        click(R.id.agree_btn);
        assertTrue(dialog() instanceof VerifyCodeDialog);
        type(R.id.verify_code_input, GameServer.lastCode("ann@example.com"));
        click(R.id.agree_btn);
        assertTrue(dialog() instanceof ChangePasswordSpecialDialog);
        type(R.id.password_input, "newpass1");
        type(R.id.confirm_password_input, "newpass1");
        click(R.id.change_password_btn);
        assertLoginForm();
        signIn("ann_01", "newpass1");
        assertEquals(uid, lastUid());
    }

    @Test
    public void job25ExpiredTokenRefreshedAndRefusedRefreshShowsLoginOnce() {
        launch();
        registerFromLoginDialog("ann_01", "secret1", "ann@example.com");
        String token = db().getAccessToken();
        // expireAccessTokens makes the stored token stale. The centre still opens and the stored
        // token changes, which shows it was refreshed.
        GameServer.expireAccessTokens();
        activity.sdkLogout();
        settle();
        assertTrue(dialog() instanceof UserInformationDialog);
        assertNotEquals(token, db().getAccessToken());

        dialog().dismiss();
        GameServer.expireAccessTokens();
        // With the refresh token also refused, a LOGIN_fail toast shows and exactly one more
        // LoginDialog appears, counted across all shown dialogs before and after.
        db().setRefreshToken("revoked");
        long before = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoginDialog).count();
        activity.sdkLogout();
        settle();
        assertEquals(activity.getString(R.string.LOGIN_fail), toast());
        assertLoginForm();
        assertEquals(before + 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof LoginDialog).count());
    }

    @Test
    public void job27LanguageChoiceShowsItsStringsAndKeepsLoginDialog() {
        launch();
        activity.sdkLogin();
        settle();
        Dialog login = dialog();
        click(R.id.language_text);
        assertTrue(dialog() instanceof LanguageSelectionDialog);
        ListView list = (ListView) view(R.id.language_list);
        // Clicks the fourth language row. The checks that follow expect the login dialog's labels
        // to change in place while that same dialog stays shown and still switches to the register
        // pane.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        settle();
        assertEquals("Daftar", ((TextView) login.findViewById(R.id.nav_register_text)).getText().toString());
        assertFalse(dialog().isShowing());
        assertTrue(login.isShowing());
        login.findViewById(R.id.nav_register_text).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.register_pane).getVisibility());
    }
}
