/*
 * Replays a scripted session against MainActivity inside one Robolectric test and prints a
 * transcript of it. main stores the session path in a system property and runs play through
 * JUnitCore. play drops blank and # lines, launches first if the script never does, and passes
 * each line to step, which chooses a command by the first word and falls back to call for
 * MainActivity methods. After every step, report prints only what is new since the last report,
 * using messagesSeen, toastsSeen and notificationsSeen as cursors over lists that only grow.
 * settle drives the main looper between steps, so posted callbacks land before anything is
 * printed.
 */
package com.brasaro.releaseapk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.R;
import com.BraleDor.sdk_android.services.PushNotificationService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start: Unity's part, played from a session file. Starts the server stand-in, builds
 * MainActivity under Robolectric (at the line "launch [link]", the link as its launch intent's data;
 * before the first line when there is none), then plays one step a line:
 *   sdkPay {"productName":"Gem pack","payRmb":"50"}   a Unity call: MainActivity method and its argument
 *   type <view id> <text>    click <view id>          a player's touch on the dialog on screen
 *   item <view id> <n>       mail <view id> <email>   tap row n of a list; type the code mailed to email
 *   google [email]           facebook [access token]  the account picked on the last sign-in screen
 *   server min-version <code> [optional] | expire | coins <uid> <coins>   the server operator
 *   config <key> <value>     a value published in the Remote Config console
 *   sdk <method> <words>     a public GameSDK call (a String[] as a comma list, a Map as k=v,k=v)
 *   push <title>|<body>      screenshot <file name>   wait <ms>
 * After each step it runs the main looper until quiet and prints what the player and the game saw.
 * Run: mvn -B -q test-compile exec:exec@start -Dsession=src/test/session/sample.txt
 */
@RunWith(RobolectricTestRunner.class)
public class SessionPlayer {
    /**
     * Replaced by every launch step; report prints only the outcome while it is still null.
     */
    private MainActivity activity;
    /**
     * Indexes into UnityPlayer.messages and the application's shown toasts: entries below them are
     * already printed. launch does not reset them, so a relaunch continues from where the
     * transcript left off.
     */
    private int messagesSeen, toastsSeen;
    /**
     * Keyed by identity hash, because getAllNotifications returns every posted notification on
     * each call; put returning null marks the first sighting.
     */
    private final Map<Integer, Boolean> notificationsSeen = new HashMap<>();

    public static void main(String[] args) {
        // A system property: Robolectric loads this class again in its own class loader
        System.setProperty("session", args.length > 0 ? args[0] : "src/test/session/sample.txt");
        Result result = new JUnitCore().run(SessionPlayer.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        // The exit status is 0 only when the test passed; failure traces are printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        GameServer.start();
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Lines are trimmed first, so an indented # line is also a comment.
            if (!line.isEmpty() && !line.startsWith("#")) lines.add(line);
        }
        // The pattern matches "launch" alone or "launch <link>". When the script has neither, the
        // activity starts with no intent and "start" is reported before the first line.
        if (lines.stream().noneMatch(l -> l.matches("launch(\\s.*)?"))) report(launch(""));
        for (String line : lines) {
            System.out.println("\n>> " + line);
            report(step(line));
        }
    }

    private String launch(String link) throws InterruptedException {
        // An empty link gives a null intent, so MainActivity gets Robolectric's default launch
        // intent.
        Intent intent = link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Zero means no clock advance: only work that is already due runs.
        settle(0);
        return "start";
    }

    private String step(String line) throws Exception {
        // The limit of 2 keeps everything after the command word intact, so the JSON argument of
        // sdkPay can contain spaces.
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "type": {
                // The text can contain spaces; a missing text clears the field. No settle follows,
                // because setText runs on the spot.
                String[] p = arg.split("\\s+", 2);
                ((EditText) view(p[0])).setText(p.length > 1 ? p[1] : "");
                return "typed";
            }
            case "click":
                view(arg).performClick();
                settle(0);
                return "clicked";
            case "item": {
                // For "item list 2", n is 2. A ListView goes through performItemClick with the row
                // view its adapter builds, so its item listener fires; any other ViewGroup clicks
                // its third child.
                String[] p = arg.split("\\s+");
                View list = view(p[0]);
                int n = Integer.parseInt(p[1]);
                if (list instanceof ListView) {
                    ListView l = (ListView) list;
                    l.performItemClick(l.getAdapter().getView(n, null, l), n, l.getItemIdAtPosition(n));
                } else {
                    ((ViewGroup) list).getChildAt(n).performClick();
                }
                settle(0);
                return "tapped row " + n;
            }
            case "mail": {
                String[] p = arg.split("\\s+", 2);
                // Fetches the code the game server last recorded for that address; with no address
                // given, an empty one is asked for.
                String code = GameServer.lastCode(p.length > 1 ? p[1] : "");
                ((EditText) view(p[0])).setText(code);
                return "typed code " + code;
            }
            case "google":
            case "facebook": {
                // Consumes the next activity that was started for a result; a second sign-in step
                // with no new screen open reports that none is open.
                IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
                if (screen == null) return "no sign-in screen open";
                // The result extra is "email" for google and "access_token" for facebook. An empty
                // argument sends RESULT_CANCELED, as when the player backs out; otherwise
                // RESULT_OK.
                Intent data = new Intent().putExtra(w[0].equals("google") ? "email" : "access_token", arg);
                shadowOf(activity).receiveResult(screen.intent, arg.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
                settle(0);
                return arg.isEmpty() ? "backed out" : "picked " + arg;
            }
            case "server": {
                String[] p = arg.split("\\s+");
                if (p[0].equals("min-version")) {
                    // The second argument is true unless the third word is exactly "optional":
                    // "server min-version 120" makes the update required, "server min-version 120
                    // optional" does not.
                    GameServer.setMinVersionCode(Integer.parseInt(p[1]), !(p.length > 2 && p[2].equals("optional")));
                } else if (p[0].equals("expire")) {
                    GameServer.expireAccessTokens();
                } else if (p[0].equals("coins")) {
                    // The uid is parsed as an int and the coin count as a long; a missing word
                    // throws ArrayIndexOutOfBoundsException.
                    GameServer.setCoins(Integer.parseInt(p[1]), Long.parseLong(p[2]));
                } else {
                    return "no such server step";
                }
                return "server: " + arg;
            }
            case "config": {
                String[] p = arg.split("\\s+", 2);
                // A key with no value is published with an empty string.
                FirebaseRemoteConfig.publish(p[0], p.length > 1 ? p[1] : "");
                return "published " + p[0];
            }
            case "launch":
                return launch(arg);
            case "sdk":
                return sdk(arg);
            case "push": {
                // Splits at the first "|" only, so the body may contain further pipes; a missing
                // body becomes empty.
                String[] p = arg.split("\\|", 2);
                // A new service is set up for each push, and the message carries no data map.
                PushNotificationService service = Robolectric.setupService(PushNotificationService.class);
                service.onMessageReceived(new RemoteMessage("game-server", new HashMap<>(), p[0], p.length > 1 ? p[1] : ""));
                settle(0);
                return "pushed";
            }
            case "screenshot": {
                // The file goes in the app's external files directory, under the name given.
                File file = new File(activity.getExternalFilesDir(null), arg);
                Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                // Advances the clock 1500 ms before idling, so main-looper tasks delayed by up to
                // that long run before the report.
                settle(1500);
                return "dropped " + file.getName();
            }
            case "wait":
                // The argument must be a whole number of milliseconds, or the step throws
                // NumberFormatException.
                settle(Long.parseLong(arg));
                return "waited";
            default:
                // Any other first word is taken as a MainActivity method name, for example sdkPay.
                return call(w[0], arg);
        }
    }

    /** Calls a MainActivity method by name, as Unity does, with its string argument(s). */
    private String call(String name, String arg) throws Exception {
        // The first public method of that name that getMethods returns is invoked; parameter
        // counts are not compared here.
        for (Method m : MainActivity.class.getMethods()) {
            if (!m.getName().equals(name)) continue;
            // Passes exactly as many words as the method has parameters, so every parameter must
            // accept a String.
            Object returned = m.invoke(activity, (Object[]) words(arg, m.getParameterCount()));
            settle(0);
            return m.getReturnType() == void.class ? "called" : "returned " + returned;
        }
        return "no such method";
    }

    /** arg split into n words, the last one taking the rest; missing words are empty. */
    private static String[] words(String arg, int n) {
        // Example: words("a b c", 2) gives ["a", "b c"] and words("a", 3) gives ["a", "", ""].
        // With n of 0 the array stays empty and arg is not split.
        String[] words = new String[n];
        Arrays.fill(words, "");
        String[] given = n == 0 ? words : arg.split("\\s+", n);
        System.arraycopy(given, 0, words, 0, Math.min(n, given.length));
        return words;
    }

    /** Calls a public GameSDK method as the game's scripts do; a listener prints each callback. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String sdk(String arg) throws Exception {
        String[] w = arg.split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        // The word count picks among overloads: the last method whose parameter count equals it
        // wins, otherwise the first of that name. Listener parameters count toward
        // getParameterCount but never toward the words.
        int count = rest.isEmpty() ? 0 : rest.split("\\s+").length;
        Method found = null;
        for (Method m : GameSDK.class.getMethods()) {
            if (m.getName().equals(w[0]) && (found == null || m.getParameterCount() == count)) found = m;
        }
        if (found == null) return "no such method";
        Class<?>[] types = found.getParameterTypes();
        // Only parameters that are not listeners take words, and the last of them takes the rest
        // of the line.
        int n = (int) Arrays.stream(types).filter(t -> !isListener(t)).count();
        String[] given = words(rest, n);
        Object[] args = new Object[types.length];
        for (int i = 0, k = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (isListener(t)) {
                // Each listener parameter gets a proxy that prints every callback with its
                // arguments and returns null. The Object methods are answered locally so the SDK
                // can store or compare the listener: equals by identity, hashCode by identity
                // hash, toString as the interface's simple name.
                args[i] = Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[] {t}, (proxy, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == a[0]
                            : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : t.getSimpleName();
                    System.out.println("   " + t.getSimpleName() + "." + m.getName() + " " + Arrays.deepToString(a));
                    return null;
                });
                continue;
            }
            // k walks the words while i walks every parameter, so listener positions use up no
            // word.
            String word = given[k++];
            if (t == String[].class) {
                // Comma list; an empty word gives an empty array rather than one holding "".
                args[i] = word.isEmpty() ? new String[0] : word.split(",");
            } else if (t == Map.class) {
                // Keeps the written order. "a=1,b" gives {a=1, b=}: a pair without "=" maps to an
                // empty value, and an empty word gives an empty map.
                Map<String, String> map = new LinkedHashMap<>();
                for (String pair : word.split(",")) {
                    String[] kv = pair.split("=", 2);
                    if (!pair.isEmpty()) map.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                args[i] = map;
            } else if (t == int.class) {
                args[i] = Integer.parseInt(word);
            } else if (t.isEnum()) {
                // The word must match the constant's name exactly.
                args[i] = Enum.valueOf((Class<Enum>) t, word);
            } else {
                // Every other type gets the word itself, which fits String parameters.
                args[i] = word;
            }
        }
        Object returned = found.invoke(GameSDK.getInstance(), args);
        settle(0);
        if (found.getReturnType() == void.class) return "called";
        // Object arrays are printed element by element rather than as an array reference.
        return "returned " + (returned instanceof Object[] ? Arrays.toString((Object[]) returned) : returned);
    }

    private static boolean isListener(Class<?> t) {
        // Map is excluded because it is filled from k=v words instead of receiving a proxy.
        return t.isInterface() && t != Map.class;
    }

    /** Runs the main looper (advancing the clock by millis first) until nothing happens for a second. */
    private void settle(long millis) throws InterruptedException {
        // idleFor advances the looper's clock and runs the tasks that come due along the way.
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        int quiet = 0;
        // Stops after 10 rounds in a row that found the looper already idle (about a second of 100
        // ms sleeps), or after 300 rounds (about 30 s). The real sleep gives work on other threads
        // time to post back to the main looper.
        for (int i = 0; i < 300 && quiet < 10; i++) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // A round that found work pending resets the quiet count.
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(100);
        }
    }

    /** The dialog on screen: the last shown dialog that is still showing, or null. */
    private static Dialog onScreen() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog, so a dialog shown over another wins; dismissed dialogs are
        // skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    private View view(String idName) throws Exception {
        Dialog dialog = onScreen();
        // Views are searched only in the window on top: while a dialog shows, the activity's views
        // behind it cannot be reached.
        View root = dialog != null ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        int id;
        try {
            // The app's R.id is tried first, then android.R.id, so framework ids such as button1
            // of an AlertDialog also work.
            id = R.id.class.getField(idName).getInt(null);
        } catch (NoSuchFieldException e) {
            id = android.R.id.class.getField(idName).getInt(null);
        }
        View v = root.findViewById(id);
        // Throwing makes the step fail the run with the missing id name.
        if (v == null) throw new IllegalStateException("no view " + idName + " on screen");
        return v;
    }

    private void report(String outcome) {
        System.out.println("   " + outcome);
        if (activity == null) return;
        List<String[]> sent = UnityPlayer.messages;
        for (; messagesSeen < sent.size(); messagesSeen++) {
            String[] m = sent.get(messagesSeen);
            // Prints the entries at index 1 and 2 of each message; index 0 is left out.
            System.out.println("   game <- " + m[1] + " " + m[2]);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            // A toast with a custom view is read from the texts under that view; a plain text
            // toast is read from its shadow's "text" field by reflection.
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
        List<Intent> opened = new ArrayList<>();
        // Drains every recorded started activity; inserting each one at the front reverses the
        // order in which they are drained.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) opened.add(0, i);
        for (Intent i : opened) System.out.println("   opened: " + i.getAction() + " " + i.getDataString());
        Dialog dialog = onScreen();
        if (dialog != null) {
            System.out.println("   dialog " + dialog.getClass().getSimpleName() + ": "
                    + texts(dialog.getWindow().getDecorView()));
        }
        // For example, after the forced-update dialog sends the player to download.
        if (activity.isFinishing()) System.out.println("   activity finished");
    }

    /** The visible texts under a view, each with its id name where it has one. */
    private String texts(View v) {
        // An invisible view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        // A TextView is printed only when it has text or an error set.
        if (v instanceof TextView && (((TextView) v).getText().length() > 0 || ((TextView) v).getError() != null)) {
            // View.generateViewId returns values up to 0xffffff, so only ids above that are
            // treated as resources and printed by entry name; generated ids and NO_ID print
            // without a name.
            String id = v.getId() > 0xffffff ? activity.getResources().getResourceEntryName(v.getId()) + "=" : "";
            CharSequence error = ((TextView) v).getError();
            sb.append(" [").append(id).append(((TextView) v).getText()).append(error != null ? " (error: " + error + ")" : "").append(']');
        }
        if (v instanceof ViewGroup) {
            // Depth first, in child order, so the texts read in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
