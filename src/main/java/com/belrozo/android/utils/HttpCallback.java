/*
 * Outcome hooks: the callers here report onSuccess or onFailure, and then call onComplete.
 */
package com.belrozo.android.utils;

public interface HttpCallback {

    void onSuccess();

    void onFailure();

    void onComplete();
}
