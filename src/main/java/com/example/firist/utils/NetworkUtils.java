/*
 * Blocking HTTP helpers. fetchHtml and fetchJson differ only in the Accept header they pass to one
 * shared GET, which returns the body as UTF-8 text or null, so callers check for null instead of
 * catching. isNetworkAvailable asks the connectivity service for a connected network, and
 * completeUrl makes links absolute against a page URL.
 */
package com.example.firist.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Network helpers for the scrapers: connectivity, HTTP GETs that return the body, URL completion.
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 14; Mobile) "
            + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Used for both the connect and the read timeout; each read may wait this long, so a whole
     * call can take longer than 15 s.
     */
    private static final int TIMEOUT_MS = 15000;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service and no active network both give false.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static String fetchHtml(String url, String referer) {
        return get(url, referer, "text/html,application/xhtml+xml,*/*");
    }

    public static String fetchJson(String url, String referer) {
        return get(url, referer, "application/json,text/javascript,*/*");
    }

    /**
     * GET with that Referer and a browser User-Agent, following redirects. The body, or null on
     * any failure or a non-2xx status.
     */
    private static String get(String url, String referer, String accept) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept", accept);
            if (referer != null) {
                conn.setRequestProperty("Referer", referer);
            }
            // This call performs the request; any code outside 200 to 299, such as 404 or an
            // unfollowed 3xx, gives null.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.e(TAG, "HTTP " + code + " for " + url);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Every exception, from a malformed URL to a timeout, ends here as null.
            Log.e(TAG, "Fetch failed for " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The absolute URL for a relative href, resolved against baseUrl; an absolute href as it is.
     */
    public static String completeUrl(String href, String baseUrl) {
        try {
            // Against a base path /list/a.html, "video/1.html" becomes /list/video/1.html and
            // "/video/1.html" becomes /video/1.html on the same host; if either fails to parse,
            // href comes back unchanged.
            return new URL(new URL(baseUrl), href).toString();
        } catch (Exception e) {
            return href;
        }
    }
}
