// Stand-in for Bigo Ads SDK's BannerAd, not the real library.
package sg.bigo.ads.api;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A loaded banner: its view (built at load, at the requested size) reports an impression the first
 * time it is attached to a window, and a click on it is a click on the ad.
 */
public final class BannerAd extends StandInBigoAd {
    private final View view;
    private boolean impressed;

    BannerAd(String slotId, AdSize size, Context context) {
        super(slotId);
        float density = context.getResources().getDisplayMetrics().density;
        TextView content = new TextView(context);
        content.setText(slotId);
        content.setMinWidth(Math.round(size.width() * density));
        content.setMinHeight(Math.round(size.height() * density));
        content.setOnClickListener(v -> {
            AdInteractionListener l = interactionListener();
            if (l != null) {
                l.onAdClicked();
            }
        });
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AdInteractionListener l = interactionListener();
                if (!impressed && !isDestroyed() && l != null) {
                    impressed = true;
                    l.onAdImpression();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        this.view = content;
    }

    public View adView() {
        return view;
    }
}
