/*
 * Formats the SDK's network diagnostics and sends them to a log sink, and reports monitoring
 * records. A process-wide singleton holds a mutable verbosity level and a replaceable output sink.
 * Setup results and HTTP exchanges are gated by that level and printed through the sink, which by
 * default forwards to the SDK terminal log. logHttpExchange first reports a service-monitoring
 * record through the RUM proxy, whatever the level. It then builds a boxed multi-line summary
 * whose URL, bodies and header lines are each capped by truncateForLog, with credential and cookie
 * header values masked by headersToLogLine.
 */
package com.caltanix.sdk.network.support;

import android.util.Log;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.rumproxy.CGRumProxy;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGServiceMonitoringLog;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Network request logging.
 * Terminal output goes through LogUtil.terminal; service monitoring records
 * are reported via CGRumProxy.traceServiceMonitoring().
 */
public final class NetworkLogger {

    /**
     * Levels are ordered by their numeric weight, and a gate passes when the current weight is at
     * least the required one, so none (0) silences every gated message and error (1) lets through
     * only failures.
     */
    public enum Level {
        none(0),
        error(1),
        info(2),
        debug(3);

        private final int v;
        Level(int v) { this.v = v; }
        /**
         * Compares weights, e.g. info (2) isAtLeast error (1) is true, while error isAtLeast info
         * is false.
         */
        public boolean isAtLeast(Level o) { return v >= o.v; }
    }

    /**
     * Receives finished log text; assigning a different Output to the public field redirects every
     * message this logger prints.
     */
    public interface Output {
        void println(String message);
    }

    private static final NetworkLogger INSTANCE = new NetworkLogger();
    public static NetworkLogger getInstance() { return INSTANCE; }

    /**
     * Public and mutable, so callers can change verbosity at runtime; the default info level
     * prints both successful and failed exchanges.
     */
    public Level level = Level.info;

    public Output output = new Output() {
        @Override
        public void println(String message) {
            // Wraps each message in a normal report log tagged NetworkLogger/Network at debug log
            // level before handing it to the terminal logger.
            LogUtil.terminal(new CGNormalReportLog.Builder("NetworkLogger", "Network")
                    .logLevel(CGLog.LogLevel.d)
                    .logs(message)
                    .build());
        }
    };

    private NetworkLogger() {}

    public void logSetupSuccess(String component, String details) {
        if (!level.isAtLeast(Level.info)) return;
        // A null or empty details string adds nothing, so the line ends at OK.
        String detailsSuffix = (details != null && !details.isEmpty()) ? (" | " + details) : "";
        output.println("[setup] " + component + " OK" + detailsSuffix);
    }

    public void logSetupFailure(String component, String error) {
        if (!level.isAtLeast(Level.error)) return;
        output.println("[setup] " + component + " FAIL | " + (error != null ? error : ""));
    }

    /**
     * Text up to maxLength characters is returned unchanged, and null becomes an empty string.
     * Longer text is cut and tagged with the count of dropped characters, e.g. 20 characters with
     * maxLength 16 become the first 16 plus ...[truncated 4 chars].
     */
    public static String truncateForLog(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength) + "...[truncated " + (text.length() - maxLength) + " chars]";
    }

    /**
     * The bytes are decoded as UTF-8 first, so the limit applies to decoded characters, not to the
     * byte count; null or empty data yields an empty string.
     */
    public static String utf8BodySnippet(byte[] data, int maxUtf8Bytes) {
        if (data == null || data.length == 0) return "";
        return truncateForLog(new String(data, StandardCharsets.UTF_8), maxUtf8Bytes);
    }

    /**
     * Unified HTTP exchange log: serviceMonitoring + terminal log.
     */
    public void logHttpExchange(String serviceName,
                                String requestId,
                                String url,
                                double elapsedSeconds,
                                String requestBody,
                                String responseBody,
                                NetworkError error,
                                Map<String, String> requestHeaders,
                                Map<String, String> responseHeaders) {
        // Monitoring is reported before the level check, so it happens even at level none. The
        // cast truncates latency to whole seconds, e.g. 2.9 becomes 2, and the request body goes
        // in the targetUserId position, so its length becomes the reported request size.
        logServiceMonitoring(url, (int) elapsedSeconds, serviceName, requestBody, responseBody, error);

        // Successful exchanges need info while failed ones need only error, so at error level only
        // failures are printed.
        if (error == null) {
            if (!level.isAtLeast(Level.info)) return;
        } else {
            if (!level.isAtLeast(Level.error)) return;
        }
        // Converts seconds to rounded milliseconds, e.g. 1.2345 s gives 1235 ms.
        long elapsedMs = Math.round(elapsedSeconds * 1000.0);
        String idStr = (requestId != null && !requestId.isEmpty()) ? requestId : "-";
        // Each part is capped at 16384 characters so one large payload cannot flood the log line.
        String urlPart = truncateForLog(url != null ? url : "", 1024 * 16);
        String requestBodyPart = truncateForLog(requestBody != null ? requestBody : "", 1024 * 16);
        String responseBodyPart = truncateForLog(responseBody != null ? responseBody : "", 1024 * 16);
        StringBuilder sb = new StringBuilder(512);
        sb.append("\u250c\u2500 Response Detail \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
        // On failure the line also appends the error's string form after the request id.
        if (error == null) {
            sb.append("│ status:[http OK] action:").append(serviceName).append(" | ").append(elapsedMs)
                    .append("ms").append(" | uuid:").append(idStr).append('\n');
        } else {
            sb.append("│ status:[http FAIL] action:").append(serviceName).append(" | durationSeconds:").append(elapsedMs)
                    .append("ms").append(" | uuid:").append(idStr).append(" | ").append(error).append('\n');
        }
        // Empty values get placeholders so every row stays present: an empty URL shows (unknown),
        // an empty body (empty), and a null header map (null), distinct from the (none) an empty
        // map yields.
        sb.append("│ url: ").append(urlPart.isEmpty() ? "(unknown)" : urlPart).append('\n');
        sb.append("│ request_headers: ").append(requestHeaders != null ? headersToLogLine(requestHeaders) : "(null)").append('\n');
        sb.append("│ request_body: ").append(requestBodyPart.isEmpty() ? "(empty)" : requestBodyPart).append('\n');
        sb.append("│ response_headers: ").append(responseHeaders != null ? headersToLogLine(responseHeaders) : "(null)").append('\n');
        sb.append("│ response_body: ").append(responseBodyPart.isEmpty() ? "(empty)" : responseBodyPart).append('\n');
        sb.append("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        output.println(sb.toString());
    }

    public static String headersToLogLine(Map<String, String> headers) {
        // Null and empty maps both print "(none)". A null value prints as an empty string, the
        // values of credential and cookie headers as "(redacted)", and entries follow the map's
        // iteration order.
        if (headers == null || headers.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (sb.length() > 0) sb.append(" | ");
            String name = e.getKey() != null ? e.getKey().toLowerCase(Locale.ROOT) : "";
            // Lowercasing with Locale.ROOT keeps the match independent of the device locale, and
            // the substring test also catches names like Proxy-Authorization or Set-Cookie.
            boolean secret = name.contains("authorization") || name.contains("cookie");
            sb.append(e.getKey()).append(": ").append(secret ? "(redacted)" : e.getValue() != null ? e.getValue() : "");
        }
        // The joined line is capped at 16384 characters like the other logged parts.
        return truncateForLog(sb.toString(), 1024 * 16);
    }

    /**
     * Builds a CGServiceMonitoringLog and reports it via CGRumProxy.getInstance().traceServiceMonitoring(log).
     * <p>
     * A status code of 1 means success; on error the error's code and JSON are reported instead.
     */
    public void logServiceMonitoring(String url, int elapsedSeconds, String serviceName,
                                     String targetUserId, String responseData,
                                     NetworkError error) {
        try {
            int httpStatusCode;
            // On error the error's own code becomes the status and its JSON replaces the response
            // data, so responseSize then measures that JSON; success is reported as status 1.
            if (error != null) {
                httpStatusCode = error.getCode();
                responseData = error.toJson();
            } else {
                httpStatusCode = 1;
            }
            int responseSize = responseData != null ? responseData.length() : 0;
            int requestSize = targetUserId != null ? targetUserId.length() : 0;

            // Each report gets a freshly generated UUID as request id, unrelated to the caller's
            // requestId, and the fixed gameserver id sdk.
            CGServiceMonitoringLog.Builder builder = new CGServiceMonitoringLog.Builder()
                    .setServiceName(serviceName)
                    .setRequestStatusCode(httpStatusCode)
                    .setHttpUrl(url)
                    .setHttpStatus(error == null ? "success" : "failure")
                    .setHttpLatency(elapsedSeconds)
                    .setRequestSize(requestSize)
                    .setResponseSize(responseSize)
                    .setTargetUserId(targetUserId)
                    .setRequestId(DeviceUtils.createUuid())
                    .setGameserverId("sdk")
                    .setReceivedTs(System.currentTimeMillis())
                    .setResponseData(responseData);
            // The error code field is set only for statuses other than 1, so successful reports
            // carry none.
            if (httpStatusCode != 1) builder.errorCode(httpStatusCode);

            CGServiceMonitoringLog log = builder.build();

            CGRumProxy.getInstance().traceServiceMonitoring(log);

        } catch (Exception e) {
            // Exceptions from building or reporting the record are caught and written to the
            // Android log, so they do not propagate into the HTTP logging path.
            Log.e("ServiceMonitoring", "logServiceMonitoring error: " + e.getMessage());
        }
    }
}
