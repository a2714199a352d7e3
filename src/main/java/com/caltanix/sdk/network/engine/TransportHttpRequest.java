/*
 * Describes one HTTP exchange for the engine as fixed values: method, URL string, headers,
 * optional body with its content type, and timeout. Instances come only from Builder. Builder
 * defaults the method to GET, requires a URL and freezes an ordered copy of the headers at build.
 * The body array is stored by reference both in the builder and in the built request. A timeout of
 * zero or less means the engine's default in OkHttpEngine.clientFor.
 */
package com.caltanix.sdk.network.engine;

import com.caltanix.sdk.network.client.NetworkUrl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 底层 HTTP 请求快照，直接喂给 {@link NetworkEngine}。
 */
public final class TransportHttpRequest {

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    /**
     * Null means the request has no body, which is what isBodyAbsent tests.
     */
    private final byte[] body;
    private final String bodyContentType;
    private final long timeoutMs;

    private TransportHttpRequest(String method,
                                 String url,
                                 Map<String, String> headers,
                                 byte[] body,
                                 String bodyContentType,
                                 long timeoutMs) {
        this.method = method;
        this.url = url;
        // Already a read-only copy made in Builder.build, so the getter can return it directly.
        this.headers = headers;
        this.body = body;
        this.bodyContentType = bodyContentType;
        this.timeoutMs = timeoutMs;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyContentType() {
        return bodyContentType;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isBodyAbsent() {
        return body == null;
    }

    /** 生成构造器。 */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * 方便构建 {@link TransportHttpRequest} 的可变构造器，链式调用：
     * <pre>
     * TransportHttpRequest req = TransportHttpRequest.builder()
     *         .method("GET")
     *         .url(url)
     *         .addHeader("Accept", "application/json")
     *         .body(bytes, "application/json")
     *         .timeoutMs(10_000)
     *         .build();
     * </pre>
     */
    public static final class Builder {
        /**
         * Stays GET unless method is given a non-null value.
         */
        private String method = "GET";
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private byte[] body;
        private String bodyContentType;
        /**
         * Starts at 0, which the engine treats as "use the default timeout".
         */
        private long timeoutMs;

        public Builder method(String v) {
            // A null argument is ignored and the earlier method stays.
            if (v != null) this.method = v;
            return this;
        }

        public Builder url(NetworkUrl u) {
            // Stored as its string form. A null URL leaves the previous value, and build fails if
            // none was ever set.
            if (u != null) this.url = u.toString();
            return this;
        }

        public Builder addHeader(String key, String value) {
            // A repeated key replaces the earlier value but keeps its original position in the
            // map.
            if (key != null && value != null) this.headers.put(key, value);
            return this;
        }

        public Builder body(byte[] bytes, String contentType) {
            // body(null, type) clears the body, and the type then goes unused by OkHttpEngine.
            this.body = bytes;
            this.bodyContentType = contentType;
            return this;
        }

        public Builder timeoutMs(long v) {
            this.timeoutMs = v;
            return this;
        }

        /**
         * Build can be called more than once. Each request gets its own header copy, so later
         * addHeader calls do not change requests already built.
         */
        public TransportHttpRequest build() {
            if (this.url == null || this.url.isEmpty()) {
                throw new IllegalStateException("url required");
            }
            return new TransportHttpRequest(
                    this.method,
                    this.url,
                    Collections.unmodifiableMap(new LinkedHashMap<>(this.headers)),
                    this.body,
                    this.bodyContentType,
                    this.timeoutMs
            );
        }
    }
}
