/*
 * Connects an Appnext interstitial to MoPub's custom-event interstitial interface.
 * loadInterstitial stores the MoPub listener and checks the placement id in the server extras.
 * With a valid id it creates the Appnext Interstitial, registers this object for all four Appnext
 * callbacks, and starts loading. Each callback logs the event and forwards it to the stored
 * listener, so loadInterstitial must run before any callback or show call can report anything.
 * showInterstitial displays the ad only once Appnext says it is loaded.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;

import java.util.Map;

public class AppNextInterstitialAdapter extends CustomEventInterstitial implements OnAdClicked,OnAdClosed,OnAdError,OnAdLoaded {
    private CustomEventInterstitialListener mInterstitialListener;
    /**
     * Server-extras key whose value becomes the Appnext placement id.
     */
    public static final String PLACEMENT_ID_KEY = "placement_id";

    Interstitial interstitial_Ad ;
    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mInterstitialListener = customEventInterstitialListener;
        // A missing or empty placement id ends the load at once with ADAPTER_CONFIGURATION_ERROR,
        // and no Appnext object is created.
        if (extrasAreValid(serverExtras)) {
            String placementId = serverExtras.get(PLACEMENT_ID_KEY);
     interstitial_Ad = new Interstitial(context,placementId);
            // This adapter itself serves as the clicked, closed, error and loaded callback, so the
            // overrides below receive every Appnext event.
            interstitial_Ad.setOnAdClickedCallback(this);
            interstitial_Ad.setOnAdClosedCallback(this);
            interstitial_Ad.setOnAdErrorCallback(this);
            interstitial_Ad.setOnAdLoadedCallback(this);
            interstitial_Ad.loadAd();

        } else {
            mInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        // The isAdLoaded check stops a show before the load has completed, and also after
        // onInvalidate has cleared the reference.
        if (interstitial_Ad != null && interstitial_Ad.isAdLoaded()) {
            interstitial_Ad.showAd();
        } else {
            Log.d("MoPub", "Tried to show a Appnext interstitial ad before it finished loading. Please try again.");

            // The listener is only assigned in loadInterstitial, so calling show before any load
            // must not reach adError, which dereferences it.
            if(mInterstitialListener != null) {
                // The early show is reported through the same path as an Appnext error, which
                // results in onInterstitialFailed with UNSPECIFIED.
                adError("Internal error");
            } else {
                Log.d("MoPub", "Interstitial listener not instantiated. Please load interstitial again.");
            }
        }
    }

    @Override
    protected void onInvalidate() {
        // Dropping the reference makes any later showInterstitial take the not-loaded branch.
        if (interstitial_Ad != null) {
            interstitial_Ad = null;
        }
    }
    /**
     * Rejects a null or empty placement id. For example, {"placement_id": ""} fails and
     * {"placement_id": "abc"} passes.
     */
    private boolean extrasAreValid(Map<String, String> serverExtras) {
        String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        return (placementId != null && placementId.length() > 0);
    }

    @Override
    public void adClicked() {
        Log.d("MoPub", "Appnext interstitial ad clicked.");

        mInterstitialListener.onInterstitialClicked();
    }

    @Override
    public void onAdClosed() {
        Log.d("MoPub", "Appnext interstitial ad dismissed.");

        mInterstitialListener.onInterstitialDismissed();    }

    @Override
    public void adError(String s) {
        Log.d("MoPub", "Appnext interstitial ad failed to load. AppnextError: " + s);

        mInterstitialListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
    }

    @Override
    public void adLoaded() {
        Log.d("MoPub", "Appnext interstitial ad loaded successfully.");

        mInterstitialListener.onInterstitialLoaded();
    }
}
