/*
 * Sends one form-encoded HTTP request and returns the reply text. Params are encoded in the map's
 * iteration order, the connection gets fixed timeouts, and only a status of 200 has its body read.
 * Any exception is logged and ends in null, and finally disconnects on every path, early returns
 * included.
 */
package com.norsalix.network;

import com.norsalix.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ApiClient {

    /**
     * Posts the request's params as a form to its url with its method.
     *
     * @return the response body, or null on any failure
     */
    public static String send(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // HttpRequest keeps params in a LinkedHashMap, so order is insertion order: {a=1, b=x
            // y} becomes a=1&b=x+y. A null key or value makes URLEncoder throw, which ends in
            // null.
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // 15 s to connect and 30 s for each read; a timeout throws and is caught below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(request.getMethod());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // 201 or 204 also count as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
