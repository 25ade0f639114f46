/*
 * Checks TreasuryStore's coins, favor, backpack, gift shop and history. Each store starts at 60
 * coins, 0 favor and an empty backpack. Every test gets a new instance and a fresh Robolectric
 * application, so nothing carries over between tests.
 */
package io.github.valmerex.xiangliu

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TreasuryStoreTest {
    private val store = TreasuryStore(RuntimeEnvironment.getApplication() as Context)

    @Test fun givesTheDailyRewardOnceADay() {
        assertTrue(store.dailyReward().ok)
        assertFalse(store.dailyReward().ok)
        // Only the first claim pays, so 60 + 20 = 80.
        assertEquals(80, store.coins())
    }

    @Test fun rewardsOnePraiseLetterADay() {
        assertFalse(store.praise("   ").ok)
        assertTrue(store.praise("你今天很温柔").ok)
        // A praise pays 1 to 10 coins and is allowed once a day; blank text is refused.
        assertTrue(store.coins() in 61..70)
        assertEquals(1, store.praiseCount())
        assertFalse(store.praise("再夸一次").ok)
    }

    @Test fun keepsItemsInTheBackpack() {
        assertEquals("贝币=60；好感=0；背包=（空）", store.summaryForPrompt())
        store.addItem("Moon Cake", 2)
        store.addItem("moon cake", 1, description = "甜的")

        // Names match ignoring case. The first spelling is kept, the counts add up to 3, and the
        // later description fills in.
        assertEquals(listOf(TreasuryItem("Moon Cake", 3, "你", "甜的")), store.items())
        assertEquals("贝币=60；好感=0；背包=Moon Cake×3", store.summaryForPrompt())
        // Using more than is held, or an unknown name, fails; using all 3 removes the entry.
        assertFalse(store.useItem("moon cake", 4).ok)
        assertFalse(store.useItem("海贝").ok)
        assertTrue(store.useItem("MOON CAKE", 3).ok)
        assertTrue(store.items().isEmpty())
    }

    @Test fun changesCoinsAndFavorWithinTheirFloors() {
        // Coins cannot go below 0. Taking 80 from 60 is refused and leaves 60, while taking 60 to
        // reach exactly 0 is allowed.
        assertFalse(store.changeCoins(-80, "买东西").ok)
        assertEquals(60, store.coins())
        assertTrue(store.changeCoins(-60, "买东西").ok)
        assertEquals(0, store.coins())

        store.changeFavor(10, "聊得开心")
        store.changeFavor(-30, "吵架")
        // Favor is floored instead of refused, so 10 − 30 settles at 0.
        assertEquals(0, store.favor())
    }

    @Test fun sellsGiftsFromTheCatalog() {
        assertEquals(4, store.getGiftCatalog().size)
        assertFalse(store.buyGift("no-such-gift").ok)
        // nine-life-herb costs 80, which is 20 more than the 60 held.
        assertEquals("小金库还差 20 枚贝币。", store.buyGift("nine-life-herb").message)

        assertEquals("点心留下。……味道尚可。", store.buyGift("osmanthus-cake").message)
        assertEquals(50, store.coins())
        // osmanthus-cake costs 10 coins, adds 2 favor and puts one 桂花糕 tagged 礼物 in the backpack.
        assertEquals(2, store.favor())
        assertEquals(TreasuryItem("桂花糕", 1, "你", "送给相柳的礼物", "礼物"), store.items().single())
    }

    @Test fun keepsTheNewest100HistoryLinesNewestFirst() {
        for (i in 1..101) store.changeFavor(1, "第$i 次")

        val history = store.history(limit = 200)
        // 101 entries leave the newest 100, newest first, so 第1 次 is gone. Each line is the reason
        // followed by the change in brackets.
        assertEquals(100, history.size)
        assertEquals("第101 次（好感 +1）", history.first())
        assertEquals("第2 次（好感 +1）", history.last())
    }
}
