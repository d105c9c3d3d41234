/*
 * Loads startup settings from the StartupConfig.plist asset into static fields and exposes them
 * through static getters. init must run once before the getters are read, because nothing loads
 * the values lazily. Each getter simply returns the value init stored, so callers share one
 * process-wide copy. Before init, or after a failed parse, booleans read false and strings read
 * null.
 */
package talravo.smsPack;

import android.content.Context;
import android.util.Log;

import com.belrozo.android.PlistDictionary;

public class StartupConfig {
    private static boolean LocalDevelopMode;
    private static boolean DisplayFps;
    private static String ResolutionPolicy;
    private static boolean ExternalLibLoaderEnabled;
    private static boolean LogServiceEnabled;
    private static String LogUploadUrl;
    private static boolean CIServiceEnabled;
    private static String CIServiceUrl;
    private static String DcUrl;
    private static String DcUniqueKey;
    private static String StaticSettingsUrl;
    private static boolean LuaDebugEnable;
    private static String LuaDebugIdeIp;
    private static boolean LuaZipMode;

    /**
     * Every field is overwritten on each call, so calling init again rereads the asset and
     * replaces all values.
     */
    public static void init(Context context) {
        try {
            // Keys are read one by one in this order. If a read throws, the fields before it keep
            // their new values and the rest keep whatever they held before.
            PlistDictionary dict = PlistDictionary.mapFromAssetsFile(context, "StartupConfig.plist");
            LocalDevelopMode = dict.getBool("LocalDevelopMode");
            DisplayFps = dict.getBool("DisplayFps");
            ResolutionPolicy = dict.getString("ResolutionPolicy");
            ExternalLibLoaderEnabled = dict.getBool("ExternalLibLoaderEnabled");
            LogServiceEnabled = dict.getBool("LogServiceEnabled");
            LogUploadUrl = dict.getString("LogUploadUrl");
            CIServiceEnabled = dict.getBool("CIServiceEnabled");
            CIServiceUrl = dict.getString("CIServiceUrl");
            DcUrl = dict.getString("DcUrl");
            DcUniqueKey = dict.getString("DcUniqueKey");
            StaticSettingsUrl = dict.getString("StaticSettingsUrl");
            LuaDebugEnable=dict.getBool("LuaDebugEnable");
            LuaDebugIdeIp=dict.getString("LuaDebugIdeIp");
            LuaZipMode=dict.getBool("LuaZipMode");

        } catch (Exception ex) {
            // The failure is logged and not rethrown, so startup goes on with default or partly
            // loaded settings.
            Log.e("StartupConfig", "Unable to parse StartupConfig.plist", ex);
        }
    }

    /**
     * Each getter returns the stored value as is, without checking whether init succeeded.
     */
    public static boolean isLocalDevelopMode() {
        return LocalDevelopMode;
    }

    public static boolean isDisplayFps() {
        return DisplayFps;
    }

    public static String getResolutionPolicy() {
        return ResolutionPolicy;
    }

    public static boolean isExternalLibLoaderEnabled() {
        return ExternalLibLoaderEnabled;
    }

    public static boolean isLogServiceEnabled() {
        return LogServiceEnabled;
    }

    public static String getLogUploadUrl() {
        return LogUploadUrl;
    }

    public static boolean isCIServiceEnabled() {
        return CIServiceEnabled;
    }

    public static String getCIServiceUrl() {
        return CIServiceUrl;
    }

    public static String getDcUrl() {
        return DcUrl;
    }

    public static String getDcUniqueKey() {
        return DcUniqueKey;
    }

    public static String getStaticSettingsUrl() {
        return StaticSettingsUrl;
    }

    /**
     * The Lua debug settings at the end are read last in init, so any earlier parse failure leaves
     * them at false or null.
     */
    public static boolean isLuaDebugEnable(){
        return LuaDebugEnable;
    }
    public static String getLuaDebugIdeIp(){
        return LuaDebugIdeIp;
    }
    public static boolean isLuaZipMode(){
        return  LuaZipMode;
    }
}
