/*
 * Robolectric tests that call AppNextInterstitialAdapter the way MoPub's CustomEventInterstitial
 * contract does. A shared listener records every callback as a string in heard, so each test
 * asserts the exact order of callbacks. load starts a load with the given server extras and runs
 * the main looper until queued work is done. The tests fix these rules: a missing or empty
 * placement_id fails with ADAPTER_CONFIGURATION_ERROR, and showing before the load finishes or
 * after onInvalidate fails with UNSPECIFIED.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays MoPub's part: loads the adapter as a custom event, shows and invalidates it. */
@RunWith(RobolectricTestRunner.class)
public class AppNextInterstitialAdapterTest {

    /**
     * JUnit creates a new instance for each test, so the list starts empty in every test.
     */
    private final List<String> heard = new ArrayList<>();
    private final CustomEventInterstitial.CustomEventInterstitialListener listener =
            new CustomEventInterstitial.CustomEventInterstitialListener() {
                public void onInterstitialLoaded() {
                    heard.add("loaded");
                }

                public void onInterstitialFailed(MoPubErrorCode errorCode) {
                    // The error code's name is appended, for example "failed UNSPECIFIED".
                    heard.add("failed " + errorCode);
                }

                public void onInterstitialClicked() {
                    heard.add("clicked");
                }

                public void onInterstitialDismissed() {
                    heard.add("dismissed");
                }
            };

    private AppNextInterstitialAdapter load(Map<String, String> serverExtras) {
        AppNextInterstitialAdapter adapter = new AppNextInterstitialAdapter();
        // Local extras are always empty; only the server extras differ between tests.
        adapter.loadInterstitial(RuntimeEnvironment.getApplication(), listener,
                Collections.<String, Object>emptyMap(), serverExtras);
        // The load result arrives on the main looper, so idling here lets onInterstitialLoaded or
        // onInterstitialFailed arrive before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    @Test
    public void placementIdLoadsThenShowDismisses() {
        AppNextInterstitialAdapter adapter = load(Collections.singletonMap("placement_id", "placement"));
        adapter.showInterstitial();
        adapter.adClicked();

        // dismissed is recorded before clicked, so with this adapter showInterstitial alone
        // already reports the dismissal, and adClicked reports afterwards in call order.
        assertEquals(List.of("loaded", "dismissed", "clicked"), heard);
    }

    @Test
    public void missingOrEmptyPlacementIdIsConfigurationError() {
        load(Collections.<String, String>emptyMap());
        // An empty string fails exactly as a missing key does; two loads give two failures.
        load(Collections.singletonMap("placement_id", ""));

        assertEquals(List.of("failed ADAPTER_CONFIGURATION_ERROR", "failed ADAPTER_CONFIGURATION_ERROR"), heard);
    }

    @Test
    public void showBeforeLoadFinishesOrAfterInvalidateFails() {
        AppNextInterstitialAdapter adapter = new AppNextInterstitialAdapter();
        adapter.loadInterstitial(RuntimeEnvironment.getApplication(), listener,
                Collections.<String, Object>emptyMap(), Collections.singletonMap("placement_id", "placement"));
        // The looper has not run yet, so the load is unfinished and this show fails first.
        adapter.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // After invalidation a show fails again, even though the ad had loaded.
        adapter.onInvalidate();
        adapter.showInterstitial();

        assertEquals(List.of("failed UNSPECIFIED", "loaded", "failed UNSPECIFIED"), heard);
    }
}
