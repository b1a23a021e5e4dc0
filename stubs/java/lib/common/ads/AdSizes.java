package lib.common.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's banner sizes: only the banner height that GameView keeps room for.
 * No ads are shown.
 */
public final class AdSizes {
    public static final AdSizes BANNER = new AdSizes(50);

    private final int heightDp;

    private AdSizes(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
