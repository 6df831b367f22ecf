/*
 * Holds one catalogue entry's identity, base URL, default-selection flags and supported
 * capabilities.
 */
package org.velderen.yingku.tv.catalogue

data class Source(
    val key: String,
    val name: String,
    val url: String,
    val homeDefault: Boolean,
    val searchDefault: Boolean,
    val canBrowse: Boolean,
    val canSearch: Boolean,
    val canDetail: Boolean,
)
