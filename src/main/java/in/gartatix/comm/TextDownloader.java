/*
 * Fetches a URL with a GET request and returns the response body decoded as UTF-8. Any failure,
 * including a malformed URL, a failed connect or a status other than 200, returns an empty string,
 * so callers cannot tell an error from an empty body.
 */
package in.gartatix.comm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class TextDownloader {

   public static String downloadText(String theURL) {
       URL url = null;
       try {
           url = new URL(theURL);
       } catch (MalformedURLException e) {
           return "";
       }

       HttpURLConnection connection;
       try {
           connection = (HttpURLConnection) url.openConnection();
       } catch (Exception e) {
           return "";
       }

       try {
           // The read timeout is 10 seconds and the connect timeout is 15 seconds.
           connection.setReadTimeout(10000 /* milliseconds */ );
           connection.setConnectTimeout(15000 /* milliseconds */ );
           connection.setRequestProperty("User-Agent", "EXAMPLE KEERTAN PLAYER / 1.0 Keertan Player");
           connection.setRequestMethod("GET");
           connection.connect();
       } catch (Exception e) {
           connection.disconnect();
           return "";
       }

       try {
           // Only 200 counts as success; every other status returns an empty string.
           if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
               connection.disconnect();
               return "";
           }
       } catch (Exception e) {
           connection.disconnect();
           return "";
       }

       try (InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
           byte[] bytes = new byte[1024];
           int count;
           // read returns -1 at end of stream, which ends the loop.
           while ((count = input.read(bytes)) > 0) {
               output.write(bytes, 0, count);
           }
           // The bytes are decoded only once all of them are collected, so a multi-byte character
           // split across two 1024-byte reads still decodes correctly.
           return output.toString("UTF-8");
       } catch (Exception e) {
           return "";
       } finally {
           // Runs on success and on failure, so the connection is closed on every path out of this
           // block.
           connection.disconnect();
       }
   }
}
