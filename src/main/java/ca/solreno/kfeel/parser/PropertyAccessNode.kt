/*
 * Syntax-tree node that reads a named property from the value of target.
 */
package ca.solreno.kfeel.parser

data class PropertyAccessNode(
    val target: ASTNode,
    val property: String,
    override val position: Position
) : ASTNode()
