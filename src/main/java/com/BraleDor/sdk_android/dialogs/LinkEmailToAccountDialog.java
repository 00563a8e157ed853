/*
 * Collects an email on a full-screen form that cannot be cancelled, and asks RequestVerifyCodeAPI
 * for a LINK_EMAIL code. A loading view covers the form while the request runs. Success opens
 * VerifyCodeDialog with the same email and closes this dialog; an error keeps the form for a
 * retry. The back button shows a fresh UserInformationDialog before this one goes away, and close
 * only dismisses.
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

/**
 * First step of linking an email: a code is requested for the email, then VerifyCodeDialog takes
 * the code and updates the account. Back returns to UserInformationDialog.
 */
public class LinkEmailToAccountDialog extends CustomDialog implements View.OnClickListener {
    /**
     * Used for the request, the toasts and the dialogs opened from here.
     */
    private final Context _context;

    /**
     * Set in onInitialization, so requestVerifyCode depends on onCreate having run.
     */
    private EditText emailInput;

    public LinkEmailToAccountDialog(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_link_email);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        setCancelable(false);
        onInitialization();
    }

    private void onInitialization() {
        ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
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
            // The next dialog is shown before this one is dismissed, so there is no moment with
            // neither on screen.
            new UserInformationDialog(_context).show();
            Utilities.dialogDismiss(this);
        } else if (id == R.id.agree_btn) {
            requestVerifyCode();
        }
    }

    private void requestVerifyCode() {
        // The email is sent as typed; on failure the server's message is toasted.
        final String email = emailInput.getText().toString();

        showLoadingView();
        // VerifyCodeType.LINK_EMAIL selects the kind of code requested; the dialog opened on
        // success gets the matching back target, LINK_TO_EMAIL_DIALOG.
        RequestVerifyCodeAPI api = new RequestVerifyCodeAPI(_context, email, VerifyCodeType.LINK_EMAIL);
        api.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();

                // VerifyCodeDialog sends this email with the code to UpdateEmailAPI.
                VerifyCodeDialog dialog = new VerifyCodeDialog(_context, BackScreenType.LINK_TO_EMAIL_DIALOG);
                // The field is filled before show(), the call that runs the new dialog's onCreate.
                dialog.email = email;
                dialog.show();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
                // This dialog closes only after the code dialog is showing, the same order the
                // back button uses.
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
}
