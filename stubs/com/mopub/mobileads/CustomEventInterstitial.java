// Stand-in for the MoPub ad SDK's custom event type, which MoPub loads an ad network's adapter as.
package com.mopub.mobileads;

import android.content.Context;

import java.util.Map;

public abstract class CustomEventInterstitial {

    public interface CustomEventInterstitialListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(MoPubErrorCode errorCode);

        void onInterstitialClicked();

        void onInterstitialDismissed();
    }

    protected abstract void loadInterstitial(Context context, CustomEventInterstitialListener listener,
                                             Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void showInterstitial();

    protected abstract void onInvalidate();
}
