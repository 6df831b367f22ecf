/*
 * Builds catalogue request URLs and turns the raw replies into pages of movies, categories and a
 * page count. decode checks the body after the BOM: a leading '<' goes to the XML reader, and
 * anything else goes to the JSON reader. Both readers produce the same CatalogPage, and the page
 * count falls back to 1. Each movie stores its lines as two strings joined by the $$$ separator,
 * and lines() later splits them back into named lines of playable episodes. clean strips tags and
 * entities from displayed text, and titleKey reduces a title and year to a key for matching one
 * film across sources.
 */
package org.velderen.yingku.tv.catalogue

import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * MacCMS 兼容协议层：请求 URL 拼装、JSON/XML 响应解析、线路与剧集拆分，
 * 以及影视名称的跨源归一化。
 */
object MacCms {

    /** 响应体读取上限 4 MB。 */
    const val MAX_RESPONSE = 4 * 1024 * 1024

    /** 把查询参数拼到基础地址上。基础地址先去掉 # 之后的部分，再用 ? 或 & 接入查询串。 */
    fun buildUrl(base: String, params: Map<String, String>): String {
        val cut = base.indexOf('#')
        val root = if (cut < 0) base else base.substring(0, cut)
        val separator = if ('?' in root) "&" else "?"
        val query = params.entries.joinToString("&") { (k, v) ->
            "${encode(k)}=${encode(v)}"
        }
        // With no params the root is returned without a dangling ? or &.
        if (query.isEmpty()) return root
        return "$root$separator$query"
    }

    /**
     * Form encoding: spaces become + and non-ASCII text, such as Chinese keywords, becomes UTF-8
     * percent escapes.
     */
    fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8")

    fun decode(raw: ByteArray, source: Source): CatalogPage {
        // A byte order mark would hide the leading '<' and break JSONObject parsing, so it is
        // removed before the check.
        val text = String(raw, Charsets.UTF_8).removePrefix("\uFEFF")
        return if (text.trimStart().startsWith("<")) decodeXml(text, source)
        else decodeJson(text, source)
    }

    private fun decodeJson(text: String, source: Source): CatalogPage {
        // 非 JSON 响应统一归为这一条中文错误。
        val root = try {
            JSONObject(text)
        } catch (e: Exception) {
            throw CatalogueException("来源未返回 JSON 影片数据")
        }
        // An object with neither key counts as an error reply rather than an empty page; either
        // key alone is enough, so a categories-only reply yields a page with no movies.
        if (!root.has("list") && !root.has("class")) {
            throw CatalogueException("来源未返回影片列表")
        }
        val list = root.optJSONArray("list") ?: JSONArray()
        // Rows that are not objects, or that toMovie rejects, are skipped so one bad row does not
        // fail the page.
        val movies = (0 until list.length()).mapNotNull {
            toMovie(list.optJSONObject(it) ?: return@mapNotNull null, source)
        }
        val categories = mutableListOf<Category>()
        val classArr = root.optJSONArray("class")
        if (classArr != null) {
            for (i in 0 until classArr.length()) {
                val o = classArr.optJSONObject(i) ?: continue
                // opt plus toString accepts ids sent as numbers or strings; a category needs both
                // a non-empty id and a non-empty cleaned name.
                val id = o.opt("type_id")?.toString().orEmpty()
                val name = clean(o.opt("type_name")?.toString().orEmpty())
                if (id.isNotEmpty() && name.isNotEmpty()) {
                    categories.add(Category(id, name))
                }
            }
        }
        // Accepts 5 or "5"; a missing or non-numeric value means a single page.
        val pageCount = root.opt("pagecount")?.toString()?.toIntOrNull() ?: 1
        return CatalogPage(movies, categories, pageCount)
    }

    private fun toMovie(obj: JSONObject, source: Source): CatalogueMovie? {
        val id = obj.opt("vod_id")?.toString().orEmpty()
        // JSON null becomes the text "null" through toString, and 0 is treated as no id, so such
        // rows are dropped.
        if (id.isBlank() || id == "null" || id == "0") return null
        // Only the text fields shown to users pass through clean; pic and the play fields keep
        // their raw form because they carry URLs and separators.
        return CatalogueMovie(
            sourceKey = source.key,
            sourceName = source.name,
            id = id,
            title = clean(obj.opt("vod_name")?.toString().orEmpty()),
            year = obj.opt("vod_year")?.toString()?.toIntOrNull(),
            area = clean(obj.opt("vod_area")?.toString().orEmpty()),
            remarks = clean(obj.opt("vod_remarks")?.toString().orEmpty()),
            pic = obj.opt("vod_pic")?.toString().orEmpty(),
            content = clean(obj.opt("vod_content")?.toString().orEmpty()),
            playFrom = obj.opt("vod_play_from")?.toString().orEmpty(),
            playUrl = obj.opt("vod_play_url")?.toString().orEmpty()
        )
    }

    private fun decodeXml(text: String, source: Source): CatalogPage {
        // Any document type or entity declaration is rejected before parsing, so no declared
        // entities reach the parser.
        if (text.contains("<!DOCTYPE", ignoreCase = true) || text.contains("<!ENTITY", ignoreCase = true)) {
            throw CatalogueException("来源返回了不支持的 XML")
        }
        val document = try {
            DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = false
                // 解析器不支持该特性时忽略。
                runCatching {
                    // Second guard: parsers that know this feature refuse any DOCTYPE themselves.
                    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                }
            }.newDocumentBuilder().parse(text.byteInputStream())
        } catch (e: Exception) {
            throw CatalogueException("来源返回的是网页或错误信息")
        }
        val root = document.documentElement
            ?: throw CatalogueException("来源返回的是网页或错误信息")
        // Only an rss root counts as a catalogue reply; HTML or other XML is reported as an error
        // page.
        if (!root.tagName.equals("rss", ignoreCase = true)) {
            throw CatalogueException("来源返回的是网页或错误信息")
        }
        val movies = mutableListOf<CatalogueMovie>()
        val videos = root.getElementsByTagName("video")
        for (i in 0 until videos.length) {
            val video = videos.item(i) as? Element ?: continue
            val id = video.childText("id")
            if (id.isBlank()) continue
            val lineNames = mutableListOf<String>()
            val lineUrls = mutableListOf<String>()
            // Each dd is one line. Its flag names the line and its text holds the episode list, so
            // joining with $$$ gives the same shape as the JSON play fields; e.g. flags a and b
            // become "a$$$b".
            val dds = video.getElementsByTagName("dd")
            for (j in 0 until dds.length) {
                val dd = dds.item(j) as? Element ?: continue
                lineNames.add(dd.getAttribute("flag").ifBlank { "默认线路" })
                lineUrls.add(dd.textContent.orEmpty())
            }
            movies.add(CatalogueMovie(
                sourceKey = source.key,
                sourceName = source.name,
                id = id,
                title = clean(video.childText("name")),
                year = video.childText("year").toIntOrNull(),
                area = clean(video.childText("area")),
                remarks = clean(video.childText("note")),
                pic = video.childText("pic"),
                content = clean(video.childText("des")),
                playFrom = lineNames.joinToString("\$\$\$"),
                playUrl = lineUrls.joinToString("\$\$\$")
            ))
        }
        val categories = mutableListOf<Category>()
        val types = root.getElementsByTagName("ty")
        for (i in 0 until types.length) {
            val node = types.item(i) as? Element ?: continue
            val id = node.getAttribute("id")
            val name = clean(node.textContent.orEmpty())
            if (id.isNotEmpty() && name.isNotEmpty()) categories.add(Category(id, name))
        }
        // Read from the first list element's attribute, with 1 when it is absent or not a number.
        val pageCount = (root.getElementsByTagName("list")
            .item(0) as? Element)?.getAttribute("pagecount")?.toIntOrNull() ?: 1
        return CatalogPage(movies, categories, pageCount)
    }

    /**
     * getElementsByTagName searches all descendants, so a nested tag of the same name can also
     * match.
     */
    private fun Element.childText(name: String): String {
        // XML 响应中的同名子标签不唯一，只读取第一个。
        val node = getElementsByTagName(name).item(0) as? Element ?: return ""
        return node.textContent.orEmpty()
    }

    fun lines(movie: CatalogueMovie): List<CatalogueLine> {
        val names = movie.playFrom.split(LINE_SEP)
        return movie.playUrl.split(LINE_SEP).mapIndexedNotNull { index, raw ->
            val episodes = mutableListOf<CatalogueEpisode>()
            for (piece in raw.split('#')) {
                if (piece.isBlank()) continue
                val dollar = piece.indexOf('$')
                var name: String
                var url: String
                if (dollar < 0) {
                    name = "播放"
                    url = piece.trim()
                } else {
                    name = piece.substring(0, dollar).trim()
                    url = piece.substring(dollar + 1).trim()
                }
                // With no colon the default "" is returned, so bare paths and any scheme other
                // than http or https drop the episode.
                val scheme = url.substringBefore(':', "").lowercase()
                if (scheme != "http" && scheme != "https") continue
                name = clean(name)
                if (name.isEmpty()) name = "播放"
                episodes.add(CatalogueEpisode(name, url))
            }
            // A line left with no playable episode is omitted, but later lines still take names
            // and numbers from their original position.
            if (episodes.isEmpty()) null
            else CatalogueLine(clean(names.getOrNull(index).orEmpty()).ifEmpty { "线路 ${index + 1}" }, episodes)
        }
    }

    fun clean(value: String): String {
        var out = tags.replace(value, "")
        // 先处理数字实体（16/10 进制），再处理命名实体。
        out = numericEntity.replace(out) { m ->
            val isHex = m.groupValues[1] == "x"
            val num = m.groupValues[2]
            val code = if (isHex) num.toIntOrNull(16) else num.toIntOrNull(10)
            if (code == null || !Character.isValidCodePoint(code)) m.value
            else String(Character.toChars(code))
        }
        // Named entities are decoded after tags are removed, so an encoded &lt;b&gt; survives as
        // literal <b> text.
        for ((k, v) in entities) out = out.replace(k, v)
        return out.trim()
    }

    /**
     * Lowercases the title, removes quality and dub words, strips spaces and punctuation, then
     * appends any season mark and a positive year; e.g. "Hero 第二季 HD" with no year gives
     * "hero第二季|第二季".
     */
    fun titleKey(title: String, year: Int?): String {
        var value = title.lowercase()
        for (noise in noiseWords) value = value.replace(noise, "")
        value = decoration.replace(value, "")
        val base = seasonMark.find(value)?.value.orEmpty()
        val mark = if (base.isEmpty()) "" else "|$base"
        // A null, zero or negative year adds nothing, so that key only equals other keys that also
        // have no year.
        val y = if (year == null || year <= 0) "" else "|$year"
        return value + mark + y
    }

    private const val LINE_SEP = "\$\$\$"

    private val tags = Regex("<[^>]+>")
    private val numericEntity = Regex("&#(x?)([0-9a-fA-F]+);")
    /** "&amp;" comes last, so an escaped entity such as "&amp;lt;" stays literal "&lt;". */
    private val entities = mapOf(
        "&lt;" to "<",
        "&gt;" to ">",
        "&quot;" to "\"",
        "&apos;" to "'",
        "&#39;" to "'",
        "&nbsp;" to " ",
        "&mdash;" to "—",
        "&hellip;" to "…",
        "&amp;" to "&"
    )

    /**
     * Order matters: longer words come before their prefixes, so 国语版 is removed whole instead of
     * leaving 版 behind.
     */
    private val noiseWords = listOf(
        "国语版", "粤语版", "国语", "粤语", "中字", "高清", "超清", "蓝光",
        "4k", "1080p", "720p", "bd", "hd", "tc"
    )

    // 中英标点、书名号、各种括号一律去掉。保留英文字母和数字，让"X战警 2"和"X战警 3"的归一化不同。
    private val decoration = Regex("""[\s\p{Punct}·—…、。！？；：“”‘’《》【】（）\[\]{}]""")

    /**
     * Only Chinese numerals up to 十 and Arabic digits are matched.
     */
    private val seasonMark = Regex("""第[一二三四五六七八九十0-9]+季""")
}
