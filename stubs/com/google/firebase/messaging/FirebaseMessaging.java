// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, not served here).
// getToken() answers a registration token derived from the app's package name: the same app gets
// the same token, as a registered device keeps its token.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Token form "&lt;instance id&gt;:&lt;key&gt;", both parts derived from the package name. */
    public Task<String> getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return Tasks.forException(new IllegalStateException("no application to register for messaging"));
        }
        String pkg = app.getPackageName();
        // Computed locally and stable per package, where FCM issues tokens from its server and may
        // rotate them.
        String instanceId = UUID.nameUUIDFromBytes(("fcm-instance|" + pkg).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 22);
        try {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(("fcm-token|" + pkg + "|" + instanceId).getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(instanceId + ":" + Base64.encodeToString(key, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        } catch (NoSuchAlgorithmException e) {
            return Tasks.forException(e);
        }
    }
}
