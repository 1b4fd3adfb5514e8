/*
 * Requests every static page and asset route of the panel and checks that each answers 200 with
 * the expected media type.
 */
package com.valranor.panel

import io.ktor.client.request.get
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PagesTest {
    @Test
    fun `every page route answers with its content type`() = panelTest {
        val html = ContentType.Text.Html
        val css = ContentType.Text.CSS
        val js = ContentType.Application.JavaScript
        val json = ContentType.Application.Json
        val pages = mapOf(
            "/" to html, "/index.html" to html, "/login.html" to html, "/login.css" to css, "/login.js" to js,
            "/api-config.js" to js, "/content-i18n.js" to js, "/content/en.json" to json, "/content/am.json" to json,
            "/styles.css" to css, "/app.js" to js, "/i18n.js" to js, "/tz" to html,
            "/preview" to html, "/preview.css" to css, "/preview.js" to js,
            "/share" to html, "/share.css" to css, "/share.js" to js,
        )
        // The map lists each path once with its type, and the path is passed as the assertion
        // message so a failure names the route.
        for ((path, type) in pages) {
            val res = client.get(path)
            assertEquals(HttpStatusCode.OK, res.status, path)
            // withoutParameters drops a charset parameter, so text types compare equal to the bare
            // ContentType constants; a missing header gives null and fails.
            assertEquals(type, res.contentType()?.withoutParameters(), path)
        }
        // Only the en and am content files are served, so another locale gives 404.
        assertEquals(HttpStatusCode.NotFound, client.get("/content/ru.json").status)
    }
}
