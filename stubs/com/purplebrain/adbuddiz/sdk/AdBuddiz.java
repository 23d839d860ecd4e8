package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad SDK, which is not rebuilt here: it keeps the settings it is given and shows
 * no ad. cacheAds(Activity) sets the SDK up for an activity, showAd(Activity) is where an ad would
 * show.
 */
public final class AdBuddiz {
    private static AdBuddizLogLevel logLevel;
    private static String publisherKey;

    private AdBuddiz() {
    }

    public static void setLogLevel(AdBuddizLogLevel level) {
        logLevel = level;
    }

    public static void setPublisherKey(String key) {
        publisherKey = key;
    }

    public static void cacheAds(Activity activity) {
        Log.i("AdBuddiz", "set up for " + activity.getClass().getSimpleName() + ", log level " + logLevel);
    }

    public static void showAd(Activity activity) {
        Log.i("AdBuddiz", "no ad shown (stand-in), publisher key " + publisherKey);
    }
}
