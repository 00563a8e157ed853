/*
 * Base dialog that adds showing and hiding a loading overlay with the id loadingView. Both methods
 * do nothing when the current layout has no such view, so they only work after setContentView has
 * inflated a layout that contains it.
 */
package com.BraleDor.sdk_android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.BraleDor.sdk_android.R;

public class CustomDialog extends Dialog {

    public CustomDialog(final Context context) {
        super(context);
    }

    public void showLoadingView() {
        RelativeLayout loadingView = findViewById(R.id.loadingView);
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingView() {
        RelativeLayout loadingView = findViewById(R.id.loadingView);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
}
