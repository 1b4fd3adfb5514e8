/*
 * Exercises the leads and tasks endpoints through panelTest, and each test gets a fresh data
 * folder, so lists start empty. A lead is followed from creation, through a status change and
 * conversion into a fixation, to deletion. The rule tests show which checks answer with an error
 * code, which with 403 and which with 404. Tasks are checked for their list order and for being
 * hidden from other users. The last two tests use keptWhenUnreadable to show that a corrupt store
 * file survives a failed write.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LeadsTasksTest {
    @Test
    fun `leads - create, list, status, convert to a fixation, delete`() = panelTest {
        val anna = signIn(ANNA)
        val lead = send(HttpMethod.Post, "/api/leads", anna, """{"name":"Тигран","phone":"+37499222222","listingId":"lst-1001","channel":"WHATSAPP"}""")
            .json().asJsonObject
        // listingTitle is filled from the built-in catalogue entry named by listingId. source
        // stays MANUAL even though the body names a WHATSAPP channel.
        assertEquals("2-комнатная квартира в ЖК «Северный парк»" to "MANUAL", lead["listingTitle"].asString to lead["source"].asString)
        val id = lead["id"].asString
        // Only the lead just created is listed, so ANNA's lead list starts empty in a fresh data
        // folder.
        assertEquals(listOf(id), send(HttpMethod.Get, "/api/leads", anna).json().asJsonArray.map { it.asJsonObject["id"].asString })
        assertEquals("CONTACTED", send(HttpMethod.Patch, "/api/leads/$id", anna, """{"status":"CONTACTED"}""").json().asJsonObject["status"].asString)

        val fix = send(HttpMethod.Post, "/api/leads/$id/convert", anna).json().asJsonObject
        assertEquals("Тигран" to "+37499222222", fix["leadName"].asString to fix["leadPhone"].asString)
        // Converting the same lead a second time returns the fixation made the first time rather
        // than a new one, and the fixation count of one below confirms it.
        assertEquals(fix["id"].asString, send(HttpMethod.Post, "/api/leads/$id/convert", anna).json().asJsonObject["id"].asString)
        val converted = send(HttpMethod.Get, "/api/leads", anna).json().asJsonArray.single().asJsonObject
        // Conversion also marks the lead CONVERTED and stores the fixation id on it.
        assertEquals("CONVERTED" to fix["id"].asString, converted["status"].asString to converted["fixationId"].asString)
        assertEquals(1, send(HttpMethod.Get, "/api/fixations", anna).json().asJsonArray.size())

        assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/leads/$id", anna).status)
        assertEquals(0, send(HttpMethod.Get, "/api/leads", anna).json().asJsonArray.size())
    }

    @Test
    fun `lead rules - name and phone required, only the owner changes it, no listing no conversion`() = panelTest {
        val anna = signIn(ANNA)
        // An empty body fails on the name rather than the phone, so the name is checked first.
        assertEquals("name_required", send(HttpMethod.Post, "/api/leads", anna, "{}").error())
        assertEquals("phone_required", send(HttpMethod.Post, "/api/leads", anna, """{"name":"X"}""").error())
        val id = send(HttpMethod.Post, "/api/leads", anna, """{"name":"X","phone":"+1"}""").json().asJsonObject["id"].asString
        val garry = signIn(GARRY)
        // Another user gets 403 when changing or converting the lead but 404 when deleting it, so
        // the delete answers as if the lead did not exist.
        assertEquals(HttpStatusCode.Forbidden, send(HttpMethod.Patch, "/api/leads/$id", garry, """{"status":"LOST"}""").status)
        assertEquals(HttpStatusCode.Forbidden, send(HttpMethod.Post, "/api/leads/$id/convert", garry).status)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Delete, "/api/leads/$id", garry).status)
        assertEquals("status_required", send(HttpMethod.Patch, "/api/leads/$id", anna, "{}").error())
        // The lead was made without a listingId, so it exists and belongs to ANNA but cannot
        // become a fixation.
        assertEquals("lead_without_listing", send(HttpMethod.Post, "/api/leads/$id/convert", anna).error())
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Patch, "/api/leads/none", anna, """{"status":"LOST"}""").status)
    }

    /**
     * Task b is due earlier than a but is marked DONE, so the list putting a before b shows open
     * tasks sort ahead of done ones whatever their due dates.
     */
    @Test
    fun `tasks - create, list open first, status, delete`() = panelTest {
        val anna = signIn(ANNA)
        val a = send(HttpMethod.Post, "/api/tasks", anna, """{"title":"Показ","dueAtIso":"2026-12-20T10:00:00","kind":"VIEWING","listingId":"lst-1001"}""").json().asJsonObject
        val b = send(HttpMethod.Post, "/api/tasks", anna, """{"title":"Звонок","dueAtIso":"2026-12-18T10:00:00","dealId":""}""").json().asJsonObject
        assertEquals("VIEWING" to "lst-1001", a["kind"].asString to a["listingId"].asString)
        // An empty dealId comes back as JSON null, not as an empty string.
        assertEquals(true, b["dealId"].isJsonNull)
        send(HttpMethod.Patch, "/api/tasks/${b["id"].asString}", anna, """{"status":"DONE"}""")
        val titles = send(HttpMethod.Get, "/api/tasks", anna).json().asJsonArray.map { it.asJsonObject["title"].asString }
        assertEquals(listOf("Показ", "Звонок"), titles)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/tasks/${a["id"].asString}", anna).status)
        // Deleting a leaves only b, the DONE task.
        assertEquals(1, send(HttpMethod.Get, "/api/tasks", anna).json().asJsonArray.size())
    }

    @Test
    fun `task rules - title and due date required, another user's task is not found`() = panelTest {
        val anna = signIn(ANNA)
        assertEquals("title_required", send(HttpMethod.Post, "/api/tasks", anna, "{}").error())
        assertEquals("dueAtIso_required", send(HttpMethod.Post, "/api/tasks", anna, """{"title":"X"}""").error())
        val id = send(HttpMethod.Post, "/api/tasks", anna, """{"title":"X","dueAtIso":"2026-12-18T10:00:00"}""").json().asJsonObject["id"].asString
        val garry = signIn(GARRY)
        // Unlike leads, another user's task answers 404 for both change and delete.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Patch, "/api/tasks/$id", garry, """{"status":"DONE"}""").status)
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Delete, "/api/tasks/$id", garry).status)
        assertEquals("status_required", send(HttpMethod.Patch, "/api/tasks/$id", anna, "{}").error())
        // A request with no token at all gets 401.
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Get, "/api/tasks").status)
    }

    /**
     * The body itself is valid, so only reading the corrupt tasks.json can fail the request, and
     * keptWhenUnreadable then checks that the file text is unchanged.
     */
    @Test
    fun `an unreadable tasks file is kept when a task is added`() = keptWhenUnreadable("tasks.json") { anna ->
        send(HttpMethod.Post, "/api/tasks", anna, """{"title":"Показ","dueAtIso":"2026-12-20T10:00:00"}""")
    }

    /**
     * As with tasks, the request is well formed, so the parse error of leads.json is what fails
     * it.
     */
    @Test
    fun `an unreadable leads file is kept when a lead is added`() = keptWhenUnreadable("leads.json") { anna ->
        send(HttpMethod.Post, "/api/leads", anna, """{"name":"Тигран","phone":"+37499222222"}""")
    }
}
