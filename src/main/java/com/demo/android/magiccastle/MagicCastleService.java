/*
 * Wallpaper service that holds the state its engine works with: screen size, scroll offsets, scene
 * numbers, timers and the animation settings. The static indexData and bitmapReady are shared with
 * MyBitmap. onCreateEngine reads the current screen size and clears bitmapReady before each new
 * engine is made, so the next render is a full one.
 */
package com.demo.android.magiccastle;

import android.graphics.Matrix;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

public class MagicCastleService extends WallpaperService {
    /**
     * MyBitmap.load takes this array as its per-pixel palette indices, so it must be filled before
     * a MyBitmap is built.
     */
    static byte[] indexData = null;
    MyBitmap bitmap;
    int screenWidth = 480;  // Default screen size
    int screenHeight = 854;

    boolean smoothAnimation = false;
    float scale = 4;
    float offsetX = 0;
    float lastOffsetX = 0;

    int selectedIndex = -1;

    static long animationTime = 14133;
    static long animationTimeStep = 3187;

    int lastSelectedIndex = 0;

    private final int frameSkip = 4;
    /**
     * 15 * 60000 ms is 15 minutes.
     */
    final long sceneCheckIntervalMs = 15 * 60000;
    long sceneCheckElapsedMs = 0;
    long sceneCheckStartMs = 0;
    boolean screenAdaptation = false;

    static boolean bitmapReady = false;
    Matrix transform = new Matrix();

    int scene = 3;
    int loadedScene = 1;
    int previewFrameCount = 0;

    @Override
    public Engine onCreateEngine() {
        // The real size is read from the application resources each time an engine is created.
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Clearing bitmapReady makes the next render a full one. MyBitmap sets the flag back to
        // true after that render.
        bitmapReady = false;
        screenAdaptation = false;
        return new MagicCastleEngine(this);
    }
}
