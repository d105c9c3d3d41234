/*
 * Sets up the process at startup: crash handler, meta info, startup config, ApplicationHelper
 * flags, APK UUID, bundle version and native code, all before super.onCreate. It then tries to
 * load megjb, runs Helper.install, and initializes the Utils pay SDK only when the SIM operator or
 * network type matches. getCurProcessName maps this pid to its process name.
 */
package com.belrobex.leuu.tenxun;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belrozo.android.ApplicationHelper;
import com.belrozo.android.MetaInfo;
import com.secneo.mmb.Helper;
import com.unicom.dcLoader.Utils;

import talravo.smsPack.StartupConfig;

public class MainApplication extends Application {
	static final String LOG_TAG = MainApplication.class.getName();

	@Override
	public void onCreate() {
		ApplicationHelper.initJavaCrashHandler(this);

		MetaInfo.init(this);
		Log.i(LOG_TAG, "MetaInfo init...");

		// StartupConfig must be initialized before its flags are read just below.
		StartupConfig.init(this);
		Log.i(LOG_TAG, "StartupConfig init...");

		ApplicationHelper.isLuaZipMode = StartupConfig.isLuaZipMode();
		ApplicationHelper.isExternalLib = StartupConfig.isExternalLibLoaderEnabled();

		ApplicationHelper.handleApkUUid(this);
		ApplicationHelper.handleBundleVersion(this);

		ApplicationHelper.loadLibrary(this);
		super.onCreate();

		// A missing megjb library is ignored, so startup continues without it.
		try {
			System.loadLibrary("megjb");
		}
		catch (Exception | UnsatisfiedLinkError e)
		{}

		Helper.install(this);
		
		// The SDK is initialized when the operator code is 46001 or the network is UMTS or HSDPA.
		// An empty operator string fails the first test.
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = telManager.getSimOperator();	//获得运营商
		int netType = telManager.getNetworkType();
		//判断联通卡 或 3G网络
		if(simOperator.equals("46001") || netType == TelephonyManager.NETWORK_TYPE_UMTS || netType == TelephonyManager.NETWORK_TYPE_HSDPA )
		{	String currentProcessName = getCurProcessName(this);
				// 获得当前进程名
			if (currentProcessName.equals(getPackageName())){
				}
			Utils.getInstances().initSDK(this, new Utils.UnipayPayResultListener() {	
				@Override
				public void PayResult(String arg0, int arg1, int arg2,
						String arg3) {}
				});
			}
	}
	String getCurProcessName(Context context) {
		
			int pid = android.os.Process.myPid();
			
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			
			for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
					.getRunningAppProcesses()) {
				if (appProcess.pid == pid) {
					return appProcess.processName;
				}
			}
			// An empty string is returned when no running process has this pid.
			return "";
		}

}
