// Stand-in for Firebase Installations (com.google.firebase:firebase-installations).
// getToken(forceRefresh) answers a token derived from the app's package name and a generation
// number; the token is kept for an hour, a forced refresh or an expired token makes the next one.
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FirebaseInstallations {

    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000L;
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private InstallationTokenResult current;
    private int generation;

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return Tasks.forException(new IllegalStateException("no application to register an installation for"));
        }
        long now = System.currentTimeMillis();
        if (forceRefresh || current == null || current.getTokenExpirationTimestamp() <= now) {
            generation++;
            // Computed locally from the package and a count, with no server call, unlike Firebase
            // Installations.
            String token = derive(app.getPackageName() + "|installation|" + generation);
            current = new InstallationTokenResult(token, now + TOKEN_LIFETIME_MILLIS);
        }
        return Tasks.forResult(current);
    }

    private static String derive(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
