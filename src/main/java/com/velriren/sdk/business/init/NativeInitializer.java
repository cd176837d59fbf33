/*
 * Keeps a launch URI for one-time consumption, runs a native check through N1.INSTANCE.e(), and
 * starts the lazily created InitController. checkNative never throws: every failure, and a zero
 * result, goes to ErrorReporter instead.
 */
package com.velriren.sdk.business.init;

import android.net.Uri;

import com.velriren.sdk.N1;
import com.velriren.sdk.common.ErrorReporter;
import com.velriren.sdk.common.logger.Logger3;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NativeInitializer {

    @Nullable
    public static Uri launchUri;

    public static final void setLaunchUri(@Nullable Uri uri) {
        launchUri = uri;
    }

    @NotNull
    public static final String describeNativeCheck(int value) {
        String messages = "native check=" + value;

        return messages;
    }

    public static final void checkNative() {
        try {
            final int checkResult = N1.INSTANCE.e();
            Logger3.info(() -> describeNativeCheck(checkResult));
            // A result of 0 is turned into an exception so it takes the same reporting path as a
            // failure of the call itself. Any other result is only logged.
            if (checkResult == 0) {
                throw new Exception("native check=0");
            }
        } catch (Throwable error) {
            ErrorReporter.report(error);
        }
    }

    public static final void startInit() {
        // The first access creates the controller, and later calls invoke start on that same
        // instance.
        InitController.getInstanceLazy().getValue().start();
    }

    // Returns the stored launch URI once and clears it.
    @Nullable
    public static final Uri consumeLaunchUri() {
        Uri uri = launchUri;
        launchUri = null;
        return uri;
    }
}
