/*
 * Holds process-wide state as statics: the catalog built from a bundled source list, a network
 * client whose DNS choice comes from preferences, shared thread pools, a lazily created media
 * proxy and a small detail cache. User data lives in SharedPreferences as JSON arrays under keys
 * such as favorites, history, searches and titleIndex; each is read through saved() and rewritten
 * whole on every change. Watch progress is stored twice: a per-episode int key, and a history
 * entry that carries line and episode names, which position() prefers so a changed episode list
 * does not resume at the wrong place. onCreate must run before the helpers, since they use
 * preferences and catalog.
 */
package org.velderen.yingku.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class App extends Application {
    /**
     * Told by the lifecycle callback in onCreate whether any activity is currently started.
     */
    static final OnDemandBackend backend = new OnDemandBackend(60_000L, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    static SharedPreferences preferences;
    static Catalog catalog;
    static Network network = new Network();
    static final ExecutorService work = Executors.newFixedThreadPool(4);
    /**
     * Three fixed threads and a queue bounded at 48; AbortPolicy makes further submissions throw
     * RejectedExecutionException, which Artwork.show turns into a short retry cool-down.
     */
    static final ExecutorService posters = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(48), new ThreadPoolExecutor.AbortPolicy());
    static MediaProxy media;
    static App instance;
    static String initializationError;
    /**
     * Keeps at most 12 details; with default insertion order the first inserted entry is dropped,
     * and a get does not refresh it.
     */
    static final Map<String, Models.Movie> details = Collections.synchronizedMap(new LinkedHashMap<String, Models.Movie>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Models.Movie> eldest) { return size() > 12; }
    });

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences("yingku-tv", MODE_PRIVATE);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Identity-based so each Activity instance counts once; the backend stays visible
            // while the set is non-empty, and destroy also removes in case stop was not seen.
            final Set<Activity> visible = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
            @Override public void onActivityStarted(Activity activity) { visible.add(activity); backend.visible(true); }
            @Override public void onActivityStopped(Activity activity) { visible.remove(activity); backend.visible(!visible.isEmpty()); }
            @Override public void onActivityDestroyed(Activity activity) { visible.remove(activity); backend.visible(!visible.isEmpty()); }
            @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
        });
        // Replaces the resolver-less client with one that reads the dns preference on each lookup,
        // defaulting to auto; this must come after preferences is assigned.
        network = new Network(host -> PublicDns.resolve(host, preferences.getString("dns", "auto")));
        // Any failure reading or parsing the asset leaves catalog null and sets
        // initializationError, so callers must check it before using the catalog.
        try (InputStream input = getAssets().open("sources.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            MediaProxy.copy(input, output);
            catalog = new Catalog(output.toByteArray(), network);
            applySearchSources();
        } catch (Exception error) {
            initializationError = "应用初始化失败，请退出重试或覆盖安装LibreTV。";
        }
    }

    static synchronized MediaProxy media() throws IOException {
        if (media == null) media = new MediaProxy(network);
        return media;
    }

    static void poster(ImageView target, String value) { Artwork.show(target, Collections.singletonList(value), ""); }

    /**
     * Uses the artwork list, or the single poster when the list is empty, resolving each against
     * the source's site URL; site stays empty when the source lookup fails, and empty results are
     * dropped.
     */
    static void poster(ImageView target, Models.Movie movie) {
        List<String> values = new ArrayList<>();
        String site = "";
        try { site = catalog.source(movie.source).url; } catch (Exception ignored) {}
        for (String value : movie.artwork.isEmpty() ? Collections.singletonList(movie.poster) : movie.artwork) {
            // Relative artwork paths from shturl.cc sources are skipped.
            if (site.contains("shturl.cc/") && value != null && !value.startsWith("//")
                    && !value.matches("(?i)^https?://.*")) continue;
            value = Catalog.artworkUrl(value, site);
            if (!value.isEmpty()) values.add(value);
        }
        Artwork.show(target, values, movie.title);
    }

    /**
     * New titles of at most 100 chars go first and the LinkedHashSet drops later duplicates, so
     * re-seen titles move to the front; older ones are appended only while the set holds fewer
     * than 500.
     */
    static void rememberTitles(Collection<Models.Movie> movies) {
        Set<String> titles = new LinkedHashSet<>();
        for (Models.Movie movie : movies) if (movie.title.length() <= 100) titles.add(movie.title);
        JSONArray old = saved("titleIndex");
        for (int i = 0; i < old.length() && titles.size() < 500; i++) titles.add(old.optString(i));
        preferences.edit().putString("titleIndex", new JSONArray(titles).toString()).apply();
    }

    static List<String> titleSuggestions(String value) {
        List<String> titles = new ArrayList<>();
        JSONArray saved = saved("titleIndex");
        for (int i = 0; i < saved.length(); i++) titles.add(saved.optString(i));
        return TitleIndex.suggest(titles, value, 5);
    }

    /**
     * Newest first, earlier copies of the same text removed, at most 16 entries; old ["a","b"]
     * with "b" gives ["b","a"].
     */
    static void rememberSearch(String value) {
        JSONArray old = saved("searches");
        JSONArray updated = new JSONArray().put(value);
        for (int i = 0; i < old.length() && updated.length() < 16; i++) if (!value.equals(old.optString(i))) updated.put(old.optString(i));
        preferences.edit().putString("searches", updated.toString()).apply();
    }

    /**
     * Returns the first history entry with the same movie key, which is the latest because
     * progress() prepends; null when none matches.
     */
    static JSONObject watched(Models.Movie movie) {
        JSONArray saved = saved("history");
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.optJSONObject(i);
            if (item == null || !Models.Movie.from(item).key().equals(movie.key())) continue;
            return item;
        }
        return null;
    }

    /**
     * An empty preference keeps the catalog's own defaults; otherwise a source searches by default
     * only if it can search and its key is listed. Malformed JSON leaves the defaults untouched.
     */
    static void applySearchSources() {
        String raw = preferences.getString("searchSources", "");
        if (raw.isEmpty()) return;
        try {
            JSONArray array = new JSONArray(raw);
            Set<String> enabled = new HashSet<>();
            for (int i = 0; i < array.length(); i++) enabled.add(array.optString(i));
            for (Models.Source source : catalog.sources) source.searchDefault = source.canSearch && enabled.contains(source.key);
        } catch (Exception ignored) {}
    }

    /**
     * Order of choice: the saved source if the catalog still has it, then the first homeDefault
     * source, then catalog.preferred().
     */
    static String defaultSource() {
        if (catalog == null) return "";
        String saved = preferences.getString("source", "");
        if (!saved.isEmpty()) for (Models.Source item : catalog.sources) if (item.key.equals(saved)) return saved;
        for (Models.Source item : catalog.sources) if (item.homeDefault) return item.key;
        return catalog.preferred().key;
    }

    /**
     * Drops every entry whose movie key matches target; null entries are dropped too.
     */
    static void removeSaved(String key, Models.Movie target) {
        JSONArray old = saved(key), updated = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && !Models.Movie.from(item).key().equals(target.key())) updated.put(item);
        }
        preferences.edit().putString(key, updated.toString()).apply();
    }

    /**
     * Returns null when the extra is missing or not valid movie JSON.
     */
    static Models.Movie metadata(Intent intent) {
        try { return Models.Movie.from(new JSONObject(intent.getStringExtra("movie"))); }
        catch (Exception error) { return null; }
    }

    /**
     * The identity flag is added only when the source lookup succeeds, and line, episode and
     * position only when a history entry exists.
     */
    static Intent resumeIntent(Context context, Models.Movie movie) {
        JSONObject item = watched(movie);
        Intent intent = movieIntent(context, PlayerActivity.class, movie).putExtra("resumeHistory", true);
        try { intent.putExtra("guardEpisodeIdentity", catalog.source(movie.source).verifyIdentity); }
        catch (Exception ignored) {}
        if (item != null) intent.putExtra("line", item.optInt("line")).putExtra("episode", item.optInt("episode"))
                .putExtra("resumePosition", item.optInt("position"));
        return intent;
    }

    static Intent movieIntent(Context context, Class<?> cls, Models.Movie movie) {
        return new Intent(context, cls).putExtra("movie", movie.json().toString());
    }

    /**
     * A missing key reads as "[]" and malformed JSON as an empty array, so callers never see null.
     */
    static synchronized JSONArray saved(String key) {
        try { return new JSONArray(preferences.getString(key, "[]")); }
        catch (Exception error) { return new JSONArray(); }
    }

    /**
     * Toggles: removes the movie when present, otherwise appends it; null entries are lost on
     * rewrite.
     */
    static synchronized void favorite(Models.Movie movie) {
        JSONArray old = saved("favorites"), updated = new JSONArray();
        boolean found = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item == null) continue;
            if (Models.Movie.from(item).key().equals(movie.key())) found = true;
            else updated.put(item);
        }
        if (!found) updated.put(movie.json());
        preferences.edit().putString("favorites", updated.toString()).apply();
    }

    static boolean isFavorite(Models.Movie movie) {
        JSONArray favorites = saved("favorites");
        for (int i = 0; i < favorites.length(); i++) if (favorites.optJSONObject(i) != null && Models.Movie.from(favorites.optJSONObject(i)).key().equals(movie.key())) return true;
        return false;
    }

    static String progressKey(Models.Movie movie, int line, int episode) {
        return "progress:" + movie.key() + ":" + line + ":" + episode;
    }

    static synchronized void progress(Models.Movie movie, int line, int episode, int position) {
        progress(movie, line, episode, position, 0, false);
    }

    /**
     * Positions under 1000 ms are ignored unless completed, so 800 is not saved. If line or
     * episode is out of range, the name lookup throws after the earlier puts, and the entry is
     * saved without names. Other entries for the movie are removed and the list is capped at 100,
     * newest first.
     */
    static synchronized void progress(Models.Movie movie, int line, int episode, int position, int duration, boolean completed) {
        if (position < 1000 && !completed) return;
        preferences.edit().putInt(progressKey(movie, line, episode), position).apply();
        JSONArray old = saved("history"), updated = new JSONArray();
        JSONObject item = movie.json();
        try { item.put("watchedAt", System.currentTimeMillis()).put("line", line).put("episode", episode)
                .put("position", position).put("duration", duration).put("ended", completed)
                .put("episodeName", movie.lines.get(line).episodes.get(episode).name)
                .put("lineName", movie.lines.get(line).name); }
        catch (Exception ignored) {}
        updated.put(item);
        for (int i = 0; i < old.length() && updated.length() < 100; i++) {
            JSONObject earlier = old.optJSONObject(i);
            if (earlier == null || Models.Movie.from(earlier).key().equals(movie.key())) continue;
            updated.put(earlier);
        }
        preferences.edit().putString("history", updated.toString()).apply();
    }

    /**
     * With no named history entry, sources that verify identity get 0 and others fall back to the
     * per-episode key. Otherwise the position is returned only when indices are in range, both
     * names match and the entry is not ended; since history keeps only the latest episode, any
     * other episode of the movie returns 0.
     */
    static int position(Models.Movie movie, int line, int episode) {
        JSONObject saved = watched(movie);
        if (saved == null || saved.optString("episodeName").isEmpty()) {
            try { if (catalog.source(movie.source).verifyIdentity) return 0; }
            catch (Exception ignored) {}
            return preferences.getInt(progressKey(movie, line, episode), 0);
        }
        if (line < 0 || line >= movie.lines.size() || episode < 0 || episode >= movie.lines.get(line).episodes.size()
                || !saved.optString("lineName").equals(movie.lines.get(line).name)
                || !saved.optString("episodeName").equals(movie.lines.get(line).episodes.get(episode).name)
                || saved.optBoolean("ended")) return 0;
        return Math.max(0, saved.optInt("position"));
    }

    static ResumeResolver.Selection resume(Models.Movie movie) {
        boolean verifyIdentity = false;
        try { verifyIdentity = catalog.source(movie.source).verifyIdentity; } catch (Exception ignored) {}
        return ResumeResolver.resolve(movie, watched(movie), verifyIdentity);
    }

    /**
     * A cache hit is still checked against the summary by verifyIdentity, which may throw; a miss
     * is fetched and stored under the detail's own key.
     */
    static Models.Movie cachedDetail(Models.Movie summary) throws Exception {
        Models.Movie cached = details.get(summary.key());
        if (cached != null) {
            catalog.verifyIdentity(summary, cached);
            return cached;
        }
        Models.Movie value = catalog.checkedDetail(summary);
        details.put(value.key(), value);
        return value;
    }
}
