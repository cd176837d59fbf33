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
import android.widget.TextView;
import com.unity3d.player.UnityPlayerActivity;
import com.velriren.backend.Backend;
import com.velriren.backend.BackendState;
import com.velriren.backend.ChargeRoutes;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the Unity game does, and nothing more: starts the SDK's backend replacement, launches the app and the game's
 * activity, then reads lines from standard input, each naming a call and its plain arguments, e.g.
 * {@code UnityPlugin.localSetString k v}, {@code UnityBridge.init GameObject 1.0.3 {}},
 * {@code SDK.getTranslationString hello ja en}. Callbacks print what they receive; UnitySendMessage prints itself.
 * A user's part: {@code click <view id name>} in the dialog on top, {@code dialog} prints its texts,
 * {@code deeplink <uri>} opens a link in the app, {@code config <key> <value>} sets the server's config,
 * {@code backend <path>} prints what the server received on that path, {@code server stop|start},
 * {@code product <id> <type> <price> <currency> <name> [web]} adds a product to the server's catalog (and the
 * store's), {@code permission grant|deny} answers the last permission request,
 * {@code wait <ms>} lets time pass, {@code quit}. Not a test (surefire runs no class of this name).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostSession {
    private static final Map<String, String> TARGETS = Map.of(
            "UnityPlugin", "com.velriren.sdk.Velriren_UnityPlugin",
            "UnityBridge", "com.velriren.sdk.overseassdk.bridge.unity.UnityBridge",
            "SDK", "com.velriren.sdk.Velriren_SDK");

    private final AtomicInteger outputs = new AtomicInteger();
    private Activity activity;

    @Test
    public void session() throws Exception {
        System.out.println("backend " + Backend.start());
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        settle(3000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                run(tokens(line));
            } catch (Throwable t) {
                System.out.println("error: " + (t.getCause() != null && t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t));
            }
            System.out.flush();
        }
    }

    private void run(List<String> t) throws Exception {
        String cmd = t.get(0);
        List<String> args = t.subList(1, t.size());
        switch (cmd) {
            case "config":
                BackendState.config.put(args.get(0), args.size() > 1 ? args.get(1) : "");
                return;
            case "backend":
                BackendState.INSTANCE.received(args.get(0)).forEach(r -> System.out.println("received " + r));
                return;
            case "wait":
                settle(Long.parseLong(args.get(0)), Long.parseLong(args.get(0)));
                return;
            case "server":
                if (args.get(0).equals("stop")) {
                    String url = Backend.INSTANCE.getUrl();
                    Backend.stop();
                    System.setProperty("velriren.backend", url); // the SDK keeps calling the stopped server
                } else {
                    System.out.println("backend " + Backend.start());
                }
                return;
            case "product":
                ChargeRoutes.INSTANCE.putProduct(args.get(0), Integer.parseInt(args.get(1)), args.get(2), args.get(3), args.get(4),
                        List.of(), args.size() > 5 && args.get(5).equals("web"));
                return;
            case "permission": {
                String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                int[] results = new int[asked.length];
                Arrays.fill(results, args.get(0).equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
                break;
            }
            case "dialog":
                System.out.println("dialog: " + texts(top()));
                return;
            case "click": {
                int id = RuntimeEnvironment.getApplication().getResources()
                        .getIdentifier(args.get(0), "id", RuntimeEnvironment.getApplication().getPackageName());
                View v = top().findViewById(id);
                if (v == null) throw new IllegalArgumentException("no view " + args.get(0));
                v.performClick();
                break;
            }
            case "deeplink":
                Robolectric.buildActivity(Class.forName("com.velriren.sdk.Velriren_ReceiverActivity").asSubclass(Activity.class),
                        new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(0)))).setup();
                break;
            default:
                call(cmd, args);
        }
        settle(3000);
    }

    /** Calls Target.method with the arguments converted to its plain parameters; callbacks print. */
    private void call(String cmd, List<String> args) throws Exception {
        int dot = cmd.indexOf('.');
        String cls = dot > 0 ? TARGETS.get(cmd.substring(0, dot)) : null;
        if (cls == null) throw new IllegalArgumentException("unknown command: " + cmd);
        Class<?> c = Class.forName(cls);
        String name = cmd.substring(dot + 1);
        Method[] methods = c.getMethods();
        Arrays.sort(methods, (x, y) -> Long.compare(callbacks(y), callbacks(x)));
        for (Method m : methods) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] p = m.getParameterTypes();
            long plain = Arrays.stream(p).filter(x -> !isCallback(x)).count();
            if (plain != args.size()) continue;
            Object[] values = new Object[p.length];
            int a = 0;
            for (int i = 0; i < p.length; i++) {
                values[i] = isCallback(p[i]) ? printer(p[i], name) : convert(p[i], args.get(a++));
            }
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

    private static boolean isCallback(Class<?> type) {
        return type.isInterface() && (type.getName().startsWith("kotlin.jvm.functions.") || type.getName().endsWith("Callback"));
    }

    private Object printer(Class<?> type, String call) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            String name = type.getName().startsWith("kotlin.") ? call + " callback" : m.getName();
            System.out.println(name + "(" + (a == null ? "" : String.join(", ", Arrays.stream(a).map(String::valueOf).toArray(String[]::new))) + ")");
            outputs.incrementAndGet();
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
            for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) {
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

    private void settle(long maxMs, long minMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        long end = start + maxMs;
        long quietSince = System.currentTimeMillis();
        int seen = -1;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            printToastsAndStarts();
            int now = outputs.get() + com.unity3d.player.UnityPlayer.getSentMessages().size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 600 && System.currentTimeMillis() - start >= minMs) {
                return;
            }
        }
    }

    private int toasts;

    /** A user sees toasts and other apps or pages opening: print them. */
    private void printToastsAndStarts() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            outputs.incrementAndGet();
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.getAction() + " " + started.getData()
                    + (started.getPackage() != null ? " package=" + started.getPackage() : "")
                    + (started.getComponent() != null ? " " + started.getComponent().getClassName() : ""));
            outputs.incrementAndGet();
        }
    }

    private View top() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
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
            if (line.charAt(i) == '"') {
                int close = line.indexOf('"', i + 1);
                if (close < 0) close = line.length();
                out.add(line.substring(i + 1, close));
                i = close + 1;
                continue;
            }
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
