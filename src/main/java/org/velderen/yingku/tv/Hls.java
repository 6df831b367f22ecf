/*
 * Rewrites every URI in an HLS playlist through a caller-supplied mapper, after resolving each URI
 * against the playlist's own address. Lines are handled in order. In tag lines, the URI="..."
 * attribute values are replaced. Plain lines are treated as media or variant URIs. Some extension
 * tags and protected key formats make the whole call fail. The mapper also gets a kind: segment,
 * playlist, map or key.
 */
package org.velderen.yingku.tv;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Hls {
    /**
     * Gets an absolute URL and its kind and returns the text written in its place; an IOException
     * from it aborts the whole rewrite.
     */
    public interface Rewrite { String map(String url, String type) throws IOException; }

    public static String rewrite(String source, String base, Rewrite rewrite) throws IOException {
        // A leading byte-order mark or whitespace is allowed before the #EXTM3U header.
        if (!source.replace("\uFEFF", "").trim().startsWith("#EXTM3U"))
            throw new IOException("来源未返回有效 HLS 播放列表");
        StringBuilder out = new StringBuilder();
        URI baseUri;
        try { baseUri = new URI(base); } catch (Exception ignored) { throw new IOException("无效播放列表地址"); }
        // Kind of the next plain URI line: a variant stream tag makes it playlist for one line,
        // then it falls back to segment.
        String nextType = "segment";
        for (String line : source.replace("\uFEFF", "").split("\\r?\\n")) {
            String trimmed = line.trim();
            String rewritten;
            if (trimmed.startsWith("#EXT-X-DEFINE") || trimmed.startsWith("#EXT-X-CONTENT-STEERING"))
                throw new IOException("来源使用尚不支持的 HLS 扩展，请换源");
            // Key tags with no KEYFORMAT, or with the identity format, pass; any other format
            // rejects the playlist.
            if ((trimmed.startsWith("#EXT-X-KEY") || trimmed.startsWith("#EXT-X-SESSION-KEY")) &&
                    trimmed.contains("KEYFORMAT=") && !trimmed.contains("KEYFORMAT=\"identity\""))
                throw new IOException("来源为受保护视频，请换源");
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                if (trimmed.startsWith("#EXT-X-STREAM-INF")) nextType = "playlist";
                // Tag URIs are map for #EXT-X-MAP, key for key tags and playlist for everything
                // else. Blank lines also come here and pass through unchanged.
                String type = trimmed.startsWith("#EXT-X-MAP") ? "map" :
                        (trimmed.startsWith("#EXT-X-KEY") || trimmed.startsWith("#EXT-X-SESSION-KEY")) ? "key" : "playlist";
                Matcher matcher = Pattern.compile("URI=\"([^\"\\r\\n]*)\"").matcher(trimmed);
                StringBuffer buffer = new StringBuffer();
                while (matcher.find()) {
                    String absolute = baseUri.resolve(matcher.group(1)).toString();
                    // quoteReplacement keeps a $ or backslash in the mapped URL from being read as
                    // a group reference.
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement("URI=\"" + rewrite.map(absolute, type) + "\""));
                }
                matcher.appendTail(buffer);
                rewritten = buffer.toString();
            } else {
                rewritten = rewrite.map(baseUri.resolve(trimmed).toString(), nextType);
                nextType = "segment";
            }
            // Output lines are trimmed and end in a single newline, whatever line endings the
            // source used.
            out.append(rewritten).append('\n');
        }
        return out.toString();
    }
}
