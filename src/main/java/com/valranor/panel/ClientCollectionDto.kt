/*
 * Immutable client collection of listing ids; copyListingIds returns a copy with replaced ids.
 */
package com.valranor.panel

data class ClientCollectionDto(
    val id: String,
    val name: String,
    val listingIds: List<String>,
    val notes: String = ""
) {
    fun copyListingIds(ids: List<String>): ClientCollectionDto = copy(listingIds = ids)
}
