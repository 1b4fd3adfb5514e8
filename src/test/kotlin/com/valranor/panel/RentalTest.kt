/*
 * Tests the rental calendar and the rental reviews of listings. PUT replaces the whole calendar,
 * dropping ranges it cannot read and returning the rest sorted with statistics; single ranges can
 * also be added and deleted. Reviews need a rent listing and a signed-in author. On own listings
 * both features refuse other agents, and both leave a corrupt store file as it was. Dates are
 * built from today, so the split between past and future holds on any run.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.LocalDate

class RentalTest {
    /**
     * Taken once per test instance, so every date in a test is relative to the same day.
     */
    private val today: LocalDate = LocalDate.now()

    @Test
    fun `calendar - replace normalises ranges, stats count past stays`() = panelTest {
        val anna = signIn(ANNA)
        // Four ranges go in: a future one with status hold, one whose start lies after its end,
        // one with an unreadable start, and a past one with no status.
        val body = """{"ranges":[
            {"fromIso":"${today.plusDays(10)}","toIso":"${today.plusDays(12)}","status":"hold"},
            {"fromIso":"${today.minusDays(5)}","toIso":"${today.minusDays(9)}"},
            {"fromIso":"bad","toIso":"${today}"},
            {"fromIso":"${today.minusDays(20)}","toIso":"${today.minusDays(17)}"}]}"""
        send(HttpMethod.Put, "/api/listings/lst-1003/calendar", anna, body)
        val cal = send(HttpMethod.Get, "/api/listings/lst-1003/calendar").json().asJsonObject
        val ranges = cal["ranges"].asJsonArray.map { it.asJsonObject }
        // Only the past and the future range survive, sorted by start. The missing status became
        // BOOKED and hold became HOLD.
        assertEquals(listOf("${today.minusDays(20)}" to "BOOKED", "${today.plusDays(10)}" to "HOLD"), ranges.map { it["fromIso"].asString to it["status"].asString })
        val stats = cal["stats"].asJsonObject
        // Only the past BOOKED range counts as a stay, so rentCount is 1 and lastRentedIso is that
        // range's end; the future HOLD range is not counted.
        assertEquals(1, stats["rentCount"].asInt)
        assertEquals(7, stats["totalDays"].asInt)
        assertEquals("${today.minusDays(17)}", stats["lastRentedIso"].asString)
    }

    @Test
    fun `calendar - add and delete a range`() = panelTest {
        val anna = signIn(ANNA)
        // A range that starts and ends on the same day is accepted, and the reply is the whole
        // calendar, not only the new range.
        val added = send(HttpMethod.Post, "/api/listings/lst-1008/calendar/range", anna, """{"fromIso":"${today}","toIso":"${today}","note":"показ"}""")
            .json().asJsonObject
        val range = added["ranges"].asJsonArray.single().asJsonObject
        // With no status given the range is BOOKED, and the note is kept as sent.
        assertEquals("BOOKED" to "показ", range["status"].asString to range["note"].asString)
        // Each missing bound has its own error code.
        assertEquals("fromIso_required", send(HttpMethod.Post, "/api/listings/lst-1008/calendar/range", anna, """{"toIso":"$today"}""").error())
        assertEquals("toIso_required", send(HttpMethod.Post, "/api/listings/lst-1008/calendar/range", anna, """{"fromIso":"$today"}""").error())
        send(HttpMethod.Delete, "/api/listings/lst-1008/calendar/range/${range["id"].asString}", anna)
        // Deleting by range id leaves the calendar empty.
        assertEquals(0, send(HttpMethod.Get, "/api/listings/lst-1008/calendar").json().asJsonObject["ranges"].asJsonArray.size())
    }

    @Test
    fun `calendar of an own listing - not_owner, lead and moderator pass, unknown listing 404`() = panelTest {
        val id = ownListing(signIn(ANNA))
        val range = """{"fromIso":"$today","toIso":"${today.plusDays(1)}"}"""
        // DMITRY is refused with not_owner both for adding a range and for replacing the calendar.
        assertEquals("not_owner", send(HttpMethod.Post, "/api/listings/$id/calendar/range", signIn(DMITRY), range).error())
        assertEquals("not_owner", send(HttpMethod.Put, "/api/listings/$id/calendar", signIn(DMITRY), "{}").error())
        // GARRY may add a range, and LUSINE may replace the calendar with an empty list, on a
        // listing neither owns.
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/listings/$id/calendar/range", signIn(GARRY), range).status)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Put, "/api/listings/$id/calendar", signIn(LUSINE), """{"ranges":[]}""").status)
        // An unknown listing answers 404 even for a user who passes the owner checks.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Post, "/api/listings/none/calendar/range", signIn(GARRY), range).status)
    }

    @Test
    fun `reviews - create on a rent listing, list with stats, delete by the author`() = panelTest {
        val anna = signIn(ANNA)
        // authorName comes from the signed-in user's profile and authorUserId from the session.
        val review = send(HttpMethod.Post, "/api/listings/lst-1003/reviews", anna, """{"rating":4,"comment":"Чисто"}""").json().asJsonObject
        assertEquals("Анна Саргсян" to "u-anna", review["authorName"].asString to review["authorUserId"].asString)
        // This body has no rating, yet two reviews average 4.5 below, which is (4 + 5) / 2, so a
        // missing rating counts as 5.
        send(HttpMethod.Post, "/api/listings/lst-1003/reviews", signIn(GARRY), """{"authorName":"Гость"}""")
        val stats = send(HttpMethod.Get, "/api/listings/lst-1003/reviews").json().asJsonObject
        assertEquals(2 to 4.5, stats["count"].asInt to stats["avgRating"].asDouble)
        // Another user deleting the review gets 404, as if the review did not exist.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Delete, "/api/reviews/${review["id"].asString}", signIn(GARRY)).status)
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Delete, "/api/reviews/${review["id"].asString}", anna).status)
        // After the author's delete, one review remains.
        assertEquals(1, send(HttpMethod.Get, "/api/listings/lst-1003/reviews").json().asJsonObject["count"].asInt)
    }

    @Test
    fun `review rules - rent only, rating 1 to 5, known listing, signed in`() = panelTest {
        val anna = signIn(ANNA)
        // lst-1002 is not a rent listing, so reviews are refused there even with a valid rating.
        assertEquals("not_rent_listing", send(HttpMethod.Post, "/api/listings/lst-1002/reviews", anna, """{"rating":5}""").error())
        // Ratings outside 1 to 5 are refused, and 0 and 6 are the values just past each end.
        assertEquals("invalid_rating", send(HttpMethod.Post, "/api/listings/lst-1003/reviews", anna, """{"rating":0}""").error())
        assertEquals("invalid_rating", send(HttpMethod.Post, "/api/listings/lst-1003/reviews", anna, """{"rating":6}""").error())
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Post, "/api/listings/none/reviews", anna, """{"rating":5}""").status)
        assertEquals(HttpStatusCode.Unauthorized, send(HttpMethod.Post, "/api/listings/lst-1003/reviews", body = """{"rating":5}""").status)
    }

    /**
     * A valid rating on a rent listing, so only the parse error of rental-reviews.json can fail
     * the request.
     */
    @Test
    fun `an unreadable reviews file is kept when a review is added`() = keptWhenUnreadable("rental-reviews.json") { anna ->
        send(HttpMethod.Post, "/api/listings/lst-1003/reviews", anna, """{"rating":4}""")
    }

    /**
     * A valid same-day range, so the parse error of rental-calendar.json is what fails the add.
     */
    @Test
    fun `an unreadable calendar file is kept when a range is added`() = keptWhenUnreadable("rental-calendar.json") { anna ->
        send(HttpMethod.Post, "/api/listings/lst-1008/calendar/range", anna, """{"fromIso":"$today","toIso":"$today"}""")
    }
}
