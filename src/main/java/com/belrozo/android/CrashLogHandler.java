/*
 * Handles an uncaught exception by writing the crashing thread's name and stack trace to logcat
 * and to a crash file in the app's private errorlogs directory, then calling
 * ApplicationHelper.exit.
 */
package com.belrozo.android;

import android.content.Context;
import android.util.Log;

import com.belrozo.android.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

final class CrashLogHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;

	CrashLogHandler(Context context) {
		this.context = context;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		String logDirPath = "/data/data/" + context.getPackageName()
				+ "/errorlogs";
		File logDir = new File(logDirPath);
		// The mkdirs result is ignored, so if the directory cannot be made, the write below fails
		// and that failure is only logged.
		logDir.mkdirs();

		StringWriter sWriter = new StringWriter();
		sWriter.write(thread.getName() + " crashed\n");
		PrintWriter pWriter = new PrintWriter(sWriter);
		ex.printStackTrace(pWriter);

		String logText = sWriter.toString();

		Log.e(ApplicationHelper.TAG, logText);

		// Names use epoch seconds, as in ANDROID_JAVA_<seconds>.crash, so two crashes in the same
		// second target the same file.
		long now = System.currentTimeMillis() / 1000;
		File logFile = new File(logDir, "ANDROID_JAVA_" + now + ".crash");

		try {
			FileHelper.writeStringAtomically(logFile, logText);
		} catch (IOException e) {
			Log.e(ApplicationHelper.TAG, "write crash file error", e);
		}

		ApplicationHelper.exit();
	}
}
