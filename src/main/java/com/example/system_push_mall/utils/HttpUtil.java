package com.example.system_push_mall.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests to the app's server: the push id reports and the audio list.
 */
public class HttpUtil {
    /**
     * The token kept by saveConfig, sent as the Authorization header when set.
     */
    public static String authorization;
    /**
     * The audio list's URL, set by saveConfig.
     */
    public static String getAudioListUrl;

    /**
     * Answers the response body; a failed request or a status other than 2xx throws.
     */
    public static String doGet(String url) throws IOException {
        // Callers append values as they are (vivo's rom name "Funtouch OS" has a space), and
        // Android's HttpURLConnection escapes those spaces; here it is done before connecting.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        // A request that hangs fails after 10 s to connect, or after 10 s with no data while
        // reading.
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // An empty token sends no Authorization header, the same as no token.
            if (authorization != null && !authorization.equals("")) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // The status is read first, so any answer outside 200 to 299 throws with the URL and
            // code in its message.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("GET " + url + " answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on every path, so the connection is released after a bad status or a failed
            // read too.
            connection.disconnect();
        }
    }

    /**
     * Fetches the audio list, a JSON array of {pushContent, audioRoute}; "" when it can't.
     */
    public static String getAudioListUrl() {
        try {
            // Before saveConfig sets the URL it is null, so the replace in doGet throws; that is
            // caught below and answers "" as well.
            return doGet(getAudioListUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
