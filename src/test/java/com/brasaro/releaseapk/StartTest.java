package com.brasaro.releaseapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.BraleDor.sdk_android.AppTestBase;
import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.services.AccountListenerService;
import com.adjust.sdk.Adjust;
import com.tiktok.TikTokBusinessSdk;

import org.junit.Test;

/** Job 1: the start registers the callback and brings the SDK up. */
public class StartTest extends AppTestBase {
    @Test
    public void startRegistersCallbackAndStartsTracking() {
        launch();
        assertEquals(activity, AccountListenerService.getInstance().getAuthListener());
        assertTrue(GameSDK.getInstance().FCMTOKEN != null && !GameSDK.getInstance().FCMTOKEN.isEmpty());
        assertTrue(Adjust.events.toString(), TikTokBusinessSdk.events.isEmpty());
    }
}
