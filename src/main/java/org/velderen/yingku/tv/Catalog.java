/*
 * Loads source settings from a JSON array and serves browse, search, detail and category requests
 * against them. Each request builds a query URL, fetches it through a per-host spacing gate,
 * retries once on transient errors, and parses the JSON or XML reply into Page and Movie objects.
 * Search sends one task per source to a shared four-thread pool. It merges results by movie
 * identity as they arrive within 22 seconds and can report partial snapshots through Progress.
 * Shared state is the short-link cache and the per-host gates, both concurrent maps that are never
 * cleared.
 */
package org.velderen.yingku.tv;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velderen.yingku.tv.Models.Category;
import org.velderen.yingku.tv.Models.Episode;
import org.velderen.yingku.tv.Models.Line;
import org.velderen.yingku.tv.Models.Movie;
import org.velderen.yingku.tv.Models.Page;
import org.velderen.yingku.tv.Models.Source;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 片源客户端：负责多片源加载、规范化、有限重试和失败隔离。
 */
public final class Catalog {
    /**
     * Upper bound on sources queried by one search; extra matching sources are skipped in
     * configuration order.
     */
    public static final int MAX_SEARCH_SOURCES = 24;
    final List<Source> sources = new ArrayList<>();
    /**
     * Maps a source key to the URL its short link led to; only resolve writes it, and only for
     * shturl.cc hosts.
     */
    private final Map<String, String> resolved = new ConcurrentHashMap<>();
    /**
     * Shared by every search call, so concurrent searches queue on the same four threads; daemon
     * threads do not keep the JVM alive.
     */
    private final ExecutorService queries = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "yingku-search");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * One Gate per host name; computeIfAbsent makes concurrent first requests to a host share the
     * same Gate.
     */
    private final Map<String, Gate> gates = new ConcurrentHashMap<>();

    final Network network;

    public static final class ProviderError extends IOException {
        /**
         * A machine-readable tag; retryable reads it, and the values set here are unavailable,
         * search_disabled, unsupported, html and identity_changed.
         */
        final String reason;

        ProviderError(String reason, String message) {
            super(message);
            this.reason = reason;
        }
    }

    private static final class Payload {
        byte[] data;
        String url;
    }

    /**
     * The lock serialises requests to one host; finished holds the System.nanoTime of the last
     * completed request, and 0 means none yet.
     */
    private static final class Gate {
        final ReentrantLock lock = new ReentrantLock();
        long finished;
    }

    interface ReadOperation<T> {
        T read() throws Exception;
    }

    interface Progress {
        void update(Page partial, int done, int total);
    }

    /**
     * Entries without an enabled flag count as enabled; malformed JSON or a Source constructor
     * failure propagates, and an empty result is rejected.
     */
    public Catalog(byte[] data, Network network) throws Exception {
        this.network = network;
        JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            if (object.optBoolean("enabled", true)) sources.add(new Source(object));
        }
        if (sources.isEmpty()) throw new IOException("没有可用的片源配置");
    }

    /**
     * Linear scan; with duplicate keys the first configured source wins.
     */
    public Source source(String key) throws IOException {
        for (Source source : sources) if (source.key.equals(key)) return source;
        throw new IOException("片源不存在，请重新选择");
    }

    /**
     * Order of preference: the key "zy360", then the first search-default source, then the first
     * source. The constructor guarantees the list is not empty.
     */
    public Source preferred() {
        for (Source source : sources) if (source.key.equals("zy360")) return source;
        for (Source source : sources) if (source.searchDefault) return source;
        return sources.get(0);
    }

    /**
     * Only shturl.cc links are followed; any other URL is returned unchanged. A URL without a host
     * makes getHost return null, and the resulting exception becomes the invalid-address
     * IOException.
     */
    private String resolve(Source source) throws IOException {
        try {
            if (!new URI(source.url).getHost().equalsIgnoreCase("shturl.cc")) return source.url;
        } catch (Exception e) {
            throw new IOException("片源地址无效");
        }
        String cached = resolved.get(source.key);
        if (cached != null) return cached;
        // Reads the body, then caches the response URL under the source key; two first calls at
        // once may both open the link, and the later put wins.
        try (Network.Response response = network.open(source.url, null)) {
            response.bytes(4 * 1024 * 1024);
            resolved.put(source.key, response.url);
            return response.url;
        }
    }

    public static String query(String base, Map<String, String> updates) throws Exception {
        URI uri = new URI(base);
        Map<String, String> values = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], "UTF-8");
            if (!Arrays.asList("ac", "wd", "pg", "ids", "t").contains(key)) {
                values.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        values.putAll(updates);
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> value : values.entrySet()) {
            if (encoded.length() > 0) encoded.append('&');
            // URLEncoder uses form encoding, so a space in a keyword becomes '+'.
            encoded.append(URLEncoder.encode(value.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(value.getValue(), "UTF-8"));
        }
        // Rebuilds the URL without query or fragment; the decoded path is re-encoded by this
        // constructor.
        URI changed = new URI(uri.getScheme(), uri.getRawAuthority(), uri.getPath(), null, null);
        return changed.toASCIIString() + "?" + encoded;
    }

    /**
     * Availability is checked first, so an unavailable source reports that even for an unsupported
     * action; action names other than search, browse and detail only get the availability check.
     */
    private static void require(Source source, String action) throws IOException {
        if (!source.available) throw new ProviderError("unavailable", "来源暂不可用：" + source.note);
        if (action.equals("search") && !source.canSearch) throw new ProviderError("search_disabled", "片源不支持当前关键词搜索，可到分类浏览。" + source.note);
        // && binds tighter than ||, so this reads as (browse without canBrowse) or (detail without
        // canDetail).
        if (action.equals("browse") && !source.canBrowse || action.equals("detail") && !source.canDetail)
            throw new ProviderError("unsupported", "片源不支持此操作");
    }

    private Payload fetch(Source source, Map<String, String> values) throws Exception {
        // Checked before resolving so a cancelled search task makes no request at all.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("来源查询已取消");
        String url = query(resolve(source), values);
        // A zero interval skips the gate entirely, so such sources are never serialised.
        if (source.minIntervalMs == 0) return openPayload(url);
        // Keyed by the host of the final URL, so sources sharing a host share one spacing clock
        // even if their intervals differ.
        Gate gate = gates.computeIfAbsent(new URI(url).getHost(), host -> new Gate());
        // Interruptible so a cancelled task waiting behind a slow request to the same host gives
        // up instead of queueing.
        gate.lock.lockInterruptibly();
        try {
            // finished lies in the past, so this term is negative: last request done 300 ms ago
            // with a 1000 ms interval gives -300 + 1000 = 700 ms of sleep.
            long wait = TimeUnit.NANOSECONDS.toMillis(gate.finished - System.nanoTime());
            wait += source.minIntervalMs;
            if (gate.finished != 0 && wait > 0) Thread.sleep(wait);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("来源查询已取消");
            try {
                return openPayload(url);
            } finally {
                // Stamped in finally so failed requests also count toward the spacing.
                gate.finished = System.nanoTime();
            }
        } finally {
            gate.lock.unlock();
        }
    }

    /**
     * The response URL is kept because parse resolves relative artwork against it.
     */
    private Payload openPayload(String url) throws IOException {
        try (Network.Response response = network.open(url, null)) {
            Payload payload = new Payload();
            payload.data = response.bytes(4 * 1024 * 1024);
            payload.url = response.url;
            return payload;
        }
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException.
     * Insertion order is kept in the query string.
     */
    private static Map<String, String> args(String... values) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) map.put(values[i], values[i + 1]);
        return map;
    }

    /**
     * Treats as transient: socket timeouts, HTTP 500/502/503/504, an HTML reply, and TLS handshake
     * failures that look like a dropped connection rather than a certificate problem.
     */
    private static boolean retryable(Exception error) {
        if (error instanceof SocketTimeoutException) return true;
        if (error instanceof Network.HttpError
                && Arrays.asList(500, 502, 503, 504).contains(((Network.HttpError)error).status)) return true;
            if (error instanceof ProviderError && ((ProviderError)error).reason.equals("html")) return true;
            if (!(error instanceof SSLHandshakeException)) return false;
            // Walks the whole cause chain starting with the error itself; any certificate-related
            // cause rules out a retry.
            for (Throwable cause = error; cause != null; cause = cause.getCause()) {
                if (cause instanceof java.security.cert.CertificateException
                        || cause instanceof java.security.cert.CertPathValidatorException) return false;
            }
            // A null message becomes "null", which contains none of the connection words, so the
            // result is false.
            String text = String.valueOf(error.getMessage()).toLowerCase(java.util.Locale.ROOT);
            return !text.contains("certificate") && !text.contains("trust") && !text.contains("hostname")
                    && (text.contains("terminated") || text.contains("closed")
                    || text.contains("shut down") || text.contains("i/o error"));
    }

    /**
     * At most two attempts. After a transient failure it sleeps for the source interval, but at
     * least 500 ms; an interval of 2000 sleeps 2000 ms. An interrupt during the sleep throws
     * InterruptedException.
     */
    private <T> T withRetry(Source source, ReadOperation<T> operation) throws Exception {
        for (int attempt = 0;; attempt++) {
            try {
                return operation.read();
            } catch (Exception error) {
                if (attempt > 0 || !retryable(error)
                        || Thread.currentThread().isInterrupted()) throw error;
                Thread.sleep(Math.max(500, source.minIntervalMs));
            }
        }
    }

    /**
     * Fetch and parse both sit inside the retry, so an HTML reply, which content throws during
     * parsing, is retried too.
     */
    private Page fetchPage(Source source, Map<String, String> values) throws Exception {
        return withRetry(source, () -> {
            Payload payload = fetch(source, values);
            return parse(payload.data, source, payload.url);
        });
    }

    /**
     * An empty category omits t, listing all categories; the page number is passed through
     * unchecked.
     */
    public Page browse(String sourceKey, String category, int page) throws Exception {
        Source source = source(sourceKey);
        require(source, "browse");
        Map<String, String> values = args("ac", "detail", "pg", String.valueOf(page));
        if (!category.isEmpty()) values.put("t", category);
        return fetchPage(source, values);
    }

    public Page search(String keyword, String sourceKey, int page) throws Exception {
        return searchProgressive(keyword, sourceKey, page, null);
    }

    public Page searchProgressive(String keyword, String sourceKey, int page,
            Progress progress) throws Exception {
        // The length limit counts UTF-16 units of the untrimmed keyword, while the emptiness test
        // uses the trimmed one.
        if (keyword.trim().isEmpty() || keyword.length() > 100) throw new IOException("请输入 1–100 字的片名");
        // With an explicit key, an unavailable or non-searching source throws here instead of
        // being silently filtered out below.
        if (!sourceKey.isEmpty()) require(source(sourceKey), "search");
        List<Source> capable = new ArrayList<>();
        for (Source source : sources) {
            // With no source key, only search-default sources are queried; with a key, only
            // that source is. At most MAX_SEARCH_SOURCES are taken, in configuration order.
            if (source.canSearch && (sourceKey.isEmpty() && source.searchDefault || source.key.equals(sourceKey))) {
                capable.add(source);
                if (capable.size() == MAX_SEARCH_SOURCES) break;
            }
        }
        if (capable.isEmpty()) throw new IOException("没有启用的搜索来源，请到设置选择");
        // Each call gets its own completion service over the shared pool, so only its own tasks
        // are polled.
        CompletionService<Page> completion = new ExecutorCompletionService<>(queries);
        List<Future<Page>> futures = new ArrayList<>();
        // Each task turns its own exception into a Page with one failure line, so one bad source
        // cannot abort the merge.
        for (Source source : capable) futures.add(completion.submit(() -> {
            try { return fetchPage(source, args("ac", "detail", "wd", keyword, "pg", String.valueOf(page))); }
            catch (Exception error) {
                Page failure = new Page(); failure.failures.add(source.name + "：" + safeError(error)); return failure;
            }
        }));

        Page result = new Page();
        result.page = page;
        // A single deadline for the whole merge, not one per source.
        long deadline = System.currentTimeMillis() + 22000;
        Map<String, Movie> merged = new LinkedHashMap<>();
        int done = 0;
        try {
            // done ends as the number of results merged, which the slow-source message below
            // relies on.
            for (; done < capable.size(); done++) {
                long timeout = deadline - System.currentTimeMillis();
                if (timeout <= 0) break;
                Future<Page> future = completion.poll(timeout, TimeUnit.MILLISECONDS);
                if (future == null) break;
                Page part = future.get();
                // The page count is the largest any source reported.
                result.pages = Math.max(result.pages, part.pages);
                result.failures.addAll(part.failures);
                for (Movie item : part.movies) {
                    // Results are grouped by identity in arrival order. The first copy becomes the
                    // representative and lists itself first among its alternatives. Later copies
                    // are appended, add artwork until the list holds four URLs, and fill an empty
                    // poster.
                    Movie first = merged.get(item.identity());
                    if (first == null) {
                        item.alternatives.add(item);
                        merged.put(item.identity(), item);
                    } else {
                        first.alternatives.add(item);
                        for (String url : item.artwork) if (!first.artwork.contains(url) && first.artwork.size() < 4)
                            first.artwork.add(url);
                        if (first.poster.isEmpty()) first.poster = item.poster;
                    }
                }
                if (progress != null) {
                    // Movies are rebuilt from JSON so the callback gets copies, not the objects
                    // still being merged. The representative is copied too, because it heads its
                    // own alternatives.
                    Page snapshot = new Page();
                    snapshot.page = page;
                    snapshot.pages = result.pages;
                    snapshot.failures.addAll(result.failures);
                    for (Movie item : merged.values()) {
                        Movie copy = Movie.from(item.json());
                        for (Movie alternative : item.alternatives) copy.alternatives.add(Movie.from(alternative.json()));
                        snapshot.movies.add(copy);
                    }
                    // Runs on the caller's thread; done + 1 counts the result just merged.
                    progress.update(snapshot, done + 1, capable.size());
                }
            }
        } finally {
            // Runs on timeout and on exceptions alike; cancelling with interrupt stops tasks at
            // the next interrupt check in fetch, the gate or the retry.
            for (Future<Page> future : futures) if (!future.isDone()) future.cancel(true);
        }
        // Example: five sources with three merged before the deadline adds a note that two sources
        // were slow.
        if (done < capable.size()) result.failures.add((capable.size() - done) + " 个片源响应较慢，可单独选择后重试");
        result.movies.addAll(merged.values());
        return result;
    }

    public Movie detail(String sourceKey, String id) throws Exception {
        // The id is checked before any lookup: 1 to 100 letters, digits, underscores or hyphens.
        if (!id.matches("[A-Za-z0-9_-]{1,100}")) throw new IOException("影片编号无效");
        Source source = source(sourceKey);
        require(source, "detail");
        Page page = fetchPage(source, args("ac", "detail", "ids", id));
        // The reply may list other movies; only an exact id match is returned.
        for (Movie item : page.movies) if (item.id.equals(id)) return item;
        throw new IOException("片源已找不到这部影片，请更换来源");
    }

    /**
     * Skipped unless the source asks for it. Titles are compared after Models.clean, whitespace
     * removal and lowercasing, so "Wandering Earth " matches "wandering earth". The year is
     * compared only when the stored movie has one. A source key no longer configured throws from
     * source.
     */
    public void verifyIdentity(Movie expected, Movie actual) throws IOException {
        Source source = source(expected.source);
        if (!source.verifyIdentity) return;
        String left = Models.clean(expected.title).replaceAll("\\s+", "")
                .toLowerCase(java.util.Locale.ROOT);
        String right = Models.clean(actual.title).replaceAll("\\s+", "")
                .toLowerCase(java.util.Locale.ROOT);
        if (!left.equals(right) || !expected.year.isEmpty()
                && !expected.year.equals(actual.year)) {
            throw new ProviderError("identity_changed", "片源地址已更新，旧编号不再对应此影片；请按片名重新搜索，原记录和进度已保留");
        }
    }

    public Movie checkedDetail(Movie expected) throws Exception {
        Movie fresh = detail(expected.source, expected.id);
        verifyIdentity(expected, fresh);
        return fresh;
    }

    /**
     * A browse failure propagates, while search failures become part of the returned text; sources
     * marked unavailable are described without any request.
     */
    public String checkCapabilities(String sourceKey) throws Exception {
        Source source = source(sourceKey);
        if (!source.available) return source.capabilityText();
        String result = "列表 " + browse(sourceKey, "", 1).movies.size() + " 部";
        if (!source.canSearch) return result + "；" + source.capabilityText();
        try {
            // A search with an explicit key turns per-source errors into failures rather than
            // exceptions, which is why the first failure is checked next.
            Page search = search("流浪地球", sourceKey, 1);
            if (!search.failures.isEmpty()) return result + "；搜索异常：" + search.failures.get(0);
            return result + "；搜索 " + (search.movies.isEmpty() ? "正常空结果" : search.movies.size() + " 条");
        } catch (Exception error) {
            return result + "；搜索异常：" + safeError(error);
        }
    }

    public List<Category> categories(String sourceKey) throws Exception {
        Source source = source(sourceKey);
        require(source, "browse");
        // ac=list requests the category tree; the fetch and parse sit inside the retry like page
        // requests.
        return withRetry(source, () -> parseCategories(fetch(source, args("ac", "list")).data));
    }

    private static String content(byte[] data) throws IOException {
        // Strips a leading byte-order mark and surrounding whitespace before any format checks.
        String text = new String(data, StandardCharsets.UTF_8).replaceFirst("^\\uFEFF", "").trim();
        if (text.contains("暂不支持搜索") || text.contains("forbids keyword search"))
            throw new ProviderError("search_disabled", "片源暂不开放关键词搜索，可到分类浏览");
        // Case-insensitive and spanning lines; an optional XML declaration and comments may come
        // before the doctype or html tag and still count as a web page.
        if (text.matches("(?is)^(?:\\s*<\\?xml.*?\\?>)?(?:\\s*<!--.*?-->)*\\s*"
                + "(?:<!doctype\\s*html\\b|<html\\b).*"))
            throw new ProviderError("html", "片源返回网页，未返回影片数据；请稍后重试或切换来源");
        return text;
    }

    private static List<Category> parseCategories(byte[] data) throws Exception {
        String text = content(data);
        List<Category> categories = new ArrayList<>();
        // A reply starting with '{' is read as JSON, anything else as XML. Only JSON supplies a
        // parent id; XML categories keep the default.
        if (text.startsWith("{")) {
            JSONArray root = new JSONObject(text).optJSONArray("class");
            if (root != null) for (int i = 0; i < root.length(); i++) {
                JSONObject object = root.getJSONObject(i);
                Category category = new Category(object.optString("type_id"), object.optString("type_name"));
                category.parent = object.optString("type_pid");
                categories.add(category);
            }
        } else {
            NodeList nodes = xml(text).getElementsByTagName("ty");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element)nodes.item(i);
                categories.add(new Category(element.getAttribute("id"), element.getTextContent()));
            }
        }
        return categories;
    }

    /**
     * The alternate key is used only when the primary one is missing or empty; either way the
     * value passes through Models.clean.
     */
    private static String pick(JSONObject object, String primary, String alternate) {
        String value = object.optString(primary, "");
        return Models.clean(value.isEmpty() ? object.optString(alternate, "") : value);
    }

    private static Document xml(String text) throws Exception {
        // The lowercased text is searched, so any DOCTYPE or ENTITY declaration in any letter case
        // is rejected before parsing.
        if (text.toLowerCase(java.util.Locale.ROOT).matches("(?s).*<!(doctype|entity).*"))
            throw new IOException("片源 XML 包含不安全声明");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder().parse(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static Page parse(byte[] data, Source source) throws Exception {
        return parse(data, source, source.url);
    }

    public static String artworkUrl(String value, String baseUrl) {
        try {
            String cleaned = Models.clean(value)
                    .replace("\\/", "/").replace(" ", "%20");
            if (cleaned.isEmpty()) {
                return "";
            }
            URI uri = new URI(baseUrl).resolve(cleaned);
            // 未通过 Network.validateArtwork 校验的地址一律返回空串。
            Network.validateArtwork(uri.toString());
            return uri.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * JSON replies supply their list directly, and XML replies are first rebuilt into the same
     * JSON shape. One loop then maps every entry into a Movie.
     */
    public static Page parse(byte[] data, Source source, String responseUrl) throws Exception {
        String text = content(data);
        JSONArray array = new JSONArray();
        Page page = new Page();
        if (text.startsWith("{")) {
            JSONObject root = new JSONObject(text);
            // A missing code counts as success; 1 and 200 are accepted, and 1002 means keyword
            // search is disabled.
            String code = root.optString("code", "1");
            if (code.equals("1002")) throw new ProviderError("search_disabled", "片源暂不开放关键词搜索，可到分类浏览");
            if (!code.equals("1") && !code.equals("200")) throw new IOException("片源暂不支持此查询");
            array = root.optJSONArray("list");
            if (array == null) throw new IOException("片源缺少影片列表");
            // Both numbers are floored at 1, so a zero or missing count still gives a one-page
            // result.
            page.page = Math.max(1, root.optInt("page", 1));
            page.pages = Math.max(1, root.optInt("pagecount", 1));
        } else if (text.startsWith("<") && !text.toLowerCase(java.util.Locale.ROOT)
                .startsWith("<!doctype html") && !text.toLowerCase(java.util.Locale.ROOT)
                .startsWith("<html")) {
            NodeList lists = xml(text).getElementsByTagName("list");
            if (lists.getLength() == 0) throw new IOException("片源 XML 缺少影片列表");
            Element root = (Element)lists.item(0);
            // A missing or non-numeric pagecount leaves the Page default in place.
            try { page.pages = Math.max(1, Integer.parseInt(root.getAttribute("pagecount"))); }
            catch (Exception ignored) {}
            NodeList videos = root.getElementsByTagName("video");
            if (videos.getLength() > 2000) throw new IOException("片源条目过多");
            for (int i = 0; i < videos.getLength(); i++) {
                Element video = (Element)videos.item(i);
                JSONObject item = new JSONObject();
                NodeList children = video.getChildNodes();
                // Only direct child elements are copied, by tag name and text; a repeated tag
                // overwrites the earlier value.
                for (int c = 0; c < children.getLength(); c++) {
                    Node node = children.item(c);
                    if (node instanceof Element) item.put(node.getNodeName(), node.getTextContent());
                }
                NodeList dds = video.getElementsByTagName("dd");
                StringBuilder from = new StringBuilder();
                StringBuilder urls = new StringBuilder();
                // Each dd becomes one play line: its flag attributes and texts are joined with
                // "$$$" to match the JSON fields, so two dd elements give "a$$$b".
                for (int d = 0; d < dds.getLength(); d++) {
                    if (d > 0) {
                        from.append("$$$");
                        urls.append("$$$");
                    }
                    from.append(((Element)dds.item(d)).getAttribute("flag"));
                    urls.append(dds.item(d).getTextContent());
                }
                item.put("vod_play_from", from.toString()).put("vod_play_url", urls.toString());
                array.put(item);
            }
        } else throw new IOException("片源返回网页或不支持的格式，未执行解析脚本");
        // This cap covers JSON lists; XML lists were already capped at 2000 videos.
        if (array.length() > 2000) throw new IOException("片源单页条目过多");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) continue;
            Movie movie = new Movie();
            movie.id = pick(object, "vod_id", "id");
            movie.title = pick(object, "vod_name", "name");
            // Entries without an id or a title are skipped without being reported.
            if (movie.id.isEmpty() || movie.title.isEmpty()) continue;
            movie.source = source.key;
            movie.sourceName = source.name;
            movie.year = pick(object, "vod_year", "year");
            movie.area = pick(object, "vod_area", "area");
            movie.category = pick(object, "type_name", "type");
            movie.poster = artworkUrl(
                    pick(object, "vod_pic", "pic"), responseUrl);
            movie.backdrop = artworkUrl(
                    pick(object, "vod_pic_slide", "backdrop"), responseUrl);
            movie.thumbnail = artworkUrl(
                    pick(object, "vod_pic_thumb", "thumbnail"), responseUrl);
            // Artwork order is poster, thumbnail, backdrop, with empty and duplicate URLs dropped.
            for (String url : new String[] {movie.poster, movie.thumbnail, movie.backdrop})
                if (!url.isEmpty() && !movie.artwork.contains(url)) movie.artwork.add(url);
            movie.remarks = pick(object, "vod_remarks", "note");
            movie.director = pick(object, "vod_director", "director");
            movie.actors = pick(object, "vod_actor", "actor");
            movie.language = pick(object, "vod_lang", "lang");
            movie.description = pick(object, "vod_content", "des");
            // The -1 limit keeps trailing empty parts, so names stay aligned with rows. "a$$$"
            // gives ["a", ""], and the second line falls back to "线路 2".
            String[] names = object.optString("vod_play_from", "").split("\\$\\$\\$", -1);
            String[] rows = object.optString("vod_play_url", "").split("\\$\\$\\$", -1);
            for (int l = 0; l < rows.length; l++) {
                String lineName = l < names.length && !names[l].isEmpty() ? names[l] : "线路 " + (l + 1);
                Line line = new Line(lineName);
                // Episodes are split on '#', and only the first 3000 are considered. Blank ones
                // are skipped but still count in e, so "第1集$u1#u2" gives ("第1集", "u1") and ("第 2
                // 集", "u2").
                String[] episodes = rows[l].split("#");
                for (int e = 0; e < Math.min(episodes.length, 3000); e++) {
                    if (episodes[e].trim().isEmpty()) continue;
                    int dollar = episodes[e].indexOf('$');
                    line.episodes.add(new Episode(dollar < 0 ? "第 " + (e + 1) + " 集"
                            : episodes[e].substring(0, dollar), dollar < 0 ? episodes[e] : episodes[e].substring(dollar + 1)));
                }
                // Lines without episodes are dropped, but the movie is kept even with no lines.
                if (!line.episodes.isEmpty()) movie.lines.add(line);
            }
            page.movies.add(movie);
        }
        return page;
    }

    /**
     * TLS, DNS and timeout errors map by type to fixed text. Other messages pass through only when
     * they start with one of the listed prefixes; anything else becomes a generic network message.
     */
    public static String safeError(Exception error) {
        if (error instanceof SSLException) return "来源 TLS 校验失败，请更换来源";
        if (error instanceof UnknownHostException) return "来源域名无法解析，请检查网络设置";
        if (error instanceof SocketTimeoutException) return "来源连接超时，请重试或更换来源";
        String message = error.getMessage();
        return message != null && (message.startsWith("来源") || message.startsWith("片源")
                || message.startsWith("没有") || message.startsWith("请输入")) ? message
                : "网络连接失败或来源格式不兼容，请重试或换源";
    }
}
