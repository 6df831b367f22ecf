/*
 * Runs a loopback-only HTTP server that stands in front of remote media so a local player can
 * fetch it through opaque random-key URLs. The public register call maps a remote URL to a key and
 * returns a local URL. The accept thread hands each connection to a bounded worker pool, which
 * runs serve. serve resolves the key, fetches upstream through Network, rewrites HLS playlists so
 * nested entries are registered under the same root, and streams anything else with its range
 * headers. Upstream failures are recorded per root URL so callers can read them back through
 * failureFor and failureStageFor.
 */
package org.velderen.yingku.tv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

public final class MediaProxy implements AutoCloseable {
    private final Network network;
    private final ServerSocket server;
    /**
     * Key to resource; concurrent because workers read it in serve without taking the lock that
     * guards keys.
     */
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    /**
     * Maps the root-plus-URL string to its key; a plain HashMap touched only inside methods
     * synchronized on this.
     */
    private final Map<String, String> keys = new HashMap<>();
    /**
     * Last upstream failure reason per root URL, written by serve's catch block and cleared when
     * that root is registered again.
     */
    private final Map<String, String> failures = new ConcurrentHashMap<>();
    private final Map<String, String> failureStages = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * At most 12 workers, each started as a connection arrives and ended after 20 idle seconds,
     * and 64 queued connections; beyond that, new connections are closed rather than left waiting.
     */
    private final ThreadPoolExecutor clients = new ThreadPoolExecutor(
            12, 12, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64));

    public MediaProxy(Network network) throws IOException {
        this.network = network;
        clients.allowCoreThreadTimeOut(true);
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server off
        // other hosts; port() reports the chosen number.
        server = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            // Closing the server makes accept throw; the IOException is swallowed and this check
            // then ends the loop.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    // Reads from the player time out after 15 seconds, so a silent client cannot
                    // hold a worker forever.
                    socket.setSoTimeout(15_000);
                    try {
                        clients.execute(() -> serve(socket));
                    } catch (RejectedExecutionException busy) {
                        // Pool and queue are full, so the connection is dropped at once instead of
                        // waiting.
                        socket.close();
                    }
                } catch (IOException ignored) {
                }
            }
        });
        accept.setName("yingku-private-media");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String register(String url, String kind) throws IOException {
        failures.remove(url);
        failureStages.remove(url);
        synchronized (this) {
            // Pruning runs only above 4,000 keys; with, say, 4,001 keys, registering root A
            // removes every entry whose root is not A, along with its failure records.
            if (keys.size() > 4_000) {
                // Drop resources that belong to other roots to keep the table bounded.
                Iterator<Map.Entry<String, String>> old = keys.entrySet().iterator();
                while (old.hasNext()) {
                    Map.Entry<String, String> entry = old.next();
                    Resource candidate = resources.get(entry.getValue());
                    if (candidate != null && !url.equals(candidate.root)) {
                        resources.remove(entry.getValue());
                        failures.remove(candidate.root);
                        failureStages.remove(candidate.root);
                        old.remove();
                    }
                }
            }
        }
        // A root is registered as its own root, so its playlist children share its failure
        // records.
        return register(url, kind, url, "root");
    }

    private String register(String url, String kind, String root, String role) throws IOException {
        Network.validate(url);
        Resource resource = new Resource();
        resource.url = url;
        resource.kind = kind;
        resource.root = root;
        resource.role = role;
        // The unique string pairs root and URL, so the same URL under two roots gets two keys,
        // while repeat registration under one root reuses its key.
        return registerResource(root + "|net:" + url, resource);
    }

    public String failureStageFor(String root) {
        return failureStages.getOrDefault(root, "");
    }

    public String failureFor(String root) {
        return failures.getOrDefault(root, "");
    }

    /**
     * Synchronized so the lookup, the size check and both puts happen as one step against
     * concurrent registrations.
     */
    private synchronized String registerResource(String unique, Resource resource) throws IOException {
        String key = keys.get(unique);
        if (key == null) {
            if (keys.size() >= 30_000) throw new IOException("播放地址过多，请重新打开应用");
            // 24 random bytes give 48 hex characters, exactly what the path pattern in serve
            // accepts.
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder out = new StringBuilder();
            for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
            key = out.toString();
            keys.put(unique, key);
            resources.put(key, resource);
        }
        // hls gives .m3u8, mp4 gives .mp4, and every other kind, including auto, gives .ts; serve
        // ignores the suffix, which only hints the format to the player.
        String suffix = "hls".equals(resource.kind) ? "m3u8" : "mp4".equals(resource.kind) ? "mp4" : "ts";
        return "http://127.0.0.1:" + port() + "/" + key + "/stream." + suffix;
    }

    /**
     * A negative length leaves out Content-Length; extra must already end in CRLF. A write failure
     * becomes ClientClosed so serve can tell a player that went away from an upstream fault.
     */
    private static void headers(OutputStream output, int status, String type, long length, String extra) throws IOException {
        try {
            output.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : status == 206 ? "Partial Content" : "Error")
                    + "\r\nContent-Type: " + type + "\r\nConnection: close\r\nCache-Control: no-store\r\n"
                    + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
                    + (extra == null ? "" : extra) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException error) {
            throw new ClientClosed();
        }
    }

    private static void writeClient(OutputStream output, byte[] body) throws IOException {
        try {
            output.write(body);
        } catch (IOException error) {
            throw new ClientClosed();
        }
    }

    /**
     * Upstream read errors escape as ordinary IOExceptions and are recorded as failures, while
     * write errors become ClientClosed and are not.
     */
    private static void copyToClient(InputStream source, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        while (true) {
            int count = source.read(buffer);
            if (count == -1) return;
            if (count == 0) continue;
            try {
                output.write(buffer, 0, count);
            } catch (IOException writeError) {
                throw new ClientClosed();
            }
        }
    }

    private void serve(Socket socket) {
        Resource activeResource = null;
        try (Socket ignored = socket;
             BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
             OutputStream output = socket.getOutputStream()) {
            String[] request = Network.line(input, 8192).split(" ");
            // Anything but a GET or HEAD with at least method, path and version gets 403.
            if (request.length < 3 || (!request[0].equals("GET") && !request[0].equals("HEAD"))) {
                headers(output, 403, "text/plain", 0, null);
                return;
            }
            Map<String, String> values = new HashMap<>();
            int requestBytes = 0;
            while (true) {
                String line = Network.line(input, 8192);
                if (line.isEmpty()) break;
                requestBytes += line.length();
                // Caps the summed length of header lines at 32,768 characters; the throw lands in
                // the catch below and closes the connection unrecorded, since no resource is
                // active yet.
                if (requestBytes > 32768) throw new IOException();
                int colon = line.indexOf(':');
                // Header names are lowercased so the later lookup of "range" matches any case.
                if (colon > 0) values.put(line.substring(0, colon).toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            Matcher matcher = Pattern.compile("^/([a-f0-9]{48})/stream\\.[a-z0-9]+$").matcher(request[1]);
            Resource resource = matcher.matches() ? resources.get(matcher.group(1)) : null;
            if (resource == null) {
                headers(output, 404, "text/plain", 0, null);
                return;
            }
            activeResource = resource;
            boolean playlist = "hls".equals(resource.kind)
                    || new URI(resource.url).getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8");
            // The player's Range header is passed upstream only for media; a playlist is always
            // fetched whole because it is rewritten.
            try (Network.Response response = network.open(resource.url, playlist ? null : values.get("range"))) {
                BufferedInputStream body = new BufferedInputStream(response.body);
                // Marks before sniffing up to 16 bytes, and the reset puts them back so the copy
                // or rewrite still starts at the first byte.
                body.mark(32);
                byte[] first = new byte[16];
                int read = body.read(first);
                body.reset();
                // A body starting with #EXTM3U is treated as a playlist even when neither kind nor
                // path said so.
                if (playlist || (read > 0 && new String(first, 0, read, StandardCharsets.UTF_8).trim().startsWith("#EXTM3U"))) {
                    // Playlists are rewritten so that every referenced URL goes through this proxy.
                    response.body = body;
                    // The upstream playlist is read up to 4 MiB before rewriting.
                    byte[] data = Hls.rewrite(new String(response.bytes(4 * 1024 * 1024), StandardCharsets.UTF_8),
                            response.url, (url, role) -> register(url, role.equals("playlist") ? "hls" : "auto",
                                    resource.root, role))
                            .getBytes(StandardCharsets.UTF_8);
                    headers(output, 200, "application/vnd.apple.mpegurl", data.length, null);
                    if (!request[0].equals("HEAD")) writeClient(output, data);
                } else {
                    // An HTML page in place of media is turned into an error so it is recorded as
                    // a failure rather than streamed to the player.
                    if (read > 0 && new String(first, 0, read, StandardCharsets.US_ASCII)
                            .toLowerCase(Locale.ROOT).matches("(?s).*<(html|!doctype).*")) {
                        throw new IOException("来源返回网页");
                    }
                    String range = response.headers.containsKey("content-range")
                            ? "Accept-Ranges: bytes\r\nContent-Range: " + response.headers.get("content-range") + "\r\n"
                            : "Accept-Ranges: bytes\r\n";
                    // Upstream status and content type are passed through; Accept-Ranges is always
                    // sent, and Content-Range only when upstream sent one.
                    headers(output, response.status, response.headers.getOrDefault("content-type", "application/octet-stream"),
                            response.length(), range);
                    if (!request[0].equals("HEAD")) copyToClient(body, output);
                }
            }
        } catch (Exception error) {
            // Errors before a resource is found, and errors caused by the player leaving, are not
            // recorded.
            if (activeResource != null && !(error instanceof ClientClosed)) {
                // The stage comes from the kind first, then the role: a playlist counts as
                // manifest whatever its role, and unknown roles fall back to media.
                String stage = "hls".equals(activeResource.kind) ? "清单"
                        : "key".equals(activeResource.role) ? "密钥"
                        : "map".equals(activeResource.role) ? "初始化分片"
                        : "segment".equals(activeResource.role) ? "分片" : "媒体";
                String reason = error instanceof Network.HttpError
                        ? "上游 HTTP " + ((Network.HttpError) error).status
                        : error instanceof SSLException ? "上游 TLS 校验失败"
                        : error instanceof SocketTimeoutException ? "上游连接超时" : "上游连接或媒体格式异常";
                failures.put(activeResource.root, reason);
                failureStages.put(activeResource.root, stage);
            }
        }
    }

    /**
     * Throws once the total would pass max; with max 100 and a 150-byte file, the first 150-byte
     * read already fails.
     */
    public static byte[] read(File file, int max) throws IOException {
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            int count;
            while ((count = input.read(buffer)) > 0) {
                if (output.size() + count > max) throw new IOException("文件过大");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        // shutdownNow interrupts running workers and drops queued connections.
        clients.shutdownNow();
    }

    /**
     * Holds the upstream URL, its kind, the root URL its failures are filed under and its role in
     * that root's playlist.
     */
    private static final class Resource {
        private String kind;
        private String role;
        private String root;
        private String url;
    }

    /**
     * Marks a failed write to the player, keeping it apart from upstream errors in serve.
     */
    private static final class ClientClosed extends IOException {
    }
}
