/*
 * Persists chat conversations as a JSON array of session objects in one private SharedPreferences
 * file, with a separate key naming the current session. Each public method reads the whole array,
 * edits it in memory and writes it back through saveSessions, so nothing is cached between calls.
 * ensureCurrentSessionId repairs a stale current id before most operations, falling back to the
 * first stored session or a fresh UUID. On construction, an older flat "messages" list is folded
 * into a single session when no sessions are stored yet.
 */
package io.github.valmerex.xiangliu

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ChatStore(context: Context) {
    private val prefs = context.getSharedPreferences("xiangliu_chat", Context.MODE_PRIVATE)

    init {
        // Must run before any other call so later reads find the "sessions" key populated.
        migrateLegacyIfNeeded()
    }

    /**
     * Returns only the newest messages, e.g. 30 stored with limit 24 gives the last 24; if the
     * current id has no session object, an empty one is created and saved first.
     */
    fun messages(limit: Int = 24): List<ChatMessage> {
        val session = currentSessionObject(createIfMissing = true) ?: return emptyList()
        val all = readMessages(session)
        return if (all.size <= limit) all else all.takeLast(limit)
    }

    /**
     * Keeps at most 60 messages per session, so storing a pair onto 60 existing messages drops the
     * two oldest.
     */
    fun appendPair(userText: String, assistantText: String) {
        val sessions = readSessions()
        val currentId = ensureCurrentSessionId(sessions)
        // When the current id matches no object, the new session is appended to this same array so
        // the save below persists it.
        val current = (0 until sessions.length())
            .mapNotNull { sessions.optJSONObject(it) }
            .firstOrNull { it.optString("id") == currentId }
            ?: newSessionObject(currentId).also { sessions.put(it) }

        // readMessages drops invalid entries, so rewriting the list also removes them from
        // storage.
        val messages = readMessages(current)
            .plus(ChatMessage("user", userText))
            .plus(ChatMessage("assistant", assistantText))
            .takeLast(60)
        current.put("messages", messagesToJson(messages))
        current.put("updated_at", System.currentTimeMillis())
        // The title is only replaced while blank or still the default, so the first user message
        // names the conversation.
        if (current.optString("title").isBlank() || current.optString("title") == "新对话") {
            current.put("title", makeTitle(userText))
        }
        saveSessions(sessions)
    }

    /**
     * Adds a session without removing any, and makes it current.
     */
    fun newConversation(): String {
        val sessions = readSessions()
        val id = UUID.randomUUID().toString()
        sessions.put(newSessionObject(id))
        prefs.edit().putString("current_session_id", id).apply()
        saveSessions(sessions)
        return id
    }

    /**
     * Can write prefs as a side effect when the stored id no longer matches a session.
     */
    fun currentSessionId(): String = ensureCurrentSessionId(readSessions())

    fun currentTitle(): String {
        val id = currentSessionId()
        // Falls back to the default title when the id has no session, as when
        // ensureCurrentSessionId just generated one.
        return summaries().firstOrNull { it.id == id }?.title ?: "新对话"
    }

    /**
     * Unlike messages, this neither creates a session nor changes the current one; an unknown id
     * yields an empty list.
     */
    fun sessionMessages(id: String, limit: Int = 2000): List<ChatMessage> {
        val sessions = readSessions()
        val session = (0 until sessions.length())
            .mapNotNull { sessions.optJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
            ?: return emptyList()
        val all = readMessages(session)
        return if (all.size <= limit) all else all.takeLast(limit)
    }

    /**
     * Sessions are exported as stored, so entries readMessages would filter out are included.
     */
    fun exportJson(): String {
        return JSONObject()
            .put("schema_version", 1)
            .put("exported_at", System.currentTimeMillis())
            .put("current_session_id", currentSessionId())
            .put("sessions", readSessions())
            .toString(2)
    }

    /**
     * messageCount counts raw array entries, which can exceed what readMessages returns; results
     * are ordered newest first by updated_at.
     */
    fun summaries(): List<ChatSessionSummary> {
        val sessions = readSessions()
        val out = mutableListOf<ChatSessionSummary>()
        for (i in 0 until sessions.length()) {
            val item = sessions.optJSONObject(i) ?: continue
            val id = item.optString("id")
            if (id.isBlank()) continue
            val messages = item.optJSONArray("messages")
            out.add(
                ChatSessionSummary(
                    id = id,
                    title = item.optString("title").ifBlank { "新对话" },
                    updatedAt = item.optLong("updated_at", 0L),
                    messageCount = messages?.length() ?: 0
                )
            )
        }
        return out.sortedByDescending { it.updatedAt }
    }

    /**
     * Checking against summaries rejects blank or unknown ids, leaving the current id unchanged.
     */
    fun switchTo(id: String): Boolean {
        if (summaries().none { it.id == id }) return false
        prefs.edit().putString("current_session_id", id).apply()
        return true
    }

    /**
     * Keeps the session id and entry but empties its messages and resets the title.
     */
    fun clearCurrent() {
        val id = currentSessionId()
        val sessions = readSessions()
        for (i in 0 until sessions.length()) {
            val item = sessions.optJSONObject(i) ?: continue
            if (item.optString("id") == id) {
                item.put("messages", JSONArray())
                item.put("title", "新对话")
                item.put("updated_at", System.currentTimeMillis())
                break
            }
        }
        saveSessions(sessions)
    }

    /**
     * Removes every entry with this id and also drops non-object entries. If the current session
     * is removed, the first remaining entry in stored order becomes current, not the newest;
     * removing the last one leaves a fresh empty session.
     */
    fun deleteSession(id: String) {
        val sessions = readSessions()
        val next = JSONArray()
        for (i in 0 until sessions.length()) {
            val item = sessions.optJSONObject(i) ?: continue
            if (item.optString("id") != id) next.put(item)
        }
        var currentId = prefs.getString("current_session_id", "").orEmpty()
        if (currentId == id) currentId = ""
        if (next.length() == 0) {
            currentId = UUID.randomUUID().toString()
            next.put(newSessionObject(currentId))
        } else if (currentId.isBlank()) {
            currentId = next.optJSONObject(0)?.optString("id").orEmpty()
        }
        prefs.edit().putString("current_session_id", currentId).apply()
        saveSessions(next)
    }

    /**
     * Also removes the legacy "messages" key, so migrateLegacyIfNeeded cannot bring it back.
     */
    fun clearAll() {
        val id = UUID.randomUUID().toString()
        val sessions = JSONArray().put(newSessionObject(id))
        prefs.edit()
            .putString("sessions", sessions.toString())
            .putString("current_session_id", id)
            .remove("messages")
            .apply()
    }

    private fun migrateLegacyIfNeeded() {
        // Only a missing or blank "sessions" value triggers migration; an empty array "[]" is not
        // blank, so once written this never runs again.
        if (!prefs.getString("sessions", null).isNullOrBlank()) return
        val legacy = try {
            JSONArray(prefs.getString("messages", "[]").orEmpty())
        } catch (_: Exception) {
            JSONArray()
        }
        val id = UUID.randomUUID().toString()
        val session = newSessionObject(id)
        // Legacy entries are copied as they are; filtering happens later in readMessages.
        if (legacy.length() > 0) {
            session.put("messages", legacy)
            // The title comes from the first user entry with non-blank content, else the legacy
            // fallback title.
            var firstUserText = ""
            for (i in 0 until legacy.length()) {
                val item = legacy.optJSONObject(i) ?: continue
                if (item.optString("role") == "user") {
                    firstUserText = item.optString("content")
                    if (firstUserText.isNotBlank()) break
                }
            }
            session.put("title", if (firstUserText.isBlank()) "旧对话" else makeTitle(firstUserText))
        }
        prefs.edit()
            .putString("sessions", JSONArray().put(session).toString())
            .putString("current_session_id", id)
            .apply()
    }

    /**
     * Returns an object from a freshly read array, so edits to it are lost unless a caller saves
     * that array.
     */
    private fun currentSessionObject(createIfMissing: Boolean): JSONObject? {
        val sessions = readSessions()
        val currentId = ensureCurrentSessionId(sessions)
        for (i in 0 until sessions.length()) {
            val item = sessions.optJSONObject(i) ?: continue
            if (item.optString("id") == currentId) return item
        }
        if (!createIfMissing) return null
        val session = newSessionObject(currentId)
        sessions.put(session)
        saveSessions(sessions)
        return session
    }

    private fun ensureCurrentSessionId(sessions: JSONArray): String {
        var id = prefs.getString("current_session_id", "").orEmpty()
        val exists = id.isNotBlank() && (0 until sessions.length()).any {
            sessions.optJSONObject(it)?.optString("id") == id
        }
        if (!exists) {
            // With no stored sessions the saved id is kept as is.
            if (sessions.length() > 0) id = sessions.optJSONObject(0)?.optString("id").orEmpty()
            // With no sessions a fresh UUID is stored here, so repeated calls return the same id
            // until a session with it is saved.
            if (id.isBlank()) id = UUID.randomUUID().toString()
            prefs.edit().putString("current_session_id", id).apply()
        }
        return id
    }

    /**
     * A missing key reads as empty; unparseable JSON also reads as empty, and the next save
     * replaces it.
     */
    private fun readSessions(): JSONArray {
        return try {
            JSONArray(prefs.getString("sessions", "[]").orEmpty())
        } catch (_: Exception) {
            JSONArray()
        }
    }

    private fun saveSessions(sessions: JSONArray) {
        prefs.edit().putString("sessions", sessions.toString()).apply()
    }

    private fun newSessionObject(id: String): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("title", "新对话")
            .put("updated_at", System.currentTimeMillis())
            .put("messages", JSONArray())
    }

    /**
     * Keeps only user and assistant roles with non-blank content, in stored order.
     */
    private fun readMessages(session: JSONObject): List<ChatMessage> {
        val arr = session.optJSONArray("messages") ?: JSONArray()
        val out = mutableListOf<ChatMessage>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val role = item.optString("role")
            val content = item.optString("content")
            if ((role == "user" || role == "assistant") && content.isNotBlank()) {
                out.add(ChatMessage(role, content))
            }
        }
        return out
    }

    private fun messagesToJson(messages: List<ChatMessage>): JSONArray {
        val arr = JSONArray()
        messages.forEach { arr.put(JSONObject().put("role", it.role).put("content", it.content)) }
        return arr
    }

    /**
     * Collapses whitespace runs to single spaces, e.g. "  hi\n  there " becomes "hi there"; text
     * over 16 characters is cut to 16 plus an ellipsis.
     */
    private fun makeTitle(text: String): String {
        val clean = text.replace(Regex("\\s+"), " ").trim()
        if (clean.isBlank()) return "新对话"
        return if (clean.length <= 16) clean else clean.take(16) + "…"
    }
}
