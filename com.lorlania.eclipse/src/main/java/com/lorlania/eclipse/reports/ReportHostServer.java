/*
 * Runs a small HTTP server on the loopback interface that serves files from registered
 * directories. Each call to urlFor starts the server if needed and registers the file's parent
 * directory under a random UUID. It returns a URL of the form /uuid/name. A thread per connection
 * then answers GET requests by mapping the UUID back to its directory. close stops listening, and
 * a later urlFor opens a new socket on a new port.
 */
package com.lorlania.eclipse.reports;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ReportHostServer implements AutoCloseable {
    /**
     * This maps each scope UUID to an absolute normalized directory. Entries are never removed.
     * The map is concurrent because request threads read it while urlFor writes to it.
     */
    private final Map<String, Path> roots = new ConcurrentHashMap<>();
    private ServerSocket server;
    private Thread thread;
    private int port;

    /**
     * Each call makes a new scope, so the same file gets a different URL each time. Sibling files
     * in the same directory are reachable through that scope, which lets relative links in HTML
     * load.
     */
    public synchronized String urlFor(Path filePath) throws IOException {
        startIfNeeded();
        String scope = UUID.randomUUID().toString();
        roots.put(scope, filePath.getParent().toAbsolutePath().normalize());
        String fileName = filePath.getFileName().toString();
        return "http://127.0.0.1:" + port + "/" + scope + "/" + fileName;
    }

    private void startIfNeeded() throws IOException {
        if (server != null && !server.isClosed()) {
            return;
        }
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the server off
        // external interfaces.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = server.getLocalPort();
        thread = new Thread(this::acceptLoop, "LorlaNia report host");
        // A daemon thread does not keep the JVM alive if close is never called.
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (server != null && !server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread handler = new Thread(() -> serve(socket), "LorlaNia report host request");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException error) {
                // After close, accept throws and the loop ends. The trace is printed only when the
                // socket is still open.
                if (server != null && !server.isClosed()) {
                    error.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket;
                BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                OutputStream output = client.getOutputStream()) {
            String requestLine = reader.readLine();
            // Headers are read only while data is already buffered. Anything left unread is
            // discarded when the socket closes.
            while (reader.ready() && !reader.readLine().isEmpty()) {
                // Consume the remaining request headers.
            }
            Path filePath = resolveFile(requestLine == null ? "" : requestLine);
            if (filePath == null || !Files.isRegularFile(filePath)) {
                writeResponse(output, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            writeResponse(output, 200, contentType(filePath), Files.readAllBytes(filePath));
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    private Path resolveFile(String requestLine) {
        String path = requestPath(requestLine);
        // For "/abc/css/x.css", the split gives "", "abc" and "css/x.css", so the scope is the
        // second segment and the rest is the relative file path.
        String[] segments = path.split("/", 3);
        if (segments.length < 3) {
            return null;
        }
        Path root = roots.get(segments[1]);
        if (root == null) {
            return null;
        }
        // Path.startsWith compares whole path components, so a decoded "../x" that normalizes
        // outside the root returns null.
        Path resolved = root.resolve(URLDecoder.decode(segments[2], StandardCharsets.UTF_8)).normalize();
        return resolved.startsWith(root) ? resolved : null;
    }

    private String requestPath(String requestLine) {
        String[] parts = requestLine.split("\\s+");
        // Methods other than GET and malformed lines give "", which leads to a 404.
        if (parts.length < 2 || !"GET".equals(parts[0])) {
            return "";
        }
        return parts[1].split("\\?", 2)[0];
    }

    private void writeResponse(OutputStream output, int status, String contentType, byte[] body) throws IOException {
        // Only 200 and 404 are ever passed in, so any other status would be labelled "Not Found".
        String reason = status == 200 ? "OK" : "Not Found";
        String headers = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        output.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        output.write(body);
    }

    private String contentType(Path filePath) {
        String name = filePath.getFileName().toString().toLowerCase();
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        if (name.endsWith(".js")) {
            return "text/javascript; charset=utf-8";
        }
        if (name.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        // Any other extension is sent as a generic binary type.
        return "application/octet-stream";
    }

    @Override
    public synchronized void close() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
    }
}
