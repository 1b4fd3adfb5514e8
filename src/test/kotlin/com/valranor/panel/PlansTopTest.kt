/*
 * Tests the plan catalogue, plan activation through a mock subscription payment, and placing a
 * listing in TOP. A boost depends on the caller's effective plan, on ownership for own listings
 * and on the listing's earlier placement. A listing already in TOP is refused, and so is one still
 * cooling down. The cooldown test seeds top-placements.json with times relative to now before
 * panelTest starts, so the server reads them as past or current placements.
 */
package com.valranor.panel

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.time.LocalDateTime

class PlansTopTest {
    @Test
    fun `plans catalog - only paid tiers boost`() = panelTest {
        val plans = send(HttpMethod.Get, "/api/plans").json().asJsonArray.map { it.asJsonObject }
        // The catalogue lists the three tiers in this order, and only the two paid ones may boost.
        assertEquals(listOf("BASIC" to false, "PRO" to true, "PRO_PLUS" to true), plans.map { it["code"].asString to it["canBoost"].asBoolean })
        // BASIC, the first tier, costs nothing.
        assertEquals(0L, plans[0]["priceAmd"].asLong)
    }

    @Test
    fun `activating a paid plan records a payment and lets the listing go to TOP`() = panelTest {
        val token = signIn(ANNA)
        // A new user is on BASIC, so boosting is refused with 403 and the reply names the plan
        // that blocked it.
        val refused = send(HttpMethod.Post, "/api/listings/lst-1002/top/boost", token)
        assertEquals(HttpStatusCode.Forbidden, refused.status)
        assertEquals("BASIC", refused.json().asJsonObject["plan"].asString)

        // Activation changes the effective plan at once, as seen in the activation reply,
        // /api/auth/me and /api/subscriptions/me.
        val act = send(HttpMethod.Post, "/api/subscriptions/activate", token, """{"plan":"PRO"}""").json().asJsonObject
        assertEquals("PRO", act["effectivePlan"].asString)
        assertEquals("PRO", send(HttpMethod.Get, "/api/auth/me", token).json().asJsonObject["effectivePlan"].asString)
        val mine = send(HttpMethod.Get, "/api/subscriptions/me", token).json().asJsonObject
        assertEquals("PRO", mine["effectivePlan"].asString)
        assertEquals(1, mine["history"].asJsonArray.size())
        // Activation also writes one payment, with purpose SUBSCRIPTION_MOCK and the PRO price of
        // 15000 AMD.
        val payment = send(HttpMethod.Get, "/api/payments/history", token).json().asJsonArray.single().asJsonObject
        assertEquals("SUBSCRIPTION_MOCK", payment["purpose"].asString)
        assertEquals(15000L, payment["amountAmd"].asLong)

        val boosted = send(HttpMethod.Post, "/api/listings/lst-1002/top/boost", token)
        assertEquals(HttpStatusCode.OK, boosted.status)
        assertEquals("PRO", boosted.json().asJsonObject["placement"].asJsonObject["plan"].asString)
        // The listing is still in TOP, so a second boost gets 409 already_in_top.
        val again = send(HttpMethod.Post, "/api/listings/lst-1002/top/boost", token)
        assertEquals(HttpStatusCode.Conflict, again.status)
        assertEquals("already_in_top", again.json().asJsonObject["error"].asString)
        val status = send(HttpMethod.Get, "/api/listings/lst-1002/top").json().asJsonObject
        assertEquals(true, status["isInTop"].asBoolean)
        // A listing in TOP comes first in the general list, and topOnly=true leaves only that
        // listing.
        val first = send(HttpMethod.Get, "/api/listings").json().asJsonArray[0].asJsonObject
        assertEquals("lst-1002", first["id"].asString)
        assertEquals(listOf("lst-1002"), send(HttpMethod.Get, "/api/listings?topOnly=true").json().asJsonArray.map { it.asJsonObject["id"].asString })
    }

    @Test
    fun `TOP is refused while cooling down and allowed once the cooldown is over`() {
        val dir = Files.createTempDirectory("panel-top")
        val now = LocalDateTime.now()
        // lst-1002 left TOP 6 hours ago and its cooldown ends 42 hours from now, so it is still
        // cooling down. lst-1004's cooldown ended 8 hours ago, so it may be boosted again.
        Files.writeString(dir.resolve("top-placements.json"), """[
            {"listingId":"lst-1002","ownerUserId":"u-anna","plan":"PRO","activatedAtIso":"${now.minusHours(30)}","inTopUntilIso":"${now.minusHours(6)}","cooldownUntilIso":"${now.plusHours(42)}"},
            {"listingId":"lst-1004","ownerUserId":"u-anna","plan":"PRO","activatedAtIso":"${now.minusHours(80)}","inTopUntilIso":"${now.minusHours(56)}","cooldownUntilIso":"${now.minusHours(8)}"}]""")
        panelTest(dir) {
            val token = signIn(ANNA)
            // A paid plan is activated first, so the plan check passes and only the cooldown
            // decides.
            send(HttpMethod.Post, "/api/subscriptions/activate", token, """{"plan":"PRO_PLUS","durationDays":7}""")
            val cooling = send(HttpMethod.Post, "/api/listings/lst-1002/top/boost", token)
            // The cooling listing is refused with 409 cooldown_active, and its detail reports
            // topCooldownActive.
            assertEquals(HttpStatusCode.Conflict to "cooldown_active", cooling.status to cooling.error())
            assertEquals(true, send(HttpMethod.Get, "/api/listings/lst-1002").json().asJsonObject["topCooldownActive"].asBoolean)
            val placement = send(HttpMethod.Post, "/api/listings/lst-1004/top/boost", token).json().asJsonObject["placement"].asJsonObject
            val until = LocalDateTime.parse(placement["inTopUntilIso"].asString)
            // Under PRO_PLUS the new placement stays in TOP for 72 hours from activation and then
            // cools down for 48 more, 120 hours in all before the next boost.
            assertEquals(72L, java.time.Duration.between(LocalDateTime.parse(placement["activatedAtIso"].asString), until).toHours())
            assertEquals(48L, java.time.Duration.between(until, LocalDateTime.parse(placement["cooldownUntilIso"].asString)).toHours())
        }
    }

    @Test
    fun `TOP of an own listing - not_owner before the plan check, lead passes, unknown plan refused`() = panelTest {
        val id = ownListing(signIn(ANNA))
        val dmitry = signIn(DMITRY)
        // DMITRY has no paid plan, yet the reply is not_owner rather than a plan refusal, so
        // ownership is checked first.
        assertEquals("not_owner", send(HttpMethod.Post, "/api/listings/$id/top/boost", dmitry).error())
        val garry = signIn(GARRY)
        // An unknown plan code and a missing plan are refused with different codes.
        assertEquals("unknown_plan", send(HttpMethod.Post, "/api/subscriptions/activate", garry, """{"plan":"GOLD"}""").error())
        assertEquals("plan_required", send(HttpMethod.Post, "/api/subscriptions/activate", garry, "{}").error())
        send(HttpMethod.Post, "/api/subscriptions/activate", garry, """{"plan":"PRO"}""")
        // After activating PRO, GARRY may boost a listing he does not own.
        assertEquals(HttpStatusCode.OK, send(HttpMethod.Post, "/api/listings/$id/top/boost", garry).status)
        // An unknown listing answers 404 to a caller who can otherwise boost.
        assertEquals(HttpStatusCode.NotFound, send(HttpMethod.Post, "/api/listings/none/top/boost", garry).status)
    }
}
