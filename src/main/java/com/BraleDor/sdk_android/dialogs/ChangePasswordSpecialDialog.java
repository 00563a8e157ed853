/*
 * Sets a new password during password recovery, using verifyCode in place of the old password. The
 * change button sends verifyCode, the new password and its confirmation to
 * UpdateForgotPasswordAPI. On success it shows the server's message, opens LoginDialog and
 * dismisses itself; on failure it shows the message and stays open. While verifyCode is null the
 * button does nothing, so the package-visible field must be set before the user submits. The close
 * button is hidden and the dialog cannot be cancelled, so back, which returns to VerifyCodeDialog,
 * is the only way out besides a successful change.
 */
package com.BraleDor.sdk_android.dialogs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.apis.UpdateForgotPasswordAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.dialogs.core.CustomDialog;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.BraleDor.sdk_android.models.enums.BackScreenType;

public class ChangePasswordSpecialDialog extends CustomDialog implements View.OnClickListener {
    /**
     * Null by default; no request is sent until someone in the package sets it.
     */
    String verifyCode = null;

    private final Context _context;

    private EditText passwordInput;
    private EditText confirmPasswordInput;

    public ChangePasswordSpecialDialog(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password_special);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }

    private void onInitialization() {
        ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
        // INVISIBLE keeps the button's space, so the header does not shift, but it can no longer
        // be tapped.
        closeImageBtn.setVisibility(View.INVISIBLE);
        closeImageBtn.setOnClickListener(this);

        ImageButton backImageBtn = findViewById(R.id.back_image_btn);
        backImageBtn.setOnClickListener(this);

        passwordInput = findViewById(R.id.password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);

        AppCompatButton changePasswordBtn = findViewById(R.id.change_password_btn);
        changePasswordBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.close_image_btn) {
            dismiss();
        } else if (id == R.id.back_image_btn) {
            // Uses the same FORGOT_PASSWORD_DIALOG type that ForgotPasswordDialog passes, so both
            // open VerifyCodeDialog the same way.
            new VerifyCodeDialog(_context,BackScreenType.FORGOT_PASSWORD_DIALOG).show();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.change_password_btn) {
            checkCredentials();
        }
    }

    private void checkCredentials() {
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        // The check comes before showLoadingView, so an early return leaves no spinner showing.
        if (verifyCode == null) return;

        showLoadingView();
        UpdateForgotPasswordAPI api = new UpdateForgotPasswordAPI(_context, verifyCode, password, confirmPassword);
        api.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();

                // The login screen is opened before this dialog is dismissed, so the user can sign
                // in with the new password.
                new LoginDialog(_context).show();
                dismiss();
            }

            @Override
            public void onError(String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
        api.Request();
    }

    /**
     * Puts the message on the field and moves focus there so the error popup appears.
     */
    private void showError(EditText input, String message) {
        input.setError(message);
        input.requestFocus();
    }
}
