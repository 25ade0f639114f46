/*
 * Keeps a small economy of coins, favor, a praise count, an item bag and a capped history log,
 * stored as one JSON object under a single SharedPreferences key. Each public operation reads a
 * fresh copy through state(), changes it, appends a history entry with addHistory and writes the
 * whole object back with save(). Nothing is cached between calls. Once-per-day actions compare a
 * stored yyyy-MM-dd string with today's date. Every operation reports back through a
 * TreasuryResult holding a success flag and a message.
 */
package io.github.valmerex.xiangliu

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONObject

class TreasuryStore(context: Context) {
    private val prefs = context.getSharedPreferences("xiangliu_treasury", Context.MODE_PRIVATE)
    /**
     * Supplies the default item source label when an item has no stored or given source.
     */
    private val userPrefs = UserPrefs(context)

    /**
     * buyGift looks entries up by id and reads each one's cost, favor, name and response.
     */
    private val giftCatalog = listOf(
        GiftOption("osmanthus-cake", "桂花糕", 10, 2, "点心留下。……味道尚可。"),
        GiftOption("seashell", "海贝", 25, 4, "从海边带来的？我收下了。"),
        GiftOption("white-jade-flask", "白玉酒壶", 45, 7, "白玉无瑕，倒与你的眼光相称。"),
        GiftOption("nine-life-herb", "九命灵草", 80, 12, "此物难寻。你有心了。")
    )

    /**
     * Writes a default state on first use, so later reads find the key already present.
     */
    init { ensureState() }

    fun getGiftCatalog(): List<GiftOption> = giftCatalog

    /**
     * The defaults of 60 coins and 0 favor match newState(), so a state missing these keys reads
     * the same as a new one.
     */
    fun coins(): Int = state().optInt("coins", 60)
    fun favor(): Int = state().optInt("favor", 0)
    fun praiseCount(): Int = state().optInt("praise_count", 0)

    fun items(): List<TreasuryItem> {
        val arr = state().optJSONArray("items") ?: JSONArray()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val quantity = o.optInt("quantity", 0)
                // useItem can leave an entry at zero instead of removing it, so zero or negative
                // quantities are hidden here.
                if (quantity <= 0) continue
                add(TreasuryItem(o.optString("name"), quantity, o.optString("source", userPrefs.getUserLabel()), o.optString("description"), o.optString("category", "物品")))
            }
        }
    }

    /**
     * Items are joined as name×quantity with a full-width semicolon, and an empty bag gets a
     * placeholder word instead.
     */
    fun summaryForPrompt(): String {
        val items = items()
        val invSummary = if (items.isEmpty()) "（空）"
        else items.joinToString("；") { "${it.name}×${it.quantity}" }
        return "贝币=${coins()}；好感=${favor()}；背包=$invSummary"
    }

    fun dailyReward(): TreasuryResult {
        val st = state()
        val today = today()
        // The stored date comes from today(), which uses the device's default time zone, so the
        // limit resets at local midnight.
        if (st.optString("last_daily") == today) {
            return TreasuryResult(false, "今天的小金库补给已经领过了。")
        }
        st.put("last_daily", today)
        st.put("coins", st.optInt("coins", 60) + 20)
        addHistory(st, "领取今日小金库补给（贝币 +20）")
        save(st)
        return TreasuryResult(true, "小金库增加 20 枚贝币。")
    }

    fun praise(text: String): TreasuryResult {
        // The text is trimmed and cut to 280 characters before the blank check, so whitespace-only
        // text is rejected.
        val value = text.trim().take(280)
        if (value.isBlank()) return TreasuryResult(false, "表扬信还没有内容。")
        val st = state()
        val today = today()
        if (st.optString("last_praise") == today) return TreasuryResult(false, "今天的表扬信已经发表过了。")
        // nextInt excludes its upper bound, so the reward is from 1 to 10 inclusive.
        val reward = Random.nextInt(1, 11)
        st.put("last_praise", today)
        st.put("last_praise_reward", reward)
        st.put("praise_count", st.optInt("praise_count", 0) + 1)
        st.put("coins", st.optInt("coins", 60) + reward)
        val arr = st.optJSONArray("letters") ?: JSONArray()
        arr.put(JSONObject().put("at", System.currentTimeMillis()).put("text", value).put("reward", reward))
        st.put("letters", arr)
        addHistory(st, "发表表扬信（贝币 +$reward）")
        save(st)
        return TreasuryResult(true, "表扬信已发表，获得 $reward 枚贝币。")
    }

    fun addItem(name: String, quantity: Int = 1, source: String = "", description: String = "", category: String = "物品"): TreasuryResult {
        val itemName = name.trim().take(50)
        if (itemName.isBlank()) return TreasuryResult(false, "物品名称不能为空。")
        // A quantity of 0 becomes 1 and 5000 becomes 999, but a merged total can still go past
        // 999.
        val q = quantity.coerceIn(1, 999)
        val src = source.trim().take(50).ifBlank { userPrefs.getUserLabel() }
        val st = state()
        val arr = st.optJSONArray("items") ?: JSONArray()
        var found: JSONObject? = null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Names match without regard to case, and a matched entry keeps the spelling it was
            // first stored with.
            if (o.optString("name").equals(itemName, ignoreCase = true)) { found = o; break }
        }
        if (found == null) {
            arr.put(JSONObject().put("name", itemName).put("quantity", q).put("source", src).put("description", description.take(200)).put("category", category.take(30)))
        } else {
            // A merge always replaces the source, but replaces description and category only when
            // the new values are not blank.
            found.put("quantity", found.optInt("quantity", 0) + q)
            if (description.isNotBlank()) found.put("description", description.take(200))
            found.put("source", src)
            if (category.isNotBlank()) found.put("category", category.take(30))
        }
        st.put("items", arr)
        addHistory(st, "收到物品：$itemName × $q（来源：$src）")
        save(st)
        return TreasuryResult(true, "已将 $itemName × $q 收入小背包。")
    }

    fun useItem(name: String, quantity: Int = 1): TreasuryResult {
        val itemName = name.trim()
        // A zero or negative request is treated as using one item.
        val amount = quantity.coerceAtLeast(1)
        val st = state()
        val arr = st.optJSONArray("items") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (!o.optString("name").equals(itemName, ignoreCase = true)) continue
            val left = o.optInt("quantity", 0)
            if (left < amount) return TreasuryResult(false, "背包中【$itemName】不够（当前 $left）。")
            // A fully used item stays in the array at quantity 0, and a later addItem with the
            // same name brings it back.
            o.put("quantity", left - amount)
            addHistory(st, "使用物品：$itemName × $amount")
            save(st)
            return TreasuryResult(true, "使用了【$itemName】×$amount，剩余 ${left - amount}。")
        }
        return TreasuryResult(false, "背包里没有【$itemName】。")
    }

    fun changeCoins(delta: Int, reason: String): TreasuryResult {
        val st = state()
        val before = st.optInt("coins", 60)
        // The delta is clamped to ±1000 first. With 60 coins, a delta of -100 gives -40, so the
        // change is refused and nothing is saved.
        val after = before + delta.coerceIn(-1000, 1000)
        if (after < 0) return TreasuryResult(false, "贝币不足，当前只有 $before。")
        st.put("coins", after)
        addHistory(st, "${reason.take(100)}（贝币 ${if (delta >= 0) "+" else ""}$delta）")
        save(st)
        return TreasuryResult(true, "当前贝币：$after")
    }

    fun changeFavor(delta: Int, reason: String): TreasuryResult {
        val st = state()
        val before = st.optInt("favor", 0)
        // Favor never drops below zero. For example, 10 with a delta of -30 becomes 0.
        val after = maxOf(0, before + delta.coerceIn(-50, 50))
        st.put("favor", after)
        addHistory(st, "${reason.take(100)}（好感 ${if (delta >= 0) "+" else ""}$delta）")
        save(st)
        return TreasuryResult(true, "当前好感：$after")
    }

    fun buyGift(giftId: String): TreasuryResult {
        val gift = giftCatalog.firstOrNull { it.id == giftId } ?: return TreasuryResult(false, "没有找到这件礼物。")
        val st = state()
        val coins = st.optInt("coins", 60)
        if (coins < gift.cost) return TreasuryResult(false, "小金库还差 ${gift.cost - coins} 枚贝币。")
        st.put("coins", coins - gift.cost)
        st.put("favor", st.optInt("favor", 0) + gift.favor)
        addHistory(st, "送给相柳：${gift.name}（贝币 -${gift.cost}，好感 +${gift.favor}）")
        // This save must come before addItem, because addItem reloads state from prefs. If the
        // order were swapped, this save would overwrite the added item.
        save(st)
        addItem(gift.name, 1, userPrefs.getUserLabel(), "送给相柳的礼物", "礼物")
        return TreasuryResult(true, gift.response)
    }

    fun history(limit: Int = 30): List<String> {
        val arr = state().optJSONArray("history") ?: JSONArray()
        // Returns the last `limit` entries, newest first. With 100 entries and limit 30, it reads
        // indices 70 to 99 and then reverses them.
        val start = maxOf(0, arr.length() - limit)
        return buildList {
            for (i in start until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(o.optString("text"))
            }
        }.reversed()
    }

    private fun ensureState() {
        if (!prefs.contains("state")) save(newState())
    }

    private fun newState(): JSONObject = JSONObject()
        .put("coins", 60)
        .put("favor", 0)
        .put("praise_count", 0)
        .put("last_daily", "")
        .put("last_praise", "")
        .put("last_praise_reward", 0)
        .put("letters", JSONArray())
        .put("items", JSONArray())
        .put("history", JSONArray())

    /**
     * A missing key or unparsable JSON gives a fresh default object. That default is only
     * persisted by the next save.
     */
    private fun state(): JSONObject = try { JSONObject(prefs.getString("state", null) ?: newState().toString()) } catch (_: Exception) { newState() }
    /**
     * apply() updates SharedPreferences' in-memory copy at once and writes to disk in the
     * background, so the next state() call already sees this change.
     */
    private fun save(st: JSONObject) { prefs.edit().putString("state", st.toString()).apply() }
    private fun addHistory(st: JSONObject, text: String) {
        val arr = st.optJSONArray("history") ?: JSONArray()
        arr.put(JSONObject().put("at", System.currentTimeMillis()).put("text", text))
        // Keep only the most recent 100 entries
        while (arr.length() > 100) arr.remove(0)
        st.put("history", arr)
    }
    /**
     * A new formatter is created on each call, and the date follows the device's default time
     * zone.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
}
