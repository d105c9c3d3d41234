/*
 * Shows an alert offering to download a newly built version. Yes goes to DownloadClickListener,
 * and No has no listener, so it only closes the dialog. Run it on the UI thread, because it shows
 * a dialog.
 */
package com.belrozo.android;

import android.app.AlertDialog;

final class UpdateDialogRunnable implements Runnable {

	/**
	 * Package-visible so DownloadClickListener can reach openIntentToDownload through it.
	 */
	CIServiceHelper helper;
	private final String version;

	UpdateDialogRunnable(CIServiceHelper helper, String version) {
		this.version = version;
		this.helper = helper;
	}

	@Override
	public final void run() {
		new AlertDialog.Builder(helper.context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("New version arrival")
		.setMessage("New version '" + version + "' has been built, do you want to download it?")
		.setPositiveButton("Yes", new DownloadClickListener(this, version))
		.setNegativeButton("No", null).show();
	}

}
