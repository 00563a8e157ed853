/*
 * Checks coin payments and Google Play top-ups end to end. sdkPay takes JSON like PAY, asks the
 * player to confirm, then debits coins on GameServer. A short balance leads to the top-up dialog,
 * whose products go through the test BillingClient, and paid purchases are credited, consumed and
 * reported to the analytics SDKs. Balances are always read back from the server with GetCoinAPI
 * rather than from local state.
 */
package com.BraleDor.sdk_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BraleDor.sdk_android.apis.GetCoinAPI;
import com.BraleDor.sdk_android.apis.listener.CoinResponseListener;
import com.BraleDor.sdk_android.apis.listener.PaymentResponseListener;
import com.BraleDor.sdk_android.dialogs.LoginDialog;
import com.BraleDor.sdk_android.dialogs.OkamiAlertDialog;
import com.BraleDor.sdk_android.dialogs.TopUpDialog;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.services.GooglePlayBillingService;
import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tiktok.TikTokBusinessSdk;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 14-17: sdkPay, top up, product prices, coin balance. */
public class PaymentJobsTest extends AppTestBase {
    /**
     * Charges 120 coins for "Gem pack": a balance of 500 leaves 380, while a balance of 100 is too
     * small.
     */
    static final String PAY = "{\"productName\":\"Gem pack\",\"payRmb\":\"120\",\"orderId\":\"o-7\",\"productId\":\"gem.1\"}";

    /** Logs in a fresh NextId account and gives it coins on the server. */
    int loggedIn(long coins) {
        // Launches the app itself, so a test calling this must not call launch() first; the uid is
        // returned so later checks can match it.
        launch();
        int uid = registerFromLoginDialog("annie", "secret123", "ann@example.com");
        GameServer.setCoins(uid, coins);
        return uid;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** sdkPay as Unity calls it, then the player confirms. */
    void payConfirmed() throws Exception {
        activity.sdkPay(PAY);
        settle();
        // Fails unless the confirm alert names the product, then presses its positive button;
        // callers check what follows.
        assertTrue(dialog() instanceof OkamiAlertDialog);
        assertTrue(text(R.id.message_text), text(R.id.message_text).contains("Gem pack"));
        click(R.id.positive_btn);
    }

    long coins() {
        // A one-element array lets the anonymous listener write the result. The value stays -1 if
        // no answer arrived, and an error fails the test at once.
        long[] out = {-1};
        GetCoinAPI api = new GetCoinAPI(activity);
        api.setListener(new CoinResponseListener() {
            public void onSuccess(long c) { out[0] = c; }
            public void onError(String m) { throw new AssertionError(m); }
        });
        api.Request();
        settle();
        return out[0];
    }

    /**
     * Records each payment callback in order, so a test sees both how many arrived and what they
     * said.
     */
    static class Result implements PaymentResponseListener {
        final List<String> seen = new ArrayList<>();
        public void onSuccess(String id) { seen.add("ok " + id); }
        public void onError(String m, int code) { seen.add("fail " + m + " " + code); }
    }

    @Test
    public void sdkPayDebitsCoinsAndShowsServerMessage() throws Exception {
        loggedIn(500);
        payConfirmed();
        // 500 - 120 = 380, both in the server's message and in the balance read back.
        assertEquals("Paid 120 coins for Gem pack, balance 380", toast());
        assertEquals(380, coins());
    }

    @Test
    public void sdkPayWithoutLoginOrWithRejectedTokenOpensLogin() throws Exception {
        launch();
        // Without a session, paying shows a login prompt and opens the login dialog.
        payConfirmed();
        assertTrue(ShadowToast.showedToast("Please login first!"));
        assertTrue(dialog() instanceof LoginDialog);

        int uid = registerFromLoginDialog("annie", "secret123", "ann@example.com");
        GameServer.setCoins(uid, 500);
        // A stored uid that does not match the token's account is treated as an expired session.
        // After that toast, OnLoginSuc has been sent twice: once from registering and once more in
        // this case. Once the real uid is restored, the balance is still 500.
        DatabaseHelper.getInstance().setUserId(uid + 1);
        payConfirmed();
        assertTrue(ShadowToast.showedToast("Session expired. Please login again!"));
        assertEquals(2, sent("OnLoginSuc").size());
        DatabaseHelper.getInstance().setUserId(uid);
        assertEquals(500, coins());

        // When neither token is accepted, the payment ends on the login dialog with the stored
        // access token emptied.
        DatabaseHelper.getInstance().setAccessToken("not-a-token");
        DatabaseHelper.getInstance().setRefreshToken("not-a-refresh-token");
        payConfirmed();
        assertTrue(dialog() instanceof LoginDialog);
        assertEquals("", DatabaseHelper.getInstance().getAccessToken());
    }

    @Test
    public void sdkPayShortOfCoinsShowsInsufficientBalanceDialog() throws Exception {
        loggedIn(100);
        // 100 coins cannot cover 120, so the insufficient-balance alert shows and nothing is
        // debited.
        payConfirmed();
        assertTrue(dialog() instanceof OkamiAlertDialog);
        assertEquals(activity.getString(R.string.PAYMENT_insufficient_balance_title), text(R.id.title_text));
        assertEquals(100, coins());
    }

    @Test
    public void topUpDialogListsPricesAndUnpaidPurchaseCreditsNothing() throws Exception {
        loggedIn(0);
        payConfirmed();
        // The positive button of the insufficient-balance alert opens TopUpDialog.
        click(R.id.positive_btn);
        assertTrue(dialog() instanceof TopUpDialog);
        LinearLayout list = (LinearLayout) view(R.id.product_list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) labels.add(((TextView) list.getChildAt(i)).getText().toString());
        // Each row shows the product id and its price. coin.usd200 shows no price, and it is the
        // same product the price test finds unknown.
        assertEquals("[coin.usd2  $2.00, coin.usd5  $5.00, coin.usd20  $20.00, coin.usd50  $50.00, "
                + "coin.usd100  $100.00, coin.usd200]", labels.toString());
        FirebaseAnalytics.events.clear();
        // The second row, coin.usd5, is bought while purchases are still unpaid from setup, so the
        // dialog closes with no coins and no purchase events.
        list.getChildAt(1).performClick();
        settle();
        assertFalse(dialog().isShowing());
        assertEquals(0, coins());
        assertTrue(FirebaseAnalytics.events.toString(), FirebaseAnalytics.events.isEmpty());
        assertTrue(Adjust.events.toString(), Adjust.events.stream().noneMatch(e -> e.contains("revenue")));
    }

    @Test
    public void paidPurchaseIsConsumedCreditedAndTracked() {
        int uid = loggedIn(0);
        BillingClient.setNextPurchasePaid(true);
        Result result = new Result();
        // With a paid purchase, coin.usd5 credits 500 coins and leaves owned empty, which shows
        // the purchase was consumed. It also sends purchase events worth 5.0 USD, carrying the uid
        // and role id, to Firebase, Adjust, TikTok and Facebook.
        GameSDK.getInstance().payment("coin.usd5", "s1", "r9", "annie", result);
        settle();
        assertEquals("[ok Credited 500 coins, balance 500]", result.seen.toString());
        assertEquals(500, coins());
        assertTrue(ReflectionHelpers.<List<?>>getStaticField(BillingClient.class, "owned").isEmpty());
        String fb = FirebaseAnalytics.events.stream().filter(e -> e.startsWith("purchase ")).findFirst().orElse("");
        assertTrue(fb, fb.contains("currency=USD") && fb.contains("item_id=coin.usd5") && fb.contains("value=5.0")
                && fb.contains("user_id=" + uid) && fb.contains("role_id=r9") && fb.contains("orderId=GPA."));
        assertTrue(Adjust.events.toString(), Adjust.events.stream().anyMatch(e -> e.endsWith(" revenue 5.0 USD") && e.contains("role_id=r9")));
        assertTrue(TikTokBusinessSdk.events.toString(), TikTokBusinessSdk.events.stream().anyMatch(e -> e.startsWith("Purchase ")
                && e.contains("\"currency\":\"USD\"") && e.contains("\"description\":\"coin.usd5\"")));
        assertTrue(AppEventsLogger.events.toString(), AppEventsLogger.events.stream().anyMatch(e -> e.startsWith("fb_mobile_purchase 5.0 USD")));
    }

    @Test
    public void webTopUpOpensQuickLoginPageOnlyOutsideTheStore() throws Exception {
        // The web top-up flag is on, yet with the default install source the alert still opens
        // TopUpDialog.
        FirebaseRemoteConfig.publish("com_brasaro_releaseapk_web_topup_enabled", true);
        int uid = loggedIn(0);
        payConfirmed();
        click(R.id.positive_btn);
        assertTrue(dialog() instanceof TopUpDialog);

        // With the installer set to the shell, the same flow opens a web page instead.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.shell");
        payConfirmed();
        // Drains the activities already started, so the next read returns the one started by this
        // click.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        click(R.id.positive_btn);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        // The page URL carries the uid and the current access token.
        assertTrue(url, url.contains("api/game/quicklogin?") && url.contains("uid=" + uid)
                && url.contains("access_token=" + DatabaseHelper.getInstance().getAccessToken()));
    }

    @Test
    public void pendingPurchaseIsPickedUpOnResume() {
        loggedIn(0);
        Result result = new Result();
        GameSDK.getInstance().payment("coin.usd20", "s1", "r9", "annie", result);
        settle();
        // The first attempt is unpaid and reports the cancel error with code 1.
        assertEquals("[fail User canceled the purchase 1]", result.seen.toString());

        // Play finishes the purchase while the game is away: a client the service does not hear.
        BillingClient other = BillingClient.newBuilder(activity).setListener((r, l) -> { }).build();
        other.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult r) { }
            public void onBillingServiceDisconnected() { }
        });
        // Looks up coin.usd20 and buys it, paid, on the separate client; no coins arrive yet
        // because the service was not told.
        List<ProductDetails> found = new ArrayList<>();
        other.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId("coin.usd20")
                        .setProductType(BillingClient.ProductType.INAPP).build())).build(),
                (r, res) -> found.addAll(res.getProductDetailsList()));
        settle();
        BillingClient.setNextPurchasePaid(true);
        other.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(found.get(0)).build())).build());
        settle();
        assertEquals(0, coins());

        // Pausing and resuming lets the service find the owned purchase, credit 2000 coins and
        // report success to the listener from the earlier payment call.
        controller.pause().resume();
        settle();
        assertEquals(2000, coins());
        assertEquals("ok Credited 2000 coins, balance 2000", result.seen.get(1));
    }

    @Test
    public void productPricesKnownAndUnknown() {
        launch();
        List<String> seen = new ArrayList<>();
        GooglePlayBillingService.ProductPriceListener one = new GooglePlayBillingService.ProductPriceListener() {
            public void onPriceReceived(String price, String currency, long micros) { seen.add(price + " " + currency + " " + micros); }
            public void onError(String error) { seen.add("error " + error); }
        };
        GameSDK.getInstance().getInAppProductPrice("coin.usd5", one);
        settle();
        GameSDK.getInstance().getInAppProductPrice("coin.usd200", one);
        settle();
        // coin.usd5 is priced $5.00, or 5,000,000 micros, while coin.usd200 fails with an empty
        // message after the colon.
        assertEquals("[$5.00 USD 5000000, error Failed to query product: ]", seen.toString());
        GameSDK.getInstance().getInAppAllProductPrices(new String[] {"coin.usd2", "coin.usd100", "coin.usd200"},
                new GooglePlayBillingService.AllPricesListener() {
                    public void onPricesReceived(Map<String, String> prices) { seen.add(new TreeMap<>(prices).toString()); }
                    public void onError(String error) { seen.add("error " + error); }
                });
        settle();
        // Unknown ids are left out of the map, and TreeMap sorts keys as strings, which puts
        // coin.usd100 before coin.usd2.
        assertEquals("{coin.usd100=$100.00, coin.usd2=$2.00}", seen.get(2));
    }

    @Test
    public void coinBalanceComesFromServer() {
        // The balance set on the server is what GetCoinAPI returns.
        loggedIn(750);
        assertEquals(750, coins());
    }
}
