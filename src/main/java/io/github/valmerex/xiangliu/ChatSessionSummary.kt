package io.github.valmerex.xiangliu

/**
 * One stored conversation as ChatStore.summaries lists it.
 */
data class ChatSessionSummary(val id: String, val title: String, val updatedAt: Long, val messageCount: Int)
