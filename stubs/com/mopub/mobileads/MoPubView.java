// Stand-in for the MoPub ad SDK's banner view: no network, one placeholder ad.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {

    private String adUnitId;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Shows the placeholder ad in place of what the network would send. */
    public void loadAd() {
        // The placeholder is in place before this call returns, whereas the real banner loads
        // asynchronously.
        removeAllViews();
        TextView ad = new TextView(getContext());
        ad.setText("Ad: " + adUnitId);
        addView(ad);
    }

    public void destroy() {
        removeAllViews();
    }
}
