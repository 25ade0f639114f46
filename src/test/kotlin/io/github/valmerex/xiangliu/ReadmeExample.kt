/*
 * Calls ChatStore, TreasuryStore, SiliconFlowTtsClient, KeepAlivePrefs and LifePrefs the way an
 * app would. One chat store runs from two pairs through a second conversation, switching,
 * clearing, deletion, export and clearAll. The treasury part earns, spends and buys a gift. Speech
 * goes to a local SpeechServiceStub, so no outside service is reached.
 */
package io.github.valmerex.xiangliu

import android.content.Context
import io.github.valmerex.xiangliu.stubs.SpeechServiceStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** README's example: each job once, as an app's code calls it; it prints, it asserts nothing. */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    @Test fun run() {
        val context: Context = RuntimeEnvironment.getApplication()

        val chat = ChatStore(context)
        chat.appendPair("今晚月色很好", "嗯，我也在看。")
        chat.appendPair("你在想什么？", "在想你什么时候睡。")
        println("messages(limit = 2): ${chat.messages(limit = 2)}")
        val first = chat.currentSessionId()
        val second = chat.newConversation()
        chat.appendPair("换个话题吧", "好。")
        println("summaries: ${chat.summaries()}")
        // The unknown id prints false and leaves the second conversation current; switching to
        // first then prints true.
        println("switchTo(unknown): ${chat.switchTo("unknown")}, switchTo(first): ${chat.switchTo(first)}")
        println("current: ${chat.currentSessionId()} \"${chat.currentTitle()}\"; sessionMessages(second): ${chat.sessionMessages(second)}")
        // This empties first, the session switched to just above.
        chat.clearCurrent()
        println("after clearCurrent: ${chat.messages()} \"${chat.currentTitle()}\"")
        // first is current, so deleting it makes the remaining session current.
        chat.deleteSession(first)
        println("after deleteSession(first): current ${chat.currentSessionId()}, ${chat.summaries().size} session(s)")
        println("exportJson: ${chat.exportJson()}")
        chat.clearAll()
        println("after clearAll: ${chat.summaries()}")

        val treasury = TreasuryStore(context)
        // The second claim on the same day is refused, so the two printed results differ.
        println("dailyReward: ${treasury.dailyReward()}, again: ${treasury.dailyReward()}")
        println("praise: ${treasury.praise("谢谢你一直陪着我")}")
        println("addItem: ${treasury.addItem("海棠花", 2)}; useItem: ${treasury.useItem("海棠花")}; items: ${treasury.items()}")
        println("changeCoins: ${treasury.changeCoins(-5, "买糖")}; changeFavor: ${treasury.changeFavor(3, "聊得开心")}")
        // By now coins are 60 + 20 + a praise reward of 1 to 10 − 5, enough for the 10-coin
        // osmanthus-cake.
        println("gifts: ${treasury.getGiftCatalog().map { "${it.id} ${it.cost}" }}; buyGift: ${treasury.buyGift("osmanthus-cake")}")
        println("coins ${treasury.coins()}, favor ${treasury.favor()}, praises ${treasury.praiseCount()}")
        println("history: ${treasury.history(limit = 5)}")
        println("summaryForPrompt: ${treasury.summaryForPrompt()}")

        // The saved key must equal the stub's, or the stub answers 401. The client posts to
        // stub.url, and use stops the server afterwards.
        SpeechServiceStub(apiKey = "example-key").use { stub ->
            SecureStore(context).setVoiceApiKey("example-key")
            // The bold marks and the full-width parenthetical are stripped before speaking, as
            // SiliconFlowTtsClientTest checks.
            val result = SiliconFlowTtsClient(context, stub.url).synthesize("**好**，（轻声）早些睡吧。")
            // file is null when synthesis fails, hence the ?. on length().
            println("synthesize: ok=${result.ok} error=\"${result.error}\" file=${result.file} (${result.file?.length()} bytes)")
        }

        KeepAlivePrefs(context).enabled = false
        // 3 is the top of LifePrefs' level range, so it reads back unchanged.
        LifePrefs(context).apply { enabled = true; level = 3 }
        println("keepAlive ${KeepAlivePrefs(context).enabled}; life ${LifePrefs(context).enabled}, level ${LifePrefs(context).level}")
    }
}
