/*
 * Builds the signed-in user's notification feed as a JSON array by scanning four stores in turn:
 * pending fixations, deals at the DOCS stage, new leads, then open tasks due within a day. Every
 * entry has the same shape (kind, createdAtIso, title, body, link). Entries stay grouped in that
 * store order and are never sorted by time. Without an authenticated user the handler returns
 * through unauthorized before reading any store.
 */
package com.valranor.panel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.time.LocalDateTime

suspend fun PipelineContext<Unit, ApplicationCall>.notifications(users: UserStore, fixations: FixationStore, deals: DealStore, leads: LeadsStore, tasks: TasksStore) {
    val ctx = authContext(context, users)
    val me = ctx.user ?: return unauthorized(context)

    val arr = JsonArray()

    // Pending fixations for current user
    fixations.listForUser(me.id).filter { it.status == "PENDING" }.forEach {
        arr.add(JsonObject().apply {
            addProperty("kind", "FIXATION_PENDING")
            // Fixations use their last-update time as the entry timestamp, not a creation time.
            addProperty("createdAtIso", it.updatedAtIso)
            addProperty("title", "Фиксация ожидает подтверждения")
            addProperty("body", "${it.leadName} · ${it.listingTitle}")
            addProperty("link", "#/fixations")
        })
    }

    // Deals in DOCS stage
    deals.listForUser(me.id).filter { it.status == "DOCS" }.forEach {
        arr.add(JsonObject().apply {
            addProperty("kind", "DEAL_DOCS")
            addProperty("createdAtIso", it.updatedAtIso)
            addProperty("title", "Сделка на этапе документов")
            addProperty("body", "${it.leadName} · ${it.listingTitle}")
            addProperty("link", "#/deals")
        })
    }

    // New leads
    leads.listForUser(me.id).filter { it.status == "NEW" }.forEach {
        arr.add(JsonObject().apply {
            addProperty("kind", "LEAD_NEW")
            // Leads, unlike fixations and deals, are stamped with their creation time.
            addProperty("createdAtIso", it.createdAtIso)
            addProperty("title", "Новый лид")
            addProperty("body", "${it.name} · ${it.phone}")
            addProperty("link", "#/leads")
        })
    }

    // Task due soon or overdue (due within 24h or already due)
    val now = LocalDateTime.now()
    tasks.listForUser(me.id).filter { it.status == "OPEN" }.forEach { t ->
        val due = runCatching { LocalDateTime.parse(t.dueAtIso) }.getOrNull() ?: return@forEach
        // Both checks use server local time. With now at 10:00, a task due at 09:00 tomorrow
        // becomes TASK_DUE_SOON, one due at 11:00 tomorrow is left out, and one due earlier today
        // becomes TASK_OVERDUE.
        if (due.isBefore(now.plusDays(1))) {
            arr.add(JsonObject().apply {
                addProperty("kind", if (due.isBefore(now)) "TASK_OVERDUE" else "TASK_DUE_SOON")
                // For tasks, the timestamp is the raw due string, so it can lie in the future.
                addProperty("createdAtIso", t.dueAtIso)
                addProperty("title", if (due.isBefore(now)) "Задача просрочена" else "Задача скоро")
                addProperty("body", t.title)
                addProperty("link", "#/tasks")
            })
        }
    }

    context.respondText(gsonApi.toJson(arr), ContentType.Application.Json)
}
