/*
 * Checks Palette.animate for each effect number by running one range over an eight-colour ramp and
 * reading back the reds, then checks wrapPosition and interpolate at and beyond their bounds. Each
 * helper call builds a fresh palette, so cases share no state. The base array passed to animate
 * must come back unchanged, while the moved colours are read from getColorArray.
 */
package com.demo.android.magiccastle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PaletteTest {

    /** Eight colours whose red channel is their index. */
    private static PixelColor[] ramp() {
        PixelColor[] colors = new PixelColor[8];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = new PixelColor();
            colors[i].red = i;
        }
        return colors;
    }

    /**
     * Shorthand for the non-smooth call, which moves whole colours with no blending.
     */
    private static int[] animate(int effect, int active, int start, int end, long time) {
        return animate(effect, active, start, end, time, false);
    }

    /** The reds after one animate call at the drawing scale 4, one range with the given values. */
    private static int[] animate(int effect, int active, int start, int end, long time,
            boolean smooth) {
        Range range = new Range();
        range.effect = effect;
        range.active = active;
        range.start = start;
        range.end = end;
        PixelColor[] base = ramp();
        // The same base array builds the palette and is passed to animate, so the check below
        // shows that animate reads it without writing to it.
        Palette palette = new Palette(base, new Range[] {range});
        palette.animate(base, time, 4, smooth);
        assertEquals("the base colours stay", 2, base[2].red);
        PixelColor[] animated = palette.getColorArray();
        int[] reds = new int[animated.length];
        for (int i = 0; i < reds.length; i++) {
            reds[i] = animated[i].red;
        }
        return reds;
    }

    @Test
    public void effectsMoveTheActiveRangeByTheTime() {
        // active 70 at scale 4 is one step a second, 140 two.
        assertArrayEquals(new int[] {0, 1, 5, 2, 3, 4, 6, 7}, animate(0, 70, 2, 5, 1000));
        // Effect 1 moves the same way as effect 0 here: 140 for half a second is also one step.
        // Range 2 to 5 holds reds 2, 3, 4, 5; one forward step puts 5 at index 2 and shifts 2, 3,
        // 4 up by one.
        assertArrayEquals(new int[] {0, 1, 5, 2, 3, 4, 6, 7}, animate(1, 140, 2, 5, 500));
        // Active 0 gives no movement, so the ramp comes back unchanged.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, animate(0, 0, 2, 5, 1000));
        // active below 70 is a fraction of a step a second
        assertArrayEquals(new int[] {0, 1, 5, 2, 3, 4, 6, 7}, animate(0, 35, 2, 5, 2000));
        // smooth mode: 1.5 s rotates one step, then blends each colour halfway to the one before
        assertArrayEquals(new int[] {0, 1, 4, 3, 2, 3, 6, 7}, animate(0, 70, 2, 5, 1500, true));
        // reverse rotation runs the other way
        assertArrayEquals(new int[] {0, 1, 3, 4, 5, 2, 6, 7}, animate(2, 70, 2, 5, 1000));
        // oscillation: 5 s over twice the width 4 folds back to 3 steps
        assertArrayEquals(new int[] {0, 1, 3, 4, 5, 2, 6, 7}, animate(3, 70, 2, 5, 5000));
        // waves at time 0: sine + 1 = 1, times a quarter (2) or half (4) of the width 8
        assertArrayEquals(new int[] {6, 7, 0, 1, 2, 3, 4, 5}, animate(4, 70, 0, 7, 0));
        // A shift of 4 in a width of 8 gives the same order in either direction.
        assertArrayEquals(new int[] {4, 5, 6, 7, 0, 1, 2, 3}, animate(5, 70, 0, 7, 0));
    }

    @Test
    public void wrapPositionAndInterpolateKeepToTheirBounds() {
        // The expected 2.34 rather than 2.345 shows that the wrapped position keeps two decimals.
        assertEquals(2.34, Palette.wrapPosition(12.345, 5), 1e-9);
        // An exact multiple of the width wraps to 0, not to the width.
        assertEquals(0, Palette.wrapPosition(10, 5), 1e-9);

        // Empty colour and range arrays are accepted, since interpolate uses no palette contents.
        Palette palette = new Palette(new PixelColor[0], new Range[0]);
        PixelColor from = new PixelColor();
        PixelColor to = new PixelColor();
        to.red = 200;
        to.blue = 100;
        // 25 of 100 is a quarter of the way, so red 200 gives 50 and blue 100 gives 25.
        assertEquals(50, palette.interpolate(from, to, 25, 100).red);
        assertEquals(25, palette.interpolate(from, to, 25, 100).blue);
        // A position below 0 or above the length clamps to the from or the to colour.
        assertEquals(0, palette.interpolate(from, to, -5, 100).red);
        assertEquals(200, palette.interpolate(from, to, 150, 100).red);
        // A zero length returns the from object itself, not a blended copy.
        assertSame(from, palette.interpolate(from, to, 25, 0));
    }
}
