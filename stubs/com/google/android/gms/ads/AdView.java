// Stand-in for Google Mobile Ads' banner view (an ad service, not rebuilt here): a plain view
// that only logs its load; the layout gives it a solid colour.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the real banner, which requests an ad, this only logs.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "banner loaded");
    }
}
