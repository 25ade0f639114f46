package io.github.valmerex.xiangliu

/**
 * One chat line; role is "user" or "assistant".
 */
data class ChatMessage(val role: String, val content: String)
