// Stand-in for Bigo Ads SDK's BigoAdSdk, not the real library.
package sg.bigo.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import sg.bigo.ads.api.AdConfig;

/**
 * Initializing with a non-empty app id readies the SDK (the listener hears on the main thread);
 * ads load only once it is ready. Full-screen ads show on the activity it was initialized with.
 */
public final class BigoAdSdk {
    private static final Map<ConsentOptions, Boolean> consents = new EnumMap<>(ConsentOptions.class);
    private static volatile Context appContext;
    private static volatile WeakReference<Activity> activity = new WeakReference<>(null);

    private BigoAdSdk() {
    }

    /**
     * Gives a fixed text in this stub, unlike Bigo Ads, where it gives the version name of the SDK
     * in use.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }

    public static synchronized void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        consents.put(option, consent);
    }

    public static void initialize(Context context, AdConfig config, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || config.appId() == null || config.appId().trim().isEmpty()) {
                return;
            }
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (context instanceof Activity) {
                activity = new WeakReference<>((Activity) context);
            }
            if (listener != null) {
                listener.onInitialized();
            }
        });
    }

    /** Stand-in use: the context ads are built with, null before initialization. */
    public static Context initializedContext() {
        return appContext;
    }

    /** Stand-in use: the activity full-screen ads show on, null when none is alive. */
    public static Activity showingActivity() {
        Activity a = activity.get();
        return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
    }

    public interface InitListener {
        void onInitialized();
    }
}
