/*
 * Exercises the wallpaper end to end through WallpaperHost: choosing a scene from the preference,
 * the hour and daylight saving; animating and stopping when hidden or destroyed; reading the
 * preference again on showing and after the check interval; placing the scene on screen; and
 * preview mode with its ad overlay. The hour is faked by replacing the default time zone so that
 * Calendar reads the wanted time. restoreZone puts the original zone back after each test so the
 * change cannot reach the next one.
 */
package com.demo.android.magiccastle;

import static com.demo.android.magiccastle.WallpaperHost.attach;
import static com.demo.android.magiccastle.WallpaperHost.overlayWindows;
import static com.demo.android.magiccastle.WallpaperHost.runFrames;
import static com.demo.android.magiccastle.WallpaperHost.setPreference;
import static com.demo.android.magiccastle.WallpaperHost.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.demo.android.magiccastle.WallpaperHost.FrameCanvas;

import java.awt.geom.AffineTransform;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * Captured when the test instance is made, before any test changes the zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static void set(String key, Object value) {
        setPreference(RuntimeEnvironment.getApplication(), key, value);
    }

    /** Makes Calendar.getInstance() read half past the given hour. */
    private static void atHour(int hour) {
        long day = 24L * 3600 * 1000;
        // The wanted time of day minus now, wrapped into one day, gives the zone offset that makes
        // local time read hour:30; if now is 10:00 UTC and hour is 6, (6:30 − 10:00) mod 24 h
        // gives 20.5 h.
        long offset = Math.floorMod((hour * 60L + 30) * 60 * 1000 - System.currentTimeMillis(), day);
        // Offsets above half a day move back a day, so 20.5 h becomes −3.5 h; a day of 86 400 000
        // ms fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    private static int sceneAt(int hour) throws Exception {
        atHour(hour);
        // A fresh attach on each call makes the service choose again at the faked hour.
        return attach(false).service.scene;
    }

    static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    /** Where the whole scene lands when it is stretched to the screen. */
    private static AffineTransform stretched(MagicCastleService service) {
        // Each scale is the screen size over the scene size on that axis, with no offset.
        return new AffineTransform((double) service.screenWidth / MyBitmap.width, 0, 0,
                (double) service.screenHeight / MyBitmap.height, 0, 0);
    }

    @Test
    public void chosenSceneIsLoadedAnimatesAndStopsWhenHiddenOrDestroyed() throws Exception {
        set("scene", "night");
        MagicCastleEngine engine = attach(false);
        FrameCanvas canvas = show(engine);
        assertEquals(4, engine.service.loadedScene);
        byte[] colors = asset("HarborTownNightColor.dat");
        // The top-left pixel is expected to show palette entry 0: its first three bytes, unsigned,
        // packed as opaque ARGB in the same way as PixelColor.toArgb.
        int background = 0xFF000000 | (colors[0] & 0xFF) << 16 | (colors[1] & 0xFF) << 8 | (colors[2] & 0xFF);
        assertEquals(background, canvas.pixel(0, 0));

        int animated = (Integer) engine.service.bitmap.dirtyIndices.get(0);
        int x = animated % MyBitmap.width;
        int y = animated / MyBitmap.width;
        // Each of three frames in a row must change the animated pixel, so the cycle moves on
        // every 80 ms frame.
        for (int i = 0; i < 3; i++) {
            int before = canvas.pixel(x, y);
            runFrames(1);
            assertNotEquals(before, canvas.pixel(x, y));
        }

        engine.onVisibilityChanged(false);
        int frames = canvas.frames;
        runFrames(5);
        // While the wallpaper is hidden, no frames are drawn.
        assertEquals(frames, canvas.frames);
        engine.onVisibilityChanged(true);
        runFrames(2);
        // Showing again draws one frame at once and then one per frame, so 1 + 2 gives 3.
        assertEquals(frames + 3, canvas.frames);
        engine.onDestroy();
        runFrames(5);
        // After destroy nothing more is drawn, even though the engine was left visible.
        assertEquals(frames + 3, canvas.frames);
    }

    @Test
    public void changeByTimeFollowsTheHourAndDaylightSaving() throws Exception {
        set("scene", "changebytime");
        // Without daylight saving, scene 1 covers 7 to 11, scene 2 covers 12 to 15, scene 3 covers
        // 16 to 18, and scene 4 covers the rest; with it, scene 1 starts at 6, scene 3 at 17 and
        // scene 4 at 20, while 12 still starts scene 2.
        int[][] cases = { // daylight saving (1 = set), hour, scene
            {0, 6, 4}, {0, 7, 1}, {0, 11, 1}, {0, 12, 2}, {0, 15, 2}, {0, 16, 3}, {0, 18, 3}, {0, 19, 4},
            {1, 5, 4}, {1, 6, 1}, {1, 11, 1}, {1, 12, 2}, {1, 16, 2}, {1, 17, 3}, {1, 19, 3}, {1, 20, 4}};
        for (int[] c : cases) {
            set("Daylight_Saving_Time_Set", c[0] == 1);
            assertEquals("daylight saving " + c[0] + ", hour " + c[1], c[2], sceneAt(c[1]));
        }
    }

    @Test
    public void randomPicksTheHoursSceneOrRain() throws Exception {
        set("scene", "random");
        int[][] cases = { // daylight saving (1 = set), hour, the scenes it may pick
            {0, 9, 1, 5}, {1, 16, 2, 5}, {0, 17, 3, 3}, {1, 22, 4, 4}};
        // Scene 5 is allowed as the alternative only at hours 9 and 16; 24 attaches per case
        // collect the scenes picked, which must equal the allowed set exactly.
        for (int[] c : cases) {
            set("Daylight_Saving_Time_Set", c[0] == 1);
            Set<Integer> picked = new HashSet<>();
            for (int i = 0; i < 24; i++) {
                picked.add(sceneAt(c[1]));
            }
            assertEquals("hour " + c[1], new HashSet<>(Arrays.asList(c[2], c[3])), picked);
        }
    }

    @Test
    public void choiceIsReadAgainWhenShownAndEveryFifteenMinutes() throws Exception {
        set("scene", "morning");
        MagicCastleEngine engine = attach(false);
        show(engine);
        set("scene", "dusk");
        engine.onVisibilityChanged(false);
        // Hiding and showing again makes the engine read the preference, so dusk, scene 3, is
        // loaded.
        engine.onVisibilityChanged(true);
        assertEquals(3, engine.service.loadedScene);

        set("scene", "night");
        runFrames(1);
        // A change made while the wallpaper is visible is not picked up on the next frame.
        assertEquals(3, engine.service.loadedScene);
        // Moving the check start back by one interval makes the next frame treat the interval as
        // passed, without waiting it out.
        engine.service.sceneCheckStartMs -= engine.service.sceneCheckIntervalMs;
        runFrames(1);
        assertEquals(4, engine.service.loadedScene);
    }

    @Test
    public void byDefaultTheSceneCoversTheScreenAndPansWithTheOffset() throws Exception {
        MagicCastleEngine engine = attach(false);
        FrameCanvas canvas = show(engine);
        MagicCastleService service = engine.service;
        // The default mode scales by height alone, keeping the aspect ratio.
        float scale = (float) service.screenHeight / MyBitmap.height;

        // xOffset 0 with a step of 0.25 is the leftmost page, so the scene's left edge sits at the
        // screen's left edge.
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        runFrames(1);
        AffineTransform left = canvas.placement;
        assertEquals(scale, left.getScaleX(), 1e-4);
        assertEquals(scale, left.getScaleY(), 1e-4);
        assertEquals(0, left.getTranslateX(), 1e-3);

        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        runFrames(1);
        // The right edge of the scaled scene meets the right edge of the screen.
        assertEquals(service.screenWidth - MyBitmap.width * scale, canvas.placement.getTranslateX(), 1);
        assertEquals(scale, canvas.placement.getScaleX(), 1e-4);
    }

    @Test
    public void screenAdaptationStretchesTheSceneToTheScreen() throws Exception {
        set("Screen_Adaptation_Set", true);
        MagicCastleEngine engine = attach(false);
        FrameCanvas canvas = show(engine);
        // Offset 0.5 would pan the scene in the default mode; in stretched mode the scene fills
        // the screen whatever the offset.
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
        runFrames(1);
        assertEquals(stretched(engine.service), canvas.placement);
    }

    @Test
    public void previewStepsThroughTheScenesAndShowsTheAdWhileVisible() throws Exception {
        set("scene", "night");
        MagicCastleEngine engine = attach(true);
        FrameCanvas canvas = show(engine);
        assertEquals(3, engine.service.loadedScene);
        assertEquals(1, overlayWindows(engine).size());
        com.admob.android.ads.AdView ad = (com.admob.android.ads.AdView) overlayWindows(engine).get(0);
        // The ad overlay is shown at half opacity.
        assertEquals(0.5f, ((WindowManager.LayoutParams) ad.getLayoutParams()).alpha, 0f);

        // The preview advances on its own: scene 4 after 3 frames, then the next scene every 4
        // frames, wrapping from 5 back to 1.
        runFrames(3);
        assertEquals(4, engine.service.loadedScene);
        runFrames(4);
        assertEquals(5, engine.service.loadedScene);
        runFrames(4);
        assertEquals(1, engine.service.loadedScene);
        // The preview stretches the scene even though screen adaptation was never turned on.
        assertEquals(stretched(engine.service), canvas.placement);

        engine.onVisibilityChanged(false);
        // Hiding removes the ad window and showing adds it back; destroy removes it for good.
        assertTrue(overlayWindows(engine).isEmpty());
        engine.onVisibilityChanged(true);
        assertEquals(1, overlayWindows(engine).size());
        engine.onDestroy();
        assertTrue(overlayWindows(engine).isEmpty());
    }
}
