// Stand-in for the app protection helper (a packer's runtime, not rebuilt): installs nothing.
package com.secneo.mmb;

import android.app.Application;

public class Helper {
	public static void install(Application application) {
	}
}
