/*
 * Unit checks for three client-side value types: NetworkError's text and JSON forms, NetworkUrl
 * parsing, and the TransportHttpRequest builder's defaults and checks. Each test builds values
 * directly, with no server, and compares them to exact strings, so a change to a format, key name
 * or default in those types fails here.
 */
package com.caltanix.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.engine.TransportHttpRequest;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    @Test
    public void networkErrorTextAndJsonCarryOnlyWhatIsSet() throws Exception {
        // An HTTP error with a null second argument. The text form is expected to hold only the
        // kind, the code and a fixed "HTTP 503" message, while the third argument appears only in
        // the JSON, as the body snippet.
        NetworkError http = NetworkError.http(503, null, "busy");
        assertEquals("[http(code:503)] HTTP 503", http.toString());
        JSONObject httpJson = new JSONObject(http.toJson());
        assertEquals(1, httpJson.getInt("kind_raw_value"));
        // A null uuid is expected as an empty string, not as a missing key.
        assertEquals("", httpJson.getString("request_uuid"));
        assertEquals("busy", httpJson.getString("http_response_body_snippet"));
        // No context was given, so the key must be left out entirely.
        assertFalse(httpJson.has("uni_context"));

        // The last argument is an empty string. It is expected to be dropped, so the text shows
        // uuid and uni_context but no cause, and the JSON has no uni_cause.
        NetworkError gateway = NetworkError.gateway(40, "denied", "u-1", "ctx", "");
        assertEquals("[gateway(code:40)] denied | uuid:u-1 | uni_context:ctx", gateway.toString());
        JSONObject gatewayJson = new JSONObject(gateway.toJson());
        assertEquals("ctx", gatewayJson.getString("uni_context"));
        assertFalse(gatewayJson.has("uni_cause"));

        NetworkError unknown = NetworkError.unknown(new IOException("reset"));
        // A wrapped exception's message is expected as both the main text and the cause text. The
        // code reads 0 in the text, but the JSON raw value is 99.
        assertEquals("[unknown(code:0)] reset | cause:reset", unknown.toString());
        JSONObject unknownJson = new JSONObject(unknown.toJson());
        assertEquals(99, unknownJson.getInt("kind_raw_value"));
        assertEquals("java.io.IOException", unknownJson.getString("underlying_type"));
        // Passing an existing NetworkError to unknown() must return that same object rather than
        // wrapping it again.
        assertSame(gateway, NetworkError.unknown(gateway));
    }

    @Test
    public void networkUrlRejectsBlankAndRelativeText() {
        // Input of only whitespace counts as blank. Null is rejected with the same exception type,
        // but its message is not checked.
        assertEquals("url required", assertThrows(IllegalArgumentException.class, () -> NetworkUrl.parse(" ")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> NetworkUrl.parse(null));
        assertEquals("absolute URL required: example.com/a",
                assertThrows(IllegalArgumentException.class, () -> NetworkUrl.parse("example.com/a")).getMessage());
        // Spaces around the text are trimmed before parsing, and two parses of the same text
        // compare equal.
        assertEquals("https://example.com/a", NetworkUrl.parse(" https://example.com/a ").toString());
        assertEquals(NetworkUrl.parse("https://example.com/a"), NetworkUrl.parse("https://example.com/a"));
    }

    @Test
    public void requestBuilderDefaultsAndChecks() {
        // The builder is expected to tolerate nulls. A null method falls back to GET, and a later
        // null url keeps the earlier one. A null header value is skipped, and a repeated header
        // name replaces the old value, leaving one header, A=2.
        TransportHttpRequest request = TransportHttpRequest.builder()
                .method(null)
                .url(NetworkUrl.parse("https://example.com/a"))
                .url(null)
                .addHeader("A", "1")
                .addHeader("B", null)
                .addHeader("A", "2")
                .body(null, "text/plain")
                .build();
        assertEquals("GET", request.getMethod());
        assertEquals("https://example.com/a", request.getUrl());
        assertEquals(1, request.getHeaders().size());
        assertEquals("2", request.getHeaders().get("A"));
        // A null body array means no body, while an empty array counts as a body that is present.
        assertTrue(request.isBodyAbsent());
        assertFalse(TransportHttpRequest.builder().url(NetworkUrl.parse("https://e.com"))
                .body(new byte[0], null).build().isBodyAbsent());
        // An unset timeout reads 0, and the header map handed out is read-only.
        assertEquals(0, request.getTimeoutMs());
        assertThrows(UnsupportedOperationException.class, () -> request.getHeaders().put("C", "3"));
        // A missing url fails in build() with IllegalStateException.
        assertEquals("url required", assertThrows(IllegalStateException.class,
                () -> TransportHttpRequest.builder().build()).getMessage());
    }
}
