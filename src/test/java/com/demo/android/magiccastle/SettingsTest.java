/*
 * Drives the settings activity through its ListView under Robolectric. The helpers find a row by
 * preference key and click it as a user would, so the tests depend on keys, not on row order. One
 * test checks that the banner sits above the list and that picking the fourth scene in the dialog
 * makes a newly attached engine load scene 4. The other checks that the store rows start VIEW
 * intents with their market links and that a recommendation row shows its icon and text.
 */
package com.demo.android.magiccastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                return i;
            }
        }
        // Throws rather than returning -1, so a missing key fails the test at once.
        throw new AssertionError("no row keyed " + key);
    }

    private static void click(ListView list, int position) {
        // Each click builds a new row view from the adapter, and the position doubles as the item
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void bannerSitsAboveTheListAndTheChosenSceneIsTheOneLoaded() throws Exception {
        MagicCastleActivity activity = Robolectric.buildActivity(MagicCastleActivity.class).setup().get();
        ListView list = activity.getListView();
        ViewGroup layout = (ViewGroup) list.getParent();
        assertTrue(layout.getChildAt(0) instanceof com.google.ads.AdView);
        assertSame(list, layout.getChildAt(1));

        click(list, position(list, "scene"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        // Item 3 is the fourth choice, which the engine attached afterwards reports as scene 4.
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
        // The choice closes the dialog through a runnable posted on its window, which Robolectric
        // leaves unattached; the dialog is closed as that runnable would.
        dialog.dismiss();
        // Runs the work queued on the main looper, such as the dialog's dismissal callbacks,
        // before the engine is attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, WallpaperHost.attach(false).service.loadedScene);
    }

    @Test
    public void storeItemsOpenTheirPagesAndRecommendationsShowImageAndText() {
        MagicCastleActivity activity = Robolectric.buildActivity(MagicCastleActivity.class).setup().get();
        ListView list = activity.getListView();
        // Map.of has no fixed order, so the rows are visited in any order, and each click must
        // yield exactly its own intent.
        Map<String, String> pages = Map.of(
                "more", "market://search?q=pub:\"Example Publisher\"",
                "rec1", "market://details?id=com.demo.android.waterfallwallpaper",
                "rec2", "market://details?id=com.example.livewallpaper.easter",
                "rec3", "market://details?id=com.example.livewallpaper.fallingflower");
        for (Map.Entry<String, String> page : pages.entrySet()) {
            click(list, position(list, page.getKey()));
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(page.getValue(), started.getDataString());
        }
        click(list, position(list, "Screen_Adaptation_Set"));
        // The screen-adaptation row is a setting, so clicking it starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        View row = list.getAdapter().getView(position(list, "rec2"), null, list);
        ImageView image = row.findViewById(R.id.icon);
        // getCreatedFromResId ties the shown drawable to the rec2 resource without comparing
        // pixels.
        assertEquals(R.drawable.rec2, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.rec2_text), ((TextView) row.findViewById(R.id.text)).getText().toString());
    }
}
