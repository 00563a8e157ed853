/*
 * Runs the whole login flow on one full-screen dialog. Username and password sign-in, and the
 * register form, call SignInAPI or SignUpAPI after local checks. Google and Facebook first get a
 * provider credential and exchange it with Firebase, then call SignUpAPI with the Firebase uid.
 * Every server reply ends in the shared loginResponseListener, which passes the UserLogin to the
 * AuthCallback held by AccountListenerService and dismisses the dialog. Google and Facebook
 * results return through the host activity, so GameSDK must forward onActivityResult here for
 * those logins to finish.
 */
package com.BraleDor.sdk_android.dialogs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.BraleDor.sdk_android.AuthCallback;
import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.apis.SignInAPI;
import com.BraleDor.sdk_android.apis.SignUpAPI;
import com.BraleDor.sdk_android.apis.listener.LoginResponseListener;
import com.BraleDor.sdk_android.dialogs.core.CustomDialog;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.BraleDor.sdk_android.models.UserLogin;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.BraleDor.sdk_android.services.AccountListenerService;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;

/**
 * The login screen: a sign-in pane and a register pane, Google and Facebook sign-in, forgot
 * password and language. It has no close button; only a login or the screens it opens leave it.
 */
public class LoginDialog extends CustomDialog implements View.OnClickListener {
    /**
     * Marks the Google sign-in result in onActivityResult; results with any other code go only to
     * Facebook's callback manager.
     */
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    /**
     * Allows 4 to 20 letters, digits or underscores. For example, "player_1" matches, while "abc"
     * is too short and "a-b-c-d" fails on the hyphens.
     */
    private static final String USERNAME_REGEX = "^[a-zA-Z0-9_]{4,20}$";
    /**
     * Allows 6 to 32 characters with no whitespace anywhere; for example, "pass word" fails on the
     * space.
     */
    private static final String PASSWORD_REGEX = "^\\S{6,32}$";

    private final Context _context;

    /**
     * Both panes live in one layout, and showPane toggles them instead of switching screens.
     */
    private View paneSignIn;
    private View paneRegister;

    /**
     * These view fields are looked up again by onInitialization each time the layout is inflated,
     * including after a language change.
     */
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText registerUsernameInput;
    private EditText registerPasswordInput;
    private EditText registerConfirmPasswordInput;
    private EditText registerEmailInput;

    public LoginDialog(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }

    private void onInitialization() {
        TextView navSignIn = findViewById(R.id.nav_sign_in_text);
        TextView navRegister = findViewById(R.id.nav_register_text);
        paneSignIn = findViewById(R.id.sign_in_pane);
        paneRegister = findViewById(R.id.register_pane);
        navSignIn.setOnClickListener(this);
        navRegister.setOnClickListener(this);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        registerUsernameInput = findViewById(R.id.register_username_input);
        registerPasswordInput = findViewById(R.id.register_password_input);
        registerConfirmPasswordInput = findViewById(R.id.register_confirm_password_input);
        registerEmailInput = findViewById(R.id.register_email_input);

        AppCompatButton signInBtn = findViewById(R.id.sign_in_btn);
        signInBtn.setOnClickListener(this);
        AppCompatButton registerBtn = findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(this);
        AppCompatButton googleBtn = findViewById(R.id.google_btn);
        googleBtn.setOnClickListener(this);
        AppCompatButton facebookBtn = findViewById(R.id.facebook_btn);
        facebookBtn.setOnClickListener(this);

        TextView forgotPassword = findViewById(R.id.forgot_password_text);
        forgotPassword.setOnClickListener(this);
        TextView language = findViewById(R.id.language_text);
        language.setOnClickListener(this);

        // Fresh or re-inflated content always opens on the sign-in pane, so a language change also
        // returns the user to it.
        showPane(true);
    }

    /**
     * Keeps exactly one of the sign-in and register panes visible.
     */
    private void showPane(boolean isSignIn) {
        // GONE, not INVISIBLE, so the hidden pane takes no room in the layout.
        paneSignIn.setVisibility(isSignIn ? View.VISIBLE : View.GONE);
        paneRegister.setVisibility(isSignIn ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.nav_sign_in_text) {
            showPane(true);
        } else if (id == R.id.nav_register_text) {
            showPane(false);
        } else if (id == R.id.sign_in_btn) {
            signIn();
        } else if (id == R.id.register_btn) {
            register();
        } else if (id == R.id.google_btn) {
            signInWithGoogle();
        } else if (id == R.id.facebook_btn) {
            signInWithFacebook();
        } else if (id == R.id.forgot_password_text) {
            new ForgotPasswordDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.language_text) {
            // The content is inflated again on this same dialog, so GameSDK keeps handing its
            // activity results to it.
            new LanguageSelectionDialog(_context, language -> {
                // The language is applied before the layout is inflated again, so the new views
                // are built with it.
                Utilities.setLocal(_context, language);
                // Replacing the content discards anything typed so far, because fresh views take
                // the old ones' place.
                setContentView(R.layout.activity_login);
                // Needed because the old view references and click listeners belong to the
                // discarded views.
                onInitialization();
            }).show();
        }
    }

    private void signIn() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Sign-in only checks that the fields are not empty; format rules are applied only when
        // registering.
        if (username.isEmpty()) {
            showError(usernameInput, _context.getString(R.string.login_error_required));
            return;
        }
        if (password.isEmpty()) {
            showError(passwordInput, _context.getString(R.string.login_error_required));
            return;
        }

        // Hidden again in either callback of loginResponseListener.
        showLoadingView();
        SignInAPI api = new SignInAPI(_context, username, password);
        api.setListener(loginResponseListener);
        api.Request();
    }

    /**
     * Fields are checked in screen order and the first bad one shows its error; nothing is sent
     * until all pass.
     */
    private void register() {
        String username = registerUsernameInput.getText().toString();
        String password = registerPasswordInput.getText().toString();
        String confirmPassword = registerConfirmPasswordInput.getText().toString();
        String email = registerEmailInput.getText().toString();
        if (Utilities.isValidatedWithRegex(username, USERNAME_REGEX)) {
            showError(registerUsernameInput, _context.getString(R.string.login_error_username));
            return;
        }
        if (Utilities.isValidatedWithRegex(password, PASSWORD_REGEX)) {
            showError(registerPasswordInput, _context.getString(R.string.login_error_password));
            return;
        }
        // An exact, case-sensitive comparison, so "Secret1" and "secret1" do not match.
        if (!password.equals(confirmPassword)) {
            showError(registerConfirmPasswordInput, _context.getString(R.string.login_error_confirm_password));
            return;
        }
        if (!Utilities.isValidEmail(email)) {
            showError(registerEmailInput, _context.getString(R.string.login_error_email));
            return;
        }

        // A NEXT_ID account has no provider id, so an empty source id is sent.
        signUp(username, password, LoginType.NEXT_ID, Utilities.EMPTY_STRING, email);
    }

    private void signUp(String username, String password, LoginType loginType, String sourceId, String email) {
        showLoadingView();
        // The one password fills both the password and the confirmation slot. register has already
        // compared the two inputs, and the Firebase path has only a single derived value.
        SignUpAPI api = new SignUpAPI(_context, username, password, password, loginType, sourceId, email);
        api.setListener(loginResponseListener);
        api.Request();
    }

    /**
     * Shared by sign-in and every sign-up path: success goes to the host's callback and closes the
     * dialog, an error toasts the server's message and leaves the inputs for a retry.
     */
    private final LoginResponseListener loginResponseListener = new LoginResponseListener() {
        @Override
        public void onSuccess(UserLogin userLogin) {
            hideLoadingView();
            // The callback is looked up when the reply arrives, so whatever the host registered
            // last is used. If none is registered, the dialog still closes without notifying
            // anyone.
            AuthCallback authCallback = AccountListenerService.getInstance().getAuthListener();
            if (authCallback != null) {
                authCallback.onLoginSuccess(userLogin);
            }
            dismiss();
        }

        @Override
        public void onError(String message) {
            hideLoadingView();
            Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
        }
    };

    private void signInWithGoogle() {
        // The Google screen is started from the host activity, so its result arrives in that
        // activity and must be passed back through onActivityResult.
        Activity activity = Utilities.getActivity(_context);
        // GameSDK must have set up mGoogleSignInClient before this button is tapped, since it is
        // used here without a check.
        Intent signInIntent = GameSDK.getInstance().mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }

    /**
     * The callback is registered on each tap, so the Facebook result reaches the dialog that
     * started the login.
     */
    private void signInWithFacebook() {
        Activity activity = Utilities.getActivity(_context);
        GameSDK.getInstance().mLoginManager.registerCallback(GameSDK.getInstance().mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The Facebook access token is turned into a Firebase credential. No email is
                // taken from this result, so an empty one goes on to signInWithFirebase and into
                // the password derivation.
                AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                signInWithFirebase(credential, LoginType.FACEBOOK, Utilities.EMPTY_STRING);
            }

            // A cancelled Facebook login does nothing and leaves the dialog as it was.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(_context, R.string.login_error_facebook, Toast.LENGTH_SHORT).show();
            }
        });
        // Requests the email and public_profile read permissions. The result comes back through
        // the host activity into onActivityResult, then on to the callback registered above.
        GameSDK.getInstance().mLoginManager.logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
    }

    /**
     * Called by GameSDK.onActivityResult. Every result goes to Facebook's callback manager; the
     * Google sign-in result is handled here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code before the Google check, so the Facebook login result is
        // delivered even though its code is never tested here.
        GameSDK.getInstance().mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_GOOGLE_SIGN_IN) return;

        // Completes asynchronously; a failed or cancelled Google sign-in ends in the error toast.
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Toast.makeText(_context, R.string.login_error_google, Toast.LENGTH_SHORT).show();
                return;
            }
            GoogleSignInAccount account = task.getResult();
            // Only the ID token is used to build the credential; the access token argument is
            // null.
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
            signInWithFirebase(credential, LoginType.GOOGLE, account.getEmail());
        });
    }

    /**
     * Signs in to Firebase with the provider's credential, then registers or logs in on the game
     * server with the Firebase uid as source id. The uid is also the username, and the password
     * is derived from the uid and the email so it is the same on every sign-in.
     */
    private void signInWithFirebase(AuthCredential credential, LoginType loginType, String email) {
        showLoadingView();
        GameSDK.getInstance().mAuth.signInWithCredential(credential).addOnCompleteListener(task -> {
            // On a Firebase failure the loading view is hidden here, because no server request
            // follows to hide it.
            if (!task.isSuccessful()) {
                hideLoadingView();
                Toast.makeText(_context, loginType == LoginType.GOOGLE ? R.string.login_error_google : R.string.login_error_facebook, Toast.LENGTH_SHORT).show();
                return;
            }
            // Read only after a successful credential sign-in, which is when Firebase has a
            // current user.
            String sourceId = GameSDK.getInstance().mAuth.getCurrentUser().getUid();
            String password = Utilities.generatorPassword(sourceId, email);
            signUp(sourceId, password, loginType, sourceId, email);
        });
    }

    /**
     * setError marks the field with the message, and requestFocus moves the cursor there so the
     * user sees which field failed.
     */
    private void showError(EditText input, String message) {
        input.setError(message);
        input.requestFocus();
    }
}
