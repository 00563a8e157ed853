/*
 * Names the two dialogs that a code-entry screen can return to.
 */
package com.BraleDor.sdk_android.models.enums;

/**
 * The screen that opened VerifyCodeDialog, to which its back button returns.
 */
public enum BackScreenType {
    LINK_TO_EMAIL_DIALOG,
    FORGOT_PASSWORD_DIALOG
}
