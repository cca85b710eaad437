/*
 * Tests the web server end to end. Before any test, a site tree is built in a temporary directory,
 * with XML settings for handlers, caching, rewrites and gzip plus a few content files, and
 * `HTTPServer.main` is started once on a free port. Each test then writes raw HTTP/1.1 text over a
 * socket with `request` or `send` and parses the answer with `read`. The nested `Hello`,
 * `RefusingFilter` and `Echo` classes are named in that configuration by class name, so the server
 * runs them while serving. Tests about limits, a bad port or stopping the server start a separate
 * JVM through `startProcess`, so the shared server keeps running.
 */
package com.lantazo.webserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantazo.dynamicpage.DynamicPage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the server as main starts it, on a vhost of the test's own; where the process must end, in
 * a JVM of its own.
 */
class HTTPServerTest {

    @TempDir
    static Path dir;
    /**
     * Set once in `startServer` and used by `send` both to connect and to build the default `Host`
     * header.
     */
    static int port;

    /** Counts visits in the session and fills hello.html. */
    public static class Hello extends HTTP {
        @Override
        public void doProcess(HTTPServer.Request request, HTTPServer.Response response) {
            SessionDTO session = request.getSession();
            // With no `visits` attribute the count starts at 1, otherwise it adds one, so a second
            // request carrying the same session cookie renders "visit 2".
            int visits = session.hasAttribute("visits") ? (Integer) session.getAttribute("visits") + 1 : 1;
            session.setAttribute("visits", visits);
            // Only `name` and `visits` are supplied, so the `${unknown}` placeholder in hello.html
            // comes back unchanged, as the handler test asserts.
            DynamicPage.sendResponse(request.getHtml(), Map.of("name", request.getParameter("name"), "visits", "" + visits), request, response);
        }
    }

    /**
     * Registered as the global filter in server.xml.
     */
    public static class RefusingFilter extends FilterExecutor {
        @Override
        public boolean execute(HTTPServer.Request request, HTTPServer.Response response) {
            // Returning false after printing stops the request; the test expects status 403 with
            // the printed text as the body.
            if (request.getPath().startsWith("/forbidden")) {
                response.print("refused");
                return false;
            }
            return true;
        }
    }

    public static class Echo extends WebSocket {
        /**
         * Static, so the test can wait on it without a reference to the listener instance.
         */
        static final CountDownLatch closed = new CountDownLatch(1);
        HTTPServer.WebSocketServerResponse response;

        @Override
        public void onOpen(HTTPServer.Request request, HTTPServer.WebSocketServerResponse webSocketServerResponse, String[] httpRequestLine) {
            // Kept so that `sendMessage` can write back; a message arriving before `onOpen` would
            // find it still null.
            response = webSocketServerResponse;
        }

        @Override
        public void onMessage(byte[] byteMessage) {
            sendMessage(byteMessage);
        }

        @Override
        public void sendMessage(byte[] byteMessage) {
            response.sendData(byteMessage, true);
        }

        @Override
        public void onClose() {
            closed.countDown();
        }
    }

    /**
     * Header names are lowercased by `read`, so lookups use lowercase keys.
     */
    record Reply(int status, Map<String, String> headers, byte[] body) {
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // `site` becomes the vhost's context folder, with settings under `config` and served files
        // under `content`.
        Path config = Files.createDirectories(dir.resolve("site/config"));
        Path content = Files.createDirectories(dir.resolve("site/content"));
        // `/broken` names a class that does not exist, which the handler test expects to give 500;
        // `/hello` allows only GET and POST.
        Files.writeString(config.resolve("request.xml"), "<root>"
                + "<httprequest><name>/hello</name><class>" + Hello.class.getName() + "</class><htmlLink>hello.html</htmlLink>"
                + "<allow-method>get</allow-method><allow-method>post</allow-method></httprequest>"
                + "<httprequest><name>/broken</name><class>no.such.Handler</class></httprequest>"
                + "<wslistener><name>/echo</name><class>" + Echo.class.getName() + "</class></wslistener></root>");
        // HTML is expected to get `max-age=60`, and every other type falls back to `private`.
        Files.writeString(config.resolve("browser-cache.xml"), "<root><default-cache-control>private</default-cache-control>"
                + "<cache-control><type>text/html</type><time>60</time></cache-control></root>");
        // The capture group carries the rest of the path, so `/old/page.txt` is served as
        // `/page.txt`.
        Files.writeString(config.resolve("rewrite.xml"), "<root><rule><from>/old/(.*)</from><to>/$1</to></rule></root>");
        // Only text/html is listed, so the gzip test expects `page.txt` to come back uncompressed
        // even when gzip is accepted.
        Files.writeString(config.resolve("gzip.xml"), "<root><gzip-encode><type>text/html</type></gzip-encode></root>");
        Files.writeString(content.resolve("index.html"), "<p>index</p>");
        Files.writeString(content.resolve("page.txt"), "page");
        // The file exists, so the 404 for it shows the dot-file is refused rather than missing.
        Files.writeString(content.resolve(".hidden"), "hidden");
        Files.writeString(content.resolve("hello.html"), "Hello ${name}, visit ${visits}, ${unknown}");

        port = freePort();
        // With a keep-alive maximum of 3, the keep-alive test expects `max=2` on the first reply
        // and `close` on the third.
        writeGlobalConfig(dir.resolve("server.xml"), "<serverPort>" + port + "</serverPort><keepAliveMaxValue>3</keepAliveMaxValue>"
                + "<filter>" + RefusingFilter.class.getName() + "</filter>");
        // The tests rely on `main` returning while the server keeps listening on `port`.
        HTTPServer.main(new String[]{dir.resolve("server.xml").toString()});
    }

    /**
     * Wraps the given settings with one `localhost` vhost whose context folder is built from
     * `dir`, so servers in other working directories serve the same files.
     */
    static void writeGlobalConfig(Path file, String settings) throws IOException {
        Files.writeString(file, "<root>" + settings + "<vhost><webSite>localhost</webSite><contextFolder>"
                + dir.resolve("site") + "</contextFolder></vhost></root>");
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick an unused port, which is released again when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Opens a fresh connection per call, so each call sends a single request and reads its single
     * reply.
     */
    static Reply request(String method, String target, String... headers) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            return send(socket, new BufferedInputStream(socket.getInputStream()), method, target, "", headers);
        }
    }

    /**
     * `in` must be the same stream on each call for one socket, because a buffered stream may
     * already hold bytes of the next reply.
     */
    static Reply send(Socket socket, InputStream in, String method, String target, String body, String... headers) throws IOException {
        StringBuilder head = new StringBuilder(method + " " + target + " HTTP/1.1\r\n");
        // A default `Host` is added only when the caller gives none, so passing `Host:
        // unknown.example` replaces it.
        if (Arrays.stream(headers).noneMatch(h -> h.startsWith("Host:"))) {
            head.append("Host: localhost:").append(port).append("\r\n");
        }
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        // The body follows the blank line as given; callers with a body must pass their own
        // `Content-Length` header.
        socket.getOutputStream().write(head.append("\r\n").append(body).toString().getBytes(StandardCharsets.UTF_8));
        return read(in);
    }

    /**
     * For `HTTP/1.1 200 OK` the second space-separated token gives 200; each header is split at
     * its first ": ".
     */
    static Reply read(InputStream in) throws IOException {
        int status = Integer.parseInt(HTTPServer.readLine(in).split(" ")[1]);
        Map<String, String> replyHeaders = new HashMap<>();
        for (String line = HTTPServer.readLine(in); !line.isEmpty(); line = HTTPServer.readLine(in)) {
            String[] nameValue = line.split(": ", 2);
            replyHeaders.put(nameValue[0].toLowerCase(), nameValue[1]);
        }
        // Reads exactly `content-length` bytes so the stream stops at the next reply; a reply
        // without that header makes `parseInt` throw.
        return new Reply(status, replyHeaders, in.readNBytes(Integer.parseInt(replyHeaders.get("content-length"))));
    }

    @Test
    void servesStaticFilesAndRefusesMissingHiddenOrOutsideOnes() throws Exception {
        Reply index = request("GET", "/");
        assertEquals(200, index.status());
        assertEquals("<p>index</p>", index.text());
        assertEquals("text/html", index.headers().get("content-type"));
        // The doubled slash must still resolve to `page.txt`.
        assertEquals("page", request("GET", "//page.txt").text());

        assertEquals(404, request("GET", "/missing.txt").status());
        assertEquals(404, request("GET", "/.hidden").status());
        // A path climbing out of `content` into `config` must answer 404.
        assertEquals(404, request("GET", "/../config/request.xml").status());
        // No vhost matches this host, so the request is expected to get 404.
        assertEquals(404, request("GET", "/", "Host: unknown.example").status());
        // `%zz` is not a valid percent escape, so the request is expected to get 400.
        assertEquals(400, request("GET", "/%zz").status());
    }

    @Test
    void gzipsListedTypesForClientsThatAcceptIt() throws Exception {
        Reply html = request("GET", "/index.html", "Accept-Encoding: gzip, deflate");
        assertEquals("gzip", html.headers().get("content-encoding"));
        // The body is decompressed here to show it is real gzip of the file.
        assertEquals("<p>index</p>", new String(new GZIPInputStream(new ByteArrayInputStream(html.body())).readAllBytes()));

        assertNull(request("GET", "/index.html").headers().get("content-encoding"));
        assertEquals("page", request("GET", "/page.txt", "Accept-Encoding: gzip").text());
    }

    @Test
    void setsCacheControlByContentTypeElseTheDefault() throws Exception {
        assertEquals("max-age=60", request("GET", "/index.html").headers().get("cache-control"));
        assertEquals("private", request("GET", "/page.txt").headers().get("cache-control"));
    }

    @Test
    void rewritesThePathBeforeServingIt() throws Exception {
        assertEquals("page", request("GET", "/old/page.txt").text());
    }

    @Test
    void runsHandlerForAllowedMethodsOnly() throws Exception {
        // `%20` must be decoded, so the name renders as "Ann Lee".
        Reply get = request("GET", "/hello?name=Ann%20Lee");
        assertEquals(200, get.status());
        assertEquals("text/html; charset=UTF-8", get.headers().get("content-type"));
        assertEquals("Hello Ann Lee, visit 1, ${unknown}", get.text());

        try (Socket socket = new Socket("localhost", port)) {
            // The body `name=Bob` is 8 bytes, matching the `Content-Length` passed with it.
            Reply post = send(socket, socket.getInputStream(), "POST", "/hello", "name=Bob",
                    "Content-Type: application/x-www-form-urlencoded", "Content-Length: 8");
            assertTrue(post.text().startsWith("Hello Bob,"));
        }
        // DELETE is not among the allowed methods, so the server is expected to answer 405.
        assertEquals(405, request("DELETE", "/hello?name=x").status());
        assertEquals(500, request("GET", "/broken").status());
    }

    @Test
    void keepsSessionByCookieUntilSessionClearTaskDropsIt() throws Exception {
        Reply first = request("GET", "/hello?name=a");
        String cookie = first.headers().get("set-cookie");
        assertTrue(cookie.startsWith("webSessionId="));
        // Keeps only `webSessionId=value`, dropping the attributes after the first ';'.
        String id = cookie.substring(0, cookie.indexOf(';'));

        Reply second = request("GET", "/hello?name=a", "Cookie: " + id);
        assertEquals("Hello a, visit 2, ${unknown}", second.text());
        // A known session cookie must not be issued again.
        assertNull(second.headers().get("set-cookie"));

        Thread.sleep(5);
        // Run directly instead of on a schedule; the next request starting again at visit 1 shows
        // the session was dropped.
        new SessionClearTask(0, new ThreadGroup("test")).run();
        Reply third = request("GET", "/hello?name=a", "Cookie: " + id);
        assertEquals("Hello a, visit 1, ${unknown}", third.text());
        assertNotEquals(cookie, third.headers().get("set-cookie"));
    }

    @Test
    void filterCanRefuseARequest() throws Exception {
        Reply refused = request("GET", "/forbidden/page.txt");
        assertEquals(403, refused.status());
        assertEquals("refused", refused.text());
    }

    @Test
    void keepsConnectionAliveUpToTheConfiguredCount() throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            Reply first = send(socket, in, "GET", "/page.txt", "");
            // The count starts at 3 and this reply already uses one, which gives `max=2`.
            assertEquals("timeout=15, max=2", first.headers().get("keep-alive"));
            assertEquals("page", send(socket, in, "GET", "/page.txt", "").text());
            Reply last = send(socket, in, "GET", "/page.txt", "");
            // The third reply ends the allowed count, so the server marks it `close` and closes
            // the socket, which makes the next read return -1.
            assertEquals("close", last.headers().get("connection"));
            assertEquals(-1, in.read());
        }
    }

    @Test
    void echoesWebSocketFramesAndClosesOnACloseFrame() throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            // A read that waits longer than 5 s fails the test instead of hanging it.
            socket.setSoTimeout(5000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String key = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes());
            socket.getOutputStream().write(("GET /echo HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
            assertEquals("HTTP/1.1 101 Switching Protocols", HTTPServer.readLine(in));
            Map<String, String> headers = new HashMap<>();
            for (String line = HTTPServer.readLine(in); !line.isEmpty(); line = HTTPServer.readLine(in)) {
                headers.put(line.split(": ")[0], line.split(": ")[1]);
            }
            // The expected accept value is Base64 of SHA-1 over the key followed by the fixed
            // WebSocket GUID.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
            assertEquals(Base64.getEncoder().encodeToString(digest), headers.get("Sec-WebSocket-Accept"));

            OutputStream out = socket.getOutputStream();
            byte[] first = maskedFrame(0x81, "hello".getBytes());
            // Sending the first byte alone, then the rest after a pause, makes the server handle a
            // frame split across reads.
            out.write(first, 0, 1);
            Thread.sleep(200);
            out.write(first, 1, first.length - 1);
            // Both frames go in one write, so the server must separate frames arriving together,
            // one of them 300 bytes long.
            ByteArrayOutputStream twoFrames = new ByteArrayOutputStream();
            twoFrames.write(maskedFrame(0x81, "x".repeat(300).getBytes()));
            twoFrames.write(maskedFrame(0x81, "bye".getBytes()));
            out.write(twoFrames.toByteArray());
            for (byte[] message : new byte[][]{"hello".getBytes(), "x".repeat(300).getBytes(), "bye".getBytes()}) {
                // Server frames are unmasked, so the second byte is the length itself: `hello`
                // gives 5, and 300 gives 126 followed by 0x01 0x2C.
                assertEquals(0x81, in.read());
                int length = in.read();
                if (length == 126) {
                    length = (in.read() << 8) | in.read();
                }
                assertArrayEquals(message, in.readNBytes(length));
            }
            out.write(maskedFrame(0x89, "ping".getBytes()));
            out.write(maskedFrame(0x88, new byte[0]));
            // An immediate -1 shows the server sent nothing more after the ping and the close
            // frame, only closing the connection.
            assertEquals(-1, in.read());
            assertTrue(Echo.closed.await(5, TimeUnit.SECONDS));
        }
    }

    /**
     * Builds a client frame; clients must mask, so the length byte carries 0x80.
     */
    static byte[] maskedFrame(int finAndOpcode, byte[] payload) throws IOException {
        byte[] mask = {1, 2, 3, 4};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(finAndOpcode);
        // Up to 125 bytes fit in seven bits; longer payloads use 126 plus a 16-bit big-endian
        // length, so this helper stops at 65535 bytes.
        if (payload.length <= 125) {
            frame.write(0x80 | payload.length);
        } else {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xFF);
        }
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) {
            // Each byte is XORed with the mask byte at `i % 4`, e.g. `h` XOR 1 for the first byte.
            frame.write(payload[i] ^ mask[i % 4]);
        }
        return frame.toByteArray();
    }

    @Test
    void rereadsAChangedContentFileIntoTheCache() throws Exception {
        Path file = dir.resolve("site/content/live.txt");
        Files.writeString(file, "before");
        assertEquals("before", request("GET", "/live.txt").text());
        Files.writeString(file, "after");
        // Moving the modification time 2 s ahead makes the change visible even when both writes
        // fall in the same timestamp tick.
        file.toFile().setLastModified(file.toFile().lastModified() + 2000);

        long deadline = System.currentTimeMillis() + 25000;
        // Polls every 500 ms for up to 25 s; the assertion below then reports the result if the
        // new content never appears.
        while (!request("GET", "/live.txt").text().equals("after") && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
        }
        assertEquals("after", request("GET", "/live.txt").text());
    }

    static Process startProcess(Path workDir, String... args) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String[] command = new String[args.length + 3];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 3, args.length);
        // Runs the same Java binary and classpath as the tests, with stderr merged so all output
        // can be read from `getInputStream`.
        return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
    }

    @Test
    void refusesABadPortWithAMessage() throws Exception {
        Path config = dir.resolve("bad-port.xml");
        // 65536 is one above the largest TCP port.
        writeGlobalConfig(config, "<serverPort>65536</serverPort>");
        Process process = startProcess(dir, HTTPServer.class.getName(), config.toString());
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertNotEquals(0, process.exitValue());
        assertTrue(new String(process.getInputStream().readAllBytes()).contains("No port provided or incorrect port"));
    }

    /** A server in a JVM of its own, in its own working directory, answering on the port it returns. */
    static int startServerProcess(Path workDir, Process[] process, String settings) throws Exception {
        // The process is handed back through the one-element array, so the caller can destroy it
        // in `finally`.
        int processPort = freePort();
        writeGlobalConfig(workDir.resolve("server.xml"), "<serverPort>" + processPort + "</serverPort>" + settings);
        process[0] = startProcess(workDir, HTTPServer.class.getName(), "server.xml");
        long deadline = System.currentTimeMillis() + 30000;
        // Waits until a connection is accepted or 30 s pass; the port is returned either way, and
        // a server that never answers fails the requests that follow.
        while (!answers(processPort) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        return processPort;
    }

    @Test
    void servesAtMostMaxClientConnectionsAtOnce() throws Exception {
        Process[] process = new Process[1];
        int processPort = startServerProcess(Files.createDirectories(dir.resolve("max")), process, "<maxClient>1</maxClient>");
        try (Socket first = new Socket("localhost", processPort); Socket second = new Socket("localhost", processPort)) {
            assertEquals(200, send(first, first.getInputStream(), "GET", "/page.txt", "").status());
            second.setSoTimeout(1000);
            // The OS accepts the second connection, but with one client allowed the server must
            // not answer it while the first is open.
            assertThrows(SocketTimeoutException.class, () -> send(second, second.getInputStream(), "GET", "/page.txt", ""));
            first.close();
            second.setSoTimeout(10000);
            // Once the first socket closes, the request already sent on the second is answered, so
            // only the reply is read.
            assertEquals("page", read(second.getInputStream()).text());
        } finally {
            process[0].destroyForcibly();
        }
    }

    @Test
    void shutdownFileStopsTheServer() throws Exception {
        Path workDir = Files.createDirectories(dir.resolve("stop"));
        Process[] process = new Process[1];
        startServerProcess(workDir, process, "");
        try {
            // The file is made in the working directory the server process was started in.
            Files.createFile(workDir.resolve("shutdown.dat"));
            assertTrue(process[0].waitFor(15, TimeUnit.SECONDS));
            assertEquals(0, process[0].exitValue());
            assertTrue(new String(process[0].getInputStream().readAllBytes()).contains("server stopping"));
        } finally {
            process[0].destroyForcibly();
        }
    }

    static boolean answers(int port) {
        // Any accepted connection counts as answering; a refused one ends in the `IOException`
        // branch.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void logMainPrintsOneLinePerLevelThatIsOn() throws Exception {
        // Runs the logger's own `main` in a separate JVM and checks which levels it prints.
        Process process = startProcess(dir, "com.lantazo.webserver.utils.Log");
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(output.contains("INFO  Log --> Info info"), output);
        assertTrue(output.contains("ERROR Log --> Error info"), output);
        assertTrue(output.contains("FATAL Log --> Fatal info"), output);
        // Debug output must be absent, so that level is expected to be off.
        assertFalse(output.contains("Debug info"), output);
    }
}
