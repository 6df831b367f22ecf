/*
 * A process-wide singleton. Once init has built the network client, the media proxy and the source
 * list, it fetches detail pages for capped lists of home and search sources. It also builds movie
 * and episode link strings that carry the source key and episode name as query parameters, and
 * turns such links back into movie details. Every other call fails through checkNotNull until init
 * has run. Details are cached by "sourceKey:id" in a concurrent map, and play URLs are handed to
 * the loopback proxy with a format hint.
 */
package org.velderen.yingku.tv.catalogue

import android.content.Context
import android.util.Log
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.velderen.yingku.tv.platform.MediaProxy
import org.velderen.yingku.tv.platform.Network

object GuardedCatalogue {
    private const val TAG = "YingkuCatalogue"
    /**
     * 5 × 60 × 1000 = 300,000 ms, which is five minutes.
     */
    private const val DETAIL_TTL_MS = 5 * 60 * 1000L
    /**
     * take() caps the home list at 3 and the search list at 10. Shorter lists come back unchanged.
     */
    private const val HOME_SOURCE_LIMIT = 3
    private const val SEARCH_SOURCE_LIMIT = 10

    /** Custom query parameter on a movie URL: which source the movie belongs to. */
    const val PARAM_SOURCE = "_src"

    /** Custom query parameter on a data URL: which episode is being played. */
    const val PARAM_EPISODE = "_ep"

    /**
     * Volatile so that values assigned inside the synchronized block are visible to other threads.
     * init also tests network to decide whether setup has already happened.
     */
    @Volatile private var network: Network? = null
    @Volatile private var proxy: MediaProxy? = null
    @Volatile private var catalog: SourceCatalog? = null

    /** "sourceKey:id" → (fetched at, movie); re-fetched past the TTL. */
    private val details = ConcurrentHashMap<String, Pair<Long, CatalogueMovie>>()

    /**
     * Double-checked setup: repeated or concurrent calls after the first completed one do nothing.
     */
    fun init(context: Context) {
        if (network == null) {
            synchronized(this) {
                if (network == null) {
                    val created = Network()
                    // A marker file in the app's private dir enables fake-IP environments.
                    // A missing marker keeps the guard on.
                    Network.allowFakeIp = File(context.filesDir, "allow-fake-ip").exists()
                    proxy = MediaProxy(created)
                    val asset = context.assets.open("sources.json").bufferedReader().use { it.readText() }
                    catalog = SourceCatalog(asset)
                    // Set last: the guard marks setup done only once the catalog exists.
                    network = created
                }
            }
        }
    }

    fun getSources(): SourceCatalog = checkNotNull(catalog) { "catalogue not initialized" }

    private fun getHttp(): Network = checkNotNull(network) { "catalogue not initialized" }

    fun homeSources(): List<Source> = getSources().homeSources.take(HOME_SOURCE_LIMIT)
    fun searchSources(): List<Source> = getSources().searchSources.take(SEARCH_SOURCE_LIMIT)

    /** Latest movies: the first detail page. */
    fun latest(source: Source): CatalogPage =
        request(source, mapOf("ac" to "detail", "pg" to "1"))

    fun search(source: Source, query: String): CatalogPage =
        request(source, mapOf("ac" to "detail", "wd" to query, "pg" to "1"))

    private fun request(source: Source, params: Map<String, String>): CatalogPage {
        val url = MacCms.buildUrl(source.url, params)
        // The 4 MiB cap (4,194,304 bytes) is passed to the fetch, and the size is checked again
        // before decoding with the source.
        val body = getHttp().bytes(url, MacCms.MAX_RESPONSE)
        if (body.size > MacCms.MAX_RESPONSE) throw CatalogueException("来源响应过大")
        return MacCms.decode(body, source)
    }

    /**
     * The movie detail link with the source key appended as a custom parameter.
     */
    fun movieUrl(source: Source, movie: CatalogueMovie): String = MacCms.buildUrl(
        source.url,
        mapOf("ac" to "detail", "ids" to movie.id, PARAM_SOURCE to source.key),
    )

    /**
     * The movie link with the encoded episode name appended, so the episode can be
     * re-located by name.
     */
    fun episodeData(movieUrl: String, episodeName: String): String =
        "$movieUrl&$PARAM_EPISODE=${MacCms.encode(episodeName)}"

    /** The pure movie link, without a pending episode selection. */
    fun stripEpisode(data: String): String {
        // Cuts at the first "&_ep=". For example, "…ids=7&_src=a&_ep=E1" becomes "…ids=7&_src=a".
        val idx = data.indexOf("&$PARAM_EPISODE=")
        return if (idx >= 0) data.substring(0, idx) else data
    }

    /** The embedded episode name, or null when the data selects no episode. */
    fun episodeName(data: String): String? {
        val marker = "&$PARAM_EPISODE="
        val idx = data.indexOf(marker)
        if (idx < 0) return null
        // Everything after the marker is taken as the name. A decoding failure yields null instead
        // of throwing.
        val encoded = data.substring(idx + marker.length)
        return runCatching { URLDecoder.decode(encoded, "UTF-8") }.getOrNull()
    }

    /** Details for a movie url, cached for the TTL; null when the movie or its source is not found. */
    fun detail(url: String): CatalogueMovie? {
        val link = stripEpisode(url)
        val parts = queryOf(link)
        // A link without an ids parameter, or one that queryOf could not parse, gives null.
        val id = parts["ids"] ?: return null
        // The source tag wins; without it, fall back to matching the base-url prefix.
        val source = parts[PARAM_SOURCE]?.let { getSources().byKey(it) }
            ?: getSources().byUrlPrefix(link) ?: return null
        val key = "${source.key}:$id"
        // A stale entry is not removed here. It is overwritten once the refetch succeeds.
        details[key]?.let { (at, movie) ->
            if (System.currentTimeMillis() - at < DETAIL_TTL_MS) return movie
        }
        val page = request(source, mapOf("ac" to "detail", "ids" to id))
        // Prefers the movie whose id matches and otherwise takes the first one. An empty page
        // returns null and caches nothing.
        val movie = page.movies.firstOrNull { it.id == id } ?: page.movies.firstOrNull() ?: return null
        details[key] = System.currentTimeMillis() to movie
        return movie
    }

    /**
     * The loopback mirror of a play URL. A path containing `.m3u8` is registered as HLS,
     * everything else in `auto` mode.
     */
    fun proxyFor(episodeUrl: String): String {
        val registrar = checkNotNull(proxy) { "catalogue not initialized" }
        val bare = episodeUrl.substringBefore('?').lowercase()
        val hint = if (bare.contains(".m3u8")) "hls" else "auto"
        return try {
            registrar.register(episodeUrl, hint)
        } catch (e: Exception) {
            // The URL itself is not logged.
            Log.w(TAG, "media registration refused: ${e.javaClass.simpleName}")
            // Rethrown so the caller still sees the refusal after it is logged.
            throw e
        }
    }

    private fun queryOf(url: String): Map<String, String> {
        return try {
            val query = URI(url).rawQuery ?: return emptyMap()
            // Pairs with no '=' or an empty name (eq ≤ 0) are dropped. For duplicate names, toMap
            // keeps the last one. Any URI or decoding exception makes the whole result an empty
            // map.
            query.split("&").mapNotNull { pair ->
                val eq = pair.indexOf('=')
                if (eq <= 0) null
                else URLDecoder.decode(pair.substring(0, eq), "UTF-8") to
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            }.toMap()
        } catch (_: Exception) {
            emptyMap()
        }
    }
}
