/*
 * Picks a short, ordered list of catalog sources and fetches page 1 of each until one returns
 * movies. candidates builds the order. load runs the fetches on a shared pool of daemon threads:
 * one at a time at first, then up to three at once after the first failure or after a fallback
 * delay, all within an overall time budget. The first non-empty page wins and unfinished fetches
 * are cancelled. Otherwise the result holds one message per failed source and a flag for whether
 * the budget ran out.
 */
package org.velderen.yingku.tv;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class HomeLoader {
    static final int MAX_CANDIDATES = 6;
    static final int PARALLEL = 3;
    static final long BUDGET_MS = 18000;
    static final long FALLBACK_DELAY_MS = 1500;

    /**
     * Order is last, then at most two recent keys that were actually added, then homeDefault
     * sources, then the rest of the catalog, capped at MAX_CANDIDATES. Example: with last valid
     * and recent [a, b, c] all browsable, the list starts last, a, b, and c is skipped by the
     * history limit.
     */
    static List<Models.Source> candidates(Catalog catalog, String last, List<String> recent) {
        LinkedHashMap<String, Models.Source> list = new LinkedHashMap<>();
        // The last-used source skips the browse and host checks, so it is kept even when it cannot
        // browse.
        add(catalog, list, last, false);
        int history = 0;
        for (String key : recent) {
            int before = list.size();
            add(catalog, list, key, true);
            // Only keys that were added count, so unknown, duplicate or unbrowsable recent keys
            // don't use up the two slots.
            if (list.size() > before && ++history == 2) break;
        }
        for (Models.Source source : catalog.sources) if (source.homeDefault) add(catalog, list, source.key, true);
        for (Models.Source source : catalog.sources) add(catalog, list, source.key, true);
        return new ArrayList<>(list.values());
    }

    /**
     * Returns without adding when the list is full, the key is present, the lookup or URL parse
     * throws, or, with browsable set, the source cannot browse or is on the excluded host.
     */
    private static void add(Catalog catalog, Map<String, Models.Source> list, String key, boolean browsable) {
        if (list.size() >= MAX_CANDIDATES || list.containsKey(key)) return;
        try {
            Models.Source source = catalog.source(key);
            if (browsable && !source.canBrowse) return;
            // 自动加载首页时跳过这个主机上的来源。
            if (browsable && "shturl.cc".equalsIgnoreCase(new URI(source.url).getHost())) return;
            list.put(key, source);
        } catch (Exception ignored) {
        }
    }

    public static final class Result {
        public Models.Source source;
        public Models.Page page;
        /**
         * One line per failed source, in the order the attempts finished rather than the order
         * they were started.
         */
        public final List<String> failures = new ArrayList<>();
        public boolean timedOut;
    }

    private static final class Attempt {
        final Models.Source source;
        Models.Page page;
        Exception error;

        Attempt(Models.Source source) {
            this.source = source;
        }
    }

    /**
     * Shared by all calls: three threads and an unbounded queue. With core timeout allowed, idle
     * threads end after 30 seconds, and the daemon flag keeps them from holding the JVM open.
     */
    private static final ThreadPoolExecutor requests = new ThreadPoolExecutor(PARALLEL, PARALLEL,
            30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "yingku-home-source");
        thread.setDaemon(true);
        return thread;
    });
    static { requests.allowCoreThreadTimeOut(true); }

    public static Result load(Catalog catalog, String last, List<String> recent) throws InterruptedException {
        return load(catalog, last, recent, BUDGET_MS, FALLBACK_DELAY_MS);
    }

    static Result load(Catalog catalog, String last, List<String> recent, long budgetMs, long fallbackDelayMs)
            throws InterruptedException {
        Result result = new Result();
        List<Models.Source> queue = candidates(catalog, last, recent);
        CompletionService<Attempt> service = new ExecutorCompletionService<>(requests);
        List<Future<Attempt>> futures = new ArrayList<>();
        long start = System.nanoTime();
        long deadline = start + TimeUnit.MILLISECONDS.toNanos(budgetMs);
        long fallbackAt = start + TimeUnit.MILLISECONDS.toNanos(fallbackDelayMs);
        int next = 0;
        int active = 0;
        boolean parallel = false;
        // Drops cancelled tasks that earlier calls may have left in the shared queue.
        requests.purge();
        try {
            while (next < queue.size() || active > 0) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                long now = System.nanoTime();
                if (now >= deadline) {
                    result.timedOut = true;
                    break;
                }
                // 首个来源失败或超过等待时间后，改为并行尝试后续来源。
                if (active == 0 || now >= fallbackAt) parallel = next > 0;
                // parallel is recomputed only when nothing is running or the delay has passed, and
                // next > 0 keeps the very first submission single. Example with defaults: source 1
                // starts at 0 ms. If it is still running at 1500 ms, two more start, making three
                // in flight. If it fails at 400 ms, the next pass sees active 0 and also goes
                // parallel.
                int allowed = parallel ? PARALLEL : 1;
                while (active < allowed && next < queue.size()) {
                    Models.Source source = queue.get(next++);
                    // The task catches its own exceptions, so a failure or an empty page comes
                    // back as an Attempt with error set rather than as a failed future.
                    futures.add(service.submit(() -> {
                        Attempt attempt = new Attempt(source);
                        try {
                            attempt.page = catalog.browse(source.key, "", 1);
                            if (attempt.page.movies.isEmpty()) attempt.error = new IOException("片源暂无影片");
                        } catch (Exception failure) {
                            attempt.error = failure;
                        }
                        return attempt;
                    }));
                    active++;
                }
                long waitNanos = deadline - System.nanoTime();
                // While still serial, the poll wakes at fallbackAt so the loop can widen in time;
                // the 1 ns floor keeps the wait positive.
                if (!parallel && next < queue.size()) waitNanos = Math.min(waitNanos,
                        Math.max(1, fallbackAt - System.nanoTime()));
                Future<Attempt> finished = service.poll(Math.max(1, waitNanos), TimeUnit.NANOSECONDS);
                // A poll timeout just loops back to check interruption, the deadline and the
                // fallback time.
                if (finished == null) continue;
                active--;
                try {
                    Attempt attempt = finished.get();
                    if (attempt.error == null) {
                        result.source = attempt.source;
                        result.page = attempt.page;
                        return result;
                    }
                    result.failures.add(attempt.source.name + "：" + Catalog.safeError(attempt.error));
                } catch (ExecutionException ignored) {
                    result.failures.add("来源加载失败，请重试");
                }
            }
        } finally {
            // 结束时取消仍在进行的请求。
            for (Future<Attempt> future : futures) if (!future.isDone()) future.cancel(true);
            requests.purge();
        }
        // Reached on timeout, with no candidates, or when every candidate failed; source and page
        // then stay null.
        return result;
    }
}
