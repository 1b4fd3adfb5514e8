/*
 * Keeps panel users and login sessions. A read-only user list is loaded once from the classpath
 * resource mock-users.json, and a runtime JSON file holds every user that has been edited. Each
 * update method reads the runtime file, replaces or appends the user by id (copying from the
 * classpath list when absent), writes the whole list back and returns the new copy. Sessions live
 * in a separate JSON file, newest first and capped at 200; a token resolves to a session, then to
 * a user through the merged list. Every read and write of both files happens under one lock
 * object.
 */
package com.valranor.panel

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class UserStore(
    private val gson: Gson,
    private val sessionsFile: Path,
    private val runtimeUsersFile: Path,
) {
    /**
     * Kotlin synchronized is reentrant, so findByPhone can call allUsers while already holding
     * this lock.
     */
    private val lock = Any()
    /**
     * Read and sanitized once at construction, so later edits go only to the runtime file and
     * never touch this list.
     */
    private val classpathUsers: List<UserDto> = loadClasspathUsers()
    private val random = SecureRandom()

    /**
     * Reports the sessions file path, not the runtime users file.
     */
    fun absolutePath(): String = sessionsFile.toAbsolutePath().normalize().toString()

    /**
     * Each call rereads the runtime file. distinctBy keeps the first entry per id, so duplicate
     * ids inside the classpath list also collapse to their first entry.
     */
    fun allUsers(): List<UserDto> = synchronized(lock) {
        val base = classpathUsers
        val runtime = loadRuntimeUsers()
        // The runtime copy written by the update methods wins over the classpath user.
        (runtime + base).distinctBy { it.id }
    }

    /**
     * Both sides are normalized, so "+7 900 12" and "+790012" match, while numbers without a
     * leading plus are only trimmed.
     */
    fun findByPhone(phone: String): UserDto? {
        val normalized = normalizePhone(phone)
        return synchronized(lock) {
            allUsers().firstOrNull { normalizePhone(it.phone) == normalized }
        }
    }

    fun upsertRuntimeUser(user: UserDto): UserDto = synchronized(lock) {
        // The phone is normalized before saving, so findByPhone compares stored values in the same
        // form.
        val fixed = user.copy(phone = normalizePhone(user.phone))
        val list = loadRuntimeUsers().toMutableList()
        val idx = list.indexOfFirst { it.id == fixed.id }
        if (idx >= 0) {
            list[idx] = fixed
        } else {
            list.add(fixed)
        }
        persistRuntimeUsers(list)
        fixed
    }

    /**
     * The theme string is stored unchecked; null means the id is in neither list.
     */
    fun updateTheme(userId: String, theme: String): UserDto? = synchronized(lock) {
        val runtime = loadRuntimeUsers().toMutableList()
        val idx = runtime.indexOfFirst { it.id == userId }
        if (idx < 0) {
            val fromBase = classpathUsers.firstOrNull { it.id == userId }
            if (fromBase == null) {
                return null
            }
            val updated = fromBase.copy(themePreference = theme)
            runtime.add(updated)
            persistRuntimeUsers(runtime)
            return updated
        }
        val updated = runtime[idx].copy(themePreference = theme)
        runtime[idx] = updated
        persistRuntimeUsers(runtime)
        updated
    }

    fun updateProfile(userId: String, name: String?, email: String?, position: String?): UserDto? = synchronized(lock) {
        val runtime = loadRuntimeUsers().toMutableList()
        val idx = runtime.indexOfFirst { it.id == userId }
        val current = if (idx < 0) {
            classpathUsers.firstOrNull { it.id == userId } ?: return null
        } else {
            runtime[idx]
        }
        // A blank name keeps the current one, but email and position are only trimmed, so "  "
        // clears them to an empty string.
        val nextName = name?.trim()?.takeIf { it.isNotBlank() } ?: current.name
        val nextEmail = email?.trim() ?: current.email
        val nextPos = position?.trim() ?: current.position
        val updated = current.copy(name = nextName, email = nextEmail, position = nextPos)
        if (idx >= 0) {
            runtime[idx] = updated
        } else {
            runtime.add(updated)
        }
        persistRuntimeUsers(runtime)
        updated
    }

    fun updateLocale(userId: String, locale: String): UserDto? = synchronized(lock) {
        val runtime = loadRuntimeUsers().toMutableList()
        val idx = runtime.indexOfFirst { it.id == userId }
        val current = if (idx < 0) {
            classpathUsers.firstOrNull { it.id == userId } ?: return null
        } else {
            runtime[idx]
        }
        // Only a blank value falls back to "ru"; any other string is stored as given.
        val loc = locale.ifBlank { "ru" }
        val updated = current.copy(locale = loc)
        if (idx >= 0) {
            runtime[idx] = updated
        } else {
            runtime.add(updated)
        }
        persistRuntimeUsers(runtime)
        updated
    }

    /** [planUntilIso] — пусто = бессрочно. */
    fun setPlan(userId: String, plan: String, planUntilIso: String): UserDto? = synchronized(lock) {
        val runtime = loadRuntimeUsers().toMutableList()
        val idx = runtime.indexOfFirst { it.id == userId }
        val current = if (idx < 0) {
            classpathUsers.firstOrNull { it.id == userId } ?: return null
        } else {
            runtime[idx]
        }
        // Both values are stored unparsed; effectivePlan interprets them when read.
        val updated = current.copy(plan = plan, planUntilIso = planUntilIso)
        if (idx >= 0) {
            runtime[idx] = updated
        } else {
            runtime.add(updated)
        }
        persistRuntimeUsers(runtime)
        updated
    }

    /** Фактический тариф с учётом [UserDto.planUntilIso]. */
    fun effectivePlan(user: UserDto): String {
        // A plan with a past planUntilIso yields "BASIC"; one with an empty or future date keeps
        // its plan.
        if (user.plan.isBlank() || user.plan == "BASIC") {
            return "BASIC"
        }
        if (user.planUntilIso.isBlank()) {
            return user.plan
        }
        // An unparseable date counts as no expiry, and the comparison uses the local clock without
        // a time zone.
        val until = runCatching { LocalDateTime.parse(user.planUntilIso) }.getOrNull() ?: return user.plan
        return if (until.isAfter(LocalDateTime.now())) {
            user.plan
        } else {
            "BASIC"
        }
    }

    /**
     * The token is built outside the lock; the user id is not checked against any user.
     */
    fun createSession(userId: String): SessionDto {
        val token = randomToken()
        val createdAtIso = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.now())
        val session = SessionDto(token = token, userId = userId, createdAtIso = createdAtIso)
        synchronized(lock) {
            val list = loadSessions().toMutableList()
            // Newest session goes first; when the list reaches 201, the oldest at index 200 is
            // dropped.
            list.add(0, session)
            if (list.size > 200) {
                list.subList(200, list.size).clear()
            }
            persistSessions(list)
        }
        return session
    }

    /**
     * The session lookup and the user lookup take the lock separately, so a session whose user is
     * gone yields null. createdAtIso is not consulted here.
     */
    fun userByToken(token: String?): UserDto? {
        if (token.isNullOrBlank()) {
            return null
        }
        val session = synchronized(lock) {
            loadSessions()
        }.firstOrNull { it.token == token } ?: return null
        return allUsers().firstOrNull { it.id == session.userId }
    }

    /**
     * The file is rewritten only when a matching token was removed.
     */
    fun revokeSession(token: String): Boolean = synchronized(lock) {
        val list = loadSessions().toMutableList()
        val removed = list.removeIf { it.token == token }
        if (removed) {
            persistSessions(list)
        }
        removed
    }

    private fun loadClasspathUsers(): List<UserDto> {
        val input = javaClass.classLoader.getResourceAsStream("mock-users.json") ?: return emptyList()
        val text = input.use { String(it.readBytes(), StandardCharsets.UTF_8) }
        val type = object : TypeToken<List<UserDto>>() {}.type
        // A missing resource or malformed JSON gives an empty list rather than an exception.
        return runCatching { gson.fromJson<List<UserDto>>(text, type) ?: emptyList() }.getOrElse { emptyList() }
            .map { sanitize(it) }
    }

    /**
     * Replaces null fields with defaults, e.g. a missing locale becomes "ru" and a missing plan
     * "BASIC", so callers can compare these fields directly.
     */
    private fun sanitize(user: UserDto): UserDto = user.copy(
        role = user.role ?: "AGENT",
        agency = user.agency ?: "",
        position = user.position ?: "",
        agentNumber = user.agentNumber ?: "",
        verificationStatus = user.verificationStatus ?: "ACTIVE",
        themePreference = user.themePreference ?: "system",
        locale = user.locale ?: "ru",
        plan = user.plan ?: "BASIC",
        planUntilIso = user.planUntilIso ?: "",
        createdAtIso = user.createdAtIso ?: "",
    )

    private fun loadRuntimeUsers(): List<UserDto> {
        // A missing, blank or unparseable file all read as no runtime users, and the next update
        // writes only the list built from that.
        if (!Files.isRegularFile(runtimeUsersFile)) {
            return emptyList()
        }
        val text = Files.readString(runtimeUsersFile, StandardCharsets.UTF_8)
        if (text.isBlank()) {
            return emptyList()
        }
        val type = object : TypeToken<List<UserDto>>() {}.type
        val list = runCatching { gson.fromJson<List<UserDto>>(text, type) ?: emptyList() }.getOrElse { emptyList() }
        return list.map { sanitize(it) }
    }

    private fun persistRuntimeUsers(list: List<UserDto>) {
        // Creates the parent directory if needed, then overwrites the whole file.
        Files.createDirectories(runtimeUsersFile.toAbsolutePath().parent)
        Files.writeString(runtimeUsersFile, gson.toJson(list), StandardCharsets.UTF_8)
    }

    private fun loadSessions(): List<SessionDto> {
        if (!Files.isRegularFile(sessionsFile)) {
            return emptyList()
        }
        val raw = Files.readString(sessionsFile, StandardCharsets.UTF_8)
        if (raw.isBlank()) {
            return emptyList()
        }
        val type = object : TypeToken<List<SessionDto>>() {}.type
        return runCatching { gson.fromJson<List<SessionDto>>(raw, type) ?: emptyList() }.getOrElse { emptyList() }
    }

    private fun persistSessions(list: List<SessionDto>) {
        Files.createDirectories(sessionsFile.toAbsolutePath().parent)
        Files.writeString(sessionsFile, gson.toJson(list), StandardCharsets.UTF_8)
    }

    /**
     * Builds 32 characters: 24 from the random bytes reduced modulo 62, then 8 from nextInt. For
     * example, byte -1 becomes 255, and 255 % 62 = 7 gives 'h'.
     */
    private fun randomToken(): String {
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val sb = StringBuilder(32)
        for (b in bytes) {
            val i = (b.toInt() and 0xFF) % alphabet.length
            sb.append(alphabet[i])
        }
        repeat(8) {
            sb.append(alphabet[random.nextInt(alphabet.length)])
        }
        return sb.toString()
    }

    companion object {
        /**
         * " +7 900 12 " becomes "+790012"; only numbers that start with a plus after trimming lose
         * their inner whitespace.
         */
        fun normalizePhone(phone: String): String {
            val t = phone.trim()
            if (!t.startsWith("+")) {
                return t
            }
            return "+" + t.drop(1).replace(Regex("\\s+"), "")
        }

        /**
         * Returns null when the text is malformed or its top level is not a JSON object, such as
         * an array.
         */
        fun fallbackParseJson(text: String): JsonObject? {
            return runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        }
    }
}
