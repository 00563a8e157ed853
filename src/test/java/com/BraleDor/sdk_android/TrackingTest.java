/*
 * Drives the SDK's tracking and Remote Config entry points on a launched activity, then reads back
 * what each analytics sink recorded. Each stub sink (FirebaseAnalytics, TikTokBusinessSdk, Adjust,
 * AppEventsLogger) keeps a static events list of lines shaped "name {params}". ev turns the first
 * matching line into a sorted map, so an assertion can compare a whole parameter set as one
 * string. role does the same after dropping the device-dependent keys. Remote Config values are
 * published on the stub before launch, or before forceRefreshRemoteConfig, so the SDK reads them
 * when it loads or refreshes.
 */
package com.BraleDor.sdk_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tiktok.TikTokBusinessSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 18-20: role events, tracked events with their Adjust tokens, Remote Config reads. */
public class TrackingTest extends AppTestBase {
    /**
     * Prefix of the SDK's own Remote Config keys. The getters do not add it: "adjust_environment"
     * alone reads "", while the prefixed key reads "sandbox".
     */
    private static final String RC = "com_brasaro_releaseapk_";
    /**
     * The ids getTopupProductIds returns when no usable list is published. It also falls back to
     * these when a refresh brings an empty, unparsable or empty-array value.
     */
    private static final String[] DEFAULT_IDS = {"coin.usd2", "coin.usd5", "coin.usd20", "coin.usd50", "coin.usd100", "coin.usd200"};

    /** The params of the first recorded line named name ("name {k=v, ...}" or "name {json}"). */
    private static Map<String, String> ev(List<String> list, String name) throws Exception {
        // TreeMap keeps keys in alphabetical order, so m.toString() is stable. The expected
        // strings in the role assertions rely on that order, e.g. create_time before level.
        Map<String, String> m = new TreeMap<>();
        // Iterating over a copy stops the scan from failing with ConcurrentModificationException
        // if a sink appends a line meanwhile.
        for (String line : new ArrayList<>(list)) {
            // Matching "name {" rather than just name keeps "empty" from matching a line that
            // starts "empty1 {".
            if (!line.startsWith(name + " {")) continue;
            // Cutting at the last '}' keeps any inner braces in the body. For example, "login
            // {a=1}" gives the body "a=1".
            String body = line.substring(name.length() + 2, line.lastIndexOf('}'));
            // A body that opens with a quote is JSON object content, so it is wrapped back in
            // braces and parsed, with each value read as a string.
            if (body.startsWith("\"")) {
                JSONObject o = new JSONObject("{" + body + "}");
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    m.put(key, o.getString(key));
                }
            } else if (!body.isEmpty()) {
                // Otherwise the body is in Map.toString form: pairs are split on ", " and each
                // pair at its first '='. An empty body leaves the map empty.
                for (String kv : body.split(", ")) m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
            // Only the first matching line counts. Later lines with the same name are ignored.
            return m;
        }
        // When no line matches, the test fails and the message lists every recorded line.
        throw new AssertionError(name + " not in " + list);
    }

    /** The event's params without the device ones, as "{k=v, ...}". */
    private static String role(List<String> list, String name) throws Exception {
        Map<String, String> m = ev(list, name);
        // country_type and device_id vary with the device, so they are removed. Every remaining
        // key then has to match exactly.
        m.keySet().removeAll(List.of("country_type", "device_id"));
        return m.toString();
    }

    @Test
    public void createRoleAndLevelUpReachEverySink() throws Exception {
        launch();
        // The stored user id is what every role event reports as user_id=42.
        DatabaseHelper.getInstance().setUserId(42);
        activity.sdkCreateRole("{\"roleName\":\"Ann\",\"roleId\":\"r1\",\"serverId\":\"s1\",\"serverName\":\"North\","
                + "\"level\":12,\"vipLevel\":3,\"createTime\":\"1700000000\"}");
        // Each camelCase input field appears under a snake_case key, and vipLevel is sent as vip.
        // user_id comes from the stored id, not from the JSON.
        String created = "{create_time=1700000000, level=12, role_id=r1, role_name=Ann, server_id=s1, server_name=North, user_id=42, vip=3}";
        assertEquals(created, role(FirebaseAnalytics.events, "create_role"));
        assertEquals(created, role(TikTokBusinessSdk.events, "CreateRole"));
        // Adjust records each event under its event token, and the event name travels as the
        // event_name param.
        Map<String, String> adj = ev(Adjust.events, "abc127");
        assertEquals("create_role", adj.get("event_name"));
        assertEquals("s1", adj.get("server_id"));
        assertEquals("12", adj.get("level"));
        assertEquals("1700000000", adj.get("create_time"));
        assertEquals("42", adj.get("user_id"));
        // For the Facebook logger only the event name is checked, not its params.
        assertTrue(AppEventsLogger.events.toString(), AppEventsLogger.events.get(0).startsWith("create_role {"));

        activity.sdkRoleLevelUp("{\"roleId\":\"r1\",\"serverId\":\"s1\"}");
        // The level-up call sends only role and server ids. The other fields come out as defaults:
        // level 1, empty names, vip 0.
        String levelled = "{level=1, role_id=r1, role_name=, server_id=s1, server_name=, user_id=42, vip=0}";
        assertEquals(levelled, role(FirebaseAnalytics.events, "level_achieved"));
        assertEquals("1", ev(TikTokBusinessSdk.events, "AchieveLevel").get("level"));
        assertEquals("level_achieved", ev(Adjust.events, "abc126").get("event_name"));
    }

    @Test
    public void roleInfoUpdateUsesRoleLevelAndSendsOnlyFilledOptionalFields() throws Exception {
        launch();
        DatabaseHelper.getInstance().setUserId(42);
        // Both level 5 and roleLevel 40 are sent, and the expected level=40 shows that roleLevel
        // wins. The empty levelTime is absent from the expected params, while balance and role_sum
        // are sent as 0 even though the input has no such fields.
        activity.sdkRoleInfoUpdate("{\"roleName\":\"Ann\",\"roleId\":\"r1\",\"serverId\":\"s1\",\"level\":5,\"roleLevel\":40,"
                + "\"gid\":\"g1\",\"partyName\":\"Wolves\",\"power\":900,\"opType\":\"buy\",\"levelTime\":\"\"}");
        String info = "{balance=0, gid=g1, level=40, op_type=buy, party_name=Wolves, power=900, role_id=r1, role_name=Ann,"
                + " role_sum=0, server_id=s1, server_name=, user_id=42, vip=0}";
        assertEquals(info, role(FirebaseAnalytics.events, "role_info_update"));
        assertEquals(info, role(TikTokBusinessSdk.events, "role_info_update"));
        // The same token abc999 carries open_shop in the next test, so it serves events that have
        // no token of their own.
        Map<String, String> adj = ev(Adjust.events, "abc999");
        assertEquals("40", adj.get("level"));
        assertEquals("Wolves", adj.get("party_name"));

        activity.sdkGameTutorial("{\"roleId\":\"r1\",\"serverId\":\"s2\",\"level\":3}");
        assertEquals("s2", ev(FirebaseAnalytics.events, "game_tutorial").get("server_id"));
        assertEquals("3", ev(TikTokBusinessSdk.events, "game_tutorial").get("level"));

        // Snapshot of three sinks' sizes before the malformed calls. Input that is not JSON must
        // add nothing, and must not throw, since an exception would fail the test.
        int sent = FirebaseAnalytics.events.size() + TikTokBusinessSdk.events.size() + Adjust.events.size();
        activity.sdkCreateRole("not json");
        activity.sdkRoleInfoUpdate("{broken");
        assertEquals(sent, FirebaseAnalytics.events.size() + TikTokBusinessSdk.events.size() + Adjust.events.size());
    }

    @Test
    public void trackEventMapsAdjustTokensFromCodeConfigAndOverride() throws Exception {
        // Published before launch so the token mapping is in place when the SDK starts.
        FirebaseRemoteConfig.publish(RC + "adjust_event_tokens", "{\"start_game\":\"rcStart\"}");
        launch();
        GameSDK sdk = GameSDK.getInstance();
        sdk.trackEvent("{\"event\":\"login\"}");
        // General events carry device fields; role() strips them for that reason.
        assertTrue(ev(FirebaseAnalytics.events, "login").containsKey("device_id"));
        assertTrue(AppEventsLogger.events.get(0).startsWith("login {"));
        assertEquals("login", ev(TikTokBusinessSdk.events, "login").get("event_name"));
        // With no Remote Config entry for login, Adjust gets a built-in token.
        assertEquals("login", ev(Adjust.events, "ADJUST_TOKEN_LOGIN").get("event_name"));
        sdk.trackEvent("{\"event\":\"start_game\"}");
        sdk.trackEvent("{\"event\":\"open_shop\"}");
        // start_game takes the Remote Config token, while open_shop, which has no mapping, falls
        // to abc999.
        assertEquals("start_game", ev(Adjust.events, "rcStart").get("event_name"));
        assertEquals("open_shop", ev(Adjust.events, "abc999").get("event_name"));

        // The game's override replaces only the login token. join_server keeps its built-in token.
        sdk.setAdjustEventTokens(Collections.singletonMap("login", "myLogin"));
        sdk.trackEvent("{\"event\":\"login\"}");
        sdk.trackEvent("{\"event\":\"join_server\"}");
        assertEquals("login", ev(Adjust.events, "myLogin").get("event_name"));
        assertEquals("join_server", ev(Adjust.events, "ADJUST_TOKEN_JOIN_SERVER").get("event_name"));
    }

    @Test
    public void adjustOnlyEventsAndRegistrationSkipOtherSinks() throws Exception {
        launch();
        GameSDK sdk = GameSDK.getInstance();
        // Two plain events plus a registration event named "empty" give three Adjust lines, and no
        // other sink records any of them.
        sdk.trackEvent("{\"event\":\"empty\"}");
        sdk.trackEvent("{\"event\":\"empty1\"}");
        sdk.trackEventReg("{\"event\":\"empty\"}", 7, LoginType.NEXT_ID);
        assertEquals(3, Adjust.events.size());
        assertTrue(FirebaseAnalytics.events.isEmpty() && AppEventsLogger.events.isEmpty() && TikTokBusinessSdk.events.isEmpty());

        // complete_registration reaches Firebase and Adjust, with user_type taken from the
        // LoginType name, but never reaches TikTok.
        sdk.trackEventReg("{\"event\":\"complete_registration\"}", 7, LoginType.GOOGLE);
        Map<String, String> fb = ev(FirebaseAnalytics.events, "complete_registration");
        assertEquals("7", fb.get("user_id"));
        assertEquals("GOOGLE", fb.get("user_type"));
        assertEquals("GOOGLE", ev(Adjust.events, "ADJUST_TOKEN_COMPLETE_REGISTRATION").get("user_type"));
        assertTrue(TikTokBusinessSdk.events.isEmpty());
    }

    @Test
    public void purchaseIsTrackedWithRevenueAndBadCurrencyTracksNothing() throws Exception {
        launch();
        GameSDK sdk = GameSDK.getInstance();
        sdk.trackEventPurchase("{\"event\":\"purchase\"}", "7", "r1", "s1", "10", "2", "USD", "coin.usd2", "coin", "o1");
        Map<String, String> fb = ev(FirebaseAnalytics.events, "purchase");
        // The amount arrives as the string "2" and is recorded as 2.0 in every sink.
        assertEquals("2.0", fb.get("value"));
        assertEquals("USD", fb.get("currency"));
        assertEquals("o1", fb.get("orderId"));
        assertEquals("coin.usd2", fb.get("item_id"));
        // The Facebook purchase line carries the amount and currency before the params.
        assertTrue(AppEventsLogger.events.toString(), AppEventsLogger.events.get(0).startsWith("fb_mobile_purchase 2.0 USD {"));
        assertEquals("USD", ev(TikTokBusinessSdk.events, "Purchase").get("currency"));
        // The Adjust line ends with its revenue amount and currency.
        assertTrue(Adjust.events.toString(), Adjust.events.get(0).endsWith(" revenue 2.0 USD"));
        assertEquals("o1", ev(Adjust.events, "abc999").get("order_id"));

        int sent = FirebaseAnalytics.events.size() + Adjust.events.size() + AppEventsLogger.events.size();
        // "dollars" is not a currency code. The call may throw or return quietly, but either way
        // no sink may grow.
        try {
            sdk.trackEventPurchase("{\"event\":\"purchase\"}", "7", "r1", "s1", "10", "2", "dollars", "coin.usd2", "coin", "o2");
        } catch (RuntimeException expected) {
            // a bad currency may be thrown to the caller; it must not be tracked
        }
        assertEquals(sent, FirebaseAnalytics.events.size() + Adjust.events.size() + AppEventsLogger.events.size());
    }

    @Test
    public void remoteConfigReadsUseTheKeyAsGiven() {
        FirebaseRemoteConfig.publish("promo_text", "Spring sale");
        FirebaseRemoteConfig.publish("feature_x", "true");
        FirebaseRemoteConfig.publish("max_level", "90");
        launch();
        GameSDK sdk = GameSDK.getInstance();
        assertEquals("Spring sale", sdk.getRemoteConfigString("promo_text"));
        assertTrue(sdk.getRemoteConfigBoolean("feature_x"));
        assertEquals(90, sdk.getRemoteConfigLong("max_level"));
        // The SDK's own keys without the prefix are just unknown keys and read as empty.
        assertEquals("", sdk.getRemoteConfigString("adjust_environment"));
        // Unpublished prefixed keys fall back to built-in defaults: "sandbox", web top-up off, and
        // DEFAULT_IDS.
        assertEquals("sandbox", sdk.getRemoteConfigString(RC + "adjust_environment"));
        assertFalse(sdk.getRemoteConfigBoolean(RC + "web_topup_enabled"));
        assertFalse(sdk.isWebTopUpEnabled());
        assertArrayEquals(DEFAULT_IDS, sdk.getTopupProductIds());
    }

    /**
     * Publishes one prefixed key, asks for a refresh, then waits with settle() so the new values
     * are applied before the next assertion.
     */
    private void refresh(String suffix, String value) {
        FirebaseRemoteConfig.publish(RC + suffix, value);
        GameSDK.getInstance().forceRefreshRemoteConfig();
        settle();
    }

    @Test
    public void forceRefreshBringsTopupIdsWebTopUpAndAdjustTokens() throws Exception {
        launch();
        GameSDK sdk = GameSDK.getInstance();
        sdk.setAdjustEventTokens(Collections.singletonMap("login", "myLogin"));
        // A refresh that brings no adjust_event_tokens leaves the game's override in place.
        refresh("promo_text", "no tokens published");
        sdk.trackEvent("{\"event\":\"login\"}");
        assertEquals("an empty mapping keeps the game's", "login", ev(Adjust.events, "myLogin").get("event_name"));
        // These two values are published without a refresh of their own. The one refresh below
        // picks up all three.
        FirebaseRemoteConfig.publish(RC + "web_topup_enabled", "true");
        FirebaseRemoteConfig.publish(RC + "adjust_event_tokens", "{\"login\":\"newLogin\"}");
        refresh("topup_product_ids", "[\"coin.usd5\",\"coin.usd20\"]");
        assertArrayEquals(new String[] {"coin.usd5", "coin.usd20"}, sdk.getTopupProductIds());
        assertTrue(sdk.isWebTopUpEnabled());
        sdk.trackEvent("{\"event\":\"login\"}");
        // A token mapping fetched by a refresh replaces the game's override for login.
        assertEquals("login", ev(Adjust.events, "newLogin").get("event_name"));

        // Empty text, unparsable JSON and an empty array each send the ids back to DEFAULT_IDS.
        // The value itself is the assertion message, so a failure names the bad case.
        for (String bad : new String[] {"", "[coin.usd5", "[]"}) {
            refresh("topup_product_ids", bad);
            assertArrayEquals(bad, DEFAULT_IDS, sdk.getTopupProductIds());
        }
    }
}
