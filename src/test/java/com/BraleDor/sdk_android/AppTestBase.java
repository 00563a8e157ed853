/*
 * Gives every test a fresh app. startApp resets GameServer and the static singletons and recorded
 * events that would otherwise carry over from one test to the next, and launch() starts
 * MainActivity. The helpers act on whichever dialog was shown last. Every helper that causes work
 * ends in settle(), because server answers arrive asynchronously and are posted to the main
 * looper.
 */
package com.BraleDor.sdk_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.helpers.database.AppPreferencesEnum;
import com.BraleDor.sdk_android.services.AccountListenerService;
import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.brasaro.releaseapk.MainActivity;
import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tiktok.TikTokBusinessSdk;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared setup: the server stand-in (started once, emptied per test), the singletons that outlive a
 * Robolectric test reset, and MainActivity started as Unity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Kept so that tests can drive later lifecycle steps, such as pause and resume.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        GameServer.start();
        // reset() empties the server's data, so the first account created in each test gets uid 1.
        GameServer.reset();
        // These three keep their instance in a static field named _instance, and the next four in
        // one named instance. Nulling them makes the next getInstance() build a new object instead
        // of returning the previous test's state.
        for (Class<?> c : new Class<?>[] {DatabaseHelper.class, AccountListenerService.class, AppPreferencesEnum.class}) {
            ReflectionHelpers.setStaticField(c, "_instance", null);
        }
        for (Class<?> c : new Class<?>[] {GameSDK.class, FirebaseAuth.class, FirebaseRemoteConfig.class, LoginManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Clears the current Facebook access token so that no test starts signed in to Facebook.
        ReflectionHelpers.setStaticField(AccessToken.class, "current", null);
        FirebaseRemoteConfig.reset();
        // Empties the owned-purchases list and makes purchases unpaid by default; a test that
        // wants a paid purchase must call setNextPurchasePaid(true) itself.
        ReflectionHelpers.<List<?>>getStaticField(BillingClient.class, "owned").clear();
        BillingClient.setNextPurchasePaid(false);
        // Recorded messages and analytics events are cleared so that assertions count only what
        // this test caused.
        UnityPlayer.messages.clear();
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
        Adjust.events.clear();
        TikTokBusinessSdk.events.clear();
    }

    /** Starts MainActivity as Unity does, then lets the start finish. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the main looper until the server's answers have arrived and nothing is left to run. */
    protected void settle() {
        // Runs at most 200 rounds with a 25 ms pause, about 5 seconds in all. It stops once the
        // looper was already idle at the start of 4 rounds in a row, and any round that found work
        // resets the count. For example, if a reply is posted during round 6, the earliest stop is
        // after round 10.
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 4; i++) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected View view(int id) {
        // Looks the id up on the latest dialog only and fails with that dialog's class name if it
        // is absent, so a test that expected another dialog fails clearly.
        View v = dialog().findViewById(id);
        if (v == null) throw new AssertionError("no such view on " + dialog().getClass().getSimpleName());
        return v;
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The messages sent to the game under one method name, in order. */
    protected List<String> sent(String method) {
        List<String> out = new ArrayList<>();
        // Each recorded message is an array whose second entry is the method name and whose third
        // is the payload.
        for (String[] m : UnityPlayer.messages) if (m[1].equals(method)) out.add(m[2]);
        return out;
    }

    /** Registers a NextId account through the login dialog, as a player does; returns its uid. */
    protected int registerFromLoginDialog(String username, String password, String email) {
        activity.sdkLogin();
        settle();
        click(R.id.nav_register_text);
        type(R.id.register_username_input, username);
        type(R.id.register_password_input, password);
        type(R.id.register_confirm_password_input, password);
        type(R.id.register_email_input, email);
        click(R.id.register_btn);
        // The uid is read from what DatabaseHelper stored once registration settled, not from the
        // server.
        return DatabaseHelper.getInstance().getUserId();
    }
}
