/*
 * Drives a live wallpaper. Each frame animates the palette of the bitmap held by the service,
 * renders it to the surface, then reposts itself through the handler every frameDelay
 * milliseconds. The scene comes from shared preferences: a fixed name, the hour of day, or the
 * hour plus a coin flip. Pixel, color and cycle assets are reloaded only when the chosen scene
 * differs from loadedScene. Page offsets rebuild the transform matrix, which is used only outside
 * preview when screen adaptation is off. In preview the scene steps every fourth frame, and an ad
 * view is shown in a system window once an ad arrives.
 */
package com.demo.android.magiccastle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

class MagicCastleEngine extends WallpaperService.Engine implements AdListener {
	
	final MagicCastleService service;
	/**
	 * Created on the thread that builds the engine; drawFrame, onDestroy and onVisibilityChanged
	 * post and cancel frameTask on it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Delay in milliseconds counted from the end of each draw, so frames come at most about 12.5
	 * times per second.
	 */
	private long frameDelay = 80;
	private Paint paint = new Paint();
	/**
	 * Screen-to-image ratios set by updateScale; onOffsetsChanged builds the transform from them.
	 */
	float scaleX = 1;
	float scaleY = 1;
	/**
	 * Horizontal scroll into the scaled image, derived from the launcher's xOffset.
	 */
	int offsetX = 0;
	
	/**
	 * These three are built only in preview by onCreate and stay null otherwise, which every ad
	 * callback checks before use.
	 */
	private WindowManager windowManager = null;
	private WindowManager.LayoutParams adParams = null;
	private AdView adView = null;

	MagicCastleEngine(MagicCastleService service) {
		// Engine is an inner class of WallpaperService, so the outer service instance must be
		// named for the super call.
		service.super();
		this.service = service;
	}

	/**
	 * A single shared instance, so removeCallbacks can cancel exactly the task that was posted.
	 */
	private final Runnable frameTask = new FrameRunnable(this);

	/**
	 * postScale multiplies onto whatever transform the service already holds. The larger ratio is
	 * used so the image covers both axes: for example, a 480x800 screen and a 320x200 image give
	 * scaleX 1.5 and scaleY 4, so 4 is used.
	 */
	private void updateScale() {
		scaleX = (float)service.screenWidth / MyBitmap.width;
		scaleY = (float)service.screenHeight / MyBitmap.height;
		if(scaleX > scaleY) {
			service.transform.postScale(scaleX, scaleX);
		} else {
			service.transform.postScale(scaleY, scaleY);
		}
	}
	
	/**
	 * Reads the whole asset into the static indexData shared through the service. Failures are
	 * swallowed; if open fails, the previous array stays in place.
	 */
	private void loadBytes(String fileName) {
		try {
			AssetManager assetManager = service.getAssets();
			InputStream fi = assetManager.open(fileName);
			int length = fi.available();
			MagicCastleService.indexData = new byte[length];
			fi.read(MagicCastleService.indexData, 0, length);
			fi.close();
		} catch (Exception ignored) { }
	}
	
	/**
	 * Builds the service bitmap from two assets: one byte per color entry and one 16-bit value per
	 * cycle entry. If a read fails, its array stays null or only partly filled, and a MyBitmap is
	 * still built from it.
	 */
	private void loadBitmap(String colorFileName, String cycleFileName) {
		int[] colorData = null;
		int[] cycleData = null;
		try {
			AssetManager assetManager = service.getAssets();
			InputStream fi = assetManager.open(colorFileName);
			int length = fi.available();
			byte[] temp = new byte[length];
			colorData = new int[length];
			fi.read(temp, 0, length);
			// bytes are stored unsigned
			for (int i = 0; i < length; i++) {
				if(temp[i] < 0) {
					// Maps signed bytes to 0..255; for example, -1 gives 256 - 1 = 255 and -128
					// gives 128.
					colorData[i] = 256 - (-temp[i]);
				} else {
					colorData[i] = temp[i];
				}
			}
			fi.close();
			fi = assetManager.open(cycleFileName);
			length = fi.available();
			temp = new byte[length];
			// Integer halving drops an odd trailing byte.
			cycleData = new int[length / 2];
			fi.read(temp, 0, length);
			// 16-bit little-endian values, low byte unsigned
			for (int i = 0; i < length / 2; i++) {
				if(temp[2 * i] < 0) {
					// Only the low byte is made unsigned, and the high byte keeps its sign. For
					// example, bytes -2 and 1 give 254 + 256 = 510, while a high byte of -1 adds
					// -256.
					cycleData[i] = (256 - (-temp[2 * i])) + (temp[2 * i + 1] << 8);
				} else {
					cycleData[i] = temp[2 * i] + (temp[2 * i + 1] << 8);
				}
			}
			fi.close();
		} catch (Exception ignored) { }
		service.bitmap = new MyBitmap(colorData, cycleData);
	}

	/**
	 * Assets must be loaded first, because findAnimatedPixels works on the service.bitmap that
	 * loadBitmap has just replaced.
	 */
	private void reloadScene() {
		loadSceneAssets();
		service.bitmap.findAnimatedPixels();
	}
	
	/**
	 * Sets scene (1 to 5) and reloads assets only when it differs from loadedScene. An unknown
	 * scene string leaves scene as it was.
	 */
	private void updateScene() {
		SharedPreferences prefs = service.getSharedPreferences("com.demo.android.magiccastle_preferences", 0);
		String sceneName = prefs.getString("scene", "morning");
		// With this flag set, morning starts at 6 rather than 7, and afternoon and dusk each end
		// an hour later; for example, hour 16 is afternoon with it and dusk without.
		boolean daylightSavingTime = prefs.getBoolean("Daylight_Saving_Time_Set", false); 
		if(isPreview()) {
			// In preview, each call made at previewFrameCount 4 steps the scene 1, 2, 3, 4, 5, then
			// back to 1.
			if(service.previewFrameCount == 4) {
				if(service.scene == 1) {
					service.scene = 2;
				} else if(service.scene == 2) {
					service.scene = 3;
				} else if(service.scene == 3) {
					service.scene = 4;
				} else if(service.scene == 4) {
					service.scene = 5;
				} else {
					service.scene = 1;
				}
			}
			// Reset on every call in preview, including calls from onVisibilityChanged, so the
			// four-frame count restarts.
			service.previewFrameCount = 0;
		} else {
			// compareTo equal to 0 is an exact, case-sensitive match.
			if(sceneName.compareTo("morning") == 0) {
				service.scene = 1;
			} else if(sceneName.compareTo("afternoon") == 0) {
				service.scene = 2;
			} else if(sceneName.compareTo("dusk") == 0) {
				service.scene = 3;
			} else if(sceneName.compareTo("night") == 0) {
				service.scene = 4;
			} else if(sceneName.compareTo("rain") == 0) {
				service.scene = 5;
			} else if(sceneName.compareTo("changebytime") == 0) {
				// HOUR_OF_DAY runs 0 to 23 in the default time zone; hours outside the bands, such
				// as 21 or 3, fall to night.
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				if(daylightSavingTime) {
					if(hour >= 6 && hour <= 11) {
						service.scene = 1;
					} else if(hour >= 12 && hour <= 16) {
						service.scene = 2;
					} else if(hour >= 17 && hour <= 19) {
						service.scene = 3;
					} else {
						service.scene = 4;
					}
				} else {
					if(hour >= 7 && hour <= 11) {
						service.scene = 1;
					} else if(hour >= 12 && hour <= 15) {
						service.scene = 2;
					} else if(hour >= 16 && hour <= 18) {
						service.scene = 3;
					} else {
						service.scene = 4;
					}
				}
			} else if(sceneName.compareTo("random") == 0) {
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				if(daylightSavingTime) {
					if(hour >= 6 && hour <= 11) {
						// nextInt(2) yields 0 or 1, so morning and afternoon hours pick rain half
						// the time, while dusk and night never do.
						int result = (new Random()).nextInt(2);
						if(result == 0) service.scene = 1;
						else service.scene = 5;
					} else if(hour >= 12 && hour <= 16) {
						int result = (new Random()).nextInt(2);
						if(result == 0) service.scene = 2;
						else service.scene = 5;
					} else if(hour >= 17 && hour <= 19) {
						service.scene = 3;
					} else {
						service.scene = 4;
					}
				} else {
					if(hour >= 7 && hour <= 11) {
						int result = (new Random()).nextInt(2);
						if(result == 0) service.scene = 1;
						else service.scene = 5;
					} else if(hour >= 12 && hour <= 15) {
						int result = (new Random()).nextInt(2);
						if(result == 0) service.scene = 2;
						else service.scene = 5;
					} else if(hour >= 16 && hour <= 18) {
						service.scene = 3;
					} else {
						service.scene = 4;
					}
				}
			}
		}
		// Clearing bitmapReady before the reload makes the next drawFrame pass canCache false, so
		// the new scene is rendered fresh.
		if(service.scene != service.loadedScene) {
			service.loadedScene = service.scene;
			MagicCastleService.bitmapReady = false;
			reloadScene();
		}
	}
	
	/**
	 * A scene outside 1 to 5 falls to the default night assets.
	 */
	private void loadSceneAssets() {
		// Pixel data goes into indexData, and the color and cycle data replace service.bitmap.
		switch(service.scene) {
		case 1:
			loadBytes("SwampCathedralDayPixel.dat");
			loadBitmap("SwampCathedralDayColor.dat", "SwampCathedralDayCycle.dat");
			break;
		case 2:
			loadBytes("DesertHeatWaveDayPixel.dat");
			loadBitmap("DesertHeatWaveDayColor.dat", "DesertHeatWaveDayCycle.dat");
			break;
		case 3:
			loadBytes("MountainFortressDuskPixel.dat");
			loadBitmap("MountainFortressDuskColor.dat", "MountainFortressDuskCycle.dat");
			break;
		case 4:
			loadBytes("HarborTownNightPixel.dat");
			loadBitmap("HarborTownNightColor.dat", "HarborTownNightCycle.dat");
			break;
		case 5:
			loadBytes("HauntedCastleRuinsRainPixel.dat");
			loadBitmap("HauntedCastleRuinsRainColor.dat", "HauntedCastleRuinsRainCycle.dat");
			break;
		default:
			loadBytes("NightPixel.dat");
			loadBitmap("NightColor.dat", "NightCycle.dat");
			break;
		}
	}

	/**
	 * Locks the surface, advances the palette animation by animationTimeStep, renders, and posts
	 * the canvas. Afterwards it reposts itself, also when the canvas is null or drawing throws
	 * inside the try.
	 */
	final void drawFrame() {
		final SurfaceHolder holder = getSurfaceHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			try {
				canvas.drawColor(Color.BLACK);
				paint.setColor(Color.BLACK);
				// The palette's color list is copied to an array each frame and animated for the
				// current time.
				service.bitmap.palette.animate((PixelColor[]) service.bitmap.palette.colorList.toArray(new PixelColor[service.bitmap.palette.colorList.size()]), MagicCastleService.animationTime, service.scale, service.smoothAnimation);
				MagicCastleService.animationTime += MagicCastleService.animationTimeStep;
				// The render may reuse its cached result only if the bitmap is marked ready and
				// neither the scroll offset nor the selected index changed since the last frame.
				// Both values are recorded right after, ready for the next comparison.
				boolean canCache = MagicCastleService.bitmapReady && service.lastOffsetX == service.offsetX && service.lastSelectedIndex == service.selectedIndex;
				Bitmap draw = service.bitmap.render(canCache);
				service.lastOffsetX = service.offsetX;
				service.lastSelectedIndex = service.selectedIndex;
				if(isPreview()) {
					// Preview stretches the whole image to the screen, ignoring aspect ratio and
					// the transform.
					canvas.drawBitmap(draw, new Rect(0, 0, draw.getWidth(), draw.getHeight()), new Rect(0, 0, service.screenWidth, service.screenHeight), paint);
					service.previewFrameCount++;
					// The count goes 1, 2, 3, 4; at 4, updateScene steps the scene and resets the
					// count, so preview changes scene every fourth frame.
					if(service.previewFrameCount == 4) {
						updateScene();
					}
					// updateScene already sets previewFrameCount to 0 in preview; this also keeps it
					// in range.
					if(service.previewFrameCount >= 5) {
						service.previewFrameCount = 0;
					}
				} else {
					// screenAdaptation holds the Screen_Adaptation_Set preference. The timed scene
					// re-check runs only on the other branch.
					if(service.screenAdaptation) {
						canvas.drawBitmap(draw, new Rect(0, 0, draw.getWidth(), draw.getHeight()), new Rect(0, 0, service.screenWidth, service.screenHeight), paint);
					} else {
						canvas.drawBitmap(draw, service.transform, paint);
						long currentTime = System.currentTimeMillis();
						// A start time of 0 means the timer is unset, so the first frame only
						// records the time.
						if(service.sceneCheckStartMs == 0L) {
							service.sceneCheckStartMs = currentTime;
						} else {
							service.sceneCheckElapsedMs = currentTime - service.sceneCheckStartMs;
							// A clock moved backwards gives a negative span; the timer restarts
							// rather than waiting out the gap.
							if(service.sceneCheckElapsedMs < 0L) {
								service.sceneCheckElapsedMs = 0L;
								service.sceneCheckStartMs = currentTime;
							}
							// Once the interval has passed, the scene is re-read and the timer
							// restarts from now, so checks run at most once per interval while
							// frames keep drawing.
							if(service.sceneCheckElapsedMs >= service.sceneCheckIntervalMs) {
								updateScene();
								service.sceneCheckElapsedMs = 0L;
								service.sceneCheckStartMs = currentTime;
							}
						}
					}
				}
			} catch(Exception ignore) {
			} finally {
				if(canvas != null) holder.unlockCanvasAndPost(canvas);
			}
		}
		// Removing before posting keeps at most one pending frame, so a direct call from
		// onVisibilityChanged does not start a second loop.
		handler.removeCallbacks(frameTask);
		handler.postDelayed(frameTask, frameDelay);
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		super.onCreate(surfaceHolder);
		// updateScene reloads only when the scene differs from loadedScene. The unconditional
		// reloadScene below loads the assets even when it did not.
		updateScene();
		service.loadedScene = service.scene;
		updateScale();
		reloadScene();
		if(isPreview()) {
			windowManager = (WindowManager)service.getSystemService(Context.WINDOW_SERVICE);
			adParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
			// Starts fully transparent; the ad callbacks raise alpha to 0.5 once an ad has loaded.
			adParams.alpha = 0f;
			adParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			adParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			adParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			adParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			// Converts 50 density-independent pixels to pixels; for example, density 1.5 gives 75.
			adParams.height = (int)(50f * metrics.density);
			adParams.gravity = android.view.Gravity.TOP;
			adParams.format = PixelFormat.OPAQUE;
			adParams.token = null;
			adParams.x = 0;
			adParams.y = 0;
			adView = new AdView(service, null);
			adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			adView.setBackgroundColor(0xFF000000);
			adView.setPrimaryTextColor(0xFFFFFFFF);
			adView.setSecondaryTextColor(0xFFCCCCCC);
			adView.setKeywords("Android app game wallpaper magic castle");
			adView.setRequestInterval(20);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the frame loop first, so no queued frame runs after teardown.
		handler.removeCallbacks(frameTask);
		if(adView != null) {
			adView.setRequestInterval(0);
			adView.setAdListener(null);
			adView.cleanup();
			// removeView throws if the view was never added, which happens when no ad arrived; the
			// exception is printed and windowManager stays set.
			if(windowManager != null) {
				try {
					windowManager.removeView(adView);
					windowManager = null;
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
			adView = null;
		}
	}

	@Override
	public void onFailedToReceiveAd(AdView arg0) {
	}

	@Override
	public void onFailedToReceiveRefreshedAd(AdView arg0) {
	}

	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
			float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
		// Each offset change rebuilds the matrix from scratch, discarding any scaling that
		// updateScale added.
		service.transform = new Matrix();
		if(isPreview()) {
			// Preview scales each axis separately, so aspect ratio is not kept.
			service.transform.postScale(scaleX, scaleY, 0, 0);
		} else {
			// Scroll distance is the scaled image width minus the screen width, times xOffset,
			// which runs 0 to 1. For example, a 320-wide image at scaleY 4 on a 480 screen at
			// xOffset 0.5 gives (1280 - 480) * 0.5 = 400.
			offsetX = (int)((MyBitmap.width * scaleY - service.screenWidth) * xOffset);
			// An exact float comparison; at scale 1 only the translation is needed.
			if(scaleY == 1) {
				service.transform.postTranslate(-offsetX, 0f);
			} else {
				service.transform.postScale(scaleY, scaleY);
				service.transform.postTranslate(-offsetX, 0f);
			}
		}
	}

	@Override
	public void onReceiveAd(AdView arg0) {
		// Re-adds the window so the new alpha applies. A removeView failure, such as when the view
		// is not yet attached, is ignored, and addView runs in finally either way.
		if(isPreview()) {
			if(adParams != null) {
				adParams.alpha = 0.5f;
			}
			if(windowManager != null && adView != null) {
				try {
					windowManager.removeView(adView);
				} catch(Exception ignore) {
				} finally {
					windowManager.addView(adView, adParams);
				}
			}
		}
	}

	@Override
	public void onReceiveRefreshedAd(AdView arg0) {
		// Same steps as onReceiveAd, run for refreshed ads.
		if(isPreview()) {
			if(adParams != null) {
				adParams.alpha = 0.5f;
			}
			if(windowManager != null && adView != null) {
				try {
					windowManager.removeView(adView);
				} catch(Exception ignore) {
				} finally {
					windowManager.addView(adView, adParams);
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		super.onSurfaceChanged(holder, format, width, height);
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		super.onSurfaceDestroyed(holder);
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);
		// Runs on both show and hide. In preview this steps the scene only when the count is at 4,
		// and otherwise just resets the count.
		updateScene();
		SharedPreferences prefs = service.getSharedPreferences("com.demo.android.magiccastle_preferences", 0);
		// Read here, so a change to the adaptation setting applies the next time the wallpaper
		// becomes visible.
		service.screenAdaptation = prefs.getBoolean("Screen_Adaptation_Set", false);
		if(visible) {
			// Draws at once and starts the loop, since drawFrame reposts itself.
			drawFrame();
			if(isPreview() && windowManager != null && adView != null) {
				adView.setAdListener(this);
				// Requests an ad and re-adds the window, which stays transparent until an ad
				// callback raises its alpha.
				adView.requestFreshAd();
				try {
					windowManager.removeView(adView);
				} catch(Exception ignore) {
				} finally {
					windowManager.addView(adView, adParams);
				}
			}
		} else {
			// Stops the loop so no frames draw while hidden.
			handler.removeCallbacks(frameTask);
			if(isPreview() && windowManager != null && adView != null) {
				try {
					adView.setAdListener(null);
					windowManager.removeView(adView);
				} catch(Exception ignore) {
					ignore.printStackTrace();
				}
			}
		}
	}
}
