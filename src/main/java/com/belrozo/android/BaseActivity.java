/*
 * Registers the activity with MainActivityHolder when it is created, and wraps every runnable sent
 * to the GL thread in a GLThreadRunnable built with this activity.
 */
package com.belrozo.android;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseActivity extends Cocos2dxActivity {
    static native void onGLThreadSchedule(Runnable runnable);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivityHolder.setActivity(this);
    }

    @Override
    public void runOnGLThread(Runnable r) {
        super.runOnGLThread(new GLThreadRunnable(this, r));
    }
}
