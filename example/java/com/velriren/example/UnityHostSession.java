/*
 * Plays the Unity game's side against the SDK in one Robolectric run. session reads standard input
 * and tokens splits each line. run then edits the backend's state, acts as the user on the top
 * dialog, web page or activity, or hands a Target.method line to call, which finds the method by
 * reflection and gives callback parameters printing proxies. Every printed callback, outside
 * launch and toast bumps outputs. After each acting command, settle pumps the main looper until
 * that count and Unity's sent messages stop changing, while android() launches activities started
 * for a result and returns their results.
 */
package com.velriren.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.velriren.backend.Backend;
import com.velriren.backend.BackendState;
import com.velriren.backend.ChargeRoutes;
import com.velriren.backend.InitRoutes;
import com.velriren.backend.PushRoutes;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the Unity game does, and nothing more: starts the SDK's backend replacement, launches the app and the game's
 * activity (at the first line that isn't setup), then reads lines from standard input, each naming a call and its plain arguments, e.g.
 * {@code UnityPlugin.localSetString k v}, {@code UnityBridge.init GameObject 1.0.3 {}},
 * {@code SDK.getTranslationString hello ja en}. Callbacks print what they receive; UnitySendMessage prints itself.
 * A user's part: {@code click <view id name or text>} in the dialog on top, {@code dialog} prints its texts,
 * {@code deeplink <uri>} opens a link in the app, {@code link <url>} follows a link in the web page on top, {@code config <key> <value>} sets the server's config,
 * {@code backend <path>} prints what the server received on that path, {@code server stop|start},
 * {@code product <id> <type> <price> <currency> <name> [web]} adds a product to the server's catalog (and the
 * store's), {@code down <name> <version> <data>}, {@code popup <type> <text>}, {@code popup login|pay|online <image-url> <link>},
 * {@code remote <json>|off|on} set up
 * the server's down data, popups and the remote config service; {@code background}, {@code foreground};
 * {@code tracked} prints what the trackers got; {@code permission grant|deny} answers the last permission request; {@code $BACKEND} in a line is the server's URL,
 * {@code wait <ms>} lets time pass, {@code quit}. Not a test (surefire runs no class of this name).
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class UnityHostSession {
    /**
     * Maps the part before the dot in a command to the class that call() searches; any other
     * prefix makes call throw unknown command.
     */
    private static final Map<String, String> TARGETS = Map.of(
            "UnityPlugin", "com.velriren.sdk.Velriren_UnityPlugin",
            "UnityBridge", "com.velriren.sdk.overseassdk.bridge.unity.UnityBridge",
            "SDK", "com.velriren.sdk.Velriren_SDK");

    /** Lines that set up the server or the services; they don't start the game. */
    private static final Set<String> SETUP = Set.of(
            "config", "product", "down", "popup", "remote", "server", "backend", "wait");

    /**
     * Counts lines printed by callbacks, outside launches and toasts; settle watches it, together
     * with Unity's sent-message count, to tell when the app has gone quiet.
     */
    private final AtomicInteger outputs = new AtomicInteger();
    /**
     * Stays null until the first non-setup line builds it; background and foreground then move it
     * through the lifecycle.
     */
    private ActivityController<UnityPlayerActivity> game;
    /**
     * The game's activity: top() falls back to its window, permission answers its last request,
     * and android() scans it first.
     */
    private Activity activity;
    /** The app's activities launched for the activity that started them for a result. */
    private final List<Launched> launched = new ArrayList<>();

    /**
     * One app activity that android() built for a startActivityForResult: its controller, the
     * activity that asked, and the request's intent, which receiveResult uses to route the
     * finished activity's result back.
     */
    private static final class Launched {
        final ActivityController<? extends Activity> controller;
        final Activity starter;
        final Intent intent;

        Launched(ActivityController<? extends Activity> controller, Activity starter, Intent intent) {
            this.controller = controller;
            this.starter = starter;
            this.intent = intent;
        }
    }

    /**
     * Starts the backend and prints its URL, then handles stdin lines until end of input or quit.
     * Blank lines and lines starting with # are skipped without an echo; other lines are echoed
     * after $BACKEND is replaced, so the transcript shows the actual URL.
     */
    @Test
    public void session() throws Exception {
        System.out.println("backend " + Backend.start());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            line = line.replace("$BACKEND", Backend.INSTANCE.getUrl());
            System.out.println("> " + line);
            try {
                // A failing command prints one error line and the loop goes on; an
                // InvocationTargetException from call is unwrapped, so the line shows what the
                // called method threw.
                run(tokens(line));
            } catch (Throwable t) {
                System.out.println("error: " + (t.getCause() != null && t instanceof InvocationTargetException ? t.getCause() : t));
            }
            System.out.flush();
        }
    }

    /**
     * Setup commands and the read-only ones return at once; commands that act on the app, and
     * every call(), reach the final settle so their effects can show. t always has a first token,
     * since session skips blank lines.
     */
    private void run(List<String> t) throws Exception {
        String cmd = t.get(0);
        List<String> args = t.subList(1, t.size());
        if (!SETUP.contains(cmd) && game == null) {
            // The game's activity starts at the first line that isn't server or service setup.
            game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            activity = game.get();
            settle(3000);
        }
        switch (cmd) {
            case "down":
                PushRoutes.downData.put(args.get(0), new kotlin.Pair<>(args.get(1), args.get(2)));
                return;
            case "popup":
                // With three or more arguments it is an image popup (type, image URL, link); with
                // two it is a text popup keyed by type.
                if (args.size() > 2) InitRoutes.popups.put(args.get(0), new InitRoutes.Popup(args.get(1), args.get(2)));
                else BackendState.popupTexts.put(args.get(0), args.get(1));
                return;
            case "remote":
                // off and on only switch whether the remote config service answers; anything else
                // is read as a JSON object of its values, and the cast through Map<?, ?> only
                // changes the static type.
                if (args.get(0).equals("off") || args.get(0).equals("on")) {
                    FirebaseRemoteConfig.getInstance().setServerReachable(args.get(0).equals("on"));
                } else {
                    FirebaseRemoteConfig.getInstance().setServerValues((Map<String, String>) (Map<?, ?>) convert(Map.class, args.get(0)));
                }
                return;
            case "background":
                game.pause().stop();
                break;
            case "foreground":
                game.restart().resume();
                break;
            case "tracked":
                AppsFlyerLib.getInstance().getLoggedEvents().forEach(e -> System.out.println("appsflyer " + e));
                FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(activity);
                firebase.getRecordedEvents().forEach(e -> System.out.println("firebase " + e));
                System.out.println("firebase user properties " + firebase.getRecordedUserProperties());
                AppEventsLogger.getLoggedEvents().forEach(e -> System.out.println("facebook " + e));
                return;
            case "config":
                BackendState.config.put(args.get(0), args.size() > 1 ? args.get(1) : "");
                return;
            case "backend":
                BackendState.received(args.get(0)).forEach(r -> System.out.println("received " + r));
                return;
            case "wait":
                // The same number is both maximum and minimum, so settle runs the full time even
                // after output stops: wait 2000 pumps for 2000 ms rather than returning after 600
                // quiet ms.
                settle(Long.parseLong(args.get(0)), Long.parseLong(args.get(0)));
                return;
            case "server":
                if (args.get(0).equals("stop")) {
                    // The URL is read before stopping and kept in the velriren.backend system
                    // property; server start prints the URL of the backend it starts.
                    String url = Backend.INSTANCE.getUrl();
                    Backend.stop();
                    System.setProperty("velriren.backend", url); // the SDK keeps calling the stopped server
                } else {
                    System.out.println("backend " + Backend.start());
                }
                return;
            case "product":
                // The arguments are id, integer type, price, currency, name and an optional web,
                // e.g. product p1 1 0.99 USD Gems web; any sixth word other than web leaves the
                // flag false.
                ChargeRoutes.putProduct(args.get(0), Integer.parseInt(args.get(1)), args.get(2), args.get(3), args.get(4),
                        List.of(), args.size() > 5 && args.get(5).equals("web"));
                return;
            case "permission": {
                // Answers every permission in the last request alike: grant grants and any other
                // word denies. The result is delivered to the game activity with the request's own
                // code.
                String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                int[] results = new int[asked.length];
                Arrays.fill(results, args.get(0).equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
                break;
            }
            case "dialog":
                System.out.println("dialog: " + texts(top()));
                return;
            case "link": {
                // The user follows a link in the web page on top: its WebView asks its client first, as a WebView does.
                WebView web = webView(top());
                if (web == null) throw new IllegalArgumentException("no web page");
                // When the client returns false, the WebView loads the URL itself; link() makes
                // the request look like a user's tap on a main-frame link.
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(Uri.parse(args.get(0))))) {
                    web.loadUrl(args.get(0));
                }
                break;
            }
            case "click": {
                // The first argument is tried as an id name in the app's package; getIdentifier
                // gives 0 for unknown names. If that fails, or the top view lacks the id, the code
                // looks for a TextView whose whole text equals all arguments joined by spaces, so
                // click Log in matches the text Log in.
                int id = RuntimeEnvironment.getApplication().getResources()
                        .getIdentifier(args.get(0), "id", RuntimeEnvironment.getApplication().getPackageName());
                View v = id == 0 ? null : top().findViewById(id);
                if (v == null) v = withText(top(), String.join(" ", args));
                if (v == null) throw new IllegalArgumentException("no view " + args.get(0));
                // A row of a list is clicked through its AdapterView, so the item-click listener
                // gets the row's position and id as a tap would; only the direct parent is
                // checked.
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                break;
            }
            case "deeplink": {
                // The receiver is built with a VIEW intent for the URI, and the activity it
                // forwards to is read from its started intents.
                Activity receiver = Robolectric.buildActivity(Class.forName("com.velriren.sdk.Velriren_ReceiverActivity")
                        .asSubclass(Activity.class), new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(0)))).setup().get();
                Intent next = shadowOf(receiver).getNextStartedActivity();
                // The forwarded intent reaches each launched activity of the named class through
                // onNewIntent, with a pause and resume around it; when no such activity is live,
                // nothing receives the link.
                for (Launched l : new ArrayList<>(launched)) {
                    if (next != null && next.getComponent() != null
                            && l.controller.get().getClass().getName().equals(next.getComponent().getClassName())) {
                        l.controller.pause().newIntent(next).resume();
                    }
                }
                break;
            }
            default:
                call(cmd, args);
        }
        settle(3000);
    }

    /** Calls Target.method with the arguments converted to its plain parameters; callbacks print. */
    private void call(String cmd, List<String> args) throws Exception {
        // UnityPlugin.localSetString gives the class mapped to UnityPlugin and the name
        // localSetString; with no dot, or a dot first, cls stays null.
        int dot = cmd.indexOf('.');
        String cls = dot > 0 ? TARGETS.get(cmd.substring(0, dot)) : null;
        if (cls == null) throw new IllegalArgumentException("unknown command: " + cmd);
        Class<?> c = Class.forName(cls);
        String name = cmd.substring(dot + 1);
        Method[] methods = c.getMethods();
        // Methods with more callback parameters sort first, so of two overloads with the same
        // plain parameters, the one with callbacks is chosen. The first method whose name and
        // plain-parameter count match is invoked; if a word then fails to convert, the command
        // fails rather than trying the next method.
        Arrays.sort(methods, (x, y) -> Long.compare(callbacks(y), callbacks(x)));
        for (Method m : methods) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] p = m.getParameterTypes();
            long plain = Arrays.stream(p).filter(x -> !isCallback(x)).count();
            if (plain != args.size()) continue;
            Object[] values = new Object[p.length];
            int a = 0;
            for (int i = 0; i < p.length; i++) {
                // Words fill the plain parameters in order and each callback slot gets a printer;
                // for example, a method taking (String, Function1, int) takes two words, the first
                // and the second after the command.
                values[i] = isCallback(p[i]) ? printer(p[i], name) : convert(p[i], args.get(a++));
            }
            // Instance methods run on UnityBridge's getInstance() result, or, for the other
            // targets, on their static INSTANCE field.
            Object target = Modifier.isStatic(m.getModifiers()) ? null
                    : cls.endsWith("UnityBridge") ? c.getMethod("getInstance").invoke(null) : c.getField("INSTANCE").get(null);
            Object r = m.invoke(target, values);
            if (m.getReturnType() != void.class) System.out.println("returned " + r);
            return;
        }
        throw new IllegalArgumentException("no " + cmd + " with " + args.size() + " plain argument(s)");
    }

    private static long callbacks(Method m) {
        return Arrays.stream(m.getParameterTypes()).filter(UnityHostSession::isCallback).count();
    }

    /**
     * Interfaces that are Kotlin function types or are named ...Callback count as callbacks and
     * take no word from the line.
     */
    private static boolean isCallback(Class<?> type) {
        return type.isInterface() && (type.getName().startsWith("kotlin.jvm.functions.") || type.getName().endsWith("Callback"));
    }

    /**
     * Builds a proxy that prints each call and counts it in outputs. Kotlin function types print
     * as the called method's name plus callback, since their only method is invoke; other
     * interfaces print their own method names. Object's methods are answered locally, by identity.
     */
    private Object printer(Class<?> type, String call) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            String name = type.getName().startsWith("kotlin.") ? call + " callback" : m.getName();
            System.out.println(name + "(" + (a == null ? "" : String.join(", ", Arrays.stream(a).map(String::valueOf).toArray(String[]::new))) + ")");
            outputs.incrementAndGet();
            // Void gets null, boolean gets false and anything else gets Unit, which is what a
            // Kotlin lambda returning Unit expects.
            return m.getReturnType() == void.class ? null : m.getReturnType() == boolean.class ? false : kotlin.Unit.INSTANCE;
        });
    }

    private static Object convert(Class<?> type, String s) throws Exception {
        if (type == String.class || type == Object.class) return s.equals("null") ? null : s;
        if (type == int.class || type == Integer.class) return Integer.parseInt(s);
        if (type == long.class || type == Long.class) return Long.parseLong(s);
        if (type == boolean.class || type == Boolean.class) return s.equals("1") || Boolean.parseBoolean(s);
        if (type == double.class || type == Double.class) return Double.parseDouble(s);
        if (type == float.class || type == Float.class) return Float.parseFloat(s);
        if (List.class.isAssignableFrom(type)) {
            JSONArray a = new JSONArray(s);
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(a.get(i));
            return l;
        }
        if (Map.class.isAssignableFrom(type)) {
            JSONObject o = new JSONObject(s);
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                m.put(key, o.get(key));
            }
            return m;
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals("parse") && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                    && m.getParameterTypes()[0] == String.class) {
                return m.invoke(null, s);
            }
        }
        return type.getConstructor(String.class).newInstance(s);
    }

    /** Lets the main looper and the SDK's threads run until nothing new is printed for a while, at most maxMs. */
    private void settle(long maxMs) throws InterruptedException {
        settle(maxMs, 0);
    }

    /**
     * Each round moves the main looper's clock 20 ms, sleeps 20 ms of real time so other threads
     * can run, then does android()'s work. It returns once outputs plus Unity's messages have been
     * unchanged for over 600 ms and minMs has passed, or at maxMs. seen starts at -1, so the first
     * round counts as a change. If a call prints once at 100 ms, settle(3000) returns at about 700
     * ms.
     */
    private void settle(long maxMs, long minMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        long end = start + maxMs;
        long quietSince = System.currentTimeMillis();
        int seen = -1;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            android();
            int now = outputs.get() + UnityPlayer.getSentMessages().size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 600 && System.currentTimeMillis() - start >= minMs) {
                return;
            }
        }
    }

    /**
     * Counts the toasts already reported; only the latest one's text prints, so several toasts
     * within one round print once.
     */
    private int toasts;

    /**
     * What Android does and Robolectric doesn't: an app activity started for a result is launched and its result
     * goes back to the starter when it finishes. What a user sees besides: toasts, other apps or pages opening.
     */
    private void android() {
        // Scans the game activity and every launched one for startActivityForResult intents. Those
        // naming an app activity are built, set up and remembered with their starter; the others
        // are consumed without a launch.
        List<Activity> live = new ArrayList<>();
        live.add(activity);
        for (Launched l : launched) live.add(l.controller.get());
        for (Activity a : live) {
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
                Class<? extends Activity> cls = appActivity(r.intent);
                if (cls != null) launched.add(new Launched(Robolectric.buildActivity(cls, r.intent).setup(), a, r.intent));
            }
        }
        Intent started;
        // Explicit launches of app activities are skipped; every other started intent, such as a
        // VIEW of a page or a chooser, prints as a started line and counts as output.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (appActivity(started) != null) continue;
            // A chooser shows what it offers: the wrapped intent's action, type and text.
            Intent offered = Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : null;
            System.out.println("started: " + started.getAction() + " " + started.getData()
                    + (started.getPackage() != null ? " package=" + started.getPackage() : "")
                    + (offered != null ? " of " + offered.getAction() + " " + offered.getType() + " "
                    + String.valueOf(offered.getStringExtra(Intent.EXTRA_TEXT)).replace("\n", "\\n") : ""));
            outputs.incrementAndGet();
        }
        // A launched activity that has called finish is dropped, and its result code and data go
        // back to its starter through receiveResult, matched by the request's intent; the loop
        // walks a copy because it removes entries.
        for (Launched l : new ArrayList<>(launched)) {
            if (l.controller.get().isFinishing()) {
                launched.remove(l);
                ShadowActivity finished = shadowOf(l.controller.get());
                shadowOf(l.starter).receiveResult(l.intent, finished.getResultCode(), finished.getResultIntent());
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            outputs.incrementAndGet();
        }
    }

    /**
     * Returns the class an explicit intent names if it loads here; implicit intents and unknown
     * classes give null, which android() treats as leaving the app.
     */
    private static Class<? extends Activity> appActivity(Intent intent) {
        if (intent.getComponent() == null) return null;
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View top() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private static WebResourceRequest link(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Collects non-empty TextView texts depth-first, skipping invisible or gone views along with
     * their children; a WebView adds web and its last loaded URL even when hidden, since that step
     * comes before the visibility check.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof WebView) out.add("web " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Splits on spaces; "double quotes" and balanced {...} / [...] keep their spaces. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) == ' ') i++;
            if (i >= line.length()) break;
            int start = i;
            // A token that opens with a double quote runs to the next quote, or to the line's end
            // if there is none, and both quotes are dropped: "a b" c gives a b and c.
            if (line.charAt(i) == '"') {
                int close = line.indexOf('"', i + 1);
                if (close < 0) close = line.length();
                out.add(line.substring(i + 1, close));
                i = close + 1;
                continue;
            }
            // Other tokens end at a space outside quotes, braces and brackets, and keep their
            // quotes, so {"k": "a b"} stays one JSON word; a depth below zero counts as outside.
            int depth = 0;
            boolean quoted = false;
            for (; i < line.length(); i++) {
                char ch = line.charAt(i);
                if (ch == '"') quoted = !quoted;
                else if (!quoted && (ch == '{' || ch == '[')) depth++;
                else if (!quoted && (ch == '}' || ch == ']')) depth--;
                else if (ch == ' ' && depth <= 0 && !quoted) break;
            }
            out.add(line.substring(start, i));
        }
        return out;
    }
}
