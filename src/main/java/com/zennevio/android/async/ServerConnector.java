/*
 * Runs one blocking HTTP POST on an AsyncTask background thread. doInBackground sends the body as
 * UTF-8 JSON to urls[0] and reads the whole reply as a string. onPostExecute then delivers that
 * string on the main thread to the listener set through setDataDowmloadListner. The listener must
 * be set before the task finishes or the result is dropped. Any exception becomes a synthetic
 * reply whose code is 0.
 */
package com.zennevio.android.async;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs one JSON body to the URL given to execute() and hands the server's answer to the
 * listener's OnSucess on the main thread. When the server can't be reached the listener gets a
 * JSON answer with code 0 and the reason as its message.
 */
public class ServerConnector extends AsyncTask<String, Void, String> {

    public interface onAsyncTaskComplete {
        void OnSucess(String result);
    }

    private final String body;
    private onAsyncTaskComplete listener;

    public ServerConnector(Context context, String body) {
        this.body = body;
    }

    public void setDataDowmloadListner(onAsyncTaskComplete listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Replies of 400 and above are read from the error stream so the server's error body
            // still reaches the listener. If that stream is null, the loop reads nothing and the
            // result is an empty string.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            // Decoding once at the end, rather than once per buffer, keeps multi-byte UTF-8
            // characters intact when they are split across two reads.
            return answer.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return new JSONObject().put("code", 0).put("message", "Unable to reach the server").toString();
            } catch (Exception ignored) {
                return "";
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.OnSucess(result);
        }
    }
}
