/*
 * Immutable value holding one gift's id, name, cost, favor and response.
 */
package io.github.valmerex.xiangliu

data class GiftOption(val id: String, val name: String, val cost: Int, val favor: Int, val response: String)
