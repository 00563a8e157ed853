/*
 * Full-screen dialog where a signed-in user changes the password by entering the old password, a
 * new one and its confirmation. The change button sends the three fields unchanged to
 * UpdatePasswordAPI and shows a loading view until the reply. The server's message is shown as a
 * Toast either way; success closes the dialog, while failure leaves it open so the user can try
 * again. Back opens UserInformationDialog in place of this one, and close simply dismisses.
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
import com.BraleDor.sdk_android.apis.UpdatePasswordAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.dialogs.core.CustomDialog;
import com.BraleDor.sdk_android.helpers.Utilities;

public class ChangePasswordDialog extends CustomDialog implements View.OnClickListener {
    /**
     * Kept so the API, the Toasts and the next dialog can be built from the context this dialog
     * was given.
     */
    private final Context _context;

    private EditText oldPasswordInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    public ChangePasswordDialog(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        Window window = getWindow();
        // A transparent background with MATCH_PARENT lets the layout's own drawing fill the whole
        // screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        // Back key and outside touches do not close the dialog; only its buttons do.
        setCancelable(false);
        // Runs after setContentView because findViewById needs the inflated content.
        onInitialization();
    }

    private void onInitialization() {
        ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
        closeImageBtn.setOnClickListener(this);
        ImageButton backImageBtn = findViewById(R.id.back_image_btn);
        backImageBtn.setOnClickListener(this);

        oldPasswordInput = findViewById(R.id.old_password_input);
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
            // The user information screen is opened before this dialog is closed.
            new UserInformationDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.change_password_btn) {
            checkCredentials();
        }
    }

    private void checkCredentials() {
        String oldPassword = oldPasswordInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // Shown before the call starts; both callbacks hide it, so it never outlives the request.
        showLoadingView();
        UpdatePasswordAPI api = new UpdatePasswordAPI(_context, oldPassword, password, confirmPassword);
        api.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
                // The dialog is dismissed only on success; on error the typed values stay in the
                // fields.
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
