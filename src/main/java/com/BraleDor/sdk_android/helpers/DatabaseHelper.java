/*
 * Wraps the AppPreferencesEnum key-value store behind typed getters and setters for the session
 * tokens, user id, login type, stored user info and a notification list. There is one shared
 * instance: getInstance(Context) must run first, and after that the no-argument getInstance
 * returns the same object. Objects are kept as JSON strings, and the literal "{}" marks an empty
 * slot for both user info and notifications. Readers map that marker back to null, and the clear
 * methods write it instead of removing the key.
 */
package com.BraleDor.sdk_android.helpers;

import android.content.Context;

import com.BraleDor.sdk_android.helpers.database.AppKey;
import com.BraleDor.sdk_android.helpers.database.AppPreferencesEnum;
import com.BraleDor.sdk_android.models.Notify;
import com.BraleDor.sdk_android.models.UserInfo;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The `DatabaseHelper` class provides a convenient interface for interacting with the database using
 * `AppPreferencesEnum` and `AppKey`.
 */
public class DatabaseHelper {
    /**
     * Backing store, obtained once in the constructor; every accessor in this class reads or
     * writes through it under an AppKey.
     */
    private final AppPreferencesEnum db;
    /**
     * Created lazily by getInstance(Context); volatile makes an instance, once assigned, visible
     * to other threads.
     */
    private static volatile DatabaseHelper _instance = null;

    /**
     * Returns the singleton instance of DatabaseHelper if it has been initialized,
     * otherwise throws an IllegalArgumentException.
     *
     * @return the singleton instance of DatabaseHelper
     * @throws IllegalArgumentException if getInstance(Context) has not been called at least once before calling this method
     */
    public static DatabaseHelper getInstance() {
        if (_instance == null) {
            // Throws instead of returning null, so callers fail at once.
            // Utilities.getFirebaseToken uses this form, so getInstance(Context) must have run
            // before it.
            throw new IllegalArgumentException("Should use getInstance(Context) at least once before using this method.");
        }
        return _instance;
    }

    /**
     * Returns the singleton instance of {@link DatabaseHelper}. If the instance has not yet been created,
     * creates a new instance using the provided {@link Context} and returns it.
     *
     * @param context the context used to initialize the instance of {@link DatabaseHelper}
     * @return the singleton instance of {@link DatabaseHelper}
     */
    public static DatabaseHelper getInstance(Context context) {
        if (_instance == null) {
            _instance = new DatabaseHelper(context);
        }
        return _instance;
    }

    /**
     * Constructor for the DatabaseHelper class that takes a Context
     * object as a parameter and initializes the db field with the
     * AppPreferencesEnum instance.
     *
     * @param context the Context object used to initialize the db field
     */
    private DatabaseHelper(Context context) {
        db = AppPreferencesEnum.getInstance(context);
    }

    /**
     * Sets the access token in the database.
     *
     * @param accessToken The access token to be set.
     */
    public void setAccessToken(String accessToken) {
        db.put(AppKey.ACCESS_TOKEN, accessToken);
    }

    /**
     * Retrieves the access token from the database using the {@link AppKey#ACCESS_TOKEN} key.
     * If the access token is not found in the database, an empty string is returned.
     *
     * @return the access token from the database, or an empty string if not found
     */
    public String getAccessToken() {
        return db.getString(AppKey.ACCESS_TOKEN, "");
    }

    /**
     * Sets the refresh token to the provided value.
     *
     * @param refreshToken the refresh token to set
     */
    public void setRefreshToken(String refreshToken) {
        db.put(AppKey.REFRESH_TOKEN, refreshToken);
    }

    /**
     * Retrieves the refresh token from the local storage.
     *
     * @return The refresh token as a String. If the token is not found, an empty string is returned.
     */
    public String getRefreshToken() {
        return db.getString(AppKey.REFRESH_TOKEN, "");
    }

    /**
     * Sets the user ID for the current user.
     *
     * @param user_id the ID of the user to set.
     */
    public void setUserId(int user_id) {
        db.put(AppKey.USER_ID, user_id);
    }

    /**
     * Retrieves the user ID from the local storage.
     *
     * @return The user ID as an integer. If the user ID is not found, -1 is returned.
     */
    public int getUserId() {
        return db.getInt(AppKey.USER_ID, -1);
    }

    /**
     * Sets the login type of the user.
     *
     * @param type The {@link LoginType} of the user. This parameter must be
     *             of type {@link LoginType}.
     */
    public void setLoginType(LoginType type) {
        // Stored as the enum's toString() text and turned back by LoginType.fromString in
        // getLoginType, so the two conversions must stay inverse; a null type throws
        // NullPointerException here.
        db.put(AppKey.LOGIN_TYPE, type.toString());
    }

    /**
     * Retrieves the login type from the local storage.
     *
     * @return The login type as a {@link LoginType} enum. If the login type is not found in the local
     * storage, returns {@link LoginType#NEXT_ID} as the default value.
     */
    public LoginType getLoginType() {
        // The default is passed as a string, so an absent key goes through the same fromString
        // conversion as a stored value.
        return LoginType.fromString(db.getString(AppKey.LOGIN_TYPE, LoginType.NEXT_ID.toString()));
    }

    /**
     * Sets the user information to be saved in the local database. If the user information is null,
     * an empty JSON object will be saved instead. The user information is stored as a string in the
     * database.
     *
     * @param userInfo The user information to be saved in the local database.
     */
    public void setUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            db.put(AppKey.AUTH, "{}");
            return;
        }
        // Relies on UserInfo.toString() producing JSON that getUserInfo can parse back with Gson
        // into a UserInfo.
        db.put(AppKey.AUTH, userInfo.toString());
    }

    /**
     * Retrieves the user information from the database and returns it as a {@link UserInfo} object.
     *
     * @return the {@link UserInfo} object if it exists in the database, null otherwise
     */
    public UserInfo getUserInfo() {
        try {
            Gson gson = new Gson();
            String str = db.getString(AppKey.AUTH, "{}");
            // The "{}" marker written by setUserInfo(null) and clearUserInfo is checked before
            // parsing, so an empty slot gives null rather than a UserInfo with default fields.
            if (str.contentEquals("{}"))
                return null;

            return gson.fromJson(str, UserInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears user information from the local storage.
     */
    public void clearUserInfo() {
        db.put(AppKey.AUTH, "{}");
    }

    /**
     * Sets the notification value for a given list of notifications.
     *
     * @param notification the list of notifications to set the value for.
     */
    public void setNotification(ArrayList<Notify> notification) {
        if (notification == null) {
            // Writes the same "{}" marker that clearNotifications uses, which getNotifications
            // treats as no list. An empty list is serialised as "[]" instead and reads back as an
            // empty list.
            db.put(AppKey.NOTIFY, "{}");
            return;
        }

        Gson gson = new Gson();
        db.put(AppKey.NOTIFY, gson.toJson(notification));
    }

    /**
     * Adds a new notification to the existing list of notifications in the local storage.
     *
     * @param notification the new notification to be added
     */
    public void addNotification(Notify notification) {
        // Read-modify-write of the whole list: for example, a stored list of 2 items is parsed,
        // the new one appended, and all 3 written back as one JSON array. A null notification
        // leaves storage untouched.
        ArrayList<Notify> notifies = getNotifications();
        if (notification != null) {
            // getNotifications returns null both for the "{}" marker and for unreadable JSON, so
            // in either case the rewritten list holds only this item.
            if (notifies == null)
                notifies = new ArrayList<>();

            notifies.add(notification); // Add the new notification to the existing list

            Gson gson = new Gson();
            db.put(AppKey.NOTIFY, gson.toJson(notifies));
        }
    }

    /**
     * Retrieves a list of notifications from the local storage,
     * or null if there are no notifications.
     *
     * @return an ArrayList of Notify objects representing the notifications,
     * or null if there are no notifications
     */
    public ArrayList<Notify> getNotifications() {
        try {
            Gson gson = new Gson();
            String str = db.getString(AppKey.NOTIFY, "{}");
            if (str.contentEquals("{}"))
                return null;

            // An anonymous subclass of Guava's TypeToken captures the generic type
            // ArrayList<Notify>, which Gson needs in order to build Notify elements.
            Type type = new TypeToken<ArrayList<Notify>>() {
            }.getType();
            return gson.fromJson(str, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears notifications from the local storage.
     */
    public void clearNotifications() {
        db.put(AppKey.NOTIFY, "{}");
    }

    /**
     * Clears all data from the local storage.
     */
    public void clearDatabase() {
        // Delegates to the store's clear(). For any key it removes, the getters here then return
        // their defaults: "" tokens, -1 user id, NEXT_ID and null objects.
        db.clear();
    }
}
