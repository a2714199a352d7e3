/*
 * Exercises OkHttpEngine's send, upload and download against a local MockWebServer that is started
 * before each test and shut down after it. Queued responses are served one per call in enqueue
 * order, and takeRequest returns what the engine sent, in the same order. Failures arrive as a
 * thrown NetworkError, whose kind the tests read from its JSON form. The progress list collects
 * every value the upload and download callbacks report, so their sequence can be checked.
 */
package com.caltanix.sdk.network.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.caltanix.sdk.network.client.NetworkError;
import com.caltanix.sdk.network.client.NetworkUrl;
import com.caltanix.sdk.network.client.UploadFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OkHttpEngineTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final OkHttpEngine engine = new OkHttpEngine();
    /**
     * JUnit creates a new test object for each test method, so progress values never carry over
     * from one test to the next.
     */
    private final List<Double> progress = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Turns a path, including any query string, into an absolute URL on the running server, parsed
     * the same way app URLs are.
     */
    private NetworkUrl url(String path) {
        return NetworkUrl.parse(server.url(path).toString());
    }

    /**
     * Gives the kind as a name, such as unknown, cancelled or http.
     */
    private static String kindOf(NetworkError error) throws Exception {
        return new JSONObject(error.toJson()).getString("kind");
    }

    @Test
    public void sendCarriesMethodBodyAndHeadersBothWays() throws Exception {
        // Two responses are queued, so the first send gets the 201 with the X-Id header and the
        // second gets the "list" body.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("created").addHeader("X-Id", "42"));
        server.enqueue(new MockResponse().setBody("list"));

        EngineResponse posted = engine.send(TransportHttpRequest.builder()
                .method("POST")
                .url(url("/items"))
                .addHeader("Authorization", "Bearer t")
                .body("{\"a\":1}".getBytes(StandardCharsets.UTF_8), "application/json")
                .timeoutMs(5000)
                .build());
        // This builder sets no method or body, so GET is expected, and the query string must
        // survive into the recorded path.
        EngineResponse got = engine.send(TransportHttpRequest.builder().url(url("/items?page=2")).build());

        assertEquals(201, posted.code);
        assertEquals("created", new String(posted.body, StandardCharsets.UTF_8));
        assertEquals("42", posted.headers.get("X-Id"));
        assertEquals("list", new String(got.body, StandardCharsets.UTF_8));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("Bearer t", post.getHeader("Authorization"));
        // The Content-Type header must come from the second body argument.
        assertEquals("application/json", post.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", post.getBody().readUtf8());
        RecordedRequest get = server.takeRequest();
        assertEquals("GET", get.getMethod());
        assertEquals("/items?page=2", get.getPath());
    }

    @Test
    public void sendFailuresAreUnknownAndCancelIsCancelled() throws Exception {
        // The headers are held back 2 seconds against a 200 ms timeout, and the timeout is
        // expected to surface as kind unknown.
        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        try {
            engine.send(TransportHttpRequest.builder().url(url("/slow")).timeoutMs(200).build());
            fail();
        } catch (NetworkError error) {
            assertEquals("unknown", kindOf(error));
        }

        // With NO_RESPONSE the connection stays open without any answer, so the background send
        // blocks until it is cancelled.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        CompletableFuture<NetworkError> running = CompletableFuture.supplyAsync(() -> {
            try {
                engine.send(TransportHttpRequest.builder().url(url("/hang")).build());
                return null;
            } catch (NetworkError error) {
                return error;
            }
        });
        // The first takeRequest returns the /slow request already recorded above. The second
        // blocks until /hang reaches the server, so cancelAllRequests runs only while that call is
        // in flight.
        server.takeRequest();
        server.takeRequest();
        engine.cancelAllRequests();
        // The cancel must be reported as cancelled. The 5 second limit stops a missed cancel from
        // hanging the test.
        assertEquals("cancelled", kindOf(running.get(5, TimeUnit.SECONDS)));

        // The URL is built before shutdown, so it still points at the now-closed port. The refused
        // connection must also report kind unknown.
        NetworkUrl closed = url("/gone");
        server.shutdown();
        try {
            engine.send(TransportHttpRequest.builder().url(closed).build());
            fail();
        } catch (NetworkError error) {
            assertEquals("unknown", kindOf(error));
        }
    }

    @Test
    public void uploadSendsFieldsAndFilesWithProgress() throws Exception {
        server.enqueue(new MockResponse().setBody("stored"));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("player", "p-1");
        // A field with a null value is expected to be left out of the multipart body.
        fields.put("skipped", null);
        UploadFile named = new UploadFile();
        named.fieldName = "avatar";
        named.fileName = "me.png";
        named.mimeType = "image/png";
        named.data = new byte[]{1, 2, 3};
        // This part has no file name or MIME type, so filename "file" and application/octet-stream
        // are expected. The bare part below also has no field name and falls back to name "file".
        UploadFile unnamed = new UploadFile();
        unnamed.fieldName = "log";
        unnamed.data = "trace".getBytes(StandardCharsets.UTF_8);
        UploadFile bare = new UploadFile();
        bare.data = new byte[]{4};

        // The request sets no method, yet upload is expected to send a multipart/form-data POST
        // that keeps the request's own headers.
        EngineResponse response = engine.upload(
                TransportHttpRequest.builder().url(url("/upload")).addHeader("X-Game", "fc").build(),
                Arrays.asList(named, unnamed, bare), fields, progress::add);

        assertEquals("stored", new String(response.body, StandardCharsets.UTF_8));
        // For this small body exactly two progress values are expected: 0.0 at the start and 1.0
        // at the end.
        assertEquals(Arrays.asList(0.0, 1.0), progress);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("fc", request.getHeader("X-Game"));
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("name=\"player\"") && body.contains("p-1"));
        assertTrue(body, !body.contains("skipped"));
        assertTrue(body, body.contains("name=\"avatar\"; filename=\"me.png\"") && body.contains("image/png"));
        assertTrue(body, body.contains("name=\"log\"; filename=\"file\"") && body.contains("application/octet-stream"));
        assertTrue(body, body.contains("name=\"file\"; filename=\"file\""));
    }

    @Test
    public void downloadWritesTheGivenNameIntoANewFolderWithProgress() throws Exception {
        // The body is 20000 bytes, and the test expects at least one progress value strictly
        // between 0 and 1 before the end.
        byte[] content = new byte[20000];
        Arrays.fill(content, (byte) 7);
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        // The packs/new folder does not exist yet, so download is expected to create it.
        File target = new File(folder.getRoot(), "packs/new");

        // The given name level.bin must win over the last path segment, pack.bin.
        File file = engine.download(url("/files/pack.bin"), target, "level.bin", progress::add);

        assertEquals(new File(target, "level.bin"), file);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertTrue(progress.size() > 2);
        assertTrue(progress.get(0) > 0 && progress.get(0) < 1);
        // The test expects 1.0 twice at the end, so reporting completion only once would fail it.
        assertEquals(1.0, progress.get(progress.size() - 2), 0);
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
    }

    @Test
    public void downloadOutlastsTheCallTimeout() throws Exception {
        // Swaps the private baseClient field, looked up by name, for a client with a 1 second call
        // timeout. The 4-byte body trickles out one byte every 500 ms, taking about 2 seconds, so
        // the download passes only if that call timeout does not cut it off.
        ReflectionHelpers.setField(engine, "baseClient",
                new OkHttpClient.Builder().callTimeout(1, TimeUnit.SECONDS).build());
        server.enqueue(new MockResponse().setBody("slow").throttleBody(1, 500, TimeUnit.MILLISECONDS));

        // A null name and a null progress callback must both be accepted.
        File file = engine.download(url("/slow.bin"), folder.getRoot(), null, null);

        assertEquals("slow", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadNamesTheFileFromHeaderThenPathThenDefaultAndRejectsErrors() throws Exception {
        // The responses are queued in the order of the calls below. A quoted filename that
        // includes a folder is expected to be cut to its last segment, a.zip.
        server.enqueue(new MockResponse().setBody("a").addHeader("Content-Disposition", "attachment; filename=\"dir/a.zip\""));
        server.enqueue(new MockResponse().setBody("d").addHeader("Content-Disposition", "attachment; filename=\"d.zip\"; size=1"));
        // With an unquoted filename followed by another parameter, the name must end at the
        // semicolon.
        server.enqueue(new MockResponse().setBody("e").addHeader("Content-Disposition", "attachment; filename=e.zip; size=1"));
        server.enqueue(new MockResponse().setBody("b"));
        server.enqueue(new MockResponse().setBody("c"));
        server.enqueue(new MockResponse().setResponseCode(404));
        File target = folder.getRoot();

        assertEquals("a.zip", engine.download(url("/x/ignored.bin"), target, null, null).getName());
        assertEquals("d.zip", engine.download(url("/x/ignored.bin"), target, null, null).getName());
        assertEquals("e.zip", engine.download(url("/x/ignored.bin"), target, null, null).getName());
        // An empty name counts as no name, so the last path segment, b.bin, is used.
        assertEquals("b.bin", engine.download(url("/x/b.bin"), target, "", null).getName());
        // The root path has no segment to use, so the default name "download" is expected.
        assertEquals("download", engine.download(url("/"), target, null, null).getName());
        try {
            // A 404 must throw with kind http and the status as its code.
            engine.download(url("/missing.bin"), target, null, null);
            fail();
        } catch (NetworkError error) {
            JSONObject json = new JSONObject(error.toJson());
            assertEquals("http", json.getString("kind"));
            assertEquals(404, json.getInt("code"));
        }
    }
}
