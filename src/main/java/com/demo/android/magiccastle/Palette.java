/*
 * Holds a base colour table and a list of cycling ranges, and produces a time-dependent animated
 * copy of the colours. animate copies the given colours into pixelList, then shifts each active
 * range by an amount derived from the time, the range's speed value and its effect. The shift is
 * either a whole-step rotation or, when smoothing is on, a rotation plus a blend of neighbouring
 * colours by the fractional part. getColorArray returns the result for MyBitmap to render. The
 * static settings are shared by all palettes.
 */
package com.demo.android.magiccastle;

import java.util.ArrayList;

public class Palette {

    // Static pseudo-constants
    static int cycleScale = 100;
    static boolean smoothEnabled = true;
    static int baseSpeed = 280;
    static boolean animationEnabled = true;

    private final float pi = 3.1415925f;

    ArrayList pixelList = new ArrayList();
    ArrayList colorList = new ArrayList();
    ArrayList rangeList = new ArrayList();
    private int colorCount = 0;
    private int rangeCount = 0;

    Palette(PixelColor[] colors, Range[] ranges) {
        for (int i = 0; i < colors.length; i++) {
            PixelColor color = colors[i];
            colorList.add(color);
        }
        for (int j = 0; j < ranges.length; j++) {
            Range range = ranges[j];
            rangeList.add(range);
        }
        colorCount = colors.length;
        rangeCount = ranges.length;
    }

    /**
     * Both values are scaled by cycleScale and floored before the modulo, so the result has two
     * decimals. Example: time 7.256 with cycle 5 gives 725 % 500 = 225, which returns 2.25.
     */
    static double wrapPosition(double time, double cycle) {
        double scaledTime = Math.floor(cycleScale * time);
        double scaledCycle = Math.floor(cycleScale * cycle);

        double deltaTime = scaledTime % scaledCycle;
        return deltaTime / cycleScale;
    }

    // Change negative bytes into int values between 128 and 255. This is used
    // to map signed bytes to colorList array lookup indices between 0 and 255.
    static int unsignedByte(byte b) {
        if (b >= 0) {
            return b;
        } else {
            return 256 - (-b);
        }
    }

    PixelColor interpolate(PixelColor start, PixelColor end, double delta,
            double scale) {
        PixelColor newcolor = new PixelColor();

        // A scale near zero returns the start object itself rather than a new colour. Otherwise
        // delta is clamped to 0..scale. Example: red 100 to 200 with delta 25 and scale 100 gives
        // floor(125) = 125.
        if (scale < 0.000001 && scale > -0.000001) {
            return start;
        }
        if (delta < 0) {
            delta = 0;
        }
        if (delta > scale) {
            delta = scale;
        }

        newcolor.red = (int) Math
                .floor(start.red + (delta * (end.red - start.red) / scale));
        newcolor.green = (int) Math.floor(start.green
                + (delta * (end.green - start.green) / scale));
        newcolor.blue = (int) Math.floor(start.blue
                + (delta * (end.blue - start.blue) / scale));

        return newcolor;
    }

    void swap(PixelColor col1, PixelColor col2) {
        int tmprgb = col1.red;
        col1.red = col2.red;
        col2.red = tmprgb;

        tmprgb = col1.green;
        col1.green = col2.green;
        col2.green = tmprgb;

        tmprgb = col1.blue;
        col1.blue = col2.blue;
        col2.blue = tmprgb;
    }

    /**
     * Swaps the RGB contents of the colour objects in place, so the list slots keep the same
     * objects. A width of 5 makes 2 swaps and leaves the middle colour as it was.
     */
    void reverseRange(ArrayList colorArrayList, Range range) {
        int width = range.end - range.start + 1;
        int loops = width / 2;

        for (int i = 0; i < loops; i++) {
            PixelColor col1 = (PixelColor) colorArrayList.get(range.start + i);
            PixelColor col2 = (PixelColor) colorArrayList.get(range.end - i);
            swap(col1, col2);
            colorArrayList.set(range.start + i, col1);
            colorArrayList.set(range.end - i, col2);
        }
    }

    /**
     * Each pass moves every slot one step toward range.end and wraps the end colour to
     * range.start, repeated floor(amount) times. Example: a range holding [a, b, c] with amount 1
     * becomes [c, a, b]. The cost grows with amount × width.
     */
    void rotateRange(ArrayList pixelArrayList, Range range, double amount) {
        double wrappedAmount = Math.floor(amount);

        for (int i = 0; i < wrappedAmount; i++) {
            PixelColor tmpColor = (PixelColor) pixelArrayList.get(range.end);
            for (int j = range.end - 1; j >= range.start; j--) {
                PixelColor colorSrcPos = (PixelColor) pixelArrayList.get(j);
                pixelArrayList.set(j + 1, colorSrcPos);
            }
            pixelArrayList.set(range.start, tmpColor);
        }
    }

    void animate(PixelColor[] filePixelArray, long currentTime, float lastScale,
            boolean forceSmooth) {
        int i, j;
        double amount = 0;

        // Fresh copies are needed because reverseRange changes colour objects in place, and
        // copying keeps the caller's array unchanged.
        copyColors(filePixelArray, pixelList);
        int pixelListSize = pixelList.size();

        // Loop through Animation Ranges, and based on effect type, cycle or rotate pixels.
        if (animationEnabled) {
            for (i = 0; i < rangeCount; i++) {
                Range range = (Range) rangeList.get(i);
                if (range.active != 0) {
                    int width = range.end - range.start + 1;
                    // Compute color rotation speed based on range byte values.
                    double speed = range.active / Math.floor(baseSpeed
                            / lastScale);

                    // Effects 0, 1 and 2 cycle linearly, and amount stays in 0..width.
                    if (range.effect < 3) { // Cycle or Reverse Rotation
                        double time = currentTime / (1000 / speed);
                        amount = wrapPosition(time, width);
                    } else if (range.effect == 3) { // Oscillation
                        double time = currentTime / (1000 / speed);
                        // Wrapping over twice the width and folding back makes amount rise to
                        // width and then fall. Example: width 5 with a wrapped value of 7 gives 10
                        // - 7 = 3.
                        amount = wrapPosition(time, width * 2);
                        if (amount >= width) {
                            amount = (width * 2) - amount;
                        }
                    } else if (range.effect < 6) { // Wave rotation effects
                        double time = wrapPosition(
                                currentTime / (1000 / speed), width);
                        // sin + 1 lies in 0..2, with one full period every width steps. The factor
                        // width / 4 or width / 2 uses integer division, so a width of 6 with
                        // Quarter Wave gives a factor of 1.
                        amount = Math.sin(time * pi * 2 / width);
                        amount = amount + 1;

                        if (range.effect == 4) { // Quarter Wave
                            amount *= (width / 4);
                        } else if (range.effect == 5) { // Half Wave
                            amount *= (width / 2);
                        }
                    }

                    // Reversing before and after the rotation makes effect 2 run in the opposite
                    // direction.
                    if (range.effect == 2) { // Reverse Rotation
                        reverseRange(pixelList, range);
                    }
                    // Smoothing needs both the static switch and the caller's flag. It works on an
                    // array, so the result is copied back into pixelList.
                    if (smoothEnabled && forceSmooth) {
                        Object[] arr = pixelList
                                .toArray(new PixelColor[pixelList.size()]);
                        interpolateRange((PixelColor[]) arr, range, amount);
                        for (j = 0; j < pixelListSize; j++) {
                            pixelList.set(j, arr[j]);
                        }
                    } else {
                        rotateRange(pixelList, range, amount);
                    }
                    if (range.effect == 2) {
                        reverseRange(pixelList, range);
                    }
                }
            }
        }
    }

    /**
     * Same whole-step rotation as rotateRange, but on an array.
     */
    void rotateArray(PixelColor[] srcArray, Range range, double amount) {
        double wrappedAmount = Math.floor(amount);

        for (int i = 0; i < wrappedAmount; i++) {
            PixelColor srcColor = srcArray[range.end];
            for (int j = range.end - 1; j >= range.start; j--) {
                srcArray[j + 1] = srcArray[j];
            }
            srcArray[range.start] = srcColor;
        }
    }

    void copyColors(PixelColor[] srcPalArray, ArrayList dstPalList) {
        if (!dstPalList.isEmpty()) {
            dstPalList.clear();
        }

        for (int i = 0; i < srcPalArray.length; i++) {
            PixelColor color = new PixelColor();
            color.red = srcPalArray[i].red;
            color.green = srcPalArray[i].green;
            color.blue = srcPalArray[i].blue;
            dstPalList.add(color);
        }
    }

    PixelColor[] getColorArray() {
        return (PixelColor[]) pixelList
                .toArray(new PixelColor[pixelList.size()]);
    }

    // Special smooth animation technique: Rotate and progressively shift the whole
    // palette range over one palette index. The range then appears to change colors more
    // smoothly...
    void interpolateRange(PixelColor[] srcArray, Range range, double amount) {
        rotateArray(srcArray, range, amount);
        double delta = Math.floor((amount - Math.floor(amount)) * cycleScale);

        // The end colour is saved before the loop overwrites srcArray[range.end], so range.start
        // can blend toward it. Running from the end downward means each srcArray[i] is still
        // unblended when slot i + 1 uses it.
        PixelColor tmpColor = srcArray[range.end];
        for (int i = range.end - 1; i >= range.start; i--) {
            srcArray[i + 1] = interpolate(srcArray[i + 1], srcArray[i], delta,
                    cycleScale);
        }
        srcArray[range.start] = interpolate(srcArray[range.start], tmpColor,
                delta, cycleScale);
    }
}
