/*
 * Builds a two-button alert. The chained setters only fill fields, and onCreate copies them into
 * the layout when show() first runs it, so every setter must be called before show(). A title or
 * message that was never set is passed as null, which a TextView shows as empty. A button with no
 * text keeps the words from the layout.
 */
package com.BraleDor.sdk_android.dialogs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.dialogs.core.CustomDialog;

/**
 * Small alert with a title, a message and two buttons. The setters return the dialog so calls can
 * be chained before show(). Each button closes the alert, then runs its action when one was given.
 */
public class OkamiAlertDialog extends CustomDialog implements View.OnClickListener {
    /**
     * Used to turn resource ids into strings at the moment each setter is called.
     */
    private final Context _context;

    private String titleText;
    private String messageText;
    private String positiveText;
    private String negativeText;
    /**
     * May be null; the matching button then only closes the alert.
     */
    private Runnable positiveAction;
    private Runnable negativeAction;

    public OkamiAlertDialog(Context context) {
        super(context);
        _context = context;
    }

    public OkamiAlertDialog title(int resId) {
        titleText = _context.getString(resId);
        return this;
    }

    public OkamiAlertDialog message(int resId) {
        messageText = _context.getString(resId);
        return this;
    }

    public OkamiAlertDialog message(String message) {
        messageText = message;
        return this;
    }

    public OkamiAlertDialog positive(int resId, Runnable action) {
        positiveText = _context.getString(resId);
        positiveAction = action;
        return this;
    }

    public OkamiAlertDialog negative(int resId, Runnable action) {
        negativeText = _context.getString(resId);
        negativeAction = action;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_okami_alert);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        // Back presses and outside taps are ignored, so only the two buttons can close it.
        setCancelable(false);
        onInitialization();
    }

    private void onInitialization() {
        TextView title = findViewById(R.id.title_text);
        title.setText(titleText);
        TextView message = findViewById(R.id.message_text);
        message.setText(messageText);

        // The layout's button words stay when no text was set.
        AppCompatButton positiveBtn = findViewById(R.id.positive_btn);
        if (positiveText != null) positiveBtn.setText(positiveText);
        positiveBtn.setOnClickListener(this);

        AppCompatButton negativeBtn = findViewById(R.id.negative_btn);
        if (negativeText != null) negativeBtn.setText(negativeText);
        negativeBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.positive_btn) {
            // dismiss runs before the action, so an action that opens another dialog does so after
            // this one has started closing.
            dismiss();
            if (positiveAction != null) positiveAction.run();
        } else if (id == R.id.negative_btn) {
            dismiss();
            if (negativeAction != null) negativeAction.run();
        }
    }
}
