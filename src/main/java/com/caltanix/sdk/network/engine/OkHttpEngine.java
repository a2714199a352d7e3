/*
 * Carries transport requests over OkHttp. send and upload pick a client through clientFor, run the
 * call synchronously, read the whole body into memory and wrap the code, body and first-seen
 * headers in an EngineResponse. download streams a GET response into a file whose name comes from
 * the caller, the Content-Disposition header or the URL path. In all three, an IOException becomes
 * NetworkError.cancelled or NetworkError.unknown through isCanceled. Every per-request client is
 * built from baseClient with newBuilder, so it shares that client's dispatcher, and
 * cancelAllRequests reaches those calls too.
 */
package com.caltanix.sdk.network.engine;

import android.net.Uri;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.ProgressCallback;
import com.caltanix.sdk.network.client.UploadFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 默认 {@link NetworkEngine} 实现：OkHttp。
 */
public final class OkHttpEngine implements NetworkEngine {

    /**
     * Root client with the default call timeout; clientFor and download derive variants from it
     * instead of building unrelated clients.
     */
    private final OkHttpClient baseClient;

    /**
     * This 20-second call timeout covers the whole call, including reading the body. It applies
     * whenever a request sets no positive timeout of its own; downloads have no call timeout.
     */
    private final int DEFAULT_TIME_OUT = 20;

    public OkHttpEngine() {
        this.baseClient = new OkHttpClient.Builder()
                .callTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public EngineResponse send(TransportHttpRequest request) throws NetworkError {
        OkHttpClient client = clientFor(request);
        Request okReq = toOkHttpRequest(request);
        Call call = client.newCall(okReq);
        // The body is read in full inside the try-with-resources block, before the response is
        // closed.
        try (Response response = call.execute()) {
            byte[] body = readBodyBytes(response.body());
            // A non-2xx status is returned here like any other, unlike download, which throws for
            // it.
            return new EngineResponse(
                    response.code(),
                    body,
                    snapshotHeaders(response.headers()));
        } catch (IOException e) {
            // A cancelled call, or a failure whose message says so, is cancelled; any other I/O
            // failure is reported as unknown.
            if (isCanceled(call, e)) {
                throw NetworkError.cancelled();
            }
            throw NetworkError.unknown(e);
        }
    }

    @Override
    public EngineResponse upload(TransportHttpRequest request,
                                 List<UploadFile> files,
                                 Map<String, String> formFields,
                                 ProgressCallback progress) throws NetworkError {
        // Upload ignores the request's method and body and always POSTs a multipart form built
        // from formFields and files; it keeps only the URL, headers and timeout.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (formFields != null) {
            for (Map.Entry<String, String> e : formFields.entrySet()) {
                // Entries with a null key or a null value are dropped without notice.
                if (e.getKey() != null && e.getValue() != null) {
                    builder.addFormDataPart(e.getKey(), e.getValue());
                }
            }
        }
        if (files != null) {
            for (UploadFile f : files) {
                String mt = f.mimeType != null ? f.mimeType : "application/octet-stream";
                // OkHttp's parse yields null for a string it cannot read, and the part is then
                // sent without a content type.
                MediaType type = MediaType.parse(mt);
                RequestBody partBody = RequestBody.create(type, f.data);
                // A part with no field name or no file name is sent under "file".
                builder.addFormDataPart(f.fieldName != null ? f.fieldName : "file",
                        f.fileName != null ? f.fileName : "file", partBody);
            }
        }
        Request.Builder okBuilder = new Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            okBuilder.header(h.getKey(), h.getValue());
        }
        okBuilder.post(builder.build());
        Request okReq = okBuilder.build();
        OkHttpClient client = clientFor(request);

        // Progress is reported only at the edges: 0.0 before the call and 1.0 after the body is
        // read, with no values in between.
        if (progress != null) {
            progress.onProgress(0.0);
        }
        Call call = client.newCall(okReq);
        try (Response response = call.execute()) {
            byte[] body = readBodyBytes(response.body());
            // This point is reached for any status, including errors, so 1.0 means only that the
            // exchange finished.
            if (progress != null) {
                progress.onProgress(1.0);
            }
            return new EngineResponse(response.code(), body, snapshotHeaders(response.headers()));
        } catch (IOException e) {
            if (isCanceled(call, e)) {
                throw NetworkError.cancelled();
            }
            throw NetworkError.unknown(e);
        }
    }

    /**
     * 快照响应头；重复 name 时保留首次出现的值。
     */
    private static Map<String, String> snapshotHeaders(Headers headers) {
        // Name matching is exact, so two "Set-Cookie" lines keep the first value, while
        // "set-cookie" and "Set-Cookie" would both be kept.
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.name(i);
            if (!out.containsKey(name)) {
                out.put(name, headers.value(i));
            }
        }
        return out;
    }

    @Override
    public File download(NetworkUrl url,
                         File targetDirectory,
                         String fileName,
                         ProgressCallback progress)
            throws NetworkError {
        // A directory that cannot be created is reported as an HTTP error with code -1.
        if (!targetDirectory.exists()) {
            if (!targetDirectory.mkdirs()) {
                throw NetworkError.http(-1, "Cannot create download directory");
            }
        }
        // A long transfer is bounded by the read timeout alone, not by the whole-call timeout.
        OkHttpClient client = baseClient.newBuilder().callTimeout(0, TimeUnit.SECONDS).build();
        // The download request carries no headers of its own and has no body.
        Request req = new Request.Builder()
                .url(url.toString())
                .get()
                .build();
        Call call = client.newCall(req);
        try (Response resp = call.execute()) {
            // For example, a 404 reply throws http(404, "") before any file is created.
            if (!resp.isSuccessful()) {
                throw NetworkError.http(resp.code(), "");
            }
            ResponseBody body = resp.body();
            if (body == null) {
                throw NetworkError.http(-1, "Empty download body");
            }
            String resolved = fileName;
            if (resolved == null || resolved.isEmpty()) {
                resolved = guessFileName(resp.header("Content-Disposition"), url.toString());
            }
            // FileOutputStream truncates an existing file of the same name and overwrites it.
            File outFile = new File(targetDirectory, resolved);
            // contentLength is -1 when the server does not send a length. Then no fraction is
            // reported during the copy, only the final 1.0.
            long total = body.contentLength();
            try (InputStream in = body.byteStream();
                 FileOutputStream out = new FileOutputStream(outFile)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (progress != null && total > 0) {
                        // With total 20000, the first 8192-byte read reports 0.4096.
                        progress.onProgress((double) done / (double) total);
                    }
                }
            }
            if (progress != null) {
                progress.onProgress(1.0);
            }
            return outFile;
        } catch (IOException e) {
            if (isCanceled(call, e)) {
                throw NetworkError.cancelled();
            }
            throw NetworkError.unknown(e);
        }
    }

    @Override
    public void cancelAllRequests() {
        // Cancels both queued and running calls on the shared dispatcher, including synchronous
        // calls made with execute. Each one then ends in an IOException that isCanceled sees.
        baseClient.dispatcher().cancelAll();
    }

    // ---- helpers ----

    private static Request toOkHttpRequest(TransportHttpRequest request) {
        Request.Builder b = new Request.Builder().url(request.getUrl());
        RequestBody body = toOkHttpBody(request);
        // OkHttp throws IllegalArgumentException when a method that needs a body, such as POST,
        // gets null, or when GET or HEAD gets a body. send does not catch that exception.
        b.method(request.getMethod(), body);
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            b.header(h.getKey(), h.getValue());
        }
        return b.build();
    }

    private static RequestBody toOkHttpBody(TransportHttpRequest request) {
        if (request.isBodyAbsent()) {
            return null;
        }
        byte[] raw = request.getBody();
        if (raw == null) {
            return null;
        }

        // With no content type the body is sent without a Content-Type header from OkHttp.
        MediaType mediaType = request.getBodyContentType() != null
                ? MediaType.parse(request.getBodyContentType())
                : null;
        return RequestBody.create(mediaType, raw);
    }

    private OkHttpClient clientFor(TransportHttpRequest request) {
        long timeoutMs = request.getTimeoutMs();
        // Zero or a negative value keeps the 20-second default. For example, 5000 builds a client
        // whose call timeout is 5 seconds.
        if (timeoutMs <= 0) {
            return baseClient;
        }
        return baseClient.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    private static byte[] readBodyBytes(ResponseBody body) throws IOException {
        if (body == null) {
            return new byte[0];
        }
        return body.bytes();
    }

    private static boolean isCanceled(Call call, IOException e) {
        // A call timeout cancels the call too, but ends in an InterruptedIOException: that one is
        // not a cancellation.
        if (call.isCanceled() && !(e instanceof InterruptedIOException)) {
            return true;
        }
        // The message fallback matches case-insensitively, so OkHttp's "Canceled" counts, while a
        // call-timeout message such as "timeout" does not and is reported as unknown.
        String msg = e.getMessage();
        return msg != null && (msg.toLowerCase().contains("cancel") || msg.contains("Canceled"));
    }

    private static String guessFileName(String contentDisposition, String url) {
        if (contentDisposition != null) {
            // Takes the value after the first "filename=", up to its closing quote or the next ";",
            // so `attachment; filename="a/b.zip"; size=3` yields "b.zip".
            int idx = contentDisposition.indexOf("filename=");
            if (idx >= 0) {
                String part = contentDisposition.substring(idx + "filename=".length()).trim();
                // A lone `"` has no closing quote and is kept as it is.
                if (part.startsWith("\"") && part.indexOf('"', 1) > 0) {
                    part = part.substring(1, part.indexOf('"', 1));
                } else if (part.indexOf(';') >= 0) {
                    part = part.substring(0, part.indexOf(';'));
                }
                String base = baseName(part);
                if (base != null) return base;
            }
        }
        // Uri.getPath leaves out the query, so ".../files/report.pdf?x=1" gives "report.pdf". A
        // path of "/" gives nothing, and the name falls back to "download".
        String path = Uri.parse(url).getPath();
        if (path != null) {
            String base = baseName(path);
            if (base != null) {
                return base;
            }
        }
        return "download";
    }

    private static String baseName(String name) {
        // Cuts at the last forward or back slash, so "..\\x\\y.txt" gives "y.txt". A null return
        // makes the caller try the next source.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(cut + 1).trim();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return null;
        }
        return base;
    }
}
