/*
 * Gathers app, locale, hardware, network and telephony details once in init and caches them in
 * static fields that the no-argument getters return. Each getter that takes a Context asks the
 * platform directly, and init calls these in order and stores what they return. Until init runs,
 * the getters return the built-in defaults, null or zero. init also keeps a random per-install key
 * in shared preferences and makes a fresh session UUID on each call.
 */
package com.belrozo.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class MetaInfo {

	private static final String TAG = MetaInfo.class.getName();

	/**
	 * Stored by init for the no-argument getNetworkInfo, which therefore needs init to have run.
	 */
	private static Context context;

	// application
	private static String packageName = "com.belrozo.hellolua";
	private static String filesDir = "";
	private static String crashLogDir = "";
	/**
	 * These defaults hold until init replaces them with the installed package's version name and
	 * code. If that lookup fails, init stores null and 0.
	 */
	private static String apkVersion = "1.5";
	private static int apkVersionCode = 10506;

	/**
	 * True only when init had to create the install key, meaning no key was stored by an earlier
	 * run.
	 */
	private static boolean newInstalled;

	// l10n.
	private static String language = "zh";
	private static String country = "CN";
	/**
	 * Whole hours from UTC, truncated; see init for how the value is derived.
	 */
	private static int timeZone = 8;

	// hardware
	private static String macAddress;
	/**
	 * Returned by getMacAddress(Context) when the Wi-Fi state permission is missing or no address
	 * is reported.
	 */
	private static String defaultMacAddress = "000000000000";
	private static int sdk;
	private static float densityIndependentPixel;
	private static int dotsPerInch;
	private static int resolutionWidth;
	private static int resolutionHeight;
	private static String resolution;
	private static String cpuAbi;
	private static String machineType;
	private static String deviceName;

	private static String osVersion;
	private static String deviceModel;
	private static String deviceSerialNumber;
	private static String sdCardRoot;
	private static String ipAddress;
	private static String uuid;

	private static String installKey;
	private static String sessionUuid;
	/**
	 * Set at the start of init. While this is false, every telephony getter returns an empty
	 * string or 0.
	 */
	private static boolean phoneStatePermitted;
	private static String phoneNum;
	private static String imei;
	private static String simCountry;
	private static String imsi;
	private static String iccid;
	private static String netOperatorName;
	private static String netOperatorNum;
	private static String udid;

	private static int simNetworkType;
	private static int simPhoneType;
	/**
	 * The isRoot result captured by init; isJailbreak returns it without running the shell check
	 * again.
	 */
	private static boolean jailbroken = false;

	public static String getAndroidId(Context context) {
		return Settings.System.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getApkVersion() {
		return apkVersion;
	}

	public static int getApkVersionCode() {
		return apkVersionCode;
	}

	/**
	 * Asks PackageManager for this package's versionCode. Any exception is swallowed and the
	 * method returns 0.
	 */
	public static int getApkVersionCode(Context context) {
		int currentVersionCode = 0;
		try {
			currentVersionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {

		}
		return currentVersionCode;
	}

	/**
	 * The same lookup for versionName, which returns null on failure.
	 */
	public static String getApkVersionName(Context context) {
		String currentVersionName = null;
		try {
			currentVersionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {

		}
		return currentVersionName;
	}

    /**
     * Formats the current time in the fixed GMT+8 zone as yyyyMMddHHmmss, whatever the device's
     * zone is. Calendar.MONTH is zero-based, hence the +1, so a March time prints 03, not 02.
     */
    public static String getBeijingTimeStr() {
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        return String.format("%04d%02d%02d%02d%02d%02d",
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND));
    }

	public static String getCountry() {
		return country;
	}

	public static String getCpuAbi() {
		return cpuAbi;
	}

	public static String getCrashLogDir() {
		return crashLogDir;
	}

	public static float getDensityIndependentPixel() {
		return densityIndependentPixel;
	}

	/**
	 * Reads the live density scale factor, which is 2.0 on an xhdpi screen.
	 */
	public static float getDensityIndependentPixel(Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		return displayMetrics.density;
	}

	public static String getDeviceModel() {
		return deviceModel;
	}

	public static String getDeviceName() {
		return deviceName;
	}

	public static String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	/**
	 * Reads the ro.serialno system property through reflection on the hidden SystemProperties
	 * class. invoke's receiver is ignored because get is static. Any failure, including a missing
	 * class or method, returns an empty string.
	 */
	public static String getDeviceSerialNumber(Context context) {
		String serialNum = "";
		try {
			Class c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			serialNum = (String) (get.invoke(c, "ro.serialno"));
		} catch (Exception ignored) {
		}
		return serialNum;
	}

	public static int getDotsPerInch() {
		return dotsPerInch;
	}

	/**
	 * densityDpi, which is 320 on an xhdpi screen.
	 */
	public static int getDotsPerInch(Context context) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		return displayMetrics.densityDpi;
	}

	/**
	 * Returns null unless storage is in the MEDIA_MOUNTED state, so read-only mounts also give
	 * null.
	 */
	public static String getExternalStorageDirectory() {
		String externalStorageDirectory = null;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File sdCardDir = android.os.Environment
					.getExternalStorageDirectory();
			externalStorageDirectory = sdCardDir.getAbsolutePath();
		}
		return externalStorageDirectory;
	}

	public static String getFilesDir() {
		return filesDir;
	}

	public static String getIccid() {
		return iccid;
	}

	/**
	 * Each telephony getter follows this pattern: it returns an empty string, or 0 for the int
	 * ones, without the phone-state permission, and otherwise returns TelephonyManager's value,
	 * which may itself be null.
	 */
	public static String getIccid(Context context) {
		String iccid = "";
		if (phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			iccid = telephonyManager.getSimSerialNumber();
		}
		return iccid;
	}

	public static String getImei() {
		return imei;
	}

	public static String getImei(Context context) {
		String imei = "";
		if (phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
		}
		return imei;
	}

	public static String getImsi() {
		return imsi;
	}

	public static String getImsi(Context context) {
		String imsi = "";
		if (phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyManager.getSubscriberId();
		}
		return imsi;
	}

	public static String getInstallKey() {
		return installKey;
	}

	public static String getIpAddress() {
		return ipAddress;
	}

	public static String getLanguage() {
		return language;
	}

	/**
	 * Walks every interface and each of its addresses and returns the first non-loopback address
	 * whose text is IPv4, skipping IPv6. On a device with several networks, the interface order
	 * decides which address wins. Returns null when none matches or when enumeration throws;
	 * SocketException is an IOException, so it is caught here.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddress = intf
						.getInetAddresses(); enumIpAddress.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddress.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (InetAddressUtils.isIPv4Address(inetAddress
								.getHostAddress())) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (IOException ex) {
		}
		return null;
	}

	public static String getMacAddress() {
		return macAddress;
	}

	/**
	 * Checks ACCESS_WIFI_STATE itself instead of using phoneStatePermitted. It strips colons and
	 * upper-cases the result, so aa:bb:cc:dd:ee:ff becomes AABBCCDDEEFF.
	 */
	public static String getMacAddress(Context context) {
		String macAddress = defaultMacAddress;
		PackageManager pm = context.getPackageManager();
		boolean permit = (pm.checkPermission(
				Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
		if (permit) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
				macAddress = wifiInfo.getMacAddress().replaceAll(":", "")
						.toUpperCase(Locale.getDefault());
			}
		}
		return macAddress;
	}

	public static String getMachineType() {
		return machineType;
	}

	public static String getNetOperatorName() {
		return netOperatorName;
	}

	public static String getNetOperatorName(Context context) {
		String netOperatorName = "";
		if (phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			netOperatorName = telephonyManager.getNetworkOperatorName();
		}
		return netOperatorName;
	}

	public static String getNetOperatorNum() {
		return netOperatorNum;
	}

	public static String getNetOperatorNum(Context context) {
		String netOperatorNum = "";
		if (phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			netOperatorNum = telephonyManager.getNetworkOperator();
		}
		return netOperatorNum;
	}

	public static int getNetworkInfo() {
		return getNetworkInfo(context);
	}

	/**
	 * Returns -1 when there is no active network or it is not connected; otherwise returns
	 * ConnectivityManager's type constant, such as TYPE_MOBILE 0 or TYPE_WIFI 1.
	 */
	public static int getNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetInfo == null || !activeNetInfo.isConnected()) ? -1
				: activeNetInfo.getType();
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getPhoneNum() {
		return phoneNum;
	}

	public static String getPhoneNum(Context context) {
		String phoneNum = "";
		if (phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNum = telephonyManager.getLine1Number();
		}
		return phoneNum;
	}

	public static String getResolution() {
		return resolution;
	}

	public static int getResolutionHeight() {
		return resolutionHeight;
	}

	public static int getResolutionWidth() {
		return resolutionWidth;
	}

	public static String getSdCardRoot() {
		return sdCardRoot;
	}

	public static int getSdk() {
		return sdk;
	}

	public static String getSessionUuid() {
		return sessionUuid;
	}

	public static String getSimCountry() {
		return simCountry;
	}

	public static String getSimCountry(Context context) {
		String simCountry = "";
		if (phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			simCountry = telephonyManager.getNetworkCountryIso();
		}
		return simCountry;
	}

	public static int getSimNetworkType() {
		return simNetworkType;
	}

	/**
	 * 0 without the permission; 0 is also TelephonyManager's NETWORK_TYPE_UNKNOWN, so the two
	 * cases look the same.
	 */
	public static int getSimNetworkType(Context context) {
		int simNetworkType = 0;
		if (phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			simNetworkType = telephonyManager.getNetworkType();
		}
		return simNetworkType;
	}

	public static int getSimPhoneType() {
		return simPhoneType;
	}

	/**
	 * 0 without the permission, which equals PHONE_TYPE_NONE.
	 */
	public static int getSimPhoneType(Context context) {
		int phoneType = 0;
		if (phoneStatePermitted) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneType = telephonyManager.getPhoneType();
		}
		return phoneType;
	}

	public static int getTimeZone() {
		return timeZone;
	}

	/**
	 * Ignores the context and reads the cached serial number, IMEI and model, so init must store
	 * those first. A serial or IMEI that is null, empty, "0" or "unknown" in any case counts as
	 * absent, and so does an all-zero IMEI. The model prefixes the serial, or prefixes the IMEI
	 * when no serial is usable: model X, serial ABC and IMEI 123 give "X.ABC123", and with no
	 * serial they give "X.123".
	 */
	public static String getUUID(Context context) {
		String serialNum = deviceSerialNumber;
		if (serialNum == null || "".equals(serialNum) || "0".equals(serialNum)
				|| "unknown".equals(serialNum.toLowerCase(Locale.getDefault()))) {
			serialNum = "";
		} else {
			if (deviceModel != null) {
				serialNum = deviceModel + "." + serialNum;
			}
		}
		String id = imei;
		if (id == null || "".equals(id) || "0".equals(id)
				|| "000000000000000".equals(id)
				|| "unknown".equals(id.toLowerCase(Locale.getDefault()))) {
			id = "";
		} else {
			if ("".equals(serialNum) && deviceModel != null) {
				id = deviceModel + "." + id;
			}
		}

		String uuid;
		id = serialNum + id;
		// With no usable identity, the constant default string is returned.
		if ("".equals(id)) {
			uuid = "00000000-0000-0000-0000-000000000000";
		} else {
			uuid = "00000000-0000-0000-0000-000000000000";
			try {
				// The identity text is MD5-hashed, then nameUUIDFromBytes hashes those bytes again
				// into a name-based UUID, which is upper-cased. Any exception keeps the constant
				// default.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(id.getBytes("UTF-8"));
				byte bytes[] = md.digest();
				uuid = UUID.nameUUIDFromBytes(bytes).toString().toUpperCase();
			} catch (Exception ignored) {
			}
		}
		return uuid;
	}

	public static String getUdid() {
		return udid;
	}

	public static String getUuid() {
		return uuid;
	}

	/**
	 * Must run before the no-argument getters and before DcSender builds its reports. Order
	 * matters: phoneStatePermitted is set before the telephony getters, packageName before the
	 * preferences name, and serial, IMEI and model before getUUID.
	 */
	public static void init(Context context) {
		MetaInfo.context = context;

		// application
		PackageManager pm = context.getPackageManager();
		MetaInfo.phoneStatePermitted = (pm.checkPermission(
				Manifest.permission.READ_PHONE_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
		MetaInfo.packageName = context.getPackageName();
		MetaInfo.apkVersion = getApkVersionName(context);
		MetaInfo.apkVersionCode = getApkVersionCode(context);
		MetaInfo.macAddress = getMacAddress(context);
		MetaInfo.language = Locale.getDefault().getLanguage();
		MetaInfo.country = Locale.getDefault().getCountry();
		// getRawOffset ignores daylight saving, and integer division truncates toward zero, so
		// UTC+5:30 (19800000 ms) gives 5 and UTC-3:30 gives -3.
		MetaInfo.timeZone = TimeZone.getDefault().getRawOffset() / 3600000;
		// getFilesDir can return null. The NullPointerException is then logged and both directory
		// fields keep their earlier values.
		try {
			MetaInfo.filesDir = context.getFilesDir().getAbsolutePath();
			// For example, files dir /data/data/pkg/files with version 1.5 gives
			// /data/data/pkg/files/crashlog-1.5.
			MetaInfo.crashLogDir = MetaInfo.filesDir + "/crashlog-"
					+ MetaInfo.apkVersion;
		} catch (NullPointerException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		// hardware
		MetaInfo.jailbroken = isRoot();
		MetaInfo.deviceModel = Build.MODEL;
		MetaInfo.osVersion = Build.VERSION.RELEASE;
		MetaInfo.sdk = Build.VERSION.SDK_INT;
		MetaInfo.machineType = Build.MODEL;
		MetaInfo.deviceName = Build.DEVICE;

		// The address is taken once here, so later network changes don't show in getIpAddress.
		MetaInfo.ipAddress = getLocalIpAddress();
		MetaInfo.phoneNum = getPhoneNum(context);
		MetaInfo.imei = getImei(context);
		MetaInfo.simCountry = getSimCountry(context);
		MetaInfo.netOperatorName = getNetOperatorName(context);
		MetaInfo.netOperatorNum = getNetOperatorNum(context);
		MetaInfo.iccid = getIccid(context);
		MetaInfo.imsi = getImsi(context);
		MetaInfo.sdCardRoot = getExternalStorageDirectory();
		MetaInfo.densityIndependentPixel = getDensityIndependentPixel(context);
		MetaInfo.dotsPerInch = getDotsPerInch(context);
		MetaInfo.deviceSerialNumber = getDeviceSerialNumber(context);
		MetaInfo.udid = getAndroidId(context);
		MetaInfo.simNetworkType = getSimNetworkType(context);
		MetaInfo.simPhoneType = getSimPhoneType(context);

		MetaInfo.cpuAbi = Build.CPU_ABI;

		MetaInfo.uuid = getUUID(context);

		// Stores the longer side as the width so the values don't depend on orientation: a
		// 1080x1920 portrait screen is recorded as width 1920, height 1080 and resolution
		// "1920x1080".
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		MetaInfo.resolutionHeight = displayMetrics.heightPixels;
		MetaInfo.resolutionWidth = displayMetrics.widthPixels;
		if (MetaInfo.resolutionHeight > MetaInfo.resolutionWidth) {
			int tmp = MetaInfo.resolutionHeight;
			MetaInfo.resolutionHeight = MetaInfo.resolutionWidth;
			MetaInfo.resolutionWidth = tmp;
		}
		MetaInfo.resolution = MetaInfo.resolutionWidth + "x"
				+ MetaInfo.resolutionHeight;

		// session
		MetaInfo.sessionUuid = UUID.randomUUID().toString();

		// The install key survives restarts in private preferences named "<package>.InstallInfo".
		// commit() writes synchronously, so the key is on disk before init returns. Clearing app
		// data creates a new key and marks that run as new.
		SharedPreferences preferences = context.getSharedPreferences(
				packageName + ".InstallInfo", Context.MODE_PRIVATE);
		installKey = preferences.getString("InstallKey", null);
		if (installKey == null) {
			installKey = UUID.randomUUID().toString();
			preferences.edit().putString("InstallKey", installKey).commit();
			newInstalled = true;
		} else {
			newInstalled = false;
		}
	}

	/**
	 * Sets only the locale and time-zone fields, for callers that need them before the full init;
	 * init repeats the same three assignments.
	 */
	public static void initLanguageFirst() {
		MetaInfo.language = Locale.getDefault().getLanguage();
		MetaInfo.country = Locale.getDefault().getCountry();
		MetaInfo.timeZone = TimeZone.getDefault().getRawOffset() / 3600000;
	}

	/**
	 * Returns false before init, and also when the ABI is anything other than exactly armeabi-v7a.
	 */
	public static boolean isCpuArmv7a() {
		return cpuAbi == null ? false : cpuAbi.equals("armeabi-v7a");
	}

	public static boolean isJailbreak() {
		return jailbroken;
	}

	public static boolean isNewInstalled() {
		return newInstalled;
	}

	/**
	 * Returns true only when an su binary exists and its ls listing shows the setuid bit. It
	 * starts a child process on the calling thread and blocks until that process's output ends.
	 * Any exception leaves the result false.
	 */
	public static boolean isRoot() {
		InputStream in = null;
		BufferedReader reader = null;
		// The %s receives a path without its leading slash, so system/xbin gives ls -l
		// /system/xbin/su.
		String cmd = "ls -l /%s/su";
		String path = cmd;
		boolean suFound = true;
		boolean isRooted = false;
		// Checks the three paths in order and runs "ls -l" on the first su found.
		if ((new File("/system/bin/su")).exists()) {
			path = "system/bin";
			cmd = String.format(cmd, path);
		} else if ((new File("/system/xbin/su")).exists()) {
			path = "system/xbin";
			cmd = String.format(cmd, path);
		} else if ((new File("/data/bin/su")).exists()) {
			path = "data/bin";
			cmd = String.format(cmd, path);
		} else {
			suFound = false;
		}
		if (suFound) {
			Runtime runtime = Runtime.getRuntime();
			Process exec = null;
			try {
				exec = runtime.exec(cmd);
				in = exec.getInputStream();
				InputStreamReader re = new InputStreamReader(in);
				reader = new BufferedReader(re);
				String line = null;
				// A line counts when it is longer than four characters and has an 's' among its
				// first four, where ls shows a setuid owner bit, as in -rwsr-xr-x.
				while ((line = reader.readLine()) != null) {
					if (line.length() > 4
							&& line.substring(0, 4).contains("s")) {
						isRooted = true;
					}
				}
			} catch (Exception e) {
			} finally {
				// Closes the streams and destroys the process whatever happened, ignoring errors
				// during cleanup.
				try {
					if (in != null) {
						in.close();
					}
					if (reader != null) {
						reader.close();
					}
					if (exec != null) {
						exec.destroy();
					}
				} catch (Exception ignored) {
				}
			}
		}
		return isRooted;
	}
}
