/*
 * Runs a loopback HTTP server that gives the player opaque local URLs for remote media. register
 * maps each URL to a random 48-hex id; an acceptor thread hands each connection to a bounded pool,
 * and serve looks up the id, opens the upstream through Network and either rewrites an HLS
 * playlist or streams bytes through with range passthrough. Playlist rewriting registers every
 * nested URI under the same root, so segments, keys and sub-playlists also come back through this
 * proxy. Outcomes are recorded per root URL as a reason and a stage, read back through failureFor
 * and failureStageFor.
 */
package org.velderen.yingku.tv.platform;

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
    private final ServerSocket server;
    private final Network network;
    /**
     * Id to resource; read without locking by the serve threads.
     */
    private final Map<String, Resource> resources = new ConcurrentHashMap<>();
    /**
     * Identity ("root|net:" plus normalized URL) to id; a plain HashMap, so it is only touched
     * while holding this object's monitor.
     */
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, String> failures = new ConcurrentHashMap<>();
    private final Map<String, String> failureStages = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * At most 12 threads, each started as a connection arrives and ended after 20 idle seconds,
     * plus 64 queued connections; beyond that execute throws and the acceptor closes the socket.
     */
    private final ThreadPoolExecutor clients = new ThreadPoolExecutor(12, 12, 20, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(64));

    /**
     * url is the normalized upstream address, root the URL first passed to the public register,
     * and role one of "root", "playlist", "segment", "map" or "key".
     */
    private static final class Resource {
        String url, kind, root, role;
    }
    public MediaProxy(Network network) throws IOException {
        this.network = network;
        clients.allowCoreThreadTimeOut(true);
        server = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    socket.setSoTimeout(15000);
                    try {
                        clients.execute(() -> serve(socket));
                    } catch (RejectedExecutionException e) {
                        socket.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }, "yingku-private-media");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() { return server.getLocalPort(); }

    /**
     * Clears any earlier outcome for this URL. Past 4000 identities, every entry belonging to
     * another root is evicted together with its recorded outcome, so the current root's ids stay
     * valid while older ones start returning 404.
     */
    public String register(String url, String kind) throws IOException {
        failures.remove(url);
        failureStages.remove(url);
        synchronized (this) {
            if (keys.size() > 4000) {
                Iterator<Map.Entry<String, String>> iterator
                    = keys.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    Resource old = resources.get(entry.getValue());
                    if (old != null && !url.equals(old.root)) {
                        resources.remove(entry.getValue());
                        failures.remove(old.root);
                        failureStages.remove(old.root);
                        iterator.remove();
                    }
                }
            }
        }
        return register(url, kind, url, "root");
    }

    /**
     * The same URL under two roots gets two ids, while registering the same pair again returns the
     * existing id.
     */
    private String register(String url, String kind, String root, String role)
        throws IOException {
        url = Network.normalize(url);
        Network.validate(url);
        Resource resource = new Resource();
        resource.url = url;
        resource.kind = kind;
        resource.root = root;
        resource.role = role;
        return registerResource(root + "|net:" + url, resource);
    }

    public String failureStageFor(String root) {
        return failureStages.getOrDefault(root, "");
    }

    public String failureFor(String url) { return failures.getOrDefault(url, ""); }
    /**
     * Ids are 24 random bytes written as 48 lowercase hex characters, the exact form serve's path
     * pattern accepts. The extension comes from the kind ("hls" gives m3u8, "mp4" gives mp4,
     * anything else ts); serve only checks that it is lowercase alphanumeric.
     */
    private synchronized String registerResource(String identity, Resource resource)
        throws IOException {
        String id = keys.get(identity);
        if (id == null) {
            if (keys.size() >= 30000)
                throw new IOException("播放地址过多，请重新打开应用");
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte value : bytes)
                hex.append(String.format(Locale.ROOT, "%02x", value & 255));
            id = hex.toString();
            keys.put(identity, id);
            resources.put(id, resource);
        }
        String extension = "hls".equals(resource.kind) ? "m3u8" : "mp4".equals(resource.kind) ? "mp4" : "ts";
        return "http://127.0.0.1:" + port() + "/" + id + "/stream." + extension;
    }

    private void serve(Socket socket) {
        Resource resource = null;
        Exception failure = null;
        try (Socket client = socket) {
            BufferedInputStream input = new BufferedInputStream(client.getInputStream());
            OutputStream output = client.getOutputStream();
            // The request line is read with an 8192-character limit; anything other than a GET or
            // HEAD with three parts gets 403.
            String[] request = Network.line(input, 8192).split(" ");
            if (request.length < 3
                || !request[0].equals("GET") && !request[0].equals("HEAD")) {
                headers(output, 403, "text/plain", 0, null);
                return;
            }
            Map<String, String> requestHeaders = new HashMap<>();
            // Header names are lowercased and a repeated name keeps its last value; total header
            // text over 32768 characters aborts the request.
            int headerBytes = 0;
            while (true) {
                String row = Network.line(input, 8192);
                if (row.isEmpty()) break;
                headerBytes += row.length();
                if (headerBytes > 32768) throw new IOException();
                int separator = row.indexOf(':');
                if (separator > 0) {
                    String key = row.substring(0, separator)
                        .toLowerCase(Locale.ROOT);
                    requestHeaders.put(key, row.substring(separator + 1).trim());
                }
            }
            // The path must be exactly /<48 hex>/stream.<ext>, so a query string or unknown id
            // ends in 404.
            Matcher matcher = Pattern.compile("^/([a-f0-9]{48})/stream\\.[a-z0-9]+$")
                .matcher(request[1]);
            Resource target = matcher.matches() ? resources.get(matcher.group(1)) : null;
            if (target == null) {
                headers(output, 404, "text/plain", 0, null);
                return;
            }
            resource = target;
            // Playlists are fetched without the client's Range so the whole list can be rewritten.
            boolean playlist = "hls".equals(target.kind)
                || new URI(target.url).getPath()
                .toLowerCase(Locale.ROOT).endsWith(".m3u8");
            try (Network.Response upstream
                = network.open(target.url, playlist ? null
                    : requestHeaders.get("range"))) {
            BufferedInputStream body
                = new BufferedInputStream(upstream.body);
            // mark/reset lets the first 16 bytes be sniffed without consuming them from the body.
            body.mark(32);
            byte[] prefix = new byte[16];
            int read = body.read(prefix);
            body.reset();
            // Non-playlist resources that turn out to be HLS are rewritten as well.
            if (playlist || read > 0
                && new String(prefix, 0, read, StandardCharsets.UTF_8).trim()
                .startsWith("#EXTM3U")) {
                // The buffered stream replaces the upstream body so bytes() reads from the reset
                // position, prefix included, up to 4 MiB. Nested "playlist" entries are registered
                // as hls, the rest as auto, each keeping its role and this root.
                upstream.body = body;
                String text = new String(upstream.bytes(4 * 1024 * 1024),
                    StandardCharsets.UTF_8);
                text = Hls.rewrite(text, upstream.url, (url, role) ->
                    register(url, role.equals("playlist") ? "hls" : "auto",
                        target.root, role));
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                headers(output, 200, "application/vnd.apple.mpegurl", bytes.length, null);
                if (!request[0].equals("HEAD")) writeClient(output, bytes);
                return;
            }
            if (!playlist && read > 0) {
                // An HTML page returned in place of media is turned into an error here instead of
                // being streamed to the player.
                String marker = new String(prefix, 0, read,
                    StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT);
                if (marker.matches("(?s).*<(html|!doctype).*"))
                    throw new IOException("来源返回网页");
            }
            // Accept-Ranges is always advertised and the upstream status and Content-Range are
            // passed through, so a 206 reply to a ranged request stays partial.
            String range = upstream.headers.containsKey("content-range")
                ? "Accept-Ranges: bytes\r\nContent-Range: "
                + upstream.headers.get("content-range") + "\r\n"
                : "Accept-Ranges: bytes\r\n";
            headers(output, upstream.status,
                upstream.headers.getOrDefault("content-type", "application/octet-stream"),
                upstream.length(), range);
            if (!request[0].equals("HEAD")) copyToClient(body, output);
            }
        } catch (Exception e) {
            failure = e;
        }
        // Only a failed request is recorded, and ClientClosed is excluded so a player dropping its
        // connection is not recorded against the upstream.
        if (resource != null && failure != null && !(failure instanceof ClientClosed)) {
            // The stage label comes from the kind first ("hls" is the manifest) and otherwise from
            // the role; the reason from the exception type, for example an HttpError with status
            // 404 gives an upstream HTTP 404 message.
            String stage = "hls".equals(resource.kind) ? "清单"
                : "key".equals(resource.role) ? "密钥"
                : "map".equals(resource.role) ? "初始化分片"
                : "segment".equals(resource.role) ? "分片" : "媒体";
            String reason = failure instanceof Network.HttpError
                ? "上游 HTTP " + ((Network.HttpError) failure).status
                : failure instanceof SSLException ? "上游 TLS 校验失败"
                : failure instanceof SocketTimeoutException ? "上游连接超时"
                : "上游连接或媒体格式异常";
            failures.put(resource.root, reason);
            failureStages.put(resource.root, stage);
        }
    }

    /**
     * Write errors become ClientClosed, keeping them apart from upstream errors.
     */
    private static void writeClient(OutputStream output, byte[] bytes)
        throws IOException {
        try { output.write(bytes); } catch (IOException e) { throw new ClientClosed(); }
    }

    /**
     * Only write errors are wrapped; an upstream read error propagates as itself and is recorded.
     */
    private static void copyToClient(InputStream input, OutputStream output)
        throws IOException {
        byte[] bytes = new byte[65536];
        while (true) {
            int read = input.read(bytes);
            if (read == -1) return;
            if (read == 0) continue;
            try { output.write(bytes, 0, read); } catch (IOException e) {
                throw new ClientClosed();
            }
        }
    }

    /**
     * Each socket carries one request, hence Connection: close. A negative length omits
     * Content-Length, and extra must already end with CRLF.
     */
    private static void headers(OutputStream output, int status, String type, long length,
        String extra) throws IOException {
        try {
            output.write(("HTTP/1.1 " + status + " "
                + (status == 200 ? "OK" : status == 206 ? "Partial Content" : "Error")
                + "\r\nContent-Type: " + type + "\r\nConnection: close\r\nCache-Control: no-store\r\n"
                + (length >= 0 ? "Content-Length: " + length + "\r\n" : "")
                + (extra == null ? "" : extra) + "\r\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) { throw new ClientClosed(); }
    }
    private static final class ClientClosed extends IOException {}
    /**
     * Reads the whole file into memory, throwing once the total would exceed limit bytes.
     */
    public static byte[] read(File file, int limit) throws IOException {
        try (InputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[32768];
            while (true) {
                int read = input.read(bytes);
                if (read <= 0) return output.toByteArray();
                if (output.size() + read > limit) throw new IOException("文件过大");
                output.write(bytes, 0, read);
            }
        }
    }

    /**
     * Copies until end of stream without wrapping errors or closing either stream.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] bytes = new byte[65536];
        while (true) {
            int read = input.read(bytes);
            if (read == -1) return;
            output.write(bytes, 0, read);
        }
    }
    /**
     * Closing the socket makes accept throw and ends the acceptor loop; shutdownNow interrupts any
     * running serve calls.
     */
    @Override public void close() {
        try { server.close(); } catch (IOException ignored) {}
        clients.shutdownNow();
    }
}
