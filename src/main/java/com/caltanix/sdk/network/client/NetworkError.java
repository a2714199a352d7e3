/*
 * Checked exception for the failures the network layer reports. Each one is tagged with a Kind and
 * a numeric code, plus an optional request UUID, gateway context and cause text, underlying
 * throwable and HTTP body snippet. Callers build instances through the static factories, which
 * fill defaults for each kind, and read them back through toString for logs or toJson for
 * structured output.
 */
package com.caltanix.sdk.network.client;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * HTTP layer errors surfaced to callers (including gateway envelopes and transport failures).
 */
public final class NetworkError extends Exception {

    /**
     * Each kind carries a fixed raw value that toJson writes next to its name, so consumers can
     * rely on the number rather than on declaration order.
     */
    public enum Kind {
        /** Transport / connectivity. */
        noNetwork(-1),
        http(1),
        gateway(2),
        business(3),
        intercepted(4),
        encryption(5),
        decoding(6),
        cancelled(7),
        publicKey(8),
        unknown(99);

        private final int code;

        Kind(int code) {
            this.code = code;
        }

        public int getRawValue() {
            return code;
        }
    }

    /**
     * Gson instances are thread-safe, so one shared instance serves every toJson call.
     */
    private static final Gson GSON = new Gson();

    private final Kind kind;
    /**
     * HTTP status for http errors, the supplied code for gateway and business errors, and 0 for
     * the decoding, cancelled, publicKey and unknown factories.
     */
    private final int code;
    private final String requestUUID;
    @Nullable private final String uniContext;
    @Nullable private final String uniCause;
    @Nullable private final Throwable underlying;
    /** HTTP response body snippet for diagnostics. */
    @Nullable private final String httpResponseBodySnippet;

    /**
     * Package-private, so code outside this package goes through the factories. A null requestUUID
     * is stored as an empty string, which toString skips and toJson writes as is.
     */
    NetworkError(@NonNull Kind kind, int code, @NonNull String message, @Nullable String requestUUID,
                 @Nullable String uniContext, @Nullable String uniCause, @Nullable Throwable underlying,
                 @Nullable String httpResponseBodySnippet) {
        super(message);
        this.kind = kind;
        this.code = code;
        this.requestUUID = requestUUID != null ? requestUUID : "";
        this.uniContext = uniContext;
        this.uniCause = uniCause;
        this.underlying = underlying;
        this.httpResponseBodySnippet = httpResponseBodySnippet;
    }

    public int getCode() {
        return code;
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, http(404, null) prints [http(code:404)] HTTP 404. Empty optional parts are
        // left out, and the body snippet appears only in toJson.
        sb.append("[").append(kind).append("(code:").append(code).append(")] ").append(getMessage());
        if (requestUUID != null && !requestUUID.isEmpty()) {
            sb.append(" | uuid:").append(requestUUID);
        }
        if (uniContext != null && !uniContext.isEmpty()) {
            sb.append(" | uni_context:").append(uniContext);
        }
        if (uniCause != null && !uniCause.isEmpty()) {
            sb.append(" | uni_cause:").append(uniCause);
        }
        if (underlying != null) {
            sb.append(" | cause:").append(underlying.getMessage());
        }
        return sb.toString();
    }

    public static NetworkError http(int statusCode, @Nullable String message) {
        return http(statusCode, message, null);
    }

    public static NetworkError http(int statusCode, @Nullable String message, @Nullable String responseBodySnippet) {
        // A null or empty message becomes HTTP plus the status, e.g. 503 gives HTTP 503.
        String msg = (message == null || message.isEmpty()) ? ("HTTP " + statusCode) : message;
        return new NetworkError(Kind.http, statusCode, msg, "", null, null, null, responseBodySnippet);
    }

    public static NetworkError gateway(int code, @Nullable String message, @Nullable String requestUUID) {
        return gateway(code, message, requestUUID, null, null);
    }

    public static NetworkError gateway(int code, @Nullable String message, @Nullable String requestUUID,
                                       @Nullable String uniContext, @Nullable String uniCause) {
        // The message is stored as given; if it is null, toJson writes an empty string for it.
        return new NetworkError(Kind.gateway, code, message, requestUUID, uniContext, uniCause, null, null);
    }

    public static NetworkError business(int code, @Nullable String message, @Nullable String requestUUID) {
        return business(code, message, requestUUID, null, null);
    }

    public static NetworkError business(int code, @Nullable String message, @Nullable String requestUUID,
                                        @Nullable String uniContext, @Nullable String uniCause) {
        return new NetworkError(Kind.business, code, message, requestUUID, uniContext, uniCause, null, null);
    }

    public static NetworkError decoding(@Nullable Throwable cause) {
        return new NetworkError(Kind.decoding, 0, "Response decoding failed", "", null, null, cause, null);
    }

    public static NetworkError cancelled() {
        return new NetworkError(Kind.cancelled, 0, "Request cancelled", "", null, null, null, null);
    }

    public static NetworkError publicKeyNotReady(@Nullable String message, @Nullable Throwable underlying) {
        String msg = (message == null || message.isEmpty()) ? "RSA public key not ready" : message;
        return new NetworkError(Kind.publicKey, 0, msg, "", null, null, underlying, null);
    }

    /**
     * Returns a NetworkError argument unchanged, so wrapping twice is harmless. Otherwise a
     * missing message falls back to the throwable's toString, such as the class name of a
     * NullPointerException thrown without a message.
     */
    public static NetworkError unknown(@NonNull Throwable cause) {
        if (cause instanceof NetworkError) {
            return (NetworkError) cause;
        }
        String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        return new NetworkError(Kind.unknown, 0, msg, "", null, null, cause, null);
    }

    /** Serializes this error as a JSON object string. */
    @NonNull
    public String toJson() {
        // kind, kind_raw_value, code, message and request_uuid are always written. The optional
        // fields appear only when non-null and non-empty, and an underlying cause adds its class
        // name and message.
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind.name());
        o.addProperty("kind_raw_value", kind.getRawValue());
        o.addProperty("code", code);
        o.addProperty("message", getMessage() != null ? getMessage() : "");
        o.addProperty("request_uuid", requestUUID);

        if (uniContext != null && !uniContext.isEmpty()) {
            o.addProperty("uni_context", uniContext);
        }
        if (uniCause != null && !uniCause.isEmpty()) {
            o.addProperty("uni_cause", uniCause);
        }

        if (httpResponseBodySnippet != null && !httpResponseBodySnippet.isEmpty()) {
            o.addProperty("http_response_body_snippet", httpResponseBodySnippet);
        }

        if (underlying != null) {
            o.addProperty("underlying_type", underlying.getClass().getName());
            String um = underlying.getMessage();
            o.addProperty("underlying_message", um != null ? um : "");
        }
        return GSON.toJson(o);
    }
}
