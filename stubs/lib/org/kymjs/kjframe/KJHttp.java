// Stand-in for KJFrameForAndroid's org.kymjs.kjframe.KJHttp: post() sends a real multipart/form-data
// POST on a background thread (to the pharmacy.server origin when that setting is on, as HttpUtils
// does) and calls HttpCallBack.onSuccess with the reply, or onFailure with the error, on the main
// thread. No response cache is kept.
package org.kymjs.kjframe;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jallebex.patient.utils.HttpUtils;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class KJHttp {

    private static final String TAG = "KJHttp";

    private static final String CRLF = "\r\n";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** No cache is kept, so there is nothing to clean. */
    public void cleanCache() {
    }

    /** No cache is kept, so there is nothing to remove. */
    public void removeCache(String url) {
    }

    public void post(final String url, final HttpParams params, final HttpCallBack callback) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String result = null;
                String error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(HttpUtils.serverUrl(url)).openConnection();
                    try {
                        String boundary = "----KJHttp" + System.nanoTime();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(60000);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        OutputStream out = conn.getOutputStream();
                        try {
                            writeBody(out, boundary, params);
                        } finally {
                            out.close();
                        }
                        result = HttpUtils.readBody(conn);
                        if (result == null) {
                            code = conn.getResponseCode();
                            error = "HTTP " + code;
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                if (error != null) {
                    Log.i(TAG, "POST failed: " + url + " " + error);
                }
                final int errorNo = code;
                final String body = result;
                final String msg = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (msg == null) {
                            callback.onSuccess(body);
                        } else {
                            callback.onFailure(errorNo, msg);
                        }
                    }
                });
            }
        }, TAG);
        // Each call starts its own thread, unlike the real KJHttp, which queues requests for its
        // own worker threads.
        worker.setDaemon(true);
        worker.start();
    }

    private static void writeBody(OutputStream out, String boundary, HttpParams params) throws Exception {
        if (params != null) {
            for (Map.Entry<String, String> e : params.getUrlParams().entrySet()) {
                String part = "--" + boundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + CRLF
                        + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
                        + (e.getValue() == null ? "" : e.getValue()) + CRLF;
                out.write(part.getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, File> e : params.getFileParams().entrySet()) {
                File file = e.getValue();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                String head = "--" + boundary + CRLF
                        + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\"" + file.getName() + "\"" + CRLF
                        + "Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF + CRLF;
                out.write(head.getBytes(StandardCharsets.UTF_8));
                Files.copy(file.toPath(), out);
                out.write(CRLF.getBytes(StandardCharsets.UTF_8));
            }
        }
        out.write(("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8));
    }
}
