package com.belrozo.android.utils;

/**
 * Declares one method, onDone, which takes no arguments and returns nothing.
 */
public interface SimpleCallback {
    void onDone();
}
