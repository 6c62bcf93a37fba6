/*
 * A preference row that shows an image, plus text when one is given, taken from the "img" and
 * "txt" resource attributes in the preference XML. The row stores no value. onBindView puts the
 * image into the row's icon view and the text into its text view.
 */
package com.demo.android.magiccastle;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageOptionPreference extends Preference {
	private int imageResId = com.google.ads.R.layout.admob_320_50_test;
	private int textResId = 0;
	
	public ImageOptionPreference(Context context) {
		super(context);
	}

	public ImageOptionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The attributes are read with a null namespace, so they are plain attributes. A missing
		// "img" gives 0, and 0 is replaced by the fallback id.
		imageResId = attrs.getAttributeResourceValue(null, "img", 0);
		if (imageResId == 0) {
			imageResId = com.google.ads.R.layout.admob_320_50_test;
		}
		textResId = attrs.getAttributeResourceValue(null, "txt", 0);
	}

	public ImageOptionPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		imageResId = attrs.getAttributeResourceValue(null, "img", 0);
		if (imageResId == 0) {
			imageResId = com.google.ads.R.layout.admob_320_50_test;
		}
		textResId = attrs.getAttributeResourceValue(null, "txt", 0);
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		ImageView iv = view.findViewById(R.id.icon);
		iv.setImageResource(imageResId);

		// When no "txt" resource was given, the text view keeps whatever the layout already had.
		if (textResId != 0) {
			TextView tv = view.findViewById(R.id.text);
			tv.setText(textResId);
		}
	}
}
