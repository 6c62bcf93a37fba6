/*
 * Runnable that draws one wallpaper frame each time the engine's handler runs it.
 */
package com.demo.android.magiccastle;

class FrameRunnable implements Runnable {
	
	final MagicCastleEngine engine;
	
	FrameRunnable(MagicCastleEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public void run() {
		engine.drawFrame();
	}
}
