// Stand-in for com.facebook.login.LoginManager (facebook-login, not served here): a plain sign-in.
// logIn answers, on the main thread, the callback registered on the given CallbackManager with an
// AccessToken derived from its input (the app's package name gives the user id; the user id and
// the requested permissions give the token), or with onCancel when the stand-in-only
// cancelNextLogIn() was called before. logOut() clears the current token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();
    private boolean cancelNext;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public synchronized void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    /**
     * No login screen or network call: the result is computed here and posted to every registered
     * callback, not only the one on the given CallbackManager.
     */
    public void logIn(Activity activity, Collection<String> permissions) {
        final boolean cancelled;
        final FacebookCallback<LoginResult>[] targets;
        synchronized (this) {
            cancelled = cancelNext;
            cancelNext = false;
            @SuppressWarnings("unchecked")
            FacebookCallback<LoginResult>[] all = callbacks.values().toArray(new FacebookCallback[0]);
            targets = all;
        }
        AccessToken token = null;
        if (!cancelled) {
            TreeSet<String> granted = new TreeSet<>();
            if (permissions != null) {
                granted.addAll(permissions);
            }
            // Every device with this package name gets the same user id; the real id belongs to
            // the signed-in Facebook account.
            String userId = userIdFor(activity.getPackageName());
            token = new AccessToken(tokenFor(userId, granted), userId, granted);
            AccessToken.setCurrentAccessToken(token);
        }
        final LoginResult result = token == null ? null : new LoginResult(token);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (FacebookCallback<LoginResult> callback : targets) {
                if (result == null) {
                    callback.onCancel();
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    // ---- stand-in only ----

    /** The next logIn answers onCancel, as when the user closes the login page. */
    public synchronized void cancelNextLogIn() {
        cancelNext = true;
    }

    private static String userIdFor(String packageName) {
        UUID id = UUID.nameUUIDFromBytes(("fb-user|" + packageName).getBytes(StandardCharsets.UTF_8));
        return Long.toString(Math.floorMod(id.getMostSignificantBits(), 10_000_000_000_000_000L));
    }

    private static String tokenFor(String userId, Collection<String> permissions) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("fb-token|" + userId + "|" + String.join(",", permissions)).getBytes(StandardCharsets.UTF_8));
            // Repeated logins with the same permissions give the same token; real logins get a
            // token issued by Facebook.
            return "EAA" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
