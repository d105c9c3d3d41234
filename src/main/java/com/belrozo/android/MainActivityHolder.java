/*
 * Holds one process-wide BaseActivity reference in a public static field.
 */
package com.belrozo.android;

public class MainActivityHolder {
    public static BaseActivity ACTIVITY;

    public static void setActivity(BaseActivity activity) {
        ACTIVITY = activity;
    }
}
