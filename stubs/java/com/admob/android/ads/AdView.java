// Stand-in for the AdMob library's AdView: an ad service that is not rebuilt here. It is a plain
// View that fetches nothing; requestFreshAd answers its listener at once with onReceiveAd.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener listener = null;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPrimaryTextColor(int color) {
    }

    public void setSecondaryTextColor(int color) {
    }

    public void setKeywords(String keywords) {
    }

    /**
     * Ignored here; the library's AdView requests a new ad after that many seconds.
     */
    public void setRequestInterval(int seconds) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void requestFreshAd() {
        if (listener != null) {
            listener.onReceiveAd(this);
        }
    }

    public void cleanup() {
    }
}
