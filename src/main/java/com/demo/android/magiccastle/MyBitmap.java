/*
 * Turns a paletted image into an Android Bitmap. Each pixel is one byte that indexes the palette's
 * current colours. load builds a Palette from flat colour and range arrays and takes
 * MagicCastleService.indexData as the pixel indices. findAnimatedPixels lists the pixels whose
 * index lies in an active range, so render(true) only repaints those into the shared pixel buffer.
 * A full render fills every pixel and sets MagicCastleService.bitmapReady.
 */
package com.demo.android.magiccastle;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class MyBitmap {
    /**
     * The size is a fixed 640x480. The static pixels buffer is shared by all instances and kept
     * between renders, so a partial render depends on an earlier full render having filled the
     * pixels it skips.
     */
    static int width = 640;
    static int height = 480;
    static int[] pixels = new int[width * height];

    Palette palette;
    byte[] indices;
    /**
     * Holds Integer pixel positions, refilled by findAnimatedPixels.
     */
    ArrayList dirtyIndices = new ArrayList();

    MyBitmap(int[] colors, int[] ranges) {
        load(colors, ranges);
    }

    Bitmap render(boolean partial) {
        PixelColor[] colorArray = palette.getColorArray();

        // An empty dirty list falls back to a full redraw even when a partial render is asked for.
        if (partial && !dirtyIndices.isEmpty())  {
            // Only redraw modified pixels for efficiency reasons.
            int size = dirtyIndices.size();

            for (int i = 0; i < size; i++) {
                int pixelIndex = (Integer) dirtyIndices.get(i);
                int colorIndex = indices[pixelIndex];
                // Maps a signed byte to 0..255. For example, -56 becomes 256 - 56 = 200.
                if (colorIndex < 0) {
                    colorIndex = 256 - (-colorIndex);
                }
                PixelColor color = colorArray[colorIndex];
                pixels[pixelIndex] = color.toArgb();
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } else {
            // Redraw the full image, and set bitmapReady flag to enable
            // partial updates later.

            // Position in the output pixel array.
            int pixelPos = 0;

            int pos = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int colorIndex = indices[pos++];
                    if (colorIndex < 0) {
                        colorIndex = 256 - (-colorIndex);
                    }

                    PixelColor color = colorArray[colorIndex];
                    pixels[pixelPos++] = color.toArgb();
                }
            }
            Bitmap bmpMap = Bitmap.createBitmap(pixels, width, height,
                    Bitmap.Config.ARGB_8888);
            MagicCastleService.bitmapReady = true;
            return bmpMap;
        }
    }

    void findAnimatedPixels() {
        // Flags each palette index 0..255 that belongs to an active range. Bounds are inclusive,
        // so a range of 10..12 flags 10, 11 and 12.
        int[] isActive = new int[256];
        int listSize = palette.rangeList.size();
        for (int i = 0; i < listSize; i++) {
            Range range = (Range) palette.rangeList.get(i);
            if (range.active != 0) {
                for (int j = range.start; j <= range.end; j++) {
                    isActive[j] = 1;
                }
            }
        }

        // Clearing first keeps repeated calls from listing the same pixel twice.
        if (!dirtyIndices.isEmpty()) {
            dirtyIndices.clear();
        }
        int pos = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = Palette.unsignedByte(indices[pos]);
                if (isActive[index] != 0) {
                    dirtyIndices.add(pos);
                }
                ++pos;
            }
        }
    }

    void load(int[] colors, int[] ranges) {
        int c, r;

        // The colours arrive as r, g, b triples. Integer division drops an incomplete last triple,
        // so 768 values give 256 colours.
        int colorSize = colors.length / 3;
        PixelColor[] colorList = new PixelColor[colorSize];
        for (c = 0; c < colorSize; c++) {
            colorList[c] = new PixelColor();
            colorList[c].red = colors[c * 3];
            colorList[c].green = colors[(c * 3) + 1];
            colorList[c].blue = colors[(c * 3) + 2];
        }

        // The ranges arrive as groups of four values in the order effect, active, start, end.
        int rangeSize = ranges.length / 4;
        Range[] rangeList = new Range[rangeSize];
        for (r = 0; r < rangeSize; r++) {
            rangeList[r] = new Range();
            rangeList[r].effect = ranges[r * 4];
            rangeList[r].active = ranges[(r * 4) + 1];
            rangeList[r].start = ranges[(r * 4) + 2];
            rangeList[r].end = ranges[(r * 4) + 3];
        }

        // Call Palette constructor and create local palette;
        palette = new Palette(colorList, rangeList);

        // Set indices to the static index array located in MagicCastleService
        indices = MagicCastleService.indexData;
    }
}
