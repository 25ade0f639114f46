/*
 * Holds one stored entry: name, count, source, description, category.
 */
package io.github.valmerex.xiangliu

data class TreasuryItem(val name: String, val quantity: Int, val source: String = "你", val description: String = "", val category: String = "物品")
