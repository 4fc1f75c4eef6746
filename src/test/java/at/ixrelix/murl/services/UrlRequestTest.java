/*
 * Sends GET and POST requests through MurlJniBridge to an HttpServer on the loopback interface and
 * checks, from the calls NativeEngine records, how each request ends. Results are polled for
 * rather than expected at once: await() scans the recorded calls until the finished or rejected
 * call for a request id appears. assertData() checks that the response data arrived in one call of
 * the right size before the finish. setUp starts the server on a free port before launching the
 * host, and tearDown stops it after each test.
 */
package at.ixrelix.murl.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixrelix.murl.MurlJniBridge;
import at.ixrelix.murl.host.GameHost;
import at.ixrelix.murl.host.NativeEngine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** URL requests, sent through MurlJniBridge, against a server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class UrlRequestTest
{
    private HttpServer server;
    private String base;
    private long h;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes method, content type and body; /missing answers 404.
        server.createContext("/echo", this::echo);
        server.createContext("/missing", ex -> {
            // A length of -1 sends the 404 with no body at all.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        // The port is read back after binding because it was chosen by the system.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        GameHost.launch();
        h = GameHost.handle();
    }

    @After
    public void tearDown()
    {
        // stop(0) shuts down at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void getResponseReachesTheEngineThenFinishes() throws Exception
    {
        // 11 is the request id that the engine's callbacks carry; 5f is the timeout argument.
        MurlJniBridge.SendGetUrlRequest(h, 11, base + "/echo", 5f);
        assertEquals("UrlRequestFinished(11)", await(11));
        // A GET sends no Content-Type and no body, so the echo reads "GET null ".
        assertData(11, "GET null ");
    }

    @Test
    public void postSendsBodyAndContentType() throws Exception
    {
        byte[] body = "score=42".getBytes(StandardCharsets.UTF_8);
        MurlJniBridge.SendPostUrlRequest(h, 12, base + "/echo", body, "application/x-www-form-urlencoded", 5f);
        assertEquals("UrlRequestFinished(12)", await(12));
        // The echo shows that the method, the content type and the body all arrived as sent.
        assertData(12, "POST application/x-www-form-urlencoded score=42");
    }

    @Test
    public void errorStatusAndRefusedConnectionAreRejected() throws Exception
    {
        MurlJniBridge.SendGetUrlRequest(h, 13, base + "/missing", 5f);
        assertEquals("UrlRequestRejected(13)", await(13));
        // A 404 counts as a rejection, and no response data is passed to the engine for it.
        assertFalse(NativeEngine.has("UrlRequestNotifyResponseData(13,"));

        int closedPort;
        // Binding a socket and then closing it gives a port with nothing listening, so the request
        // to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = socket.getLocalPort();
        }
        MurlJniBridge.SendGetUrlRequest(h, 14, "http://127.0.0.1:" + closedPort + "/", 1f);
        assertEquals("UrlRequestRejected(14)", await(14));
    }

    private void echo(HttpExchange ex) throws java.io.IOException
    {
        // Headers.getFirst returns null for an absent header, which is why a GET echoes "null".
        String reply = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        // The exact length is sent before the body, and assertData expects the same number in the
        // engine's data call.
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(data);
        }
    }

    /** The end of request id as the engine got it: its finished or rejected call. */
    private static String await(long id) throws InterruptedException
    {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, and returns null on timeout
        // so the caller's assertEquals fails instead of hanging.
        for (int i = 0; i < 1000; i++)
        {
            for (String call : NativeEngine.calls())
            {
                // Either ending counts here; the caller asserts which one it got.
                if (call.equals("UrlRequestFinished(" + id + ")") || call.equals("UrlRequestRejected(" + id + ")"))
                {
                    return call;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The data came in one block of its size, before the request finished. */
    private static void assertData(long id, String reply)
    {
        List<String> calls = NativeEngine.calls();
        String data = NativeEngine.last("UrlRequestNotifyResponseData");
        // The data call reads "(id, text, length)", with the text beginning with the echoed reply.
        assertTrue(data, data.startsWith("UrlRequestNotifyResponseData(" + id + ", " + reply));
        // The length must equal the reply's length: "GET null " is 9 characters and, being ASCII,
        // also 9 bytes.
        assertTrue(data, data.endsWith(", " + reply.length() + ")"));
        // The data call must appear in the recorded order before the finish call.
        assertTrue(calls.indexOf(data) < calls.indexOf("UrlRequestFinished(" + id + ")"));
    }
}
