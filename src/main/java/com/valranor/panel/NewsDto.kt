package com.valranor.panel

/**
 * News item model.
 */
data class NewsDto(
    val id: String,
    val title: String,
    val tags: List<String> = emptyList(),
    val publishedAt: String = "",
    val source: String = "",
    val preview: String = "",
    val body: String = ""
)
