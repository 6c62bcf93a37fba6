/*
 * Holds one mutable RGB triple that palette animation copies and blends, and packs it into an
 * opaque ARGB int for drawing.
 */
package com.demo.android.magiccastle;

/**
 * One palette entry: red, green and blue, each 0 to 255.
 */
class PixelColor {
    int red = 0;
    int green = 0;
    int blue = 0;

    /**
     * The opaque ARGB int that a Bitmap takes; for example, 255, 128, 0 gives 0xFFFF8000.
     */
    int toArgb() {
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }
}
