/*
 * Static helpers: fetch a URL body as text, name files by an md5 hex digest, and check for an
 * active network.
 */
package uk.co.telletor.EHReader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * GETs the url and returns the body as UTF-8 text. A failed request throws.
     */
    public static String getUrlContentsAsString(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // The whole body is buffered in memory 4096 bytes at a time and decoded as UTF-8,
            // whatever charset the server declares.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int nRead;
            while ((nRead = in.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return buffer.toString("UTF-8");
        } finally {
            // Runs on success and on any exception, so the connection is released either way.
            conn.disconnect();
        }
    }

    /**
     * Lower-case hex md5 of the text; downloaded files are named by it.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each signed byte as two unsigned hex digits: -1 gives ff and 10
                // gives 0a, so a 16-byte digest yields 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Both cases are wrapped unchecked, since MD5 and UTF-8 are required on every Java
            // platform.
            throw new IllegalStateException(e);
        }
    }

    public static boolean deviceConnectedToInternet(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null active network counts as offline, as does one that exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
