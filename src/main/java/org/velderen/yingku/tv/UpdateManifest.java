/*
 * Parses an update manifest envelope holding a payload string and its hex signature. The signature
 * is verified as SHA256withRSA over the payload's UTF-8 bytes before the payload is read. The
 * payload must name the expected package and certificate, have well-formed fields, and be valid at
 * the given time in seconds. hex and unhex are the hex helpers that UpdateClient also uses.
 */
package org.velderen.yingku.tv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateManifest {
    static final String PACKAGE = "org.velderen.yingku.tv";
    static final String CERTIFICATE =
            "47a38bf34f7fdbdc40351f9c96b22756375414eb4371b67d42a917b38c7d8311";

    /**
     * The time fields are epoch seconds; bytes and sha describe the APK at path, relative to the
     * manifest URL.
     */
    int code, minSdk;
    long bytes, published, expires;
    String version, path, sha, notes;

    static UpdateManifest parse(byte[] bytes, byte[] publicKey, long now) throws Exception {
        if (bytes.length > 65536) throw new IOException("更新清单过大");
        JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        String payload = envelope.getString("payload");
        if (payload.length() > 24000) throw new IOException("更新清单格式无效");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        // The signature is verified before the payload is parsed as JSON, so unsigned content
        // never affects the fields.
        if (!signature.verify(unhex(envelope.getString("signature"))))
            throw new IOException("更新清单签名不匹配，请勿安装");
        JSONObject manifest = new JSONObject(payload);
        if (manifest.getInt("schema") != 1 || !PACKAGE.equals(manifest.getString("package")) ||
                !CERTIFICATE.equals(manifest.getString("certificate_sha256")))
            throw new IOException("更新清单不属于LibreTV");
        UpdateManifest value = new UpdateManifest();
        value.code = manifest.getInt("version_code");
        value.version = manifest.getString("version_name");
        value.path = manifest.getString("apk_path");
        value.sha = manifest.getString("sha256");
        value.bytes = manifest.getLong("bytes");
        value.minSdk = manifest.getInt("min_sdk");
        value.published = manifest.getLong("published_at");
        value.expires = manifest.getLong("expires_at");
        value.notes = manifest.optString("notes");
        // The path pattern allows dots, so ".." is rejected separately; for example,
        // packages/a..b.apk fails.
        if (value.code <= 0 || value.minSdk < 24 || !value.version.matches("[0-9][A-Za-z0-9.+_-]{0,63}") ||
                !value.path.matches("packages/[A-Za-z0-9][A-Za-z0-9._-]{1,160}\\.apk") ||
                value.path.contains("..") || !value.sha.matches("[a-f0-9]{64}") || value.bytes <= 0 ||
                value.notes.length() > 4000) throw new IOException("更新清单字段无效");
        // The validity window may span at most 31,622,400 s (366 days), and published may be up to
        // 86,400 s ahead of the device clock. For example, with now=1000, published=1500 and
        // expires=5000 the manifest passes.
        if (value.expires <= value.published || value.expires - value.published > 31_622_400 ||
                value.published > now + 86_400 || value.expires < now)
            throw new IOException("更新清单已过期或电视时间不正确");
        return value;
    }

    static byte[] unhex(String value) throws IOException {
        // The pattern needs at least one digit, so an empty string is rejected; at most 16384
        // characters are allowed, giving 8192 bytes. For example, "0aFF" becomes the bytes 10 and
        // -1.
        if (value.length() % 2 != 0 || value.length() > 16384 || !value.matches("[a-fA-F0-9]+"))
            throw new IOException("更新签名格式无效");
        byte[] output = new byte[value.length() / 2];
        for (int index = 0; index < output.length; index++)
            output[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        return output;
    }

    static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        // Masking with 0xff prevents sign extension, so byte -1 becomes "ff" and each byte always
        // gives two lower-case digits.
        for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }
}
