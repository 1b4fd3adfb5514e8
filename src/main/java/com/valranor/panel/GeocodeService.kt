/*
 * Turns free‑text place queries into coordinates. It checks a JSON map file first and only then
 * queries a Nominatim‑style search endpoint. On a miss with the service enabled, lookup fetches
 * one result and then re‑reads and rewrites the cache with it. One lock guards both cache file
 * access and request pacing, which spaces request starts at least 1100 ms apart. The HTTP call
 * itself runs outside the lock. Misses and failures are never cached, so they are retried on the
 * next call.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.util.Locale

/**
 * Минималистичный геокодер через OpenStreetMap Nominatim с локальным JSON-кешем.
 *
 * Поведение:
 *  • Кеш всегда первым делом
 *  • При cache miss — single HTTP-запрос с таймаутом 10 с
 *  • User-Agent + throttle ≤ 1 req/sec через [synchronized] в общем потоке.
 */
class GeocodeService(
    private val gson: Gson,
    private val cacheFile: Path,
    private val enabled: Boolean = true,
    /** Base URL of the Nominatim-style geocoder; null means the public Nominatim host. */
    private val baseUrl: String? = null,
) {

    private val lock = Any()
    /**
     * Holds the start time of the last request, read and written only under the lock. The initial
     * value of 0 means the first request never waits.
     */
    private var lastRequestEpochMs: Long = 0L
    /**
     * The client is built on first use, so a disabled service, or one whose every lookup is a
     * cache hit, never creates it. Its 6 s connect timeout is separate from the 10 s per‑request
     * timeout.
     */
    private val http: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build()
    }

    /** Возвращает результат из кеша или пытается геокодировать [query]. null — не нашли. */
    fun lookup(query: String, bias: String = "Armenia"): GeocodeResultDto? {
        val clean = query.trim()
        // A blank query returns null before touching the cache or the network.
        if (clean.isEmpty()) return null
        val key = canonicalKey(clean, bias)
        synchronized(lock) {
            val cached = loadCache()[key]
            if (cached != null) return cached
        }
        // When disabled, only cached results are ever returned.
        if (!enabled) return null

        val result = fetchFromNominatim(clean, bias) ?: return null
        synchronized(lock) {
            // The cache is reloaded under the lock before merging, so entries another thread wrote
            // since the first read are kept.
            val cache = loadCache().toMutableMap()
            cache[key] = result
            persistCache(cache)
        }
        return result
    }

    private fun fetchFromNominatim(query: String, bias: String): GeocodeResultDto? {
        // соблюдаем max 1 req/sec
        synchronized(lock) {
            val now = System.currentTimeMillis()
            // Example: last request at 10 000 and now 10 400 gives a 700 ms wait; now 11 200 gives
            // a negative wait and no sleep. While sleeping, the lock is held, so other callers'
            // cache reads also wait.
            val wait = (lastRequestEpochMs + 1100) - now
            // An interrupted sleep is swallowed, and the timestamp is still updated.
            if (wait > 0) runCatching { Thread.sleep(wait) }
            lastRequestEpochMs = System.currentTimeMillis()
        }

        // With bias "Armenia", the query "Abovyan 5" is sent as "Abovyan 5, Armenia". The result
        // still stores the plain query.
        val composed = if (bias.isBlank()) query else "$query, $bias"
        val url = (baseUrl?.trimEnd('/') ?: "https://nominatim.openstreetmap.org") + "/search?q=" +
            URLEncoder.encode(composed, StandardCharsets.UTF_8) +
            "&format=json&limit=1&addressdetails=0"

        val req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("User-Agent", "ValraNor/0.1 (panel)")
            .header("Accept-Language", "ru,en,hy")
            .timeout(Duration.ofSeconds(10))
            .GET()
            .build()

        // Any exception, such as a network error, a timeout, or a body that is not a JSON array,
        // becomes null. The inner returns exit fetchFromNominatim directly.
        return runCatching {
            val r = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            if (r.statusCode() != 200) return null
            val arr = JsonParser.parseString(r.body()).asJsonArray
            if (arr.size() == 0) return null
            val top = arr[0].asJsonObject
            // Coordinates arrive as strings. A missing or unparseable lat or lon drops the whole
            // result.
            val lat = top.get("lat")?.asString?.toDoubleOrNull() ?: return null
            val lon = top.get("lon")?.asString?.toDoubleOrNull() ?: return null
            val display = top.get("display_name")?.asString ?: ""
            GeocodeResultDto(query = query, lat = lat, lon = lon, displayName = display)
        }.getOrNull()
    }

    private fun canonicalKey(query: String, bias: String): String {
        val q = query.lowercase(Locale.ROOT).trim()
        val b = bias.lowercase(Locale.ROOT).trim()
        // Keys are capped at 300 characters, so two queries that agree in their first 300
        // characters share one entry.
        return "$q|$b".take(300)
    }

    private fun loadCache(): Map<String, GeocodeResultDto> {
        if (!Files.isRegularFile(cacheFile)) return emptyMap()
        val text = Files.readString(cacheFile, StandardCharsets.UTF_8)
        if (text.isBlank()) return emptyMap()
        // A cache that fails to parse reads as empty. The next successful lookup then rewrites the
        // file with only that new entry.
        return runCatching { gson.fromJson<Map<String, GeocodeResultDto>>(text, mapType) }
            .getOrNull() ?: emptyMap()
    }

    private fun persistCache(map: Map<String, GeocodeResultDto>) {
        Files.createDirectories(cacheFile.toAbsolutePath().parent)
        // The data is written to a sibling .tmp file and then moved over the cache, so readers see
        // either the old file or the complete new one. Files.move throws if the file system cannot
        // move atomically.
        val tmp = cacheFile.resolveSibling(cacheFile.fileName.toString() + ".tmp")
        Files.writeString(tmp, gson.toJson(map), StandardCharsets.UTF_8)
        Files.move(tmp, cacheFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE)
    }

    private companion object {
        val mapType: Type = object : TypeToken<Map<String, GeocodeResultDto>>() {}.type
    }
}
