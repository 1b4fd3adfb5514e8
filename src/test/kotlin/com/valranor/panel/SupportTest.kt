/*
 * Checks the support, invite and notification endpoints end to end as different signed-in users.
 * Tickets start with an automatic support reply, add user replies at the end of their list and
 * change status without adding a reply. Invites are open only to an agency lead or moderator.
 * Tickets and notifications are per user, and notifications come back in a fixed order by kind.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalDateTime

class SupportTest {
    @Test
    fun `tickets - create with the automatic reply, list, reply, status`() = panelTest {
        val anna = signIn(ANNA)
        val t = send(HttpMethod.Post, "/api/tickets", anna, """{"subject":"Не грузится фото","body":"Ошибка"}""").json().asJsonObject
        // Neither category nor status is sent, so GENERAL and OPEN are the defaults.
        assertEquals("GENERAL" to "OPEN", t["category"].asString to t["status"].asString)
        // A new ticket already holds exactly one reply, the automatic one, written under the
        // support name and not the user's.
        assertEquals("Поддержка ValraNor", t["replies"].asJsonArray.single().asJsonObject["author"].asString)
        val id = t["id"].asString
        val replied = send(HttpMethod.Post, "/api/tickets/$id/reply", anna, """{"body":"Уже грузится"}""").json().asJsonObject
        val last = replied["replies"].asJsonArray.last().asJsonObject
        assertEquals("Анна Саргсян" to "Уже грузится", last["author"].asString to last["body"].asString)
        assertEquals("CLOSED", send(HttpMethod.Patch, "/api/tickets/$id/status", anna, """{"status":"CLOSED"}""").json().asJsonObject["status"].asString)
        val listed = send(HttpMethod.Get, "/api/tickets", anna).json().asJsonArray.single().asJsonObject
        // The two replies are the automatic one and the user's; closing the ticket added none.
        assertEquals("CLOSED" to 2, listed["status"].asString to listed["replies"].asJsonArray.size())
        assertEquals(0, send(HttpMethod.Get, "/api/tickets", signIn(GARRY)).json().asJsonArray.size())
    }

    @Test
    fun `ticket rules - subject and body required, unknown ids and other users' tickets not found`() = panelTest {
        val anna = signIn(ANNA)
        assertEquals("subject_required", send(HttpMethod.Post, "/api/tickets", anna, "{}").error())
        // A subject alone is enough to create a ticket; the body is checked only on the reply
        // below.
        val id = send(HttpMethod.Post, "/api/tickets", anna, """{"subject":"X"}""").json().asJsonObject["id"].asString
        assertEquals("body_required", send(HttpMethod.Post, "/api/tickets/$id/reply", anna, "{}").error())
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Post, "/api/tickets/none/reply", anna, """{"body":"x"}""").status)
        // Another user's ticket answers 404, just as an unknown id does.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Patch, "/api/tickets/$id/status", signIn(GARRY), """{"status":"CLOSED"}""").status)
        assertEquals("status_required", send(HttpMethod.Patch, "/api/tickets/$id/status", anna, "{}").error())
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Post, "/api/tickets", body = """{"subject":"X"}""").status)
    }

    @Test
    fun `invites - a lead or moderator creates and lists the agency's invites`() = panelTest {
        val garry = signIn(GARRY)
        val invite = send(HttpMethod.Post, "/api/invites", garry, "{}").json().asJsonObject
        // An empty body gives an AGENT invite for the inviter's own agency.
        assertEquals("ValraNor Realty" to "AGENT", invite["agency"].asString to invite["role"].asString)
        assertTrue(invite["inviteUrl"].asString.endsWith("/#/login?invite=${invite["token"].asString}"))
        send(HttpMethod.Post, "/api/invites", garry, """{"role":"AGENCY_LEAD"}""")
        // The AGENCY_LEAD invite made second is listed ahead of the AGENT one made first.
        assertEquals(listOf("AGENCY_LEAD", "AGENT"), send(HttpMethod.Get, "/api/invites", garry).json().asJsonArray.map { it.asJsonObject["role"].asString })
        // LUSINE created neither invite yet sees both, so the list is not limited to invites the
        // caller made.
        assertEquals(2, send(HttpMethod.Get, "/api/invites", signIn(LUSINE)).json().asJsonArray.size())
        val anna = signIn(ANNA)
        assertEquals("only_lead_or_moderator", send(HttpMethod.Post, "/api/invites", anna, "{}").error())
        assertEquals("only_lead_or_moderator", send(HttpMethod.Get, "/api/invites", anna).error())
    }

    @Test
    fun `notifications - pending fixations, deals in docs, new leads, due and overdue tasks`() = panelTest {
        val anna = signIn(ANNA)
        send(HttpMethod.Post, "/api/fixations", anna, """{"listingId":"lst-1002","leadName":"Карен","leadPhone":"+1"}""")
        val deal = send(HttpMethod.Post, "/api/deals", anna, """{"listingId":"lst-1003"}""").json().asJsonObject["id"].asString
        send(HttpMethod.Patch, "/api/deals/$deal/status", anna, """{"status":"DOCS"}""")
        send(HttpMethod.Post, "/api/leads", anna, """{"name":"Лид","phone":"+2"}""")
        // withNano(0) drops fractional seconds, so each dueAtIso is a plain local date-time with
        // no zone.
        val now = LocalDateTime.now().withNano(0)
        // Due times of 2 hours ahead, 2 hours past and 3 days ahead give TASK_DUE_SOON,
        // TASK_OVERDUE and nothing, so the due-soon window is longer than 2 hours and shorter than
        // 3 days.
        send(HttpMethod.Post, "/api/tasks", anna, """{"title":"Скоро","dueAtIso":"${now.plusHours(2)}"}""")
        send(HttpMethod.Post, "/api/tasks", anna, """{"title":"Просрочено","dueAtIso":"${now.minusHours(2)}"}""")
        send(HttpMethod.Post, "/api/tasks", anna, """{"title":"Потом","dueAtIso":"${now.plusDays(3)}"}""")
        val kinds = send(HttpMethod.Get, "/api/notifications", anna).json().asJsonArray.map { it.asJsonObject["kind"].asString }
        // Overdue comes before due-soon here even though the due-soon task was created first.
        assertEquals(listOf("FIXATION_PENDING", "DEAL_DOCS", "LEAD_NEW", "TASK_OVERDUE", "TASK_DUE_SOON"), kinds)
        assertEquals(0, send(HttpMethod.Get, "/api/notifications", signIn(GARRY)).json().asJsonArray.size())
    }

    @Test
    fun `an unreadable tickets file is kept when a ticket is added`() = keptWhenUnreadable("tickets.json") { anna ->
        send(HttpMethod.Post, "/api/tickets", anna, """{"subject":"Фото","body":"Ошибка"}""")
    }

    @Test
    fun `an unreadable invites file is kept when an invite is created`() = keptWhenUnreadable("invites.json") {
        // GARRY is signed in in place of the given user, because only a lead or moderator can
        // create an invite and ANNA is refused above.
        send(HttpMethod.Post, "/api/invites", signIn(GARRY), "{}")
    }
}
