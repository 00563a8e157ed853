package com.BraleDor.sdk_android.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import com.BraleDor.sdk_android.AppTestBase;
import com.BraleDor.sdk_android.AuthCallback;
import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.LoginResponseListener;
import com.BraleDor.sdk_android.apis.listener.UserInformationResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.helpers.secure.Guard;
import com.BraleDor.sdk_android.helpers.secure.OSCrypt;
import com.BraleDor.sdk_android.models.UserInfo;
import com.BraleDor.sdk_android.models.UserLogin;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.BraleDor.sdk_android.services.AccountListenerService;

import gameserver.GameServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules every API call rests on: query, bundleid, signature, 401 refresh and retry. */
public class BaseAPITest extends AppTestBase {
    private final List<String> seen = new ArrayList<>();

    private LoginResponseListener login() {
        return new LoginResponseListener() {
            public void onSuccess(UserLogin u) { seen.add("ok " + u.getUserId()); }
            public void onError(String m) { seen.add("error " + m); }
        };
    }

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

    @Test
    public void queryIsEncodedRebuiltOnRerunAndCarriesOneBundleId() {
        launch();
        String password = "p&ss=w+rd%";
        SignUpAPI up = new SignUpAPI(activity, "ann_01", password, password, LoginType.NEXT_ID, "", "ann@example.com");
        up.setListener(login());
        up.Request();
        settle();
        SignInAPI in = new SignInAPI(activity, "ann_01", password);
        in.setListener(login());
        in.Request();
        settle();
        in.Request();
        settle();
        assertEquals(List.of("ok 1", "ok 1", "ok 1"), seen);
        Uri sent = Uri.parse(in.url);
        assertEquals(List.of(activity.getPackageName()), sent.getQueryParameters("bundleid"));
        assertEquals(List.of(password), sent.getQueryParameters("password"));
    }

    @Test
    public void signIsMd5OfValuesInKeyOrderPlusClientKey() {
        var api = new BaseAPI(RuntimeEnvironment.getApplication()) {
            public void onSuccess(String result, JSONObject json) {}
            public void onError(int status, JSONObject json) {}
            String signOf(Map<String, String> params) { return sign(params); }
        };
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
        GameServer.expireAccessTokens();
        int[] requests = {0};
        userInfo(requests).Request();
        settle();
        assertEquals(List.of("user " + uid), seen);
        assertEquals(2, requests[0]);
        assertNotEquals(refresh, db.getRefreshToken());

        List<Integer> statuses = new ArrayList<>();
        int[] payments = {0};
        refresh = db.getRefreshToken();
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
        assertEquals(List.of(401), statuses);
        assertEquals(2, payments[0]);
        assertNotEquals(refresh, db.getRefreshToken());
    }

    @Test
    public void refusedRefreshClearsTokenAndReportsLoginFailOnly() {
        launch();
        registerFromLoginDialog("ann_01", "secret1", "ann@example.com");
        List<String> heard = new ArrayList<>();
        AccountListenerService.getInstance().setAuthListener((AuthCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AuthCallback.class}, (p, m, a) -> {
                    heard.add(m.getName() + " " + a[0]);
                    return null;
                }));
        GameServer.expireAccessTokens();
        DatabaseHelper.getInstance().setRefreshToken("revoked");
        int[] requests = {0};
        userInfo(requests).Request();
        settle();
        assertEquals(List.of("onLoginFail Your session has ended, please sign in again"), heard);
        assertEquals(List.of(), seen);
        assertEquals(1, requests[0]);
        assertEquals("", DatabaseHelper.getInstance().getAccessToken());
    }
}
