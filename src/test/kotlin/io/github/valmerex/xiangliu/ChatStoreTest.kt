/*
 * Checks ChatStore only through its public calls: appended pairs, titles, the 60-message cap,
 * several conversations, switching, clearing, deleting, JSON export and migration of an older
 * single message list. Robolectric resets application state between tests, so every store starts
 * with no saved chats. The migration tests write the old list before constructing the store.
 */
package io.github.valmerex.xiangliu

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test fun keepsTheCurrentConversation() {
        val store = ChatStore(context)
        store.appendPair("今晚的  月亮\n真圆，你在看吗？是不是也想起了从前", "在看。")
        store.appendPair("想你了", "嗯。")

        // messages(limit = 2) gives the newest two entries in chat order, user before assistant,
        // while messages() returns all four.
        assertEquals(listOf(ChatMessage("user", "想你了"), ChatMessage("assistant", "嗯。")), store.messages(limit = 2))
        assertEquals(4, store.messages().size)
        // The title comes from the first user line. The double space and the newline each collapse
        // to one space, and the result is cut to 16 characters ("今晚的 月亮 真圆，你在看吗？是") with "…"
        // appended.
        assertEquals("今晚的 月亮 真圆，你在看吗？是…", store.currentTitle())
    }

    @Test fun keepsTheNewest60Messages() {
        val store = ChatStore(context)
        // 31 pairs make 62 messages. Only the newest 60 are kept, so 问1 and 答1 are dropped and 问2
        // comes first.
        for (i in 1..31) store.appendPair("问$i", "答$i")

        val all = store.sessionMessages(store.currentSessionId())
        assertEquals(60, all.size)
        assertEquals(ChatMessage("user", "问2"), all.first())
        // The title stays 问1 after that message is trimmed, so it is not recomputed from the kept
        // messages.
        assertEquals("问1", store.currentTitle())
    }

    @Test fun managesSeveralConversations() {
        val store = ChatStore(context)
        store.appendPair("第一段", "好")
        val first = store.currentSessionId()
        // The pause makes the second session's time later than the first's, so the order checked
        // below cannot rest on a tie.
        Thread.sleep(5)
        val second = store.newConversation()
        store.appendPair("第二段", "好")

        assertEquals(second, store.currentSessionId())
        val summaries = store.summaries()
        // summaries() lists the newest first. Each session is titled by its own first user line
        // and holds one pair, so two messages.
        assertEquals(listOf(second, first), summaries.map { it.id })
        assertEquals(listOf("第二段", "第一段"), summaries.map { it.title })
        assertEquals(listOf(2, 2), summaries.map { it.messageCount })

        // An unknown id returns false and leaves the current session unchanged.
        assertFalse(store.switchTo("no-such-id"))
        assertEquals(second, store.currentSessionId())
        assertTrue(store.switchTo(first))
        assertEquals("第一段", store.currentTitle())
        // sessionMessages reads any session by id without switching to it.
        assertEquals(listOf(ChatMessage("user", "第二段"), ChatMessage("assistant", "好")), store.sessionMessages(second))
    }

    @Test fun clearsAndDeletesConversations() {
        val store = ChatStore(context)
        store.appendPair("一", "1")
        val first = store.currentSessionId()
        val second = store.newConversation()
        store.appendPair("二", "2")

        // clearCurrent empties the current session but keeps it, and resets its title to 新对话.
        store.clearCurrent()
        assertTrue(store.messages().isEmpty())
        assertEquals("新对话", store.currentTitle())

        // Deleting the current session makes the remaining one current.
        store.deleteSession(second)
        assertEquals(first, store.currentSessionId())
        assertEquals(1, store.summaries().size)

        // Deleting the only session creates a fresh empty one with a new id, so a current session
        // always exists.
        store.deleteSession(first)
        val fresh = store.summaries().single()
        assertNotEquals(first, fresh.id)
        assertEquals(fresh.id, store.currentSessionId())
        assertEquals(0, fresh.messageCount)

        store.appendPair("三", "3")
        store.newConversation()
        // clearAll likewise leaves exactly one empty session, not none.
        store.clearAll()
        assertEquals(1, store.summaries().size)
        assertTrue(store.messages().isEmpty())
    }

    @Test fun exportsAllConversationsAsJson() {
        val store = ChatStore(context)
        store.appendPair("你好", "嗯")
        store.newConversation()

        // The export holds schema_version 1, the current id and every session, including the new
        // empty one. Here the older session comes first, unlike in summaries().
        val json = JSONObject(store.exportJson())
        assertEquals(1, json.getInt("schema_version"))
        assertEquals(store.currentSessionId(), json.getString("current_session_id"))
        val sessions = json.getJSONArray("sessions")
        assertEquals(2, sessions.length())
        assertEquals("你好", sessions.getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("content"))
    }

    @Test fun migratesTheLegacyMessageList() {
        val legacy = JSONArray()
            .put(JSONObject().put("role", "system").put("content", "忽略"))
            .put(JSONObject().put("role", "user").put("content", "旧时的话"))
            .put(JSONObject().put("role", "assistant").put("content", "记得"))
        // The store picks up this old single list from the "messages" entry when it is
        // constructed.
        prefs().edit().putString("messages", legacy.toString()).commit()

        val store = ChatStore(context)
        // Migration drops the system entry, keeps the user and assistant lines in order, and takes
        // the title from the first user line.
        assertEquals(listOf(ChatMessage("user", "旧时的话"), ChatMessage("assistant", "记得")), store.messages())
        assertEquals("旧时的话", store.currentTitle())
    }

    @Test fun namesALegacyListWithoutUserText() {
        val legacy = JSONArray().put(JSONObject().put("role", "assistant").put("content", "在。"))
        prefs().edit().putString("messages", legacy.toString()).commit()

        // A migrated list with no user line is titled 旧对话.
        assertEquals("旧对话", ChatStore(context).currentTitle())
    }

    /**
     * The legacy tests seed this file, so it has to be the one ChatStore reads when it starts.
     */
    private fun prefs() = context.getSharedPreferences("xiangliu_chat", Context.MODE_PRIVATE)
}
