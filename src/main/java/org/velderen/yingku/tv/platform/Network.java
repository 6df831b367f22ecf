/*
 * Fetches remote HTTP and HTTPS resources over raw sockets and refuses any host that resolves to a
 * non-public address. For each request, openRequest normalizes and validates the URL and resolves
 * it through the Resolver. It checks every address with isPublic, connects under a shared
 * 20-second deadline, optionally layers TLS, writes a hand-built GET, and parses the status line
 * and headers with line. The body is wrapped in Chunked or Limited framing and returned in a
 * Response, which the caller must close. Redirects loop back through validation for up to six
 * hops, and isPublic reads the static allowFakeIp flag on every check.
 */
package org.velderen.yingku.tv.platform;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Network {
  /** 为真时放行 198.18.0.0/15（RFC 2544）地址段。 */
  public static volatile boolean allowFakeIp = false;
  /**
   * Lookup hook from host name to addresses. The public constructor uses InetAddress.getAllByName,
   * and the package-private one lets package code supply its own.
   */
  public interface Resolver { InetAddress[] resolve(String host) throws IOException; }
  private final Resolver resolver;

  public Network() { this(InetAddress::getAllByName); }

  Network(Resolver resolver) { this.resolver = resolver; }

  public static boolean isPublic(InetAddress address) {
    if (address.isAnyLocalAddress() || address.isLoopbackAddress() ||
        address.isLinkLocalAddress() || address.isSiteLocalAddress() ||
        address.isMulticastAddress()) return false;

    byte[] b = address.getAddress();
    // IPv4 arrays have 4 bytes and IPv6 arrays 16, so these three indexes exist before the length
    // test.
    int first = b[0] & 0xff, second = b[1] & 0xff, third = b[2] & 0xff;
    if (b.length == 4) {
      if (allowFakeIp && first == 198 && (second == 18 || second == 19)) return true;
      if (first == 0 || first == 10 || first == 127 || first >= 224) return false;
      if (first == 100 && second >= 64 && second <= 127) return false;
      if (first == 169 && second == 254) return false;
      if (first == 172 && second >= 16 && second <= 31) return false;
      if (first == 192 && (second == 168 || (second == 0 && (third == 0 || third == 2)))) return false;
      if (first == 198 && (second == 18 || second == 19 || (second == 51 && third == 100))) return false;
      return !(first == 203 && second == 0 && third == 113);
    }
    // IPv6：仅放行全球单播 2000::/3，排除文档地址 2001:db8::/32
    return (first & 0xe0) == 0x20 && !(first == 0x20 && second == 0x01 &&
        third == 0x0d && (b[3] & 0xff) == 0xb8);
  }

  /**
   * Percent-encodes each control character, space, DEL and non-ASCII character as its UTF-8 bytes
   * and leaves everything else, including existing % escapes, as is. For example, "a b" becomes
   * "a%20b" and "é" becomes "%C3%A9".
   */
  public static String normalize(String text) {
    StringBuilder out = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c <= 0x20 || c >= 0x7f) for (byte b : String.valueOf(c).getBytes(StandardCharsets.UTF_8))
        out.append('%').append(String.format(Locale.ROOT, "%02X", b & 0xff));
      else out.append(c);
    }
    return out.toString();
  }



  public static URI validate(String text) throws IOException {
    return validate(text, false);
  }

  public static URI validateArtwork(String text) throws IOException {
    return validate(text, true);
  }

  private static URI validate(String text, boolean allowArtPort) throws IOException {
    String source = normalize(text);
    try {
      URI url = new URI(source);
      if (source.length() > 8192 || url.getHost() == null || url.getUserInfo() != null ||
          (!"http".equals(url.getScheme()) && !"https".equals(url.getScheme())))
        throw new IOException("来源地址不受支持");
      int port = url.getPort();
      if (port != -1 && port != 80 && port != 443 && (!allowArtPort || port != 7788))
        throw new IOException("来源端口不受支持");
      return url;
    } catch (URISyntaxException invalid) {
      throw new IOException("来源地址无效");
    }
  }

  public Response open(String url, String range) throws IOException {
    return openRequest(url, range, false, null, null);
  }

  public Response openArtwork(String url, String referer) throws IOException {
    return openRequest(url, null, true, referer, null);
  }

  /**
   * Sends Accept: application/dns-json and reads at most limit bytes; try-with-resources closes
   * the connection afterwards.
   */
  byte[] dnsQuery(String url, int limit) throws IOException {
    try (Response response = openRequest(url, null, false, null,
        "application/dns-json")) { return response.bytes(limit); }
  }

  private Response openRequest(String raw, String range, boolean artwork,
      String referer, String accept) throws IOException {
    String current = normalize(raw);
    // Holds every URL string visited on this call, so a redirect back to any earlier hop fails at
    // once instead of using up the six-hop budget.
    Set<String> seen = new HashSet<>();
    // One deadline spans all hops and connect attempts. It is checked before connecting, while
    // later reads are bounded by the socket timeout.
    long deadline = System.currentTimeMillis() + 20000;
    for (int redirects = 0; redirects < 6; redirects++) {
      if (!seen.add(current)) throw new IOException("来源重定向循环");
      // Redirect targets pass through the same scheme, host and port checks as the first URL.
      URI url = validate(current, artwork);
      InetAddress[] addresses = resolver.resolve(url.getHost());
      if (addresses.length == 0) throw new IOException("来源域名无法解析");
      // Every resolved address must be public, not only the one used. Connecting to these same
      // checked addresses, without resolving again, keeps the check tied to the connection.
      for (InetAddress address : addresses) if (!isPublic(address))
        throw new IOException("来源指向受限网络，已停止访问");

      int left = (int) (deadline - System.currentTimeMillis());
      if (left <= 0) throw new IOException("来源响应超时");
      int port = url.getPort() == -1 ? "https".equals(url.getScheme()) ? 443 : 80 : url.getPort();
      Socket socket = new Socket();
      try {
        IOException connectFailure = null;
        // Tries addresses in order, each for at most 3 seconds or the remaining time, whichever is
        // less. The first success wins, and each failed socket is closed.
        for (InetAddress address : addresses) {
          Socket attempt = new Socket();
          try {
            left = (int) (deadline - System.currentTimeMillis());
            if (left <= 0) throw new IOException("来源连接超时");
            attempt.connect(new InetSocketAddress(address, port), Math.min(3000, left));
            socket = attempt;
            connectFailure = null;
            break;
          } catch (IOException e) {
            connectFailure = e;
            try { attempt.close(); } catch (IOException ignored) {}
          }
        }
        if (connectFailure != null) throw connectFailure;
        // Set on the plain socket before TLS is layered on it. Each blocking read may then idle up
        // to 12 seconds.
        socket.setSoTimeout(12000);
        if ("https".equals(url.getScheme())) {
          // autoClose true makes closing the TLS socket also close the underlying one.
          SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
              .createSocket(socket, url.getHost(), port, true);
          SSLParameters parameters = tls.getSSLParameters();
          // Makes the handshake check the certificate against the URL host.
          parameters.setEndpointIdentificationAlgorithm("HTTPS");
          // SNI carries host names only, so literal IPv4 (digits and dots) and anything containing
          // a colon are sent without it.
          if (!url.getHost().matches("[0-9.]+") && !url.getHost().contains(":"))
            parameters.setServerNames(Collections.singletonList(new SNIHostName(url.getHost())));
          tls.setSSLParameters(parameters);
          tls.startHandshake(); socket = tls;
        }

        // The raw forms keep the escapes from normalize intact on the wire.
        String path = url.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        if (url.getRawQuery() != null) path += "?" + url.getRawQuery();
        String host = url.getHost().contains(":") ? "[" + url.getHost() + "]" : url.getHost();
        if (url.getPort() != -1) host += ":" + port;
        // Identity encoding asks for an uncompressed body. Connection: close ends the exchange
        // after one response, so each hop opens a new socket.
        String request = "GET " + path + " HTTP/1.1\r\n" +
            "Host: " + host + "\r\n" +
            "User-Agent: Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) YingkuTV/1.8\r\n" +
            "Accept-Encoding: identity\r\n" +
            "Connection: close\r\n";
        if (accept != null) request += "Accept: " + accept + "\r\n";
        if (artwork) {
          request += "Accept: image/webp,image/png,image/jpeg,image/gif,*/*;q=0.5\r\n";
          if (referer != null) { URI ref = validateArtwork(referer);
            request += "Referer: " + ref.getScheme() + "://" + ref.getRawAuthority() + "/\r\n"; }
        }
        // Accepts forms such as "bytes=0-", "bytes=-500" and "bytes=100-199". A bare "bytes=-",
        // multiple ranges or any other text raises an error before the request is sent.
        if (range != null) if (range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-"))
          request += "Range: " + range + "\r\n"; else throw new IOException("无效的播放范围");
        // The extra CRLF ends the header block.
        socket.getOutputStream().write((request + "\r\n").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();

        // Headers and body are read from this one buffered stream, so bytes buffered during header
        // parsing stay available to the body.
        InputStream stream = new BufferedInputStream(socket.getInputStream(), 32768);
        String status = line(stream, 8192);
        if (!status.matches("HTTP/1\\.[01] [0-9]{3}.*"))
          throw new IOException("来源返回无效 HTTP 响应");
        Response response = new Response();
        response.socket = socket; response.url = current;
        // Characters 9–11 follow "HTTP/1.x ". For example, "HTTP/1.1 206 Partial Content" gives
        // 206.
        response.status = Integer.parseInt(status.substring(9, 12));
        // Counts header characters without their line endings, with a total cap of 65536.
        int headerBytes = status.length();
        for (;;) {
          String header = line(stream, 8192); headerBytes += header.length();
          if (headerBytes > 65536) throw new IOException("来源响应头过大");
          if (header.isEmpty()) break;
          int split = header.indexOf(':');
          // Names are lowercased and a repeated name replaces the earlier value. Lines with no
          // colon, or a colon first, are dropped.
          if (split > 0) response.headers.put(
              header.substring(0, split).trim().toLowerCase(Locale.ROOT),
              header.substring(split + 1).trim());
        }

        // Chunked takes priority over Content-Length; with neither, the body runs until the server
        // closes.
        stream = "chunked".equalsIgnoreCase(response.headers.get("transfer-encoding")) ?
            new Chunked(stream) :
            response.length() >= 0 ? new Limited(stream, response.length()) : stream;
        response.body = stream;
        // The redirect response is closed before following it. Location is resolved against the
        // current URL, so relative targets work, and an https hop may not lead to plain http.
        if (Arrays.asList(301, 302, 303, 307, 308).contains(response.status)) {
          String location = response.headers.get("location"); response.close();
          if (location == null) throw new IOException("来源重定向缺少目标");
          try { current = url.resolve(location).toString(); }
          catch (IllegalArgumentException invalid) { throw new IOException("来源地址无效"); }
          if ("https".equals(url.getScheme()) && !current.startsWith("https://"))
            throw new IOException("来源要求降级 HTTP，已停止");
          continue;
        }
        // Any other status closes the response and raises HttpError carrying the code, so callers
        // such as artwork can branch on it.
        if (response.status == 200 || response.status == 206) return response;
        response.close(); throw new HttpError(response.status);
      } catch (IOException exception) {
        // Runs for redirects' own failures too. Closing a socket that response.close already
        // closed has no effect.
        try { socket.close(); } catch (Exception ignored) {} throw exception;
      }
    }
    throw new IOException("来源重定向次数过多");
  }

  public byte[] artwork(String url, int limit) throws IOException {
    // 先不带 Referer 请求；仅在返回 403 时以图片自身的来源作为 Referer 重试。
    try (Response response = openArtwork(url, null)) { return response.bytes(limit); }
    catch (HttpError error) { if (error.status != 403) throw error; }
    // The first response is already closed by its try-with-resources before this retry opens a new
    // connection.
    try (Response response = openArtwork(url, url)) { return response.bytes(limit); }
  }

  public byte[] bytes(String url, int limit) throws IOException {
    try (Response response = open(url, null)) { return response.bytes(limit); }
  }

  /**
   * Reads byte by byte up to LF and strips one trailing CR. limit counts bytes before the LF, and
   * EOF before the LF throws.
   */
  public static String line(InputStream stream, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    while (true) { int value = stream.read();
      if (value == -1) throw new EOFException("来源连接提前结束");
      if (value == '\n') break;
      if (out.size() >= limit) throw new IOException("响应行过长");
      out.write(value);
    }
    return new String(out.toByteArray(), StandardCharsets.US_ASCII).replaceFirst("\\r$", "");
  }

  public static final class HttpError extends IOException {
    /**
     * Keeps the numeric status so callers can react to specific codes.
     */
    public final int status; HttpError(int status) { super("来源返回 HTTP " + status); this.status = status; }
  }

  public static final class Response implements AutoCloseable {
    public final Map<String, String> headers = new LinkedHashMap<>(); public int status; public String url;
    public InputStream body; private Socket socket;
    /**
     * Returns -1 when the header is missing or not a number.
     */
    public long length() { try { return Long.parseLong(headers.get("content-length")); } catch (Exception e) { return -1; } }
    /**
     * Decodes gzip or deflate if the server sent them anyway, so limit applies to the decoded
     * size. Each read is checked before it is appended, so the result never exceeds limit.
     */
    public byte[] bytes(int limit) throws IOException {
      InputStream source = body;
      if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) source = new GZIPInputStream(body);
      else if ("deflate".equalsIgnoreCase(headers.get("content-encoding"))) source = new InflaterInputStream(body);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[32768];
      // SO_TIMEOUT 只约束单次空闲读取；这里额外限制总时间并响应线程中断。
      long deadline = System.currentTimeMillis() + 20000;
      for (;;) { int count = source.read(buffer);
        if (count == -1) break;
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("来源查询已取消");
        if (System.currentTimeMillis() > deadline) throw new IOException("来源响应超时");
        if (out.size() + count > limit) throw new IOException("来源响应过大");
        out.write(buffer, 0, count); }
      return out.toByteArray();
    }
    /**
     * Closes the body chain first, then the socket, ignoring failures in either.
     */
    @Override public void close() { try { body.close(); } catch (Exception ignored) {} try { socket.close(); } catch (Exception ignored) {} }
  }

  /**
   * Stops at Content-Length so reads never run past the body. A connection that ends early throws
   * EOFException instead of returning a short body.
   */
  private static class Limited extends FilterInputStream {
    long left;
    Limited(InputStream in, long count) { super(in); left = count; }
    @Override public int read() throws IOException {
      if (left == 0) return -1;
      int value = in.read();
      if (value == -1) throw new EOFException();
      left--;
      return value;
    }
    @Override public int read(byte[] out, int offset, int length) throws IOException {
      if (left == 0) return -1;
      // Clamps each read to the remaining count.
      int count = in.read(out, offset, (int) Math.min(left, length));
      if (count == -1) throw new EOFException();
      left -= count;
      return count;
    }
  }

  private static class Chunked extends FilterInputStream {
    /**
     * left is the unread size of the current chunk; ended is set once the zero-size chunk appears.
     */
    long left; boolean ended; Chunked(InputStream in) { super(in); }
    boolean next() throws IOException {
      if (ended) return false;
      if (left == 0) {
        // Chunk extensions after ';' are dropped. For example, "1a;x" gives 26 bytes.
        String size = line(in, 128).split(";", 2)[0];
        try { left = Long.parseLong(size, 16); } catch (Exception e) {
          throw new IOException("无效分块响应");
        }
        // A leading minus sign parses to a negative value, which is refused here.
        if (left < 0) throw new IOException("无效分块长度");
        if (left == 0) { ended = true; return false; }
      }
      return true;
    }
    @Override public int read() throws IOException {
      // A single-byte read goes through the bulk read so chunk boundaries are handled in one
      // place.
      byte[] one = new byte[1]; return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }
    @Override public int read(byte[] out, int offset, int length) throws IOException {
      if (!next()) return -1;
      int count = in.read(out, offset, (int) Math.min(left, length));
      if (count < 0) throw new EOFException();
      left -= count;
      // Chunk data must be followed by CRLF; line returns "" for that CRLF because the CR is
      // stripped.
      if (left == 0 && !line(in, 2).isEmpty()) throw new IOException("无效分块结束符");
      return count;
    }
  }
}
