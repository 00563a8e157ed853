/*
 * Shows the signed-in user's account details in a full-screen dialog with a profile pane and a
 * security pane, and turns each tap into a follow-up dialog, a sign-out or an account deletion.
 * onCreate inflates the layout, then onInitialization binds the views, registers this class as
 * their click listener and copies the shared auth clients from the GameSDK singleton. onStart
 * refills the fields from the UserInfo stored by DatabaseHelper each time the dialog starts.
 * Deletion runs confirmation alert, then deleteAccount, which first removes the sign-in provider's
 * grant for the stored login type, then handleDeleteAccount, which calls the server and on success
 * signs out and clears local data.
 */
package com.BraleDor.sdk_android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.BraleDor.sdk_android.AuthCallback;
import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.apis.DeleteAccountAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.dialogs.core.CustomDialog;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.BraleDor.sdk_android.models.UserInfo;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.BraleDor.sdk_android.services.AccountListenerService;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.auth.FirebaseAuth;

public class UserInformationDialog extends CustomDialog implements View.OnClickListener {

    /**
     * Kept to build the follow-up dialogs, the confirmation alert, the delete API and the toasts.
     */
    private final Context _context;
    /**
     * Copied from GameSDK in onInitialization; deleteAccount and handleDeleteAccount use these
     * copies, so they depend on onCreate having run.
     */
    private FirebaseAuth mAuth;
    private LoginManager mLoginManager;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * onStart makes changePass visible for a linked account and nextIdLink visible for an unlinked
     * one.
     */
    private TextView changePass;
    private TextView nextIdLink;
    private TextView emailLink;
    private TextView userId;
    private TextView username;
    private TextView email;
    private TextView navProfile;
    private TextView navSecurity;
    private View paneProfile;
    private View paneSecurity;
    /**
     * Read once at initialization and may be null, so it is checked before the success
     * notification.
     */
    private AuthCallback authCallback;

    public UserInformationDialog(final Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before onInitialization, because the findViewById calls look up views in this
        // layout.
        setContentView(R.layout.activity_account_information);
        final Window window = getWindow();
        // A transparent window background plus a MATCH_PARENT layout means only the layout's own
        // views show, stretched over the whole screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The back key and outside taps don't close the dialog; it closes through the close
        // button, sign-out, a successful delete or a switch to another dialog.
        setCancelable(false);
        onInitialization();
    }

    private void onInitialization() {
        authCallback = AccountListenerService.getInstance().getAuthListener();
        mAuth = GameSDK.getInstance().mAuth;
        mLoginManager = GameSDK.getInstance().mLoginManager;
        mGoogleSignInClient = GameSDK.getInstance().mGoogleSignInClient;

        ImageButton closeBtn = findViewById(R.id.close_image_btn);
        closeBtn.setOnClickListener(this);

        changePass = findViewById(R.id.change_password_text);
        TextView deleteAccount = findViewById(R.id.delete_account_text);
        nextIdLink = findViewById(R.id.account_link_text);
        emailLink = findViewById(R.id.email_link_text);
        userId = findViewById(R.id.user_id_text);
        username = findViewById(R.id.username_text);
        email = findViewById(R.id.email_text);

        changePass.setOnClickListener(this);
        deleteAccount.setOnClickListener(this);
        nextIdLink.setOnClickListener(this);
        emailLink.setOnClickListener(this);

        AppCompatButton signOutBtn = findViewById(R.id.sign_out_btn);
        signOutBtn.setOnClickListener(this);

        // Navigation
        navProfile = findViewById(R.id.nav_profile_text);
        navSecurity = findViewById(R.id.nav_security_text);
        paneProfile = findViewById(R.id.profile_pane);
        paneSecurity = findViewById(R.id.security_pane);
        navProfile.setOnClickListener(this);
        navSecurity.setOnClickListener(this);

        // The dialog always opens on the profile pane.
        showPane(true);
    }

    /**
     * true selects the profile label and shows its pane while hiding the security pane; false does
     * the reverse, so exactly one pane is visible.
     */
    private void showPane(boolean isProfile) {
        navProfile.setSelected(isProfile);
        navSecurity.setSelected(!isProfile);

        paneProfile.setVisibility(isProfile ? View.VISIBLE : View.GONE);
        paneSecurity.setVisibility(isProfile ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read in onStart rather than onCreate so the values refresh each time the dialog starts;
        // with no stored user, the views keep their layout defaults.
        UserInfo userInfo = DatabaseHelper.getInstance().getUserInfo();
        if (userInfo != null) {
            userId.setText(String.valueOf(userInfo.getUserId()));
            username.setText(userInfo.getUsername());
            email.setText(userInfo.getEmail());

            // For an account whose isLinkNextId() is false, the link option is shown; for a linked
            // one, the change-password option is shown instead.
            if (!userInfo.isLinkNextId()) {
                nextIdLink.setVisibility(View.VISIBLE);
            } else {
                changePass.setVisibility(View.VISIBLE);
            }

            // A null or empty email shows the option to attach an email to the account.
            if (userInfo.getEmail() == null || userInfo.getEmail().isEmpty()) {
                emailLink.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_image_btn) {
            dismiss();
        } else if (id == R.id.back_image_btn) {
            // Each navigation branch shows the next dialog first and then closes this one through
            // Utilities.dialogDismiss.
            Dialog dialog = new LoginDialog(_context);
            dialog.show();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.account_link_text) {
            Dialog dialog = new LinkAccountWithNextIdDialog(_context);
            dialog.show();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.email_link_text) {
            Dialog dialog = new LinkEmailToAccountDialog(_context);
            dialog.show();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.change_password_text) {
            Dialog dialog = new ChangePasswordDialog(_context);
            dialog.show();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.nav_profile_text) {
            showPane(true);
        } else if (id == R.id.nav_security_text) {
            showPane(false);
        } else if (id == R.id.delete_account_text) {
            // Only the positive button leads to deleteAccount; the negative button gets a null
            // action.
            new OkamiAlertDialog(_context).title(R.string.ACCOUNT_INFO_delete_account).message(R.string.ACCOUNT_INFO_delete_account_message).positive(R.string.DELETE, this::deleteAccount).negative(R.string.CANCEL, null).show();
        } else if (id == R.id.sign_out_btn) {
            // Signs out through GameSDK and then closes the dialog.
            GameSDK.getInstance().logout();
            dismiss();
        }
    }

    /**
     * Chooses the provider step from the login type stored locally. For Google, the server
     * deletion runs once revokeAccess completes, whether or not it succeeded. For Facebook, a
     * Graph API DELETE on /me/permissions/ is sent, and its callback logs out of LoginManager and
     * then deletes. Any other type goes straight to the server deletion.
     */
    public void deleteAccount() {
        LoginType loginType = DatabaseHelper.getInstance().getLoginType();
        switch (loginType) {
            case GOOGLE:
                mGoogleSignInClient.revokeAccess().addOnCompleteListener(task -> {
                    handleDeleteAccount();
                });
                break;
            case FACEBOOK:
                if (AccessToken.getCurrentAccessToken() != null) {
                    new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, graphResponse -> {
                        mLoginManager.logOut();
                        handleDeleteAccount();
                    }).executeAsync();
                }
                break;
            default:
                handleDeleteAccount();
                break;
        }
    }

    /**
     * Shows the loading overlay and sends the delete request. The listener either finishes the
     * account cleanup or hides the overlay and shows the error.
     */
    private void handleDeleteAccount() {
        this.showLoadingView();
        DeleteAccountAPI deleteAccountAPI = new DeleteAccountAPI(_context);
        deleteAccountAPI.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                // Firebase sign-out and the local database wipe happen before the dialog closes
                // and before the callback fires, so the callback sees an already signed-out state.
                mAuth.signOut();
                DatabaseHelper.getInstance().clearDatabase();
                hideLoadingView();
                dismiss();

                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();

                if (authCallback != null) {
                    authCallback.onDeleteAccountSuccess();
                }
            }

            @Override
            public void onError(String error) {
                // On error the dialog stays open with its data, so the user can try again or close
                // it.
                hideLoadingView();
                Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
            }
        });
        deleteAccountAPI.Request();
    }

}
