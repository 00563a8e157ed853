package com.brasaro.releaseapk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.services.PushNotificationService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start: Unity's part, played from a session file. Starts the server stand-in, builds
 * MainActivity under Robolectric, then plays one step a line:
 *   sdkPay {"productName":"Gem pack","payRmb":"50"}   a Unity call: MainActivity method and its argument
 *   type <view id> <text>    click <view id>          a player's touch on the dialog on screen
 *   push <title>|<body>      screenshot <file name>   wait <ms>
 * After each step it runs the main looper until quiet and prints what the player and the game saw.
 * Run: mvn -B -q test-compile exec:exec@start -Dsession=src/test/session/sample.txt
 */
@RunWith(RobolectricTestRunner.class)
public class SessionPlayer {
    private MainActivity activity;
    private int messagesSeen, toastsSeen;
    private final Map<Integer, Boolean> notificationsSeen = new HashMap<>();

    public static void main(String[] args) {
        // A system property: Robolectric loads this class again in its own class loader
        System.setProperty("session", args.length > 0 ? args[0] : "src/test/session/sample.txt");
        Result result = new JUnitCore().run(SessionPlayer.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        GameServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(0);
        report("start");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("\n>> " + line);
            report(step(line));
        }
    }

    private String step(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "type": {
                String[] p = arg.split("\\s+", 2);
                ((EditText) view(p[0])).setText(p.length > 1 ? p[1] : "");
                return "typed";
            }
            case "click":
                view(arg).performClick();
                settle(0);
                return "clicked";
            case "push": {
                String[] p = arg.split("\\|", 2);
                PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
                service.onMessageReceived(new RemoteMessage("game-server", new HashMap<>(), p[0], p.length > 1 ? p[1] : ""));
                settle(0);
                return "pushed";
            }
            case "screenshot": {
                File file = new File(activity.getExternalFilesDir(null), arg);
                Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                settle(1500);
                return "dropped " + file.getName();
            }
            case "wait":
                settle(Long.parseLong(arg));
                return "waited";
            default:
                return call(w[0], arg);
        }
    }

    /** Calls a MainActivity method by name, as Unity does, with its string argument(s). */
    private String call(String name, String arg) throws Exception {
        for (Method m : MainActivity.class.getMethods()) {
            if (!m.getName().equals(name)) continue;
            int n = m.getParameterCount();
            Object[] args = n == 0 ? new Object[0] : n == 1 ? new Object[] {arg} : arg.split("\\s+", n);
            Object returned = m.invoke(activity, args);
            settle(0);
            return m.getReturnType() == void.class ? "called" : "returned " + returned;
        }
        return "no such method";
    }

    /** Runs the main looper (advancing the clock by millis first) until nothing happens for a second. */
    private void settle(long millis) throws InterruptedException {
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        int quiet = 0;
        for (int i = 0; i < 300 && quiet < 10; i++) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(100);
        }
    }

    private View view(String idName) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        int id;
        try {
            id = R.id.class.getField(idName).getInt(null);
        } catch (NoSuchFieldException e) {
            id = android.R.id.class.getField(idName).getInt(null);
        }
        View v = root.findViewById(id);
        if (v == null) throw new IllegalStateException("no view " + idName + " on screen");
        return v;
    }

    private void report(String outcome) {
        System.out.println("   " + outcome);
        List<String[]> sent = UnityPlayer.messages;
        for (; messagesSeen < sent.size(); messagesSeen++) {
            String[] m = sent.get(messagesSeen);
            System.out.println("   game <- " + m[1] + " " + m[2]);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            String text = t.getView() != null ? texts(t.getView())
                    : ReflectionHelpers.getField(Shadow.extract(t), "text");
            System.out.println("   toast: " + text);
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (notificationsSeen.put(System.identityHashCode(n), true) == null) {
                System.out.println("   notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog " + dialog.getClass().getSimpleName() + ": "
                    + texts(dialog.getWindow().getDecorView()));
        }
        if (activity.isFinishing()) System.out.println("   activity finished");
    }

    /** The visible texts under a view, each with its id name where it has one. */
    private String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() > 0xffffff ? activity.getResources().getResourceEntryName(v.getId()) + "=" : "";
            sb.append(" [").append(id).append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
