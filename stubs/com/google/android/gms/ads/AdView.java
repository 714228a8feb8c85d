/*
 * Stand-in for the Google Mobile Ads banner view: no ad service is reached here. It is a plain
 * view that keeps the last request it was given to load as its tag.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the request as the tag; the real AdView fetches and shows an ad and leaves the
     * tag alone.
     */
    public void loadAd(AdRequest request) {
        setTag(request);
    }
}
