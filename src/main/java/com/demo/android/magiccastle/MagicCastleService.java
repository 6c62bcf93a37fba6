package com.demo.android.magiccastle;

import android.graphics.Matrix;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

public class MagicCastleService extends WallpaperService {
    /**
     * This is shared by every engine, and MyBitmap.load reads it, so it must be filled before a
     * MyBitmap is built.
     */
    static byte[] indexData = null;
    MyBitmap bitmap;
    int screenWidth = 480;  // Default screen size
    int screenHeight = 854;

    boolean animating = false;
    float scale = 4;
    float offsetX = 0;
    float offsetY = 0;

    int selectedIndex = -1;

    static long periodOne = 14133;
    static long periodTwo = 3187;

    int     frameCount = 0;

    private final int frameSkip = 4;
    private final long rotateIntervalMs = 15 * 60000;
    long lastTimeMs = 0;
    long elapsedMs = 0;
    boolean needsRedraw = false;

    static boolean bitmapReady = false;
    Matrix transform = new Matrix();

    int speedStep = 3;
    int mode = 1;
    int counter = 0;

    @Override
    public Engine onCreateEngine() {
        DisplayMetrics metrics = new DisplayMetrics();
        // The new DisplayMetrics is replaced at once; the real size is read from the application
        // resources each time an engine is created.
        metrics = getApplicationContext().getResources().getDisplayMetrics();

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // This is reset so that the next render is a full one before any partial update.
        bitmapReady = false;
        needsRedraw = false;
        return new MagicCastleEngine(this);
    }
}
