// Stand-in for the Google ads library's banner AdView: an ad service that is not rebuilt here.
// It is a plain View of the banner's size in density-independent pixels; it loads and shows no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends View {

    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
        setBackgroundColor(0xFF333333);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Does nothing here; the library's destroy releases the view's ad resources.
     */
    public void destroy() {
    }
}
