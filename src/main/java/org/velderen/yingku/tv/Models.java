/*
 * Holds the data classes for media sources, categories, titles, playback lines, episodes and
 * result pages, and the helpers that fill them. clean normalizes scraped text and kind classifies
 * a playback URL. Source reads its flags from JSON, and Movie round-trips through JSONObject via
 * json and from. Episode runs clean and kind when it is built.
 */
package org.velderen.yingku.tv;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Models {
    public static String clean(String value) {
        // Both a missing value and the literal text "null" become empty.
        if (value == null || value.equals("null")) return "";
        String clean = value.replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
        // Caps cleaned text at 6,000 characters.
        return clean.length() > 6000 ? clean.substring(0, 6000) : clean;
    }

    public static String hash(String value) {
        try {
            // SHA-256 as 64 lowercase hex characters; the checked exception is wrapped because the
            // algorithm is standard in every Java runtime.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 255));
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns "" for anything that does not parse, is not http or https, lacks a host or carries
     * user info; a missing scheme or path throws inside and ends in that same catch.
     */
    public static String kind(String raw) {
        try {
            URI uri = new URI(raw);
            String path = uri.getPath().toLowerCase(Locale.ROOT);
            if (!uri.getScheme().equals("https") && !uri.getScheme().equals("http")) return "";
            if (uri.getHost() == null || uri.getUserInfo() != null) return "";
            // The check uses the lowercased path, so a query string is ignored and "/A.M3U8?x=1"
            // still gives hls.
            if (path.endsWith(".m3u8")) return "hls";
            if (path.endsWith(".mp4")) return "mp4";
        } catch (Exception ignored) {
        }
        return "";
    }

    public static final class Source {
        public final boolean available;
        public final boolean canBrowse;
        public String key;
        public String name;
        public String url;
        public boolean searchDefault;
        public final boolean canDetail;
        public final boolean canSearch;
        public final boolean homeDefault;
        public final String note;
        public final boolean verifyIdentity;
        public final int minIntervalMs;

        public Source(JSONObject object) {
            key = object.optString("key");
            name = object.optString("name");
            url = object.optString("url");
            available = object.optBoolean("available", true);
            JSONObject capabilities = object.optJSONObject("capabilities");
            // A missing capabilities object means all capabilities, while an unavailable source
            // has none of them whatever the object says.
            canBrowse = available && (capabilities == null || capabilities.optBoolean("browse", true));
            canSearch = available && (capabilities == null || capabilities.optBoolean("search", true));
            canDetail = available && (capabilities == null || capabilities.optBoolean("detail", true));
            searchDefault = canSearch && object.optBoolean("search_default", true);
            // Without home_default, search_default decides, and either default holds only if the
            // source can browse.
            homeDefault = canBrowse && object.optBoolean("home_default", object.optBoolean("search_default", true));
            note = clean(object.optString("status_note"));
            verifyIdentity = object.optBoolean("verify_identity", false);
            // Clamped to 0 to 10,000 ms, so -5 becomes 0 and 25,000 becomes 10,000.
            minIntervalMs = Math.max(0, Math.min(10_000, object.optInt("min_interval_ms", 0)));
        }

        public String capabilityText() {
            if (!available) return "暂不可用：" + note;
            if (canSearch) return "可浏览 / 可搜索" + (note.isEmpty() ? "" : "；" + note);
            return "仅分类浏览" + (note.isEmpty() ? "" : "；" + note);
        }
    }

    public static final class Category {
        public String parent = "";
        public String id;
        public String name;

        public Category(String id, String name) {
            this.id = id;
            this.name = clean(name);
        }
    }

    public static final class Movie {
        public String source = "";
        public String sourceName = "";
        public String id = "";
        public String title = "";
        public String year = "";
        public String area = "";
        public String category = "";
        public String poster = "";
        public String description = "";
        public String remarks = "";
        public String director = "";
        public String actors = "";
        public String language = "";
        public String backdrop = "";
        public String thumbnail = "";
        public final List<String> artwork = new ArrayList<>();
        public final List<Line> lines = new ArrayList<>();
        public final List<Movie> alternatives = new ArrayList<>();

        public String key() {
            return source + ":" + id;
        }

        /**
         * Without both year and area, falls back to the source-bound key; otherwise cleaned,
         * lowercased title, year and area, with the two alternative mainland area names folded
         * into one spelling so sources match.
         */
        public String identity() {
            if (year.isEmpty() || area.isEmpty()) return key();
            String normalizedArea = area.equals("大陆") || area.equals("内地") ? "中国大陆" : area;
            return clean(title).toLowerCase(Locale.ROOT) + ":" + year + ":" + normalizedArea;
        }

        /**
         * Writes the scalar fields and artwork only; lines and alternatives are not serialized.
         */
        public JSONObject json() {
            JSONObject out = new JSONObject();
            try {
                out.put("remarks", remarks).put("director", director).put("actors", actors).put("language", language)
                        .put("backdrop", backdrop).put("thumbnail", thumbnail).put("artwork", new JSONArray(artwork));
                out.put("source", source).put("sourceName", sourceName).put("id", id).put("title", title)
                        .put("year", year).put("area", area).put("category", category).put("poster", poster)
                        .put("description", description);
                return out;
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }

        /**
         * optString yields "" for missing keys, so every string field stays non-null.
         */
        public static Movie from(JSONObject object) {
            Movie movie = new Movie();
            movie.source = object.optString("source");
            movie.sourceName = object.optString("sourceName");
            movie.id = object.optString("id");
            movie.title = object.optString("title");
            movie.year = object.optString("year");
            movie.area = object.optString("area");
            movie.category = object.optString("category");
            movie.poster = object.optString("poster");
            movie.description = object.optString("description");
            movie.remarks = object.optString("remarks");
            movie.director = object.optString("director");
            movie.actors = object.optString("actors");
            movie.language = object.optString("language");
            movie.backdrop = object.optString("backdrop");
            movie.thumbnail = object.optString("thumbnail");
            JSONArray value = object.optJSONArray("artwork");
            // Keeps at most the first four artwork entries.
            if (value != null) for (int i = 0; i < Math.min(4, value.length()); i++) movie.artwork.add(value.optString(i));
            // With no artwork, the poster becomes the single artwork entry.
            if (movie.artwork.isEmpty() && !movie.poster.isEmpty()) movie.artwork.add(movie.poster);
            return movie;
        }
    }

    public static final class Line {
        public String name;
        public final List<Episode> episodes = new ArrayList<>();

        public Line(String name) {
            this.name = clean(name);
        }
    }

    public static final class Episode {
        public String url;
        public String name;
        public String kind;

        public Episode(String name, String url) {
            this.name = clean(name);
            this.url = url.trim();
            // The kind comes from the trimmed URL, so surrounding whitespace does not hide an
            // .m3u8 or .mp4 ending.
            kind = kind(this.url);
        }
    }

    /**
     * Starts at page 1 of 1 with no failures.
     */
    public static final class Page {
        public final List<Movie> movies = new ArrayList<>();
        public int pages = 1;
        public int page = 1;
        public final List<String> failures = new ArrayList<>();
    }
}
