/*
 * Builds report URLs from an app id, a unique key, a category code and a parameter map, and passes
 * each URL to a DcSendRetry task on a single-thread executor, so reports are handled one at a time
 * in submission order. init must run before send, because send reads the two static fields that
 * init sets. The two helper methods read device and app fields from MetaInfo's cache, so
 * MetaInfo.init must also have run, or those fields are defaults or null.
 */
package com.belrozo.android;

import com.belrozo.android.utils.DaemonThreadFactory;
import com.belrozo.android.utils.URLBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DcSender {
    /**
     * With a single worker, a slow or retrying send delays every send queued after it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
    static final int maxRetries = 10;
    static final long timeoutMillis = 10000;

    /**
     * Set only by init and read on every send.
     */
    private static String appId;
    private static String uniqueKey;

    public static void init(String appId, String uniqueKey) {
        DcSender.appId = appId;
        DcSender.uniqueKey = uniqueKey;
    }

    /**
     * The fixed parameters go first: _user_id only when privateId is non-null, then _uniq_key and
     * _ac_type, then the caller's map. How values are encoded is up to URLBuilder.
     */
    public static void send(String category, String privateId, Map params) {
        URLBuilder builder = new URLBuilder(appId);

        if(privateId != null) {
            builder.addParam("_user_id", privateId);
        }

        String url = builder.addParam("_uniq_key", uniqueKey)
                .addParam("_ac_type", category)
                .addParams(params)
                .toString();

        // The URL is built on the caller's thread. Only the DcSendRetry work runs on the executor.
        executor.execute(new DcSendRetry(url));
    }

    public static void sendInstallInfo(String category, String advertId) {
        String uniqueId = MetaInfo.getInstallKey();

        // The map holds both gameversion (the numeric code) and gameVersion (the version name).
        // Map keys are case-sensitive, so the two don't collide.
        Map params = new HashMap();
        params.put("category", category);
        params.put("install_key", uniqueId);
        if(advertId != null) {
            params.put("src", advertId);
        }
        params.put("lang", MetaInfo.getLanguage() + "_" + MetaInfo.getCountry());
        params.put("ip", MetaInfo.getIpAddress());
        params.put("mac", MetaInfo.getMacAddress());
        // isRoot runs a shell process on the calling thread each time, so this call blocks until
        // that process ends.
        params.put("equipment", (MetaInfo.isRoot() ? "crack" : "nocrack"));
        params.put("time", MetaInfo.getBeijingTimeStr());
        params.put("time_zone", String.valueOf(MetaInfo.getTimeZone()));
        params.put("location", MetaInfo.getCountry());
        params.put("gameversion", String.valueOf(MetaInfo.getApkVersionCode()));
        params.put("clienttype", MetaInfo.getDeviceModel());
        params.put("clientversion", MetaInfo.getOsVersion());
        params.put("gameVersion", MetaInfo.getApkVersion());

        // Install reports carry no user id, so _user_id is left out of the URL.
        send("11", null, params);
    }

    public static void sendNotiInfo() {
        String uniqueId = MetaInfo.getInstallKey();

        // Has the same fields as sendInstallInfo but with fixed category and sub_category values,
        // and it has no src.
        Map params = new HashMap();
        params.put("category", "noti");
        params.put("sub_category", "noti_enter");
        params.put("install_key", uniqueId);
        params.put("lang", MetaInfo.getLanguage() + "_" + MetaInfo.getCountry());
        params.put("ip", MetaInfo.getIpAddress());
        params.put("mac", MetaInfo.getMacAddress());
        params.put("equipment", (MetaInfo.isRoot() ? "crack" : "nocrack"));
        params.put("time", MetaInfo.getBeijingTimeStr());
        params.put("time_zone", String.valueOf(MetaInfo.getTimeZone()));
        params.put("location", MetaInfo.getCountry());
        params.put("gameversion", String.valueOf(MetaInfo.getApkVersionCode()));
        params.put("clienttype", MetaInfo.getDeviceModel());
        params.put("clientversion", MetaInfo.getOsVersion());
        params.put("gameVersion", MetaInfo.getApkVersion());

        send("101", null, params);
    }
}
