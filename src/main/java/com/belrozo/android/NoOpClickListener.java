/*
 * Dialog button listener whose onClick does nothing.
 */
package com.belrozo.android;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
