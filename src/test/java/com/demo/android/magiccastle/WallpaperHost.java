/*
 * Hosts the wallpaper for the tests and for manual runs. attach builds the service and an engine
 * by hand, show gives the engine a recording canvas and makes it visible, and runFrames advances
 * the main looper so the engine's timed draws happen; calls go in that order. The canvas keeps the
 * last bitmap drawn and its placement, so a frame can be checked pixel by pixel or saved as a PNG.
 * start chains these steps for the home screen or the preview and prints a summary, and settings
 * prints each settings row and what clicking it opens.
 */
package com.demo.android.magiccastle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program's start here, with Robolectric as the Android host. Robolectric can't run the
 * wallpaper system's own attach (IWallpaperService.attach) at sdk 35, so attach() does its part and
 * no more. Its test methods are the README's start command, not part of the test suite:
 * mvn -q test -Dtest=WallpaperHost [-Dscene=night]
 * The tests attach and show the wallpaper through this same code.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

    /**
     * The surface's canvas. It keeps the scene the engine drew last and where on the screen the
     * engine put it, so that the frame can be written out as a PNG.
     */
    static class FrameCanvas extends Canvas {
        Bitmap drawn;
        AffineTransform placement;
        /**
         * drawn keeps a reference to the bitmap, so pixel() reads its current contents; frames
         * counts every bitmap draw, so the tests compare it before and after running the looper to
         * tell whether drawing stopped.
         */
        int frames = 0;

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            super.drawBitmap(bitmap, src, dst, paint);
            // Maps source pixels onto the destination rectangle: each scale is the destination
            // size over the source size, and the translation is the destination's top-left corner;
            // a source 480 wide drawn into a destination 960 wide gives scale 2.
            record(bitmap, new AffineTransform((double) dst.width() / src.width(), 0, 0,
                    (double) dst.height() / src.height(), dst.left, dst.top));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            super.drawBitmap(bitmap, matrix, paint);
            float[] v = new float[9];
            matrix.getValues(v);
            // Android's Matrix stores its 3x3 values row by row, and AffineTransform takes m00,
            // m10, m01, m11, m02, m12, so scale X, skew Y, skew X, scale Y and then the two
            // translations line up.
            record(bitmap, new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                    v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
        }

        private void record(Bitmap bitmap, AffineTransform where) {
            drawn = bitmap;
            placement = where;
            frames++;
        }

        int pixel(int x, int y) {
            // Needs a draw first: until one happens, drawn is null.
            return drawn.getPixel(x, y);
        }

        void writePng(File file, int screenWidth, int screenHeight) throws IOException {
            int w = drawn.getWidth();
            int h = drawn.getHeight();
            int[] argb = new int[w * h];
            // Copies the scene out as ARGB ints with a row stride of w into an AWT image of the
            // same size.
            drawn.getPixels(argb, 0, w, 0, 0, w, h);
            BufferedImage scene = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            scene.setRGB(0, 0, w, h, argb, 0, w);
            // The screen image is RGB with no alpha and starts as all zero, so any area the scene
            // does not cover stays black.
            BufferedImage screen = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = screen.createGraphics();
            // Drawing through placement scales and offsets the scene as the engine did, so the PNG
            // shows the screen as it was seen.
            g.drawImage(scene, placement, null);
            g.dispose();
            // Creates the target folder first, because ImageIO.write cannot create a missing
            // directory.
            file.getParentFile().mkdirs();
            ImageIO.write(screen, "png", file);
        }
    }

    /** Writes a preference where the settings screen writes it. */
    static void setPreference(Context context, String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Booleans are stored as booleans and every other value is cast to String, so any other
        // type throws ClassCastException.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit, unlike apply, finishes the write before returning, so an engine attached right
        // after reads the new value.
        editor.commit();
    }

    /**
     * Binds the service and attaches a new engine as the home screen or the picker's preview: the
     * engine's IWallpaperEngineWrapper is made without its constructor, as only its preview flag is
     * read, and drawing is allowed. Then the engine is created on its surface holder.
     */
    static MagicCastleEngine attach(boolean preview) throws Exception {
        MagicCastleService service = Robolectric.setupService(MagicCastleService.class);
        MagicCastleEngine engine = (MagicCastleEngine) service.onCreateEngine();
        Class<?> wrapperClass = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper");
        // theUnsafe is the JVM's single Unsafe instance, reached by reflection because
        // sun.misc.Unsafe has no public accessor.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // Every field of the wrapper except mIsPreview keeps its default of null, false or 0.
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        // Naming WallpaperService.Engine as the declaring class reaches its private field, which
        // the engine subclass does not declare itself.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mIWallpaperEngine", wrapper);
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mDrawingAllowed", true);
        // Runs after the wrapper is set, because Engine.isPreview reads the flag through
        // mIWallpaperEngine.
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /** Puts a FrameCanvas behind the engine's surface and makes the wallpaper visible. */
    static FrameCanvas show(MagicCastleEngine engine) {
        FrameCanvas canvas = new FrameCanvas();
        ReflectionHelpers.setField(Shadow.extract(engine.getSurfaceHolder().getSurface()), "canvas", canvas);
        // The canvas is in place before visibility turns on, so the frame drawn on showing is
        // already recorded.
        engine.onVisibilityChanged(true);
        return canvas;
    }

    /** Lets the main looper run for the given number of 80 ms frames. */
    static void runFrames(int frames) {
        // idleFor advances the fake clock and runs everything posted up to then, so 3 frames are
        // 240 ms and every draw due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80L * frames));
    }

    /** The windows that the engine's service has added to the window manager. */
    static List<View> overlayWindows(MagicCastleEngine engine) {
        // Robolectric's shadow lists the views added to this window manager and not yet removed,
        // which is how the tests count ad overlays.
        WindowManager windowManager = (WindowManager) engine.service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The texts each row of the settings list shows. */
    private static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectTexts(adapter.getView(i, null, list), row);
            // trim removes only the last separator's trailing space, so a row reads like "Title |
            // Summary |".
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void collectTexts(View view, StringBuilder into) {
        // Empty text views add nothing, so blank labels leave no stray separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.append(((TextView) view).getText()).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static void start(boolean preview, int frames, String png) throws Exception {
        // -Dscene picks the scene preference, and morning is used when it is absent.
        setPreference(RuntimeEnvironment.getApplication(), "scene", System.getProperty("scene", "morning"));
        MagicCastleEngine engine = attach(preview);
        FrameCanvas canvas = show(engine);
        StringBuilder scenes = new StringBuilder();
        for (int i = 0; i < frames; i++) {
            runFrames(1);
            // Samples the first animated pixel each frame; its colour changing between lines shows
            // the cycle running, and the call needs at least one animated pixel.
            int animated = (Integer) engine.service.bitmap.dirtyIndices.get(0);
            // Turns the offset into a column and a row of the scene: for a width w, offset k*w + r
            // is column r of row k.
            int castle = canvas.pixel(animated % MyBitmap.width, animated / MyBitmap.width);
            // & 0xFFFFFF drops the alpha so the colour prints as six hex digits.
            scenes.append(String.format("%n  scene %d, castle #%06x", engine.service.loadedScene, castle & 0xFFFFFF));
        }
        MagicCastleService service = engine.service;
        File file = new File("target", png);
        canvas.writePng(file, service.screenWidth, service.screenHeight);
        System.out.println((preview ? "Preview" : "Home screen") + ", scene preference "
                + System.getProperty("scene", "morning") + ": " + canvas.frames + " frames drawn on a "
                + service.screenWidth + "x" + service.screenHeight + " screen, ad windows: " + overlayWindows(engine).size()
                + ", last frame in " + file + scenes);
        engine.onVisibilityChanged(false);
        // Hiding first stops the timed draws, then destroy releases the engine.
        engine.onDestroy();
    }

    @Test
    public void homeScreen() throws Exception {
        start(false, 12, "home.png");
    }

    @Test
    public void preview() throws Exception {
        // 24 frames, twice the home-screen run, give the preview time to step through several
        // scenes.
        start(true, 24, "preview.png");
    }

    @Test
    public void settings() throws Exception {
        MagicCastleActivity activity = Robolectric.buildActivity(MagicCastleActivity.class).setup().get();
        ListView list = activity.getListView();
        // Child 0 of the list's parent is the banner view.
        View banner = ((ViewGroup) list.getParent()).getChildAt(0);
        System.out.println("Settings screen: " + banner.getClass().getName() + " above the list");
        List<String> rows = rowTexts(list);
        for (int i = 0; i < rows.size(); i++) {
            // Clicks every row in turn; a row that starts an activity prints its data URI, any
            // other row prints alone.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            android.content.Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("  " + rows.get(i) + (started == null ? "" : "  -> opens " + started.getData()));
        }
    }
}
