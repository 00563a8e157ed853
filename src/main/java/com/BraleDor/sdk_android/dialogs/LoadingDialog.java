/*
 * Sets up a dialog with no title bar and a transparent window, so only the dialog_loading layout
 * is visible on screen.
 */
package com.BraleDor.sdk_android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.BraleDor.sdk_android.R;

/**
 * A plain progress indicator. It cannot be cancelled by the user; whoever shows it dismisses it.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }
}
