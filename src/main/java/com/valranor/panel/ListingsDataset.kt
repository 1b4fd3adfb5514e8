/*
 * Pairs the raw listings JSON with its objects keyed by id.
 */
package com.valranor.panel

import com.google.gson.JsonObject

data class ListingsDataset(
    val rawJson: String,
    val byId: Map<String, JsonObject>
)
