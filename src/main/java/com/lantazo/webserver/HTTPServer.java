/*
 * Runs the web server. main loads settings, builds the filter, cache handler, session timer and
 * one context listener per vhost. It then starts an accept thread that queues sockets and a
 * dispatch thread that gives each socket its own thread in the connections group. Each connection
 * thread loops in serve, which parses a Request and lets handle fill a Response from a rewrite,
 * the filter, a handler, a WebSocket listener or a cached file. serve then writes the Response
 * with keep-alive headers. stop() closes the listening socket, shuts the helpers down, tells each
 * listener and exits.
 */
package com.lantazo.webserver;

import com.lantazo.cache.Cache;
import com.lantazo.cache.CacheFile;
import com.lantazo.cache.CacheHandler;
import com.lantazo.settings.GlobalConfig;
import com.lantazo.settings.HTTPRequest;
import com.lantazo.settings.Settings;
import com.lantazo.settings.VHost;
import com.lantazo.settings.VHostConfig;
import com.lantazo.webserver.utils.Log;
import com.lantazo.webserver.utils.ReceivedRequestQueue;
import com.lantazo.webserver.utils.StringProcessing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the server from the global config file given as the first argument and answers each
 * connection: static files through the Cache, handlers and WebSocket listeners from request.xml.
 */
public class HTTPServer {

    private static final Log logger = new Log(HTTPServer.class.getSimpleName());
    /**
     * Appended to the client's Sec-WebSocket-Key before the SHA-1 hash, as the WebSocket handshake
     * requires.
     */
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * Every connection thread runs in this group; dispatch counts its active threads against the
     * max client setting, and the group is handed to SessionClearTask.
     */
    private static final ThreadGroup connections = new ThreadGroup("connections");
    /**
     * Filled once in main and walked by stop(); being copy-on-write, it can be iterated without a
     * lock.
     */
    private static final List<ServerContextListener> listeners = new CopyOnWriteArrayList<>();
    private static FilterExecutor filter;
    private static ServerSocket serverSocket;
    private static CacheHandler cacheHandler;
    private static Timer timer;

    public static void main(String[] args) {
        if (args.length < 1) {
            logger.fatal("usage: HTTPServer <global config file>");
            System.exit(1);
        }
        try {
            // Settings must be loaded before anything reads the config; a failure anywhere in this
            // block exits with status 1 before any thread is started.
            Settings.getInstance().load(args[0]);
            GlobalConfig config = Settings.getInstance().getGlobalConfig();
            int port = config.getServerPort();
            filter = (FilterExecutor) newInstance(config.getFilterMethod());
            serverSocket = new ServerSocket(port);

            cacheHandler = new CacheHandler();
            cacheHandler.start();
            timer = new Timer(true);
            // A daemon timer, so it never keeps the JVM alive; the session task first runs after
            // one minute and then every minute.
            timer.schedule(new SessionClearTask(config.getSessionClearTime(), connections), 60000, 60000);

            // Each host's context listener is created by class name and started before connections
            // are accepted, then kept for onStop.
            for (VHost vHost : config.getvHostMap().values()) {
                ServerContextListener listener = (ServerContextListener) newInstance(vHost.getvHostConfig().getContextListener());
                listener.onStart(vHost);
                listeners.add(listener);
            }
            logger.info("listening on port " + port);
        } catch (Exception e) {
            logger.fatal("server not started: " + e.getMessage(), e);
            System.exit(1);
        }
        // These threads are not daemons, so the process lives until stop() calls System.exit.
        new Thread(HTTPServer::accept, "accept").start();
        new Thread(HTTPServer::dispatch, "dispatch").start();
    }

    /**
     * Closes the listening socket first, which ends the accept loop, then stops the cache handler,
     * the timer and each listener in start order before exiting with status 0.
     */
    public static synchronized void stop() {
        logger.info("server stopping");
        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.error(e, e);
        }
        cacheHandler.shutDown();
        timer.cancel();
        for (ServerContextListener listener : listeners) {
            listener.onStop();
        }
        System.exit(0);
    }

    /**
     * Needs a no-argument constructor; it builds the filter, the listeners, the handlers and the
     * WebSocket classes, with a fresh object on every call.
     */
    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static void accept() {
        // Runs until stop() closes the socket; the pending accept then throws, the exception is
        // logged and the loop test ends the loop.
        while (!serverSocket.isClosed()) {
            try {
                ReceivedRequestQueue.getInstance().push(serverSocket.accept());
            } catch (IOException e) {
                logger.debug(e);
            }
        }
    }

    private static void dispatch() {
        while (true) {
            Socket socket = ReceivedRequestQueue.getInstance().pop();
            // The limit is read on every pass, so a reloaded max client value applies at once;
            // activeCount is an estimate, polled every 10 ms.
            while (connections.activeCount() >= Settings.getInstance().getGlobalConfig().getMaxClient()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            new Thread(connections, () -> serve(socket)).start();
        }
    }

    /**
     * Answers requests on one connection until the client asks to close, the keep-alive count is
     * used up, it stays idle past the keep-alive time out, or a WebSocket takes it over.
     */
    private static void serve(Socket socket) {
        try (socket) {
            GlobalConfig config = Settings.getInstance().getGlobalConfig();
            int timeOut = config.getKeepAliveTimeOut();
            // The keep-alive time out is in seconds and bounds each wait for the next request;
            // when it runs out, SocketTimeoutException ends the connection with only a debug log.
            socket.setSoTimeout(timeOut * 1000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            for (int served = 1; ; served++) {
                String requestLine = readLine(in);
                // The client closed the stream before sending another request line.
                if (requestLine == null) {
                    return;
                }
                Response response = new Response();
                Request request;
                try {
                    request = new Request(requestLine, in);
                } catch (RuntimeException e) {
                    error(response, 400);
                    write(out, response, false, 0, 0);
                    return;
                }
                // True means a WebSocket took the connection; nothing more is written here and
                // try-with-resources closes the socket.
                if (handle(socket, in, request, response)) {
                    return;
                }
                // Only set when getSession made a new session during handling.
                if (request.newSessionId != null) {
                    response.headers.append("Set-Cookie: webSessionId=").append(request.newSessionId).append("; Path=/\r\n");
                }
                // With a max of 100, the first response gets left 99 and sends max=99; the
                // hundredth gets left 0 and closes. A max of 1 or less closes after the first
                // response.
                int left = config.getKeepAliveMaxValue() - served;
                boolean keepAlive = left > 0 && !"close".equalsIgnoreCase(request.headers.get("connection"));
                write(out, response, keepAlive, timeOut, left);
                if (!keepAlive) {
                    return;
                }
            }
        } catch (SocketTimeoutException e) {
            logger.debug("connection idle past keep-alive time out");
        } catch (Exception e) {
            logger.debug(e, e);
        }
    }

    /**
     * Fills the response for one request; true when a WebSocket listener took the connection.
     */
    private static boolean handle(Socket socket, InputStream in, Request request, Response response) throws Exception {
        // Hosts are keyed without a port, since Request strips it; an unknown host gets 404.
        VHost vHost = Settings.getInstance().getGlobalConfig().getvHostMap().get(request.host);
        if (vHost == null) {
            error(response, 404);
            return false;
        }
        VHostConfig vHostConfig = vHost.getvHostConfig();
        // Rewriting happens before the filter and every lookup, so they all see the rewritten
        // path.
        request.path = rewrite(request.path, vHostConfig.getRewriteRules());

        // A refused request gets 403 with whatever body the filter printed.
        if (!filter.execute(request, response)) {
            response.status = 403;
            return false;
        }

        HTTPRequest httpRequest = vHostConfig.getHttpRequestMap().get(request.path);
        String webSocketClass = vHostConfig.getWebSocketRequestMap().get(request.path);
        if (httpRequest != null) {
            // Allowed methods are stored in lower case, so "GET" is checked as "get"; with no
            // allow-method tag only get passes.
            if (!httpRequest.getAllowMethod().contains(request.method.toLowerCase())) {
                error(response, 405);
                return false;
            }
            // Lets getHtml find this handler's htmlLink file.
            request.httpRequest = httpRequest;
            try {
                ((HTTP) newInstance(httpRequest.getClassName())).doProcess(request, response);
            } catch (Exception | LinkageError e) {
                logger.error(e, e);
                // Drops whatever the handler printed before failing, so only the 500 text is sent.
                response.body.setLength(0);
                error(response, 500);
            }
        } else if (webSocketClass != null && "websocket".equalsIgnoreCase(request.headers.get("upgrade"))) {
            WebSocket listener;
            try {
                listener = (WebSocket) newInstance(webSocketClass);
            } catch (Exception | LinkageError e) {
                logger.error(e, e);
                error(response, 500);
                return false;
            }
            // Sec-WebSocket-Accept is the base64 form of this digest.
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((request.headers.get("sec-websocket-key") + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1));
            // Written straight to the socket, not through serve's buffered stream, whose earlier
            // responses write() has already flushed.
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // Removes the keep-alive read time out so an idle WebSocket is not cut off.
            socket.setSoTimeout(0);

            WebSocketServerResponse webSocketServerResponse = new WebSocketServerResponse(socket);
            listener.onOpen(request, webSocketServerResponse, request.requestLine.split(" "));
            // Frames are read from the same buffered stream as the headers, so bytes it has
            // already buffered are not lost; once read returns, serve closes the socket.
            new ReceiveMessage(request, listener, in).read(webSocketServerResponse);
            return true;
        } else {
            // A path ending in a slash gets the index page: "/docs/" becomes "/docs/index.html"
            // with the default.
            String path = request.path.endsWith("/") ? request.path + vHostConfig.getIndexPage() : request.path;
            CacheFile file = Cache.getInstance().get(request.host, path);
            if (file == null) {
                error(response, 404);
                return false;
            }
            // Guessed from the file name only; an unknown extension is sent as
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(path);
            response.contentType = type == null ? "application/octet-stream" : type;
            // Needs both conditions: the client must accept gzip and the type must be listed
            // exactly, so "text/html" in gzip.xml matches an .html file.
            if (request.headers.getOrDefault("accept-encoding", "").contains("gzip") && vHostConfig.getGzipList().contains(response.contentType)) {
                response.data = file.getGZipData();
                response.headers.append("Content-Encoding: gzip\r\n");
            } else {
                response.data = file.getData();
            }
            String time = vHostConfig.getBrowserCacheMap().get(response.contentType);
            // With "60" for text/css a .css file gets max-age=60; other types get the default,
            // which is "no-cache" unless browser-cache.xml sets one.
            response.headers.append("Cache-Control: ").append(time == null ? vHostConfig.getDefaultCacheControl() : "max-age=" + time).append("\r\n");
        }
        return false;
    }

    /**
     * The first rule whose regex matches the whole path gives the new path.
     */
    private static String rewrite(String path, Map<String, String> rules) {
        // Rules run in file order and the first full match wins; later rules are not tried on the
        // result.
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            Matcher matcher = Pattern.compile(rule.getKey()).matcher(path);
            if (matcher.matches()) {
                StringBuilder rewritten = new StringBuilder();
                // Since matches() consumed the whole path, appendReplacement alone builds the
                // result with group references filled in: the rule /old/(.*) to /new/$1 turns
                // /old/a.html into /new/a.html.
                matcher.appendReplacement(rewritten, rule.getValue());
                return rewritten.toString();
            }
        }
        return path;
    }

    private static void error(Response response, int status) {
        response.status = status;
        // The body becomes the status text, such as "404 Not Found".
        response.print(status + " " + reason(status));
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            // Any other code, 500 included, reads Internal Server Error.
            default:
                return "Internal Server Error";
        }
    }

    private static void write(OutputStream out, Response response, boolean keepAlive, int timeOut, int left) throws IOException {
        // Raw file bytes take precedence over printed text; the text is encoded as UTF-8 to match
        // the default content type.
        byte[] body = response.data != null ? response.data : response.body.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status))
                .append("\r\nContent-Type: ").append(response.contentType)
                .append("\r\nContent-Length: ").append(body.length).append("\r\n")
                .append(response.headers);
        // Keep-Alive tells the client the time out in seconds and how many requests are left.
        if (keepAlive) {
            head.append("Connection: keep-alive\r\nKeep-Alive: timeout=").append(timeOut).append(", max=").append(left).append("\r\n");
        } else {
            head.append("Connection: close\r\n");
        }
        // Header text is ISO-8859-1; the blank line ends the head before the body.
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * One line without its CR LF; null at the end of the stream.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Every CR is dropped, not only one before LF, and a line cut off by the end of the stream
        // is still returned.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                // Gives null only when the stream ends with nothing read; an empty line returns
                // "", which ends the header block.
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public static class Request {

        private final String requestLine;
        private final String method;
        private final String host;
        private String path;
        private final Map<String, String> headers = new HashMap<>();
        private final Map<String, String> parameters = new HashMap<>();
        private HTTPRequest httpRequest;
        private SessionDTO session;
        private String newSessionId;

        /**
         * Reads the headers and body that follow the request line; a malformed request line or
         * path throws a RuntimeException.
         */
        private Request(String requestLine, InputStream in) throws IOException {
            this.requestLine = requestLine;
            // parts[1] throws for a line with no space, which serve turns into a 400.
            String[] parts = requestLine.split(" ");
            method = parts[0];
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // Names are lower-cased so lookups such as "content-length" match any case; a
                    // repeated header keeps its last value, and a line with no name before the
                    // colon is skipped.
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            // The port is cut from Host, so "localhost:8080" becomes "localhost"; with no Host
            // header the host is empty.
            host = headers.getOrDefault("host", "").replaceFirst(":\\d*$", "");

            String target = parts[1];
            int query = target.indexOf('?');
            if (query >= 0) {
                // Query parameters are added before body ones and putIfAbsent keeps the first, so
                // ?a=1 wins over a body a=2.
                addParameters(target.substring(query + 1));
                target = target.substring(0, query);
            }
            // A literal + stays + in the path, while only %-escapes are decoded here; in
            // parameters, + becomes a space.
            path = StringProcessing.removeRedundantChar(URLDecoder.decode(target.replace("+", "%2B"), StandardCharsets.UTF_8), '/');

            // The body is read even when it is not a form, so the next request on the connection
            // starts at the right byte; a bad length throws NumberFormatException.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                addParameters(new String(body, StandardCharsets.ISO_8859_1));
            }
        }

        private void addParameters(String encoded) {
            for (String pair : encoded.split("&")) {
                // Splits at the first '=' only, so "a=b=c" gives a the value "b=c"; a pair with no
                // '=' gets an empty value.
                String[] nameValue = pair.split("=", 2);
                parameters.putIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }

        public String getMethod() {
            return method;
        }

        public String getPath() {
            return path;
        }

        public String getParameter(String name) {
            return parameters.get(name);
        }

        /**
         * The session that the webSessionId cookie names; else a new one, whose id the response
         * sets as that cookie.
         */
        public SessionDTO getSession() {
            // The session is looked up once per request and then cached here.
            if (session == null) {
                for (String cookie : headers.getOrDefault("cookie", "").split(";")) {
                    String[] nameValue = cookie.trim().split("=", 2);
                    // Each webSessionId cookie overwrites session, so with several the last one's
                    // lookup decides.
                    if (nameValue.length == 2 && nameValue[0].equals("webSessionId")) {
                        session = StoredSessionData.getInstance().getData(nameValue[1]);
                    }
                }
                // An unknown or missing id gets a fresh random id, stored at once, which serve
                // then sends as a cookie.
                if (session == null) {
                    newSessionId = UUID.randomUUID().toString();
                    session = new SessionDTO();
                    session.setWebSessionId(newSessionId);
                    StoredSessionData.getInstance().setData(newSessionId, session);
                }
            }
            // Touched on every call, including calls that return the cached session.
            session.setLastModified();
            return session;
        }

        /**
         * The text of the handler's htmlLink file in the content folder, or null.
         */
        public String getHtml() {
            // Null for static requests, which have no handler definition.
            CacheFile file = httpRequest == null ? null : Cache.getInstance().get(host, httpRequest.getHtmlLink());
            return file == null ? null : new String(file.getData(), StandardCharsets.UTF_8);
        }
    }

    public static class Response {

        /**
         * Status 200 and HTML in UTF-8 unless handling changes them.
         */
        private int status = 200;
        private String contentType = "text/html; charset=UTF-8";
        /**
         * Extra header lines, each already ending in CR LF.
         */
        private final StringBuilder headers = new StringBuilder();
        private final StringBuilder body = new StringBuilder();
        /**
         * When set, write() sends these bytes and ignores body.
         */
        private byte[] data;

        public void print(String text) {
            body.append(text);
        }
    }

    public static class WebSocketServerResponse {

        private final Socket socket;
        private final PrintStream out;

        private WebSocketServerResponse(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintStream(socket.getOutputStream());
        }

        public boolean isOpen() {
            // Reflects only whether this side has closed the socket.
            return !socket.isClosed();
        }

        /**
         * Writes one frame, text or binary.
         */
        public synchronized void sendData(byte[] byteMessage, boolean textType) {
            try {
                new WebSocketServerUtils().sendData(byteMessage, out, textType);
            } catch (IOException e) {
                logger.error(e, e);
            }
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                logger.error(e, e);
            }
        }
    }
}
