// Stand-in for Bigo Ads SDK's AdLoadListener, not the real library.
package sg.bigo.ads.api;

public interface AdLoadListener<T> {
    void onAdLoaded(T ad);

    void onError(AdError error);
}
