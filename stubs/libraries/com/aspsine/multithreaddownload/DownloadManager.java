// Stand-in for the MultiThreadDownload library (com.aspsine.multithreaddownload, not served):
// downloads a request over HTTP(S), through the request's proxy when it has one, in several
// threads when the server supports byte ranges, and reports to the CallBack on the main thread.
package com.aspsine.multithreaddownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadManager {

    private static final int CONNECT_TIMEOUT_MILLIS = 15_000;
    private static final int READ_TIMEOUT_MILLIS = 30_000;
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * A download is split into parts only when each part gets at least this many bytes.
     */
    private static final long MIN_PART_SIZE = 64 * 1024;
    /**
     * Without a known total, progress is reported at most this often.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private static DownloadManager instance;

    private volatile DownloadConfiguration configuration;
    private ExecutorService partExecutor;
    private final ExecutorService taskExecutor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DownloadManager() {
    }

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * May be called again (each start of the caller's service does); the part threads are made
     * once. The downloads need nothing from the context.
     */
    public synchronized void init(Context context, DownloadConfiguration configuration) {
        this.configuration = configuration;
        if (partExecutor == null) {
            partExecutor = Executors.newFixedThreadPool(configuration.getMaxThreadNum());
        }
    }

    /**
     * Starts the download at once; tag names it in the log of failures.
     */
    public void download(DownloadRequest request, String tag, CallBack callBack) {
        // Here every call starts a new download, even when a download with the same tag is still
        // running, while the real manager ignores such a call.
        post(callBack::onStarted);
        taskExecutor.execute(new DownloadTask(request, tag, callBack, configuration.getThreadNum()));
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static HttpURLConnection open(URL url, Proxy proxy) throws IOException {
        HttpURLConnection http = (HttpURLConnection) (proxy != null ? url.openConnection(proxy) : url.openConnection());
        http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        http.setReadTimeout(READ_TIMEOUT_MILLIS);
        http.setInstanceFollowRedirects(true);
        return http;
    }

    /**
     * "bytes 0-99/1000" gives 1000; an unknown total ("*") or an unreadable header gives -1.
     */
    private static long totalFromContentRange(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private class DownloadTask implements Runnable {
        private final DownloadRequest request;
        private final String tag;
        private final CallBack callBack;
        private final int threadNum;
        private final AtomicBoolean failed = new AtomicBoolean(false);

        private long total = -1;
        private long finished;
        private int lastProgress = -1;
        private long lastReportTime;
        private long startTime;

        DownloadTask(DownloadRequest request, String tag, CallBack callBack, int threadNum) {
            this.request = request;
            this.tag = tag;
            this.callBack = callBack;
            this.threadNum = threadNum;
        }

        @Override
        public void run() {
            post(callBack::onConnecting);
            File folder = request.getFolder();
            File file = new File(folder, request.getTitle().toString());
            try {
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new DownloadException("Can not create the folder " + folder);
                }
                String uri = request.getUri();
                if (uri.regionMatches(true, 0, "data:", 0, 5)) {
                    saveDataUri(uri, file);
                } else {
                    downloadHttp(uri, file);
                }
                reportProgress(0, true);
                post(callBack::onCompleted);
            } catch (DownloadException e) {
                fail(file, e);
            } catch (IOException | RuntimeException e) {
                fail(file, new DownloadException(e.getMessage() != null ? e.getMessage() : e.toString(), e));
            }
        }

        private void fail(File file, DownloadException e) {
            file.delete();
            android.util.Log.w("DownloadManager", "download " + tag + " failed: " + e.getErrorMessage());
            post(() -> callBack.onFailed(e));
        }

        /**
         * data:[type][;base64],payload
         */
        private void saveDataUri(String uri, File file) throws IOException, DownloadException {
            int comma = uri.indexOf(',');
            if (comma < 0) {
                throw new DownloadException("Malformed data address");
            }
            String meta = uri.substring(5, comma);
            String payload = uri.substring(comma + 1);
            byte[] bytes = meta.endsWith(";base64") ? Base64.decode(payload, Base64.DEFAULT) : percentDecode(payload);
            total = bytes.length;
            startTime = SystemClock.elapsedRealtime();
            final long length = total;
            post(() -> callBack.onConnected(length, false));
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            reportProgress(bytes.length, false);
        }

        private byte[] percentDecode(String text) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] in = text.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < in.length; i++) {
                if (in[i] == '%' && i + 2 < in.length) {
                    out.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.US_ASCII), 16));
                    i += 2;
                } else {
                    out.write(in[i]);
                }
            }
            return out.toByteArray();
        }

        /**
         * Every run here writes from byte 0 and keeps no record of its parts, so an interrupted
         * download cannot resume, while the real library stores each thread's progress in a
         * database to continue it.
         */
        private void downloadHttp(String uri, File file) throws IOException, DownloadException {
            URL url = new URL(uri);
            Proxy proxy = request.getProxy();

            // The first request asks for the whole file as a range: a 206 answer shows that the
            // server can serve the parts separately.
            HttpURLConnection connection = open(url, proxy);
            connection.setRequestProperty("Range", "bytes=0-");
            int code = connection.getResponseCode();
            boolean rangeSupport;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                rangeSupport = true;
                total = totalFromContentRange(connection.getHeaderField("Content-Range"));
            } else if (code == HttpURLConnection.HTTP_OK) {
                rangeSupport = false;
                total = connection.getContentLengthLong();
            } else {
                connection.disconnect();
                throw new DownloadException("Server answered " + code + " " + connection.getResponseMessage());
            }
            startTime = SystemClock.elapsedRealtime();
            final long length = total;
            final boolean ranges = rangeSupport;
            post(() -> callBack.onConnected(length, ranges));

            int parts = threadNum;
            if (rangeSupport && total > 0 && parts > 1 && total / parts >= MIN_PART_SIZE) {
                connection.disconnect();
                downloadParts(url, proxy, file, parts);
            } else {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    copy(in, out, null);
                } finally {
                    connection.disconnect();
                }
            }
            if (total >= 0 && finished != total) {
                throw new DownloadException("Download incomplete: " + finished + " of " + total + " bytes");
            }
        }

        private void downloadParts(URL url, Proxy proxy, File file, int parts) throws IOException, DownloadException {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.setLength(total);
            }
            long partSize = total / parts;
            List<Future<?>> futures = new ArrayList<>();
            for (int i = 0; i < parts; i++) {
                final long start = i * partSize;
                final long end = i == parts - 1 ? total - 1 : start + partSize - 1;
                futures.add(partExecutor.submit(() -> {
                    downloadPart(url, proxy, file, start, end);
                    return null;
                }));
            }
            Throwable failure = null;
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    failed.set(true);
                    if (failure == null) {
                        failure = e.getCause();
                    }
                } catch (InterruptedException e) {
                    failed.set(true);
                    Thread.currentThread().interrupt();
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
            if (failure instanceof DownloadException) {
                throw (DownloadException) failure;
            }
            if (failure instanceof IOException) {
                throw (IOException) failure;
            }
            if (failure != null) {
                throw new DownloadException(failure.toString(), failure);
            }
        }

        private void downloadPart(URL url, Proxy proxy, File file, long start, long end) throws IOException, DownloadException {
            HttpURLConnection connection = open(url, proxy);
            connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new DownloadException("Server answered " + code + " to a range request");
                }
                try (InputStream in = connection.getInputStream();
                     RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    raf.seek(start);
                    long expected = end - start + 1;
                    long read = copy(in, null, raf);
                    if (read != expected && !failed.get()) {
                        throw new DownloadException("Part " + start + "-" + end + " incomplete: " + read + " bytes");
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Copies into out or raf until the end of in, or until another part has failed.
         */
        private long copy(InputStream in, OutputStream out, RandomAccessFile raf) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE];
            long count = 0;
            int read;
            while (!failed.get() && (read = in.read(buffer)) != -1) {
                if (out != null) {
                    out.write(buffer, 0, read);
                } else {
                    raf.write(buffer, 0, read);
                }
                count += read;
                reportProgress(read, false);
            }
            return count;
        }

        /**
         * Adds bytes and reports when the percentage changed (or, with no known total, every
         * PROGRESS_INTERVAL_MILLIS); force reports the final state.
         */
        private synchronized void reportProgress(long bytes, boolean force) {
            finished += bytes;
            long now = SystemClock.elapsedRealtime();
            int progress;
            if (total > 0) {
                progress = (int) (finished * 100 / total);
            } else {
                progress = force ? 100 : 0;
            }
            boolean due = total > 0 ? progress != lastProgress : now - lastReportTime >= PROGRESS_INTERVAL_MILLIS;
            if (!force && !due) {
                return;
            }
            lastProgress = progress;
            lastReportTime = now;
            long elapsed = Math.max(1, now - startTime);
            final float speed = finished * 1000f / elapsed;
            final long done = finished;
            final long length = total;
            final int percent = progress;
            post(() -> callBack.onProgress(done, length, percent, speed));
        }
    }
}
