/*
 * One page of catalogue results; categories default to empty and pageCount to one.
 */
package org.velderen.yingku.tv.catalogue

data class CatalogPage(
    val movies: List<CatalogueMovie>,
    val categories: List<Category> = emptyList(),
    val pageCount: Int = 1,
)
