/*
 * Resolves a host name to IPv4 addresses, first through the system resolver and then, when needed,
 * through a JSON DNS-over-HTTPS query. The mode decides the path: "system" returns whatever the
 * system gives or throws its failure, "encrypted" skips the system lookup, and any other mode
 * falls back to the encrypted query when the system fails or answers inside the excluded range.
 * Encrypted answers must all be public and are cached per host for five minutes in a static map.
 * All reads and writes of that map synchronize on it, and callers receive copies of the arrays.
 */
package org.velderen.yingku.tv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublicDns {
    private static final Map<String, Entry> cache = new LinkedHashMap<>();

    public static InetAddress[] resolve(String host, String mode) throws IOException {
        if (!mode.equals("encrypted")) {
            InetAddress[] local = null;
            try {
                local = InetAddress.getAllByName(host);
            } catch (UnknownHostException exception) {
                if (mode.equals("system")) {
                    throw exception;
                }
            }
            boolean contaminated = false;
            if (local != null) {
                // Answers in 198.18.0.0/15 are not usable public addresses.
                for (InetAddress address : local) {
                    byte[] bytes = address.getAddress();
                    contaminated |= bytes.length == 4
                            && (bytes[0] & 0xff) == 198
                            && ((bytes[1] & 0xff) == 18 || (bytes[1] & 0xff) == 19);
                }
            }
            // With "system", even excluded-range answers are returned; other modes continue to the
            // encrypted query when the lookup failed or any answer was excluded.
            if (local != null && (!contaminated || mode.equals("system"))) {
                return local;
            }
        }
        if (!host.matches("(?i)[a-z0-9][a-z0-9.-]*\\.[a-z]{2,63}")
                || host.matches("(?i).*(\\.local|\\.lan|\\.internal|\\.localhost)$")) {
            throw new IOException("来源域名不适合公网解析");
        }
        synchronized (cache) {
            Entry cached = cache.get(host);
            // The entry is reused only while its expiry is strictly in the future; the clone stops
            // callers from changing the cached array.
            if (cached != null && cached.until > System.currentTimeMillis()) return cached.addresses.clone();
        }
        try {
            // The resolver URL and its address are settings whose defaults are the coded values.
            String question = System.getProperty("yingku.doh.url", "https://cloudflare-dns.com/dns-query") + "?name="
                    + URLEncoder.encode(host, "UTF-8") + "&type=A";
            InetAddress server = InetAddress.getByName(System.getProperty("yingku.doh.address", "1.1.1.1"));
            // The lambda ignores the name it is given and always yields the configured resolver
            // address.
            Network network = new Network(ignored -> new InetAddress[]{server});
            JSONObject answer = new JSONObject(new String(network.dnsQuery(question, 64 * 1024), "UTF-8"));
            // A missing Status reads as -1, so it fails just like a non-zero status.
            if (answer.optInt("Status", -1) != 0) throw new IOException("来源域名无法解析");
            JSONArray records = answer.optJSONArray("Answer");
            List<InetAddress> addresses = new ArrayList<>();
            if (records != null) {
                for (int index = 0; index < records.length(); index++) {
                    JSONObject record = records.getJSONObject(index);
                    // Only type 1 (A) records are kept, so CNAME and other records in the answer
                    // are skipped.
                    if (record.optInt("type") == 1) {
                        String data = record.optString("data");
                        // Requiring digits and dots lets getByName parse a literal address instead
                        // of starting another lookup.
                        if (!data.matches("[0-9.]+")) continue;
                        InetAddress address = InetAddress.getByName(data);
                        // One non-public record aborts the whole resolution rather than being
                        // filtered out.
                        if (!Network.isPublic(address)) {
                            throw new IOException("来源指向受限网络，已停止访问");
                        }
                        addresses.add(address);
                    }
                }
            }
            if (addresses.isEmpty()) throw new IOException("来源域名没有公网地址");
            Entry entry = new Entry();
            entry.until = System.currentTimeMillis() + 5 * 60 * 1000;
            entry.addresses = addresses.toArray(new InetAddress[0]);
            synchronized (cache) {
                // At 128 hosts the whole cache is dropped, not just the oldest entry.
                if (cache.size() >= 128) cache.clear();
                cache.put(host, entry);
            }
            return entry.addresses.clone();
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("来源加密 DNS 暂不可用", exception);
        }
    }

    public static void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }

    private static final class Entry {
        InetAddress[] addresses;
        long until;
    }
}
