/*
 * Static helpers with no shared state beyond a constant installer list. Only getFirebaseToken has
 * call-order needs: it reads the current user from GameSDK's mAuth and caches the token through
 * DatabaseHelper.getInstance(), so both must be set up first. The other methods wrap platform
 * calls for dates, contexts, package info, clipboard, settings, validation and locale. Where they
 * catch a failure, they return a fallback (null, the current time, true or ENGLISH) instead of
 * throwing.
 */
package com.BraleDor.sdk_android.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.helpers.secure.OSCrypt;
import com.BraleDor.sdk_android.models.enums.Language;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

/**
 * The `Utilities` class provides various utility functions for use in the app.
 */
public class Utilities {
    /**
     * A constant representing an empty string.
     */
    public static final String EMPTY_STRING = "";

    /**
     * Returns the Firebase ID token of the currently logged-in user.
     *
     * @return the Firebase ID token of the currently logged-in user, or null if no user is logged in
     * or the token could not be read. A token that is still loading is waited for, which works only
     * off the main thread.
     */
    public static String getFirebaseToken() {
        final FirebaseUser user = GameSDK.getInstance().mAuth.getCurrentUser();
        if (user != null) {
            // Passing false returns the cached token unless it has expired, in which case a
            // refresh is started.
            final Task<GetTokenResult> task = user.getIdToken(false);
            try {
                // A finished task is read directly; otherwise Tasks.await blocks until the task
                // completes. await throws IllegalStateException on the main thread, and a failed
                // task surfaces as RuntimeExecutionException or ExecutionException; the catch
                // below turns all of these into null.
                String token = (task.isComplete() ? task.getResult() : Tasks.await(task)).getToken();
                // Save token to local DB
                DatabaseHelper.getInstance().setAccessToken(token);
                return token;
            } catch (IllegalStateException | RuntimeExecutionException | ExecutionException | InterruptedException exception) {
                Log.e("BaseAPI", "getFirebaseToken" + exception.getMessage());
            }
        }

        return null;
    }

    /**
     * Formats a Date object into a string in the format "MM/dd/yyyy" using the US locale.
     *
     * @param date the Date object to format (not null)
     * @return a string representation of the input date in the format "MM/dd/yyyy"
     */
    @NonNull
    public static String getFormatDate(@NonNull final Date date) {
        // getTime() passes epoch milliseconds, which Format.format accepts as a Number. The result
        // uses the device's default time zone, unlike getIsoDate.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date.getTime());
    }

    /**
     * Converts a given date to a formatted string using the ISO 8601 standard.
     *
     * @param date the date to convert
     * @return the formatted date string
     */
    @NonNull
    public static String getIsoDate(@NonNull final Date date) {
        final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The quoted 'Z' is only literal text, so the zone must be set to UTC for the digits to
        // match it; for example, epoch 0 formats as 1970-01-01T00:00:00.000Z.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return isoFormat.format(date);
    }

    /**
     * Parses a given date string in ISO 8601 format and returns a Date object representing that date.
     *
     * @param dateString the date string to parse
     * @return a Date object representing the parsed date, or the current date and time if parsing fails
     */
    @NonNull
    public static Date getDateFromIsoDateString(@NonNull final String dateString) {
        final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Pre-set to the current time, which is returned when parsing fails. For example,
        // "2020-01-01T10:00:00Z" has no milliseconds, fails at the ".SSS" part and yields now.
        Date date = new Date();
        try {
            date = isoFormat.parse(dateString);
        } catch (ParseException exception) {
            exception.printStackTrace();
        }
        return date;
    }

    /**
     * Returns the Activity object corresponding to the given Context object, if it exists.
     *
     * @param context the Context object to check
     * @return the Activity object corresponding to the given Context object, if it exists
     */
    @Nullable
    public static Activity getActivity(@Nullable final Context context) {
        if (context == null)
            return null;

        // Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; a
        // context that is not a ContextWrapper ends the search with null.
        if (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (Activity) context;

            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * Package names of the app stores accepted as installers.
     */
    private static final String[] STORE_INSTALLERS = {
            "com.android.vending",
            "com.google.android.feedback",
            "com.amazon.venezia",
            "com.sec.android.app.samsungapps",
            "com.huawei.appmarket"
    };

    /**
     * Checks whether the app was installed from one of the known app stores.
     *
     * @param context the context used to access the PackageManager
     * @return true if the app was installed from a known store, there is no context or the installer
     * cannot be read, false otherwise
     */
    public static boolean isInstalledFromStore(Context context) {
        // A missing context counts as installed from a store, the same lenient answer given when
        // reading the installer fails.
        if (context == null) return true;

        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();

            String installer;
            // getInstallSourceInfo exists from API 30; earlier releases offer only
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo info = pm.getInstallSourceInfo(packageName);
                installer = info.getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(packageName);
            }

            Log.d("Utilities", "Installer package: " + installer);

            // No recorded installer means false.
            if (TextUtils.isEmpty(installer)) {
                return false;
            }

            // Exact, case-sensitive match against STORE_INSTALLERS; any other installer falls
            // through to false at the end.
            for (String storeInstaller : STORE_INSTALLERS) {
                if (storeInstaller.equals(installer)) {
                    return true;
                }
            }

        } catch (Exception e) {
            Log.e("Utilities", "isInstalledFromStore: " + e.getMessage());
            return true; // Se non riesci a verificare, non bloccare l'app
        }

        return false; // installer sconosciuto o side-load
    }

    /**
     * Sets the clipboard text to the given string.
     *
     * @param text    The text to be copied to the clipboard.
     * @param context The context of the activity or application from which this method is called.
     */
    public static void setClipboard(@NonNull final Context context, @NonNull final String text) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is only a description of the clip; the copied content is the plain text.
        final ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Dismisses a Dialog after a short delay on a timer thread.
     *
     * @param dialog the Dialog to be dismissed
     */
    public static void dialogDismiss(@NonNull final Dialog dialog) {
        // Each call creates its own Timer thread. dismiss() runs on that thread about 10 ms later,
        // and cancelling the timer inside run() then ends the thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dialog.dismiss();
                timer.cancel();
            }
        }, 10);
    }

    /**
     * Returns the name of the device, using the {@code Build.MODEL} constant.
     *
     * @return the name of the device
     */
    @NonNull
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Returns a device ID based on the Android ID of the device. Below Android 10 it is read through
     * {@link Settings.System}, from Android 10 on through {@link Settings.Secure}.
     *
     * @param context The context of the Android application.
     * @return A string representing the Android ID of the device.
     */
    @SuppressLint("HardwareIds")
    @NonNull
    public static String getDeviceId(@NonNull final Context context) {
        // Both branches read the same ANDROID_ID key; only the Settings class used for the lookup
        // depends on the API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Use ANDROID_ID
            return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // As of Android 10 API level 29 access to a device's identifiers is restricted.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Generates a password by MD5 hashing the concatenation of two input strings, and taking the first 8 characters of the resulting MD5 hash.
     *
     * @param value1 The first input string to concatenate for password generation
     * @param value2 The second input string to concatenate for password generation
     * @return A string representing the generated password
     */
    @NonNull
    public static String generatorPassword(@NonNull final String value1, @NonNull final String value2) {
        // requireNonNull turns a null hash into a NullPointerException, and a result shorter than
        // 8 characters would throw StringIndexOutOfBoundsException.
        return Objects.requireNonNull(OSCrypt.MD5(value1 + value2)).substring(0, 8);
    }

    /**
     * Checks whether the given text is null or does not match the provided regex pattern.
     *
     * @param text The text to be validated
     * @param regex The regex pattern to validate the text against
     * @return Returns true if the text does not match the regex or is null, false otherwise.
     */
    public static boolean isValidatedWithRegex(@Nullable final String text, @NonNull final String regex) {
        // matches() must fit the whole string. For example, with regex "[0-9]+", the text "123"
        // gives false and "12a" gives true.
        if (text == null)
            return true;

        final Pattern pattern = Pattern.compile(regex);
        return !pattern.matcher(text).matches();
    }

    /**
     * Validates whether the given string value matches the format of an email address.
     *
     * @param target The string value to be validated as an email address.
     * @return true if the value matches the format of an email address, false otherwise.
     */
    public static boolean isValidEmail(@Nullable CharSequence target) {
        // Null or empty input is rejected before the platform EMAIL_ADDRESS pattern is applied,
        // and that pattern must match the whole text.
        return (!TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Switches the app's resource locale to a Locale built from the language's toString() text, so
     * that text must be a language code. From API 24 the process default LocaleList is replaced as
     * well; below that only the configuration's locale field changes. updateConfiguration applies
     * the change to these Resources, and resources loaded later use the new language.
     */
    public static void setLocal(@NonNull final Context context, @NonNull final Language lang) {
        final Locale myLocale = new Locale(lang.toString());
        final Resources res = context.getResources();
        final Configuration conf = res.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final LocaleList localeList = new LocaleList(myLocale);
            LocaleList.setDefault(localeList);
            conf.setLocales(localeList);
        } else {
            conf.locale = myLocale;
        }
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * Maps the default locale's language to a supported Language, falling back to ENGLISH. Both
     * "id" and "in" go to INDONESIAN because Locale may report Indonesian under the legacy code
     * "in". Every "pt" region maps to PORTUGUESE_BR.
     */
    public static Language getLanguageCode() {
        // On API 24 and up, setLocal's LocaleList.setDefault also changes Locale.getDefault(), so
        // this reads back the language just set; below API 24, setLocal leaves the default Locale
        // unchanged.
        String code = Locale.getDefault().getLanguage();
        switch (code) {
            case "zh":
                return Language.CHINESE;
            case "es":
                return Language.SPANISH;
            case "ko":
                return Language.KOREAN;
            case "id":
            case "in":
                return Language.INDONESIAN;
            case "pt":
                return Language.PORTUGUESE_BR;
            case "th":
                return Language.THAI;
            case "vi":
                return Language.VIETNAMESE;
            default:
                return Language.ENGLISH;
        }
    }
}
