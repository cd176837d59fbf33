// Stand-in for Bigo Ads SDK's bid of a loaded ad, not the real library.
package sg.bigo.ads.api;

import android.util.Log;

/** The price (eCPM, USD) a loaded ad bid, from its slot id; the app tells it whether it won. */
public final class Bid {
    private final String slotId;
    private final double price;
    private volatile String outcome = "open";

    Bid(String slotId) {
        this.slotId = slotId;
        // The price here is made from the slot id's hash, from 0.01 (hash remainder 0) to 20.00
        // (remainder 1999), so every load of one slot bids the same; in Bigo Ads the price comes
        // with the loaded ad from its auction.
        this.price = (1 + Math.floorMod(slotId.hashCode(), 2000)) / 100.0;
    }

    public double getPrice() {
        return price;
    }

    /**
     * This stub only keeps the outcome for toString and logs it, unlike Bigo Ads, which reports
     * the win or loss to its ad server.
     */
    public void notifyWin(Double secondPrice, String secondBidder) {
        outcome = "won over " + secondBidder + " at " + secondPrice;
        Log.i("BigoAds", "bid " + slotId + " " + outcome);
    }

    public void notifyLoss(Double firstPrice, String firstBidder, int lossReason) {
        outcome = "lost to " + firstBidder + " at " + firstPrice + " (reason " + lossReason + ")";
        Log.i("BigoAds", "bid " + slotId + " " + outcome);
    }

    @Override
    public String toString() {
        return "Bid{slot=" + slotId + ", price=" + price + ", " + outcome + "}";
    }
}
