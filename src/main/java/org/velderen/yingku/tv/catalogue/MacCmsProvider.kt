/*
 * Turns catalogue movies into host search results. The episode names across all lines decide
 * whether a movie is listed as a series or a film, and its link is built by GuardedCatalogue for
 * its source.
 */
package org.velderen.yingku.tv.catalogue

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newMovieSearchResponse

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
    val source = GuardedCatalogue.sources.byKey(sourceKey)
        ?: throw CatalogueException("来源配置缺失：$sourceKey")
    // Names are compared across lines, so lines that each hold one "HD" episode still count as one
    // episode and give a movie.
    val type = if (episodeNames().size > 1) TvType.TvSeries else TvType.Movie
    return api.newMovieSearchResponse(title, GuardedCatalogue.movieUrl(source, this), type, false) {
        posterUrl = this@toSearchResponse.pic.ifBlank { null }
        year = this@toSearchResponse.year
    }
}
