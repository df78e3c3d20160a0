/*
 * Source location. toString shows the line and column but leaves out the index.
 */
package ca.solreno.kfeel.parser

data class Position(
    val line: Int,
    val column: Int,
    val index: Int
) {
    override fun toString(): String = "line $line, column $column"
}
