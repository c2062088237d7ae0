/*
 * Sends form-encoded POST requests and returns the reply parsed as JSON, with an optional host
 * override. httpRequest builds the body from the map, resolves the address through serverUrl,
 * writes the fixed-length body, then hands the response stream to readBody, which drains and
 * closes it. Every failure ends in a null return: network errors, error statuses (getInputStream
 * throws on them) and replies that are not JSON objects. Callers therefore only need to test for
 * null.
 */
package kr.solderia.app.tool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts form data to the server and reads the JSON reply. Call it off the main thread.
 */
public class App2Http {

    /**
     * When the system property solderia.server is set (e.g. "http://127.0.0.1:8123"), the URL's
     * scheme://host[:port] is replaced by it and the path and query are kept. Unset, the URL stands.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("solderia.server");
        // start marks the scheme separator; a URL without "://" is returned unchanged even when
        // the property is set.
        int start = url.indexOf("://");
        if (server == null || server.length() == 0 || start < 0) return url;
        // The trailing slash is dropped because the kept remainder already begins with '/', '?' or
        // '#', so the join gives no double slash.
        if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
        int end = start + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        return server + url.substring(end);
    }

    /**
     * Collects the whole stream before decoding it as UTF-8, so a multibyte character split across
     * two 4 KB reads stays intact; the stream is closed even when reading fails.
     */
    static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * POSTs params as application/x-www-form-urlencoded UTF-8. Returns the reply as a JSONObject,
     * or null when there is no reply or it is not JSON.
     */
    public static JSONObject httpRequest(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            // Pairs are joined with '&' in the map's iteration order, and a null value is sent as
            // an empty value.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            byte[] data = body.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length streaming sends a Content-Length of exactly data.length, so the full
            // body must be written before the reply is read.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();

            // JSONObject throws on an empty reply or one that is not an object, and the catch
            // turns that into null.
            return new JSONObject(readBody(conn.getInputStream()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including after a failure, so the connection is always released.
            if (conn != null) conn.disconnect();
        }
    }
}
