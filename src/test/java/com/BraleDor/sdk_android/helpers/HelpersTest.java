/*
 * Tests the helper classes directly, mostly without launching the activity. restartedDb drops the
 * DatabaseHelper and AppPreferencesEnum singletons, so the next getInstance reads everything back
 * from storage as after a process restart. Tests write through one instance and assert through the
 * restarted one. The image download uses a local HttpServer, and the main looper is idled so
 * results posted there are applied before checks.
 */
package com.BraleDor.sdk_android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.BraleDor.sdk_android.AppTestBase;
import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.helpers.database.AppPreferencesEnum;
import com.BraleDor.sdk_android.models.Notify;
import com.BraleDor.sdk_android.models.UserInfo;
import com.BraleDor.sdk_android.models.enums.Language;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.BraleDor.sdk_android.models.interfaces.IItem;
import com.sun.net.httpserver.HttpServer;
import com.tiktok.TikTokBusinessSdk;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 28: the library helpers. */
public class HelpersTest extends AppTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Both singletons are reset, so no cached instance serves values from memory.
     */
    private DatabaseHelper restartedDb() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "_instance", null);
        ReflectionHelpers.setStaticField(AppPreferencesEnum.class, "_instance", null);
        return DatabaseHelper.getInstance(ctx);
    }

    @Test
    public void databaseKeepsSessionAcrossRestartUntilCleared() {
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        // NEXT_ID is the login type before any is stored.
        assertEquals(LoginType.NEXT_ID, db.getLoginType());
        db.setAccessToken("at");
        db.setRefreshToken("rt");
        db.setUserId(7);
        db.setLoginType(LoginType.FACEBOOK);
        db.setUserInfo(new UserInfo(7, "ann", "ann@example.com", true));
        db = restartedDb();
        assertEquals("at", db.getAccessToken());
        assertEquals("rt", db.getRefreshToken());
        assertEquals(7, db.getUserId());
        assertEquals(LoginType.FACEBOOK, db.getLoginType());
        UserInfo info = db.getUserInfo();
        assertEquals(7, info.getUserId());
        assertEquals("ann", info.getUsername());
        assertEquals("ann@example.com", info.getEmail());
        assertTrue(info.isLinkNextId());
        db.clearUserInfo();
        // clearUserInfo and setUserInfo(null) both leave no user info, and reading it gives null.
        assertNull(db.getUserInfo());
        db.setUserInfo(null);
        assertNull(db.getUserInfo());
        // After clearDatabase and a restart, tokens read "", the user id reads -1 and the login
        // type is back to NEXT_ID.
        db.clearDatabase();
        db = restartedDb();
        assertEquals("", db.getAccessToken());
        assertEquals("", db.getRefreshToken());
        assertEquals(-1, db.getUserId());
        assertEquals(LoginType.NEXT_ID, db.getLoginType());
    }

    @Test
    public void databaseNotificationList() {
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        // With nothing stored, the list is null rather than empty.
        assertNull(db.getNotifications());
        db.addNotification(new Notify("t1", "b1"));
        // The null entry is skipped, so only two notifications are kept.
        db.addNotification(null);
        db.addNotification(new Notify("t2", "b2"));
        List<Notify> list = restartedDb().getNotifications();
        assertEquals(2, list.size());
        assertEquals("t1", list.get(0).getTitle());
        assertEquals("b2", list.get(1).getBody());
        // getInstance() without a context returns the instance restartedDb created.
        db = DatabaseHelper.getInstance();
        db.clearNotifications();
        assertNull(db.getNotifications());
        // setNotification replaces the whole list, and passing null clears it.
        db.setNotification(new ArrayList<>(list.subList(0, 1)));
        assertEquals(1, db.getNotifications().size());
        db.setNotification(null);
        assertNull(db.getNotifications());
    }

    @Test
    public void utilitiesPasswordsDatesAndValidators() throws Exception {
        // The generated password is the first 8 hex digits of the MD5 of name and id joined, here
        // "ann42".
        byte[] md5 = MessageDigest.getInstance("MD5").digest("ann42".getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)).substring(0, 8), Utilities.generatorPassword("ann", "42"));
        // Month 1 is February in GregorianCalendar, so "02/03/2024" is month first, then day.
        assertEquals("02/03/2024", Utilities.getFormatDate(new GregorianCalendar(2024, 1, 3, 12, 0).getTime()));
        Date d = new Date(1706961845123L);
        // The ISO form keeps milliseconds and the Z suffix, and parsing it returns the same
        // instant.
        assertEquals("2024-02-03T12:04:05.123Z", Utilities.getIsoDate(d));
        assertEquals(d, Utilities.getDateFromIsoDateString("2024-02-03T12:04:05.123Z"));
        long before = System.currentTimeMillis();
        // Text that is not ISO yields the current time rather than null or an exception.
        assertTrue(Utilities.getDateFromIsoDateString("03/02/2024").getTime() >= before);
        assertTrue(Utilities.isValidEmail("ann@example.com"));
        assertFalse(Utilities.isValidEmail("ann@"));
        assertFalse(Utilities.isValidEmail(""));
        assertFalse(Utilities.isValidEmail(null));
        // isValidatedWithRegex answers true when the value fails the pattern or is null. "ann_1"
        // matches and gives false, while "an" is too short and gives true.
        assertFalse(Utilities.isValidatedWithRegex("ann_1", "^[a-z_0-9]{4,20}$"));
        assertTrue(Utilities.isValidatedWithRegex("an", "^[a-z_0-9]{4,20}$"));
        assertTrue(Utilities.isValidatedWithRegex(null, "^[a-z_0-9]{4,20}$"));
    }

    @Test
    public void utilitiesLanguageCode() {
        Locale saved = Locale.getDefault();
        try {
            // The legacy code "in" maps to Indonesian like "id", "pt" maps to PORTUGUESE_BR, and
            // an unsupported "fr" falls back to ENGLISH.
            String[] codes = {"zh", "es", "ko", "id", "in", "pt", "th", "vi", "fr"};
            Language[] want = {Language.CHINESE, Language.SPANISH, Language.KOREAN, Language.INDONESIAN,
                    Language.INDONESIAN, Language.PORTUGUESE_BR, Language.THAI, Language.VIETNAMESE, Language.ENGLISH};
            for (int i = 0; i < codes.length; i++) {
                Locale.setDefault(new Locale(codes[i]));
                assertEquals(codes[i], want[i], Utilities.getLanguageCode());
            }
        } finally {
            // The default locale is global to the JVM, so it is restored even if an assertion
            // fails.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void utilitiesInstalledFromStore() {
        String pkg = ctx.getPackageName();
        // A null context counts as installed from the store.
        assertTrue(Utilities.isInstalledFromStore(null));
        shadowOf(ctx.getPackageManager()).setInstallSourceInfo(pkg, null, null);
        assertFalse(Utilities.isInstalledFromStore(ctx));
        // Only the Play Store installer package counts; no installer, or any other installer,
        // gives false.
        shadowOf(ctx.getPackageManager()).setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending");
        assertTrue(Utilities.isInstalledFromStore(ctx));
        shadowOf(ctx.getPackageManager()).setInstallSourceInfo(pkg, "com.example.files", "com.example.files");
        assertFalse(Utilities.isInstalledFromStore(ctx));
    }

    @Test
    public void customToastShowsHtmlText() {
        CustomToast.makeText(ctx, "Welcome <b>ann</b>", 3).show();
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        // HTML tags are rendered rather than shown, so the visible text has no markup.
        assertEquals("Welcome ann", text.getText().toString());
    }

    @Test
    public void imageDownloaderPutsServedBitmapInView() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 PNG; reading width 3 back shows the served bytes were decoded.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            ImageView view = new ImageView(ctx);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            new ImageDownloaderTask(view).execute(url + "a.png").get(10, TimeUnit.SECONDS);
            // The result is applied on the main thread, so the main looper is idled before
            // checking.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
            // Only /a.png has a handler, so this path gets a 404. The view's earlier bitmap is
            // then replaced by no drawable.
            new ImageDownloaderTask(view).execute(url + "missing.png").get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(view.getDrawable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void spinnerAdapterShowsItemValues() {
        IItem en = () -> "English";
        SpinnerAdapter<IItem> adapter = new SpinnerAdapter<>(ctx, 0, new ArrayList<>(Arrays.asList(en, null)));
        FrameLayout parent = new FrameLayout(ctx);
        assertEquals(2, adapter.getCount());
        assertEquals("English", ((TextView) adapter.getView(0, null, parent)).getText().toString());
        // A null item shows as empty text.
        assertEquals("", ((TextView) adapter.getDropDownView(1, null, parent)).getText().toString());
    }

    @Test
    public void gameSdkClipboardAndTikTokIdentify() {
        launch();
        GameSDK.getInstance().setClipboard("code-42");
        ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // Launch may already have logged TikTok events, so the list is cleared to leave only the
        // identify line.
        TikTokBusinessSdk.events.clear();
        GameSDK.getInstance().identifyUserToTikTok(null, "ann", null, null);
        // Null arguments are sent as empty strings in the identify payload.
        assertEquals("[identify {\"external_id\":\"\",\"external_user_name\":\"ann\",\"phone_number\":\"\",\"email\":\"\"}]",
                TikTokBusinessSdk.events.toString());
    }
}
