/*
 * Rewrites an HLS playlist line by line so each URI it references is resolved against the
 * playlist's own address and replaced by whatever the caller's Rewrite returns, tagged with a kind
 * of "playlist", "segment", "map" or "key". Text without an #EXTM3U header, with define or
 * content-steering tags, or with a key whose KEYFORMAT is not identity is refused with an
 * IOException. One flag carries state across lines so a URI line after a variant tag is mapped as
 * a nested playlist.
 */
package org.velderen.yingku.tv.platform;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Hls {
    public static String rewrite(String text, String base, Rewrite rewrite) throws IOException {
        // The byte-order mark is stripped first, so a BOM-prefixed playlist still passes the
        // header check.
        if (!text.replace("\uFEFF", "").trim().startsWith("#EXTM3U"))
            throw new IOException("来源未返回有效 HLS 播放列表");
        StringBuilder out = new StringBuilder();
        URI baseUri;
        try {
            baseUri = new URI(base);
        } catch (Exception e) {
            throw new IOException("无效播放列表地址");
        }
        // Set after #EXT-X-STREAM-INF so the next URI line is treated as a nested playlist.
        boolean variant = false;
        for (String original : text.replace("\uFEFF", "").split("\\r?\\n")) {
            String row = original.trim();
            if (row.startsWith("#EXT-X-DEFINE")
                || row.startsWith("#EXT-X-CONTENT-STEERING"))
                throw new IOException("来源使用尚不支持的 HLS 扩展，请换源");
            // A key tag without any KEYFORMAT attribute passes, as does one with
            // KEYFORMAT="identity".
            if ((row.startsWith("#EXT-X-KEY")
                    || row.startsWith("#EXT-X-SESSION-KEY"))
                && row.contains("KEYFORMAT=")
                && !row.contains("KEYFORMAT=\"identity\""))
                throw new IOException("来源为受保护视频，请换源");
            if (row.startsWith("#EXT-X-STREAM-INF")) variant = true;
            // Blank rows and tags go through the URI="..." rewrite; rows without a match are
            // copied unchanged.
            if (row.isEmpty() || row.startsWith("#")) {
                String kind = row.startsWith("#EXT-X-MAP") ? "map"
                    : row.startsWith("#EXT-X-KEY")
                    || row.startsWith("#EXT-X-SESSION-KEY") ? "key"
                    : "playlist";
                Matcher matcher = Pattern
                    .compile("URI=\"([^\"\\r\\n]*)\"").matcher(row);
                StringBuffer buffer = new StringBuffer();
                while (matcher.find()) {
                    String absolute = baseUri.resolve(matcher.group(1))
                        .toString();
                    // quoteReplacement keeps a '$' or '\' in the mapped URL from being read as a
                    // group reference.
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(
                        "URI=\"" + rewrite.map(absolute, kind) + "\""));
                }
                matcher.appendTail(buffer);
                row = buffer.toString();
            } else {
                String absolute = baseUri.resolve(row).toString();
                row = rewrite.map(absolute, variant ? "playlist" : "segment");
                variant = false;
            }
            out.append(row).append('\n');
        }
        return out.toString();
    }

    /**
     * Any IOException thrown by map aborts the whole rewrite.
     */
    public interface Rewrite { String map(String url, String kind) throws IOException; }
}
