/*
 * Pairs a named line with its ordered list of episodes.
 */
package org.velderen.yingku.tv.catalogue

data class CatalogueLine(
    val name: String,
    val episodes: List<CatalogueEpisode>,
)
