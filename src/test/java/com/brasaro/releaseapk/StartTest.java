/*
 * Checks what MainActivity does on its own, from launch onward, with the game server and trackers
 * that AppTestBase provides. The start test captures stdout around launch to check that Remote
 * Config activates before TikTok and Adjust initialise. The other tests cover the update dialogs,
 * campaign links, Unity calls that must have no effect, savePhoto, the screenshot watcher's
 * polling, handover after recreation, and push notifications. MediaStore writes are caught by
 * registering output streams for image rows 1 to 4, so the bytes of the first four inserts can be
 * compared.
 */
package com.brasaro.releaseapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.BraleDor.sdk_android.AppTestBase;
import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.BraleDor.sdk_android.services.AccountListenerService;
import com.BraleDor.sdk_android.services.PushNotificationService;
import com.adjust.sdk.Adjust;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tiktok.TikTokBusinessSdk;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1, 2, 21-24 and 26: the start and what MainActivity does on its own. */
public class StartTest extends AppTestBase {
    /**
     * The app's package name with its dots turned into underscores, used as the prefix of its
     * Remote Config keys.
     */
    private static final String RC = "com_brasaro_releaseapk_";

    @Test
    public void startRegistersCallbackAndStartsTracking() {
        // Set before launch so that the events tracked later carry this ANDROID_ID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-42");
        FirebaseRemoteConfig.publish(RC + "tiktok_app_id", "tt-7");
        FirebaseRemoteConfig.publish(RC + "adjust_app_token", "adj-7");
        FirebaseRemoteConfig.publish(RC + "adjust_environment", "production");
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Only output printed during launch is captured; finally puts System.out back even if
        // launch throws.
        System.setOut(new PrintStream(buf, true));
        try {
            launch();
        } finally {
            System.setOut(old);
        }
        String out = buf.toString();
        assertEquals(activity, AccountListenerService.getInstance().getAuthListener());
        assertTrue(GameSDK.getInstance().FCMTOKEN != null && !GameSDK.getInstance().FCMTOKEN.isEmpty());
        int rc = out.indexOf("[RemoteConfig] activated");
        int tt = out.indexOf("[TikTok] initializeSdk app id com.brasaro.releaseapk, TikTok app id tt-7,");
        int adj = out.indexOf("[Adjust] initSdk app token adj-7, environment production,");
        // Both inits must come after the activation line, since they use published values, and
        // TikTok's startTrack must come after its init.
        assertTrue(out, rc >= 0 && tt > rc && adj > rc && out.indexOf("[TikTok] startTrack") > tt);
        // Launch must not record any tracker event by itself.
        assertTrue(Adjust.events.toString(), TikTokBusinessSdk.events.isEmpty());

        assertNull(GameSDK.getInstance().GAID);
        GameSDK.getInstance().trackEvent("{\"event\":\"login\"}");
        // GAID is still null, yet the login event carries device_id=dev-42, the ANDROID_ID set
        // above, in both Firebase and Adjust.
        assertTrue(FirebaseAnalytics.events.toString(), FirebaseAnalytics.events.get(0).contains("device_id=dev-42"));
        assertTrue(Adjust.events.toString(), Adjust.events.get(0).contains("device_id=dev-42"));
    }

    @Test
    public void forcedUpdateDialogOnlyDownloadsAndFinishes() {
        // The one-argument form gives an update the player cannot refuse: the dialog cannot be
        // cancelled and its negative button is gone.
        GameServer.setMinVersionCode(2000000);
        launch();
        AlertDialog d = (AlertDialog) dialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).getMessage().toString().contains("version code 2000000 or newer is required"));
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The positive button finishes the activity and opens the store page as an ACTION_VIEW
        // intent.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals("https://play.google.com/store/apps/details?id=com.brasaro.releaseapk", opened());
    }

    private String opened() {
        // Drains the started activities and returns the data of the first ACTION_VIEW among them,
        // or null if there is none.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i.getDataString();
        }
        return null;
    }

    @Test
    public void optionalUpdateDialogCanBePutOffUntilLater() {
        // With false the update is optional: the dialog can be cancelled, and its negative button
        // closes it without finishing the activity or opening anything.
        GameServer.setMinVersionCode(2000000, false);
        launch();
        AlertDialog d = (AlertDialog) dialog();
        assertTrue(shadowOf(d).isCancelable());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(d.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(opened());
    }

    private void launchWithLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Keeps the controller as launch does, so a test can recreate the activity later.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
    }

    @Test
    public void campaignLinkIsLoggedToAnalytics() {
        // With all three utm parameters, two events are logged, campaign_details and app_open,
        // with the keys campaign, medium and source in that order.
        launchWithLink("https://game.example/open?utm_source=fb&utm_medium=cpc&utm_campaign=spring");
        assertTrue(FirebaseAnalytics.events.toString(),
                FirebaseAnalytics.events.contains("campaign_details {campaign=spring, medium=cpc, source=fb}"));
        assertTrue(FirebaseAnalytics.events.contains("app_open {campaign=spring, medium=cpc, source=fb}"));
    }

    @Test
    public void linkWithoutFullCampaignLogsNothing() {
        // Without utm_campaign nothing is logged at all, not even app_open.
        launchWithLink("https://game.example/open?utm_source=fb&utm_medium=cpc");
        assertEquals(Collections.emptyList(), FirebaseAnalytics.events);
    }

    @Test
    public void smallUnityCalls() throws Exception {
        launch();
        activity.GetAArFlag();
        // GetAArFlag answers through the Unity message SetSDKOpType with "0".
        assertEquals(Collections.singletonList("0"), sent("SetSDKOpType"));
        assertEquals("com.xy.sh.rxgl5471", activity.getChannelCode());
        // Cleared so that the check below sees only what the calls that follow send.
        UnityPlayer.messages.clear();
        activity.sdkExit();
        activity.SDKShowUAgreement();
        activity.sdkEnterGame("{}");
        activity.sdkPlayLog("{}");
        activity.showFloatBall();
        activity.showAccountCenter();
        // None of these calls may send to Unity, open a dialog or track an event, and
        // initCallbackStartGame returns false.
        assertFalse(activity.initCallbackStartGame());
        settle();
        assertTrue(UnityPlayer.messages.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(FirebaseAnalytics.events.isEmpty() && Adjust.events.isEmpty());
    }

    private File image(File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(activity.getContentResolver()).getInsertStatements();
    }

    private final List<ByteArrayOutputStream> gallery = new ArrayList<>();

    /**
     * The shadow resolver numbers inserted image rows from 1, so the bytes written to row i land
     * in gallery index i - 1.
     */
    private void catchGalleryWrites() {
        for (int i = 1; i <= 4; i++) {
            gallery.add(new ByteArrayOutputStream());
            shadowOf(activity.getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + i), gallery.get(i - 1));
        }
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> all = inserts();
        // The newest insert must target the external images collection.
        ShadowContentResolver.InsertStatement s = all.get(all.size() - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, s.getUri());
        return s.getContentValues();
    }

    @Test
    public void savePhotoPutsImageInAlbumAndTellsGame() throws Exception {
        launch();
        catchGalleryWrites();
        File f = image(activity.getCacheDir(), "shot.png");
        // The album name becomes the Pictures/MyAlbum folder, and the source PNG is saved as JPEG
        // under a .jpg name.
        assertTrue(activity.savePhoto(f.getPath(), "MyAlbum"));
        assertTrue(gallery.get(0).size() > 0);
        ContentValues cv = lastInsert();
        assertEquals("Pictures/MyAlbum", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/jpeg", cv.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".jpg"));
        assertEquals(Collections.singletonList(""), sent("OnSavePhotoSuccess"));
        assertEquals("Photo saved to gallery", toast());
    }

    @Test
    public void savePhotoFileNameChoiceAndBadPaths() throws Exception {
        launch();
        catchGalleryWrites();
        File f = image(activity.getCacheDir(), "shot.png");
        // A name ending in an image extension is kept as the display name and the folder falls
        // back to Pictures/GamePhotos; an empty name also uses that folder.
        assertTrue(activity.savePhoto(f.getPath(), "Cover.PNG"));
        ContentValues cv = lastInsert();
        assertEquals("Cover.PNG", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/GamePhotos", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(activity.savePhoto(f.getPath(), ""));
        assertEquals("Pictures/GamePhotos", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        UnityPlayer.messages.clear();
        int before = inserts().size();
        // Makes the shadow BitmapFactory refuse undecodable data, so a missing file fails to
        // decode instead of yielding a bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A missing file, an empty path and a null path each return false, insert nothing and send
        // nothing to Unity.
        assertFalse(activity.savePhoto(new File(activity.getCacheDir(), "missing.png").getPath(), "MyAlbum"));
        assertFalse(activity.savePhoto("", "MyAlbum"));
        assertFalse(activity.savePhoto(null, "MyAlbum"));
        assertEquals(before, inserts().size());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private void poll() {
        // Advancing 1500 ms is long enough for the watcher's delayed polling task to run once; the
        // tests below count on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void screenshotWatcherSharesNewAndChangedImages() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        dir.mkdirs();
        // An image present before launch is not shared: the first poll posts nothing and inserts
        // nothing.
        image(dir, "old.png");
        launch();
        catchGalleryWrites();
        poll();
        assertTrue(notifications().isEmpty() && inserts().isEmpty());

        // The upper-case extension is still taken as an image.
        File shot = image(dir, "SHOT.PNG");
        poll();
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Screenshot saved", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The content intent is a chooser wrapping an ACTION_SEND whose stream is the first
        // gallery row, and that row holds exactly the file's bytes.
        Intent chooser = shadowOf(n.contentIntent).getSavedIntent();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", String.valueOf(stream));
        assertArrayEquals(Files.readAllBytes(shot.toPath()), gallery.get(0).toByteArray());
        ContentValues cv = lastInsert();
        assertEquals("Pictures/snapshot", cv.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(cv.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("snapshot_"));
        // A further poll with nothing changed inserts nothing.
        poll();
        assertEquals(1, inserts().size());

        // An empty file is skipped; once it holds an image and its modification time moves 5 s
        // later, it is shared.
        File empty = new File(dir, "late.jpg");
        assertTrue(empty.createNewFile());
        poll();
        assertEquals(1, inserts().size());
        image(dir, "late.jpg").setLastModified(empty.lastModified() + 5000);
        poll();
        assertEquals(2, inserts().size());

        // Moving an already shared file's modification time makes the watcher share it again.
        assertTrue(shot.setLastModified(shot.lastModified() + 5000));
        poll();
        assertEquals(3, inserts().size());
        assertTrue(notifications().size() >= 2);
        // Every notification must point at a different stream, so a later share never replaces an
        // earlier notification's image.
        assertEquals("each notification shares its own image", notifications().size(), notifications().stream()
                .map(x -> shadowOf(x.contentIntent).getSavedIntent().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                        .getParcelableExtra(Intent.EXTRA_STREAM).toString()).distinct().count());
    }

    @Test
    public void recreatedActivityTakesOverDialogsAndScreenshotWatch() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        launch();
        // recreate destroys the activity and builds a new one, which the test must fetch again
        // from the controller.
        controller.recreate();
        activity = controller.get();
        settle();
        activity.sdkLogin();
        settle();
        // The login dialog must be built on the new activity, not on the destroyed one.
        assertSame(activity, Utilities.getActivity(dialog().getContext()));
        image(dir, "after.png");
        poll();
        assertEquals(1, notifications().size());
        // One insert for one new image: if the destroyed activity were still polling, the image
        // would be inserted twice.
        assertEquals("the destroyed activity polls no more", 1, inserts().size());
    }

    @Test
    public void pushMessageShowsNotification() {
        PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message carrying only data, with no title or body, posts no notification.
        service.onMessageReceived(new RemoteMessage("srv", Collections.singletonMap("k", "v"), null, null));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        service.onMessageReceived(new RemoteMessage("srv", null, "Sale", "Half price today"));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Sale", all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price today", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
