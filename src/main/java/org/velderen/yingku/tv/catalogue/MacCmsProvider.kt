/*
 * Adapts a guarded catalogue to CloudStream's MainAPI by building home rows, search results,
 * detail pages and playable links from catalogue movies. Search and home results lead to load,
 * which strips any episode part from the url, fetches the detail and returns either a movie or a
 * season-one series. Each episode's data is built from the stripped url plus the episode name,
 * which loadLinks reads back to pick matching episodes from every line. Catalogue calls run on
 * Dispatchers.IO, and their failures become skipped rows, empty lists, null or false rather than
 * exceptions.
 *
 * Turns catalogue movies into host search results. The episode names across all lines decide
 * whether a movie is listed as a series or a film, and its link is built by GuardedCatalogue for
 * its source.
 */
package org.velderen.yingku.tv.catalogue

import android.util.Log

import com.elvarex.cloudstream3.HomePageList
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SearchResponseList
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newHomePageResponse
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newSearchResponseList
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.newExtractorLink
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.newMovieSearchResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 剧集列表：各线路集名的去重有序并集，按集名去重，不按位置。
 * 复用 `MacCms.lines()` 以套用线路级的 http(s) 过滤，非法集不计入。
 */
internal fun CatalogueMovie.episodeNames(): List<String> =
    LinkedHashSet<String>().apply {
        for (line in MacCms.lines(this@episodeNames)) for (episode in line.episodes) add(episode.name)
    }.toList()

/**
 * 转为搜索结果：多于一集的按剧集处理，否则按电影。
 */
internal fun CatalogueMovie.toSearchResponse(api: MainAPI): MovieSearchResponse {
    val source = GuardedCatalogue.getSources().byKey(sourceKey)
        ?: throw CatalogueException("来源配置缺失：$sourceKey")
    // Names are compared across lines, so lines that each hold one "HD" episode still count as one
    // episode and give a movie.
    val type = if (episodeNames().size > 1) TvType.TvSeries else TvType.Movie
    return api.newMovieSearchResponse(title, GuardedCatalogue.movieUrl(source, this), type, false) {
        posterUrl = this@toSearchResponse.pic.ifBlank { null }
        year = this@toSearchResponse.year
    }
}


/**
 * [MainAPI] adapter over [GuardedCatalogue]; maps the catalogue models onto CloudStream's
 * response types.
 */
class MacCmsProvider : MainAPI() {
	private companion object {
		const val LOG_TAG = "YingkuCatalogue"
	}
	override var name = "CloudStream"
	override var mainUrl = "https://catalogue.example/"
	override var lang = "zh"
	override val hasMainPage = true
	override val hasDownloadSupport = false

	override val supportedTypes = setOf(
		TvType.Movie,
		TvType.TvSeries,
		TvType.Anime,
		TvType.Documentary,
		TvType.AsianDrama,
	)

	override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? {
		Log.i(LOG_TAG, "getMainPage page=$page")
		// Every row is built on page 1, so any later page is empty, which ends paging.
		if (page > 1) return newHomePageResponse(emptyList())
		// One "latest" row per home source; sources that fail or return nothing are skipped.
		val rows = withContext(Dispatchers.IO) {
			GuardedCatalogue.homeSources().mapNotNull { source ->
				val result = runCatching { GuardedCatalogue.latest(source) }
				result.exceptionOrNull()?.let {
					Log.w(LOG_TAG, "home ${source.key} failed: ${it.javaClass.simpleName} ${it.message}")
				}
				result.getOrNull()?.let { catalogPage ->
					Log.i(LOG_TAG, "home ${source.key} movies=${catalogPage.movies.size}")
					// Each row holds at most 24 items, so a source returning 40 movies gives a
					// 24-item row.
					val items = catalogPage.movies.take(24).map { it.toSearchResponse(this@MacCmsProvider) }
					if (items.isNotEmpty()) HomePageList("最近更新 · ${source.name}", items, true) else null
				}
			}
		}
		Log.i(LOG_TAG, "getMainPage rows=${rows.size} items=${rows.sumOf { it.list.size }}")
		return newHomePageResponse(rows)
	}

	/**
	 * Reuses page 1 of search, because later search pages are always empty.
	 */
	override suspend fun quickSearch(query: String): List<SearchResponse>? = search(query, 1)?.items

	override suspend fun search(query: String, page: Int): SearchResponseList? {
		if (query.isBlank() || page > 1) return newSearchResponseList(emptyList())
		// Query all search sources in parallel; a failing source contributes nothing.
		val results = withContext(Dispatchers.IO) {
			coroutineScope {
				GuardedCatalogue.searchSources().map { source ->
					async { runCatching { GuardedCatalogue.search(source, query) }.getOrNull() }
				}.awaitAll()
			}.flatMap { it?.movies ?: emptyList() }
		}

		// distinctBy keeps the first movie for each title and year key, so earlier sources in
		// searchSources order win over later ones.
		val deduped = results
			.distinctBy { MacCms.titleKey(it.title, it.year) }
			.map { it.toSearchResponse(this) }
		return newSearchResponseList(deduped)
	}

	override suspend fun load(url: String): LoadResponse? {
		// The detail is fetched for the stripped url, while the response keeps the url it was
		// given.
		val dataUrl = GuardedCatalogue.stripEpisode(url)
		val movie = withContext(Dispatchers.IO) {
			runCatching { GuardedCatalogue.detail(dataUrl) }.getOrNull()
		} ?: return null

		val episodeNames = episodeNames(movie)
		// Zero or one episode names gives a movie whose link data is the stripped url.
		if (episodeNames.size <= 1) {
			return newMovieLoadResponse(movie.title, url, TvType.Movie, dataUrl) {
				posterUrl = movie.pic.takeIf { it.isNotBlank() }
				year = movie.year
				plot = movie.description.takeIf { it.isNotBlank() }
				tags = movie.area.takeIf { it.isNotBlank() }?.let(::listOf)
			}
		}

		// Episodes are numbered from 1 in list order, and all are in season 1, so the third name
		// becomes episode 3.
		val episodes = episodeNames.mapIndexed { index, episodeName ->
			newEpisode(GuardedCatalogue.episodeData(dataUrl, episodeName), {
				this.name = episodeName
				this.episode = index + 1
				this.season = 1
			}, false)
		}
		return newTvSeriesLoadResponse(movie.title, url, TvType.TvSeries, episodes) {
			posterUrl = movie.pic.takeIf { it.isNotBlank() }
			year = movie.year
			plot = movie.description.takeIf { it.isNotBlank() }
			tags = movie.area.takeIf { it.isNotBlank() }?.let(::listOf)
		}
	}

	override suspend fun loadLinks(
		data: String,
		isCasting: Boolean,
		subtitleCallback: (SubtitleFile) -> Unit,
		callback: (ExtractorLink) -> Unit,
	): Boolean {
		// Reads back the episode name that episodeData put into the data string.
		val requestedEpisode = GuardedCatalogue.episodeName(data)
		val movie = withContext(Dispatchers.IO) {
			runCatching { GuardedCatalogue.detail(data) }.getOrNull()
		} ?: return false
		var emitted = 0

		for (line in MacCms.lines(movie)) {
			// Without a requested episode, only lines holding exactly one episode are used.
			val episode = if (requestedEpisode != null) {
				line.episodes.firstOrNull { it.name == requestedEpisode }
			} else {
				line.episodes.singleOrNull()
			} ?: continue
			// A line whose proxy lookup fails is skipped, and the remaining lines are still tried.
			val proxy = runCatching { GuardedCatalogue.proxyFor(episode.url) }.getOrNull() ?: continue
			// The query is dropped before the check, so "x.M3U8?t=1" counts as M3U8 and
			// "x.mp4?f=a.m3u8" does not.
			val m3u8 = episode.url.substringBefore('?').lowercase().contains(".m3u8")
			callback(
				newExtractorLink(
					source = name,
					name = line.name,
					url = proxy,
					type = if (m3u8) ExtractorLinkType.M3U8 else ExtractorLinkType.VIDEO,
				),
			)
			emitted++
		}

		// Reports success only if at least one link was passed to the callback.
		return emitted > 0
	}
}
