/*
 * File-name filter that accepts only names ending in .stacktrace.
 */
package com.belrozo.android;

import java.io.File;
import java.io.FilenameFilter;

final class StacktraceFilter implements FilenameFilter {

	private CIServiceHelper helper;

	StacktraceFilter(CIServiceHelper helper) {
	}

	@Override
	public final boolean accept(File dir, String filename) {
		return filename.endsWith(".stacktrace");
	}
}
