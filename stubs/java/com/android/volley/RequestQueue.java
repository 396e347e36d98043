// Stand-in for the modified Volley library's RequestQueue (the library is not served): real HTTP
// through HttpURLConnection on a pool of worker threads, results handed to the main thread, and a
// disk cache of good GET answers that is read when the network can't be reached.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private static final int TIMEOUT_MS = 10000;

    private final File cacheDir;
    private final int threadPoolSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Request<?>> waiting = new ArrayList<Request<?>>();
    private ExecutorService executor;

    public RequestQueue(File cacheDir, int threadPoolSize) {
        this.cacheDir = cacheDir;
        this.threadPoolSize = threadPoolSize;
    }

    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threadPoolSize);
            for (Request<?> request : waiting) {
                submit(request);
            }
            waiting.clear();
        }
    }

    public synchronized <T> Request<T> add(Request<T> request) {
        if (executor == null) {
            waiting.add(request);
        } else {
            submit(request);
        }
        return request;
    }

    private <T> void submit(final Request<T> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
    }

    private <T> void perform(final Request<T> request) {
        Response<T> response;
        try {
            NetworkResponse networkResponse;
            try {
                networkResponse = fetch(request);
            } catch (IOException e) {
                networkResponse = readCache(request);
                if (networkResponse == null) {
                    throw e;
                }
            }
            int status = networkResponse.statusCode;
            if ((status < 200 || status > 299) && status != 304) {
                response = Response.error(new VolleyError(networkResponse));
            } else {
                if (status == 200) {
                    writeCache(request, networkResponse);
                }
                response = request.parseNetworkResponse(networkResponse);
            }
        } catch (Exception e) {
            response = Response.error(new VolleyError(e.getMessage(), e));
        }
        final Response<T> result = response;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.isSuccess()) {
                    request.deliverResponse(result.result, result);
                } else {
                    request.deliverError(result.error);
                }
            }
        });
    }

    private NetworkResponse fetch(Request<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : "GET");
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = in == null ? new byte[0] : Request.readAll(in);
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            return new NetworkResponse(status, data, headers);
        } finally {
            connection.disconnect();
        }
    }

    private File cacheFile(Request<?> request) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(request.getUrl().getBytes("UTF-8"));
            return new File(cacheDir, new BigInteger(1, digest).toString(16));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private boolean cacheable(Request<?> request) {
        return request.shouldCache() && request.getMethod() == Request.Method.GET;
    }

    private void writeCache(Request<?> request, NetworkResponse response) throws IOException {
        if (cacheable(request) && (cacheDir.isDirectory() || cacheDir.mkdirs())) {
            OutputStream out = new FileOutputStream(cacheFile(request));
            try {
                out.write(response.data);
            } finally {
                out.close();
            }
        }
    }

    private NetworkResponse readCache(Request<?> request) throws IOException {
        File file = cacheable(request) ? cacheFile(request) : null;
        if (file == null || !file.isFile()) {
            return null;
        }
        return new NetworkResponse(200, Request.readAll(new FileInputStream(file)),
                new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
    }
}
