/*
 * Holds one movie fetched from a catalogue source, including its raw play-source and play-URL
 * strings, and builds a display line from its year, area and remarks.
 */
package org.velderen.yingku.tv.catalogue

/** Details of one movie with its episode play URLs. */
data class CatalogueMovie(
    val sourceKey: String,
    val sourceName: String,
    val id: String,
    val title: String,
    val year: Int?,
    val area: String,
    val remarks: String,
    val pic: String,
    val description: String,
    val playFrom: String,
    val playUrl: String,
) {
    /**
     * Metadata line for UI presentation: positive year, non-blank area and remarks, joined by " · ".
     */
    val metaLine: String
        get() {
            val parts = mutableListOf<String>()
            // A null, zero or negative year is skipped. For example, year 2020 with a blank area
            // and remarks "HD" gives "2020 · HD", and if nothing is kept the result is an empty
            // string.
            year?.takeIf { it > 0 }?.let { parts += it.toString() }
            if (area.isNotBlank()) {
                parts += area
            }
            if (remarks.isNotBlank()) {
                parts += remarks
            }
            return parts.joinToString(" · ")
        }
}
