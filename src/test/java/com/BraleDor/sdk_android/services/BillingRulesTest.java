/*
 * Checks payment rules after a player has registered from the login dialog. It covers how
 * GamePaymentAPI turns error statuses into listener messages, how GetCoinAPI reports a body
 * without rfcoin and a token the server rejects, and how GameSDK.payment reports an unknown
 * product. It also checks how sdkPay answers empty or broken JSON, and that trackEventPurchase
 * with an unknown currency throws before any tracker records an event. Each callback appends a
 * string to seen, so one toString comparison checks both the texts and their order.
 */
package com.BraleDor.sdk_android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.BraleDor.sdk_android.AppTestBase;
import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.apis.GamePaymentAPI;
import com.BraleDor.sdk_android.apis.GetCoinAPI;
import com.BraleDor.sdk_android.apis.listener.CoinResponseListener;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.apis.listener.PaymentResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tiktok.TikTokBusinessSdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Rules under payment: error mapping, coin answers, billing failures, bad input, bad currency. */
public class BillingRulesTest extends AppTestBase {
    /**
     * JUnit 4 builds a new instance for every test method, so each test starts with an empty list.
     */
    final List<String> seen = new ArrayList<>();

    @Test
    public void gamePaymentErrorsMapToFixedCodesElseServerMessage() throws Exception {
        launch();
        registerFromLoginDialog("annie", "secret123", "ann@example.com");
        GamePaymentAPI api = new GamePaymentAPI(activity, "{\"payRmb\":\"5\"}");
        api.setListener(new MessageResponseListener() {
            public void onSuccess(String m) { seen.add("ok " + m); }
            public void onError(String m) { seen.add(m); }
        });
        // Both 401 and 403 give REQUIRE_LOGIN and 402 gives INSUFFICIENT_BALANCE; the server's msg
        // is ignored for these three statuses, and the loop order fixes their order in the
        // expected list.
        for (int status : new int[] {401, 403, 402}) api.onError(status, new JSONObject().put("msg", "server says"));
        // Other statuses pass the body's msg through; with no msg the next call falls back to the
        // fixed text "Payment failed".
        api.onError(500, new JSONObject().put("msg", "Maintenance"));
        api.onError(500, new JSONObject());
        assertEquals("[REQUIRE_LOGIN, REQUIRE_LOGIN, INSUFFICIENT_BALANCE, Maintenance, Payment failed]", seen.toString());

        // A zero amount still reaches the confirmation dialog; the test taps positive_btn before
        // it expects the rejection toast.
        activity.sdkPay("{\"productName\":\"Gem pack\",\"payRmb\":\"0\"}");
        settle();
        click(R.id.positive_btn);
        assertEquals("Invalid payRmb 0", toast());
    }

    @Test
    public void getCoinWithoutRfcoinOrWithUnknownTokenIsAnError() throws Exception {
        launch();
        registerFromLoginDialog("annie", "secret123", "ann@example.com");
        // Storing a token the server does not know makes the real request below end in the
        // invalid-token error.
        DatabaseHelper.getInstance().setAccessToken("not-a-token");
        GetCoinAPI api = new GetCoinAPI(activity);
        api.setListener(new CoinResponseListener() {
            public void onSuccess(long c) { seen.add("coins " + c); }
            public void onError(String m) { seen.add(m); }
        });
        // Calling onSuccess directly with an empty body gives the missing-rfcoin error without a
        // round trip to the server, and it comes first in the list.
        api.onSuccess("{}", new JSONObject().put("code", 1).put("message", "Balance"));
        api.Request();
        // Running the looper lets the request's response reach the listener before the assertion.
        settle();
        assertEquals("[Response does not contain rfcoin field, Invalid access token, please sign in again]", seen.toString());
    }

    @Test
    public void unknownProductFailsThePayment() {
        launch();
        registerFromLoginDialog("annie", "secret123", "ann@example.com");
        GameSDK.getInstance().payment("coin.usd200", "s1", "r9", "annie", new PaymentResponseListener() {
            public void onSuccess(String id) { seen.add("ok " + id); }
            public void onError(String m, int code) { seen.add(m + " " + code); }
        });
        settle();
        // The listener gets the message and error code 1 for a product id the SDK does not know.
        assertEquals("[Product not found: coin.usd200 1]", seen.toString());
    }

    @Test
    public void sdkPayWithEmptyOrBrokenJsonOnlyToasts() throws Exception {
        launch();
        // Neither bad input may open a dialog, so the count taken here must be unchanged at the
        // end.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.sdkPay("");
        assertEquals("Payment data is empty!", toast());
        // Truncated JSON gets its own toast, separate from the empty case.
        activity.sdkPay("{\"productName\":");
        assertEquals("Invalid payment data!", toast());
        settle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void purchaseWithBadCurrencyThrowsAndTracksNothing() {
        launch();
        // The four tracker logs are cleared after launch so that only what the failing purchase
        // call records is checked.
        FirebaseAnalytics.events.clear();
        AppEventsLogger.events.clear();
        Adjust.events.clear();
        TikTokBusinessSdk.events.clear();
        assertThrows(IllegalArgumentException.class, () -> GameSDK.getInstance().trackEventPurchase(
                "{\"event\":\"purchase\"}", "1", "r9", "s1", "", "5", "XYZ", "coin.usd5", "coins", "GPA.1"));
        List<String> all = new ArrayList<>(FirebaseAnalytics.events);
        all.addAll(AppEventsLogger.events);
        all.addAll(Adjust.events);
        all.addAll(TikTokBusinessSdk.events);
        // The list is the assertion message, so a failure shows which events leaked.
        assertTrue(all.toString(), all.isEmpty());
    }
}
