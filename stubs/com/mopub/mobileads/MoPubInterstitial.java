// Stand-in for the MoPub ad SDK's interstitial: no network, one placeholder ad.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    /** The placeholder ad is ready once the main thread takes the answer. */
    public void load() {
        // This post has no delay, so the interstitial is ready as soon as the looper runs; the
        // real interstitial waits for a network answer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shown and closed at once: the ad is used up. */
    public boolean show() {
        boolean shown = ready;
        ready = false;
        return shown;
    }

    public void destroy() {
        ready = false;
    }
}
