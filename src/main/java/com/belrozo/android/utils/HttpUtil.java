/*
 * Provides blocking and asynchronous HTTP helpers around one lazily built, pooled HttpClient that
 * every request here shares. get, both post overloads and downloadInternal run on the caller's
 * thread and rethrow any failure unchanged through sneakyThrow. asyncGet and asyncPost queue an
 * AsyncGetTask or AsyncPostTask on a cached thread pool and report through an HttpCallback. Proxy
 * settings are kept in the http.proxyHost and http.proxyPort system properties. getHttpClient
 * reads them only when it first builds the client, so a later setProxy call does not reach an
 * existing client.
 */
package com.belrozo.android.utils;

import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class HttpUtil {
    /**
     * In a cached pool, idle threads are reused and new ones are created on demand, with no upper
     * limit on their number.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The field is volatile so that the double-checked lazy setup in getHttpClient publishes a
     * fully built client to other threads.
     */
    private static volatile HttpClient sharedClient;

    private static final String PROXY_HOST_KEY = "http.proxyHost";
    private static final String PROXY_PORT_KEY = "http.proxyPort";

    /**
     * Returns at once; the callback runs later, through the runOnGLThread post made by the task.
     */
    public static void asyncGet(HttpCallback callback, String url) {
        executor.execute(new AsyncGetTask(url, callback));
    }

    public static void asyncPost(HttpCallback callback, String url, NameValuePair... params) {
        executor.execute(new AsyncPostTask(url, params, callback));
    }

    public static long download(String url, String path) {
        return downloadInternal(url, path, false, null);
    }

    public static long download(String url, String path, boolean enableGzip) {
        return downloadInternal(url, path, enableGzip, null);
    }

    public static long downloadWithCallback(String url, String path, HttpCallback callback) {
        return downloadInternal(url, path, false, callback);
    }

    /**
     * Sends a GET and rejects any non-2xx status after consuming the body, so the pooled
     * connection is released. It then opens path and copies the body through a 4 KB buffer,
     * gunzipping only when gzip was requested and the response declares Content-Encoding gzip. The
     * callback, if any, runs on the calling thread. The return value is the entity's declared
     * length: negative when the server gives none, and the compressed size for a gzip response.
     */
    public static long downloadInternal(String url, String path, boolean enableGzip,
            HttpCallback callback) {
        FileOutputStream output = null;
        InputStream input = null;
        try {
            HttpClient client = getHttpClient();
            HttpGet get = new HttpGet(url);
            if (enableGzip) {
                get.addHeader("Accept-Encoding", "gzip");
            }
            HttpResponse response = client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode >= 300) {
                EntityUtils.consume(response.getEntity());
                throw new IOException("Response status is " + statusCode + ", not correct");
            }
            // The file is opened only after the status check, so a rejected response neither
            // creates nor truncates the file at path.
            output = new FileOutputStream(path);
            HttpEntity entity = response.getEntity();
            boolean gzip = false;
            if (enableGzip) {
                Header encodingHeader = response.getFirstHeader("Content-Encoding");
                gzip = encodingHeader != null && encodingHeader.getValue().equalsIgnoreCase("gzip");
            }
            if (gzip) {
                input = entity.getContent();
                GZIPInputStream gzipInput = new GZIPInputStream(input);
                byte[] buffer = new byte[4096];
                int readed = 0;
                while ((readed = gzipInput.read(buffer)) > 0) {
                    output.write(buffer, 0, readed);
                }
                gzipInput.close();
                input.close();
            } else {
                input = entity.getContent();
                byte[] buffer = new byte[4096];
                int readed = 0;
                while ((readed = input.read(buffer)) != -1) {
                    output.write(buffer, 0, readed);
                }
                input.close();
            }
            output.close();
            if (callback != null) {
                callback.onSuccess();
                callback.onComplete();
            }
            return response.getEntity().getContentLength();
        } catch (Throwable t) {
            if (callback != null) {
                callback.onFailure();
                callback.onComplete();
            }
            throw sneakyThrow(t);
        } finally {
            // Quiet closes cover a failure partway through the copy; closeQuietly also swallows
            // any exception from closing a stream a second time.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Returns the body decoded as UTF-8 for 200–299 and "" for 204. Any other status consumes the
     * body and throws IOException; for example, 404 gives "response code is 404".
     */
    public static String get(String url) throws IOException {
        try {
            HttpClient client = getHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            String content = "";
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 204) {
                // no content
            } else if (statusCode >= 200 && statusCode < 300) {
                content = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                EntityUtils.consume(response.getEntity());
                throw new IOException("response code is " + statusCode);
            }
            return content;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The unsynchronized read serves the common case. The second check inside the lock stops two
     * threads that both saw null from building two clients.
     */
    static HttpClient getHttpClient() {
        if (sharedClient == null) {
            synchronized (HttpUtil.class) {
                if (sharedClient == null) {
                    HttpParams params = new BasicHttpParams();
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, "UTF-8");
                    // Connect timeout is 30 s and socket read timeout is 60 s, both given in
                    // milliseconds.
                    HttpConnectionParams.setConnectionTimeout(params, 30000);
                    HttpConnectionParams.setSoTimeout(params, 60000);
                    HttpHost proxy = getProxy();
                    if (proxy != null) {
                        params.setParameter("http.route.default-proxy", proxy);
                    }
                    PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
                    // Allows up to 100 pooled connections in total and 20 to any one route.
                    cm.setMaxTotal(100);
                    cm.setDefaultMaxPerRoute(20);
                    sharedClient = new DefaultHttpClient(cm, params);
                }
            }

        }
        return sharedClient;
    }

    private static HttpHost getProxy() {
        String host = HttpUtil.getProxyHost();
        int port = HttpUtil.getProxyPort();
        // A proxy is used only when a non-empty host and a non-zero port are both set.
        if (host.length() > 0 && port != 0) {
            return new HttpHost(host, port);
        } else {
            return null;
        }
    }

    private static String getProxyHost() {
        String host = System.getProperty(PROXY_HOST_KEY);
        if (host == null) {
            return "";
        } else {
            return host;
        }
    }

    private static int getProxyPort() {
        String portStr = System.getProperty(PROXY_PORT_KEY);
        int port = 0;
        if (portStr != null && portStr.length() > 0) {
            // A non-numeric value makes parseInt throw NumberFormatException, which propagates out
            // of getHttpClient.
            port = Integer.parseInt(portStr);
        }
        return port;
    }

    /**
     * Sends data as the raw request body; the status handling is the same as in get.
     */
    public static String post(String url, byte[] data) {
        try {
            HttpClient client = getHttpClient();
            // Setting this on the shared client's own params keeps it in effect for every later
            // request through that client.
            client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
            HttpPost post = new HttpPost(url);
            ByteArrayEntity entity = new ByteArrayEntity(data);
            post.setEntity(entity);
            HttpResponse response = client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            String content = "";
            if (statusCode == 204) {
                // no content
            } else if (statusCode >= 200 && statusCode < 300) {
                content = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                EntityUtils.consume(response.getEntity());
                throw new IOException("response code is " + statusCode);
            }
            return content;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends params as a UTF-8 URL-encoded form; for example, (q, "a b") and (n, "1") become
     * q=a+b&n=1. Statuses are handled as in get.
     */
    public static String post(String uri, NameValuePair... params) {
        try {
            HttpClient client = getHttpClient();
            client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
            HttpPost post = new HttpPost(uri);
            // encode using utf-8 charset
            UrlEncodedFormEntity entity =
                    new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8");
            post.setEntity(entity);
            HttpResponse response = client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            String content = "";
            if (statusCode == 204) {
                // no content
            } else if (statusCode >= 200 && statusCode < 300) {
                content = EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                EntityUtils.consume(response.getEntity());
                throw new IOException("response code is " + statusCode);
            }
            return content;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * "proxy:8080" sets host proxy and port 8080, and any further colon-separated parts are
     * ignored. null, a value without a colon or a blank host clears both properties. A non-numeric
     * port throws NumberFormatException. The resulting properties are logged in every case.
     */
    public static void setProxy(String authority) {
        String[] arr = authority != null ? authority.split(":") : null;
        if (arr == null || arr.length < 2 || arr[0].trim().length() == 0) {
            System.clearProperty(PROXY_HOST_KEY);
            System.clearProperty(PROXY_PORT_KEY);
        } else {
            setProxy(arr[0], Integer.parseInt(arr[1]));
        }
        Log.d("HttpUtil",
                "Java proxy set to " + System.getProperty(PROXY_HOST_KEY) + ":"
                        + System.getProperty(PROXY_PORT_KEY));
    }

    /**
     * Only the system properties change; a client that getHttpClient has already built keeps the
     * proxy it was built with.
     */
    public static void setProxy(String host, int port) {
        System.setProperty(PROXY_HOST_KEY, host);
        System.setProperty(PROXY_PORT_KEY, String.valueOf(port));
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the erased cast checks nothing,
        // so the original throwable propagates unchanged. Callers write throw sneakyThrow(t) only
        // so the compiler sees the method end there.
        throw (T) thrown;
    }

}
