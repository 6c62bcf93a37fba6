/*
 * Checks scene loading and partial rendering under Robolectric. The first test selects the
 * afternoon scene, attaches an engine and compares the loaded palette with the raw asset bytes:
 * three bytes per colour, then four little-endian 16-bit range values, all read unsigned. The
 * second builds a bitmap from a hand-made index buffer and checks that redrawing only the animated
 * pixels gives the same frame as a full render.
 */
package com.demo.android.magiccastle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneDataTest {

    @Test
    public void sceneFilesAreReadAsUnsignedValues() throws Exception {
        WallpaperHost.setPreference(RuntimeEnvironment.getApplication(), "scene", "afternoon");
        Palette palette = WallpaperHost.attach(false).service.bitmap.palette;
        byte[] colors = WallpaperTest.asset("DesertHeatWaveDayColor.dat");
        byte[] cycle = WallpaperTest.asset("DesertHeatWaveDayCycle.dat");
        assertEquals(256, palette.colorList.size());
        for (int i = 0; i < 256; i++) {
            PixelColor color = (PixelColor) palette.colorList.get(i);
            // & 0xFF turns the signed Java byte into 0 to 255, so a stored 200 is compared as 200,
            // not -56.
            assertArrayEquals(new int[] {colors[3 * i] & 0xFF, colors[3 * i + 1] & 0xFF, colors[3 * i + 2] & 0xFF},
                    new int[] {color.red, color.green, color.blue});
        }
        Range range = (Range) palette.rangeList.get(0);
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            // The low byte comes first: bytes 70, 0 give 70, and bytes 0, 1 give 256.
            values[i] = (cycle[2 * i] & 0xFF) | (cycle[2 * i + 1] & 0xFF) << 8;
        }
        assertArrayEquals(values, new int[] {range.effect, range.active, range.start, range.end});
    }

    @Test
    public void partialRenderOfTheAnimatedPixelsMatchesAFullRender() {
        byte[] indices = new byte[MyBitmap.width * MyBitmap.height];
        int first = 5;
        int last = indices.length - 3;
        // Only these two pixels use indices inside the range 200 to 203; every other pixel is
        // index 0, outside it.
        indices[first] = (byte) 200;
        indices[last] = (byte) 203;
        // indexData is static, so the bitmap reads the buffer set here, and the buffer stays set
        // after this test.
        MagicCastleService.indexData = indices;
        int[] colors = new int[768];
        for (int i = 0; i < colors.length; i++) {
            // i % 251 keeps every channel below 256 and makes neighbouring palette entries differ,
            // so a rotation changes the colour of a pixel.
            colors[i] = i % 251;
        }
        MyBitmap bitmap = new MyBitmap(colors, new int[] {0, 70, 200, 203});
        bitmap.findAnimatedPixels();
        // Only the pixel offsets whose index lies in a range are listed, in ascending order.
        assertEquals(Arrays.asList(first, last), bitmap.dirtyIndices);

        // The loaded colours become the base that animate rotates from.
        PixelColor[] base = (PixelColor[]) bitmap.palette.colorList.toArray(new PixelColor[256]);
        bitmap.palette.animate(base, 0, 4, false);
        bitmap.render(false);
        int[] before = MyBitmap.pixels.clone();
        bitmap.palette.animate(base, 1000, 4, false);
        // render(true) redraws only the dirty pixels over the previous frame; the full render that
        // follows must agree with it.
        bitmap.render(true);
        int[] partial = MyBitmap.pixels.clone();
        bitmap.render(false);
        assertArrayEquals(MyBitmap.pixels, partial);
        assertNotEquals(before[first], partial[first]);
        // The pixel next to the first one is index 0, outside the range, so it keeps its colour.
        assertEquals(before[first + 1], partial[first + 1]);
    }
}
