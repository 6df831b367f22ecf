/*
 * Parses a JSON array of source entries once, at construction, and exposes filtered views for home
 * browsing and search, plus lookups by key or URL prefix. Parsing drops entries that are disabled,
 * unavailable, lack a non-blank url or lack a capabilities object.
 */
package org.velderen.yingku.tv.catalogue

import org.json.JSONArray
import org.json.JSONObject

class SourceCatalog(json: String) {
    val all: List<Source> = parse(json)

    // Falls back to the first browsable source when none is marked as home default.
    val homeSources: List<Source> = all.filter { it.homeDefault && it.canBrowse }
        .ifEmpty { all.filter { it.canBrowse }.take(1) }

    /**
     * Search also requires detail support, and unlike homeSources there is no fallback, so this
     * list can be empty.
     */
    val searchSources: List<Source> = all.filter { it.searchDefault && it.canSearch && it.canDetail }

    fun byKey(key: String): Source? = all.find { it.key == key }

    /**
     * The first match in array order wins when base URLs overlap.
     */
    fun byUrlPrefix(url: String): Source? = all.find { url.startsWith(it.url) }

    companion object {
        fun parse(text: String): List<Source> {
            // Malformed JSON throws JSONException out of the constructor.
            val array = JSONArray(text)
            return (0 until array.length()).mapNotNull { i ->
                val o: JSONObject = array.optJSONObject(i) ?: return@mapNotNull null
                // Missing enabled or available fields count as true.
                if (!o.optBoolean("enabled", true) || !o.optBoolean("available", true)) return@mapNotNull null
                val url = o.optString("url", "")
                if (url.isBlank()) return@mapNotNull null
                val caps = o.optJSONObject("capabilities") ?: return@mapNotNull null
                Source(
                    key = o.optString("key"),
                    name = o.optString("name"),
                    url = url,
                    homeDefault = o.optBoolean("home_default", false),
                    searchDefault = o.optBoolean("search_default", false),
                    canBrowse = caps.optBoolean("browse", false),
                    canSearch = caps.optBoolean("search", false),
                    canDetail = caps.optBoolean("detail", false),
                )
            }
        }
    }
}
