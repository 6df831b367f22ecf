/*
 * Performs HTTP/1.1 GET requests over raw sockets, keeping each hop on public addresses.
 * openRequest validates the URL, resolves the host, refuses the hop if any address fails isPublic,
 * connects to those checked addresses themselves, adds TLS for https, then writes the request and
 * parses the status and headers. Bodies are framed by Chunked or Limited, redirects loop back
 * through the same checks, and all hops share one 20-second deadline. Callers read the returned
 * Response with bytes(limit) and close it.
 */
package org.velderen.yingku.tv;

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
	/**
	 * The default resolver is InetAddress::getAllByName; the package-private constructor lets
	 * another lookup be supplied.
	 */
	public interface Resolver { InetAddress[] resolve(String host) throws IOException; }
	private final Resolver resolver;
	public Network() { this(InetAddress::getAllByName); }
	Network(Resolver resolver) { this.resolver = resolver; }

	/** Rejects local, private, reserved and documentation ranges; only global IPv4 and 2000::/3 IPv6 pass. */
	public static boolean isPublic(InetAddress a) {
		if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress() || a.isMulticastAddress()) return false;
		byte[] x = a.getAddress(); int b0=x[0]&255, b1=x[1]&255, b2=x[2]&255;
		// Beyond the flag checks above, this refuses 0/8, 10/8, 127/8, everything from 224 up,
		// 100.64/10, 169.254/16, 172.16/12, 192.168/16, 192.0.0/24, 192.0.2/24, 198.18/15,
		// 198.51.100/24 and 203.0.113/24; a first byte of 100 with a second byte of 80 fails
		// because 80 lies in 64..127.
		if (x.length==4) return b0!=0&&b0!=10&&b0!=127&&b0<224&&!(b0==100&&b1>=64&&b1<=127)&&!(b0==169&&b1==254)&&
			!(b0==172&&b1>=16&&b1<=31)&&!(b0==192&&b1==168)&&!(b0==192&&b1==0&&(b2==0||b2==2))&&
			!(b0==198&&(b1==18||b1==19||(b1==51&&b2==100)))&&!(b0==203&&b1==0&&b2==113);
		// IPv6 passes only with top bits 001 (2000::/3) and outside the 2001:db8 documentation
		// prefix, so a first byte of 0xfc fails because 0xfc & 0xe0 is 0xe0.
		return (b0&0xe0)==0x20 && !(b0==0x20&&b1==1&&b2==0x0d&&(x[3]&255)==0xb8);
	}
	public static URI validate(String url) throws IOException { return validate(url, false); }
	public static URI validateArtwork(String url) throws IOException { return validate(url, true); }
	/**
	 * Requires at most 8192 characters, http or https, a host and no user info; the port may be
	 * absent, 80 or 443 for either scheme, and 7788 only for artwork.
	 */
	private static URI validate(String url, boolean artwork) throws IOException {
		try {
			URI u = new URI(url);
			if (url.length() > 8192 || u.getHost() == null || u.getUserInfo() != null || !"http".equals(u.getScheme()) && !"https".equals(u.getScheme())) throw new IOException("来源地址不受支持");
			int port = u.getPort();
			if (port != -1 && port != 80 && port != 443 && (!artwork || port != 7788)) throw new IOException("来源端口不受支持");
			return u;
		} catch (URISyntaxException e) { throw new IOException("来源地址无效"); }
	}
	public Response open(String url, String range) throws IOException { return openRequest(url, range, false, null, null); }
	public Response openArtwork(String url, String referer) throws IOException { return openRequest(url, null, true, referer, null); }
	byte[] dnsQuery(String url, int limit) throws IOException { try (Response r = openRequest(url, null, false, null, "application/dns-json")) { return r.bytes(limit); } }
	private Response openRequest(String url, String range, boolean artwork, String imageReferer, String accept) throws IOException {
		// Allows six hops at most, one 20 s deadline across all of them, at most 3 s per connect
		// attempt and 12 s per socket read; seen holds each URL already requested, so a loop is
		// caught by exact string.
		final int redirections = 6, total=20000, connect=3000, read=12000; Set<String> seen = new HashSet<>(); long deadline = System.currentTimeMillis() + total;
		for (int i = 0; i < redirections; i++) {
			if (!seen.add(url)) throw new IOException("来源重定向循环");
			// Every redirect target is revalidated and re-resolved, so each hop meets the same
			// address rules.
			URI u = validate(url, artwork);
			InetAddress[] addresses = resolver.resolve(u.getHost());
			if (addresses.length == 0) throw new IOException("来源域名无法解析");
			// A name that mixes public and private records is refused even if its first record is
			// public.
			for (InetAddress address : addresses) if (!isPublic(address)) throw new IOException("来源指向受限网络，已停止访问");
			int remaining = (int)(deadline - System.currentTimeMillis());
			if (remaining <= 0) throw new IOException("来源响应超时");
			int port = u.getPort()==-1 ? ("https".equals(u.getScheme())?443:80) : u.getPort();
			Socket connected = new Socket(); IOException last = null;
			try {
				for (InetAddress address : addresses) {
					Socket candidate = new Socket();
					// Each address gets min(3000, remaining) ms, so with 1200 ms left the attempt
					// gets 1200; success clears last and ends the loop, while a failure closes
					// that candidate.
					try { remaining = (int)(deadline - System.currentTimeMillis()); if (remaining <= 0) throw new IOException("来源连接超时"); candidate.connect(new InetSocketAddress(address,port), Math.min(connect,remaining)); connected=candidate; last=null; break; } catch (IOException e) { last=e; try { candidate.close(); } catch (IOException ignored) {} }
				}
				// last stays set only when every address failed, and the final error is rethrown.
				if (last != null) throw last;
				connected.setSoTimeout(read);
				if ("https".equals(u.getScheme())) {
					// autoClose true makes closing the TLS socket close the TCP one too; the HTTPS
					// identification algorithm makes the handshake check the certificate against
					// the host.
					SSLSocket ssl = (SSLSocket)((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(connected,u.getHost(),port,true); SSLParameters p=ssl.getSSLParameters(); p.setEndpointIdentificationAlgorithm("HTTPS");
					// SNI is sent only for names, not address literals; the handshake runs here so
					// TLS errors surface before the request is written.
					if (!u.getHost().matches("[0-9.]+") && !u.getHost().contains(":")) p.setServerNames(Collections.singletonList(new SNIHostName(u.getHost()))); ssl.setSSLParameters(p); ssl.startHandshake(); connected=ssl;
				}
				String path = u.getRawPath(); if (path == null || path.isEmpty()) path = "/"; if (u.getRawQuery()!=null) path += "?"+u.getRawQuery();
				String host = u.getHost().contains(":") ? "["+u.getHost()+"]" : u.getHost(); if (u.getPort()!=-1) host += ":" + port;
				String req = "GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) YingkuTV/1.8\r\nAccept-Encoding: identity\r\nConnection: close\r\n";
				if (accept != null) req += "Accept: " + accept + "\r\n";
				// Only the referer's scheme and authority plus "/" are sent, after the same
				// validation an artwork URL gets.
				if (artwork) { req += "Accept: image/webp,image/png,image/jpeg,image/gif,*/*;q=0.5\r\n"; if (imageReferer != null) { URI r=validateArtwork(imageReferer); req += "Referer: " + r.getScheme() + "://" + r.getRawAuthority() + "/\r\n"; } }
				// Accepts one range with optional ends: bytes=100- and bytes=-500 pass, while
				// bytes=- and bytes=0-9,20-29 fail.
				if (range != null) { if (!range.matches("bytes=\\d*-\\d*") || range.equals("bytes=-")) throw new IOException("无效的播放范围"); req += "Range: " + range + "\r\n"; }
				connected.getOutputStream().write((req + "\r\n").getBytes(StandardCharsets.US_ASCII)); connected.getOutputStream().flush();
				InputStream in = new BufferedInputStream(connected.getInputStream(), 32768); String status = line(in, 8192);
				if (!status.matches("HTTP/1\\.[01] [0-9]{3}.*")) throw new IOException("来源返回无效 HTTP 响应");
				// The shape checked above puts the code at characters 9..11, so "HTTP/1.1 206
				// Partial Content" gives 206.
				Response r = new Response(); r.socket = connected; r.url = url; r.status = Integer.parseInt(status.substring(9,12)); int received=status.length();
				// Each line is capped at 8192 characters and the status plus headers at 65536;
				// names are lower-cased, a repeated header keeps its last value, and lines with no
				// colon or a leading colon are skipped.
				while(true){ String line=line(in,8192); received+=line.length(); if (received>65536) throw new IOException("来源响应头过大"); if (line.isEmpty()) break; int colon=line.indexOf(':'); if (colon>0) r.headers.put(line.substring(0,colon).trim().toLowerCase(Locale.ROOT), line.substring(colon+1).trim()); }
				// Chunked framing wins over Content-Length; with neither, the body runs until the
				// connection ends.
				if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) in = new Chunked(in); else if (r.length()>=0) in = new Limited(in,r.length()); r.body=in;
				// The redirect response is closed before following; Location resolves against the
				// current URI so relative targets work, an https hop may not lead to a non-https
				// URL, and continue spends one of the six hops.
				if (Arrays.asList(301,302,303,307,308).contains(r.status)) { String location=r.headers.get("location"); r.close(); if (location==null) throw new IOException("来源重定向缺少目标"); try { url=u.resolve(location).toString(); } catch (IllegalArgumentException invalid) { throw new IOException("来源地址无效"); } if ("https".equals(u.getScheme()) && !url.startsWith("https://")) throw new IOException("来源要求降级 HTTP，已停止"); continue; }
				if (r.status != 200 && r.status != 206) { r.close(); throw new HttpError(r.status); }
				return r;
			} catch (IOException e) { try { connected.close(); } catch (Exception ignored) {} throw e; }
		}
		throw new IOException("来源重定向次数过多");
	}
	/**
	 * A 403 is retried once with the image URL itself as referer, which openRequest trims to that
	 * URL's origin.
	 */
	public byte[] artwork(String url, int limit) throws IOException { try (Response r = openArtwork(url,null)) { return r.bytes(limit); } catch(HttpError e){ if(e.status!=403) throw e; try(Response r=openArtwork(url,url)){ return r.bytes(limit); } } }
	public byte[] bytes(String url, int limit) throws IOException { try (Response r = open(url, null)) { return r.bytes(limit); } }
	public static final class HttpError extends IOException { public final int status; HttpError(int status){ super("来源返回 HTTP "+status); this.status=status; } }
	/**
	 * length gives -1 for an absent or non-numeric Content-Length. bytes undoes gzip or deflate,
	 * stops on thread interrupt or 20 s after it starts, and refuses a read that would pass limit
	 * before storing it: with limit 100000 and 98000 held, a 4000-byte read fails. close tries the
	 * body, then the socket, ignoring errors.
	 */
	public static final class Response implements AutoCloseable { public int status; public String url; public final Map<String,String> headers=new LinkedHashMap<>(); public InputStream body; private Socket socket; public long length(){try{return Long.parseLong(headers.get("content-length"));}catch(Exception e){return -1;}} public byte[] bytes(int limit) throws IOException { InputStream in=body; if("gzip".equalsIgnoreCase(headers.get("content-encoding"))) in=new GZIPInputStream(body); else if("deflate".equalsIgnoreCase(headers.get("content-encoding"))) in=new InflaterInputStream(body); ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[32768]; long deadline=System.currentTimeMillis()+20000; int n; while((n=in.read(b))!=-1){ if(Thread.currentThread().isInterrupted()) throw new InterruptedIOException("来源查询已取消"); if(System.currentTimeMillis()>deadline) throw new IOException("来源响应超时"); if(out.size()+n>limit) throw new IOException("来源响应过大"); out.write(b,0,n);} return out.toByteArray(); } @Override public void close(){try{body.close();}catch(Exception e){} try{socket.close();}catch(Exception e){}}}
	/**
	 * Returns -1 after exactly n bytes and caps each read at what is left; an earlier end of
	 * stream raises EOFException, so a truncated body is an error rather than a short read.
	 */
	private static class Limited extends FilterInputStream { long left; Limited(InputStream i,long n){super(i);left=n;} @Override public int read() throws IOException { if(left==0) return -1; int x=in.read(); if(x==-1) throw new EOFException(); left--; return x;} @Override public int read(byte[] b,int off,int len) throws IOException{ if(left==0) return -1; int n=in.read(b,off,(int)Math.min(left,len)); if(n==-1) throw new EOFException(); left-=n; return n; } }
	/**
	 * The hex size line drops extensions after ';', so "1a;x=y" opens a 26-byte chunk; size 0 ends
	 * the body, and each chunk's data must be followed by an empty line.
	 */
	private static class Chunked extends FilterInputStream { boolean ended; long left; Chunked(InputStream i){super(i);} boolean next() throws IOException { if(ended) return false; if(left==0){ String n=line(in,128).split(";",2)[0]; try{left=Long.parseLong(n,16);}catch(Exception e){throw new IOException("无效分块响应");} if(left<0) throw new IOException("无效分块长度"); if(left==0){ ended=true; return false; } } return true; } @Override public int read() throws IOException { byte[]one=new byte[1]; return read(one,0,1)==-1?-1:one[0]&255; } @Override public int read(byte[]b,int off,int len) throws IOException { if(!next()) return -1; int n=in.read(b,off,(int)Math.min(left,len)); if(n<0) throw new EOFException(); left-=n; if(left==0 && !line(in,2).isEmpty()) throw new IOException("无效分块结束符"); return n; } }
	/**
	 * Reads byte by byte up to LF, drops one trailing CR, and fails once more than max bytes
	 * arrive or the stream ends before LF.
	 */
	public static String line(InputStream in, int max) throws IOException { ByteArrayOutputStream v=new ByteArrayOutputStream(); for(int x;(x=in.read())!=-1;){ if(x=='\n') return new String(v.toByteArray(),StandardCharsets.US_ASCII).replaceFirst("\\r$",""); if(v.size()>=max) throw new IOException("响应行过长"); v.write(x);} throw new EOFException("来源连接提前结束"); }
}
