/*
 * Checks the request rules shared by every BaseAPI subclass against the test game server and
 * against local HttpServer instances. Small helpers build listeners that append "ok …", "error …"
 * or "user …" to seen, so each test compares the full ordered list of outcomes. userInfo also
 * counts how often Request runs, which exposes retries. Some tests call onSuccess directly with
 * hand-built JSON to test reply handling without a network round trip; the others send real
 * requests and wait with settle() for the queue and its callbacks.
 */
package com.BraleDor.sdk_android.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.BraleDor.sdk_android.AppTestBase;
import com.BraleDor.sdk_android.AuthCallback;
import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.LoginResponseListener;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.apis.listener.UserInformationResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.helpers.secure.Guard;
import com.BraleDor.sdk_android.helpers.secure.OSCrypt;
import com.BraleDor.sdk_android.models.UserInfo;
import com.BraleDor.sdk_android.models.UserLogin;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.BraleDor.sdk_android.models.enums.VerifyCodeType;
import com.BraleDor.sdk_android.services.AccountListenerService;
import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules every API call rests on: query, bundleid, signature, one request queue, 401 refresh and
 * retry, and an answer to the listener whatever the server replies, or when it does not.
 */
public class BaseAPITest extends AppTestBase {
    /**
     * Every listener in a test appends here, so the list shows outcomes in the order they arrived.
     */
    private final List<String> seen = new ArrayList<>();

    private LoginResponseListener login() {
        return new LoginResponseListener() {
            public void onSuccess(UserLogin u) { seen.add("ok " + u.getUserId()); }
            public void onError(String m) { seen.add("error " + m); }
        };
    }

    private MessageResponseListener messages() {
        return new MessageResponseListener() {
            public void onSuccess(String m) { seen.add("ok " + m); }
            public void onError(String m) { seen.add("error " + m); }
        };
    }

    /**
     * A one-element array lets the anonymous subclass count calls. A retry after a token refresh
     * is another Request call, so one refresh shows as 2.
     */
    private UserInfoAPI userInfo(int[] requests) {
        UserInfoAPI api = new UserInfoAPI(activity) {
            @Override
            public void Request() {
                requests[0]++;
                super.Request();
            }
        };
        api.setListener(new UserInformationResponseListener() {
            public void onSuccess(UserInfo u) { seen.add("user " + u.getUserId()); }
            public void onError(String m) { seen.add("error " + m); }
        });
        return api;
    }

    /**
     * Counts live Volley NetworkDispatcher threads. A Volley request queue starts four by default,
     * so a rise of more than four means a second queue was created.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void queryIsEncodedRebuiltOnRerunAndCarriesOneBundleIdThroughOneQueue() {
        // Baseline taken before launch, since other tests in the same JVM may have left
        // dispatchers running.
        long threads = dispatchers();
        launch();
        // '&', '=', '+' and '%' would break a query string if not encoded, so reading the password
        // back from the URL checks the encoding.
        String password = "p&ss=w+rd%";
        SignUpAPI up = new SignUpAPI(activity, "ann_01", password, password, LoginType.NEXT_ID, "", "ann@example.com");
        up.setListener(login());
        up.Request();
        settle();
        String upToken = DatabaseHelper.getInstance().getAccessToken();
        SignInAPI in = new SignInAPI(activity, "ann_01", password);
        in.setListener(login());
        in.Request();
        settle();
        // Running the same SignInAPI again rebuilds its URL. The check below that bundleid appears
        // exactly once relies on that.
        in.Request();
        settle();
        assertEquals(List.of("ok 1", "ok 1", "ok 1"), seen);
        Uri sent = Uri.parse(in.url);
        assertEquals(List.of(activity.getPackageName()), sent.getQueryParameters("bundleid"));
        assertEquals(List.of(password), sent.getQueryParameters("password"));
        assertTrue("one queue's four dispatchers at most", dispatchers() - threads <= 4);
        String inToken = DatabaseHelper.getInstance().getAccessToken();
        // Neither access token may appear in any log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(upToken) || l.msg.contains(inToken)));
    }

    @Test
    public void unreadableAnswersAndNoAnswerReachOnError() throws Exception {
        launch();
        // Status and body the handler serves, changed before each request.
        String[] answer = new String[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The last, empty entry stops the server, so that request gets no answer at all.
        String[][] answers = {{"200", "<html>ok</html>"}, {"502", "Bad gateway"}, {"500", "{\"error\":\"boom\"}"}, {"", ""}};
        for (String[] a : answers) {
            if (a[0].isEmpty()) server.stop(0);
            answer[0] = a[0];
            answer[1] = a[1];
            DeleteAccountAPI api = new DeleteAccountAPI(activity);
            api.setListener(messages());
            // Points this instance at the local server through its ID_DOMAIN field.
            ReflectionHelpers.setField(api, "ID_DOMAIN", base);
            api.Request();
            settle();
        }
        // For a non-JSON 200, a 502, and a JSON 500, the raw body is what reaches onError.
        assertEquals(List.of("error <html>ok</html>", "error Bad gateway", "error {\"error\":\"boom\"}"), seen.subList(0, 3));
        // With no server listening, Volley's NoConnectionError text is what the listener gets.
        assertTrue(seen.toString(), seen.size() == 4 && seen.get(3).startsWith("error com.android.volley.NoConnectionError"));
    }

    @Test
    public void failureCodesAndMissingFieldsInRepliesStillReachTheListener() throws Exception {
        launch();
        // HTTP status 200 with code 0 is treated as a refusal, and message becomes the error text.
        JSONObject refused = new JSONObject("{\"status\":200,\"code\":0,\"message\":\"Not allowed\"}");
        RequestVerifyCodeAPI code = new RequestVerifyCodeAPI(activity, "ann@example.com", VerifyCodeType.LINK_EMAIL);
        code.setListener(messages());
        code.onSuccess("", refused);
        RefreshTokenAPI refresh = new RefreshTokenAPI(activity);
        refresh.setListener(messages());
        refresh.onSuccess("", refused);
        // code 1 with data lacking access_token still reaches onError, with the JSON lookup's
        // message.
        refresh.onSuccess("", new JSONObject("{\"status\":200,\"code\":1,\"message\":\"ok\",\"data\":{}}"));
        userInfo(new int[1]).onSuccess("", refused);
        assertEquals(List.of("error Not allowed", "error Not allowed", "error No value for access_token", "error Not allowed"), seen);

        SignUpAPI up = new SignUpAPI(activity, "ann_01", "secret1", "secret1", LoginType.NEXT_ID, "", "ann@example.com");
        up.setListener(login());
        // A full reply reaches onSuccess and also stores the access token.
        up.onSuccess("", new JSONObject("{\"status\":200,\"code\":1,\"message\":\"ok\",\"data\":"
                + "{\"user_id\":5,\"access_token\":\"t5\",\"refresh_token\":\"r5\",\"user_name\":\"ann_01\",\"newuser\":1}}"));
        assertEquals("ok 5", seen.get(4));
        assertEquals("t5", DatabaseHelper.getInstance().getAccessToken());
    }

    @Test
    public void signIsMd5OfValuesInKeyOrderPlusClientKey() {
        // An anonymous subclass exposes the protected sign method.
        var api = new BaseAPI(RuntimeEnvironment.getApplication()) {
            public void onSuccess(String result, JSONObject json) {}
            public void onError(int status, JSONObject json) {}
            String signOf(Map<String, String> params) { return sign(params); }
        };
        // Insertion order is zeta, alpha, mid. The expected "123" shows values joined in key order
        // (alpha=1, mid=2, zeta=3) before the client key is appended and the whole is hashed with
        // MD5.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("zeta", "3");
        params.put("alpha", "1");
        params.put("mid", "2");
        String key = Guard.clientKey(RuntimeEnvironment.getApplication().getAssets());
        assertEquals(OSCrypt.MD5("123" + key), api.signOf(params));
    }

    @Test
    public void a401RefreshesOnceAndRetriesOnceThenGivesUp() {
        launch();
        int uid = registerFromLoginDialog("ann_01", "secret1", "ann@example.com");
        DatabaseHelper db = DatabaseHelper.getInstance();
        String refresh = db.getRefreshToken();
        // The server invalidates current access tokens, so the next call gets 401.
        GameServer.expireAccessTokens();
        int[] requests = {0};
        userInfo(requests).Request();
        settle();
        assertEquals(List.of("user " + uid), seen);
        // Two sends: the first gets 401, the token is refreshed, and the retry succeeds. The
        // refresh token changes as part of the refresh.
        assertEquals(2, requests[0]);
        assertNotEquals(refresh, db.getRefreshToken());

        List<Integer> statuses = new ArrayList<>();
        int[] payments = {0};
        refresh = db.getRefreshToken();
        // A bare BaseAPI aimed at the payment endpoint. Its Request sets an access token the
        // server never accepts, so the retry after a refresh fails too.
        BaseAPI pay = new BaseAPI(activity) {
            {
                url = "api/game/payment";
                Method = 1;
                APIParams.put("uid", String.valueOf(uid));
            }

            @Override
            public void Request() {
                payments[0]++;
                APIParams.put("access_token", "never-valid");
                super.Request();
            }

            public void onSuccess(String result, JSONObject json) { statuses.add(200); }
            public void onError(int status, JSONObject json) { statuses.add(status); }
        };
        pay.Request();
        settle();
        // One 401 reaches the caller after two sends, so a failed retry is not refreshed again.
        assertEquals(List.of(401), statuses);
        assertEquals(2, payments[0]);
        assertNotEquals(refresh, db.getRefreshToken());
    }

    @Test
    public void refusedRefreshClearsTokenAndReportsLoginFailOnly() {
        launch();
        registerFromLoginDialog("ann_01", "secret1", "ann@example.com");
        List<String> heard = new ArrayList<>();
        // A dynamic proxy implements AuthCallback and records every callback's name and first
        // argument, so any callback at all shows up.
        AccountListenerService.getInstance().setAuthListener((AuthCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AuthCallback.class}, (p, m, a) -> {
                    heard.add(m.getName() + " " + a[0]);
                    return null;
                }));
        GameServer.expireAccessTokens();
        // Together with the expired access token, this makes the refresh itself fail.
        DatabaseHelper.getInstance().setRefreshToken("revoked");
        int[] requests = {0};
        userInfo(requests).Request();
        settle();
        // Only onLoginFail fires. The user-info listener hears nothing, the request is not
        // retried, and the stored access token is cleared to "".
        assertEquals(List.of("onLoginFail Your session has ended, please sign in again"), heard);
        assertEquals(List.of(), seen);
        assertEquals(1, requests[0]);
        assertEquals("", DatabaseHelper.getInstance().getAccessToken());
    }
}
