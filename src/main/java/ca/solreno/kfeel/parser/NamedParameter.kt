/*
 * One name-value pair in a named call; the value can be any subtree.
 */
package ca.solreno.kfeel.parser

data class NamedParameter(
    val name: String,
    val value: ASTNode
)
