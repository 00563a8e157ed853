/*
 * Shows a full-screen form with a username and two password fields, then hands all three values to
 * UpdateAccountAPI when the link button is tapped. onCreate must run before any click, because
 * onInitialization fills the input fields that checkCredentials reads. A loading view covers the
 * form until a listener callback arrives. Success closes the dialog; an error keeps the typed
 * values so the user can try again.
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
import com.BraleDor.sdk_android.apis.UpdateAccountAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.dialogs.core.CustomDialog;

/**
 * Links the signed-in account to a NextId username and password. Close simply dismisses.
 */
public class LinkAccountWithNextIdDialog extends CustomDialog implements View.OnClickListener {
    /**
     * Used both to build the request and to show the toasts from its callbacks.
     */
    private final Context _context;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    public LinkAccountWithNextIdDialog(Context context) {
        super(context);
        _context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_link_account);
        Window window = getWindow();
        // A transparent window background with a MATCH_PARENT layout lets the layout draw its own
        // panel across the whole screen, instead of inside the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        // Back presses and outside taps cannot close it, so only the close button or a successful
        // link does.
        setCancelable(false);
        // Views can only be looked up after setContentView, so initialization must come after it.
        onInitialization();
    }

    private void onInitialization() {
        ImageButton closeImageBtn = findViewById(R.id.close_image_btn);
        closeImageBtn.setOnClickListener(this);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);

        AppCompatButton linkAccountBtn = findViewById(R.id.link_account_btn);
        linkAccountBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.close_image_btn) {
            dismiss();
        } else if (id == R.id.link_account_btn) {
            checkCredentials();
        }
    }

    /**
     * Inputs are sent as typed; the server checks them and its message is toasted either way.
     */
    private void checkCredentials() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // Both callbacks hide this view again, so every finished request removes it.
        showLoadingView();
        UpdateAccountAPI api = new UpdateAccountAPI(_context, username, password, confirmPassword);
        api.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
                // The toast is tied to _context, not to this dialog, so dismissing right after it
                // does not cut it off.
                dismiss();
            }

            @Override
            public void onError(String message) {
                hideLoadingView();
                Toast.makeText(_context, message, Toast.LENGTH_SHORT).show();
            }
        });
        // The listener is set before Request, so no reply can arrive while no listener is in
        // place.
        api.Request();
    }
}
