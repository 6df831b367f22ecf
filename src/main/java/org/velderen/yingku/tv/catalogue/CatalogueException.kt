/*
 * Exception subclass that carries a message and no cause.
 */
package org.velderen.yingku.tv.catalogue

class CatalogueException(message: String) : Exception(message)
