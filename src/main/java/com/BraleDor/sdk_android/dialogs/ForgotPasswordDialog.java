/*
 * First step of password recovery: the user types an email and taps agree. The email goes to
 * RequestVerifyCodeAPI with VerifyCodeType.FORGOT_PASSWORD while a loading view shows. On success
 * the dialog opens VerifyCodeDialog tagged FORGOT_PASSWORD_DIALOG, shows the server's message as a
 * Toast and dismisses itself; on failure it shows the message and stays open. The close button is
 * hidden and the dialog cannot be cancelled, so back, which returns to LoginDialog, is the only
 * other exit.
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
import com.BraleDor.sdk_android.apis.RequestVerifyCodeAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.dialogs.core.CustomDialog;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.BraleDor.sdk_android.models.enums.BackScreenType;
import com.BraleDor.sdk_android.models.enums.VerifyCodeType;

public class ForgotPasswordDialog extends CustomDialog implements View.OnClickListener {
    private final Context _context;

    private EditText emailInput;

    public ForgotPasswordDialog(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }

    private void onInitialization() {
        ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
        // Hidden but still laid out, so the header keeps its spacing while offering no close.
        closeImageBtn.setVisibility(View.INVISIBLE);
        closeImageBtn.setOnClickListener(this);

        ImageButton backImageBtn = findViewById(R.id.back_image_btn);
        backImageBtn.setOnClickListener(this);

        emailInput = findViewById(R.id.email_input);

        AppCompatButton agreeBtn = findViewById(R.id.agree_btn);
        agreeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.close_image_btn) {
            dismiss();
        } else if (id == R.id.back_image_btn) {
            new LoginDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.agree_btn) {
            checkCredentials();
        }
    }

    private void checkCredentials() {
        // Sent exactly as typed, including an empty string; any checking happens in the API or on
        // the server.
        String email = emailInput.getText().toString();

        // Both callbacks hide this again, so the spinner lasts only while the request is pending.
        showLoadingView();
        RequestVerifyCodeAPI api = new RequestVerifyCodeAPI(_context, email, VerifyCodeType.FORGOT_PASSWORD);
        api.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();

                // The next step opens before the Toast and the dismissal, so a dialog stays on
                // screen throughout.
                new VerifyCodeDialog(_context,BackScreenType.FORGOT_PASSWORD_DIALOG).show();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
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
