/*
 * Builds the wallpaper's settings screen in code: an ad banner above the list that
 * PreferenceActivity fills from the preferences XML. Clicks on the preferences keyed "more",
 * "rec1", "rec2" and "rec3" open store links through ACTION_VIEW intents. The banner is released
 * when the activity is destroyed.
 */
package com.demo.android.magiccastle;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MagicCastleActivity extends PreferenceActivity {
	private LinearLayout layout = null;
	private AdView adView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// The ad request is started before the banner is placed in the layout, so loading can
		// begin while the rest of the screen is built.
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
		layout.addView(adView);
		
		ListView list = new ListView(this);
		// The list needs the id android.R.id.list so that PreferenceActivity uses it as its
		// preference list. setContentView has to run before addPreferencesFromResource, so the
		// list exists when the preferences are attached.
		list.setId(android.R.id.list);
		list.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		list.setDrawSelectorOnTop(false);
		layout.addView(list);
		
		setContentView(layout);
		addPreferencesFromResource(R.xml.preferences);
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Destroying the banner releases its resources. The null check covers an onCreate that
    	// ended before the banner was created.
    	if (adView != null) {
    		adView.destroy();
    	}
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
    		Preference preference) {
    	// A preference without a key gives null here. Because each comparison calls equals on the
    	// constant, a null key matches no branch.
    	String key = preference.getKey();
    	
    	if ("more".equals(key)) {
    		Uri uri = Uri.parse("market://search?q=pub:\"Example Publisher\"");
    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		startActivity(intent);
    	} else if ("rec1".equals(key)) {
    		Uri uri = Uri.parse("market://details?id=com.demo.android.waterfallwallpaper");
    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		startActivity(intent);
    	} else if ("rec2".equals(key)) {
    		Uri uri = Uri.parse("market://details?id=com.example.livewallpaper.easter");
    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		startActivity(intent);
    	} else if ("rec3".equals(key)) {
    		Uri uri = Uri.parse("market://details?id=com.example.livewallpaper.fallingflower");
    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		startActivity(intent);
    	}
    	// The superclass handler runs after every click, including the ones handled above, so the
    	// default behaviour such as opening nested screens still happens.
    	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
