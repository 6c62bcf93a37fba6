// Stand-in for the AdMob library's AdListener: an ad service that is not rebuilt here.
package com.admob.android.ads;

public interface AdListener {
    void onReceiveAd(AdView adView);

    void onFailedToReceiveAd(AdView adView);

    void onReceiveRefreshedAd(AdView adView);

    void onFailedToReceiveRefreshedAd(AdView adView);
}
