/*
 * Stand-in for the banner view of Google's ads SDK, which no registry here serves. It is a plain
 * view that keeps the banner's place on screen; it fetches and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setVisibility(VISIBLE);
    }
}
