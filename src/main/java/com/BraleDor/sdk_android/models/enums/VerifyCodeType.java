/*
 * Names the two purposes for which a verification code is requested.
 */
package com.BraleDor.sdk_android.models.enums;

/**
 * What a verification code is requested for. The name is sent to the server as "type".
 */
public enum VerifyCodeType {
    LINK_EMAIL,
    FORGOT_PASSWORD
}
