/*
 * Reports whether an operation succeeded, plus a message.
 */
package io.github.valmerex.xiangliu

data class TreasuryResult(val ok: Boolean, val message: String)
