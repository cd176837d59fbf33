// Stand-in only (no such class in the Bigo Ads SDK): the shared part of the Bigo stand-in's
// banner, interstitial and reward video ads, not the real library.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;
import java.util.function.Function;
import sg.bigo.ads.BigoAdSdk;

/**
 * A loaded ad of one slot: its bid (price from the slot id), an expiry one hour after loading, the
 * interaction listener the app sets, and destroy. Loads go through {@link #load}: they fail before
 * the SDK is initialized or for an empty slot id; listeners hear on the main thread.
 */
public abstract class StandInBigoAd {
    private static final long LIFETIME_MS = 60 * 60 * 1000L;

    private final String slotId;
    private final Bid bid;
    private final long expiresAt;
    private volatile AdInteractionListener interactionListener;
    private volatile boolean destroyed;

    protected StandInBigoAd(String slotId) {
        this.slotId = slotId;
        this.bid = new Bid(slotId);
        this.expiresAt = System.currentTimeMillis() + LIFETIME_MS;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public Bid getBid() {
        return bid;
    }

    public boolean isExpired() {
        return destroyed || System.currentTimeMillis() >= expiresAt;
    }

    public void destroy() {
        destroyed = true;
        interactionListener = null;
    }

    protected final String slotId() {
        return slotId;
    }

    protected final boolean isDestroyed() {
        return destroyed;
    }

    protected final AdInteractionListener interactionListener() {
        return interactionListener;
    }

    protected final void error(int code, String message) {
        AdInteractionListener l = interactionListener;
        if (l != null) {
            l.onAdError(new AdError(code, message));
        }
    }

    /**
     * A load here never reaches a network: once initialized, any non-blank slot id gets an ad at
     * once, whereas in Bigo Ads a load asks the ad server and can also fail for reasons such as no
     * fill.
     */
    static <T> void load(String slotId, AdLoadListener<T> listener, Function<String, T> make) {
        post(() -> {
            if (BigoAdSdk.initializedContext() == null) {
                listener.onError(new AdError(1000, "The SDK is not initialized."));
            } else if (slotId == null || slotId.trim().isEmpty()) {
                listener.onError(new AdError(1001, "The slot id is empty."));
            } else {
                listener.onAdLoaded(make.apply(slotId));
            }
        });
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
