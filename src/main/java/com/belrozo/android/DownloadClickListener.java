/*
 * Handles the Yes button of the update dialog by asking the dialog's helper to open the download
 * for the stored version.
 */
package com.belrozo.android;

import android.content.DialogInterface;

final class DownloadClickListener implements DialogInterface.OnClickListener {

    private UpdateDialogRunnable dialogRunnable;
    private final String version;

    DownloadClickListener(UpdateDialogRunnable dialogRunnable, String version) {
        this.dialogRunnable = dialogRunnable;
        this.version = version;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialogRunnable.helper.openIntentToDownload(version);

    }
}
