/*
 * Lets the spinner show any item through the single string it returns.
 */
package com.BraleDor.sdk_android.models.interfaces;

/**
 * An item that SpinnerAdapter shows by its value.
 */
public interface IItem {
    String getValue();
}
