// Stand-in for the game engine's activity (the engine is not rebuilt): a plain Activity whose
// GL thread is the caller's own thread.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
