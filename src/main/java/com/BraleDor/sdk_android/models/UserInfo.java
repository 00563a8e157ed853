/*
 * Carries the account's id, name, email and NextId link flag, and turns itself into JSON so the
 * whole object can be kept as one string.
 */
package com.BraleDor.sdk_android.models;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

/**
 * The signed-in account's details. {@link #toString()} gives the JSON that DatabaseHelper stores
 * and reads back with Gson.
 */
public class UserInfo {
    private int userId;
    private String username;
    private String email;
    private boolean linkNextId;

    public UserInfo(int userId, String username, String email, boolean linkNextId) {
        this.userId = userId;
        this.username = username;
        this.email = email;
        this.linkNextId = linkNextId;
    }

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public boolean isLinkNextId() {
        return linkNextId;
    }

    @NonNull
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
