/*
 * Wraps a task so that running it hands the task to BaseActivity.onGLThreadSchedule instead of
 * running it directly.
 */
package com.belrozo.android;

final class GLThreadRunnable implements Runnable {

    private BaseActivity activity;
    private final Runnable runnable;

    GLThreadRunnable(BaseActivity activity, Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        BaseActivity.onGLThreadSchedule(runnable);

    }

}
