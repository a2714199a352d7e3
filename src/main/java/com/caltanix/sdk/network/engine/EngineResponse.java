/*
 * Holds one HTTP response as a status code, a body array (empty when null) and an ordered,
 * read-only copy of the headers (empty when none or null).
 */
package com.caltanix.sdk.network.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 底层 HTTP 响应快照。
 */
public final class EngineResponse {
    public final int code;
    public final byte[] body;
    public final Map<String, String> headers;

    public EngineResponse(int code, byte[] body, Map<String, String> headers) {
        this.code = code;
        this.body = body != null ? body : new byte[0];
        this.headers = headers != null && !headers.isEmpty()
                ? Collections.unmodifiableMap(new LinkedHashMap<>(headers))
                : Collections.emptyMap();
    }
}
