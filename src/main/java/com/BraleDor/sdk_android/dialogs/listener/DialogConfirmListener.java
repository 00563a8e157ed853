/*
 * Callback pair for confirm and cancel, each receiving the dialog that fired it.
 */
package com.BraleDor.sdk_android.dialogs.listener;

import android.app.Dialog;

public interface DialogConfirmListener {
    void OK(Dialog dialog);
    void Cancel(Dialog dialog);
}
