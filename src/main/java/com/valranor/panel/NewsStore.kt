package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.charset.StandardCharsets

/**
 * Loads mock news items from the bundled `mock-news.json` class path resource.
 *
 * A missing resource yields an empty list; unparsable content also falls back
 * to an empty list.
 */
class NewsStore(private val gson: Gson) {

    private val items: List<NewsDto> = load()

    fun all(): List<NewsDto> = items

    /**
     * With duplicate ids, the first item wins.
     */
    fun get(id: String): NewsDto? = items.firstOrNull { it.id == id }

    private fun load(): List<NewsDto> {
        val stream = javaClass.classLoader.getResourceAsStream("mock-news.json") ?: return emptyList()
        val json = stream.use {
            String(it.readBytes(), StandardCharsets.UTF_8)
        }

        // Empty JSON makes Gson return null and malformed JSON throws; both end as an empty list.
        return runCatching { gson.fromJson<List<NewsDto>>(json, listType) ?: emptyList() }
            .getOrDefault(emptyList())
    }

    companion object {
        /**
         * The anonymous subclass keeps the element type that erasure would drop.
         */
        private val listType: Type = object : TypeToken<List<NewsDto>>() {}.type
    }
}
