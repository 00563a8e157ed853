/*
 * Asks the user for a verification code in a full-screen dialog that can't be cancelled with the
 * back key. The BackScreenType passed in decides both where the back button returns and what the
 * agree button does. In the LINK_TO_EMAIL_DIALOG flow, agree sends the email and code to
 * UpdateEmailAPI. In the FORGOT_PASSWORD_DIALOG flow, it passes the code on to
 * ChangePasswordSpecialDialog.
 */
package com.BraleDor.sdk_android.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.apis.UpdateEmailAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.dialogs.core.CustomDialog;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.BraleDor.sdk_android.models.enums.BackScreenType;

public class VerifyCodeDialog extends CustomDialog implements View.OnClickListener {

    private final Context _context;
    private final BackScreenType _backScreenType;
    private EditText verifyCodeInput;
    /**
     * Package-private and never assigned inside this class, so the caller must set it for the
     * email-link flow; updateEmail returns at once while it is null.
     */
    String email = null;

    public VerifyCodeDialog(final Context context, BackScreenType backScreenType) {
        super(context);
        _context = context;
        _backScreenType = backScreenType;

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_confirmation_code);
        final Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }

    private void onInitialization() {
        ImageButton closeBtn = findViewById(R.id.close_image_btn);
        // INVISIBLE hides the close button but keeps its space in the layout; its click listener
        // is still registered.
        closeBtn.setVisibility(View.INVISIBLE);
        closeBtn.setOnClickListener(this);


        ImageButton backBtn = findViewById(R.id.back_image_btn);
        backBtn.setOnClickListener(this);

        verifyCodeInput = findViewById(R.id.verify_code_input);

        AppCompatButton agreeBtn = findViewById(R.id.agree_btn);
        agreeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_image_btn) {
            dismiss();
        } else if (id == R.id.back_image_btn) {
            // Reopens the dialog the user came from; for any other type no dialog opens, but this
            // one still closes.
            switch (_backScreenType) {
                case LINK_TO_EMAIL_DIALOG:
                    (new LinkEmailToAccountDialog(_context)).show();
                    break;
                case FORGOT_PASSWORD_DIALOG:
                    (new ForgotPasswordDialog(_context)).show();
                    break;
                default:
                    break;
            }
            Utilities.dialogDismiss(this);
        } else if (id == R.id.agree_btn) {
            // For any type other than these two, agree does nothing.
            switch (_backScreenType) {
                case LINK_TO_EMAIL_DIALOG:
                    updateEmail(email);
                    break;
                case FORGOT_PASSWORD_DIALOG:
                    navigateToChangePassword();
                    break;
                default:
                    break;
            }
        }
    }

    private void updateEmail(String email) {
        if (email == null) return;
        // The code text is sent exactly as typed, together with the email set on this dialog.
        String verifyCode = verifyCodeInput.getText().toString();
        this.showLoadingView();
        UpdateEmailAPI updateEmailToAccountAPI = new UpdateEmailAPI(_context, email, verifyCode);
        updateEmailToAccountAPI.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
                // The dialog closes only on success; on error it stays open so the code can be
                // entered again.
                dismiss();
            }

            @Override
            public void onError(String error) {
                hideLoadingView();
                Toast.makeText(_context, error, Toast.LENGTH_SHORT).show();
            }
        });
        updateEmailToAccountAPI.Request();
    }

    private void navigateToChangePassword() {
        String verifyCode = verifyCodeInput.getText().toString();
        // With an empty input the tap is ignored and the dialog stays open.
        if (verifyCode.isEmpty()) return;
        ChangePasswordSpecialDialog dialog = new ChangePasswordSpecialDialog(_context);
        // The code is set on the field before show so the next dialog already has it when it
        // starts.
        dialog.verifyCode = verifyCode;
        dialog.show();
        dismiss();
    }
}
