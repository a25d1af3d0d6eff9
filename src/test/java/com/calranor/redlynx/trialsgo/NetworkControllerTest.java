/*
 * Runs the game's network layer against a local HttpServer whose paths act as the game's server.
 * They are an echo, a 404, a path that answers 408 three times, a 2500-character file, and two
 * paths held open by latches. Requests go through NetworkController's static methods, and results
 * are read from Engine.received, which awaitCall polls because replies arrive on other threads.
 * The latches let a test hold one request mid-reply while another ends. tearDown releases them so
 * that no handler stays blocked after a test.
 */
package com.calranor.redlynx.trialsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calranor.redlynx.engine.Engine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Network.class, instrumentedPackages = "com.calranor.redlynx.trialsgo")
public class NetworkControllerTest {
    /**
     * Parallel arrays of request header names and values; /echo returns the X-Game value, so the
     * 42 in a reply shows the header was sent.
     */
    private static final String[] NAMES = {"X-Game"};
    private static final String[] VALUES = {"42"};
    private HttpServer server;
    private String base;
    private final AtomicInteger busyHits = new AtomicInteger();
    /**
     * release lets /slow send its second half and held lets /held answer; heldIn and slowIn signal
     * that each handler has started.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch held = new CountDownLatch(1);
    private final CountDownLatch heldIn = new CountDownLatch(1);
    private final CountDownLatch slowIn = new CountDownLatch(1);
    /**
     * 2500 characters, which is more than two 1024-character download chunks.
     */
    private final String file = "0123456789".repeat(250);

    @Before
    public void setUp() throws IOException {
        Engine.received.clear();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so /held and /slow can block at the
        // same time while other requests are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        // the game's server: echoes method, header and body
        server.createContext("/echo", ex -> reply(ex, 200, (ex.getRequestMethod() + " "
                + ex.getRequestHeaders().getFirst("X-Game") + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/missing", ex -> reply(ex, 404, new byte[0]));
        // Answers 408 to the first three hits and 200 with "done" from the fourth on; the counter
        // belongs to the test instance, so it starts at zero in each test.
        server.createContext("/busy", ex -> reply(ex, busyHits.incrementAndGet() <= 3 ? 408 : 200, "done".getBytes()));
        server.createContext("/file", ex -> reply(ex, 200, file.getBytes()));
        server.createContext("/held", ex -> {
            heldIn.countDown();
            try {
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer now
            }
            reply(ex, 200, "late".getBytes());
        });
        server.createContext("/slow", ex -> {
            slowIn.countDown();
            // Announces 2048 bytes but sends only the first 1024 until release is counted down,
            // which leaves the client mid-read.
            ex.sendResponseHeaders(200, 2048);
            OutputStream out = ex.getResponseBody();
            out.write("s".repeat(1024).getBytes());
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write("s".repeat(1024).getBytes());
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Initialised once per test, after the server is up.
        NetworkController.init();
    }

    @After
    public void tearDown() {
        // Unblocks any handler still waiting before the server stops.
        held.countDown();
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        // The request body is read before answering; an empty reply is sent with length -1, which
        // tells HttpServer there is no response body.
        ex.getRequestBody().readAllBytes();
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Waits until the engine got a call starting with the prefix, and returns it. */
    private static String awaitCall(String prefix) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, then fails and lists every call the
        // engine got.
        for (int i = 0; i < 1000; i++) {
            // Iterates while holding the list's lock, because replies are appended from other
            // threads during the scan.
            synchronized (Engine.received) {
                for (String call : Engine.received) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("engine never got " + prefix + " but " + Engine.received);
    }

    @Test
    public void getSetAndSendDeliverTheReplyWithTheHeaders() throws Exception {
        NetworkController.getServerData(base + "/echo", NAMES, VALUES, "GET");
        // The second value is the reply's length: "GET 42 " is 7 characters, since the GET body is
        // empty.
        assertEquals("loadComplete(GET 42 , 7)", awaitCall("loadComplete"));
        Engine.received.clear();

        NetworkController.setServerData(base + "/echo", "score=9".getBytes(), NAMES, VALUES, "POST");
        // "POST 42 score=9" is 15 characters long.
        assertEquals("loadComplete(POST 42 score=9, 15)", awaitCall("loadComplete"));

        // sendDataToServer returns the reply body to the caller instead of reporting it to the
        // engine.
        byte[] reply = NetworkController.sendDataToServer(base + "/echo", "lap=3".getBytes(), NAMES, VALUES, "PUT", 0);
        assertEquals("PUT 42 lap=3", new String(reply, StandardCharsets.UTF_8));
    }

    @Test
    public void errorStatusReachesTheEngineAndTimeoutsAreRetriedThreeTimes() throws Exception {
        NetworkController.getServerData(base + "/missing", NAMES, VALUES, "GET");
        // A 404 is reported as loadError with the status, not as a reply.
        assertEquals("loadError(404)", awaitCall("load"));
        Engine.received.clear();

        NetworkController.getServerData(base + "/busy", NAMES, VALUES, "GET");
        // The 408s are retried: hits one to three time out and the fourth returns "done" of length
        // 4, so exactly four hits are expected.
        assertEquals("loadComplete(done, 4)", awaitCall("load"));
        assertEquals(4, busyHits.get());
    }

    @Test
    public void aSetEndingWhileAGetRunsLeavesTheGetWhole() throws Exception {
        NetworkController.setServerData(base + "/held", "lap=3".getBytes(), NAMES, VALUES, "POST");
        // Waits until the POST is held inside the server before starting the GET.
        assertTrue(heldIn.await(10, TimeUnit.SECONDS));
        NetworkController.getServerData(base + "/slow", NAMES, VALUES, "GET");
        assertTrue(slowIn.await(10, TimeUnit.SECONDS));
        // The POST now finishes while the GET is stopped halfway through the /slow body.
        held.countDown();
        assertEquals("loadComplete(late, 4)", awaitCall("load"));
        release.countDown();
        // The GET must still deliver all 2048 characters as one reply.
        assertEquals("loadComplete(" + "s".repeat(2048) + ", 2048)", awaitCall("loadComplete(s"));
    }

    @Test
    public void downloadStreamsChunksThenCompletes() throws Exception {
        NetworkController.getDownloadServerData(base + "/file", NAMES, VALUES, "GET");
        awaitCall("downloadComplete");
        StringBuilder got = new StringBuilder();
        List<String> calls = new ArrayList<>(Engine.received);
        // Every call but the last must be a chunk of at most 1024 characters, and the chunks
        // joined in order must equal the file.
        for (String call : calls.subList(0, calls.size() - 1)) {
            assertTrue(call, call.startsWith("downloadLoadComplete("));
            String chunk = call.substring("downloadLoadComplete(".length(), call.lastIndexOf(", "));
            assertTrue(chunk.length() <= 1024);
            got.append(chunk);
        }
        assertEquals(file, got.toString());
    }

    @Test
    public void downloadConnectionTimesOut() throws Exception {
        NetworkController.getDownloadServerData(base + "/file", NAMES, VALUES, "GET");
        awaitCall("downloadComplete");
        // The connection is read from the controller's static field after the download has ended.
        HttpURLConnection connection = ReflectionHelpers.getStaticField(NetworkController.class, "m_downloadUrlConnection");
        assertEquals(60000, connection.getConnectTimeout());
        assertEquals(60000, connection.getReadTimeout());
    }

    @Test
    public void cancelWhileNoDownloadRunsSparesTheNextDownload() throws Exception {
        // A cancel made while no download runs must not carry over and stop the next download.
        NetworkController.cancelDownloadableConnection();
        NetworkController.getDownloadServerData(base + "/file", NAMES, VALUES, "GET");
        awaitCall("downloadComplete");
    }

    @Test
    public void cancelledDownloadEndsWithMinusOneAndTheNextOneRuns() throws Exception {
        NetworkController.getDownloadServerData(base + "/slow", NAMES, VALUES, "GET");
        awaitCall("downloadLoadComplete");
        // Cancelled after the first chunk arrived, while /slow holds back its second half.
        NetworkController.cancelDownloadableConnection();
        assertEquals("downloadLoadError(-1)", awaitCall("downloadLoadError"));
        // The second half is released only after the cancel, and its characters must never reach
        // the engine.
        release.countDown();

        NetworkController.getDownloadServerData(base + "/file", NAMES, VALUES, "GET");
        awaitCall("downloadComplete");
        List<String> calls = new ArrayList<>(Engine.received);
        // One error and one completion, so the cancel ended only the first download.
        assertEquals(1, calls.stream().filter(c -> c.startsWith("downloadLoadError")).count());
        assertEquals(1, calls.stream().filter(c -> c.startsWith("downloadComplete")).count());
        // the part sent after the cancel never reaches the engine
        assertTrue(String.join("", calls).chars().filter(c -> c == 's').count() < 2048);
    }
}
